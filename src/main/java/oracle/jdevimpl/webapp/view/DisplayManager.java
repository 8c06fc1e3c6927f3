/*
 * Builds and lays out a tree of boxes for one view node and answers the editor's geometry
 * questions about it, such as hit tests, shapes, bounds, line ranges and scrolling. showContent
 * resets the old state, then generateView recurses through visitContent to create boxes, and each
 * box is registered in maps keyed by its content. A reflow then runs the layout, either at once
 * through reflowSynchronized or later through a ReflowTask posted to the Swing event thread, and
 * layoutFinished hands the top box to the renderer and clears the dirty flag. Public queries call
 * ensureValidLayout first and reuse per-node shape caches that are emptied before every layout
 * pass. The _mReflowContext object is both the monitor and the shared record of restart requests,
 * the merged reason and the resource-reload flag.
 */
package oracle.jdevimpl.webapp.view;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DragGestureListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.GrayFilter;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import oracle.ide.config.ChangeEventSource;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.table.TableViewGrid;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.MetadataNodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.traversal.TreeWalker;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.ViewSelectionResolver;
import oracle.jdevimpl.webapp.model.css.CSSManager;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;
import oracle.jdevimpl.webapp.model.css.Fonts;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.html.HtmlCSSManager;
import oracle.jdevimpl.webapp.model.range.Range;
import oracle.jdevimpl.webapp.util.ChangeEventSourceListener;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.DocumentUtil;
import oracle.jdevimpl.webapp.util.NumberRange;
import oracle.jdevimpl.webapp.view.box.AbsPosBox;
import oracle.jdevimpl.webapp.view.box.BlockLevelBox;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.box.BoxAttributes;
import oracle.jdevimpl.webapp.view.box.BoxConstants;
import oracle.jdevimpl.webapp.view.box.BoxFactory;
import oracle.jdevimpl.webapp.view.box.BoxHelper;
import oracle.jdevimpl.webapp.view.box.CSSBoxFactory;
import oracle.jdevimpl.webapp.view.box.FieldSetBox;
import oracle.jdevimpl.webapp.view.box.FloatedBox;
import oracle.jdevimpl.webapp.view.box.FormControlBlockBox;
import oracle.jdevimpl.webapp.view.box.FormControlBox;
import oracle.jdevimpl.webapp.view.box.ImageBox;
import oracle.jdevimpl.webapp.view.box.InLineBlockBox;
import oracle.jdevimpl.webapp.view.box.InLineBox;
import oracle.jdevimpl.webapp.view.box.MarkerBox;
import oracle.jdevimpl.webapp.view.box.MarkerEnclosingBox;
import oracle.jdevimpl.webapp.view.box.RootInLineBox;
import oracle.jdevimpl.webapp.view.box.SplittableBox;
import oracle.jdevimpl.webapp.view.box.SplittedBoxPart;
import oracle.jdevimpl.webapp.view.box.TableBox;
import oracle.jdevimpl.webapp.view.box.TextBox;
import oracle.jdevimpl.webapp.view.box.WrapperBox;
import oracle.jdevimpl.webapp.view.layout.ContinousLayout;
import oracle.jdevimpl.webapp.view.layout.Layout;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;
import oracle.jdevimpl.webapp.view.renderer.CSSRenderer;
import oracle.jdevimpl.webapp.view.swing.SwingComponentFactory;
import oracle.jdevimpl.webapp.view.swing.SwingComponentHandle;
import oracle.jdevimpl.webapp.view.swing.SwingScroller;

import org.w3c.dom.Node;

public class DisplayManager extends ViewManager<JComponent>
{

    /*
     * Properties controlling whether we wait for images related to size,
     * or not.
     */

    private static final String   WAIT_FOR_IMAGES_PROPERTY =
        System.getProperty("jdev.webapp.view.waitforimages", "true");

    /**
     * Boolean.valueOf gives true only for "true" in any case, so every other property value turns
     * the wait off; the default string is "true".
     */
    private static final boolean  WAIT_FOR_IMAGES =
        Boolean.valueOf(WAIT_FOR_IMAGES_PROPERTY);

    private static final String   WAIT_FOR_IMAGES_MS_PROPERTY =
        System.getProperty("jdev.webapp.view.waitforimages.ms", "1000");

    /**
     * Parsed once when the class is initialized, so a property value that is not an integer throws
     * NumberFormatException at that point; the default is 1000.
     */
    private static final int      WAIT_FOR_IMAGES_MS =
        Integer.valueOf(WAIT_FOR_IMAGES_MS_PROPERTY);

    // Padding applied around the top style node when a sub-node is shown.
    private static final short TOPSTYLENODE_MARGINS = 40;
  
    /**
     * Background given to the shown root node's box in sub-node mode, but only when that box's own
     * background is transparent.
     */
    private static final Color SHOWNNODE_BGCOLOR = Color.WHITE;

    /**
     * Each manager gets its own Fonts instance; its metrics source is installed when the component
     * handle is first created.
     */
    private Fonts _mFonts = Fonts.getNewInstance();
    private CSSManager<ONode> _mCSSManager;
    /**
     * Whether the previous generateView used the page snapshot; the snapshot is captured only when
     * this is false and the current one is true.
     */
    private boolean _prevUseCurrentPageSnapshot;
    private boolean _currentUseCurrentPageSnapshot;
    /**
     * Grayed copy of the renderer's off-screen image, kept and reused while snapshot mode stays on
     * and set to null when it is turned off.
     */
    private Image _snapshotImage;
  
    private ToolTipSource   _mToolTipSource;
    private ViewSelectionResolver _mViewSelectionResolver = new ViewSelectionResolverImpl();
    private BoxFactory _mBoxFactory;
    private Layout _mLayout;
  
    /**
     * Used as the monitor for _mPendingReflowTask as well as for its own fields, so any code that
     * reads or changes either one synchronizes on this object.
     */
    private ReflowContext   _mReflowContext = new ReflowContext();
    
    /**
     * At most one task is queued at a time: the ReflowTask constructor registers itself here, and
     * both cancel and run clear the field.
     */
    private ReflowTask      _mPendingReflowTask;
  
    private CSSRenderer _mRenderer;
    private boolean _mOutsideScrolling;
    private ComponentFactory<? extends JComponent> _mComponentFactory;
    private ImageHelper _mImageHelper;
    /**
     * Viewport size that getViewDimension reports while the render component is not displayable;
     * null means no simulation.
     */
    private Dimension m_ViewportDimension;
    private ComponentHandle<? extends JComponent> _mComponentHandle;
    private PositionManager _mPositionManager;
    
    private boolean     _mEditorEnabled;
    private boolean     _mDestroyed;
    
    private boolean _mReloadResourceDuringLayout;
    
    // The scrolling flags used when the pane is not scrolled from outside.
    private ComponentFactory.Scroll _mScorllXFlag = ComponentFactory.SCROLL_YES;
    /**
     * Read only when the component handle is first created and outside scrolling is off; later
     * changes do not affect a pane that already exists.
     */
    private ComponentFactory.Scroll _mScorllYFlag = ComponentFactory.SCROLL_YES;

    private Box _mTopBox;
    /**
     * The node passed to showContent; getShownContent hides it once the top box counts as
     * destroyed.
     */
    private ONode _mShownContent;
    
    /**
     * Set by generateView only when the top style node differs from the shown node, and reused by
     * the public visitContent.
     */
    private NodeFilter _mNodeFilter;
    
    /**
     * Principal box for each content node; the before and after maps below hold generated boxes.
     * All three are emptied by _reset and by setTopBox(null).
     */
    private HashMap<OContent, Box> _mBoxes = new HashMap<OContent, Box>();
    private HashMap<OContent, Box> _mBeforeBoxes = new HashMap<OContent, Box>();
    private HashMap<OContent, Box> _mAfterBoxes = new HashMap<OContent, Box>();
  
    /**
     * Per-source-node cache whose three results are filled separately on first request; the whole
     * map is cleared in invokeLayout before every pass.
     */
    private static class NodeShapes
    {
        Area    area;
        Shape   outline;
        Shape[] shapes;
    }
    private ConcurrentHashMap<Node, NodeShapes> m_NodeShapes = new ConcurrentHashMap<Node, NodeShapes>();
    /**
     * Emptied together with m_NodeShapes before each layout pass.
     */
    private ConcurrentHashMap<EditPosition, Shape> m_EditPositionShapes = new ConcurrentHashMap<EditPosition, Shape>();
    private ViewModelListener _mViewModelListener;
    public static final int TRANSPARENCY = 80;
    private Color       _mHighlightFgClr = Color.white;
    private Color       _mHighlightBgClr = Color.blue;
    /**
     * Selection background with alpha TRANSPARENCY (80 of 255); resetColors rebuilds it whenever
     * the options change.
     */
    private Color       _mHighlightClr = new Color(0, 0, 255, TRANSPARENCY);
    
    /**
     * Guards the lazy creation of the component handle so that only one pane is made.
     */
    private ReentrantLock   _mLock = new ReentrantLock();

    public DisplayManager()
    {
        super();
        _mDestroyed = false;
        
        // Instance field initializers run before this body, so _mOptionsListener already exists
        // when the colour options attach it.
        initColorOptions();
    }

    
    public void setVisible(boolean visible)
    {
        // The null check on the field avoids creating a pane just to report visibility; the
        // scroller is notified only for the Swing implementations, while the renderer is always
        // told.
        if (_mComponentHandle != null && _mComponentHandle instanceof SwingComponentHandle &&
            getScroller() instanceof SwingScroller)
        {
            if (visible)
                ((SwingScroller)getScroller()).editorShown();
            else
                ((SwingScroller)getScroller()).editorHidden();
        }

        getRenderer().displayVisibilityChanged(visible);
    }
  
    
    /**
     * Tries the source node and then each of its ancestors, stopping at the first one that
     * actually scrolls; if none does, nothing changes.
     */
    public void doScroll(Node sourceNode, int direction)
    {
        if (getViewDocument() == null)
            return;

        while (sourceNode != null)
        {
            if (_doScrollImpl(sourceNode, direction))
                return;
            sourceNode = sourceNode.getParentNode();
        }
    }

