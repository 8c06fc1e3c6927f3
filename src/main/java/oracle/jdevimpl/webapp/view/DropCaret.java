package oracle.jdevimpl.webapp.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;

import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.plugin.AbstractPositionHandle;
import oracle.jdevimpl.webapp.view.plugin.BoundsOrShapesPainter;
import oracle.jdevimpl.webapp.view.plugin.CaretPainter;
import oracle.jdevimpl.webapp.view.plugin.DefaultCaretPainter;
import oracle.jdevimpl.webapp.view.plugin.NodeAreaPainter;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionPainter;
import oracle.jdevimpl.webapp.view.renderer.RendererListener;

/**
 * Helper class to paint the dropped object position to the screen.
 */
public class DropCaret {

    /** Default color for the drop caret */
    private static final Color DEFAULT_COLOR = VisualOptions.DEFAULT_DROP_OUTLINE_COLOR;

    /** Default line width for the drop caret */
    private static final int DEFAULT_LINE_WIDTH = 2;




    /**
     * View Manager.
     *
     */
    protected ViewManager _mView;

    /**
     * This guards install and uninstall, so the renderer listener is added at most once and
     * removed only if it was added.
     */
    protected boolean _mInstalled;

    /**
     * Drop caret handle.
     *
     */
    private DropCaretHandle _mDropCaretHandle = new DropCaretHandle();


    /**
     * Drop caret painter (inside an element).
     *
     */
    protected PositionPainter _mDropInPainter;

    /**
     * Drop caret paint method.
     *
     */
    protected CaretPainter.PaintMethod _mCaretPaintMethod = CaretPainter.OUTLINE;


    /**
     * Drop caret painter (on top of an element).
     *
     */
    protected PositionPainter _mDropOnPainter;

    /**
     * <CODE>True</CODE> if the drop is on top of an element.
     *
     */
    protected boolean _mDropIsOn;


    /**
     * Drop bounds handle.
     *
     */
    private DropBoundsHandle _mDropBoundsHandle = new DropBoundsHandle();

    /**
     * Drop bounds painter.
     *
     */
    protected PositionPainter _mDropBoundsPainter;

    /**
     * Extended drop position; <CODE>null</CODE> if there's no drop position.
     *
     */
    protected ExtendedDomPosition _mExtDropPosition;





    /**
     * Main constructor.
     */
    public DropCaret(ViewManager viewManager) {
        super();
        _mView = viewManager;
        // The paint method is read through DropCaret on every paint, so that addArrowToLine can
        // switch it to FILL after the painter has been built.
        _mDropInPainter = new DefaultCaretPainter() {public CaretPainter.PaintMethod getPaintMethod() {return DropCaret.this.getPaintMethod();}};
        _mDropInPainter.setBlinkRate(0); // no blinking
        // Passing null to setXORMode leaves the painters drawing normally instead of in XOR mode.
        _mDropInPainter.setXORMode (null);
        _mDropOnPainter = new NodeAreaPainter();
        _mDropOnPainter.setXORMode (null);
        _mDropBoundsPainter = new BoundsOrShapesPainter();
        // setColor, then the two setColor calls that follow, override the "on" painter's
        // translucent color with an opaque one. Any reordering changes the colors that result.
        setColor(DEFAULT_COLOR);
        setLineWidth(DEFAULT_LINE_WIDTH);
        _mDropInPainter.setColor(getDropCaretColor(false));
        _mDropOnPainter.setColor(getDropCaretColor(true));
        // The caret handle is shared by the in and on painters, so both see the same cached shape.
        _mDropInPainter.install(_mDropCaretHandle);
        _mDropOnPainter.install(_mDropCaretHandle);
        _mDropBoundsPainter.install(_mDropBoundsHandle);
    }




    /**
     * Change the color for the drop caret.
     * @param color  new color
     */
    public void setColor(Color color) {
        _mDropInPainter.setColor(color);
        // 0x37 is 55/255 alpha. The mask keeps the RGB bits and replaces the alpha. For example,
        // 0xFF3366CC becomes 0x373366CC.
        final int TRANSPARENCY = 0x37; // about 22% opacity
        Color transColor = new Color(((TRANSPARENCY << 24) | 0xffffff) & color.getRGB(), true);
        _mDropOnPainter.setColor(transColor);
        _mDropBoundsPainter.setColor(color);
    }

