package oracle.jdevimpl.webapp.editor;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandleFactory;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.plugin.DomPositionHandle;
import oracle.jdevimpl.webapp.view.plugin.ExtDomPositionHandleAdapter;
import oracle.jdevimpl.webapp.view.plugin.NodePositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionInfoPositionHandle;

import org.w3c.dom.Node;

/**
 * This class can be used to create a <code>PositionHandle</code> instance for
 * a <code>DomPosition</code>, <code>Node</code> or a list of <code>Node</code>
 * instances.  To create a <code>PositionHandle</code> for a
 * <code>Node</code>, a <code>Node</code> must already exist in the DOM tree.
 * To create a <code>PositionHandle</code> for a <code>DomPosition</code>, the
 * referenced node in the position must already exist in the DOM tree.
 * <p>
 * To add support for new <code>PositionHandle</code> creation, define and
 * register a <code>Provider</code>. This allows <code>PositionHandle</code>
 * instances to be created, using plugin-defined methods of the
 * <code>Provider</code>, for DOM <code>Nodes</code>, <code>DomPositions</code>
 * and collections of <code>Nodes</code>. Type-specialized plugin methods of the
 * <code>Provider</code> have preference over more general methods.
 */
public final class PositionHandleFactory extends ExtDomPositionHandleFactory
{
    /**
     * A provider for creating <code>PositionHandle</code> instances.
     * <p>
     * When this provider is registered with a
     * <code>PositionHandleFactory</code>, the provider is asked to create a
     * position handle for each position which is given to the factory.
     */
    public abstract static class Provider
    {
        /**
         * Requests that a <code>PositionHandle</code> is returned for the
         * given <code>Node</code>. If no <code>PositionHandle</code>
         * is created, <code>null</code> is returned.
         * @param viewManager The view manager from which the view nodes for
         *        the given source node should be obtained.
         * @param sourceNode A source node.
         * @return Returns a <code>PositionHandle</code> for the
         *         source node.
         */
        public PositionHandle getPositionHandle (ViewManager viewManager,
                                                 Node sourceNode)
        {
            // Default for plugins that only handle positions; returning null lets the factory ask
            // the next provider or fall back to its built-in handles.
            return null;
        }
        
        
        /**
         * Requests that a <code>PositionHandle</code> is returned for the
         * given <code>DomPosition</code>. If no <code>PositionHandle</code>
         * is created for the <code>DomPosition</code>, <code>null</code> is
         * returned.
         * @param viewManager The view manager from which the view nodes for
         *        the position should be obtained.
         * @param position A DOM position.
         * @return Returns a <code>PositionHandle</code> for the position.
         */
        public PositionHandle getPositionHandle (ViewManager viewManager,
                                                 DomPosition position)
        {
            // Default for plugins that only handle nodes; null means "not handled", so the next
            // provider is consulted.
            return null;
        }

        /**
         * Requests that a <code>PositionHandle</code> is returned for the
         * given <code>ExtendDomPosition</code>. If no
         * <code>PositionHandle</code> is created for the
         * <code>ExtendDomPosition</code>, <code>null</code> is returned.
         * <p>
         * The default implementation delegates to
         * {@link #getPositionHandle(ViewManager,Node)} or
         * {@link #getPositionHandle(ViewManager,DomPosition)} depending on whether
         * the given <code>ExtendDomPosition</code> refers to an "on" position
         * or not respectively.
         * @param viewManager The view manager from which the view nodes for
         *        the position should be obtained.
         * @param position An extended DOM position.
         * @return Returns a <code>PositionHandle</code> for the position.
         */
        public PositionHandle getPositionHandle (ViewManager viewManager,
                                                 ExtendedDomPosition position)
        {
            // An "on" position names a node rather than a point between nodes, so it goes to the
            // node overload; any other position goes to the DomPosition overload.
            if (position.isOn)
            {
                return this.getPositionHandle (viewManager,
                                               position.getRelatedDomNode ());
            }
            else
            {
                return this.getPositionHandle (viewManager, position.position);
            }
        }

