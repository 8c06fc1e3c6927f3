/*
 * Keeps a persistent list of designer width and height pairs in a HashStructure under the key
 * "sizes", with each entry its own HashStructure viewed through Size. getInstance finds or creates
 * that node in a PropertyStorage. setSizes replaces the stored list, or removes the key when given
 * a null or empty array. getSizes wraps the stored entries, and falls back to the built-in
 * defaults when no list is stored.
 */
package oracle.jdevimpl.webapp.common;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.ListStructure;
import oracle.javatools.data.PropertyStorage;

/**
 * Supports a persistent list of designer sizes.
 */
public class DesignerSizes extends HashStructureAdapter 
{
    public static class Size extends HashStructureAdapter 
    {
        /**
         * getSizes and setSizes use this constructor to view a list entry, and the width and
         * height accessors act on that hash.
         */
        protected Size(HashStructure hash)
        {
            super(hash);
        }

        public Size()
        {
            this(HashStructure.newInstance());
        }

        public Size(int w, int h) 
        {
            this();
            setWidth(w);
            setHeight(h);
        }

        public int getWidth() 
        {
            // An entry that has no stored width reads as -1. The same holds for height.
            return _hash.getInt("width", -1);
        }

        public void setWidth(int w) 
        {
            _hash.putInt("width", w);
        }

        public int getHeight() 
        {
            return _hash.getInt("height", -1);
        }

        public void setHeight(int h) 
        {
            _hash.putInt("height", h);
        }
    } // Size
    
    /**
     * getSizes returns this array as it is whenever no list is stored.
     */
    static final Size[] DEFAULT_SIZES =
    new Size[] {new Size(400, 600),
                new Size(600, 800),
                new Size(800, 1200),
                new Size(1024, 768),
                new Size(1280, 720),
                new Size(1600, 1200),
                new Size(1680, 1050)};
    private static final String DESIGNER_SIZES_LIST_KEY = "sizes";
    
    public static DesignerSizes getInstance(PropertyStorage prefs)
    {
        return new DesignerSizes(findOrCreate(prefs, DESIGNER_SIZES_LIST_KEY));
    }
    
    public DesignerSizes(HashStructure hash)
    {
        super(hash);
    }
    
    public DesignerSizes()
    {
        this(HashStructure.newInstance());
    }
    
    public void setSizes(Size[] sizes) 
    {
        ListStructure list = _hash.getOrCreateListStructure(DESIGNER_SIZES_LIST_KEY);
        // A null or empty array removes the key, so getSizes falls back to DEFAULT_SIZES rather
        // than returning an empty array.
        if (sizes != null && sizes.length > 0) 
        {
            list.clear();
            for(Size size : sizes)
            {
                // Each entry gets a new hash that size.copyTo fills, so the list holds no hash
                // that a caller's Size wraps.
                HashStructure hash = HashStructure.newInstance();
                Size copy = new Size(hash);
                size.copyTo(copy);
                list.add(hash);
            }
        }
        else 
        {
            _hash.remove(DESIGNER_SIZES_LIST_KEY);
        }
    }
    
    public Size[] getSizes() 
    {
        ListStructure list = _hash.getListStructure(DESIGNER_SIZES_LIST_KEY);
        if (list == null) 
        {
            return DEFAULT_SIZES;
        }
        Size[] sizes = new Size[list.size()];
        for(int i = 0; i < sizes.length; i++)
        {
            // Elements are cast to HashStructure because setSizes stores them in that form.
            sizes[i] = new Size((HashStructure)list.get(i));
        }
        return sizes;
    }
}
