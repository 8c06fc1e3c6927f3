package oracle.jdevimpl.webapp.view;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Factory class that is responsible for creating shapes based on the
 * shape type (the SHAPE attribute of the AREA) and the coordinates
 * (the COORDS attribute of the AREA).
 */
class AreaShapeFactory {

    /**
     * Creates a shape based on the type of shape and on the coordinates. The shape is calculated
     * relative to its parent (IMG). Circular (circle) shapes are not supported yet and never
     * produce a region.
     *
     * @param shapeType   The type of the shape; null is treated as "rect"
     * @param coordinates The coordinates in the format specified by shapeType.
     * @return            The newly created shape, or null if the shape type
     *                    is unknown.
     */
    public static AreaShape createAreaShape(String shapeType, String coordinates) {
        // A missing SHAPE attribute is handled as a rectangle, so a null type never reaches the
        // unknown-type branch.
        if (shapeType == null)
            shapeType = "rect";
        // Type names are matched case-insensitively, so "RECT" and "Rect" both select the
        // rectangular shape.
        if ("default".equalsIgnoreCase(shapeType))
            return m_DefaultShape;
        if ("circle".equalsIgnoreCase(shapeType))
            return new CircularShape(coordinates);
        if ("rect".equalsIgnoreCase(shapeType))
            return new RectangularShape(coordinates);
        if ("poly".equalsIgnoreCase(shapeType))
            return new PolygonalShape(coordinates);

        // An unrecognised type yields no shape at all, so callers must be ready for null here.
        return null;
    }
    
    /**
     * Only the static factory method is meant to be used, so the constructor is private.
     */
    private AreaShapeFactory() {
        //non-instantiantable class
    }

    /**
     * The default shape of the AREA. This shape is equivalent with a rectangula shape defined by
     * (0, 0, width, height), coordinates of the IMG.
     * This shape contains all the points inside it.
     */
    private static class DefaultShape implements AreaShape {

        /**
         * Returns true for all points inside its bounds.
         */
        public boolean contains(int pointX, int pointY, int width, int height) {
            // The default area covers the whole IMG, so every point counts as inside whatever the
            // size.
            return true;
        }

        /**
         * Returns the shape of this AREA inside a IMG positioned at specified
         * coordinates and having specified size. The returned shape is the
         * intersection of the whole area of the IMG and this shape.
         *
         * @param mapX            The X position of the IMG
         * @param mapY            The Y position of the IMG
         * @param width           The width of the IMG
         * @param height          The height of the IMG
         * @return                The shape of this AREA inside a IMG. In this
         *                        implementation a rectangle with given bounds
         *                        is returned
         */
        public Shape getAbsoluteShape(int mapX, int mapY, int width, int height) {
            return new Rectangle(mapX, mapY, width, height);
        }

    }

    /**
     * Base class for shapes that has to locate relative to the AREA coordinates. The shape is
     * transformed into absolute shape of an IMG by translating and clipping.
     */
    private static abstract class AbstractShape implements AreaShape {
        
        /**
         * The raw COORDS text is kept so that parsing can be put off until a region is first
         * needed.
         */
        private final String m_Coords;
        /**
         * This holds the parsed lengths. It is filled lazily, once, on the first call to
         * calculateRegion, and reused for later calls even when the IMG size changes. Percentages
         * are resolved against the size passed on each call.
         */
        private Length[] m_CoordLenghts;

        /**
         * Base class for all the relative shapes
         * @param coords The coordinates
         */
        AbstractShape(String coords) {
            m_Coords = coords;
        }

        public boolean contains(int pointX, int pointY, int width, int height) {
            // The region is rebuilt for every query, because percentage coordinates depend on the
            // current IMG size.
            Shape relative = calculateRegion(width, height);
            if (relative != null) {
                // The point is tested against the region in IMG-relative coordinates, with no
                // translation.
                return relative.contains(pointX, pointY);
            }
            // If no region can be built, no point is inside.
            return false;
        }

        public Shape getAbsoluteShape(final int mapX, final int mapY, final int width, 
                                      final int height) {
            // This translation moves the relative region from the IMG origin to where the IMG
            // actually sits.
            AffineTransform transform = AffineTransform.getTranslateInstance(mapX, mapY);
            Shape relative = calculateRegion(width, height);
            Shape rv = null;
            
            if (relative != null) {
                rv = transform.createTransformedShape(relative);
                // The translated region is clipped to the IMG bounds. For example, a rect
                // 0,0,300,50 on a 200-wide IMG at (10,10) gives x 10..210.
                Area availableArea = new Area(new Rectangle(mapX, mapY, width, height));
                Area area = new Area(rv);
                area.intersect(availableArea);
                // If the region lies entirely outside the IMG, the result is null rather than an
                // empty Area.
                if (area.isEmpty()) {
                    rv = null;
                } else {
                    rv = area;
                }
            }
            
            return rv;
        }

        /**
         * Creates the shape represented by this AREA. The shape is relative to an IMG positioned at
         * the origin (0, 0), and having the specified width and the height.
         *
         * @param width   The width of the IMG
         * @param height  The height of the IMG
         * @return        The shape represented by this AREA
         */
        protected Shape calculateRegion(int width, int height) {
            // An empty array, not null, is stored for bad input, so an invalid COORDS string is
            // parsed only once.
            if (m_CoordLenghts == null) {
                m_CoordLenghts = parseCoordinates(m_Coords);
            }
            Shape shape = createShape(m_CoordLenghts, width, height);
            return shape;
        }

