package oracle.jdevimpl.webapp.editor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DragGestureListener;
import java.awt.geom.Area;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.TooManyListenersException;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.jdevimpl.webapp.editor.table.TableViewGrid;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.ViewSelectionResolver;
import oracle.jdevimpl.webapp.model.css.CSSManager;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheetSource;
import oracle.jdevimpl.webapp.model.range.Range;
import oracle.jdevimpl.webapp.view.GeometryUtils;
import oracle.jdevimpl.webapp.view.InputListener;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.Scroller;
import oracle.jdevimpl.webapp.view.ToolTipSource;
import oracle.jdevimpl.webapp.view.layout.Layout;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;
import oracle.jdevimpl.webapp.view.renderer.Renderer;

import org.w3c.dom.Node;

/**
 * Base for the view side of the visual editor: it maps between screen coordinates, view nodes and
 * source DOM nodes, and it routes styling through the CSS manager.
 */
public abstract class ViewManager<ComponentType extends Component>
{

    /**
     * Set the view document to show. The view manager doesn't own the document
     * and will not delete this on destruction.
     *
     * @param doc the view document to show
     */
    public void setViewDocument(OViewDocument doc)
    {
        // The position manager is given the same document so that position conversions match what
        // is shown.
        m_ViewDocument = doc;
        getPositionManager().setViewDocument(doc);
    }

    /**
     * Get a scroller -- the work horse that does all the scrolling. The scroller is responsible
     * for displaying the optain scroll bars.
     *
     * @return A scroller.
     */
    public abstract Scroller getScroller();

    /**
     * Set the cursor.
     *
     * @param cursor the cursor
     */
    public abstract void setCursor(Cursor cursor);

    /**
     * Prepares to scroll the viewport at the specified position if necessary.
     * It looks downward for the first level of semantic backing. If the view node for the
     * semantic backing is a not shown style range, then the method recursively prepares
     * the parent semantic backing for scrolling. If the semantic backing found is a text node,
     * then the view node or it's first parent with semantic backing are prepared for scrolling.
     *
     * @param semantic The semantic node to which to prepare the view node for scrolling.
     * @param flags    A bitmask of possible values, including
     *                 PREPARE_LEFT_BORDER causes the left border of the viewport to be inside the view node;
     *                 PREPARE_RIGHT_BORDER causes the right border of the viewport to be inside the view node.
     *                 PREPARE_TOP_BORDER causes the top border of the viewport to be inside the view node;
     *                 PREPARE_BOTTOM_BORDER causes the bottom border of the viewport to be inside the view node.
     */
    abstract public void doScroll(Node semantic, int flags);


    /**
     * A tool tip source produces display strings for specific areas on the
     * view to display as tool tips.
     *
     * @param source The tool tip source.
     */
    abstract public void setToolTipSource(ToolTipSource source);

    /**
     * Sets the view selection resolver.
     *
     * @param viewSelectionResolver A view selection resolver.
     */
    abstract public void setViewSelectionResolver(ViewSelectionResolver viewSelectionResolver);

    /**
     * Adds a tool tip source to the existing tool tip sources.
     *
     * @param source the new tool tip source.
     */
    abstract public void addToolTipSource(ToolTipSource source);

    /**
     * Adds a new DND gesture listener
     */
    abstract public void addDragGestureListener(int actions, DragGestureListener l) throws TooManyListenersException;

    /**
     * Counterpart of addDragGestureListener.
     */
    abstract public void removeDragGestureListener(DragGestureListener l);


    /**
     * Adds an input listener for this component.
     *
     * @param listener An input listener, implementing the appropriate AWT listeners.
     * @see java.awt.event.KeyListener
     * @see java.awt.event.MouseListener
     * @see java.awt.event.MouseMotionListener
     */
    abstract public void addInputListener(InputListener listener);