    /**
     * Scrolls the box of a source node whose view node holds a child's view node, by comparing the
     * parent's first shape with the union of its children's areas. Returns true only when a scroll
     * offset was applied.
     */
    private boolean _doScrollImpl(Node sourceNode, int direction)
    {
        // get the list of view nodes from the source node
        Object viewNodes = getViewDocument().getViewNodesFromSourceNode(sourceNode);
        if (viewNodes == null)
            return false;
        List<ONode> viewNodeList = null;
        // The view document returns either a single ONode or a List of them, so a single node is
        // wrapped in a list.
        if (viewNodes instanceof ONode)
        {
            viewNodeList = new ArrayList<ONode>();
            viewNodeList.add((ONode)viewNodes);
            viewNodes = viewNodeList;
        }
        else
            viewNodeList = (List<ONode>)viewNodes;

        ONode viewNodeToScroll = null;
        ONode chViewNode = null;
        // find out the view node, whose rectangle we are going to check
        for (Node ch = sourceNode.getFirstChild(); ch != null; ch = ch.getNextSibling())
        {
            // The labelled block lets a child without a view node skip straight to the next child;
            // for a child with a list of view nodes, only the first one is tested.
            check_parent:
            {
                Object vnds = getViewDocument().getViewNodesFromSourceNode(ch);
                ONode nd;
                if (vnds instanceof ONode)
                    nd = (ONode)vnds;
                else
                    nd = (vnds == null || ((List<ONode>)vnds).isEmpty()) ? null : ((List<ONode>)vnds).get(0);
                if (nd == null) break check_parent;

                // The break inside this loop leaves only the inner for; the check that follows it
                // ends the walk over the children once a match has been found.
                for (ONode nn : viewNodeList)
                {
                if (ModelQueryUtils.isAncestor(nd, nn))
                {
                    viewNodeToScroll = nn;
                    chViewNode = nd;
                    break;
                }
                }
                // if the view node was found we should exit the loop
                if (viewNodeToScroll != null)
                        break;
            }
        }

        // if we want to scroll the view node, which is not "deep" inside the view hierarchy - than there is no need to scroll
        if (viewNodeToScroll == null)
            return false;

        // go down in the viewNodes structure to find the deepest one and scroll to it
        viewNodeToScroll = _getDeepNode(viewNodeToScroll, sourceNode, chViewNode);

        // get the rectangle, which surrounds the view node (content)
        List<Shape> nodeShapes = getViewNodeShapes(viewNodeToScroll);
        if (nodeShapes.isEmpty())
            return false;
        // Only the first shape of the view node is used as the parent area.
        Area paArea = new Area(nodeShapes.get(0));

        Area chArea = null;

        for (Node ch = sourceNode.getFirstChild(); ch != null; ch = ch.getNextSibling())
        {
            Object vnds = getViewDocument().getViewNodesFromSourceNode(ch);
            if (vnds == null)
                continue;

            // if the vnds returned is an ONode => convert it to list
            if (vnds instanceof ONode)
            {
                List nodeList = new ArrayList();
                nodeList.add(vnds);
                vnds = nodeList;
            }

            for (ONode viewNode: (List<ONode>)vnds)
            {
            if (ModelQueryUtils.isAncestor(viewNode, viewNodeToScroll))
            {
                // The areas of all child view nodes under the scrolled node are unioned, so the
                // child bounds cover every child together.
                Area chNodeArea = getViewNodeAreaForSource(viewNode, ch);
                if (chArea == null)
                    chArea = chNodeArea;
                else if (chNodeArea != null)
                    chArea.add(chNodeArea);
            }
            }
        }

        if (paArea != null && chArea != null)
        {
            Rectangle pBounds = paArea.getBounds();
            Rectangle cBounds = chArea.getBounds();
            // get the box, which corresponds to the view node
            Box b = findBox(viewNodeToScroll);
            if (b != null)
            {
                int scrollY = b.getScrollY();
                int scrollBy = scrollY;
                // let's calculate how much the scrolling actually needed.
                int diff =
                    (cBounds.y + cBounds.height) -
                    (pBounds.y + pBounds.height);
                // scroll by at most the height of the parent
                diff = Math.min(diff, pBounds.height);

                // Example: parent bounds y=100, h=200 (bottom 300) and children bottom 500 give
                // diff 200, capped at 200. With scrollY 0, direction 3 applies because 300 < 500,
                // so scrollY becomes -200. A later direction 2 sees scrollY < 0 and returns it to
                // 0. Any other direction returns false.
                if (direction == 3 &&
                    (pBounds.y + pBounds.height < scrollY + (cBounds.y + cBounds.height)))
                {
                    scrollBy -= diff;
                }
                else if (direction == 2 &&
                         scrollY < 0)
                {
                    scrollBy += diff;
                }
                else
                    return false;
                // Only the box's scroll offset changes, with no reflow; invalidating the renderer
                // makes the next paint use the new offset.
                b.setScrollY(scrollBy);
                // force the renderer to re-render
                getRenderer().invalidated();
                return true;
            }
        }
        return false;
    }

    /**
     * Descends through the child view nodes of the same source node that still
     * contain the given child view node, and returns the deepest one.
     */
    private ONode _getDeepNode(ONode parentViewNode, Node parentSourceNode, ONode chViewNode)
    {
        // Example: parent view node P has a child C1 from the same source node that contains
        // chViewNode, and C1 has a child C2 that also does; the result is C2. Only the first
        // matching child is followed at each level.
        ONode finalViewNode = parentViewNode;

        for (Iterator<ONode> chn = finalViewNode.getChildren(); chn.hasNext();)
        {
            ONode ch = chn.next();

            if (ch.getSourceNode() == parentSourceNode &&
              ModelQueryUtils.isAncestor(chViewNode, ch))
            {
                return _getDeepNode(ch, parentSourceNode, chViewNode);
            }
        }
        return finalViewNode;
    }


    public Scroller getScroller()
    {
        // Creates the component handle on first use.
        return getComponentHandle().getScroller();
    }
  
    public void setCursor(Cursor cursor)
    {
        getComponentHandle().setCursor(cursor);
    }

    public boolean getReloadResourceDuringLayout()
    {
        return _mReloadResourceDuringLayout;
    }

    /*
     * ToolTipSource handling methods.
     */

    /**
     * Adds a tool tip source.
     *
     * @param toolTipSource
     */
    public void addToolTipSource(ToolTipSource toolTipSource)
    {
        // The first source goes through setToolTipSource, which also enables tooltips on the
        // component; later ones are only chained, so the component setting stays as it was.
        if (_mToolTipSource == null)
            setToolTipSource(toolTipSource);
        else
        {
            if (_mToolTipSource instanceof ChainedToolTipSource)
                ((ChainedToolTipSource)_mToolTipSource).chainIn(toolTipSource);
            else
                _mToolTipSource = new ChainedToolTipSource(_mToolTipSource,
                                                           toolTipSource);
        }
    }

    /**
     * Sets the tool tip source to do the work.
     *
     * @param toolTipSource
     */
    public void setToolTipSource(ToolTipSource toolTipSource)
    {
        _mToolTipSource = toolTipSource;
        // A non-null tooltip text registers the component with Swing's tooltip manager and null
        // unregisters it; the text actually shown comes from getToolTipText(x, y).
        JComponent mainComp = (JComponent) getComponentHandle().getMainComponent();
        if (_mToolTipSource == null)
            mainComp.setToolTipText(null);
        else
            mainComp.setToolTipText("EnableToolTip");
    }
    
    public void setViewSelectionResolver(ViewSelectionResolver resolver)
    {
        // The current resolver becomes the default of the new one, so each resolver set wraps the
        // one before it.
        resolver.setDefaultResolver(_mViewSelectionResolver);
        _mViewSelectionResolver = resolver;
    }
    
    public ViewSelectionResolver getViewSelectionResolver()
    {
        return _mViewSelectionResolver;
    }
  
    /*
     * Dispatch methods.
     */

    /**
     * @inheritDoc
     */
    public void addDragGestureListener(int actions,
                                       DragGestureListener listener)
    throws TooManyListenersException
    {
        getComponentHandle().addDragGestureListener(actions, listener);
    }

    /**
     * @inheritDoc
     */
    public void removeDragGestureListener(DragGestureListener listener)
    {
        getComponentHandle().removeDragGestureListener(listener);
    }

    /**
     * @inheritDoc
     */
    public void addInputListener(InputListener listener)
    {
        getComponentHandle().addInputListener(listener);
    }

    public void removeInputListener(InputListener listener)
    {
        getComponentHandle().removeInputListener(listener);
    }

    /*
     * Scroller handling methods.
     */

    /**
     * Sets (or removes) the outside scrolling flag.
     *
     * @param outside  the state of the outside scrolling
     */
    public void outsideScrolling(boolean outside)
    {
        // Read only when the component handle is first created: true makes a pane without
        // scrollbars.
        _mOutsideScrolling = outside;
    }

    public JComponent getRenderComponent()
    {
         return (JComponent)getComponentHandle().getRenderComponent();
    }
  
    public void repaint(Rectangle rect)
    {
        // A null rectangle repaints the whole component.
        if (rect == null)
        {
            getComponentHandle().repaint();
        }
        else
        {
            getComponentHandle().repaint(rect.x, rect.y, rect.width, rect.height);
        }
    }

    public Dimension getDocumentDimension()
    {
        Dimension rv = new Dimension(0, 0);
        if (!_isTopBoxDestroyed())
        {
            // getDimension fills and returns the object it is given.
            rv = getTopBox().getDimension(rv);
            // A zero top-box size means no layout has produced a size yet. One synchronous full
            // reflow is forced before the size is read again; not from within a layout (one that
            // laid out an empty page), which the forced reflow would only stop and restart.
            if (rv.width == 0 && rv.height == 0 && !getLayout().isPerformingLayout())
            {
                reflowSynchronized(LayoutContext.Reason.REFLOW_ALL, true);
                rv = getTopBox().getDimension(rv);
            }
        }
        return rv;
    }

    /**
     * Sets the viewport dimensions to simulate
     */
    public void setViewportDimension(Dimension dim)
    {
        // The effective view size is read before and after the change, so a reflow happens only
        // when what layout would see actually changes.
        Dimension oldDim = getViewDimension();
        m_ViewportDimension = dim;
        // reflow if the view port dimension has changed
        Dimension newDim = getViewDimension();

        // Passing null only turns off the simulation and never reflows.
        if (dim != null && ModelUtil.areDifferent(oldDim, newDim))
        {
            // The layout is marked dirty and the whole page reflows right away at the new size.
            _mDirtyLayout = true;
            reflowSynchronized(LayoutContext.Reason.REFLOW_RESIZE, true);
        }
    }

    /**
     * @inheritDoc
     */
    public Dimension getViewDimension(boolean visibleOnly)
    {
        Dimension dim = getComponentHandle().getDimension(visibleOnly);

        boolean displayable = ((JComponent)getComponentHandle().getRenderComponent()).isDisplayable();

        // simulate the dimension of the view pane if it is not displayable
        // and a viewport dimension has been set
        if (!displayable && (displayable || m_ViewportDimension != null))
        {
            return m_ViewportDimension;
        }
        else
            return dim;
    }