        /**
         * Requests that a <code>PositionHandle</code> is returned for the
         * given <code>List</code> of <code>Node</code> instances. If no
         * <code>PositionHandle</code> is created for the set of given nodes,
         * <code>null</code> is returned.
         * This implementation handles a single node only.
         * @param viewManager The view manager from which the view nodes for
         *        the given source nodes should be obtained.
         * @param sourceNodes A list of source nodes.
         * @return Returns a <code>PositionHandle</code> for the
         *         list of source nodes.
         */
        public PositionHandle getPositionHandle (ViewManager viewManager,
                                                 List<Node> sourceNodes)
        {
            // Only a one-element list is treated as a single node. An empty list or several nodes
            // give null unless a subclass overrides this, so a multi-node provider must override
            // this method.
            if (sourceNodes.size () == 1)
                return this.getPositionHandle (viewManager, sourceNodes.get (0));

            return null;
        }
    }


    /**
     * Package-private, so only this package builds factories. All providers share this view
     * manager when they are asked for handles.
     */
    PositionHandleFactory (ViewManager viewManager)
    {
        m_ViewManager = viewManager;
    }

    /**
     * Add the specified <code>Provider</code> to this factory.
     */
    public void addProvider (Provider provider)
    {
        // Providers are kept in the order they are added, and the first one to return a non-null
        // handle wins. Register more specific providers first.
        m_Providers.add (provider);
    }

    /**
     * Remove the specified <code>Provider</code> from this factory.
     */
    public void removeProvider (Provider provider)
    {
        m_Providers.remove (provider);
    }


    //--------------------------------------------------------------------
    //  Methods from ExtDomPositionHandleFactory
    //--------------------------------------------------------------------
    /**
     * Wraps the <code>PositionHandle</code> of the position in an
     * <code>ExtDomPositionHandleAdapter</code>.
     */
    public ExtDomPositionHandle getHandle (ExtendedDomPosition position,
                                           ExtDomPositionUsage usage)
    {
        // A null handle is passed back as null rather than wrapped, so callers can tell "no
        // handle" apart from an adapter around nothing.
        PositionHandle handle = this.getPositionHandle (position);
        if (handle != null)
            return new ExtDomPositionHandleAdapter (handle);

        return null;
    }

    /**
     * Wraps the custom <code>PositionHandle</code> of the position in an
     * <code>ExtDomPositionHandleAdapter</code>.
     */
    public ExtDomPositionHandle getCustomHandle (ExtendedDomPosition position)
    {
        // Only registered providers are consulted here; none of the built-in fallbacks are used,
        // so null is a normal result.
        PositionHandle handle = this.getCustomPositionHandle (position);
        if (handle != null)
            return new ExtDomPositionHandleAdapter (handle);

        return null;
    }

    /**
     * Wraps the custom <code>PositionHandle</code> of the nodes in an
     * <code>ExtDomPositionHandleAdapter</code>.
     */
    public ExtDomPositionHandle getCustomHandle (List<Node> sources)
    {
        // Same as above for node lists: the result is null unless some provider handles the list.
        PositionHandle handle = this.getCustomPositionHandle (sources);
        if (handle != null)
            return new ExtDomPositionHandleAdapter (handle);

        return null;
    }


    //--------------------------------------------------------------------
    //  PositionHandle
    //--------------------------------------------------------------------
    /**
     * Get the <code>PositionHandle</code> of a source node.
     * Use the following <code>Providers</code> to get
     * the <code>PositionHandle</code> instance (in this order):
     *  <ol>
     *  <li>a <code>Provider</code> registered via
     *  <code>addProvider (Provider)</code></li>
     *  <li>a <code>DomPositionHandle</code> if the position is a
     *  "before" or "after" position and its target node is displayed</li>
     *  <li>a <code>PositionInfoPositionHandle</code>, if a
     *  <code>PositionInfo</code> was created in the
     *  <code>PositionManager</code></li>
     *  <li>a <code>NodePositionHandle</code>, if <code>sourceNode</code>
     *  references an "on" position, or a value of
     *  <code>DomPositionHandle</code> otherwise</li>
     *  </ol>
     * @param node A source node.
     * @return Returns a <code>PositionHandle</code> for the
     *         source node.
     * @see #addProvider(PositionHandleFactory.Provider)
     */
    public PositionHandle getPositionHandle (Node node)
    {
        // A bare node becomes an extended position built from the node alone, so it takes the full
        // chain in getPositionHandle(ExtendedDomPosition).
        return getPositionHandle (new ExtendedDomPosition (node));
    }