    /**
     * Removes an input listener for this component.
     *
     * @param listener An input listener, implementing the appropriate AWT listeners.
     * @see java.awt.event.KeyListener
     * @see java.awt.event.MouseListener
     * @see java.awt.event.MouseMotionListener
     */
    abstract public void removeInputListener(InputListener listener);

    /**
     * Show content
     *
     * @param content The content to show. Null will not do any harm.
     */
    abstract public void showContent(ONode content);

    /**
     * Retrieve the shown content. Might return the wrong node while layouting (the real thing)
     * is active.
     *
     * @return The content currently shown. This is not necessarily the last shown content.
     */
    abstract public ONode getShownContent();

    /**
     * Only stores the flag; subclasses read it through useCurrentPageForBackgroundImage.
     */
    public void setUseCurrentPageForBackgroundImage(boolean useCurrentPage)
    {
        _useCurrentPageForBackground = useCurrentPage;
    }

    public boolean useCurrentPageForBackgroundImage()
    {
        return _useCurrentPageForBackground;
    }

    abstract public boolean doLayoutDuringTransaction(boolean doLayout);

    abstract public boolean reloadResourcesDuringLayout(boolean doLayout);

    /**
     * Is the layout valid now? Note that it might not be valid e.g. because a resource load
     * is still in progress. When no resources are loaded, the layouter and the renderer are
     * guaranteed to work with a consistent state only! The result indicates that this state
     * is reached (again). If a layout operation is ordered, it might still be pending, but
     * then false will be returned.
     *
     * @return True if the layout is valid right now, false if we are currently in a layout
     *         or wait for one to happen.
     */
    abstract public boolean isLayoutValid();

    /**
     * Does a layout operation need to happen (again) to get the layout into a valid state.
     * Can be true only in conjunction with isLayoutValid() == false.
     *
     * @return true iff another layout operation is ordered but has not yet finished.
     * @see #isLayoutValid()
     */
    abstract public boolean hasPendingLayout();

    /**
     * Set a user stylesheet on a fixed URL. Note that setting a user style overrides any defaults and
     * user styles read from system defaults or from linked style sheets that use only a media
     * type setting (regardless of the actual media type set). This method is just a conveniance
     * method that sets a {@link oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheetSource} for
     * the content.
     *
     * @param url the URL to load the stylesheet from
     * @see oracle.jdevimpl.webapp.model.css.CSSManager
     */
    public void setUserStyle(final URL url)
    {
        // The stylesheet is loaded lazily, each time the source is asked, not when the URL is set.
        OCSSStyleSheetSource source = new OCSSStyleSheetSource()
        {
            public OCSSStyleSheet getStyleSheet()
            {
                OCSSStyleSheet sheet = null;
                // A null URL, or a read failure, yields no user stylesheet rather than an
                // exception.
                if (url != null)
                {
                    try
                    {
                        // The namespace comes from the CSS level in use when the sheet is fetched,
                        // not when the URL was set.
                        sheet = CSSManager.loadStyle("User Style", url.openStream(), url,
                                ViewManager.this.getCSSManager().getUsedCSSLevel().getNamespace());
                    }
                    catch (IOException exc)
                    {
                        sheet = null;
                    }
                }
                return sheet;
            }
        };
        setUserStyleSource(source);
    }

    /**
     * Set an user stylesheet hard. Note that setting a user style overrides any defautls and
     * user styles read from linked style sheets that use only a media type setting.
     *
     * @param userStyle the user stylesheet.
     * @see oracle.jdevimpl.webapp.model.css.CSSManager
     */
    public void setUserStyle(OCSSStyleSheet userStyle)
    {
        getCSSManager().setUserStyle(userStyle);
    }

    /**
     * Set the user stylesheet through a source implementation that is responible for the
     * resolution of the real style sheet. This is rarely interesting to outside parties
     * but it is useful for an interstage editor e.g. that needs to chain stylesheet state
     * lore.
     *
     * @see oracle.jdevimpl.webapp.model.css.CSSManager
     */
    public void setUserStyleSource(OCSSStyleSheetSource source)
    {
        getCSSManager().setUserStyleSource(source);
    }