    public void setViewDimension(Dimension dim)
    {
        getComponentHandle().setDimension(dim);
        // Goes through reflow, so the layout is scheduled or restarted rather than run on this
        // call.
        reflow(LayoutContext.Reason.REFLOW_RESIZE, true);
    }
  
  
    /**
     * Synchronized so that concurrent callers share one lazily created position manager.
     */
    public synchronized PositionManager getPositionManager()
    {
        if (_mPositionManager == null)
        {
            _mPositionManager = new PositionManagerImpl(this);
        }

        return _mPositionManager;
    }


    public ONode getViewNodeFromXY(int x, int y)
    {
        // The node is read before the position is detached; the position was created only for this
        // lookup.
        EditPosition viewPosition = getViewPosition(x, y);
        ONode viewNode = viewPosition != null ? viewPosition.getNode() : null;
        // let's detach the view position if it got created by this method
        if (viewPosition != null)
            viewPosition.detach();
        
        return viewNode;
    }

    protected EditPosition getViewPosition(Point pos)
    {
        return getViewPosition(pos.x, pos.y);
    }
    
    protected EditPosition getViewPosition(int x, int y)
    {
      Box topBox =  getTopBox(); 
      if (_isTopBoxDestroyed())
          return null;
      // Converts component coordinates into the top box's space. Example: a click at (150, 80)
      // with the box origin at (10, 20) is tested at (140, 60).
      Point pos =topBox.getAbsOrigin(null);
    
      x -= pos.x;
      y -= pos.y;
      EditPosition viewPos=  topBox.getHitInfo(x, y);

      if (Debug.MOUSE_TRACE)
      {
      }
      
      return viewPos;
    }

    public boolean isDisplayed(ONode node)
    {
        Box box = findBox(node);

        if (box != null)
            return true;
        else
            return false;
    }

    public boolean isDisplayed(EditPosition position)
    {
        Box box =  getDisplayBox(position,false);
        if (box != null)
            return true;
        else
            return false;
    }

    /**
     * Returns null when the layout cannot be made valid or the position is detached, an empty
     * array when no box shows the position, one shape per split part for a position on a split
     * box, and otherwise the single visible shape.
     */
    public Shape[] getShapes(EditPosition viewPosition)
    {
        ensureValidLayout();
        if (!isLayoutValid())
            return null;
        if (viewPosition.detached())
            return null;
        Box box = getDisplayBox(viewPosition,false);

        if (box != null)
        {
            Shape[] shapes = null;
            if (viewPosition.isOn() && box.isSplittable())
            {
                SplittableBox splittableBox = (SplittableBox)box;
                if (splittableBox.isSplittedBox())
                {
                    LinkedList<Shape> shapeList = new LinkedList<Shape>();
                    // The principal split box is skipped; parts whose shape is null are left out,
                    // so the array can be shorter than the number of parts.
                    for (SplittedBoxPart part = splittableBox.getNextSplitted(); part != null; part = part.getNextSplitted())
                    {
                        Shape shape = part.getPositionShape(viewPosition);

                        if (shape != null)
                            shapeList.add(shape);
                    }

                    shapes = new Shape[shapeList.size()];
                    shapeList.toArray(shapes);
                }
            }

            if (shapes == null)
            {
                Shape shape = BoxHelper.getVisibleShape(viewPosition, box);

                shapes = shape == null ? new Shape[0] : new Shape[] {shape};
            }

            return shapes;
        }
        else
        {
           return new Shape [0];
        }
    }
  
    /**
     * Unlike getAbsBounds, this is the absolute size of the node's box, not the bounds of its
     * visible shapes.
     */
    public Rectangle getLayoutBounds(ONode node)
    {
        ensureValidLayout();
        if (!isLayoutValid())
            return null;
        Box box = findBox(node);
        if (box == null) return null;
        else return box.getAbsSize(null);
    }
    
    
    public Rectangle getAbsBounds(ONode node)
    {
        ensureValidLayout();
        if (!isLayoutValid())
            return null;
        
        List<Shape> shapes = getViewNodeShapes(node);
        // An empty shape list is passed as an empty array; when no enclosing shape results, the
        // bounds are null.
        Shape shape = GeometryUtils.getEnclosingShape(shapes.toArray(new Shape[shapes.size()]));

        return shape == null ? null : shape.getBounds();
    }


    /**
     * Returns the distinct content nodes of boxes nested under the node's box, looking through the
     * node's own nested boxes; an empty list when the node has no box.
     */
    public List<ONode> getVisuallyContainedNodes(ONode viewNode)
    {
        Box box = findBox(viewNode);
        if (null != box)
        {
            List<ONode> containedNodes = new LinkedList<ONode>();
            getOtherVisuallyContainedNodes(containedNodes, viewNode, box);
            return containedNodes;
        }
        return Collections.emptyList();
    }
    
    /**
     * recursively go through the box children shared by the same node and returns the list of box related nodes 
     * @param containedNodes the list where to add all box figures related to.
     * @param viewNode: the node for which we are looking for children box with different box-content
     * @param box: the box to be checked.
     */
    private void getOtherVisuallyContainedNodes(List<ONode> containedNodes, ONode viewNode, Box box)
    {
        /** recursively check all children of the box that have the same content as the parent, until the 
         * related content is not the viewNode.
         */
        Box child = box.firstChild();
        // A child box with the same content is searched through rather than added; other contents
        // are added once each, in the order first met.
        while (null != child)
        {
            ONode childContent = BoxHelper.getRelatedContent(child);
            if (childContent == viewNode)
            {
                getOtherVisuallyContainedNodes(containedNodes, viewNode, child);
            }
            else
            {
                if ((null != childContent) && (!containedNodes.contains(childContent)))
                {
                    containedNodes.add(childContent);
                }
            }
            child  = child.nextBox();
        }
        /** floated and absolutely positioned boxes are not taken into account */
        box.getFloatedBoxHolder();
        box.getAbsPosBoxes();
    }
    
    public Shape getSourceNodeShape(Node sourceNode)
    {
        ensureValidLayout();
        if (!isLayoutValid())
            return null;
        // The outline is computed once per layout and then served from the cache; a null outline
        // is computed again on the next call.
        NodeShapes shapes = m_NodeShapes.get(sourceNode);
        if (shapes == null)
        {
            shapes = new NodeShapes();
            m_NodeShapes.put(sourceNode, shapes);
        }
        if (shapes.outline == null)
            shapes.outline = super.getSourceNodeShape(sourceNode);
        return shapes.outline;
    }

    public Shape getShape(EditPosition viewPosition)
    {
        ensureValidLayout();
        if (!isLayoutValid())
            return null;
        return super.getShape(viewPosition);
    }


    /**
     * Unions the area of every view node made from the source node and caches it until the next
     * layout; a null result is not cached and is recomputed.
     */
    public Area getSourceNodeArea(Node sourceNode)
    {
        ensureValidLayout();
        if (!isLayoutValid())
            return null;

        // get the node area from cache
        NodeShapes shapes = m_NodeShapes.get(sourceNode);
        if (shapes == null)
        {
            shapes = new NodeShapes();
            m_NodeShapes.put(sourceNode, shapes);
        }
        if (shapes.area != null)
            return shapes.area;

        Object viewNodes;
        // get the list of view nodes from the document
        if (getViewDocument() == null)
            viewNodes = null;
        else
            viewNodes = getViewDocument().getViewNodesFromSourceNode(sourceNode);

        if (viewNodes == null)
            return null;

        // create the shape for the source node by adding up the shapes
        // for each of the view nodes
        Area sourceNodeArea = null;
        if (viewNodes instanceof ONode)
        {
            // A single view node is not wrapped in a list here but handled directly.
            sourceNodeArea = getViewNodeAreaForSource((ONode)viewNodes, sourceNode);
        }
        else if (viewNodes instanceof List)
        {
            for (ONode viewNode : (List<ONode>)viewNodes)
            {
                Area viewNodeArea = getViewNodeAreaForSource(viewNode, sourceNode);
                if (viewNodeArea != null)
                {
                    if (sourceNodeArea == null)
                        sourceNodeArea = viewNodeArea;
                    else
                        sourceNodeArea.add(viewNodeArea);
                }
            }
        }
        // cache the area and return
        shapes.area = sourceNodeArea;
        return sourceNodeArea;
    }

    /**
     *
     * @param viewNode
     * @param sourceNode
     * @return the area shape (rectangle) enclosing the node part (or all) created by this source node.
     * @postcondition the rectangle area must enclose all visualy displayed boxes that are related to this source node, but no other sources.
     */
    protected Area getViewNodeAreaForSource(ONode viewNode, Node sourceNode)
    {
        // Returns null when the view node has no shapes; otherwise the union of its shapes minus
        // the shapes of content that comes from other source nodes.
        List<Shape> nodeShapes = getViewNodeShapes(viewNode);

        if (nodeShapes.isEmpty())
            return null;
        
        Area area = new Area(nodeShapes.get(0));

        for (int i=1; i < nodeShapes.size(); i++)
            area.add(new Area(nodeShapes.get(i)));

            // Example: a paragraph from source S holds a span whose view node comes from source T;
            // the span's shapes are cut out, leaving only what S itself produced.
            List<Shape> enclosedShapes = getViewNodeShapesFromOtherSources(viewNode, sourceNode);

            for (Shape enclosedShape : enclosedShapes)
            {
              area.subtract(new Area(enclosedShape));
            }
        return area;
    }

    /**
     * Recursively includes all child nodes shapes that represents content related to this node.
     * @param viewNode
     * @param sourceNode
     * @return a collection of shape that correspond to all displayed contents (boxes) comming from other sources.
     */
    private List<Shape> getViewNodeShapesFromOtherSources(ONode viewNode, Node sourceNode)
    {
        // A node from another source contributes all of its shapes; a node from the same source
        // contributes, recursively, those of the nodes it visually contains.
        if (viewNode.getSourceNode() != sourceNode)
            return getViewNodeShapes(viewNode);

        List<Shape> shapes = new LinkedList<Shape>();
        List<ONode> containedNodes = getVisuallyContainedNodes(viewNode); 
        for (ONode containedNode : containedNodes)
        {
            shapes.addAll(getViewNodeShapesFromOtherSources(containedNode, sourceNode));
        }
        if (!shapes.isEmpty())
            return shapes;
        
        return Collections.emptyList();
    }

