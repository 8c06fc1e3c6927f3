package oracle.jdevimpl.webapp.editor;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.text.Segment;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.ArrayNodeList;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.XmlController;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.bali.xml.model.task.FixedNameTransactionTask;
import oracle.bali.xml.model.view.FilteredView;
import oracle.bali.xml.model.view.FilteredViewTreeTraversal;
import oracle.bali.xml.share.PropertyChange;
import oracle.bali.xml.util.ContextualActionProvider;
import oracle.ide.controller.MenuConstants;
import oracle.ide.util.FastStringBuffer;
import oracle.javatools.datatransfer.AugmentableTransferable;
import oracle.javatools.datatransfer.TransferDataInfo;
import oracle.javatools.datatransfer.TransferUtils;
import oracle.javatools.status.Issue;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.WebAppXmlContext;
import oracle.jdevimpl.webapp.common.datatransfer.DataTransferPluginFactoryRegistry;
import oracle.jdevimpl.webapp.common.datatransfer.TableDataTransferPlugin;
import oracle.jdevimpl.webapp.editor.action.DeleteAction;
import oracle.jdevimpl.webapp.editor.action.DeleteReverseAction;
import oracle.jdevimpl.webapp.editor.action.RefreshAction;
import oracle.jdevimpl.webapp.editor.action.SelectAllAction;
import oracle.jdevimpl.webapp.editor.action.SelectContainerAction;
import oracle.jdevimpl.webapp.editor.subnodes.SubNodeInfo;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.ViewSelectionResolver;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.ViewDocumentSyncTask;
import oracle.jdevimpl.webapp.resource.VisualEditorArb;
import oracle.jdevimpl.webapp.util.AttrCacheInfo;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.NodeCacheInfo;
import oracle.jdevimpl.webapp.util.NumberRange;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Base class for an XML model that allows editing of XML layouts.
 */
public abstract class LayoutXmlView extends FilteredView {

    public static final String DT_ATTRIBUTES_PROPERTY = "LayoutXmlViewDtAttributes"; // NOT L10N
    public static final String DT_ISSUES_PROPERTY = "LayoutXmlViewDtIssues"; // NOT L10N
    public static final String DT_ATTRIBUTES_ROOT_NODE_PROPERTY = "LayoutXmlViewDtAttributesRootNode";
    public static final String VIEW_DOC_SYNC_TASK_PROPERTY = "ViewDocumentSyncTask";
    public static final String SUB_NODE_PROPERTY = "SubNode";
    public static final String CONTAINER_EDIT_ONODE_PROPERTY = "ora_jdev_af_container_edit_onode"; // NOT L10N

    public LayoutXmlView() {
        m_AugmentDropLocationTraversal = new AugmentDropLocationTraversal(this);
        _dtAttributes = new HashMap<Node, Map<String, String>>();
        _dtAttrOwners = new HashMap<Node, NodeCacheInfo>();
    }

    public WebAppXmlContext getWebAppContext() {
        return (WebAppXmlContext) getContext();
    }

    public WebAppMetadataResolver getWebAppMetadataResolver() {
        return (WebAppMetadataResolver) getXmlMetadataResolver();
    }