    /**
     * Set the CSS level we use. The value is not ganranteed to be perfectly met but
     * all style resolving will check and use only properties which are known and valid
     * for the set style level.
     *
     * @see oracle.jdevimpl.webapp.model.css.CSSOptions
     * @param level The level as specified as string in {@link oracle.jdevimpl.webapp.model.css.CSSOptions}.
     */
    public void setCSSLevel(String level)
    {
        // The level string is resolved through CSSOptions metadata before being applied.
        getCSSManager().setUsedCSSLevel(CSSOptions.findMetadata(level));
    }

    /**
     * Get the ONode style manager responsible for produceing style info for view nodes
     * that need styling.
     *
     * @return The manager responsible for the styles of all view nodes.
     */
    abstract public CSSManager<ONode> getCSSManager();

    /**
     * The AWT component the view draws into.
     */
    abstract public ComponentType getRenderComponent();

    /**
     * Compute the needed size of the renderer in order to show the whole document.
     *
     * @return The three-dimensional size needed to show all of the document. The depth coordinate
     *         is set to zero. Might be (infinity, infinity, 0) on a view document of unlimited
     *         size.
     * @throws oracle.jdevimpl.webapp.model.infrastructure.DOMUnsupportedException
     *          if the iterator used to inspect the contained view nodes does not support the DOM API.
     */
    abstract public Dimension getDocumentDimension();

    /**
     * Return the view document's dimension -- used to compute the scrollable area. This might
     * be the same as the renderer's size (if no scroll bar is needed) or the size of the DOM
     * document (if a scrol bar needs to be shown).
     *
     * @return The renderer's size.
     * @throws oracle.jdevimpl.webapp.model.infrastructure.DOMUnsupportedException
     *          if the iterator used to inspect the contained view nodes does not support the DOM API.
     */
    public Dimension getViewDimension()
    {
        // Passing false means an unlimited layout area falls back to the viewport size.
        return getViewDimension(false);
    }

    /**
     * Return the view document's dimension -- used to compute the scrollable area. This might
     * be the same as the renderer's size (if no scroll bar is needed) or the size of the DOM
     * document (if a scrol bar needs to be shown).
     *
     * @param defaultOnUnlimited Determines the result if the layout area is unlimited. This might
     *                           be the case if no dimension has been set. If true, the document dimension is
     *                           returned, if false, the view port size is used to prevent overlarge
     *                           document sizes.
     * @return The view document's dimension.
     * @throws oracle.jdevimpl.webapp.model.infrastructure.DOMUnsupportedException
     *          if the iterator used to inspect the contained view nodes does not support the DOM API.
     */
    abstract public Dimension getViewDimension(boolean defaultOnUnlimited);

    /**
     * Sets the view dimension.
     *
     * @param viewDim the view dimension.
     */
    abstract public void setViewDimension(Dimension viewDim);

    /**
     * Sets the view port dimension. If not null, the dimension will be
     * interpreted as available document area by the layouter, overwriting any
     * dimension of the area set by <code>setViewDimension</code>.
     *
     * @param dim new view port dimension or <code>null</code>.
     */
    abstract public void setViewportDimension(Dimension dim);

    /**
     * Return the "position manager" that converts a position outside of the layout to one inside.
     * This is needed on several areas, most important when converting XY to node coordinates or
     * when scrolling or selecting, e.g. with PgUp or "extend selection to previous / next line".
     *
     * @return The manager responsible to convert non-laid-out positions to laid-out ones.
     */
    abstract public PositionManager getPositionManager();

    /**
     * Return the layouter. The caller should check whether it awaits for some element to finish
     * loading. This can be immediate if the resource is in the cache of if no resource is loaded
     * due to layouting.
     *
     * @return The current layouter. Might change at any time from one invocation to the next
     *         if QoS suggests swapping the layouter.
     */
    abstract public Layout getLayout();