    /**
     * Prefers the shapes of the view positions that the position manager reports for the source
     * node and falls back to whole view-node shapes; the result is cached until the next layout.
     */
    public Shape[] getSourceNodeViewShapes(Node sourceNode)
    {
        NodeShapes shapes = m_NodeShapes.get(sourceNode);
        if (shapes == null)
        {
            shapes = new NodeShapes();
            m_NodeShapes.put(sourceNode, shapes);
        }
        if (shapes.shapes != null)
            return shapes.shapes;
        else
        {
            Object viewNodes;
            // get the list of view nodes from the document
            if (getViewDocument() == null)
                viewNodes = null;
            else
                viewNodes = getViewDocument().getViewNodesFromSourceNode(sourceNode);

            if (viewNodes == null )
            {
                // An empty array is cached, so later calls return at once until the next layout.
                shapes.shapes = new Shape[0];
                return shapes.shapes;
            }
            else
            {
                LinkedList<Shape> nodeShapes = new LinkedList<Shape>();


                PositionInfo posInfo = getPositionManager().createDocumentPositionInfo(sourceNode);
                if (posInfo != null)
                {
                    // posInfo is destroyed in the finally block even when collecting shapes
                    // throws.
                    try{
                    EditPosition[] viewPositions = posInfo.getViewPositions();
                    for (EditPosition viewPosition : viewPositions)
                    {
                        Shape[] posShapes = getShapes(viewPosition);
                        if (posShapes != null)
                        {
                          for (Shape posShape : posShapes)
                            nodeShapes.add(posShape);
                        }
                    }
                    }
                    finally
                    {
                            posInfo.destroy();
                    }
                }
                else
                {
                    if (viewNodes instanceof ONode)
                        nodeShapes.addAll(getViewNodeShapes((ONode)viewNodes));

                  else if (viewNodes instanceof List)
                      for (ONode viewNode : (List<ONode>)viewNodes)
                          nodeShapes.addAll(getViewNodeShapes(viewNode));
                }




              // cache the shapes and return
              shapes.shapes = nodeShapes.toArray(new Shape[nodeShapes.size()]);

            return shapes.shapes;
        }
    }
  }
  
  
  /**
   * Collects the shapes of a view node through a temporary position on it; a displayed node with
   * no parent yields one rectangle only when it is the shown content.
   */
  private List<Shape> getViewNodeShapes(ONode viewNode)
  {
      if (isDisplayed(viewNode))
      {
        if (viewNode.getParent() != null)
        {
          // The position is detached right after use so that it does not stay attached to the view
          // document.
          EditPosition posOnNode = this.getViewDocument().createPosition(viewNode);
          Shape[] shapes = getShapes(posOnNode);
          // we have created the position and we have to detach it.
          posOnNode.detach();
          if (shapes == null)
            return Collections.emptyList();
          else
            return Arrays.asList(shapes);
        }
        else
        {
          if (viewNode == this.getShownContent())
          {
            // A rectangle from a Dimension starts at (0, 0), so it covers the whole document size.
            return Arrays.asList(new Shape[]{new Rectangle(getDocumentDimension())});
          }
        }
      }
      return Collections.emptyList();
  }


  /**
   * The non-layout display box is used, so for text the whole text box is searched for the visible
   * shape rather than one split part.
   */
  public void scrollTo(EditPosition viewPosition)
  {
    ensureValidLayout();
    Box box = getDisplayBox(viewPosition, false);

    if (box != null)
    {
      Shape shape = BoxHelper.getVisibleShape(viewPosition, box);
      if (shape != null)
        this.ensureVisible(shape);
    }
  }

  
  
  
  public void showContent(ONode content)
  {
    this.getClass().getName();
    ONode topStyleNode = content;

    // If the content lies inside an HTML element, styles start at that HTML
    // element; otherwise at the content itself.
    ONode htmlNode = oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.getAncestor(content,
        HtmlMetadataKeys.HTML_EL);

    // Used only when the ancestor differs from the content, so showing the html element itself
    // keeps it as its own top style node.
    if (htmlNode != null && htmlNode != content)
      topStyleNode = htmlNode;
      
      
      
    showContent(content, topStyleNode);
  }

   /**
    * Returns null once the top box or its content counts as destroyed, even though the field still
    * holds a node.
    */
   public ONode getShownContent()
   {
     if (_isTopBoxDestroyed())
         return null;
     else
       return _mShownContent;
   }

    /**
     * A dirty flag or a top box with zero width or height means invalid; with no live top box the
     * layout counts as valid unless it is dirty.
     */
    public boolean isLayoutValid()
    {
        if (_mDirtyLayout)
          return false;
        if (!_isTopBoxDestroyed())
        {
          Dimension d = getTopBox().getDimension(null);
          if (d.width == 0 || d.height == 0)
            return false;
        }
        return true;
    }    

  /**
   * Returns false without painting when the layout is invalid; renderer events are switched off
   * while painting and restored in finally even if rendering throws.
   */
  public boolean capture(Graphics g, Rectangle bounds)
  {
       if (!isLayoutValid())
         return false;

       CSSRenderer renderer = getRenderer();
       try
       {
           renderer.disableEvents();
           renderer.render(g);
       }
       finally
       {
           renderer.enableEvents();
       }
       return true;
  }

  public boolean doLayoutDuringTransaction(boolean doLayout)
  {
    return getViewModelListener().doLayoutDuringTxn(doLayout);
  }  

  /**
   * Swapped under the reflow monitor and read at the start of every pass in reflowSynchronized;
   * the old value is returned so that callers can restore it.
   */
  public boolean reloadResourcesDuringLayout(boolean reload)
  {
    boolean old;
    synchronized(_mReflowContext)
    {
        old = _mReflowContext.reloadResources;
        _mReflowContext.reloadResources = reload;
    }
    return old;
  }
  /**
   * Starts true and is cleared only by layoutFinished; markLayoutInvalid, _reset and
   * setViewportDimension set it again.
   */
  private boolean _mDirtyLayout = true;
  
  void markLayoutInvalid()
  {
    _mDirtyLayout = true;
  }

  
  public void layoutFinished()
  {
      // When the layout was stopped, the renderer is not updated and the dirty flag stays set, so
      // hasPendingLayout keeps reporting work.
      if (!getLayout().isStopRequested())
      {
        getRenderer().init(this, getTopBox());
        getRenderer().invalidated();

        _mDirtyLayout = false;
      }
  }
    
  public void destroy()
  {
      // Set first so that any invokeLayout reached during teardown returns without laying out.
      _mDestroyed = true;
      
        // destroy the component handle
        if (_mComponentHandle != null)
        {
            _mComponentHandle.release();
            _mComponentHandle = null;
        }
        if (_mPositionManager != null)
        {
            _mPositionManager.destroy();
            _mPositionManager = null;
        }

        removeColorOptions();

        // cancel any pending reflow
      synchronized(_mReflowContext)
      {
        // Cancelling enters the same monitor again, which Java monitors allow because they are
        // reentrant.
        if (_mPendingReflowTask != null)
            _mPendingReflowTask.cancel();
      }
        // The top box is destroyed only if it is still alive, then dropped with the shown content
        // and the filter.
        if (getTopBox() != null)
            if (!getTopBox().destroyed())
                getTopBox().destroy();
        _mTopBox = null;
        _mShownContent = null;
        _mNodeFilter = null;

        if (_mLayout != null)
        {
            _mLayout.destroy();
            _mLayout = null;
        }

        if (_mImageHelper != null)
        {
          _mImageHelper.destroy(true);
          _mImageHelper = null;
        }
        
        if (_mViewModelListener != null)
        {
          _mViewModelListener.destroy();
        }
        _mViewModelListener = null;
        _mBoxFactory = null;
        _mToolTipSource = null;

        // The superclass is destroyed last, after all state owned here has been released.
        super.destroy();
  }
  
  /**
   * Gets the CSS manager for the display manager
   */
  public CSSManager<ONode> getCSSManager()
  {
    // Created on first use unless setCSSManager supplied one earlier.
    if (_mCSSManager == null)
      _mCSSManager = new HtmlCSSManager();
    return _mCSSManager;
  }
    
  public void setCSSManager(CSSManager<ONode> cssManager)
  {
    _mCSSManager = cssManager;
  }

  
  /**
   * Used to disable /enable edition for the sub-node edit mode.
   * @param enabled
   */
    public void editorEnabled(boolean enabled)
    {
      if (_mEditorEnabled != enabled)
      {
        _mEditorEnabled = enabled;
      }
    }
    
    /**
     * @return whether the editor is enabled or not
     */
    public boolean isEditorEnabled()
    {
      return _mEditorEnabled;
    }
    
  public Fonts getFonts()
  {      
      return _mFonts;
  }
  
  public void setBoxFactory(BoxFactory boxProducer)
  {
      _mBoxFactory = boxProducer;
  }
  
  /**
   * A CSSBoxFactory is the default when none has been set; visitContent uses the field directly,
   * so generateView calls this getter first.
   */
  public BoxFactory getBoxFactory()
  {
    if (_mBoxFactory == null)
    {
        _mBoxFactory = new CSSBoxFactory();
    }
      return _mBoxFactory;
  }
  
  public Box getTopBox()
  {
      return _mTopBox;
  }
  
  public void setLayout(Layout layout)
  {
      _mLayout = layout;
  }

  @Override
  public Layout getLayout()
  {
    if (_mLayout == null)
    {
      // A ContinousLayout over this manager is created on first use unless one was set.
      _mLayout = new ContinousLayout(this);
    }
    return _mLayout;
  }

  @Override
  public CSSRenderer getRenderer()
  {
	if (_mRenderer == null)
	{
	  _mRenderer = new CSSRenderer();
	  // Starts with no top box; layoutFinished hands the real top box over after each completed
	  // layout.
	  _mRenderer.init(this, null);
	  
	}
	return _mRenderer;
  }
  
  public ComponentFactory<? extends JComponent> getComponentFactory()
  {
    if (_mComponentFactory == null)
    {
        _mComponentFactory = new SwingComponentFactory();
        // Both the default and a supplied factory are initialized with this manager before use.
        _mComponentFactory.init(this);
    }
      return _mComponentFactory;
  }
  
  public void setComponentFactory( ComponentFactory<? extends JComponent>  factory)
  {
      _mComponentFactory = factory;
      _mComponentFactory.init(this);
  }
    
  public boolean isOutsideScrolling() 
  {
    return _mOutsideScrolling;
  }
  
  public ImageHelper getImageHelper()
  {   
    if (_mImageHelper == null)
      _mImageHelper = new ImageHelper(this);
    return _mImageHelper;
  }
  
  /**
   * Setting null also empties the three box maps so that no lookups reach boxes of the old tree.
   */
  public void setTopBox(Box topBox)
  {
      _mTopBox = topBox;
      if (topBox == null)
      {
          _mBeforeBoxes.clear();
          _mAfterBoxes.clear();
          _mBoxes.clear();
      }
  }
  
