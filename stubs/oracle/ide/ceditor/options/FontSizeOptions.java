// Stand-in for the host IDE's code editor options (oracle.ide.ceditor.options); not the host's code.
package oracle.ide.ceditor.options;

import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.PropertyStorage;

/** The code editor's font settings. */
public class FontSizeOptions extends HashStructureAdapter
{
    public static final String KEY = "FontSizeOptions";

    private FontSizeOptions(HashStructure hash)
    {
        super(hash);
    }

    public static FontSizeOptions getInstance(PropertyStorage storage)
    {
        return new FontSizeOptions(findOrCreate(storage, KEY));
    }

    public String getFontFamily()
    {
        return _hash.getString("fontFamily", "Monospaced");
    }
}