    /**
     * Get the renderer. Note that the renderer might change at any time if QoS inputs suggest
     * changing the renderer method. You might get a different one for paint() and printing, for
     * example.
     *
     * @return The current renderer being used.
     */
    abstract public Renderer getRenderer();

    /**
     * Repaints only the given area.
     */
    abstract public void repaint(Rectangle r);

    /**
     * Compute the source node from a screen coordinate.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @return The source node corresponding to the specified x,y coordinate. Will be null if
     *         no source node can be derived e.g. because all nodes on that position are
     *         artificially generated ("behind every end there is another end").
     */
    public Node getSourceNodeFromXY(int x, int y)
    {
        ONode vnode = getViewNodeFromXY(x, y);
        // A null view node, such as white space or generated content, gives no source node.
        if (vnode != null)
        {
            // If the node is part of the rendered document, see if it has a source node position. If it
            // does, convert that position into a DOM Node and attempt to locate a source node and return
            // it. Otherwise return the view node's source node.

            if (vnode.getParent() != null)
            {
                // Temporary position that must be detached right after use so it does not remain
                // attached to the document.
                EditPosition vpos = vnode.getDocument().createPosition(vnode);
                PositionInfo posinfo = getPositionManager().createViewPositionInfo(vpos);
                vpos.detach();

                // Only when position info exists is the related DOM node returned; otherwise this
                // falls through to the view node's own source node.
                if (posinfo != null)
                {
                    Node node = posinfo.getRelatedDomNode();
                    // The info is destroyed before returning, so only the extracted node outlives
                    // this call.
                    posinfo.destroy();
                    return node;
                }
            }

            return vnode.getSourceNode();
        }
        return null;
    }

    /**
     * Return true if the source node is currently displayed on screen.
     *
     * @param snode The node to look for
     * @return True iff at least one of the view nodes corresponding to this semantic node is currently
     *         within the visible part of the screen.
     */
    public boolean isSourceNodeDisplayed(Node snode)
    {
        // With no view document nothing can be displayed.
        if (getViewDocument() == null)
            return false;
        // The lookup may return a single node, a list of nodes, or something else; any other
        // result falls through to the shown-content check.
        Object vnodes = getViewDocument().getViewNodesFromSourceNode(snode);
        if (vnodes instanceof ONode)
        {
            return isDisplayed((ONode) vnodes);
        }
        else if (vnodes instanceof List)
        {
            for (ONode node : (List<ONode>) vnodes)
            {
                if (isDisplayed(node))
                    return true;
            }
        }
        // The shown content root counts as displayed when it is backed by the node itself.
        final ONode shownNode = getShownContent();
        if (shownNode != null)
        {
            if (shownNode.getSourceNode() == snode)
                return true;
        }
        return false;
    }

    /**
     * @param snode The source node that might have visible parts
     * @return True iff at least one part of the semantic area of this node is currently
     *         shown on the screen.
     */
    public boolean hasVisibleParts(Node snode)
    {
        // Cheap direct check first; the recursive child walk below runs only when it fails.
        if (isSourceNodeDisplayed(snode))
            return true;

        // If the node is the shown node or a descendant of it and the node is not itself displayed, we check
        // whether any of its children have some visible parts.
        ONode shownNode = getShownContent();
        if (shownNode != null)
        {
            Node shownSNode = shownNode.getSourceNode();
            if (shownSNode != null)
            {
                TreeTraversal tt = getViewDocument().getContext().getXmlView().getTreeTraversal();
                // Descends only into nodes inside the shown content, which bounds the recursion to
                // that subtree.
                if (DomUtils.isDescendant(tt, snode, shownSNode))
                {
                    // We walk over the children and attempt to locate one that has visible parts. We did
                    // not find some in the first loop so there is a good chance that non of them will have
                    // some but if we find some it might indicate that even here there is something...
                    Node child = tt.getFirstChild(snode);

                    // Depth-first search that stops at the first child with a visible part.
                    while (child != null)
                    {
                        if (hasVisibleParts(child))
                        {
                            return true;
                        }
                        child = tt.getNextSibling(child);
                    }
                }
            }
        }
        return false;
    }