  public ComponentHandle<? extends JComponent> getComponentHandle()
  {    
     // The lock makes creation happen once even when several threads ask for the handle.
     _mLock.lock();
     try
     {
        if (_mComponentHandle == null)
        {
            if (isOutsideScrolling())
                _mComponentHandle = getComponentFactory().createPane(  ComponentFactory.SCROLL_NO, ComponentFactory.SCROLL_NO);
            else
                _mComponentHandle = getComponentFactory().createPane( _mScorllXFlag, _mScorllYFlag);       
        
            // Font metrics come from the renderer's graphics when present, or else from the
            // handle's graphics, fetched on first fallback and then kept.
            getFonts().setMetricsSource(new Fonts.MetricsSource() {
                Graphics2D   g2D;
                private final Graphics2D get2Dg()
                {
                    if (g2D == null)
                        g2D = (Graphics2D) _mComponentHandle.getGraphics();
                    return g2D;
                }
                public Graphics2D getGraphics()
                {
                    Graphics2D gr = (Graphics2D) getRenderer().getGraphics();

                    if (gr == null)
                    {
                        gr = get2Dg();
                    }
                    return gr;
                }
            });
        }
     }
     finally
     {
        _mLock.unlock();
     }
    
      return _mComponentHandle;
  }
  
  public String getToolTipText(int x, int y)
  {
      if (_isTopBoxDestroyed())
          return null;

      // No tooltip while a layout is pending, when no source is set or when the editor is
      // disabled.
      return (_mToolTipSource != null && isEditorEnabled()) ?
          (hasPendingLayout() ? null : _doGetToolTipText(x, y)) :
          null;
  }

  /**
   * Do the work of retrieving the tool tip text.
   *
   * @param x  the x's coordinate
   * @param y  the y's coordinate
   * @return  the text to set in the tool tip
   */
  private String _doGetToolTipText(int x, int y)
  {
      EditPosition position = getViewPosition(x,y);
      if (position == null)
          return null;
      
      // The position made by getViewPosition is detached once the text has been read.
      String toolTip = (String) _mToolTipSource.getToolTipText(position, x, y);
      position.detach();

      return toolTip;
  }

  /*
   * Public helper to create various components.
   */

  public FormControl createFormControl(ONode content)
  {
      return getComponentFactory().createFormControl(content);
  }
  
  
  public void addFormControl(FormControl formControl)
  {
      getComponentHandle().add(formControl);
  }
  
  public void deleteFormControl(FormControl formControl)
  {
      getComponentHandle().remove(formControl);
  }
  
  public NumberRange getSelection(TextBox box)
  {
      // Anonymous boxes and boxes without content have no selection, so null is returned for them.
      if (!box.isAnnonymous() && box.getContent() != null)
      {
          ONode node = BoxHelper.getRelatedContent(box);
          return _mViewSelectionResolver.getSelection(node);
      }
      return null;
  }
  
  public boolean isContentFullySelected(Box box)
  {
      ONode relNode = BoxHelper.getRelatedContent(box);
      return _mViewSelectionResolver.isContentFullySelected(relNode);
  }
  public boolean canSelectInsideGeneratedNode(ONode viewNode)
  {
      return _mViewSelectionResolver.canSelectInsideGeneratedNode(viewNode);
  }
  
  public Color getHighlightFgColor()
  {
      return _mHighlightFgClr;
  }
  
  public Color getHighlightBgColor()
  {
      return _mHighlightBgClr;
  }
  
  public Color getHighlightColor()
  {
      return _mHighlightClr;
  }
  
  public boolean waitForImages()
  {
      return WAIT_FOR_IMAGES;
  }
  
  public int waitForImagesMs()
  {
      return WAIT_FOR_IMAGES_MS;
  }
  
  /**
   * Reflow design view because of a change to the layout.
   *
   * @param interruptCurrent  whether to interrupt the current reflow (if any)
   */
  public void reflowAll(boolean interruptCurrent)
  {
      // Asynchronous: goes through reflow, which schedules a task or restarts the running layout.
      reflow(LayoutContext.Reason.REFLOW_ALL, interruptCurrent);
  }
  
  /**
   * Reflow the dirty boxes.
   * 
   * @param interruptCurrent  whether to interrupt the current reflow (if any)
   */
  public void reflowDirty(boolean interruptCurrent)
  {
      // Synchronous: runs the layout on this call unless one is already running.
      reflowSynchronized(LayoutContext.Reason.REFLOW_DIRTY, interruptCurrent);
  }

  /**
   * Reflow because the view has been resized.
   *
   * @param interruptCurrent  whether to interrupt the current reflow (if any)
   */
  public void reflowResize(boolean interruptCurrent)
  {
      // Asynchronous like reflowAll, with the resize reason.
      reflow(LayoutContext.Reason.REFLOW_RESIZE, interruptCurrent);
  }

  /**
   * Reflow immediately.
   */
  public void reflowImmediately()
  {
      // Merges the reason of any queued task into a dirty reflow, cancels that task and lays out
      // at once without stopping a running layout.
      LayoutContext.Reason reflowReason = LayoutContext.Reason.REFLOW_DIRTY;
      ReflowTask pendingReflowTask = _mPendingReflowTask;
      if (pendingReflowTask != null)
      {
          reflowReason = reflowReason.merge(pendingReflowTask._mReason);
          pendingReflowTask.cancel();
      }
      boolean interruptCurrent = false;
      reflowSynchronized(reflowReason, interruptCurrent);
  }

  public void layoutChanged()
  {
       getLayout().layoutDoneExternally();
  }
    
  public void addBox(OContent content, Box box)
  {
      _mBoxes.put(content, box);
  }
  
  public void removeBox(OContent content)
  {
      _mBoxes.remove(content);
  }
  
  public Box findBox(OContent content)
  {
      // A direct hit in the box map wins; the image-map search runs only when the content has no
      // box of its own.
      Box createdBox = _mBoxes.get(content);
      if (createdBox == null)
      {
        // for an area of a client side image map, use the box of the image using that map
        ONode mapNode = oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.getAncestor((ONode)content,
            HtmlMetadataKeys.MAP_EL);
        // Example: an area inside a map named "m" gets the box of the first img or object under
        // the shown content whose usemap is "m" or "#m".
        if (mapNode != null)
        {
          // getArea returns null when the content is not an area of this map, and then no search
          // happens.
          Map map = new Map(mapNode);
          MappedArea area = map.getArea((ONode)content);
          if (area != null)
          {
            String name = mapNode.getAttributeValue("name");
            if (name != null)
            {
              NodeIterator iter = content.getDocument().createNodeIterator(getShownContent(),
                            new MetadataNodeFilter(new Object[]{HtmlMetadataKeys.IMG_EL, HtmlMetadataKeys.OBJECT_EL}));
              for(ONode mappedNode = iter.nextNode(); mappedNode != null; mappedNode = iter.nextNode())
              {
                String useMap = mappedNode.getAttributeValue("usemap");
                if (name.equals(useMap) || ("#"+name).equals(useMap))
                  return this.findBox(mappedNode);
              }
            }  
          }
        }
      }
      
      return createdBox;
  }
  
  
  public void addGeneratedBox(OContent content, Box box, boolean before)
  {
      if (before)
          _mBeforeBoxes.put(content, box);
      else
          _mAfterBoxes.put(content, box);
  }
  
  public void removeGeneratedBox(OContent content, boolean before)
  {
      if (before)
          _mBeforeBoxes.remove(content);
      else
          _mAfterBoxes.remove(content);
  }
  
  public Box findGeneratedBox(OContent content, boolean before)
  {
      if (before)
          return _mBeforeBoxes.get(content);
      else
          return _mAfterBoxes.get(content); 
  }

  /**
   * Registers the box for the content and attaches it to this manager; the box it replaces is left
   * as it is.
   */
  public Box replaceBox(OContent content, Box box)
  {
      // the existing box is not removed first: the new box simply
      // replaces it in the map.
      _mBoxes.put(content, box);
      box.setDisplayManager(this);

      return box;
  }
     
  /**
   * Drops the principal box and both generated boxes of the content.
   */
  public void removeBoxes(ONode content)
  {
      removeBox(content);
      removeGeneratedBox(content, true);
      removeGeneratedBox(content, false);
  }
  
  public Box findEnclosingBox(Rectangle r)
  {
	ensureValidLayout();
	if (!isLayoutValid())
	  return null;
	  
      return BoxHelper.findEnclosingBox(getTopBox(), r);
  }
    
  
  public RootInLineBox getLineBox(EditPosition pos)
  {
    // Starts from the layout box, so for split text the search climbs from the split part that
    // holds the offset.
    for (Box displayBox = getDisplayBox(pos, true); displayBox != null;
        displayBox = displayBox.getVisualParent())
      if (displayBox instanceof RootInLineBox)
        return (RootInLineBox)displayBox;
    return null;
  }
  
  public EditPosition getLineBegin(EditPosition pos)
  {  
    
      RootInLineBox lineBox = getLineBox(pos);
      
    // we don't create a new position;
    if (lineBox == null)
      return null;
      
    int y = lineBox.getHeight() / 2;
    return lineBox.getBeforeHitInfo(y, true);
  }

  public EditPosition getLineEnd(EditPosition pos)
  {
    
    RootInLineBox lineBox = getLineBox(pos);

    // we don't create a new position;
    if (lineBox == null) return null;
    int y = lineBox.getHeight() / 2;
    return lineBox.getAfterHitInfo(y, true);
  }
    
    
  
  
  public Range getLineRange(int x, int y)
  {
    EditPosition viewPos = getViewPosition(x,y);
    if (viewPos != null)
    {
      Range range = null;
      RootInLineBox lineBox = getLineBox(viewPos);
      if (lineBox != null)
      {
          // Turns the absolute y into an offset within the line box before hit-testing its two
          // ends.
          int yOffset = y - BoxHelper.getYOfsset(lineBox, getTopBox());
        EditPosition beginLine = lineBox.getBeforeHitInfo(yOffset, true);
        EditPosition endLine = lineBox.getAfterHitInfo(yOffset, true);
        
        if (beginLine != null && endLine != null)
        {
          // A range is made only when both ends are found; the end positions and the hit position
          // are detached afterwards in every case.
          range = getViewDocument().createRange(beginLine);
          range.setEnd(endLine);
        }
        if (beginLine != null)
          beginLine.detach();
        if (endLine != null)
          endLine.detach();
      }
      viewPos.detach();
      return range;
    }
    return null;

  }
  
    
  public TableViewGrid getTableViewGrid(ONode tableNode)
  {
    // Throws IllegalArgumentException for a node that is not a table element and
    // IllegalStateException when the node has no table box.
    if (!this.getMetadataKey(tableNode).equals(HtmlMetadataKeys.TABLE_EL))
      throw new IllegalArgumentException("Node not a table node");

    Box box = findBox(tableNode);

    if (box != null && box instanceof TableBox)
      return new TableViewImpl((TableBox)box);
    else
      throw new IllegalStateException(
          "Table Node not visible or node is not displayed as Table.");
  }