    /**
     * Adds a property change listener.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        _layoutViewPropertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Adds a property change listener.
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener pcl) {
        _layoutViewPropertyChangeSupport.addPropertyChangeListener(propertyName, pcl);
    }

    /**
     * Removes a property change listener.
     */
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        _layoutViewPropertyChangeSupport.removePropertyChangeListener(pcl);
    }

    /**
     * Removes a property change listener.
     */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener pcl) {
        _layoutViewPropertyChangeSupport.removePropertyChangeListener(propertyName, pcl);
    }

    /**
     * Add a SubNodeInfoDeProcessor for this view. 
     */
    public void addSubNodeInfoDeProcessor(SubNodeInfoDeProcessor deProcessor) {
        // The list is created on first add; until then removeSubNodeInfoDeProcessor and
        // _deProcessSubNodeInfo treat it as empty.
        if (_subNodeInfoDeProcessors == null) {
            _subNodeInfoDeProcessors = new ArrayList(2);            
        }
        _subNodeInfoDeProcessors.add(deProcessor);
    }

    /**
     * Removes a SubNodeInfoDeProcessor for this view. 
     */
    public void removeSubNodeInfoDeProcessor(SubNodeInfoDeProcessor deProcessor) {
        if (_subNodeInfoDeProcessors != null)
            _subNodeInfoDeProcessors.remove(deProcessor);
    }

    /**
     * Fires the specified PropertyChangeEvent to all interested property change listeners.
     */
    @SuppressWarnings("oracle.jdeveloper.java.field-non-serializable")
    protected void firePropertyChange(PropertyChangeEvent pce) {
        _layoutViewPropertyChangeSupport.firePropertyChange(pce);
    }

    /**
     * Registers the specified provider.
     */
    public final void registerContextualActionProvider(ContextualActionProvider provider) {
        _viewContextualActionProviders.add(provider);
    }

    /**
     * Returns the providers registered for this view.
     */
    public final Iterable<ContextualActionProvider> getContextualActionProviders() {
        // Read-only view over the live set, so providers added later show up through the returned
        // Iterable.
        return Collections.unmodifiableCollection(_viewContextualActionProviders);
    }

    /**
     * Translates a model position into a view position.  Can return null.
     */
    public DomPosition modelToView(DomPosition modelPosition) {
        return modelPosition;
    }

    /**
     * Translates a view position into a model position.  Can return null.
     */
    public DomPosition viewToModel(DomPosition viewPosition) {
        return viewPosition;
    }

    /**
     * Returns the selection of the base model.
     *
     * @return the current selection
     * @see oracle.bali.xml.model.XmlModel#getSelection
     */
    @Override
    public Selection getSelection() {
        return getBaseModel().getSelection();
    }

    @Override
    public Action getAction(String actionString) {

        if ("clear".equals(actionString)) { // NOT L10N
            return _deleteAction;
        } else if ("delete_previous".equals(actionString)) { // NOT L10N
            return _deleteReverseAction;
        } else if ("select_all".equals(actionString)) { // NOT L10N
            return _selectAllAction;
        } else if ("select-container".equals(actionString)) { // NOT L10N
            return _selectContainerAction;
        } else if ("refresh".equals(actionString)) { // NOT L10N
            return _refreshAction;
        }
        return super.getAction(actionString);
    }


    /**
     * Returns a Transferable which holds a representation of this model.
     * The intent is that this Transferable may be an XML fragment that can be
     * inserted into a Model.  If the caller wishes to acquire a
     * String representation or other non-XML representation of the model,
     * the caller should use XmlTransferUtils to obtain it instead.
     */
    @Override
    public Transferable createTransferable() {
        // augment the Transferable provided by super with the text selected
        // in the layout as a String, ranked lower than super's data
        acquireReadLock();
        try {
            Transferable superTransferable = super.createTransferable();
            if (superTransferable != null) {
                AugmentableTransferable augmentable =
                    TransferUtils.asAugmentableTransferable(superTransferable);

                Selection sel = getSelection();
                if (sel.hasRangeSelection()) {
                    DomRange range = sel.getRangeSelection();
                    if (!range.isEmptyRange()) {
                        String selectedString = getStringSelectedInLayout();
                        if (selectedString != null) {
                            // The selected layout text is offered as a plain String ranked below
                            // the XML data. The default rank is 0.01; if the best DOM fragment is
                            // already ranked under 0.01, the String gets a rank lowered past it,
                            // so XML-aware targets keep preferring the fragment.
                            float rank = 0.01f;
                            TransferDataInfo tdi =
                                augmentable.getHighestRankedData(XmlTransferUtils.FLAVOR_DOCUMENTFRAGMENT);
                            if ((tdi != null) && (tdi.getSuitabilityRank() < rank)) {
                                rank = TransferUtils.lowerRank(tdi.getSuitabilityRank());
                            }
                            augmentable.augment(DataFlavor.stringFlavor,
                                                selectedString,
                                                rank,
                                                Collections.emptyMap());
                        }
                    }
                }
                // The data transfer plug-ins of the model (drag image, table rows or columns) add
                // their data too.
                DataTransferPluginFactoryRegistry.augment(getBaseModel(), augmentable);
                new TableDataTransferPlugin(this).augment(augmentable);
                // The augmented wrapper replaces the one from super, so the returned Transferable
                // carries both forms.
                superTransferable = augmentable;
            }
            return superTransferable;
        }
        finally {
            releaseReadLock();
        }
    }

    @Override
    public List getExtraContextMenus(DomPosition position) {
        JMenuItem selectContainer = _generateSelectContainerMenu(position);
        // Without an enabled select-container action, super's menus are returned as they are.
        if (null == selectContainer) {
            return super.getExtraContextMenus(position);
        }
        List menus = new ArrayList(7);
        menus.addAll(super.getExtraContextMenus(position));
        menus.add(selectContainer);
        return Collections.unmodifiableList(menus);
    }

    /**
     * Relays the transaction of inserting a list of nodes at a position.
     * Transactions accomplish undoability in a model.
     *
     * @param location a position between or inside nodes
     * @param transactionName the new name of the transaction being committed
     * @param nodes A node or list of nodes to be inserted
     * @param updateSelection a boolean for whether the selection should
     *         be adjusted for the changes
     * @return a collection of the nodes inserted
     * @see oracle.bali.xml.model.XmlModel#insertNodes
     */
    public Collection insertNodes(final DomPosition location,
                                  final String transactionName,
                                  final Collection nodes,
                                  final boolean updateSelection)
        throws XmlCommitException {
        final Collection[] ret = new Collection[1];
        (new FixedNameTransactionTask(transactionName) {
            protected void performTask(AbstractModel model)
                throws XmlCommitException {
                DomPosition modelPos = viewToModel(location);
                if (null != modelPos) {
                    // Can't insert into attribute
                    if (modelPos.hasAttributeQName()) {
                        modelPos = DomPositionFactory.inside(modelPos.getTargetNode());
                    }

                    Collection modelRet =
                        getBaseModel().insertNodes(modelPos,
                            transactionName,
                            viewToModel(nodes),
                            updateSelection);
                    ret[0] = modelToView(modelRet);

                    // A single inserted text node keeps the base model's selection;
                    // selectInsertedNodes would otherwise move the caret to the end of that text.
                    if (updateSelection && !containsSingleTextNode(ret[0])) {
                        selectInsertedNodes(ret[0]);
                    }
                } // end-if
            }
        }).runThrowingXCE(this);
        return ret[0];
    }


    /**
     * Collects all of the nodes to delete. It also coalesces nodes included
     * partially in the DomRange.
     * Returns the collection of nodes to be deleted.
     */
    protected Collection getNodesForDeletion(DomRange range, boolean updateSelection) {
        // Must be called under the write lock, because nodes are split, moved and reselected here.
        getDomModel().verifyWriteLock();

        TreeTraversal traversal = getTreeTraversal();

		// The end is split before the start, so splitting the start cannot move a position that
		// was already computed. A split returns a new position object; the identity checks below
		// rely on that to tell whether any split happened.
		DomPosition end = splitAtPositionIfNeeded( range.getEnd(), /* start */ false);
		DomPosition start = splitAtPositionIfNeeded( range.getStart(), /* start */ true);

        if (updateSelection) {
            DomPosition nextSelection = null;
            // If either end was split, the caret goes to the split point: the start if it moved,
            // otherwise the end.
            if (start != range.getStart() ) {
                nextSelection = start;
            }
            else if (end != range.getEnd()) {
                nextSelection = end;
            }
            else {
                // With no split, the caret goes next to what remains after deletion: after the
                // previous sibling of the start, else before the next sibling of the end, else
                // inside the parent. If the start is not a "before" position, the start itself
                // stays valid, and so does an end that is not an "after" position.
                if (start.isBefore()) {
                    if (!end.isAfter()) {
                        nextSelection = end;
                    }
                    else {
                        Node startTarget = start.getTargetNode();
                        Node beforeStart = traversal.getPreviousSibling(startTarget);
                        if (beforeStart != null) {
                            nextSelection = DomPositionFactory.after(beforeStart);
                        }
                        else {
                            Node afterEnd = traversal.getNextSibling(end.getTargetNode());
                            if (afterEnd != null) {
                              nextSelection = DomPositionFactory.before(afterEnd);
                            }
                            else {
                                Node startParent = traversal.getParentNode(startTarget);
                                if (startParent != null) {
                                  nextSelection = DomPositionFactory.inside(startParent);
                                }
                            }
                        }
                    }
                }
                else {
                    nextSelection = start;
                }
            }

            Selection sel = getSelection();
            // No usable position was found, so the selection and caret are both cleared rather
            // than left on nodes about to be deleted.
            if (null == nextSelection) {
                sel.clear();
                sel.setCursorLocation(null);
            }
            else {
                nextSelection = getTextPositionIfPossible(nextSelection);
                sel.setCursorLocation(nextSelection);
	            sel.setRangeSelection( DomRange.create( nextSelection, nextSelection, traversal));
            }
        }

        // The range is rebuilt only when a split replaced an end position, so the nodes collected
        // below match the split tree.
        if (start != range.getStart() ||
            end != range.getEnd()) {
            range = DomRange.create(start, end, traversal);
        }

        /* Build the collection of nodes fully in the range */
        Collection<Node> nodesToDelete = XmlDomUtils.getNodesFullyInRange(range, traversal);

        // Each end is taken in its block (out of the text and inline elements it is in), so the
        // blocks are what is joined.
        XmlDomUtils.Position flatStart = inBlock(traversal, XmlDomUtils.flatten(traversal, range.getStart()), false);
        XmlDomUtils.Position flatEnd = inBlock(traversal, XmlDomUtils.flatten(traversal, range.getEnd()), true);
			
        // Coalescing only happens when both ends flatten to a real child index (-1 means no
        // index). For example, deleting from the middle of paragraph A to the middle of paragraph
        // B moves B's children from the end index onward into A at the start index, and then B
        // itself is deleted. A range that starts before a block, which goes whole, starts in no
        // block's content, and nothing is joined there.
        if (flatStart != null && flatEnd != null && flatStart.index != -1
                && flatEnd.index != -1 && !DomUtils.isNodeOrDescendant(traversal, flatStart.node, flatEnd.node)
                && !(start.isBefore() && getWebAppMetadataResolver().isBlock(start.getTargetNode()))) {

          NodeList children = flatEnd.node.getChildNodes();

          LinkedList<Node> childrenListToBeMoved = new LinkedList<Node>();
          // The children are copied into a list first because moving them changes the live
          // NodeList being read.
          for (int index = flatEnd.index; index < children.getLength(); index++) {
            childrenListToBeMoved.add(children.item(index));
          }

          Node[] childrenArreyToBeMoved = childrenListToBeMoved.toArray(new Node[childrenListToBeMoved.size()]);

          ArrayNodeList childrenToBeMoved = new ArrayNodeList(childrenArreyToBeMoved);
          /* Check if the content at the flat pos can be validly shifted to the target position. = the moment of coalescing */

          if (getWebAppMetadataResolver().getValidParent(flatStart.node, flatStart.index,
                                                           childrenToBeMoved) == flatStart.node) {
              // move all children, starting from flatEnd to start..
              DomPosition mergePoint = ModelDomUtil.moveChildren(getWebAppMetadataResolver(), flatEnd.node, flatEnd.index, flatStart.node, flatStart.index);
              if (updateSelection) {
                XmlDomUtils.setSelection(this, mergePoint);
              }

              // The emptied end container is deleted together with the nodes fully inside the
              // range.
              nodesToDelete.add(flatEnd.node);
          }
        }
        
        /* Since nodes have been moved coalesced, the selection is lost, so as to keep the caret we
           first move the nodes from one parent to another so all is still valid..
           Then we have to put in place the selection. */

        return nodesToDelete;
    }  


    /**
     * The position in the block holding it: a text's start (end) as the index before (after) it,
     * an inline element as the index after it, before it for the range's end, which takes the
     * rest of that element along.
     */
    private XmlDomUtils.Position inBlock(TreeTraversal traversal, XmlDomUtils.Position pos, boolean end) {
        Node block = XmlDomUtils.getEnclosingBlockOrForeignNode(getWebAppMetadataResolver(), pos.node);
        while (block != null && pos.index != -1 && pos.node != block) {
            boolean after = (pos.node instanceof CharacterData) ? pos.index > 0 : !end;
            pos = new XmlDomUtils.Position(traversal.getParentNode(pos.node),
                                           traversal.getChildIndex(pos.node) + (after ? 1 : 0));
        }
        return pos;
    }

    /**
     * Sets a view document sync task for this view. The layout view can have only one
     * document sync task at any time. 
     */
    public void setViewDocumentSyncTask(ViewDocumentSyncTask task) {
        getDomModel().verifyWriteLock();


        // Only the first task per delivered event is kept. A second one disables sync for that
        // event instead of replacing the first, and handleModelChangeEvent clears both fields once
        // the event has been handled.
        if (_viewDocumentSyncTask == null) {
            this._viewDocumentSyncTask = task;
        }
        else {
            _viewDocumentSyncTaskDisabled = true;        
        }
    }

    /**
     * Method used to process the incoming XmlModelEvent by appending 
     * the value of the Document Sync Task that needs to be executed. 
     * @param modelChangeEvent the model change event incoming to the view being processed
     * @return the completed event for delivery to this view's listeners
     */
    protected XmlModelEvent transformModelEventHook(XmlModelEvent modelChangeEvent) 
    {
        // A new event with this view as source is built; the original event's fields are copied
        // unchanged.
        XmlModelEvent modelEvent = 
            new XmlModelEvent(this, modelChangeEvent.getChangeRoot(), 
                modelChangeEvent.getChangeFlags(), 
                modelChangeEvent.getPropertyChanges(), 
                modelChangeEvent.getSelectionsAdded(), 
                modelChangeEvent.getSelectionsRemoved(), 
                modelChangeEvent.getBaseModelDomChanges(), 
                modelChangeEvent.getNodeChangeDetails());
        
      // append the view doc sync task change for this event if not disabled
      if (!_viewDocumentSyncTaskDisabled && _viewDocumentSyncTask != null) {    
          PropertyChange syncTaskChange = new PropertyChange(VIEW_DOC_SYNC_TASK_PROPERTY, null, _viewDocumentSyncTask); // NOT L10N
          Map<String, PropertyChange> syncTaskChangeMap = Collections.singletonMap(VIEW_DOC_SYNC_TASK_PROPERTY, syncTaskChange);
          modelEvent.addPropertyChanges(syncTaskChangeMap);
      }     

      // The event is prepared here, after the extra property change has been added, so the sync
      // task is part of what listeners receive.
      modelEvent.prepareForDelivery(); 
      return modelEvent;
    }
    
    /**
     * Calls the super implementation of handleModelChangeEvent.
     * This method triggers XmlModelEvent generation.
     */
    protected void handleModelInvalidateEvent(XmlModelEvent event)
    {
       // Passes on to the superclass's handleModelChangeEvent directly, which skips this class's
       // override and its design time cache update and sync task reset.
       super.handleModelChangeEvent(event);
    }

    /**
     * Method used to process the incoming NodeChangeDetails by transforming it
     * to this views corresponding view NodeChangeDetails that needs to be returned. 
     * @param modelDetails the model NodeChangeDetails incoming to the view being processed
     * @return the completed view NodeChangeDetails for delivery to this view's listeners
     */
    protected NodeChangeDetails transformNodeChangeDetails(NodeChangeDetails modelDetails) {
      // the view details are the same as model ones       
      return modelDetails;
    }

    //
    // HOOK METHODS
    //

    @Override
    protected void postAttachmentHook() {
        super.postAttachmentHook();

        // The actions are created here because postCreationHook registers their model listeners,
        // so attachment must run before creation.
        _deleteAction = new DeleteAction(getTranslatedString("CLEAR_ACTION"));
        _deleteAction.setModel(this);
        _deleteReverseAction = new DeleteReverseAction(getTranslatedString("CLEAR_ACTION"));
        _deleteReverseAction.setModel(this);
        _selectAllAction = new SelectAllAction(getTranslatedString("SELECT_NODES_ACTION"));
        _selectAllAction.setModel(this);
        _selectContainerAction =
            new SelectContainerAction(VisualEditorArb.getString(8));
        _selectContainerAction.setModel(this);
        _refreshAction = new RefreshAction(HtmlArb.getString(30));
        _refreshAction.setModel(this);
    }

    @Override
    protected void postCreationHook() {
        super.postCreationHook();

        // Relies on postAttachmentHook having created these actions; only three of the five
        // actions get model listeners.
        addModelListener(_deleteAction.getModelListener());
        addModelListener(_deleteReverseAction.getModelListener());
        addModelListener(_selectContainerAction.getModelListener());
    }


    @Override
    protected void selectInsertedNodes(Collection<? extends Node> nodes) {
        if (containsSingleTextNode(nodes)) {
            Text text = (Text)nodes.iterator().next();
            DomPosition newCursor = DomPositionFactory.createTextPosition(text, text.getLength());
            XmlDomUtils.setSelection(this, newCursor);
        }
        else {
            super.selectInsertedNodes(nodes);
        }
    }

    @Override
    protected void handleModelChangeEvent(XmlModelEvent event) {        
        // Runs after super has delivered the event, so transformModelEventHook has already seen
        // the current sync task when it is cleared below.
        super.handleModelChangeEvent(event);  
        // Performing design time attributes cache update due to events in the base model
        updateDesignTimeAttrsCache(event);        
        
            // The sync task state is reset for the next event. A fresh element is also created on
            // every event and becomes the node that the drop-location traversal shows at the
            // current drop location.
            _viewDocumentSyncTaskDisabled = false;
            _viewDocumentSyncTask = null;
            Document doc = (Document)getDocument();
            Element el = doc.createElementNS("http://java.sun.com/jsf/html", "commandButton");
            el.setAttributeNS((String) null, "value", "Drop command");
            m_AugmentDropLocationTraversal.m_AugmentedNode = el;
    }

   /**
     * Method that defines whether a target node needs to be included in the 
     * tree traversal. This view accepts all nodes.
     */
    protected short acceptNode(Node modelNode) {        
        return 1;
    }



    @Override
    protected TreeTraversal createTreeTraversal() {
            // The drop-location traversal is used only when Debug.DEBUG_ENABLE_LIVE_DND is set;
            // otherwise the standard filtered traversal is used.
            if (Debug.DEBUG_ENABLE_LIVE_DND) {
                return new Traversal(this, m_AugmentDropLocationTraversal);
            }
            return super.createTreeTraversal();
    }

    private static final class Traversal extends FilteredViewTreeTraversal {

        private TreeTraversal _before;

        public Traversal(LayoutXmlView view, TreeTraversal before) {
            super(view);
            _before = before;
        }

        protected TreeTraversal getBeforeTraversal() {
            return _before;
        }


    }
    /**
     * Traversal that shows m_AugmentedNode as if it were already inserted at the selection's drop
     * location, without changing the document. When there is no augmented node or no drop
     * location, every call falls back to plain document traversal.
     */
    private static final class AugmentDropLocationTraversal extends TreeTraversal {

    private TreeTraversal m_DefaultTreeTraversal = DocumentTreeTraversal.INSTANCE;
    private LayoutXmlView m_View;
    private Node m_AugmentedNode;

    public AugmentDropLocationTraversal(LayoutXmlView view) {
        m_View = view;
    }

    @Override
    public Node getParentNode(Node node) {
        // The augmented node's parent is the drop container, and nodes inside the augmented node
        // keep their real DOM parents.
        if (m_AugmentedNode != null) {
            DomPosition dropLocation = m_View.getSelection().getDropLocation();
            if (dropLocation != null) {
                if (node == m_AugmentedNode) {
                    return dropLocation.getContainerNode();
                }
                else if (DomUtils.isDescendant(node, m_AugmentedNode)) {
                    return node.getParentNode();
                }
            }
        }
        return m_DefaultTreeTraversal.getParentNode(node);
    }

    @Override
    public Node getFirstChild(Node node) {
        if (m_AugmentedNode != null) {
            DomPosition dropLocation = m_View.getSelection().getDropLocation();
            if (dropLocation != null) {
                Node dropContainer = dropLocation.getContainerNode();
                // The augmented node becomes the first child of the drop container when the
                // container is empty or the drop is before its current first child.
                if (node == dropContainer) {
                    Node firstChild = dropContainer.getFirstChild();
                    if (firstChild == null ||
                        (dropLocation.isBefore() &&
                         dropLocation.getTargetNode() == firstChild)) {
                        return m_AugmentedNode;
                    }
                }
                else if (DomUtils.isNodeOrDescendant(node, m_AugmentedNode)) {
                    return node.getFirstChild();
                }
            }
        }
        return m_DefaultTreeTraversal.getFirstChild(node);
    }

    @Override
    public Node getLastChild(Node node) {
        if (m_AugmentedNode != null) {
            DomPosition dropLocation = m_View.getSelection().getDropLocation();
            if (dropLocation != null) {
                Node dropContainer = dropLocation.getContainerNode();
                if (node == dropContainer) {
                    // An "inside" drop on the container itself, an empty container, or a drop
                    // after the current last child all make the augmented node the last child.
                    if (dropLocation.isInside() &&
                        dropLocation.getTargetNode() == node) {
                        return m_AugmentedNode;
                    }
                    Node lastChild = dropContainer.getLastChild();
                    if (lastChild == null ||
                        (dropLocation.isAfter() &&
                         dropLocation.getTargetNode() == lastChild)) {
                        return m_AugmentedNode;
                    }
                }
                else if (DomUtils.isNodeOrDescendant(node, m_AugmentedNode)) {
                    return node.getLastChild();
                }
            }
        }
        return m_DefaultTreeTraversal.getLastChild(node);
    }

    @Override
    public Node getNextSibling(Node node) {
        if (m_AugmentedNode != null) {
            DomPosition dropLocation = m_View.getSelection().getDropLocation();
            if (dropLocation != null) {
                // Nodes inside the augmented subtree are walked with plain DOM links, since that
                // subtree is not part of the document.
                if (DomUtils.isDescendant(node, m_AugmentedNode)) {
                    return node.getNextSibling();
                }
                
                Node dropContainer = dropLocation.getContainerNode();
                Node parent = getParentNode(node);
                if (dropContainer == parent) {
                    if (node == m_AugmentedNode) {
                        // From the augmented node, relative position 0 has no next sibling, since
                        // it is the inside/last case; 1 continues at the target; 2 continues after
                        // the target.
                        switch (dropLocation.getRelativePosition()) {
                        case 0:
                              return null;
                        case 1:
                              return dropLocation.getTargetNode();
                        case 2:
                              return dropLocation.getTargetNode().getNextSibling();
                        }
                    }
                    Node nextNode = node.getNextSibling();
                    Node targetNode = dropLocation.getTargetNode();
                    // Real siblings are routed through the augmented node: after the target for
                    // position 2, and before the target for position 1.
                    if (node == targetNode &&
                        dropLocation.getRelativePosition() == 2) {
                        return m_AugmentedNode;
                    }
                    if (nextNode == targetNode &&
                        dropLocation.getRelativePosition() == 1) {
                        return m_AugmentedNode;
                    }
                }
            }
        }
        return m_DefaultTreeTraversal.getNextSibling(node);
    }

    @Override
    public Node getPreviousSibling(Node node) {
        if (m_AugmentedNode != null) {
            DomPosition dropLocation = m_View.getSelection().getDropLocation();
            if (dropLocation != null) {
                if (DomUtils.isDescendant(node, m_AugmentedNode)) {
                    return node.getPreviousSibling();
                }
                
                Node dropContainer = dropLocation.getContainerNode();
                Node parent = getParentNode(node);
                if (dropContainer == parent) {
                    if (node == m_AugmentedNode) {
                        // Mirror of getNextSibling. For position 0 the previous sibling is the
                        // container's real last child, for 1 the target's previous sibling, and
                        // for 2 the target itself.
                        switch (dropLocation.getRelativePosition()) {
                        case 0:
                              return dropContainer.getLastChild();
                        case 1:
                              return dropLocation.getTargetNode().getPreviousSibling();
                        case 2:
                              return dropLocation.getTargetNode();
                        }
                    }
                    Node prevNode = node.getPreviousSibling();
                    Node targetNode = dropLocation.getTargetNode();
                    if (node == targetNode &&
                        dropLocation.getRelativePosition() == 1) {
                        return m_AugmentedNode;
                    }
                    if (prevNode == targetNode &&
                        dropLocation.getRelativePosition() == 2) {
                        return m_AugmentedNode;
                    }
                }
            }
        }
        return m_DefaultTreeTraversal.getPreviousSibling(node);
    }

    @Override
    public Node getChild(Node parentNode, int childIndex) {
        return super.getChild(parentNode, childIndex);
    }

    @Override
    public int getChildCount(Node parentNode) {
        return super.getChildCount(parentNode);
    }

    @Override
    public Node getNextNode(Node node) {
        return super.getNextNode(node);
    }

    @Override
    public Node getPreviousNode(Node node) {
        return super.getPreviousNode(node);
    }
}

    
    protected boolean validatesTransactions() {
        return false;
    }

    public LayoutXmlViewContext getViewContext() {
        // The context is created lazily on first use and then reused.
        if (_viewContext == null) {
            _viewContext = new LayoutXmlViewContext(this);
        }
        return _viewContext;
    }

    abstract public OViewDocument createLayoutDocument(XmlGui gui);

    /**
     * Method to return the ONode to show. Should be called before we put the content to the layout view.
     * @param viewDoc the view document
     * @return the node to show
     */
    abstract public ONode getNodeToShow(OViewDocument viewDoc);

    /**
     * Method to process ONode to be shown before we send it to layout view. 
     * @param nodeToShow the node to be shown
     * @param doc the view document
     * @return the node to be shown
     */
    protected ONode processNodeToShow(ONode nodeToShow, OViewDocument doc) {
        SubNodeInfoProcessor processor = getSubNodeInfoProcessor();
        // first deProcess for existing sub node (if any).
        processor.deProcessSubNodeInfo();
        processor.setSubNode(nodeToShow);
        if (nodeToShow != null) {
            // let's check if we need to apply a zoom-in style here.
            if (!isNotZoomedSubNode(nodeToShow, doc)) {
                // if the view picked is the root node then let's add the faces root node class
                processor.setClassHint("_oracleJdevWebAppEditorRoot");
            }
            // force jspx node "display: block"
            processor.setDisplayHint("block");
            processor.processSubNodeInfo(nodeToShow);
        } else {
            // With nothing to show, the hints are cleared so that stale hints are not applied to a
            // later node.
            processor.setClassHint(null);
            processor.setDisplayHint(null);
        }
        return nodeToShow;
    }

    /*
     * Lazily creates the SubNodeInfoProcessor.
     */
    private SubNodeInfoProcessor getSubNodeInfoProcessor() {
        if (_subNodeInfoProcessor == null) {
            _subNodeInfoProcessor = new SubNodeInfoProcessor();            
        }
        return _subNodeInfoProcessor;
    }

    public void editorOpeningHook() {
        // Each action is reattached to this view when the editor opens, and detached when it
        // closes. The null checks cover hooks called before postAttachmentHook has created the
        // actions.
        if (null != _deleteAction)
            _deleteAction.setModel(this);
        if (null != _deleteReverseAction)
            _deleteReverseAction.setModel(this);
        if (null != _selectAllAction)
            _selectAllAction.setModel(this);
        if (null != _selectContainerAction)
            _selectContainerAction.setModel(this);
        if( null != _refreshAction )
            _refreshAction.setModel(this);
    }

    public void editorClosingHook() {
        if (null != _deleteAction)
            _deleteAction.setModel(null);
        if (null != _deleteReverseAction)
            _deleteReverseAction.setModel(null);
        if (null != _selectAllAction)
            _selectAllAction.setModel(null);
        if (null != _selectContainerAction)
            _selectContainerAction.setModel(null);
        if( null != _refreshAction )
            _refreshAction.setModel(null);
    }

    /**
     * Removes an attribute from the design-time style attributes part for the passed in Node.
     * @see #setDesignTimeAttrs(Node, Map)
     * @return true if the attribute has been removed.
     */
    public boolean resetDesignTimeAttr(Node viewNode, String attributeName) {
        return resetDesignTimeAttrs(viewNode, Collections.singletonList(attributeName));
    }

    /**
     * Sets an attribute to the design-time style attributes part for the passed in Node.
     * @param viewNode the node for which we set the design time attrs
     * @param attributeName the name of the design time attribute 
     * @param attributeValue the value for the specified name
     * @return true if the specified attribute has been set (it's different than the current one).
     * @see #setDesignTimeAttrs(Node, Map)
     */
    public boolean setDesignTimeAttr(Node viewNode, String attributeName, String attributeValue) {
        return setDesignTimeAttrs(viewNode, Collections.singletonMap(attributeName, attributeValue));
    }

    /**
     * Resets the design time attributes for the given node. If the specified node has
     * a set of design time attributes, those will be cleared/removed from the internal
     * state.
     * @param viewNode the node for which we want to reset design time attrs
     * @param attributeNames full collection of names of the attributes(String) to be reset for specified node
     *                       if null all design time attrs are getting cleared for given node.
     * @return true if any of given attributes was removed, otherwise return false.
     */
    public boolean resetDesignTimeAttrs(Node viewNode, List<? extends String> attributeNames) {
        Map<String, String> nodeDtAttributes = _dtAttributes.get(viewNode);
        if (nodeDtAttributes != null) {
            boolean changed = false;
            // Null or the shared Collections.EMPTY_LIST instance clears every attribute of the
            // node; any other empty list removes nothing. The node keeps its now-empty map entry.
            if ((attributeNames != null) && (attributeNames != Collections.EMPTY_LIST)) {
                for (String attrName : attributeNames) {
                    boolean removed = (nodeDtAttributes.remove(attrName) != null);
                    changed |= removed;
                }
            }
            else {
                changed = (nodeDtAttributes.size() > 0);
                nodeDtAttributes.clear();
            }
            if (changed) {
                // The owner cache entry is rebuilt from what remains, and it is dropped when the
                // map has become empty.
                _updateOwnerCacheInfo(viewNode, _dtAttributes.get(viewNode));
                firePropertyChange(new PropertyChangeEvent(this, DT_ATTRIBUTES_PROPERTY, null, viewNode));
            }
            return changed;
        }
        return false;
    }

    /**
     * Resets all design time attributes of this view.
     * Note: Quite expensive operation to be invoked.
     * @return the collection of previous design time styles set per nodes removed.
     */
    public Map<Node,Map<String,String>> resetAllDesignTimeAttrs() {
        // first keep a copy of the current design time styles
        Map<Node,Map<String,String>> copyAttrMap = new HashMap<Node,Map<String,String>>();
        // The copy is shallow: the per-node maps are shared with the returned result, while the
        // view's own maps are cleared.
        copyAttrMap.putAll(_dtAttributes);
        _dtAttributes.clear();
        _dtAttrOwners.clear();
        firePropertyChange(new PropertyChangeEvent(this, DT_ATTRIBUTES_PROPERTY, null, getDocument()));
        return copyAttrMap;
    }

    /**
     * Checks for the existence of stored design time attributes.
     * @return true if there are design attribute set for at least one view Node
     */
    public boolean isDesignTimeAttrsSet() {
        // Nodes whose maps were emptied (by a reset) do not count.
        for (Map<String, String> nodeDtAttributes : _dtAttributes.values())
            if (!nodeDtAttributes.isEmpty())
                return true;
        return false;
    }

    /**
     * Sets design-time style attributes for the passed in Node in "this" model. Typically,
     * design-time attributes will be put on by some kind of controller/plugin in order to
     * provide visual editing highlights.
     * Additional calls will result in appending design time attributes for additional nodes.
     * @param viewNode the node for which the attrs will be set
     * @param dtAttributeMap the map of attrs to be added [name,value]
     * @return true if the specified view attribute map are different than current design attributes.
     * @see #setDesignTimeAttr(Node, String, String)
     */
    public boolean setDesignTimeAttrs(Node viewNode, Map<String, String> dtAttributeMap) {
        Map<Node, Map<String, String>> dt = new HashMap<Node, Map<String, String>>();
        dt.put(viewNode, dtAttributeMap);
        return setDesignTimeAttrs(dt);
    }

    /**
     * Applies the given Map of node/attributes to the current design-time attributes.
     * It also triggers DesignTimeAttrsChange property change event, PCE is "null->root node for the change tree".
     * @param dtAttributesMap the Map source of the update - set of nodes with their associated design time attribute(s) map
     * @return true if the design time attributes of this view are getting changed (at least for one attribute of one view node)
     */
    public boolean setDesignTimeAttrs(Map<Node, Map<String, String>> dtAttributesMap) {
        Node changeRoot = _setDesignTimeAttrs(dtAttributesMap, /* updateOwnerCache */ true);
        if (changeRoot != null) {
            firePropertyChange(new PropertyChangeEvent(this, LayoutXmlView.DT_ATTRIBUTES_PROPERTY, null, changeRoot));
        }
        return (changeRoot != null);
    }

    /**
     * Returns a collection of attrs for the specified view node.
     * @param viewNode the node from which we get design time attributes
     * @return the design time attributes associated with view Node. Return empty list if no attrs currently available.
     */
    public List<Attr> getDesignTimeAttrs(Node viewNode) {
        Map<String, String> nodeDtAttributes = _dtAttributes.get(viewNode);
        if ((nodeDtAttributes != null) && (!nodeDtAttributes.isEmpty())) {
            return createAttributes(viewNode, nodeDtAttributes);                        
        }
        return Collections.emptyList();
    }

    /**
     * Returns the attribute value for given attribute name on the specified view node.
     * @param viewNode the node for which we want to get the current design time attr value
     * @param attrName the name of the design time attribute
     * @return null if specified attribute does not exists, the value of attribute otherwise
     */
    public String getDesignTimeAttrValue(Node viewNode, String attrName) {
        if (attrName == null)
          return null;
        Map<String, String> nodeDtAttributes = _dtAttributes.get(viewNode);
        if ((nodeDtAttributes != null) && (!nodeDtAttributes.isEmpty())) {
            for (String attrn : nodeDtAttributes.keySet()) {
                if (!attrName.equals(attrn))
                    continue;
                String value = nodeDtAttributes.get(attrName);
                // A stored empty value is reported as null, the same as a missing attribute.
                if (value != null && value.length() > 0)
                    return value;
                break;
            }
            return null;
        }
        return null;
    }


    /**
     * Gets the collection of all nodes who have some design time attrs set in "this" view.
     * @return The collection of nodes who have design time attributes set on the view
     */
    public Collection<Node> getNodesWithDesignTimeAttrs() {
        // This is the live key set of the attribute map, and it can include nodes whose maps have
        // been emptied by a reset.
        return _dtAttributes.keySet();
    }

    /**
     * Returns the current SubNodeInfo, null if none set.
     */
    public SubNodeInfo getSubNodeInfo() {
        return _subNodeInfo;
    }

    /**
     * Sets curent sub node info. This method triggers SUB_NODE_PROPERTY fire event.
     * @param subNodeInfo the repository of node info
     */
    public void setSubNodeInfo(SubNodeInfo subNodeInfo) {
        SubNodeInfo oldSubNodeInfo = _subNodeInfo;
        _subNodeInfo = subNodeInfo;
        // Fires only when the old and new infos differ according to ModelUtil.areDifferent.
        if (ModelUtil.areDifferent(oldSubNodeInfo, _subNodeInfo)) {
            firePropertyChange(new PropertyChangeEvent(this, SUB_NODE_PROPERTY, oldSubNodeInfo, _subNodeInfo));
        }
    }

    /**
     * Hook for initializing the design time attributes of this view from the given cache.
     * Does nothing by default.
     */
    @SuppressWarnings("oracle.jdeveloper.java.unused-parameter")
    protected void initDesignTimeAttrs(List<NodeCacheInfo> DesignTimeAttrsCache) {
        // Empty implementation
    }

    /**
     * Gets access to the current design time attributes owner cache collection.
     * Returns the collection of design time attributes node owners cache
     */
    protected Collection<NodeCacheInfo> getDesignTimeAttrsCache() {
        return (_dtAttrOwners != null ? _dtAttrOwners.values() : null);
    }

    /**
     * Hook for updating the design time attributes cache after a model change.
     * Currently performs no update.
     * @param event The XML model change event that triggered this event
     */
    protected void updateDesignTimeAttrsCache(XmlModelEvent event) {
        // The event is ignored when no design time attributes are set; otherwise nothing is
        // updated either.
        if (_dtAttributes.isEmpty())
            return;
    }

    /**
     * Updates the cached path of the passed in node, if it is cached, and of all its descendants.
     *
     * @param node the node from which to start the pre-order walk
     */
    protected void updateDesignTimeAttrsCache(Node node)
    {
        // Pre-order walk: the node's cached path is refreshed before those of its descendants,
        // using plain DOM child links.
        NodeCacheInfo ci = _dtAttrOwners.get(node);
        if(ci != null)
            NodeCacheInfo.updateNodePath(ci, node);        
        for (Node ch = node.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
            updateDesignTimeAttrsCache(ch);
        }       
    }


    /**
     * Rebuilds the design time attributes from the cached owner nodes, then rebuilds
     * the owner cache from the resulting attributes.
     */
    protected void rebuildDesignTimeAttrsFromOwners()
    {
        if (_dtAttrOwners == null || _dtAttrOwners.size() == 0)
            return;

        //  1. Build required loadable collection
        loadDesignTimeAttrs(new ArrayList<NodeCacheInfo>(_dtAttrOwners.values()), /* updateOwners */ false);
        //  2. Rebuild cached owners
        _dtAttrOwners.clear();
        for (Node node : _dtAttributes.keySet()) {
            _updateOwnerCacheInfo(node, _dtAttributes.get(node));
        }
    }

    /*
     * This is a private helper method, common for calls to setDesignTimeAttrs.
     * Internal use only.
     * @return The common parent of all nodes that had their design time attributes changed.
     */
    private Node _setDesignTimeAttrs(Map<Node, Map<String, String>> dtAttributesMap, boolean updateOwners) {
        Node changeRoot = null;
        for (Map.Entry<Node, Map<String, String>> entry : dtAttributesMap.entrySet()) {
            Node viewNode = entry.getKey();
            Map<String, String> dtAttributeMap = entry.getValue();
            Map<String, String> nodeDtAttributes = _dtAttributes.get(viewNode);
            // For a node seen for the first time, the whole input map is copied, including null or
            // empty values. For a known node, a null or empty value removes that name instead of
            // storing it.
            if (nodeDtAttributes == null) {
                // create new Map for viewNode attrs
                _dtAttributes.put(viewNode, new HashMap<String, String>(dtAttributeMap));
                nodeDtAttributes = _dtAttributes.get(viewNode);
                // changeRoot grows to the lowest common ancestor of every changed node. For
                // example, changes on two sibling cells report their shared row.
                changeRoot = (changeRoot == null ? viewNode : DomUtils.lowestCommonAncestor(changeRoot, viewNode));
            }
            else {
                for (Map.Entry<String, String> attrEntry : dtAttributeMap.entrySet()) {
                    String attrName = attrEntry.getKey();
                    String value = attrEntry.getValue();
                    if (value != null && value.length() > 0) {
                        String oldValue = nodeDtAttributes.put(attrName, value);
                        if (ModelUtil.areDifferent(value, oldValue)) {
                            changeRoot = (changeRoot == null ? viewNode :
                                          DomUtils.lowestCommonAncestor(changeRoot, viewNode));
                        }
                    }
                    else {
                        boolean removed = (nodeDtAttributes.remove(attrName) != null);
                        if (removed) {
                            changeRoot = (changeRoot == null ? viewNode :
                                          DomUtils.lowestCommonAncestor(changeRoot, viewNode));
                        }
                    }
                }
            }
            // Owner caching is skipped when loading from the owner cache itself, so
            // rebuildDesignTimeAttrsFromOwners can rebuild it afterwards from resolved nodes.
            if (updateOwners) {
                _updateOwnerCacheInfo(viewNode, nodeDtAttributes);
            }
        }
        return changeRoot;
    }

    /**
     * This is an internal helper method to update cached (owner node) info about design time attributes.
     * @param node The node for which we check the design time attrs
     * @param dtAttrsMap The map of design time attributes
     */
    private void _updateOwnerCacheInfo(Node node, Map<String, String> dtAttrsMap)
    {
        boolean added = false;
        List<AttrCacheInfo> attrs = new LinkedList<AttrCacheInfo>();
        if (dtAttrsMap != null) {
            for (Map.Entry<String, String> attrEntry : dtAttrsMap.entrySet()) {
                String attrName = attrEntry.getKey();
                String value = attrEntry.getValue();
                attrs.add(AttrCacheInfo.createAttrCacheInfo(attrName, value));
                added = true;
            }
        }
        // A node with no attributes left is removed from the owner cache, so the cache only holds
        // nodes that actually carry attributes.
        if (added) {
            NodeCacheInfo ndc = NodeCacheInfo.createNodeCacheInfo(node);
            ndc.setAttrCacheInfo(attrs);
            _dtAttrOwners.put(node, ndc);
        } else {
            _dtAttrOwners.remove(node);
            return;
        }
    }

    /**
     * The method returns a non-live collection of attributes associated with the specified Node.
     * Return empty list if no associated design time attributes exists.
     * @param node the node from which we want the design time attributes
     * @return the design time attributes associated with view Node, empty list if none set.
     */
    private List<Attr> createAttributes(Node node, Map<String, String> nodeDtAttributes) {
        List<Attr> attributes = new LinkedList<Attr>();
        for (Map.Entry<String, String> attrEntry : nodeDtAttributes.entrySet()) {
            String attrName = attrEntry.getKey();
            String value = attrEntry.getValue();
            if (value != null && value.length() > 0) {
                Attr attr = node.getOwnerDocument().createAttributeNS(null /* nspace */, attrName);
                attr.setNodeValue(value);
                attributes.add(attr);
            }
        }
        return attributes;
    }

    protected void loadDesignTimeAttrs(List<NodeCacheInfo> ncil, boolean updateOwners) {
        acquireReadLock();
        try {
            Document doc = getDocument();
            Map<Node,Map<String,String>> n2a = new HashMap<Node,Map<String,String>>();
            for (Iterator<NodeCacheInfo> itnc = ncil.iterator(); itnc.hasNext(); ) {
                NodeCacheInfo nci = itnc.next();
                // Cache entries whose node no longer resolves in the current document are dropped
                // silently.
                Node node = NodeCacheInfo.resolveNodeCacheInfo(nci, doc);
                if(node != null) {
                    HashMap<String,String> amap = new HashMap<String,String>(1);
                    for (Iterator<AttrCacheInfo> it = nci.getAttrCacheInfo().iterator(); it.hasNext(); ) {
                        AttrCacheInfo ainfo = it.next();
                        amap.put(ainfo.getLocalName(),ainfo.getValue());
                    }
                    n2a.put(node,amap);
                }
            }
            // RESET DESIGN TIME CACHES
            resetAllDesignTimeAttrs();
            _setDesignTimeAttrs(n2a, updateOwners);
        }
        finally {
            releaseReadLock();
        }
    }


    /**
     * Sets the design time issues for this view.
     * Property change event is produced along with this setting.
     */
    public void setDesignTimeIssues(List<Issue> designTimeIssues) {
        List<Issue> oldDesignTimeIssues = _dtIssues;
        // designTimeIssues must not be null, because it is wrapped and then checked with isEmpty.
        // An event fires unless the issues go from none or empty to empty.
        _dtIssues = Collections.unmodifiableList(designTimeIssues);
        if (((oldDesignTimeIssues == null || oldDesignTimeIssues.isEmpty()) && designTimeIssues.isEmpty())) {
            // old was not there and current is empty, no event
            return;
        }
        firePropertyChange(new PropertyChangeEvent(this, DT_ISSUES_PROPERTY, oldDesignTimeIssues, designTimeIssues));
    }

    /**
     * Returns the design time issues associated with this view, null if none.
     * Issues are typically design time issues associated to the current document
     * being design by this editor part. For this reason we're storing a list
     * of issues on "this" view only.
     */
    public List<Issue> getDesignTimeIssues() {
        return _dtIssues;
    }

    private boolean containsSingleTextNode(Collection nodes) {
        if (null != nodes && 1 == nodes.size()) {
            // A null element or any non-text node makes this false; only exactly one text node
            // counts.
            Node node = (Node)nodes.iterator().next();
            return (null != node && node.getNodeType() == Node.TEXT_NODE);
        }
        return false;
    }

    /**
     * Returns the text selected in the layout, or null if none.
     */
    private String getStringSelectedInLayout() {
        LayoutXmlViewContext layoutContext = getViewContext();
        // Text is read only from a created GUI whose view document is up to date, and an empty
        // selection is reported as null.
        if (layoutContext.isGuiCreated()) {
            XmlGuiEditor editor = layoutContext.getGui();
            if (null != editor.getViewDocument() && editor.getViewDocument().isUpToDate()) {
                ONode viewRoot = editor.getViewManager().getShownContent();
                if (null != viewRoot) {
                    String selectedString =
                            collectSelectedText(editor.getViewSelectionResolver(), editor.getViewDocument(), viewRoot);
                    if (null != selectedString && selectedString.length() > 0) {
                        return selectedString;
                    }
                }
            }
        }
        return null;
    }

    private JMenuItem _generateSelectContainerMenu(DomPosition position) {
        Action selectContainer = getAction("select-container"); // NOT L10N
        if (null != selectContainer && selectContainer.isEnabled()) {
            JMenuItem menu = new JMenuItem(selectContainer);

            // The menu item is placed in the context-menu section just before the insertion
            // section.
            menu.putClientProperty("XmlContext.CONTEXT_SECTION_ID_ACTION_PROPERTY",
                                   new Float(MenuConstants.decrement(XmlController.SECTION_INSERTION_CTXT_MENU)));
            return menu;
        }

        return null;
    }

    private boolean isNotZoomedSubNode(ONode nodeToShow, OViewDocument doc) {
        // The shown node counts as "not zoomed" only when sub node info exists, is not zoomed in,
        // and the shown node is one of the view nodes mapped from the source sub node, either a
        // single node or a member of a list.
        if (getSubNodeInfo() != null) {
            if (getSubNodeInfo().isZoomedIn())
                return false;
            
            Node subNode = getSubNodeInfo().getSubNode();
            Object nds = doc.getViewNodesFromSourceNode(subNode);
          if (nds != null
                && ((nds instanceof ONode && nds == nodeToShow)
                    || (nds instanceof List && ((List)nds).contains(nodeToShow)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "LayoutXmlView for " + getViewContext().getURL(); // NOT L10N
    }


    //
    // DATA MEMBERS
    //

    private DeleteAction _deleteAction;
    private DeleteReverseAction _deleteReverseAction;
    private SelectAllAction _selectAllAction;
    private SelectContainerAction _selectContainerAction;
    private RefreshAction _refreshAction;
    
    private AugmentDropLocationTraversal m_AugmentDropLocationTraversal;
    /**
     * A Map of Maps for storing Design Only style settings of JSF elements.
     * The values are stored in terms of maps like {style_prop : style_value?}
     */
    private Map<Node, Map<String, String>> _dtAttributes;
    private Map<Node, NodeCacheInfo> _dtAttrOwners;
    private List<Issue> _dtIssues;

    private LayoutXmlViewContext _viewContext;

    /**
     * A collection of property change listeners that will be notified whenever a Property
     * change event occurs.
     */
    @SuppressWarnings("oracle.jdeveloper.java.field-non-serializable")
    private PropertyChangeSupport _layoutViewPropertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * View document sync task from the last event. 
     */
    private ViewDocumentSyncTask _viewDocumentSyncTask;
    
    /**
     * View document sync task disabled. This is being set to true as soon as 
     * we receive more than one view doc sync task to apply to the model in one
     * delivered model event. See transformModelEventHook.
     */
    private boolean _viewDocumentSyncTaskDisabled;

    /**
     * Reference to SubNodeInfo object. 
     */
    private SubNodeInfo _subNodeInfo;

    /**
     * SubNodeInfoProcessor instance used to process/deProcess SubNodeInfo on document.
     */
    private SubNodeInfoProcessor _subNodeInfoProcessor;

    /**
     * The set of sub node info de processors implemented by the view that extends this class..
     */
    @SuppressWarnings("oracle.jdeveloper.java.field-non-serializable")
    private ArrayList _subNodeInfoDeProcessors;

    /**
     * A copy-on-write set lets the providers be iterated while others register; duplicate
     * providers are kept only once.
     */
    private final Set<ContextualActionProvider> _viewContextualActionProviders =
        new CopyOnWriteArraySet<ContextualActionProvider>();


    /**
     * Collects the selected text of the text nodes under the given node and returns it in a String.
     * All attributes are ignored.
     */
    public static String collectSelectedText(final ViewSelectionResolver viewSelectionResolver, ODocument document,
                                             ONode node) {
        FastStringBuffer buffer = new FastStringBuffer(128);
        collectText(viewSelectionResolver, document, node, buffer);
        return buffer.toString();
    }

    private static void collectText(ViewSelectionResolver viewSelectionResolver, ODocument document, ONode node,
                                    FastStringBuffer buffer) {
        if (null == document || null == node) {
            return;
        }
        //page Layout DOM view text visitor
        NodeIterator textIter =
            document.createNodeIterator(node, new NodeFilter() {

                @Override
                public short acceptNode(ONode node) {
                    // Only nodes with content type 2 are collected by this iterator; every other
                    // node gets 2.
                    if (2 == node.getOContentType()) {
                        return 1;
                    }
                    return 2;
                }
            });
        for (ONode textNode = textIter.nextNode(); textNode != null;
                textNode = textIter.nextNode()) {
            OTextContent currentTextNode = (OTextContent)textNode;
            if (viewSelectionResolver.isContentFullySelected(currentTextNode)) {
                Segment segment = currentTextNode.getCharSegment();
                buffer.append(segment.array, segment.offset, segment.count);
            }
            else {
                NumberRange selectedRange = viewSelectionResolver.getSelection(currentTextNode);
                if (null != selectedRange) {
                    int size = currentTextNode.getTextLength();
                    // clamp the selected range to the text bounds
                    int start = Math.max(0, selectedRange.start);
                    int end = Math.min(size, selectedRange.end);
                    assert start <= end;
                    Segment segment = currentTextNode.getCharSegment();
                    buffer.append(segment.array, segment.offset + start, end - start);
                }

            }
        }
        // The iterator is detached once the walk is finished.
        textIter.detach();
    }

    /*
     * Internal method that performs the de-Processing of SubNodeInfo from inside all NAPI de-processors.
     * @return true if the subnodeInfo has been de processed by one of the plugged SubNodeInfoDeProcessor.
     */
    private boolean _deProcessSubNodeInfo(ONode subNode) {
        if (_subNodeInfoDeProcessors != null) {
            // Let's go thru all the de-processors and ask each of them to de process
            // the sub node info.
            for (Iterator iter = _subNodeInfoDeProcessors.listIterator(); iter.hasNext(); ) {
                SubNodeInfoDeProcessor dProcessor = (SubNodeInfoDeProcessor)iter.next();
                // true if any of the processors has de processed node info.
                // Note: SubNodeInfoDeProcessor must use the subNode passed in to deProcess
                //       not the _mSubNode retrieved from this Processor class. The subNode version
                //       for this processor might be different than the one passed in.
                if (dProcessor.deProcessSubNodeInfo(subNode)) {
                    return true;
                }
            }
        }
        return false;
    }
    /*
     * This inner class represent a unique entry point for processing of SubNodeInfo.
     * Its behaviour is changing based on set hints that might be applied wrt current processed sub
     * nodes. E.g. : zoomed in JSF Node will get a class name hint, not a display one, while no
     * zoom -in will get a display hint, no more class hint. However the behaviour (process, deProcess, etc.)
     * stays the same.
     */
    private final class SubNodeInfoProcessor {
        private ONode _mSubNode;
        private String _mClassHint;
        private String _mDisplayHint;
        private String _mOldDisplayHint;

        /**
         * Set the current subNode to be processed with hints that might had been set.
         * Note that this method will not trigger processing on document.
         */
        public void setSubNode(ONode subNode) {
            _mSubNode = subNode;
        }

        /**
         * Set class hint that will be added to the current processed sub node.
         */
        public void setClassHint(String classHint) {
            _mClassHint = classHint;
        }

        /**
         * Set display hint that will be added to the display property of the current
         * processed sub node.
         */
        public void setDisplayHint(String displayHint) {
            _mDisplayHint = displayHint;
        }

        /**
         * Apply all sub node info to the current sub node.
         */
        public void processSubNodeInfo(ONode node) {
            // Processing only applies to the node most recently passed to setSubNode.
            if (node != _mSubNode || node == null)
              return;
                // first let's add the CSS class hint if specified
                if (_mClassHint != null) {
                    oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.addNodeClass(_mSubNode, _mClassHint);
                }

                // Now let's set the display hint that might force visible JSF nodes on
                // layout
                String curDisp = oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.getNodeInlineCSSProperty(_mSubNode, "display");
                // Note that here we care about display=none only
                if (curDisp != null && "none".equals(curDisp)) {
                    _mOldDisplayHint = curDisp;
                    oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.setNodeInlineCSSProperty(_mSubNode, "display", _mDisplayHint);
                }

        }

        /**
         * DeProcess the sub node info previously processed set on current sub node.
         */
        public void deProcessSubNodeInfo() {
            // A sub node no longer attached to a document is left alone. Plugged de-processors are
            // asked first, and the saved display value is restored only if none of them handled
            // the node.
            if (_mSubNode != null && _mSubNode.getDocument() != null) {
                // first let's give the sub node info DeProcessor a chance to de Process
                // sub info. If no sub node info de processor handled the process and we 
                // still have som info regarding old processing then we need to revert
                // known changes
                boolean handled = _deProcessSubNodeInfo(_mSubNode);
                // if no de processor took in the job, we still need to fix things by ourself
                if (!handled) {
                    if (_mOldDisplayHint != null) {
                        // fix css handling
                        if (_mOldDisplayHint.trim().length() > 0)
                            oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.setNodeInlineCSSProperty(_mSubNode, "display", _mOldDisplayHint);
                        else
                            oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.removeInlineCSSProperty(_mSubNode, "display");
                    }
                }                
                _mOldDisplayHint = null;                
            }            
            // The class hint is always cleared, while the saved display value is cleared only for
            // a node that is still attached.
            _mClassHint = null;
        }
    }
    /**
     * A controller may choose to implement this interface in order to control how the processed 
     * SubNodeInfo are about to be de processed.
     */
    public interface SubNodeInfoDeProcessor {
        /**
         * De processes the sub node info for given sub node.
         * @param subNode the current sub node on which we de process sub node info
         * @return true if we've de processed the info
         */
        public boolean deProcessSubNodeInfo(ONode subNode);
    }
}