    /**
     * Get the view node that is on the x, y position specified.
     *
     * @param x The x coordinate.
     * @param y The y coordinate.
     * @return The view node on the respective coordinates. Might return null if e.g. the spot clicked contains
     *         only white space or the underlying content is generated instead of being semantic content.
     */
    abstract public ONode getViewNodeFromXY(int x, int y);

    /**
     * Return true if a view node is left in the part of the view that is currently shown on the screen.
     * Use this method if scneduling of a scroll operation might be needed.
     *
     * @param vnode The view node to check (<code>null</code> or a node that is not part of the view
     *              backing model are handled as "not displayed")
     * @return true iff you need no scrolling to see <code>vnode</code> fully inside the viewport.
     * @see #doScroll
     */
    abstract public boolean isDisplayed(ONode vnode);

    /**
     * Return true if a position inside the view is left in the part of the view that is currently shown on the screen.
     * Use this method if scnescduling of a scroll operation might be needed.
     *
     * @param vpos The view position to check (<code>null</code> or a node that is not part of the view
     *             backing model are handled as "not displayed")
     * @return true iff you need no scrolling to see <code>vpos</code> fully inside the viewport.
     * @see #doScroll
     */
    abstract public boolean isDisplayed(EditPosition vpos);

    /**
     * Return the shapes of the visual presentation of an ONode.  Most applications
     * will find {@link #getShape(EditPosition)} to be more useful.
     *
     * @param vpos An edit position in the view document.
     * @return array of shapes - relative to the scrolled viewport
     * @see #getShape(EditPosition)
     */
    abstract public Shape[] getShapes(EditPosition vpos);

    /**
     * Return the shape of the visual presentation of an ONode. In case of a multi-line or float
     * view, the bounding box is returned.
     *
     * @param vpos position of the edit position
     * @return shape
     * @see #getShapes(EditPosition vpos)
     */
    public Shape getShape(EditPosition vpos)
    {
        // Reduces the multiple shapes of a multi-line or float view to a single enclosing shape.
        Shape[] shapes = getShapes(vpos);
        return GeometryUtils.getEnclosingShape(shapes);
    }

    /**
     * Return the rectangle of the visual presentation of an ONode. If the node has no layout in the current
     * document structure, the method returns null. The rectangle is "absolute", i.e. its left upper corner
     * is at (0, 0) of the current document. No scrolling will be applied, it is the responsibility of the
     * caller to convert this to the screen or to a different layout.
     *
     * @param vnode A view node to return the rectangle for.
     * @return The rectangle for the node, absolute to the layouted document. Might return <code>null</code> if
     *         the node is not laid out.
     */
    abstract public Rectangle getLayoutBounds(ONode vnode);


    /**
     * Return the bounding rectangle of the visual presentation of an ONode relative to the upper left
     * corner of the layout area.
     *
     * @param vnode the view node
     * @return Rectangle the corresponding bounding rectangle or null if the node cannot be found.
     */
    abstract public Rectangle getAbsBounds(ONode vnode);

    /**
     * Return the bounding rectangle of the visual presentation of an ONode relative to the upper left
     * corner of the what the user currenly sees of the view. This method differs from
     * {@link #getAbsBounds getAbsBounds()} in that fact that it takes
     * the current scroll position into account. If the method returns <code>x = 0</code> the specified
     * node is shown at the very left edge of the screen.
     *
     * @param vnode the view node
     * @return Rectangle the corresponding bounding rectangle or null if the node cannot be found.
     */
    public Rectangle getBounds(ONode vnode)
    {
        // Absolute layout coordinates are shifted by the scroll offset into viewport coordinates.
        // For example, absolute x 300 with scroll x 120 gives x 180.
        Rectangle absBounds = getAbsBounds(vnode);
        if (absBounds == null)
            return null;
        // The returned rectangle is modified in place before being returned.
        Point scrolledBy = getScroller().getScrollPosition(null);
        absBounds.x -= scrolledBy.x;
        absBounds.y -= scrolledBy.y;
        return absBounds;
    }