  /**
   * Strips one leading '#' from usemap and returns the first map element in the whole document
   * whose name matches; null when there is no usemap or no match.
   */
  public Map getUsedMap(ONode node)
  {
    String usedMap = node.getAttributeValue("usemap");

    if (usedMap != null)
    {
      if (usedMap.startsWith("#"))
        usedMap = usedMap.substring(1);
    }
    else
      return null;

    NodeIterator iter = node.getDocument().createNodeIterator(node.getDocument(),
        new oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.NamedElementNodeFilter(HtmlMetadataKeys.MAP_EL_NAME));

    for (ONode mapNode = iter.nextNode(); mapNode != null; mapNode = iter.
        nextNode())
      if (usedMap.equals(mapNode.getAttributeValue("name")))
      {
        return new Map(mapNode);
      }
    return null;
  }


  
  
  /**
   * Walks with the filter of the last generateView, so boxes built later follow the same partial
   * hierarchy.
   */
  public Box visitContent(ONode content, Box parentBox, boolean insertNewBox)
  {
      TreeWalker treeWalker = new TreeWalker(content, _mNodeFilter);

      return visitContent(content, parentBox, insertNewBox, treeWalker);
  }
  
    public boolean isDestroyed()
	{
      return _mDestroyed;
    }
  
  private ViewModelListener getViewModelListener()
  {
      if (_mViewModelListener == null)
          _mViewModelListener = new ViewModelListener(this);
      return _mViewModelListener;
  }
    
  
  private void ensureVisible(Shape shape)
  {
    Rectangle bounds = shape.getBounds();

    getScroller().ensureVisible(bounds);
  }
  

  /**
   * Picks the box that displays a position: the node's own box for a position on the node, an
   * inner or non-replaced box inside an element, and for text either the whole text box or, when
   * layoutBox is true, the split part that holds the offset.
   */
  protected Box getDisplayBox(EditPosition position, boolean layoutBox)
  {
	if (layoutBox)
	{
	  ensureValidLayout();
	  if (!isLayoutValid())
	    return null;
	}
    ONode posNode = position.getNode();

    if (position.isOn())
      return findBox(posNode);

    if (posNode.mayHaveChildren())
    {
      Box inBox = BoxHelper.findInnerBox(position, this);
      if (inBox != null)
        return inBox;
      else
      {
        Box nodeBox = findBox(posNode);
        // A replaced box such as an image is not returned for a position inside the element.
        if (nodeBox != null && nodeBox.isReplaced())
          nodeBox = null;
        return nodeBox;
      }
    }
    // text content
    else if (posNode.getOContentType() == 2)
    {
      TextBox textBox = (TextBox) findBox(posNode);
      if (textBox == null)
        return null;
      if (!layoutBox)
        return textBox;

      // find the split part holding the position's offset
      int offset = position.getOffset();
      // Example: break offsets 10 and 25 split the text into three parts; offset 12 passes the
      // first part (10) and stops at the second (25). Offset 30 reaches the last part, which is
      // returned without a check.
      SplittedBoxPart splitPart = textBox.getNextSplitted();
      if (splitPart == null)
        return textBox;
      for (; splitPart.getNextSplitted() != null; splitPart = splitPart.getNextSplitted())
      {
        int brakeOffset = textBox.getBrakesCharOffset(splitPart.getEndBreak());
        if (brakeOffset > offset)
          break;
      }
      return splitPart;
    }
    else
      return findBox(posNode);
  }
  
  /**
   * Posts one task and folds later requests into its reason, so a burst of requests gives a single
   * reflow.
   */
  private void scheduleRefresh(LayoutContext.Reason reflowReason)
  {
      synchronized(_mReflowContext)
      {
      if (_mPendingReflowTask == null)
      {
          // The ReflowTask constructor registers itself inside this same monitor, which is
          // reentrant.
          SwingUtilities.invokeLater(new ReflowTask(reflowReason));  // Will register itself as the pending task.
      }
      else
      {
          _mPendingReflowTask.updateReason(reflowReason);
      }
      }
  }

    /**
     * restartAfterCompleted asks the running reflow loop to run again with reason; reloadResources
     * is passed to Layout.init on every pass.
     */
    private static class ReflowContext
    {
        private boolean restartAfterCompleted = false;
        private boolean reloadResources = false;
        private LayoutContext.Reason reason = LayoutContext.Reason.REFLOW_ALL;
    }
      
  private class ReflowTask
          implements Runnable
  {
      private boolean _mCanceled;
      private LayoutContext.Reason _mReason;

      public ReflowTask(LayoutContext.Reason reflowReason)
      {
          _mReason = reflowReason;
          synchronized(_mReflowContext)
          {
          assert _mPendingReflowTask == null;
          _mPendingReflowTask = this;
          }
      }

      public void cancel()
      {
          synchronized(_mReflowContext)
          {
              _mPendingReflowTask = null;
          }
          _mCanceled = true;
      }

      public void updateReason(LayoutContext.Reason reflowReason)
      {
          // Merging keeps the reasons of every request folded into this task.
          _mReason = _mReason.merge(reflowReason);
      }

      public void run()
      {
              // A cancelled task does nothing; otherwise it clears itself as pending before laying
              // out, so requests made during the layout queue a new task.
              if (_mCanceled)
                  return;
              
              synchronized(_mReflowContext)
              {
                _mPendingReflowTask = null;
              }

        boolean interruptCurrent = true;
              // Runs on the Swing event thread through invokeLater and stops any running layout.
              reflowSynchronized(_mReason, interruptCurrent);
      }
  }
  
  public boolean hasPendingLayout()
  {
      boolean pending;
      synchronized(_mReflowContext)
      {
      // Pending means either an invalid layout or a queued task.
      pending = !isLayoutValid() || _mPendingReflowTask != null;
      }
      return pending;
  }
  
  private void ensureValidLayout()
  {
	// Skipped while a layout runs, so queries made during layout do not start a nested reflow.
	if (hasPendingLayout() && !getLayout().isPerformingLayout())
	  reflowImmediately();
  }

  /**
   * A reflow needs a live top box and a view size larger than zero in both directions.
   */
  private boolean canReflow()
  {
      if (_isTopBoxDestroyed())
        return false;

      Dimension dim = getViewDimension();

      if (dim.width > 0 && dim.height > 0)
        return true;
      else
        return false;
  }
  
  /**
   * With no running layout, or when not interrupting, the request is queued; when interrupting,
   * the restart is recorded and the running layout is stopped.
   */
  private void reflow(LayoutContext.Reason reflowReason, boolean interruptCurrent)
  {
      if (!canReflow())
          return;

      LayoutContext.Reason currentReflowReason = getLayout().getCurrentLayoutReason();
      if (currentReflowReason != null)
      {
          if (interruptCurrent)
          {
              // When the running layout is interrupted, its reason and any restart already asked
              // for are merged with the new one so the restarted pass covers them all. The restart flag is set before stop() so the
              // running loop sees it as soon as it notices the stop.
              reflowReason = currentReflowReason.merge(reflowReason);
              synchronized(_mReflowContext)
              {
                  _mReflowContext.reason = _mReflowContext.restartAfterCompleted ?
                      _mReflowContext.reason.merge(reflowReason) : reflowReason;
                  _mReflowContext.restartAfterCompleted = true;
              }
              getLayout().stop();
          }
              // otherwise just wait
          else
          {
              scheduleRefresh(reflowReason);
          } 
      }
      else
      {
          scheduleRefresh(reflowReason);
      }
  }

    /**
     * If a layout is already running, only a restart is recorded and the running loop reruns it;
     * otherwise the layout runs here, in a loop.
     */
    private void reflowSynchronized(LayoutContext.Reason reflowReason, boolean interruptCurrent)
    {
        if (!canReflow())
            return;

        // The current reflowing thread is responsible for restarting
        // if necessary. This is synchronized with the code that sets restartAfterCompleted
        // in reflow.
        if (getLayout().isPerformingLayout())
        {
            synchronized(_mReflowContext)
            {
                _mReflowContext.reason = _mReflowContext.restartAfterCompleted ?
                    _mReflowContext.reason.merge(reflowReason) : reflowReason;
                _mReflowContext.restartAfterCompleted = true;
            }
            if (interruptCurrent)
            {
                getLayout().stop();
            }
            return;
        }

        boolean ok;
        boolean done = false;
        boolean reloadResources;

        // Example: a pass stopped by stop() returns false; if a restart was recorded, the loop
        // runs again with the merged reason. A finished pass ends the loop and clears any restart
        // recorded meanwhile, and a stopped pass with no restart also ends it.
        do
        {
            synchronized(_mReflowContext)
            {
                reloadResources = _mReflowContext.reloadResources;
            }
            ok = invokeLayout(reflowReason, reloadResources);
            synchronized(_mReflowContext)
            {
                reflowReason = _mReflowContext.reason;
                boolean restart = _mReflowContext.restartAfterCompleted;
                _mReflowContext.restartAfterCompleted = false;
                done = ok || !restart;
            }
        }
        while (!done);
    }


    /**
     * Returns true when there is nothing to lay out, being destroyed or having no live top box,
     * and otherwise the layout's own finished result.
     */
    private boolean invokeLayout(LayoutContext.Reason reflowReason, boolean reloadResources)
    {
        if (_mDestroyed)
            return true;
    
        // Cached shapes describe the old geometry, so they are dropped before the layout changes
        // it.
        m_EditPositionShapes.clear();
        m_NodeShapes.clear();
        if (_isTopBoxDestroyed())
        {
            return true;
        }

        getLayout().init(getTopBox(), reloadResources);
        Dimension view = getViewDimension();
        boolean finished = getLayout().layout(reflowReason, view.width, view.height);
        if (!finished)
          return false;

        if (Debug.DEBUG_VIEWER)
            BoxHelper.printBoxes("", getTopBox());

        return true;
    }



    /**
     * The shown content is set before generateView because findBox and the filter rely on it
     * during box creation.
     */
    private void showContent(ONode nodeToShow, ONode topStyleNode)
    {
        _mShownContent = nodeToShow;

        generateView(nodeToShow, topStyleNode);
        getViewModelListener().init(getViewDocument());

        // Lays out at once when the component is displayable or a viewport size is set; otherwise
        // the request is queued, and canReflow drops it while the view size is zero.
        if (reflowShownContent())
            reflowSynchronized(LayoutContext.Reason.REFLOW_ALL, true);
        else
            reflowAll(true);
    }

