package oracle.jdevimpl.webapp.view;

import java.awt.Shape;

/**
 * Interface that should be implemented by all the shapes associated with the AREAs inside the
 * IMG.
 */
interface AreaShape {
    /**
     * Checks if this shape contains the point with the given coordinates.
     *
     *
     * @param pointX          The x coordinate of the point
     * @param pointY          The y coordinate of the point
     * @param mapWidth        The width of the IMG
     * @param mapHeight       The height of the IMG
     * @return                true if this shape contains the given point,
     *                        false otherwise.
     */
    public boolean contains(int pointX, int pointY, int mapWidth, int mapHeight);

    /**
     * Returns the shape of this AREA inside a IMG positioned at specified
     * coordinates and having specified size. The returned shape is the
     * intersection of the whole area of the IMG and this shape.
     *
     * @param mapX            The X position of the IMG
     * @param mapY            The Y position of the IMG
     * @param mapWidth        The width of the IMG
     * @param mapHeight       The height of the IMG
     * @return                The shape of this AREA inside a IMG, or null if
     *                        the result is an empty shape
     */
    public Shape getAbsoluteShape(int mapX, int mapY, int mapWidth, int mapHeight);
}