        /**
         * Creates a shape relative to the origin (0, 0) of an IMG with given width or height.
         * If this method can not create a shape, it should return null. In this case
         * {@link #getAbsoluteShape(int, int, int, int) getAbsoluteShape} will
         * return null and {@link #contains(int, int, int, int) contains} will
         * return false.
         * @param coords     The coordinates
         * @param imgWidth   The width of the IMG
         * @param imgHeight  The height of the IMG
         */
        protected abstract Shape createShape(Length[] coords, int imgWidth, int imgHeight);

    }

    /**
     * Circular (circle) area shape. NOT YET SUPPORTED!
     */
    private static class CircularShape extends AbstractShape {

        CircularShape(String coords) {
            super(coords);
        }

        protected Shape createShape(Length[] coords, int imgWidth,
                int imgHeight) {
            // With any number of coordinates this returns null, so circle areas never contain a
            // point.
            if (coords.length == 3) {
                //TODO create circular area shape
            }
            return null;
        }

    }

    /**
     * Rectangular (rect) area shape.
     */
    private static class RectangularShape extends AbstractShape {

        RectangularShape(String coords) {
            super(coords);
        }

        protected Shape createShape(Length[] coords, int imgWidth,
                int imgHeight) {
            // Any count other than four (left, top, right, bottom) gives no region.
            if (coords.length == 4) {
                int x1 = coords[0].value;
                // A percentage is scaled by the IMG width using integer division. For example,
                // "25%" on a 203-wide IMG gives 203*25/100 = 50.
                if (coords[0].percentage)
                    x1 = x1 * imgWidth / 100;
                int y1 = coords[1].value;
                if (coords[1].percentage)
                    y1 = y1 * imgHeight / 100;
                int x2 = coords[2].value;
                if (coords[2].percentage) 
                    x2 = x2 * imgWidth / 100;
                int y2 = coords[3].value;
                if (coords[3].percentage) 
                    y2 = y2 * imgHeight / 100;
                // The second corner is turned into a width and height. For example, 10,20,110,70
                // becomes Rectangle(10,20,100,50). If the right edge is less than the left, the
                // width is negative.
                return new Rectangle(x1, y1, x2-x1, y2-y1);
            }
            
            return null;
        }
    }

    /**
     * Polygonal (poly) area shape.
     */
    private static class PolygonalShape extends AbstractShape {

        PolygonalShape(String coords) {
            super(coords);
        }

        protected Shape createShape(Length[] coords, int imgWidth, int imgHeight) {
            // At least four values, and an even count, are needed to form x,y pairs. A trailing
            // unpaired value makes the whole polygon invalid.
            if (coords.length > 3 && coords.length % 2 == 0) {
                Polygon poly = new Polygon();
                for (int i = 0; i < coords.length; i+=2) {
                    int x = coords[i].value;
                    if (coords[i].percentage)
                        x = x * imgWidth / 100;
                    int y = coords[i+1].value;
                    if (coords[i+1].percentage)
                        y = y * imgHeight / 100;
                    poly.addPoint(x, y);
                }
                return poly;
            }
            return null;
        }

    }
    
    /**
     * Simple class holding the value and type (measured in percentage or absolute) of a length.
     */
    private static class Length {
        /**
         * This is an absolute pixel count, or a whole percent when the percentage flag is set.
         */
        int value;
        boolean percentage;
    }
    
    /**
     * Parses the comma separated coordinate string into lengths, each either
     * absolute or a percentage.
     *
     * @param coord     The coord attribute of the image
     * @return          The lengths array, empty if the string is empty or invalid
     */
    private static Length[] parseCoordinates(String coord) {
        // Null and empty strings both give zero lengths, which every shape rejects.
        if (coord != null && ! "".equals(coord)){
            // Commas are the only separators. Whitespace around each value is trimmed away below.
            StringTokenizer tokenizer = new StringTokenizer(coord, ",");
            ArrayList lengths = new ArrayList();
            while (tokenizer.hasMoreTokens()){
                String token = tokenizer.nextToken().trim();
                boolean pct = false;
                // Only a trailing '%' marks a percentage. "50 %" still parses, because the value
                // is trimmed before the sign is checked.
                if (token.endsWith("%")) {
                    pct = true;
                    token = token.substring(0, token.length() -1);
                }
                try {
                    // Fractional values such as "1.5" are not accepted and make the whole list
                    // invalid.
                    int intLength = Integer.parseInt(token);
                    Length length = new Length();
                    length.value = intLength;
                    length.percentage = pct;
                    lengths.add(length);
                } catch (NumberFormatException exc) {
                    //invalid format or length, don't parse anymore
                    return new Length[0];
                }
            }
            return (Length[]) lengths.toArray(new Length[lengths.size()]);
        }
        return new Length[0];            
    }
    

    /**
     * One shared instance is enough, because DefaultShape holds no state.
     */
    private static AreaShape m_DefaultShape = new DefaultShape();

}