    /**
     * Get the custom <code>PositionHandle</code> for a source node.
     * Use the following <code>Providers</code> to get
     * the <code>PositionHandle</code> instance (in this order):
     *  <ol>
     *  <li>a <code>Provider</code> registered via
     *  <code>addProvider (Provider)</code></li>
     *  <li><code>null</code> if no <code>PositionHandle</code> could be
     *  calculated</li>
     *  </ol>
     * @param node A source node.
     * @return Returns <code>null</code> or a <code>PositionHandle</code> for the
     *         source node.
     * @see #addProvider(PositionHandleFactory.Provider)
     */
    public PositionHandle getCustomPositionHandle (Node node)
    {
        // Wraps the node the same way, but only providers are asked.
        return getCustomPositionHandle (new ExtendedDomPosition (node));
    }


    /**
     * Get the <code>PositionHandle</code> of the given
     * list of source nodes.
     * Use the following <code>Providers</code> to get
     * the <code>PositionHandle</code> instance (in this order):
     *  <ol>
     *  <li>a <code>Provider</code> registered via
     *  <code>addProvider (Provider)</code></li>
     *  <li><code>null</code> if no <code>PositionHandle</code> could be
     *  calculated</li>
     *  </ol>
     * @param sourceNodes A list of source nodes.
     * @return Returns a <code>PositionHandle</code> for a
     *         list of source nodes.
     * @see #addProvider(PositionHandleFactory.Provider)
     */
    public PositionHandle getPositionHandle (List<Node> sourceNodes)
    {
        // customize the position handle
        PositionHandle handle = this.getCustomPositionHandle (sourceNodes);
        // There is no built-in fallback for node lists, so this returns exactly what the custom
        // lookup returns, null included.
        if (handle != null)
            return handle;

        return null;
    }

    /**
     * Get the custom <code>PositionHandle</code> of the given
     * list source nodes.
     * Use the following <code>Providers</code> to get
     * the <code>PositionHandle</code> instance (in this order):
     *  <ol>
     *  <li>a <code>Provider</code> registered via
     *  <code>addProvider (Provider)</code></li>
     *  <li><code>null</code> if no <code>PositionHandle</code> could be
     *  calculated</li>
     *  </ol>
     * @param sourceNodes A list of source nodes.
     * @return Returns <code>null</code> or a <code>PositionHandle</code> for
     *         source list of nodes.
     * @see #addProvider(PositionHandleFactory.Provider)
     */
    public PositionHandle getCustomPositionHandle (List<Node> sourceNodes)
    {
        // Providers are asked in registration order, and the loop stops at the first non-null
        // handle.
        PositionHandle handle = null;
        // use all providers to get position handle
        Iterator<Provider> providers = m_Providers.iterator ();
        while (providers.hasNext ())
        {
            Provider provider = providers.next ();
            handle = provider.getPositionHandle (m_ViewManager, sourceNodes);
            if (handle != null)
                return handle;
        }

        return null;
    }


    /**
     * Get the <code>PositionHandle</code> of a source position.
     * Use the following <code>Providers</code> to get
     * the <code>PositionHandle</code> instance (in this order):
     *  <ol>
     *  <li>a <code>Provider</code> registered via
     *  <code>addProvider (Provider)</code></li>
     *  <li>a <code>DomPositionHandle</code>, if <code>position</code>
     *  refers to a "before" or "after" position and the
     *  target node is displayed</li>
     *  <li>a <code>PositionInfoPositionHandle</code>, if a
     *  <code>PositionInfo</code> was created in the
     *  <code>PositionManager</code></li>
     *  <li>a <code>DomPositionHandle</code></li>
     *  </ol>
     * @param position A DOM position.
     * @return Returns a <code>PositionHandle</code> for the
     *         source position.
     * @see #addProvider(PositionHandleFactory.Provider)
     */
    public PositionHandle getPositionHandle (DomPosition position)
    {
        // The false flag marks the position as not "on", so the "on" branch with
        // NodePositionHandle is never taken for a plain DomPosition.
        return getPositionHandle (new ExtendedDomPosition (position, false));
    }