  private boolean reflowShownContent()
  {
      // Postpone the reflow if the render component is not displayable
      // and no viewport dimension is set
      if (getRenderComponent().isDisplayable())
          return true;

      return m_ViewportDimension != null;
  }
  /**
   * Counts the top box as destroyed when it is gone, has no content even through a wrapped box, or
   * its content has left its document.
   */
  private boolean _isTopBoxDestroyed() 
  {
    // Box destroyed or box with destroyed content
    if ( _mTopBox == null ||  _mTopBox.destroyed())
        return true;
      ONode rel = _mTopBox.getContent();
      if (rel == null && _mTopBox instanceof WrapperBox)
      {
          Box b = ((WrapperBox)_mTopBox).getWrappedBox();
          if (b != null)
          {
              rel = b.getContent();
          }
      }
      // When the content is a document itself it has no owner document to test, so its child boxes
      // are checked instead; other content counts as destroyed when getDocument() is null.
      return rel == null || (rel != rel.getDocument() ? 
                rel.getDocument() == null : _checkChildBoxes());
  }
  
  private boolean _checkChildBoxes()
  {
     // Checks whether any child box refers to content removed from its document
     for(Box cb=_mTopBox.firstChild(); cb != null; cb = cb.nextBox())
     {
         ONode rel = cb.getContent();
         if (rel != null && rel.getDocument() == null)
             return true;
     }
     return false;
  }
  
    /**
     * Resets state, prepares CSS for the root, builds the box tree from the top style node, and in
     * snapshot mode decorates the top style box.
     */
    private void generateView(ONode rootContent, ONode topStyleNode)
    {

        // We reset old model and view graphs

        _reset();

        // initialize the cssValuesAssigner for this root node
        CSSValuesAssigner<ONode> cssValueAssigner = getCSSManager().
            getCSSValuesAssigner(rootContent, getComponentFactory().getMedia());

        getBoxFactory().init(rootContent, cssValueAssigner);

        // Allow the CSS Engine to pre-process all the styles belonging to the
        // top style node.
        cssValueAssigner.startBatchProcessing();

        _mNodeFilter = null;

        try
        {
            ONode rootNode = rootContent;

            // When a top style node is given, walking starts there and the filter limits the tree
            // to the path down to the shown node and what lies below it.
            if ((topStyleNode != null) && (topStyleNode != rootContent))
            {
                _mNodeFilter = new PartialHtmlHierarchyFilter(rootContent, topStyleNode);
                rootContent = topStyleNode;
            }

            TreeWalker treeWalker = new TreeWalker(rootContent, _mNodeFilter);

            // The top box is the box of the node walked first, which is the top style node when
            // one differs.
            _mTopBox = visitContent(rootContent, null, true, treeWalker);
            
            boolean useSnapshot = useCurrentPageForBackgroundImage();
            _prevUseCurrentPageSnapshot = _currentUseCurrentPageSnapshot;
            _currentUseCurrentPageSnapshot = useSnapshot;

            if (_currentUseCurrentPageSnapshot)
            {
                Box b = findBox(topStyleNode);
                
                Image newImage = _snapshotImage;
                // The snapshot is taken only on the switch into snapshot mode: the renderer's
                // off-screen image is copied into an RGB buffer and grayed.
                if (!_prevUseCurrentPageSnapshot)
                {
                    CSSRenderer renderer = getRenderer();
                    Image image = renderer.getOffScreenImage();

                    if (b != null && image != null)
                    {
                        newImage = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
                        Graphics g = newImage.getGraphics();
                        g.drawImage(image, 0, 0, null);

                        newImage = GrayFilter.createDisabledImage(newImage);
                        _snapshotImage = newImage;
                    }
                }
                if (newImage != null)
                    BoxAttrHelper.setBackgroundImageObject(b.getBoxAttributes(), newImage);

                // The top style box gets TOPSTYLENODE_MARGINS of padding and content-box sizing,
                // and its painting flags are refreshed to match.
                BoxAttrHelper.setPaddings(b.getBoxAttributes(), TOPSTYLENODE_MARGINS);
                BoxAttrHelper.setBoxSizing(b.getBoxAttributes(), KeywordConstants.V_CONTENT_BOX);
                b.getBoxAttributes().updatePaintingFlags();
                Box rb = findBox(rootNode);
                if (rb != null && BoxHelper.isTransparentBgColor(rb))
                {
                    BoxAttrHelper.setBackgroundColor(rb.getBoxAttributes(), SHOWNNODE_BGCOLOR);
                    rb.getBoxAttributes().updatePaintingFlags();
                }
            }
            else
                _snapshotImage = null;
        }
        finally
        {
            // Always stop the batch processing started above.
            if (Debug.DEBUG_VIEW_DUMP && Debug.DEBUG_CSS)
            {
                String viewDumpFile =
                    getViewDocument().getURL().getFile() + ".viewWithStylesDump.html";

                DocumentUtil.dumpWithStyles(viewDumpFile, topStyleNode, cssValueAssigner);
            }
            cssValueAssigner.stopBatchProcessing();
        }
    }
    
    /**
     * Creates the box for one content node, its generated boxes and wrappers, recurses into the
     * children and returns the box that was appended to the parent, or null when none was.
     */
    private Box visitContent(ONode content, Box parentBox, boolean insertNewBox,
                             TreeWalker treeWalker)
  {

  Box box = _mBoxFactory.createBox(content, parentBox);

  // Content with no box yields null; the caller then keeps appending later siblings to its current
  // box.
  if (box == null)
    return box;

  box.setDisplayManager(this);

  // Registered before the children are visited, so lookups made while building them find this
  // content's box.
  addBox(content, box);

  Box principalBox = box;
  Box beforeBox = _mBoxFactory.beforeContentBox(content, principalBox);
  
  MarkerEnclosingBox meBox = null;
  
  Object metadataKey = null;
  // element content
  if (content.getOContentType() == 1)
      metadataKey = getMetadataKey(content);
  
  Box childBox = principalBox;
  if (beforeBox != null)
  {
      beforeBox.setDisplayManager(this);
      addGeneratedBox(content, beforeBox, true);
      
      if (beforeBox instanceof MarkerBox)
      {
          // An inside list marker goes into the principal box; any other marker makes a
          // MarkerEnclosingBox, which then takes the principal box's place in the parent.
          if (BoxAttrHelper.getDisplayType(principalBox.getBoxAttributes()) == 
              KeywordConstants.V_LIST_ITEM   &&
              BoxAttrHelper.getListStylePosition(principalBox.getBoxAttributes()) == 
              KeywordConstants.V_INSIDE)
          {
              principalBox.appendBox(beforeBox);
          }
          else
          {
              meBox = new MarkerEnclosingBox(principalBox);
              meBox.setDisplayManager(this);
              meBox.setBeforeBox((MarkerBox)beforeBox);
              childBox = meBox;
          }
      }
      else
          principalBox.appendBox(beforeBox);
  }

  // create the InlineBlockbox if child of a Block or inline
      if (parentBox != null)
      {
      // Inline-block or inline-table block boxes get an InLineBlockBox wrapper unless they are
      // absolutely positioned or are table content such as tbody, tr, td or th.
      if (BoxHelper.isInlineBlock(principalBox) && BoxHelper.isAbsolutePositioned(principalBox, metadataKey))
           childBox = principalBox;
      else if ((BoxHelper.isInlineBlock(principalBox) || BoxHelper.isInlineTable(principalBox)) &&
          !isTableContent(metadataKey) &&
          (principalBox instanceof BlockLevelBox)
          )
      {
          childBox = new InLineBlockBox(principalBox);
      }
      }

  boolean isFormControl = isFormControl(content);
  if (!isFormControl && isImageContent(metadataKey))
  {
      // A missing src gives the image box no resource producer.
      String imageURI = content.getAttributeValue("src");
      Box imageBox = new ImageBox(principalBox.getBoxAttributes(), content,
                                         imageURI != null ? content.getDocument().getResourceProducer(imageURI) : null);
      imageBox.setDisplayManager(this);
      principalBox.appendBox(imageBox);
  }
  else if (isFormControl)
  {
      // we handle the form control
      FormControl fControl = createFormControl(content);

      if (fControl != null)
      {
        Box fcBox;
        if (principalBox.getType() == BoxConstants.BOX_BLOCK && fControl.getPreferredBoxType() == BoxConstants.BOX_BLOCK)
            fcBox = new FormControlBlockBox(principalBox, fControl);
          else
              fcBox = new FormControlBox(principalBox, childBox, fControl);

        fcBox.setDisplayManager(this);

          // A button's control box holds the child box and is itself wrapped in an inline box,
          // which replaces the principal box in the map and is what gets appended.
          if (isButton(metadataKey))
          {
              fcBox.appendBox(childBox);

              Box inlineBox = new  InLineBox(BoxAttributes.copy(fcBox.getBoxAttributes()), fcBox.getContent());
              inlineBox.setDisplayManager(this);
              // this inline is parent of a button: button display is inline-block, the rest is inline.
			  inlineBox.setFlag(512);
              inlineBox.appendBox(fcBox);
              childBox = inlineBox;
              
                     addBox(content, inlineBox);// update the box list with the new parent.
          }
          else
          {
              principalBox.appendBox(fcBox);
          }
      }
  }
      else if (this.isFieldSet(metadataKey))
      {
          // The fieldset box becomes both the box that receives children and the box registered
          // for the content.
          Box fieldsetBox = new FieldSetBox(principalBox);
          fieldsetBox.setDisplayManager(this);

          box = fieldsetBox;
          childBox = fieldsetBox;
          
          addBox(content, box); // replace the box for the content with this new box.
      }
      
      else if (isLegend(metadataKey))
      {
          principalBox.setFlag(16);
      }

      // Tested on the box that children go into, which for a fieldset is the fieldset box.
      if (keepVerticalMargins(box))
      {
        box.setFlag(2048);
      }

  // The content of a select or a textarea is shown by its Swing control, not by boxes.
  ONode child = (isFormControl && !isButton(metadataKey)) ? null : treeWalker.nextNode();

  // The walker is reset to the child before and after the recursion because the recursion moves
  // it. box then becomes the parent that actually received the child, since appending can place it
  // under another box.
  while (child != null)
  {
    treeWalker.setCurrentNode(child);
    Box b = visitContent(child, box, true, treeWalker);

    treeWalker.setCurrentNode(child);
    child = treeWalker.nextSibling();
    if (b != null)
      box = b.getParent();
    // else we are already with a child
  }

  // test if box has been converted/replaced by a new one: find the box related to this content, 
  // and update the child box accordingly.
  if (box != principalBox && !isFormControl && !isFieldSet(metadataKey))
  {
	// When appending moved this content's children under another box, the nearest box that still
	// holds this content becomes the principal box.
	box = findConvertedBox (box,content);
	
    if (childBox == principalBox)
      childBox = box;
      
    principalBox = box;

  }

  // The after box is built from the principal box as it stands after the children were added.
  Box afterBox = _mBoxFactory.afterContentBox(content, principalBox);
  
  if (afterBox != null)
  {
      afterBox.setDisplayManager(this);
      addGeneratedBox(content, afterBox, false);
      
      if (afterBox instanceof MarkerBox)
      {
          if (BoxAttrHelper.getDisplayType(principalBox.getBoxAttributes()) == 
              KeywordConstants.V_LIST_ITEM   &&
              BoxAttrHelper.getListStylePosition(principalBox.getBoxAttributes()) == 
              KeywordConstants.V_INSIDE)
          {
              principalBox.appendBox(afterBox);
          }
          else
          {
              // A marker enclosing box made for a before marker is reused, so one box holds both
              // markers.
              if (meBox == null)
              {
                  meBox = new MarkerEnclosingBox(principalBox);
                  meBox.setDisplayManager(this);
              }
              meBox.setAfterBox((MarkerBox)afterBox);
              childBox = meBox;
          }
      }
      else
          principalBox.appendBox(afterBox);
  }

    // Absolute positioning is tested before floating, so a box that is both only gets the
    // AbsPosBox wrapper.
    if (BoxHelper.isAbsolutePositioned(childBox, metadataKey))
    {
        Box absPosBox = new AbsPosBox(childBox);
        absPosBox.setDisplayManager(this);
        childBox = absPosBox;
    }
    else if (BoxHelper.isFloatedBox(childBox))
    {
        childBox.setFlag(16);
        Box floatedBox = new FloatedBox(childBox);
        floatedBox.setDisplayManager(this);
        floatedBox.setFlag(16);

        childBox = floatedBox;
    }

    Box appendedBox = childBox;
  // The parent's appendBox decides what is appended and may return null; without a parent or
  // insertNewBox the box itself is returned.
  if (parentBox != null && insertNewBox)
     appendedBox = parentBox.appendBox(childBox);


     // Drop the mapping when the box was not appended.

      if (appendedBox == null)
      {
          removeBox(content);
      }

      return appendedBox;
    }
    
