package oracle.jdevimpl.webapp.view.renderer;

import java.awt.Graphics;
import java.awt.Rectangle;

import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.box.Box;

/**
 * The class should provide the functionality similar to a regular graphics object
 * but inject the information about Box rendering in a background.
 * All clipping methods should be accessed through this interface if they are 
 * to be called for a single box, and not be used for building the higher 
 * level clipping.
 * 
 */
public interface Renderer {
    /**
     * Gives the renderer its display manager and the root box to render from.
     */
    void init(DisplayManager displayManager, Box rootBox);

    // Renderer's state and listener characteristics
    void addRendererListener(RendererListener rendererListener);

    void removeRendererListener(RendererListener rendererListener);

    // display manager notifications
    void invalidated();

    /**
     * Limits the invalidation to the subtree under the given box. The no-argument form covers
     * everything.
     */
    void invalidated(Box rootBox);

    ///renderer implementation
    void render(Graphics g);

    Graphics getGraphics();

    Box getTopRenderedBox();

    /// rendering helpers

    Rectangle getGraphicsClipBounds();

    /**
     * The px and py arguments are the paint origin. The names mb and nb are kept as declared.
     */
    void paintBackground(Box rb, Graphics g, int px, int py, int mb, int nb);

    void paintBorder(Box rb, Graphics g, int px, int py, int mb, int nb);

    void paintOutline(Box rb, Graphics g, int px, int py, int mb, int nb);

    /**
     * Draws all the outlines collected during the render after the boxes themselves are painted.
     */
    void paintOutlines(Graphics g);
}