    /**
     * Get the custom <code>PositionHandle</code> for a source position.
     * Use the following <code>Providers</code> to get
     * the <code>PositionHandle</code> instance (in this order):
     *  <ol>
     *  <li>a <code>Provider</code> registered via
     *  <code>addProvider (Provider)</code></li>
     *  <li><code>null</code> if no <code>PositionHandle</code> could be
     *  calculated</li>
     *  </ol>
     * @param position A DOM position.
     * @return Returns <code>null</code> or a <code>PositionHandle</code>
     *         for the source position.
     * @see #addProvider(PositionHandleFactory.Provider)
     */
    public PositionHandle getCustomPositionHandle (DomPosition position)
    {
        // Also marked not "on"; only providers are consulted.
        return getCustomPositionHandle (new ExtendedDomPosition (position, false));
    }



    /**
     * Get the <code>PositionHandle</code> of a source position.
     * Use the following <code>Providers</code> to get
     * the <code>PositionHandle</code> instance (in this order):
     *  <ol>
     *  <li>a <code>Provider</code> registered via
     *  <code>addProvider (Provider)</code></li>
     *  <li>a <code>DomPositionHandle</code>, if <code>position</code>
     *  refers to a "before" or "after" position and the
     *  target node is displayed</li>
     *  <li>a <code>PositionInfoPositionHandle</code>, if a matching
     *  <code>PositionInfo</code> could be found in the
     *  <code>PositionManager</code></li>
     *  <li>a <code>NodePositionHandle</code>, if <code>position</code>
     *  refers to an "on" position</li>
     *  <li>a <code>DomPositionHandle</code>, see above</li>
     *  </ol>
     * @param extPosition A DOM position.
     * @return Returns a <code>PositionHandle</code> for the
     *         source position.
     * @see #addProvider(PositionHandleFactory.Provider)
     */
    public PositionHandle getPositionHandle (ExtendedDomPosition extPosition)
    {
        // customize the position handle
        PositionHandle handle = this.getCustomPositionHandle (extPosition);
        // A provider handle always takes precedence over every built-in strategy below.
        if (handle != null)
            return handle;

        // try to use the target node
        if (! extPosition.isOn)
        {
            DomPosition position = extPosition.position;
            // Only before/after positions are tied to a neighbouring target node; inside positions
            // go on to the PositionInfo lookup.
            if (position.isBefore () || position.isAfter ())
            {
                // The text node check comes first. It covers both text target nodes and nodes that
                // are not displayed, and both skip this shortcut.
                Node sourceNode = position.getTargetNode ();
    
                // have a simple node which is displayed?
                if (sourceNode.getNodeType () != Node.TEXT_NODE && m_ViewManager.isSourceNodeDisplayed (sourceNode))
                {
                    // When the target has exactly one visible view node in normal flow, this
                    // shortcut is skipped in favour of the PositionInfo lookup. With none,
                    // several, or one out of flow, a plain DomPositionHandle is returned here.
                    if (!hasSingleViewNodeInNormalFlow(sourceNode))
                    {
                        return new DomPositionHandle (m_ViewManager, position);
                    }
                }
            }
        }

        // get document specific PositionInfo
        PositionManager posManager = m_ViewManager.getPositionManager ();
        // A non-null PositionInfo is created for this call only and must be destroyed once the
        // handle has been built from it.
        PositionInfo positionInfo = posManager.createDocumentPositionInfo (extPosition);
        if (positionInfo != null)
        {
            // The handle is built before destroy() is called below, so the handle cannot depend on
            // the info staying alive.
            handle = new PositionInfoPositionHandle (m_ViewManager, positionInfo);

            // manually destroy
            positionInfo.destroy ();

            // Returned only after the PositionInfo has been destroyed, so the info does not
            // outlive this call.
            return handle;
        }

        // try to use nodes
        if (extPosition.isOn)
            return new NodePositionHandle (m_ViewManager,
                                           extPosition.getRelatedDomNode ());

        // as a last resort, use the document position itself
        return new DomPositionHandle (m_ViewManager,
                                      extPosition.position);
    }