    /**
     * Change the line width for the drop caret.
     * @param width  new width
     */
    public void setLineWidth(int width) {
        _mDropInPainter.setLineWidth(width);
        _mDropOnPainter.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
        _mDropBoundsPainter.setStroke(new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
    }




    /**
     * Install the drop caret.
     */
    public void install() {
        if (!_mInstalled) {
            // The flag is set before registering, which stops a second install from adding the
            // listener again.
            _mInstalled = true;
            _mView.getRenderer().addRendererListener(_mPainterInvoker);
        }
    }

    /**
     * Uninstall the drop caret.
     */
    public void uninstall() {
        // The old caret area is repainted before the position is cleared, while its bounds can
        // still be computed.
        invalidate();
        _mExtDropPosition = null;
        if (_mInstalled) {
            _mInstalled = false;
            _mView.getRenderer().removeRendererListener(_mPainterInvoker);
        }
    }

    /**
     * @return true iff this drop caret is installed
     */
    public boolean isInstalled() {
        return _mInstalled;
    }





    /**
     * Update the caret.
     * @param info  (extended) drop position
     */
    public void update(ExtendedDomPosition info) {
        // The area is invalidated both before and after the change, so the old caret is erased and
        // the new one is drawn.
        invalidate();
        setDropPosition(info);
        invalidate();
    }

    /**
     * Set the new caret position.
     * @param info  (extended) drop position
     */
    protected void setDropPosition(ExtendedDomPosition info) {
        // Cached shapes belong to the previous position and must be dropped before the new one is
        // stored.
        _mDropCaretHandle.invalidateShapes(); // invalidate old shapes
        _mDropBoundsHandle.invalidateShapes();
        _mExtDropPosition = info;
        if (info != null) { // there's a new drop position
            if (Debug.DROP_TRACE) {
            }
            // isOn is only updated for a non-null position, so it keeps its old value when the
            // position is cleared.
            _mDropIsOn = info.isOn;
        }
    }

    protected CaretPainter.PaintMethod getPaintMethod() {
        return _mCaretPaintMethod;
    }

    /**
     * Paint the caret.
     * @param g  graphics context
     */
    public void paintDropCaret(Graphics2D g) {
        paintDropFeedback(g);
    }

    /**
     * Return the drop caret/feedback color according to the current view.
     * @return <CODE>Color</CODE> for the drop caret
     */
    protected Color getDropCaretColor(boolean isOn) {
        if (isOn)
            return VisualOptions.DEFAULT_DROP_OUTLINE_COLOR;
        else
            return VisualOptions.DEFAULT_DROP_CARET_COLOR;
    }

    /**
     * Paint the drop caret.
     * @param g  graphics context
     */
    protected void paintDropFeedback(Graphics2D g) {
        // Only one painter runs: the node-area highlight when dropping onto an element, and the
        // caret otherwise.
        if (_mDropIsOn) {
            _mDropOnPainter.repaint(g);
        } else {
            _mDropInPainter.repaint(g);
        }
    }

    /**
     * Invalidate the current caret; force a repaint.
     */
    protected void invalidate() {
        // The bounds are null when there is no drop position. The call is forwarded to the view as
        // it is.
        Rectangle bounds = getBounds();
        _mView.repaint(bounds);
    }

    /**
     * @return bounding rectangle for the current caret
     */
    public Rectangle getBounds() {
        Rectangle result = null;
        if (_mExtDropPosition != null) {
            // ask around, see if the position painter or shapes/borders painter has bounds
            if (result == null) {
                if (_mDropIsOn) {
                    result = _mDropOnPainter.getBounds();
                } else {
                    // In the "in" case, the bounds of the caret and of the related node are
                    // merged, so that the repaint covers both.
                    result = _mDropBoundsPainter.getBounds();
                    Rectangle rect = _mDropInPainter.getBounds();
                    if (result == null) {
                        result = rect;
                    } else {
                        if (rect != null)
                            result.add(rect); // merge bounds
                    }
                }
                if (result != null) {
                    // The bounds are grown by 2 px on every side to cover the stroke, which is 2
                    // px wide by default. For example, (10,10,20,5) becomes (8,8,24,9).
                    result.x -= 2;
                    result.y -= 2;
                    result.width += 4;
                    result.height += 4;
                }
            }
            // repaint the new and old caret positions
            _mView.repaint(result);
        }
        return result;
    }

    /**
     * Listener to received update events at the end of rendering.
     *
     */
    private RendererListener _mPainterInvoker = new RendererListener() {
        public void renderingFinished(int status) {
            // Feedback is redrawn after every rendering pass, because rendering paints over it.
            if (_mExtDropPosition != null)
                paintDropFeedback((Graphics2D) _mView.getRenderer().getGraphics());
                // TODO but only if it's within updated area ?
        }
    };

    /**
     * Drop caret position handle.
     *
     */
    private class DropCaretHandle extends AbstractPositionHandle {

        /**
         * Main constructor.
         */
        private DropCaretHandle() {
            super(_mView);
        }


        /**
         * Cached drop position shape.
         *
         */
        private Shape _mDropPositionShape;

        public Rectangle getBounds() {
            Shape shape = getShape();
            if (shape != null) {
                return shape.getBounds();
            } else {
                return null;
            }
        }

        public Shape getShape() {
            // The shape is computed lazily and cached until invalidateShapes is called by
            // setDropPosition.
            if ((_mExtDropPosition != null) && (_mDropPositionShape == null)) {
                if (_mDropIsOn) {
                    _mDropPositionShape = _mView.getSourceNodeArea(_mExtDropPosition.getRelatedDomNode());
                } else {
                    Shape[] result = getOriginalShapes();
                    // Several line shapes are merged into one, and a single line gets an arrow.
                    // This call also sets the paint method.
                    _mDropPositionShape = DropCaret.this.getShape(result, _mExtDropPosition.position.isBefore());
                }
            }
            return _mDropPositionShape;
        }


        /**
         * Cached drop position shapes.
         *
         */
        private Shape[] _mDropPositionShapes;

        public Shape[] getShapes() {
            if ((_mExtDropPosition != null) && (_mDropPositionShapes == null)) {
                Shape[] result = getOriginalShapes();
                if (result != null) {
                    boolean before = _mExtDropPosition.position.isBefore();
                    for (int i = 0; i < result.length; i++)
                        result[i] = addArrowToLine(result[i], before);
                }
                _mDropPositionShapes = result;
            }
            return _mDropPositionShapes;
        }

        private Shape[] getOriginalShapes() {
            PositionHandle handle = _mView.getPositionHandleFactory().getPositionHandle(_mExtDropPosition.position);
            Shape[]result = handle.getShapes();
            return result;
        }

        public void invalidateShapes() {
            _mDropPositionShape = null;
            _mDropPositionShapes = null;
        }
    };

    /**
     * Drop position bounds handle.
     *
     */
    private class DropBoundsHandle extends AbstractPositionHandle {

        /**
         * Main constructor.
         */
        private DropBoundsHandle() {
            super(_mView);
        }


        /**
         * Cached drop effect shape.
         *
         */
        private Shape _mDropPositionShape;

        public Rectangle getBounds() {
            Shape shape = getShape();
            if (shape != null) {
                return shape.getBounds();
            } else {
                return null;
            }
        }

        public Shape getShape() {
            if ((_mExtDropPosition != null) && (_mDropPositionShape == null)) {
                PositionHandle handle = _mView.getPositionHandleFactory().getPositionHandle(_mExtDropPosition.getRelatedDomNode());
                _mDropPositionShape = handle.getShape();
            }
            return _mDropPositionShape;
        }


        /**
         * Cached drop shapes.
         *
         */
        private Shape[] _mDropPositionShapes;

        public Shape[] getShapes() {
            if ((_mExtDropPosition != null) && (_mDropPositionShape == null)) {
                PositionHandle handle = _mView.getPositionHandleFactory().getPositionHandle(_mExtDropPosition.getRelatedDomNode());
                _mDropPositionShapes = handle.getShapes();
            }
            return _mDropPositionShapes;
        }

        public void invalidateShapes() {
            _mDropPositionShape = null;
            _mDropPositionShapes = null;
        }

    };



    private static final int SIDE_HALF = 5;

    /**
     * Dirty hack: Add an arrow to a line
     */
    private Shape addArrowToLine (Shape line, boolean before) {
        // When the debug switch is off, the line is returned unchanged and the paint method stays
        // as it was.
        if (!Debug.SHOW_DROP_CARET_ARROW)
            return line;
        Shape result = line;
        Rectangle rect = line.getBounds();
        // A zero-width box means a vertical caret line. It is widened to the line width and put on
        // the side given by before.
        if (rect.width == 0) { // vertical line
            int width = _mDropInPainter.getLineWidth();
            int xof = rect.x;
            rect.width = width;
            // move first
            if (before) {
                rect.x -= width; // to left
                xof = rect.x;
            } else {
                xof = rect.x + rect.width; // to right
            }
            // add the arrow
            int halfSide = SIDE_HALF;
            // The arrow is capped at a sixth of the line length. For example, height 24 gives a
            // half side of 4, so the arrow is 8 px tall and points 8 px outward.
            if ((rect.height / 6) < SIDE_HALF)
                halfSide = (rect.height / 6);
            Polygon arrow = new Polygon();
            // A negative sign flips the arrow so that it points left, away from the "before" side.
            int left = before ? -1 : 1;
            arrow.addPoint(xof, rect.y + (rect.height/2) - (left * halfSide));
            arrow.addPoint(xof, rect.y + (rect.height/2) + (left * halfSide));
            arrow.addPoint(xof + (left * halfSide*2), rect.y + (rect.height/2));
            arrow.addPoint(xof, rect.y + (rect.height/2) - (left * halfSide));
            Area area = new Area(rect);
            area.add(new Area(arrow));
            result = area;
            // The result is now a solid area, so it has to be filled rather than outlined.
            _mCaretPaintMethod = CaretPainter.FILL;
        } else if (rect.height == 0) { // horizontal line
            int width = _mDropInPainter.getLineWidth();
            int yof = rect.y;
            rect.height = width;
            // move first
            if (before) {
                rect.y -= width; // upwards
                yof = rect.y;
            } else {
                yof = rect.y + rect.height; // downwards
            }
            // add the arrow
            int halfSide = SIDE_HALF;
            // As in the vertical case, the half side is the smaller of 5 and a sixth of the width.
            if ((rect.width / 6) < halfSide)
                halfSide = (rect.width / 6);
            Polygon arrow = new Polygon();
            int up = before ? -1 : 1;
            arrow.addPoint(rect.x + (rect.width/2) - (up * halfSide), yof);
            arrow.addPoint(rect.x + (rect.width/2) + (up * halfSide), yof);
            arrow.addPoint(rect.x + (rect.width/2), yof + (up * halfSide*2));
            arrow.addPoint(rect.x + (rect.width/2) - (up * halfSide), yof);
            Area area = new Area(rect);
            area.add(new Area(arrow));
            result = area;
            _mCaretPaintMethod = CaretPainter.FILL;
        }
        return result;
    }

    /**
     * Create a shape from a list of shapes.
     * @return resulting shape
     */
    private Shape getShape(Shape[] source, boolean before) {
        // OUTLINE is reset on every call. An arrow added further on may switch it to FILL.
        _mCaretPaintMethod = CaretPainter.OUTLINE;
        if ((source == null) || (source.length == 0)) {
            return null;
        } else if (source.length == 1) {
            return addArrowToLine(source[0], before);
        } else {
            // if the width/height == 0, add 1 px to draw it
            Rectangle rect1 = source[0].getBounds();
            Shape shapeAdd;
            // Degenerate boxes get 1 px added in each direction, so that a zero-area line adds
            // something visible to the Area.
            if (rect1.width == 0 || rect1.height == 0) {
                rect1.width++;
                rect1.height++;
                shapeAdd = rect1;
            } else {
                shapeAdd = source[0];
            }
            Area area = new Area(shapeAdd);
            for (int i = 1; i < source.length; i++) {
                Rectangle rect = source[i].getBounds();
                if (rect.width == 0 || rect.height == 0) {
                    rect.width++;
                    rect.height++;
                    shapeAdd = rect;
                } else {
                    shapeAdd = source[i];
                }
                area.add(new Area(shapeAdd));
            }
            return area;
        }
    }

}
