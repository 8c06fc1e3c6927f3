/*
 * Keeps a tree of proxy view nodes that mirrors the DOM of the layout context's XML view, plus a
 * map from each source node to the single view node or ordered list of view nodes that stand for
 * it. A full rebuild clears the tree and the map, maps the source document to this document, walks
 * the source depth-first inserting proxies at positions derived from already placed siblings, and
 * finally moves nodes found between template editable-region comments under the begin comment's
 * view node. Model events arrive through an inner listener. While the reference-counted activation
 * is held they trigger a rebuild or attribute and text events; otherwise they only mark the
 * document out of date. Loads and edits hold the XML view's read lock, and state changes are
 * published as "active", "rebuilding" and "upToDate" property changes.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.model.content.dom.GenericDocument;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;
import oracle.jdevimpl.webapp.model.css.html.HtmlDocumentStylesManager;
import oracle.jdevimpl.webapp.model.events.AttributeEvent;
import oracle.jdevimpl.webapp.model.events.OAttributeEvent;
import oracle.jdevimpl.webapp.model.events.OTextEvent;
import oracle.jdevimpl.webapp.model.events.TextEvent;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.model.xml.DomCommentFilter;
import oracle.jdevimpl.webapp.template.TemplateUtils;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.DocumentUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class DomProxyViewDocument extends GenericDocument
  implements OViewDocument {
  /**
   * The layout context supplies the XML view whose document, tree traversal, read lock and base
   * model every operation here uses; it is also the fallback for URLs and the source of resource
   * producers and the grammar resolver.
   */
  private LayoutXmlViewContext _mViewContext;
  /**
   * Consulted first for each model event; when it reports the event as synced, no other handling
   * runs for that event.
   */
  private ViewDocumentSyncTasksManager _mViewDocumentSyncTasksManager = new ViewDocumentSyncTasksManager();
  private PropertyChangeSupport m_PropertyChangeSupport;
  /**
   * Values are either a single ONode or a List<ONode> of the view nodes created for that source
   * node, in view order; during a rebuild the source document maps to this document. Every reader
   * tests both shapes with instanceof.
   */
  private final HashMap<Node, Object> m_SourceNodeToViewNodesMap = new HashMap<Node, Object>();
  private HtmlDocumentStylesManager m_HtmlDocumentStylesManager;
  private boolean jspVE = true;
  /**
   * True from preRebuildTree until postRebuildTree; while set, getViewNodesFromSourceNode does not
   * prune stale mappings.
   */
  private boolean m_Rebuilding;
  /**
   * Number of activate calls not yet matched by deactivate; the document counts as active while
   * this is above zero.
   */
  private int m_ActiveCount = 0;
  private XmlModelListenerImpl _mXmlModelListener = null;
  /**
   * Starts true, so a document that has never been activated reports itself out of date; cleared
   * on each activation and set again by invalidateViewDocument.
   */
  protected boolean _mViewChangedWhileDisabled = true;

  /**
   * Last value fired for each property name, used as the old value of the next change event. It is
   * seeded with FALSE for "active", "rebuilding" and "upToDate", so the first TRUE fired for each
   * is a real change.
   */
  protected Map<String, Boolean> m_PropertyMap = new HashMap<String, Boolean>();

  /**
   * The base document takes its namespace from the XML view's current document. The listener is
   * registered only when an editor GUI is given; its attached flag, set by the listener callback,
   * is what dispose checks later.
   */
  public DomProxyViewDocument(LayoutXmlViewContext context, XmlGui editorGui) {
    super(context.getXmlView().getDocument().getNamespaceURI());
    _mViewContext = context;
    _mXmlModelListener = new XmlModelListenerImpl();
    if (editorGui != null)
      editorGui.addModelListener(_mXmlModelListener);
    m_PropertyChangeSupport = new PropertyChangeSupport(this);
    // Initially inactive
    m_PropertyMap.put("active", Boolean.FALSE);
    // Initially not rebuilding
    m_PropertyMap.put("rebuilding", Boolean.FALSE);

    m_PropertyMap.put("upToDate", Boolean.FALSE);
  }

  /**
   * Removes the listener from the context's GUI only when the listener reported being attached and
   * a GUI exists, then empties the source-to-view map; the view tree itself is left as it is.
   */
  public void dispose() {
    if (_mXmlModelListener.attached) {
      XmlGui gui = _mViewContext.getGui(false);

      if (gui != null)
        gui.removeModelListener(_mXmlModelListener);
    }
    m_SourceNodeToViewNodesMap.clear();
  }

  public void addPropertyChangeListener(PropertyChangeListener pcl) {
    m_PropertyChangeSupport.addPropertyChangeListener(pcl);
  }

  public void removePropertyChangeListener(PropertyChangeListener pcl) {
    m_PropertyChangeSupport.removePropertyChangeListener(pcl);
  }

  /**
   * Records newValue before firing so the next call sees it as the old value.
   * PropertyChangeSupport sends nothing when old and new are equal and non-null, so repeating the
   * same value is silent.
   */
  protected void firePropertyChange(String name, Boolean newValue) {
    Boolean oldValue = m_PropertyMap.get(name);
    m_PropertyMap.put(name, newValue);
    m_PropertyChangeSupport.firePropertyChange(name, oldValue, newValue);
  }

  public final void rebuild() {
    rebuild(false);
  }

  /**
   * Opens a load only when no load or edit is already open, so a rebuild inside a running
   * transaction joins it instead of nesting. With rebuildContext true the "refresh-rebuild-load"
   * property is set for the duration of that load and reset afterwards; rebuildImpl in this class
   * does not read the flag.
   */
  public final void rebuild(boolean rebuildContext) {
    boolean alreadyInTxn = isLoading() || isEditOpen();
    if (!alreadyInTxn) {
      if (rebuildContext)
        getProperties().setProperty("refresh-rebuild-load", Boolean.TRUE);
      loadBegin();
    }
    try {
      rebuildImpl(rebuildContext);
    } finally {
      if (!alreadyInTxn) {
        loadEnd();
        if (rebuildContext)
          getProperties().setProperty("refresh-rebuild-load", Boolean.FALSE);
      }
    }
  }

  // Protect this document from being modified while view is changing
  public void loadBegin() {
    // The lock is taken before the base load starts. If super.loadBegin throws, the finally block
    // releases it again, so a failed start leaves no lock held and loadEnd is only needed after a
    // successful start.
    boolean loadStarted = false;
    acquireLock();
    try {
      super.loadBegin();
      loadStarted = true;
    } finally {
      if (!loadStarted)
        releaseLock();
    }
  }

  /**
   * Releases the lock even when the base loadEnd throws, keeping each lock taken in loadBegin
   * matched by exactly one release.
   */
  public void loadEnd() {
    try {
      super.loadEnd();
    } finally {
      // Tightly pair with loadBegin()
      releaseLock();
    }
  }

  /**
   * The order is the mirror of endEdit: the base edit opens first and the lock is taken last, so a
   * failure in super.beginEdit takes no lock; endEdit releases the lock before closing the base
   * edit.
   */
  public void beginEdit(String editDescription) {
    super.beginEdit(editDescription);
    // Protect this document from being modified while view is changing
    acquireLock();
  }

  public void endEdit() {
    // Tightly pair with beginEdit()
    releaseLock();
    super.endEdit();
  }

  /**
   * Edits cannot be rolled back here; every edit opened with beginEdit has to be closed with
   * endEdit for the read lock to be released.
   */
  public void cancelEdit() throws IllegalStateException {
    throw new UnsupportedOperationException();
  }

  /**
   * Both lock methods use the XML view's read lock, so a writer cannot change the source DOM while
   * this view is loading or editing.
   */
  protected void acquireLock() {
    getContext().getXmlView().acquireReadLock();
  }

  protected void releaseLock() {
    getContext().getXmlView().releaseReadLock();
  }

  protected boolean isXmlViewInTransaction() {
    return getContext().getXmlView().getBaseModel().isInTransaction();
  }

  /**
   * The ONode-keyed mapping methods all throw; mappings are keyed by source DOM Node through the
   * overloads below.
   */
  public void mapSourceNodeToViewNodes(ONode sourceNode, List<ONode> viewNode) {
    throw new UnsupportedOperationException("ONode to viewNode mapping not supported");
  }

  public void mapSourceNodeToViewNode(ONode sourceNode, ONode viewNode) {
    throw new UnsupportedOperationException("ONode to viewNode mapping not supported");
  }

  public void removeMapSourceNodeToViewNode(ONode sourceNode) {
    throw new UnsupportedOperationException("ONode to viewNode mapping not supported");
  }

  @Deprecated
  public Object getViewNodesFromSourceNode(ONode sourceNode) {
    throw new UnsupportedOperationException("ONode to viewNode mapping not supported");
  }

  /**
   * Replaces any existing entry, including a list, with the single view node.
   */
  public void mapSourceNodeToViewNode(Node sourceNode, ONode viewNode) {
    m_SourceNodeToViewNodesMap.put(sourceNode, viewNode);
  }

  /**
   * An empty list removes the entry instead of being stored, so this path never leaves an empty
   * list in the map.
   */
  public void mapSourceNodeToViewNodes(Node sourceNode, List<ONode> viewNodes) {
    if (viewNodes.isEmpty()) {
      removeMapSourceNodeToViewNode(sourceNode);
    } else {
      m_SourceNodeToViewNodesMap.put(sourceNode, viewNodes);
    }
  }

  public void removeMapSourceNodeToViewNode(Node sourceNode) {
    m_SourceNodeToViewNodesMap.remove(sourceNode);
  }

  /**
   * Returns the stored ONode or list, or null when unmapped; a null key also yields null from the
   * HashMap. A single ONode is dropped when it no longer belongs to this document; a list keeps
   * only nodes that belong to this document and still report this key as their source node. For
   * example a list [a, b] where b now belongs to another document is replaced by [a]; if nothing
   * is left the entry is removed and null returned.
   */
  public Object getViewNodesFromSourceNode(Node sourceNode) {
    Object mappedObject = m_SourceNodeToViewNodesMap.get(sourceNode);

    // Stale mappings are only cleaned up outside of a load, edit or rebuild.
    if (!isLoading() && !isEditOpen() && !m_Rebuilding) {

      if (mappedObject instanceof ONode) {
        ONode viewNode = (ONode)mappedObject;

        if (viewNode.getDocument() != this) {
          // Stale ONode; remove the map entry
          removeMapSourceNodeToViewNode(sourceNode);
          mappedObject = null;
        }
      }
      else if (mappedObject instanceof List) {
        // Check for any stale ONodes

        List<ONode> viewNodes = (List<ONode>)mappedObject;
        boolean removeStaleNodes = false;

        // This first pass only detects staleness, so a list whose nodes are all valid is returned
        // untouched without building a copy.
        for (ONode viewNode : viewNodes) {
          if (viewNode.getDocument() != this) {
            removeStaleNodes = true;
          } else {
            if (viewNode.getSourceNode() != sourceNode) {
              removeStaleNodes = true;
            }
          }
        }

        if (removeStaleNodes) {
          // Rebuild the list of viewNodes, keeping only the valid ones
          List<ONode> newMap = new LinkedList<ONode>();

          for (ONode viewNode : viewNodes) {
            if (viewNode.getDocument() == this &&
              viewNode.getSourceNode() == sourceNode) {
              newMap.add(viewNode);
            }
          }

          if (newMap.isEmpty()) {
            // No ONodes left, so just remove the map entry.
            removeMapSourceNodeToViewNode(sourceNode);
            mappedObject = null;
          } else {
            // Replace the old map entry with the map for the revalidated
            // ONodes
            mapSourceNodeToViewNodes(sourceNode, newMap);
            mappedObject = newMap;
          }
        }
      }
    }
    return mappedObject;
  }

  public String getContentNamespace() {
    return (getContentInfo().getNamespaceUri() != null ? getContentInfo().getNamespaceUri() :
            null);
  }

  public void setContentNamespace(String contentNamespaceUri) {
    setDocumentNamespace(contentNamespaceUri);
  }

  /**
   * Prefers the URL set on the document and falls back to the layout context's URL when none is
   * set; getBaseURL follows the same rule.
   */
  public URL getURL() {
    return (super.getURL() != null ? super.getURL() : _mViewContext.getURL());
  }

  public URL getBaseURL() {
    return (super.getBaseURL() != null ? super.getBaseURL() : _mViewContext.getBaseURL());
  }

  public ResourceProducer getResourceProducer(String resourcePath) {
    return (_mViewContext.getResourceProducer(resourcePath));
  }

  public GrammarResolver getGrammarResolver() {
    return (_mViewContext.getXmlContext().getGrammarResolver());
  }

  /**
   * Grammar resolution always comes from the context's XML context, so setting a resolver on this
   * proxy is rejected.
   */
  public void setGrammarResolver(GrammarResolver gp) {
    throw new UnsupportedOperationException("Can not set grammar resolver on the proxy model.");
  }

  public final void activate() {
    activate(false);
  }

  /**
   * Only the step from zero to one outstanding activation runs handleActivated; nested activate
   * calls just raise the count. With rebuildOnActivation true that first activation also rebuilds
   * the tree.
   */
  public final void activate(boolean rebuildOnActivation) {
    boolean wasActive = isActive();

    m_ActiveCount++;

    if (!wasActive && isActive()) {
      handleActivated(rebuildOnActivation);
    }
  }

  /**
   * isActive is checked again after the optional rebuild, because the rebuild fires "rebuilding"
   * changes to listeners; postActivated runs only if the count is still above zero.
   */
  protected void handleActivated(boolean rebuildOnActivation) {
    if (rebuildOnActivation)
      rebuild(false);

    if (isActive())
      postActivated();
  }

  /**
   * Because the document is active, isUpToDate returns true here, so listeners receive "upToDate"
   * TRUE right after "active" TRUE.
   */
  protected void postActivated() {
    // Reset the out-of-date flag on activation.
    _mViewChangedWhileDisabled = false;
    firePropertyChange("active", Boolean.TRUE);
    firePropertyChange("upToDate", isUpToDate());
  }

  /**
   * Each call must match an earlier activate; the assertion catches an unmatched call when
   * assertions are enabled. Only the drop from one to zero fires the inactive notification, and
   * "upToDate" is not fired here; it changes later only if a relevant change arrives while
   * inactive.
   */
  public final void deactivate() {
    assert m_ActiveCount > 0;
    boolean wasActive = isActive();

    m_ActiveCount--;

    if (wasActive && !isActive())
      handleDeactivated();
  }

  protected void handleDeactivated() {
    if (!isActive())
      postDectivated();
  }

  protected void postDectivated() {
    firePropertyChange("active", Boolean.FALSE);
  }

  public boolean isActive() {
    return m_ActiveCount > 0;
  }

  public boolean viewChangedWhileInactive() {
    return _mViewChangedWhileDisabled;
  }

  /*
   * Marks the view as changed while inactive and notifies listeners
   * that the document is no longer up to date.
   */
  public void invalidateViewDocument() {
    // The flag is set once per inactive period, so a series of relevant changes fires "upToDate"
    // only for the first one; the next activation clears it again.
    if (!_mViewChangedWhileDisabled) {
      _mViewChangedWhileDisabled = true;
      firePropertyChange("upToDate", isUpToDate());
    }
  }

  /**
   * An active document is treated as current because it handles model events as they arrive. An
   * inactive one is current only if no relevant change was recorded since its last activation, and
   * one never activated is not current because the flag starts true.
   */
  public boolean isUpToDate() {
    if (isActive())
      return true;

    return !viewChangedWhileInactive();
  }

  public LayoutXmlViewContext getContext() {
    return (_mViewContext);
  }

  protected TreeTraversal getTreeTraversal() {
    return (getContext().getXmlView().getTreeTraversal());
  }

  public String getContentType() {
    return ("text/html");
  }

  /**
   * The styles manager is created on first request and the same instance is returned afterwards.
   */
  public DocumentStylesManager getStylesManager() {
    if (m_HtmlDocumentStylesManager == null)
      m_HtmlDocumentStylesManager = new HtmlDocumentStylesManager(this);
    return (m_HtmlDocumentStylesManager);
  }

  @Deprecated
  public ONode getSource() {
    throw new UnsupportedOperationException("Can not call getSource(). Call getSourceNode().");
  }

  /**
   * The document is read under the XML view's read lock, and the lock is released in finally even
   * if the lookup throws.
   */
  public Node getSourceNode() {
    _mViewContext.getXmlView().acquireReadLock();

    try {
      // We need to get the Document anew from the xml
      // view in order to have a live node.
      return (_mViewContext.getXmlView().getDocument());
    } finally {
      _mViewContext.getXmlView().releaseReadLock();
    }
  }
  /*
   * Returns the Document (DOM Level 2) of a foreign xml tree.
   *
   * @return Default implementation returns the document obtained from getSourceNode().
   */
  public Node getForeignSourceDomNode() {
    return (getSourceNode());
  }

  /**
   * Maps an index among the source parent's children to an insertion index among viewParent's
   * children. If the source child at that index has view nodes under viewParent, their position is
   * returned; otherwise the nearest earlier source sibling with view nodes there gives its
   * position plus one, and 0 when none has. For example, if that child is not placed yet and its
   * previous sibling maps to three view nodes starting at view index 4, the inner lookup gives 6
   * and the result is 7.
   */
  protected int getViewIndex(ONode viewParent, int sourceIndex) {
    Node sourceParent = viewParent.getSourceNode();

    if (sourceIndex >= XmlDomUtils.getChildCount(sourceParent)) {
      // Index is past the source parent's children; no view index.
      return (-1);
    }

    Node sourceNode = DomUtils.getChildAtIndex(getTreeTraversal(), sourceParent, sourceIndex);

    if (sourceNode != null) {
      int viewIndex = getViewIndex(viewParent, sourceNode);

      if (viewIndex != -1)
        return (viewIndex);

      // When the node at that index has no view node under viewParent yet, as right after
      // insertAChildAt mapped it, the search moves to earlier siblings, which are already placed
      // because children are inserted in source order.
      Node prevNode = sourceNode.getPreviousSibling();

      while (prevNode != null) {
        viewIndex = getViewIndex(viewParent, prevNode);

        if (viewIndex != -1)
          return (viewIndex + 1);

        prevNode = prevNode.getPreviousSibling();
      }
    }
    return (0);
  }

  /**
   * For a single view node this is its own index under viewParent; for a list it is the index of
   * the last node, computed as the first node's index plus the list size minus one, which assumes
   * the list sits contiguously under viewParent. Returns -1 when the node is unmapped, the list is
   * empty, or the node is not under viewParent.
   */
  private int getViewIndex(ONode viewParent, Node sourceNode) {
    Object views = getViewNodesFromSourceNode(sourceNode);

    if (views instanceof ONode) {
      ONode viewNode = (ONode)views;
      int viewIndex = viewParent.indexOf(viewNode);

      if (viewIndex != -1)
        return (viewIndex);
    } else if (views instanceof List) {
      List viewNodes = (List)views;

      if (viewNodes.size() > 0) {
        ONode firstViewNode = (ONode)viewNodes.get(0);
        int viewIndex = viewParent.indexOf(firstViewNode);

        if (viewIndex != -1) {
          return (viewIndex + viewNodes.size() - 1);
        }
      }
    }
    return (-1);
  }


  /**
   * When the parent source maps to a list, the last node that may have children is chosen,
   * defaulting to the list's last node if none can. For example with [element, text] the text
   * cannot hold children, so the element becomes the view parent.
   */
  protected ONode getViewParent(Object viewParentObject, Node parentSource, int sourceParentIndex) {
    ONode viewParent = null;

    if (viewParentObject instanceof ONode)
      viewParent = (ONode)viewParentObject;
    else { // We slightly assume that this is a list at this point

      List viewParentList = (List)viewParentObject;
      viewParent = (ONode)viewParentList.get(viewParentList.size() - 1);

      if (!viewParent.mayHaveChildren()) {
        // Long shot - we could be an odd combination of
        // text and elements. Hunting for the last child
        // that may have children.
        for (int i = viewParentList.size() - 2; i >= 0; i--) {
          ONode n = (ONode)viewParentList.get(i);
          if (n.mayHaveChildren()) {
            viewParent = n;
            break;
          }
        }
      }
    }

    return viewParent;
  }

  /**
   * Inserts the child's view node or nodes under the parent's view node at the position derived
   * from sourceParentIndex. When the chosen parent cannot hold children nothing is inserted but
   * the mapping for sourceNode is kept; when no view index is found the mapping is dropped, so the
   * source node ends up with no view.
   */
  protected void parent(Node sourceNode,
    Object viewParentObject,
    Object viewChildObject,
    int sourceParentIndex) {

    if (viewParentObject == null)
      throw new IllegalArgumentException("Argument viewParentObject cannot be null.");

    if (viewChildObject == null)
      throw new IllegalArgumentException("Argument viewChildObject cannot be null.");

    ONode viewParent = getViewParent(viewParentObject, sourceNode.getParentNode(), sourceParentIndex);

    if (viewParent.mayHaveChildren()) {
      int viewIndex = getViewIndex(viewParent, sourceParentIndex);

      if (viewIndex == -1) {
        // We should have a good viewIndex. If we don't, that is OK,
        // treat this as a removal
        m_SourceNodeToViewNodesMap.remove(sourceNode);
        return;
      }
      insertChildAt(viewParent, viewChildObject, viewIndex);
    }
  }

  /**
   * Template region begin and end comments get dedicated view nodes, any other node a proxy from
   * NodeProxyFactory. The mapping is stored before parent() runs, and parent() removes it again if
   * placement fails. The parent's entry must already exist or parent() throws
   * IllegalArgumentException; during a rebuild it does, since the document maps to this and each
   * parent is inserted before its children.
   */
  protected void insertAChildAt(Node sourceNode, int sourceParentIndex) {

    ONode viewNode;

    if (isTemplateEditableReqionBegin(sourceNode)) {
      viewNode = ProxyViewDocumentUtils.createTemplateEditableRegionBeginViewNode(this, sourceNode);
    } else if (isTemplateEditableReqionEnd(sourceNode)) {
      viewNode = ProxyViewDocumentUtils.createTemplateEditableRegionEndViewNode(sourceNode);
    } else {
      viewNode = NodeProxyFactory.createProxy(sourceNode);
    }
    m_SourceNodeToViewNodesMap.put(sourceNode, viewNode);
    Object viewParentObject = m_SourceNodeToViewNodesMap.get(sourceNode.getParentNode());
    parent(sourceNode, viewParentObject, viewNode, sourceParentIndex);
  }

  /**
   * Inserts the node, then recurses into its children only when DesignTimeUtil reports the node
   * visible, so an invisible node gets a view of its own but none of its descendants do. Each
   * child's next sibling is read before recursing into that child.
   */
  protected void insertChildNChildrenAt(Node sourceNode, int sourceParentIndex) {

    insertAChildAt(sourceNode, sourceParentIndex);

    if (DesignTimeUtil.isNodeVisible(sourceNode)) {
      // Child source nodes may have variable indexes as we go,
      // so maintain the view's index in childSourceIndex.
      int childSourceIndex = 0;
      TreeTraversal traversal = getTreeTraversal();

      Node n, c = traversal.getFirstChild(sourceNode);
      while (c != null) {
        n = traversal.getNextSibling(c);
        insertChildNChildrenAt(c, childSourceIndex++);
        c = n;
      }
    }
  }

  /**
   * The rebuildContext flag is not passed on. The three steps run in this order so the map is
   * reset before any insert and the rebuilding flag covers the whole tree walk.
   */
  protected void rebuildImpl(boolean rebuildContext) {
    preRebuildTree();
    rebuildTreeImpl();
    postRebuildTree();
  }

  /**
   * Raising the rebuilding flag first stops getViewNodesFromSourceNode from pruning entries while
   * the tree is half built. Children are removed from the last index down, so each removal leaves
   * the indices still to be removed valid.
   */
  protected void preRebuildTree() {

    setRebuilding(true);

    // Clear the children
    for (int i = getChildCount() - 1; i >= 0; i--)
      removeChildAt(i);
    m_SourceNodeToViewNodesMap.clear();
    // Add the Document Node
    Node document = getContext().getXmlView().getDocument();
    // Mapping the source document to this document lets top-level source children find this
    // document as their view parent.
    m_SourceNodeToViewNodesMap.put(document, this);
  }

  /**
   * Top-level children take their index from DomUtils.getChildIndex rather than from a running
   * counter as in insertChildNChildrenAt.
   */
  protected void rebuildTreeImpl() {
    Node document = getContext().getXmlView().getDocument();
    TreeTraversal traversal = getContext().getXmlView().getTreeTraversal();
    int idx = 0;
    Node next;
    for (Node child = traversal.getFirstChild(document); child != null;
         child = next) {
      // get the next child now as it might be a whole subtree and we use it's sibling.
      next = traversal.getNextSibling(child);
      idx = DomUtils.getChildIndex(traversal, child);
      insertChildNChildrenAt(child, idx);
    }
  }

  /**
   * Template regions are regrouped only after every source node has its view nodes, because the
   * move looks up view nodes for all children between the comments. The debug dump is written
   * beside the file part of the document's URL, and the rebuilding flag is lowered last.
   */
  protected void postRebuildTree() {

    handleTemplateEditableRegion();

    if (Debug.DEBUG_VIEW_DUMP) {
      String viewDumpFile = getURL().getFile() + ".viewDump.html";

      DocumentUtil.dump(viewDumpFile, this, Debug.DEBUG_CSS);
    }
    setRebuilding(false);
  }

  public boolean isRebuilding() {
    return (m_Rebuilding);
  }

  /**
   * Fires "rebuilding" only on an actual change, so repeated setRebuilding(true) calls produce a
   * single notification.
   */
  protected void setRebuilding(boolean rebuilding) {
    if (m_Rebuilding != rebuilding) {
      m_Rebuilding = rebuilding;
      firePropertyChange("rebuilding", m_Rebuilding);
    }
  }

  /**
   * Builds an event rooted at changeRoot and runs it through the same handling as a listener
   * event, whether or not the document is active.
   */
  public void handleSourceChanged(Node changeRoot) {

    // This is artificial, we build the event ourselves
    XmlModelEvent evt = new XmlModelEvent(getContext().getXmlView());
    evt.setChangeRoot(changeRoot, 31);

    evt.prepareForDelivery();
    handleModelChanged(evt);
  }

  // Specific handling is done in the hooks called from here.
  private final void handleModelChanged(XmlModelEvent event) {

    try {
      // Works on the event's mutable form. The sync tasks manager gets the first chance; a
      // document-level change leads to a full rebuild under a load, and any other tree change is
      // split into value and structural changes by handleModelTreeChanged. Events that change
      // neither the document nor the tree are dropped.
      XmlModelEvent mutableEvent = event.getMutableEvent();

      boolean synced = getSyncTasksManager().updateFromEvent(mutableEvent,
        this);

      if (synced) {
        return;
      }
      if (canIgnoreEvent(mutableEvent)) {
        return;
      } else if (mutableEvent.isDomDocumentChanged()) {
        handleDocumentChanged();
      } else if (mutableEvent.isDomTreeChanged()) {
        handleModelTreeChanged(mutableEvent);
      }
    } catch (Throwable e) {
      throw e;
    }
  }

  // If event is not of interest, we can ignore.
  protected boolean canIgnoreEvent(XmlModelEvent event) {
    if (!event.isDomDocumentChanged() && !event.isDomTreeChanged()) {
      return true;
    }
    return false;
  }

  /**
   * Used for events arriving while inactive: ignorable ones leave the up-to-date state alone, and
   * any other marks the document out of date without touching the view tree.
   */
  private void viewChangeWhileInactive(XmlModelEvent event) {
    if (!canIgnoreEvent(event)) {
      invalidateViewDocument();
    }
  }

  protected void handleModelTreeChanged(XmlModelEvent event) {

    boolean domStructureChange = event.isDomStructureChanged();

    if (!domStructureChange) {
      handleNodeValuesChanged(event);
    } else {
      handleModelStructureChanged(event);
    }
  }

  /**
   * Any structural change rebuilds the whole view tree rather than inserting or removing single
   * nodes; since rebuild joins an open load or edit, this also works inside a transaction.
   */
  protected void handleModelStructureChanged(XmlModelEvent event) {
    rebuild();
  }

  /**
   * Runs inside an edit so the read lock is held for the whole pass. The finally block closes the
   * edit on every path, including the early return when the event has no node details and any
   * exception, which is printed and not rethrown.
   */
  protected void handleNodeValuesChanged(XmlModelEvent event) {

    handleStartTransaction("xmlmodelevent");
    try {
      NodeChangeDetails details = event.getNodeChangeDetails();
      if (details == null ||
        details == NodeChangeDetails.NO_DETAILS_AVAILABLE) {
        return;
      }
      // Handles text subclasses and attributes
      for (Node nd : details.getChangedNodes()) {

        if (nd.getOwnerDocument() == null || nd.getParentNode() == null) {
          // We got to a pt where this dead node has no significance.
          continue;
        }

        // Text, comment and CDATA nodes are all CharacterData, so each goes to handleTextChanged
        // with its prior and current data.
        if (nd instanceof CharacterData) {
          String oldText = details.getPriorNodeValue(nd);
          String newText = ((CharacterData)nd).getData();
          handleTextChanged(nd, oldText, newText);
        } else if (nd.getNodeType() == Node.ELEMENT_NODE) {

          Element ele = (Element)nd;
          Map<QualifiedName, String> attrs =
            details.getPriorAttributeValues(nd);

          // For each attribute with a recorded prior value: absent now and UNSET before is no real
          // change and is skipped; absent now with a prior value fires change type 1 using a newly
          // created Attr; present now with UNSET before fires type 0; present with a different
          // value fires type 2; an equal value is skipped.
          for (Iterator<QualifiedName> it = attrs.keySet().iterator();
               it.hasNext(); ) {
            QualifiedName attrName = it.next();
            String prevValue = attrs.get(attrName);
            if (!ele.hasAttributeNS(attrName.getNamespace(),
                attrName.getName())) {
              if (NodeChangeDetails.UNSET_VALUE.equals(prevValue))
                continue;
              // DOM createAttributeNS rejects the XMLNS namespace unless the qualified name
              // carries the xmlns prefix, so the name is prefixed here.
              String nm = attrName.getName();
              if (attrName.getNamespace() != null &&
                "http://www.w3.org/2000/xmlns/".equals(attrName.getNamespace()))
                nm = "xmlns:" + nm;
              Attr attr =
                ele.getOwnerDocument().createAttributeNS(attrName.getNamespace(),
                  nm);
              handleAttributeChanged(nd, attr, prevValue,
                (short)1);
            } else {
              Attr attr =
                ele.getAttributeNodeNS(attrName.getNamespace(),
                  attrName.getName());
              String newValue = attr.getNodeValue();
              if (NodeChangeDetails.UNSET_VALUE.equals(prevValue)) {
                handleAttributeChanged(nd, attr, null,
                  (short)0);
                continue;
              } else if (ModelUtil.areEqual(prevValue, newValue))
                continue; // No changes for this

              String oldValue = prevValue;
              handleAttributeChanged(nd, attr, oldValue,
                (short)2);
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      handleEndTransaction();
    }
  }

  /**
   * Same load pairing as rebuild(false), but without setting the "refresh-rebuild-load" property.
   */
  protected void handleDocumentChanged() {
    boolean alreadyInTxn = isLoading() || isEditOpen();

    if (!alreadyInTxn) {
      loadBegin();
    }
    try {
      rebuildImpl(false);
    } finally {
      if (!alreadyInTxn) {
        loadEnd();
      }
    }
  }

  protected void handleStartTransaction(String editDescription) {
    // beginEdit acquires the read lock
    beginEdit(editDescription);
  }

  /**
   * Writes the debug dump only when both the view-dump and content debug flags are set, then
   * closes the edit, which releases the read lock.
   */
  protected void handleEndTransaction() {
    if (Debug.DEBUG_VIEW_DUMP && Debug.DEBUG_CONTENT) {
      String viewDumpFile = getURL().getFile() + ".viewDump.html";

      DocumentUtil.dump(viewDumpFile, this, Debug.DEBUG_CSS);
    }
    endEdit();
  }

  /**
   * Builds view nodes for the inserted node and its visible subtree at the given source index.
   */
  protected void handleNodeInserted(Node sourceNode, int sourceIndex) {
    insertChildNChildrenAt(sourceNode, sourceIndex);
  }

  /**
   * removeViewsNodes only drops map entries for the descendants; only the removed node's own view
   * nodes are detached from their parents, by removeViewNode.
   */
  protected void handleNodeRemoved(Node sourceNode) {
    removeViewsNodes(sourceNode);
    // When an ONode is moved then it already has been removed from the tree
    // Before we remove the node check for defensive programming
    removeViewNode(sourceNode);
    m_SourceNodeToViewNodesMap.remove(sourceNode);
  }

  /**
   * prevValue is not passed on; an event is fired only when getAttrEvent finds a single view node
   * for the owner.
   */
  protected void handleAttributeChanged(Node ownerNode, Attr sourceAttribute,
    String prevValue, short changeType) {
    OAttributeEvent attrEvent =
      getAttrEvent(ownerNode, sourceAttribute, changeType);

    if (attrEvent != null)
      fireAttributeEvent(attrEvent);
  }

  /**
   * Returns null when the owner is unmapped or maps to a list, so such owners get no event. The
   * event wraps the source attribute in an OAttributeProxy owned by the view node and carries the
   * attribute's current value.
   */
  protected OAttributeEvent getAttrEvent(Node ownerNode,
    Attr sourceAttribute, short changeType) {
    Object viewNodes = getViewNodesFromSourceNode(ownerNode);
    if (viewNodes instanceof ONode) {
      ONode viewOwner = (ONode)viewNodes;
      OAttributeProxy xAttribute = new OAttributeProxy(sourceAttribute,
        viewOwner);
      return new AttributeEvent(changeType, this, xAttribute,
        sourceAttribute.getNodeName(), null, sourceAttribute.getValue());
    }
    return (null); // No mapping for the ownerNode. May be live or filler text. So ignore
  }

  /**
   * Reads the map directly, so no stale-entry pruning happens here; for a list only its first view
   * node is used, and events are built only when that node's content type is 2. A missing old text
   * gives a type 1 event with the new text, a missing new text a type 2 event, and otherwise the
   * changed span is found by comparing characters from the start.
   */
  protected void handleTextChanged(Node textNode, String oldText,
    String newText) {

    Object vo = m_SourceNodeToViewNodesMap.get(textNode);
    if (vo != null) {
      ONode tn = null;
      if (vo instanceof ONode)
        tn = (ONode)vo;
      else {
        Iterator it = ((List)vo).iterator();
        tn = it.hasNext() ? (ONode)(tn = (ONode)it.next()) : null;
      }

      if (tn != null && tn.getOContentType() == 2) {
        OTextContent tc = (OTextContent)tn;
        OTextEvent event = null;

        if (oldText == null && newText != null) {
          event =
              new TextEvent((short)1, this, tc, 0, oldText, false, oldText, newText,
                            newText, false);
        } else if (oldText != null && newText == null) {
          event =
              new TextEvent((short)2, this, tc, 0, oldText, false, oldText, tc.getText(),
                            false);
        } else {
          int newTextLength = newText.length();
          int oldTextLength = oldText.length();

          char c1, c2; // Local variable for the loop below
          if (newTextLength > oldTextLength) {
            // We have an insertion. We want to figure out at which part of the old text
            // this is done.
            int startOffset = -1;
            int countText = 0;

            // For example old "abc" and new "abXc": indices 0 and 1 match, index 2 differs ('X'
            // against 'c'), so startOffset is 2; the inner scan stops at index 3 where 'c'
            // reappears, giving countText 1 and inserted text "X". With old "abc" and new "abcde"
            // no difference is found, so "de" is reported inserted at offset 3.
            for (int i = 0; i < oldTextLength; i++) {
              c1 = newText.charAt(i);
              c2 = oldText.charAt(i);
              if (c1 != c2) { // We got a point of difference
                startOffset = i;
                countText = 1;
                // Count the inserted chars until the old char shows up again
                for (int j = i + 1; j < newTextLength; j++) {
                  c1 = newText.charAt(j);
                  if (c1 == c2) // Got a matching char - stop
                    break;
                  countText++;
                }
                break;
              }
            }
            if (startOffset == -1) {
              // We reached the end and did not find a textual difference,
              // the insertion occurred in the end.
              startOffset = oldTextLength;
              countText = newTextLength - oldTextLength;
            }
            String insertedText =
              newText.substring(startOffset, startOffset + countText);
            event =
                new TextEvent((short)0, this, tc, startOffset, oldText, false, insertedText,
                              tc.getText(), false);
          } else {
            // Equal lengths also take this branch, with countText 0 and an empty deleted text. For
            // example old "abcd" and new "abd" give countText 1; index 2 is the first mismatch
            // ('d' against 'c'), so "c" is reported deleted at offset 2.
            int countText = oldTextLength - newTextLength;
            int startOffset = -1;
            for (int i = 0; i < newTextLength; i++) {
              c1 = newText.charAt(i);
              c2 = oldText.charAt(i);
              if (c1 != c2) { // We got a point of difference
                startOffset = i;
                break;
              }
            }
            if (startOffset == -1) {
              // We did not find a textual difference, the removal occurred in
              // the end.
              startOffset = newTextLength;
            }
            String deletedText =
              oldText.substring(startOffset, startOffset + countText);
            event =
                new TextEvent((short)2, this, tc, startOffset, oldText, false, deletedText,
                              tc.getText(), false);
          }
        }

        if (event != null) {
          fireTextEvent(event);
        }
      }
    }
    // else it may be a filler text or a text that is typed but not added (text of an stil empty new element for eg.)
    // Can be ignored.
  }

  protected String getTemplateEditableRegionTag() {
    return ("oraJdevEditableTemplateRegion");
  }

  protected boolean isTemplateEditableReqionBegin(Comment commentNode) {
    return (TemplateUtils.isTemplateEditableRegionBegin(commentNode.getData()));
  }

  /**
   * Only comment nodes can mark a region; null or any other node type returns false before
   * TemplateUtils checks the comment data.
   */
  public boolean isTemplateEditableReqionBegin(Node sourceNode) {
    return (sourceNode != null && (sourceNode.getNodeType() == Node.COMMENT_NODE) &&
      isTemplateEditableReqionBegin((Comment)sourceNode));
  }

  public boolean isTemplateEditableReqionEnd(Node sourceNode) {
    return (sourceNode != null && (sourceNode.getNodeType() == Node.COMMENT_NODE) &&
      isTemplateEditableReqionEnd((Comment)sourceNode));
  }

  protected boolean isTemplateEditableReqionEnd(Comment commentNode) {
    return (TemplateUtils.isTemplateEditableRegionEnd(commentNode.getData()));
  }

  /**
   * Scans the comments found by a comment-filtered iterator over sourceNode's parent, remembering
   * the index of the latest begin comment. For each end comment after a begin it returns true when
   * the node lies strictly between them or right after the end comment, and, whatever the node's
   * index, when the end comment is the parent's last child or the region is empty. For example
   * with children [begin, p, end] at indices 0, 1 and 2, p lies between and the result is true.
   */
  protected boolean templateEditableRegionInVicinity(Node sourceNode) {
    // Look for the editable comments in the same parent
    NodeIterator iter =
        _mViewContext.createNodeIterator(sourceNode.getParentNode(), new DomCommentFilter());
    int editableRegionBeginCommentIndex = -1;
    Node commentNode = null;
    TreeTraversal t = getTreeTraversal();
    int nodeIndex = DomUtils.getChildIndex(t, sourceNode);
    while ((commentNode = iter.nextNode()) != null &&
      commentNode.getNodeType() == Node.COMMENT_NODE) {
      int idx = DomUtils.getChildIndex(t, commentNode);
      if (isTemplateEditableReqionBegin((Comment)commentNode)) {
        editableRegionBeginCommentIndex = idx;
      } else if (isTemplateEditableReqionEnd((Comment)commentNode)) {
        int editableRegionEndCommentIndex = idx;
        if (editableRegionBeginCommentIndex != -1 &&
          editableRegionEndCommentIndex > editableRegionBeginCommentIndex) {
          if ((nodeIndex > editableRegionBeginCommentIndex) &&
            (nodeIndex < editableRegionEndCommentIndex)) {
            return (true);
          } else if ((nodeIndex > editableRegionBeginCommentIndex) &&
            (nodeIndex - 1 == editableRegionEndCommentIndex)) {
            return (true);
          } else if ((t.getChildCount(commentNode.getParentNode()) - 1) ==
            editableRegionEndCommentIndex) {
            return (true);
          } else if ((editableRegionBeginCommentIndex + 1) ==
            editableRegionEndCommentIndex) {
            return (true);
          }
        }
      }
    }
    iter.detach();
    return (false);
  }

  /**
   * Walks every comment in the source document; an end comment pairs with the most recent begin
   * comment. The begin comment's view node, or each node of its view list from last to first,
   * receives the view nodes of the source children between the two comments. Children are visited
   * from just before the end back to just after the begin and each is inserted at index 0, so with
   * begin at 2 and end at 6 the children 5, 4 and 3 are inserted in turn, leaving 3, 4, 5 in
   * source order. An end without an earlier begin looks up a null key, finds nothing and is
   * skipped.
   */
  protected void handleTemplateEditableRegion() {
    // Look for the editable comments in the whole document
    NodeIterator iter =
        _mViewContext.createNodeIterator(_mViewContext.getXmlView().getDocument(),
                                         new DomCommentFilter());
    Node editableRegionBeginCommentNode = null;
    Node commentNode = null;
    TreeTraversal t = getTreeTraversal();
    while ((commentNode = iter.nextNode()) != null &&
      commentNode.getNodeType() == Node.COMMENT_NODE) {
      if (isTemplateEditableReqionBegin((Comment)commentNode)) {
        editableRegionBeginCommentNode = commentNode;
      } else if (isTemplateEditableReqionEnd((Comment)commentNode)) {
        Object viewObject =
          getViewNodesFromSourceNode(editableRegionBeginCommentNode);
        ONode editableRegionViewNode = null;
        if (viewObject != null) {
          if (viewObject instanceof ONode) {
            editableRegionViewNode = (ONode)viewObject;
            if (editableRegionViewNode != null) {
              Node parent = commentNode.getParentNode();
              int startIndex =
                  DomUtils.getChildIndex(t, editableRegionBeginCommentNode);
              int endIndex = DomUtils.getChildIndex(t, commentNode);
              // Move the children
              if ((endIndex - 1) == startIndex) {
                continue; // Nothing to move for this comment
              }
              for (int i = (endIndex - 1); i > startIndex; i--) {
                viewObject =
                    getViewNodesFromSourceNode(DomUtils.getChildAtIndex(t,
                                                                        parent,
                                                                        i));
                if (viewObject != null) {
                  if (viewObject instanceof ONode) {
                    ONode viewNode = (ONode)viewObject;
                    ONode p = viewNode.getParent();
                    ONode n = p.removeChild(viewNode);
                    editableRegionViewNode.insertChildAt(n, 0);
                  } else {
                    List list = (List)viewObject;
                    for (int j = list.size() - 1; j >= 0; j--) {
                      ONode viewNode = (ONode)list.get(j);

                      ONode p = viewNode.getParent();
                      ONode n = p.removeChild(viewNode);
                      editableRegionViewNode.insertChildAt(n, 0);
                    }
                  }
                }
              }
            }
          } else {
            List viewObjectList = (List)viewObject;
            for (int j = viewObjectList.size() - 1; j >= 0; j--) {
              editableRegionViewNode = (ONode)viewObjectList.get(j);
              if (editableRegionViewNode != null) {
                Node parent = commentNode.getParentNode();
                int startIndex =
                    DomUtils.getChildIndex(t, editableRegionBeginCommentNode);
                int endIndex = DomUtils.getChildIndex(t, commentNode);
                // Move the children
                if ((endIndex - 1) == startIndex) {
                  continue; // Nothing to move for this comment
                }
                for (int i = (endIndex - 1); i > startIndex; i--) {
                  viewObject =
                      getViewNodesFromSourceNode(DomUtils.getChildAtIndex(t,
                                                                          parent,
                                                                          i));
                  if (viewObject != null) {
                    if (viewObject instanceof ONode) {
                      ONode viewNode = (ONode)viewObject;
                      ONode p = viewNode.getParent();
                      ONode n = p.removeChild(viewNode);
                      editableRegionViewNode.insertChildAt(n, 0);
                    } else {
                      List list = (List)viewObject;
                      for (j = list.size() - 1; j >= 0; j--) {
                        ONode viewNode = (ONode)list.get(j);
                        ONode p = viewNode.getParent();
                        if (p != null) {
                          ONode n = p.removeChild(viewNode);
                          editableRegionViewNode.insertChildAt(n,
                            0);
                        }
                      }
                    }
                  }
                }
              }
            }
          }

        }
      }
    }
    iter.detach();
  }

  /**
   * Only stores the flag read back by isJSPVE; nothing in this class branches on it.
   */
  public void setViewType(boolean jspVE) {
    this.jspVE = jspVE;
  }

  public boolean isJSPVE() {
    return jspVE;
  }

  /**
   * Removes the mapping and detaches each view node from its parent; view nodes that already have
   * no parent, as after a move, are left alone.
   */
  protected void removeViewNode(Node sourceNode) {
    Object viewObject = m_SourceNodeToViewNodesMap.remove(sourceNode);
    if (viewObject != null) {
      if (viewObject instanceof ONode) {
        ONode viewNode = (ONode)viewObject;
        OElement viewParent = viewNode.getParent();
        if (viewParent != null)
          viewParent.removeChild(viewNode);
      } else {
        Iterator viewNodes = ((List)viewObject).iterator();
        while (viewNodes.hasNext()) {
          ONode viewNode = (ONode)viewNodes.next();
          OElement viewParent = viewNode.getParent();
          if (viewParent != null)
            viewParent.removeChild(viewNode);
        }
      }
    }
  }

  /**
   * Depth-first: a child's descendants are unmapped before the child itself, and the source node's
   * own entry is left to the caller.
   */
  protected void removeViewsNodes(Node sourceNode) {
    TreeTraversal traversal = getTreeTraversal();

    Node c = traversal.getFirstChild(sourceNode);
    while (c != null) {
      removeViewsNodes(c);
      m_SourceNodeToViewNodesMap.remove(c);
      c = traversal.getNextSibling(c);
    }
  }

  /**
   * A list of view nodes is inserted at consecutive indices starting at viewIndex, so it stays
   * contiguous and in list order, which getViewIndex relies on when it derives the last node's
   * position from the first. Each insert goes through ProxyViewDocumentUtils with the XML view's
   * base model.
   */
  protected final void insertChildAt(ONode viewParent, Object viewChildObject,
    int viewIndex) {
    if (viewChildObject instanceof ONode) {
      ProxyViewDocumentUtils.insertChildAt(getContext().getXmlView().getBaseModel(),
        viewParent, (ONode)viewChildObject, viewIndex);
    } else {
      Iterator viewChildren = ((List)viewChildObject).iterator();
      while (viewChildren.hasNext()) {
        ProxyViewDocumentUtils.insertChildAt(getContext().getXmlView().getBaseModel(),
          viewParent, (ONode)viewChildren.next(), viewIndex++);
      }
    }
  }

  public ViewDocumentSyncTasksManager getSyncTasksManager() {
    return (_mViewDocumentSyncTasksManager);
  }

  /**
   * Its attached flag follows the listener callbacks and is what dispose checks. Model changes are
   * handled only while the document is active; otherwise they only mark it out of date.
   */
  private class XmlModelListenerImpl extends XmlModelAdapter {
    boolean attached = false;

    public void listenerAttached(XmlModelEvent event) {
      attached = true;
    }

    public void listenerDetached(XmlModelEvent event) {
      attached = false;
    }

    public void modelChanged(XmlModelEvent event) {

      if (isActive()) {
        handleModelChanged(event);
      } else {
        viewChangeWhileInactive(event);
      }
    }
  }
  
  /**
   * This document is its own design-time view document.
   */
  public OViewDocument getDesignTimeViewDocument()
		  {
		    return (this);
		  }
}