    /**
     * Clears positions, the component, the renderer and the layout before the maps and the top
     * box, and marks the layout dirty so that nothing is drawn from the old tree.
     */
    private void _reset()
    {
        getPositionManager().reset();
        getComponentHandle().clear();
        getRenderer().init(this, null);

        getLayout().stop();
        getLayout().init(null, false);

            boolean useSnapshot = useCurrentPageForBackgroundImage();
        // Images are released and the helper is set up again only when the snapshot decision has
        // not changed since the last generateView.
        if (_currentUseCurrentPageSnapshot == useSnapshot)
        {
            getImageHelper().destroy(false, _mReflowContext.reloadResources);
            getImageHelper().init();
        }

        _mBeforeBoxes.clear();
        _mAfterBoxes.clear();
        _mBoxes.clear();

        if (_mTopBox != null)
        {
            if (!getTopBox().destroyed())
            {
                _mTopBox.destroy();
                _mTopBox = null;
            }
        }
        markLayoutInvalid();
    }
  
    /**
     * Invalidates the smallest enclosing block or table cell of a node's box; with no usable box
     * it invalidates everything when a live top box exists.
     */
    public void repaintFromNode(ONode viewNodeToRepaint)
    {
        if (viewNodeToRepaint != null &&  viewNodeToRepaint.getDocument() != null)
        {
            Box repaintBox = findBox(viewNodeToRepaint);

            if (repaintBox != null && repaintBox.destroyed() == true)
            {
                // ignore the mark as dirty if the node has been deleted.
                repaintBox = null;
            }
            if (repaintBox != null)
            {
                // Find the enclosing block!
                if (repaintBox.isSplittable())
                {
                    // Splittable boxes such as inline content climb to the nearest block or table
                    // cell; other boxes are invalidated as they are.
                    while (repaintBox != null && 
                          repaintBox.getType() != Box.BOX_BLOCK &&
                          repaintBox.getType() != Box.BOX_TABLE_CELL 
                         )
                        repaintBox = repaintBox.getParent();

                }
                if (repaintBox != null)
                {
                    getRenderer().invalidated(repaintBox);
                    return;
                }
            }
        }

        if (!_isTopBoxDestroyed())
            getRenderer().invalidated();
    }
    

    /**
    * Filters the view hierarchy so that only the shown content, the top
    * style node and the nodes in between are walked.
    */

    private static class PartialHtmlHierarchyFilter implements NodeFilter
    {
      /**
       * rootNode is the shown content and topNode the top style node it lies under.
       */
      private ONode rootNode;
      private ONode topNode;

      PartialHtmlHierarchyFilter(ONode rootContent, ONode topStyleNode)
      {
        rootNode = rootContent;
        topNode = topStyleNode;
      }

        // 1 = accept, 2 = reject, 3 = skip
        public short acceptNode(ONode node)
        {
          // Example for html > body > div: with the shown node div and top node html, div and its
          // descendants are accepted, html is accepted, body in between is accepted when it is
          // neither generated nor foreign, and unrelated nodes are rejected. Generated or foreign
          // nodes in between are skipped, except a body made from the top node's source.
          if (ModelQueryUtils.isAncestor(node, rootNode))
            return 1;
          else
            if (node == topNode)
              return 1;
            else
            {
            if (ModelQueryUtils.isStrictlyAncestor(node, rootNode) &&
                ModelQueryUtils.isStrictlyAncestor(topNode, node))
            {
              if (!node.isGeneratedContent() && !node.isForeignContent())
                return 1;
              else if (node.getSourceNode() == topNode.getSourceNode() &&
                       HtmlMetadataKeys.BODY_EL.equals(getMetadataKey(node)))
                return 1;
              else
                return 3;
            }
            else
              return 2;
            }
        }
    }

    public boolean isInSubNodeEditingMode()
    {
      // Sub-node editing and snapshot mode are decided by the same inherited test.
      return useCurrentPageForBackgroundImage();
    }


    private void initColorOptions()
    {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
            _mOptionsListener.attach(options);
            resetColors(options);
        }
    }
    private void removeColorOptions()
    {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
            _mOptionsListener.dettach(options);
        }
    }

    /**
     * Rebuilds the three highlight colours from the options, keeping TRANSPARENCY as the alpha of
     * the highlight.
     */
    private void resetColors(VisualOptions options)
    {
        _mHighlightFgClr = new Color(options.getTextSelectionForegroundColor());
        _mHighlightBgClr = new Color(options.getTextSelectionBackgroundColor());
        _mHighlightClr = new Color(_mHighlightBgClr.getRed(),
                                   _mHighlightBgClr.getGreen(),
                                   _mHighlightBgClr.getBlue(), TRANSPARENCY);
        // The renderer is refreshed only when a pane exists, so a change before the first display
        // creates no renderer.
        if (_mComponentHandle != null)
            getRenderer().invalidated();
    }

    
    /**
     * Attached in initColorOptions and detached in destroy; it reacts only to VisualOptions
     * changes.
     */
    private ChangeEventSourceListener   _mOptionsListener = new ChangeEventSourceListener(true)
    {
      protected void sourceChanged(ChangeEventSource source)
      {
        if (source instanceof VisualOptions)
        {
            VisualOptions options = (VisualOptions) source;
            resetColors(options);
        }
      }
    };

    /**
     * Search for converted box among the chain of parent boxes that has the same content.
     * @return the enclosing box that match
     */
    private Box findConvertedBox(Box box, ONode content)
    {
       // Returns the nearest box, itself included, whose content is the given node, or the box
       // passed in when none of its ancestors has it.
       Box rtnBox = box;
       while (null != box)
       {
          if (box.getContent() == content)
          {
            rtnBox = box;
            break;
          }
          box = box.getParent();
       }
       return rtnBox;
    }
    
    private static boolean isImageContent(Object metadataKey)
    {
    if (metadataKey != null &&
        metadataKey.equals(HtmlMetadataKeys.IMG_EL))
        return true;
    else
        return false;
    }

    /**
     * True when the box's computed -jdev-keep-vertical-margins property equals the keep keyword.
     */
    private static boolean keepVerticalMargins(Box box)
    {
        CSSValues cssValues = BoxAttrHelper.getCSSValues(box.getBoxAttributes());
        return ModelUtil.areEqual(cssValues.getCSSProperty("-jdev-keep-vertical-margins"),
                                  KeywordConstants.V_KEEP);
    }

    private boolean isFormControl(ONode node)
    {
      return getComponentFactory().isFormControl(node);
    }

    /**
     * Only td ancestors count; th does not.
     */
    private static boolean isInsideTable(ONode node)
  {

      ONode p = node.getParent();
      while (p != null)
      {
          Object  k = getMetadataKey(p);
          
      if (k != null && HtmlMetadataKeys.TD_EL.equals(k))
        return true;

           p = p.getParent();
    }
    return false;
  }
    
    private static boolean isFieldSet(Object metadataKey)
    {
        return metadataKey != null &&  HtmlMetadataKeys.FIELDSET_EL.equals(metadataKey);
    }
    
      private static boolean isLegend(Object metadataKey)
    {
        return metadataKey != null &&  HtmlMetadataKeys.LEGEND_EL.equals(metadataKey);
    }
      private static boolean isButton(Object metadataKey)
    {
        return metadataKey != null &&  HtmlMetadataKeys.BUTTON_EL.equals(metadataKey);
    }
      
      private static Object getMetadataKey(OContent node)
    {
      return MetadataUtils.getContentMetadataKey(node);
    }

      /**
       * Table rows, cells and bodies are excluded from inline-block wrapping in visitContent.
       */
      static private boolean isTableContent(Object key)
      {
          return key != null && (key.equals(HtmlMetadataKeys.TBODY_EL) ||
                                key.equals(HtmlMetadataKeys.TR_EL) ||
                                key.equals(HtmlMetadataKeys.TD_EL) ||
                                key.equals(HtmlMetadataKeys.TH_EL));
              
      }

    private static class ViewSelectionResolverImpl extends ViewSelectionResolver
    {
    }

    /**
     * Each call returns a new, empty list.
     */
    public LinkedList<Box> getTempBoxList()
    {
        return new LinkedList<Box>();
    }
}