    /**
     * Get the custom <code>PositionHandle</code> of a source position.
     * Use the following <code>Providers</code> to get
     * the <code>PositionHandle</code> instance (in this order):
     *  <ol>
     *  <li>a <code>Provider</code> registered via
     *  <code>addProvider (Provider)</code></li>
     *  <li><code>null</code></li>
     *  </ol>
     * @param extPosition A DOM position.
     * @return Returns <code>null</code> or a <code>PositionHandle</code>
     *         for the source position.
     * @see #addProvider(PositionHandleFactory.Provider)
     */
    public PositionHandle getCustomPositionHandle (ExtendedDomPosition extPosition)
    {
        // customize the position handle
        Iterator<Provider> providers = m_Providers.iterator ();
        // Each provider gets the extended position. The default Provider sends it on to its node
        // or DomPosition overload according to isOn.
        while (providers.hasNext ())
        {
            Provider provider = providers.next ();
            PositionHandle handle = provider.getPositionHandle (m_ViewManager,
                                                                extPosition);
            if (handle != null)
                return handle;
        }
        
        // Null means no provider handled the position; getPositionHandle then falls back to its
        // built-in handles.
        return null;
    }
    
    private boolean hasSingleViewNodeInNormalFlow(Node sourceNode) {
        // The result can be a single ONode, a List of ONodes, or anything else; any other value
        // counts as "not single".
        final Object viewObj = m_ViewManager.getViewDocument().getViewNodesFromSourceNode(sourceNode);

        if (viewObj instanceof ONode) {
            return isVisibleViewNodeInNormalFlow((ONode) viewObj);
        } else if (viewObj instanceof List) {
            // This holds the one visible in-flow node found so far. Finding a second one, or any
            // visible node out of flow, ends the check with false.
            ONode visibleViewNodeInNormalFlow = null;

            @SuppressWarnings("rawtypes")
            List viewNodes = (List) viewObj;
            @SuppressWarnings("rawtypes")
            Iterator iter = viewNodes.iterator();
            while (iter.hasNext()) {
                // The cast assumes every list element is an ONode; any other element type throws
                // ClassCastException.
                ONode viewNode = (ONode) iter.next();
                // View nodes that are not displayed are ignored. They neither count toward the
                // single node nor rule it out.
                if (isVisibleViewNode(viewNode)) {
                    if (isViewNodeInNormalFlow(viewNode)) {
                        if (visibleViewNodeInNormalFlow == null) {
                            visibleViewNodeInNormalFlow = viewNode;
                        } else {
                            // single view node in normal flow is required, at
                            // least two found
                            return false;
                        }
                    } else {
                        // view node out of normal flow
                        return false;
                    }
                }
            }

            // return successfully found single visible view node in normal flow
            return (visibleViewNodeInNormalFlow != null);
        }

        // Null or an unexpected type counts as no single view node, so the DomPositionHandle
        // shortcut is used.
        return false;
    }

    private boolean isVisibleViewNodeInNormalFlow(ONode viewNode) {
        return isVisibleViewNode(viewNode) && isViewNodeInNormalFlow(viewNode);
    }

    private boolean isVisibleViewNode(ONode viewNode) {
        return m_ViewManager.isDisplayed(viewNode);
    }

    /**
     * Because this always returns true, only visibility affects the result and the "out of normal
     * flow" branch above is never taken.
     */
    private boolean isViewNodeInNormalFlow(ONode viewNode) {
        // every view node is treated as being in normal flow
        return true;
    }
    //--------------------------------------------------------------------
    //  members
    //--------------------------------------------------------------------
    private final List<Provider> m_Providers = new LinkedList<Provider> ();
    /**
     * One view manager for the factory's whole life; it is passed to every provider and every
     * handle built here.
     */
    private final ViewManager m_ViewManager;
}