    /**
     * Return a list of view nodes that are visually a child of this edit position. This is different
     * from {@link oracle.jdevimpl.webapp.model.content.dom.DOMTraversal#getFirstChild getFirstChild}) etc. in that fact
     * that we are actually talking about visual objects which can have overflown contents or anonymous boxes contained
     * which are not backed by DOM nodes.
     *
     * @param parent An edit position to get the parent for.
     * @return An unmodifiable list of all children. Might be of size zero, never null. An unlaid-out
     *         node will always return an empty list of nodes.
     * @see oracle.jdevimpl.webapp.model.content.dom.DOMTraversal#getFirstChild(ONode)
     * @see oracle.jdevimpl.webapp.model.content.dom.DOMTraversal#getLastChild(ONode)
     * @see oracle.jdevimpl.webapp.model.content.dom.DOMTraversal#getNextSibling(ONode)
     * @see oracle.jdevimpl.webapp.model.content.dom.DOMTraversal#getPreviousSibling(ONode)
     */
    abstract public List<ONode> getVisuallyContainedNodes(ONode parent);

    /**
     * A custom position handle's shape wins; if there is no handle, or it gives no shape, the
     * enclosing shape of the node shapes is used.
     */
    public Shape getSourceNodeShape(Node semanticNode)
    {
        PositionHandle handle = getPositionHandleFactory().getCustomPositionHandle(semanticNode);
        if (handle != null)
        {
            Shape shape = handle.getShape();
            if (shape != null)
            {
                return shape;
            }
        }

        final Shape[] nodeShapes = getSourceNodeShapes(semanticNode);
        return GeometryUtils.getEnclosingShape(nodeShapes);
    }

    /**
     * Handle shapes are returned as they are; otherwise the node shapes are copied into a mutable
     * list so overlapping ones can be merged.
     */
    public Shape[] getSourceNodeOutlines(Node semanticNode)
    {
        PositionHandle handle = getPositionHandleFactory().getCustomPositionHandle(semanticNode);
        if (handle != null)
        {
            Shape[] shapes = handle.getShapes();
            if (shapes != null)
            {
                return shapes;
            }
        }

        final Shape[] nodeShapes = getSourceNodeShapes(semanticNode);
        if (nodeShapes == null)
        {
            return new Shape[0];
        }
        // A linked list, because mergeOverlapping changes the list in place.
        List<Shape> shapes = new LinkedList<Shape>();

        for (Shape nodeShape : nodeShapes)
        {
            shapes.add(nodeShape);
        }

        GeometryUtils.mergeOverlapping(shapes);

        return shapes.toArray(new Shape[shapes.size()]);
    }

    /**
     * The union of all outline shapes; null when there are none.
     */
    public Area getSourceNodeOutline(Node semanticNode)
    {
        final Shape[] nodeShapes = getSourceNodeOutlines(semanticNode);
        Area result = null;

        for (final Shape nodeShape: nodeShapes)
        {
            Area nodeArea = new Area(nodeShape);

            if (result == null)
            {
                result = nodeArea;
            }
            else
            {
                result.add(nodeArea);
            }
        }

        return result;
    }

    /**
     * Return the array of shapes of a semantic node.
     * This method might incur expensive calculations.  Clients wanting the outline of a node
     * often should use {@link #getShape(EditPosition)} instead.
     *
     * @param snode a DOM node
     * @return the array of shapes describing the layout of this DOM node or null if no layout can be found.
     * @see oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument#getViewNodesFromSourceNode
     */
    public Shape[] getSourceNodeShapes(Node snode)
    {
        // Same precedence as the other shape methods: a custom handle first, then the view-based
        // shapes.
        PositionHandle handle = getPositionHandleFactory().getCustomPositionHandle(snode);
        if (handle != null)
        {
            Shape[] shapes = handle.getShapes();
            if (shapes != null)
            {
                return shapes;
            }
        }

        return getSourceNodeViewShapes(snode);
    }

    /**
     * Return the array of shapes of a semantic node based on the view for the source node.
     *
     * @param snode a DOM node
     * @return the array of shapes describing the layout of this DOM node or null if no layout can be found.
     * @see oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument#getViewNodesFromSourceNode
     */
    abstract public Shape[] getSourceNodeViewShapes(Node snode);

    /**
     * Return the union of all {@link java.awt.geom.GeneralPath GeneralPath}
     * instances making up the area of a semantic node.  This method might
     * incur expensive calculations.
     *
     * @param snode a semantic node
     * @return the {@link Area Area} of shapes making up the layout of this semantic node or null if no layout can be found.
     */
    abstract public Area getSourceNodeArea(Node snode);

    /**
     * Scroll to a view node. This is different to doScroll in that fact that it tries to scroll to only
     * the view node if possible while <code>doScroll()</code> tries to show the semantic backing of this
     * node.
     *
     * @param vnode The view node to shown that user needs to see.
     */
    public void scrollTo(ONode vnode)
    {
        // Nodes without a parent are not part of the laid-out tree and are ignored.
        if (vnode != null && vnode.getParent() != null)
        {
            // Temporary position, detached after scrolling.
            EditPosition vpos = vnode.getDocument().createPosition(vnode);
            scrollTo(vpos);
            vpos.detach();
        }
    }

    /**
     * Scroll to a view position. This is different to doScroll in that fact that it tries to scroll to only
     * the view position if possible while <code>doScroll()</code> tries to show the node that the
     * user specified.
     *
     * @param vpos The view position to show.
     * @see #doScroll
     */
    abstract public void scrollTo(EditPosition vpos);

    /**
     * Compute the beginning of the line for the current edit position. This has always these effects:
     * If the current edit position is not laid out, it is returned as it is. If it is laid out, a laid out
     * edit position will be returned that is on the beginning of the line that contains the input position.
     *
     * @param vpos The edit position to adjust
     * @return An adjusted edit position beginning at the start of the line
     */
    abstract public EditPosition getLineBegin(EditPosition vpos);

    /**
     * Compute the end of the line for the current edit position. This has always these effects:
     * If the current edit position is not laid out, it is returned as it is. If it is laid out, a laid out
     * edit position will be returned that is on the end of the line that contains the input position and
     * before all hard line breaks.
     *
     * @param vpos The edit position to adjust
     * @return An adjusted edit position at the end of the line
     */
    abstract public EditPosition getLineEnd(EditPosition vpos);


    /**
     * Return a range for the line found at off1
     *
     * @param off1 This offset marks one corner of the iteration.
     * @param off2 This offset marks the other corner of the iteration.
     * @return a range containing the first of possibly many "drawn" lines...
     */
    abstract public Range getLineRange(int off1, int off2);


    /**
     * The table grid for a table view node.
     */
    abstract public TableViewGrid getTableViewGrid(ONode viewNode);

    /**
     * Return the position handle factory that this component uses. The factory
     * uses positions to produce position handles with additional information suited
     * e.g. for drawing snap lines.
     *
     * @return The current position handle factory.
     * @see PositionHandle
     * @see PositionHandle#getPosition
     */
    public PositionHandleFactory getPositionHandleFactory()
    {
        // Created together with this manager and never replaced.
        return m_PositionHandleFactory;
    }

    /**
     * No-op by default; subclasses release their resources here.
     */
    public void destroy()
    {
    }

    protected OViewDocument getViewDocument()
    {
        return m_ViewDocument;
    }

    private OViewDocument m_ViewDocument;

    private PositionHandleFactory m_PositionHandleFactory = new PositionHandleFactory(this);

    private boolean _useCurrentPageForBackground;
}
