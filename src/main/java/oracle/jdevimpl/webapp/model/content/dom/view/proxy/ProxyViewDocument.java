/*
 * Builds and keeps up to date a view tree that mirrors a source GenericDocument, where each source
 * node maps to either one view node or a list of view nodes in m_SourceNodeToViewNodesMap. rebuild
 * empties the view and walks the source tree depth-first, creating a proxy for each node and
 * inserting it at a view index computed from the mappings of earlier siblings. While active, an
 * inner listener on the source turns insert, replace, remove, flag, attribute and text events into
 * matching view changes, wraps each in beginEdit/endEdit, and re-fires attribute and text events
 * against the proxies. Activation and rebuilding are reported as property changes. Comments that
 * begin or end a template editable region get dedicated view nodes, and a separate pass can move
 * the nodes between such comments under the begin comment's view.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.model.content.ContentInfoManager;
import oracle.jdevimpl.webapp.model.content.dom.GenericDocument;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.OCommentContent;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.traversal.CommentFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;
import oracle.jdevimpl.webapp.model.css.html.HtmlDocumentStylesManager;
import oracle.jdevimpl.webapp.model.events.AttributeEvent;
import oracle.jdevimpl.webapp.model.events.DocumentListener;
import oracle.jdevimpl.webapp.model.events.EditEvent;
import oracle.jdevimpl.webapp.model.events.LoadEvent;
import oracle.jdevimpl.webapp.model.events.OAttributeEvent;
import oracle.jdevimpl.webapp.model.events.ONodeEvent;
import oracle.jdevimpl.webapp.model.events.OTextEvent;
import oracle.jdevimpl.webapp.model.events.TextEvent;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.template.TemplateUtils;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.DocumentUtil;

import org.w3c.dom.Node;

/**
 * ProxyViewDocument is the View Result Document for VE.
 * Each node of the view document is backed by a corresponding node of the
 * source document.
 */
public class ProxyViewDocument
 extends GenericDocument
 implements OViewDocument
{
  /**
   * Takes on the source's content info and maps the source document to this, so that top-level
   * source children find this document as their view parent in insertAChildAt; sourceDocument must
   * not be null.
   */
  public ProxyViewDocument(GenericDocument sourceDocument)
  {
    super((ContentInfoManager.NodeContentInfo)sourceDocument.getContentInfo());
    m_SourceDocument = sourceDocument;
    m_SourceNodeToViewNodesMap.put(m_SourceDocument, this);
    m_PropertyChangeSupport = new PropertyChangeSupport(this);

  }

  @Override
  public void dispose()
  {
    // Only the mapping is cleared. A listener added by activate stays registered until deactivate,
    // and the source document itself is no longer mapped until the next rebuild.
    m_SourceNodeToViewNodesMap.clear();
  }
  
  @Override
  public void addPropertyChangeListener(PropertyChangeListener pcl)
  {
    m_PropertyChangeSupport.addPropertyChangeListener(pcl);
  }
  
  @Override
  public void removePropertyChangeListener(PropertyChangeListener pcl)
  {
    m_PropertyChangeSupport.removePropertyChangeListener(pcl);   
  }
  
  /**
   * PropertyChangeSupport fires nothing when old and new values are equal and non-null; every call
   * in this class passes two different Boolean values.
   */
  protected void firePropertyChange(
    String name, 
    Object oldValue, 
    Object newValue)
  {
    m_PropertyChangeSupport.firePropertyChange(name, oldValue, newValue);
  }
  
  @Override
  public void rebuild(boolean rebuildContext)
  {
    // The flag is ignored; both overloads do the same full rebuild.
    rebuild();    
  }
  
  @Override
  public void rebuild()
  {
    // The flag is set before the event so that listeners reacting to "rebuilding" already see
    // isRebuilding() as true.
    m_Rebuilding = true;
    firePropertyChange("rebuilding", Boolean.FALSE, Boolean.TRUE);
    loadBegin();
    try
    {
      rebuildImpl();
    }
    finally
    {
      // Runs in finally, so the load bracket is closed and the flag is reset even if rebuildImpl
      // throws.
      loadEnd();
      m_Rebuilding = false;
      firePropertyChange("rebuilding", Boolean.TRUE, Boolean.FALSE);
      if (Debug.DEBUG_VIEW_DUMP)
      {
        // The dump file sits beside this document's URL path, which falls back to the source URL
        // when this document has none.
        String viewDumpFile = getURL().getFile()+".viewDump.html";
        DocumentUtil.dump(viewDumpFile, this, Debug.DEBUG_CSS);
      }
      
    }
  }
  
  @Override
  public boolean isRebuilding()
  {
    return m_Rebuilding;
  }

  @Override
  public OViewDocument getDesignTimeViewDocument()
  {
    // Because this returns this, getContext below always returns null unless a subclass overrides
    // this method.
    return this;
  }
  
  @Override
  public void mapSourceNodeToViewNode(ONode sourceNode, ONode viewNode)
  {
    // Values in the map are either a single ONode or a List of ONodes, and every reader tests for
    // which kind it has before casting.
    m_SourceNodeToViewNodesMap.put(sourceNode, viewNode);
  }
  
  @Override
  public void mapSourceNodeToViewNodes(ONode sourceNode, List<ONode> viewNodes)
  {
    m_SourceNodeToViewNodesMap.put(sourceNode, viewNodes);
  }

  @Override
  public void removeMapSourceNodeToViewNode(ONode sourceNode)
  {
    m_SourceNodeToViewNodesMap.remove(sourceNode);
  }
  
  @Override
  public Object getViewNodesFromSourceNode(ONode sourceNode) 
  {
    // Returns an ONode, a List of ONodes, or null when the source node has no view.
    return m_SourceNodeToViewNodesMap.get(sourceNode);
  }

  @Override
  public void mapSourceNodeToViewNode(Node sourceNode, ONode viewNode)
  {
    // None of the DOM Node overloads is supported; only ONode keys are accepted.
    throw new UnsupportedOperationException("Node to viewNode mapping not supported");
  }
  
  @Override
  public void mapSourceNodeToViewNodes(Node sourceNode, List<ONode> viewNodes)
  {
    throw new UnsupportedOperationException("Node to viewNode mapping not supported");
  }

  @Override
  public void removeMapSourceNodeToViewNode(Node sourceNode)
  {
    throw new UnsupportedOperationException("Node to viewNode mapping not supported");
  }
  
  @Override
  public Object getViewNodesFromSourceNode(Node sourceNode)
  {
    throw new UnsupportedOperationException("getViewNodesFromSourceNode() not supported for dom Nodes.");
  }
  
  @Override
  public String getContentNamespace()
  {
    // This document's own content info namespace takes precedence, and the source's namespace is
    // used only when that is null.
    return (getContentInfo().getNamespaceUri() != null) ?
            getContentInfo().getNamespaceUri() :
            m_SourceDocument.getContentNamespace();
  }
  
  @Override
  public void setContentNamespace(String contentNamespaceUri)
  {
    setDocumentNamespace(contentNamespaceUri);
  }

  @Override
  public URL getURL()
  {
    // Like getBaseURL below, this falls back to the source document when this document has no
    // value of its own.
    return (super.getURL() != null) ? super.getURL() : m_SourceDocument.getURL();
  }

  @Override
  public URL getBaseURL()
  {
    return (super.getBaseURL() != null) ? super.getBaseURL() : m_SourceDocument.getBaseURL();
  }

  @Override
  public ResourceProducer getResourceProducer(String resourcePath)
  {
    // Resource lookup and grammar resolution always come from the source document.
    return m_SourceDocument.getResourceProducer(resourcePath);
  }

  @Override
  public GrammarResolver getGrammarResolver()
  {
    return m_SourceDocument.getGrammarResolver();
  }
  
  @Override
  public void setGrammarResolver(GrammarResolver gp)
  {
     throw new UnsupportedOperationException("Can not set grammar resolver on the proxy model.");
  }
  
  @Override
  public void beginEdit(String editDescription)
  {
    super.beginEdit(editDescription);
  }
  
  @Override
  public void endEdit() throws IllegalStateException
  {
    super.endEdit();
  }
  
  @Override
  public void cancelEdit() throws IllegalStateException
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void loadBegin() 
  {
    super.loadBegin();
  }
  
  @Override
  public final void activate()
  {
    activate(false);
  }

  @Override
  public final void activate(boolean rebuildOnActivation)
  {
    // Guarded so that a second activate while already active neither registers the listener again
    // nor rebuilds.
    if (!isActive())
    {
      m_Active = true;
      handleActivated(rebuildOnActivation);
    }
  }
  
  protected void handleActivated(boolean rebuildOnActivation)
  {
    // The listener is registered before the optional rebuild. The isActive check then fires the
    // two events only if nothing deactivated the document during the rebuild.
    m_SourceDocument.addDocumentListener(m_InnerDelegatingDocumentListener);
    if (rebuildOnActivation)
    {
      rebuild();
    }
    if (isActive())
    {
      firePropertyChange("active", Boolean.FALSE, Boolean.TRUE);
      firePropertyChange("upToDate", Boolean.FALSE, Boolean.TRUE);
    }
  }
  
  @Override
  public final void deactivate()
  {
    // Unlike activate there is no guard here, so each call runs handleDeactivated and may fire the
    // two property changes again.
    m_Active = false;
    handleDeactivated();
  }
  
  protected void handleDeactivated()
  {
    // The property events fire in the reverse order of handleActivated, so "upToDate" goes false
    // before "active".
    m_SourceDocument.removeDocumentListener(m_InnerDelegatingDocumentListener);
    if (!isActive())
    {
      firePropertyChange("upToDate", Boolean.TRUE, Boolean.FALSE);
      firePropertyChange("active", Boolean.TRUE, Boolean.FALSE);
    }
  }
  
  @Override
  public final boolean isActive()
  {
    return m_Active;
  }

  @Override
  public boolean isUpToDate()
  {
    // The view counts as up to date exactly while it is active.
    return isActive();
  }

  @Override
  public LayoutXmlViewContext getContext()
  {
    // This is true only when a subclass overrides getDesignTimeViewDocument to return another
    // document.
    if (getDesignTimeViewDocument() != this) 
    {
      return getDesignTimeViewDocument().getContext();
    }
    else 
    {
      return null;
    }
  }

  /**
   * The view is always reported as text/html.
   */
  @Override
  public String getContentType()
  {
    return "text/html";
  }

  @Override
  public DocumentStylesManager getStylesManager()
  {
    // Created lazily on the first call and reused afterwards.
    if (m_HtmlDocumentStylesManager == null)
    {
      m_HtmlDocumentStylesManager = new HtmlDocumentStylesManager(this, true);
    }
    return m_HtmlDocumentStylesManager;
  }

  @Override
  public ONode getSource()
  {
    return m_SourceDocument;
  }

  /**
   * Counts the view nodes that back source siblings before sourceIndex. For example, siblings
   * mapped to a node, a list of 3 and a node give 1+3+1 = 5 at sourceIndex 3. An empty list sets
   * the running count back to 0, so only later siblings are counted. viewParent's source must be
   * an OElement.
   */
  protected int getViewIndex(ONode viewParent, int sourceIndex)
  {
    int viewIndex = 0;

    // The index is derived from the source parent's child order, so the parent's view must have a
    // source.
    OElement                sourceParent       = (OElement)viewParent.getSource();
    
    if (sourceIndex >= sourceParent.getChildCount())
    {
      // May be adopted node.
      return  -1;
    }
    
    for(int i=0; i<sourceIndex; i++)
    {
      ONode sourceChild = sourceParent.getChildAt(i);
      Object viewChildObject = m_SourceNodeToViewNodesMap.get(sourceChild);
      if (viewChildObject == null)
      {
        // The source child is missing its corresponding viewNode,
        // it is most likely it was a adopted node. But we should
        // at least be able to get the right viewIndex for itself.
        // Return source Index.
        return sourceIndex;
      }
      // A mapped sibling adds its view count; an unmapped sibling ends the scan early and
      // sourceIndex is returned as it stands.
      if (viewChildObject instanceof List)
      {
        // This source child is backed by several view nodes.
        List viewChildObjectList = (List)viewChildObject;
        int  size                = viewChildObjectList.size();
        if (0 == size)
        {
          viewIndex = 0;
        }
        else
        {
          viewIndex += ((List)viewChildObject).size();
        }
      }
      else
      {
        viewIndex++;
      }
    }

    return viewIndex;
  }

  /**
   * When the parent is backed by a list, the last entry that may have children is chosen, scanning
   * from the end. For example, [a, b, c] where only c is a leaf gives b. If no entry may have
   * children, the last entry is kept.
   */
  protected ONode getViewParent(Object viewParentObject, ONode parentSource, int sourceParentIndex)
  {
    ONode viewParent = null;

    if (viewParentObject instanceof ONode)
    {
      viewParent = (ONode)viewParentObject;
    }
    else
    {
      List viewParentList = (List)viewParentObject;
      viewParent = (ONode)viewParentList.get(viewParentList.size() - 1);
      if (!viewParent.mayHaveChildren())
      {
        for(int i=viewParentList.size() - 2; i>=0; i--)
        {
          ONode n = (ONode)viewParentList.get(i);
          if (n.mayHaveChildren())
          {
            viewParent = n;
            break;
          }
        }
        return viewParent;
      }
    }
    return viewParent;
  }

  /**
   * This method parents new viewNode(s) either
   * directly into the views document, or into
   * templateEditingRegionNode if inside an aggregated/template
   * region.
   */
  protected void parent(ONode sourceNode, Object viewParentObject, Object viewChildObject, int sourceParentIndex)
  {
    // A null parent object occurs when the source parent has no mapping, for example after dispose
    // cleared the map.
    if (viewParentObject == null)
    {
      throw new IllegalArgumentException("Argument viewParentObject cannot be null.");
    }

    if (viewChildObject == null)
    {
      throw new IllegalArgumentException("Argument viewChildObject cannot be null.");
    }

    ONode viewParent = getViewParent(viewParentObject, sourceNode.getParent(), sourceParentIndex);
    // If the chosen view parent cannot have children, nothing is attached, but the child's mapping
    // made in insertAChildAt remains.
    if (viewParent.mayHaveChildren())
    {
      int viewIndex = getViewIndex(viewParent, sourceParentIndex);
      // A -1 index is returned only when sourceParentIndex is at or past the source parent's child
      // count.
      if (viewIndex == -1)
      {
        // The source has been removed, but its events have been only now
        // broadcasted through proxy layer. Prevent memory leak.
        m_SourceNodeToViewNodesMap.remove(sourceNode);
        return;
      }
      insertChildAt(viewParent, viewChildObject, viewIndex);
    }
  }

  /**
   * All the real work to mapping between source and view backing is done in this method.
   */
  protected void insertAChildAt(ONode sourceNode, int sourceParentIndex)
  {
    // The mapping is stored before parenting so that parent() can remove it again when the view
    // index is -1.
    ONode viewNode = createViewNodeForSourceNode(sourceNode);

    m_SourceNodeToViewNodesMap.put(sourceNode, viewNode);

    // The source parent must already be mapped. The depth-first order of insertChildNChildrenAt
    // and rebuildImpl puts each parent in before its children.
    Object viewParentObject = m_SourceNodeToViewNodesMap.get(sourceNode.getParent());

    parent(sourceNode, viewParentObject, viewNode, sourceParentIndex);
  }

  protected ONode createViewNodeForSourceNode(ONode sourceNode)
  {
    ONode           viewNode;

    // Only comment nodes whose text marks a region begin or end get the special view nodes; the
    // begin variant also receives this document.
    if (isTemplateEditableRegionBegin(sourceNode))
    {
      viewNode = ProxyViewDocumentUtils.createTemplateEditableRegionBeginViewNode(this, sourceNode);
    }
    else if (isTemplateEditableReqionEnd(sourceNode))
    {
      viewNode = ProxyViewDocumentUtils.createTemplateEditableRegionEndViewNode(sourceNode);
    }
    else
    {
      viewNode = NodeProxyFactory.createProxy(sourceNode);
    }

    return viewNode;
  }

  /**
   * In this method we must process all the subtree, so that any missing nodes,
   * backed in the source document representation, but in the view is to be
   * reflected if processed in the context of an insertion in the source document. <br/>
   * Eg. a new div with template region backed by multiple view nodes. If
   * we would not process subtree we would loose all those nodes from the view tree.
   */
  protected void insertChildNChildrenAt(ONode sourceNode, int sourceParentIndex)
  {
    // The node goes in first, then its children with indexes 0, 1, 2 and so on, so each child's
    // getViewIndex sees its earlier siblings already mapped.
    insertAChildAt(sourceNode, sourceParentIndex);

    if (sourceNode.mayHaveChildren())
    {
      int childSourceIndex = 0;
      Iterator iterator = sourceNode.getChildren();

      while(iterator.hasNext())
      {
        insertChildNChildrenAt((ONode)iterator.next(), childSourceIndex++);
      }
    }
  }
  
  /**
   * Clears the view document and recreates the view nodes for the whole
   * source document.
   */
  protected  void rebuildImpl()
  {
    // Children are removed from the end so that the indexes of the remaining children do not shift
    // during the loop.
    for(int i=getChildCount() - 1; i>=0; i--)
    {
      removeChildAt(i);
    }
    m_SourceNodeToViewNodesMap.clear();
    // The map is reset and the source document is mapped again to this, so top-level source
    // children resolve their view parent.
    m_SourceNodeToViewNodesMap.put(m_SourceDocument, this);

    int         numChildren           = m_SourceDocument.getChildCount();

    for(int i=0; i<numChildren; i++)
    {
      insertChildNChildrenAt(m_SourceDocument.getChildAt(i), i);
    }
  }

  protected void loadPerformed(LoadEvent loadEvent)
  {
  }

  /**
   * Type 0 inserts, type 1 removes the replaced child and then inserts, type 2 removes, type 3
   * does nothing, type 4 fires a flag event, and any other type is ignored.
   */
  protected void contentChanged(ONodeEvent nodeEvent)
  {
    ONode sourceNode = (ONode)nodeEvent.getTargetContent();
    switch (nodeEvent.getEventType())
    {
      case 0:
      {
        handleNodeInserted(sourceNode, nodeEvent.getIndex());
        break;
      }
      case 1:
      {
        handleNodeRemoved(nodeEvent.getReplacedChild());
        handleNodeInserted(sourceNode, nodeEvent.getIndex());
        break;
      }
      case 2:
      {
        handleNodeRemoved(sourceNode);
        break;
      }
      case 3:
      {
        handleContentChanged(sourceNode);
        break;
      }
      case 4:
      {
        handleFlagChanged(sourceNode);
        break;
      }
    }
  }

  /**
   * Only owners mapped to a single ONode produce an event. Owners backed by a list or not mapped
   * at all produce none, which also covers an owner whose view was already detached.
   */
  protected void attributeChanged(OAttributeEvent attributeEvent)
  {
    OAttribute  sourceAttribute = attributeEvent.getAttribute();
    // Was the source Node deleted and view already detached ?
    ONode  sourceOwner     = sourceAttribute.getOwner();
    Object viewObject      = m_SourceNodeToViewNodesMap.get(sourceOwner);
    if (viewObject instanceof ONode)
    {
      ONode viewOwner = (ONode)viewObject;
      OAttributeProxy attributeProxy = new OAttributeProxy(sourceAttribute, viewOwner);
      // The incoming event must be an AttributeEvent, because it is cast to one to build the
      // re-fired event.
      fireAttributeEvent(new AttributeEvent(this, (AttributeEvent)attributeEvent, attributeProxy));
    }
  }

  protected void textChanged(OTextEvent textEvent)
  {
    OTextContent sourceTextContent = textEvent.getTextTarget();
    Object       viewObject        = m_SourceNodeToViewNodesMap.get(sourceTextContent);

    // An unmapped source text fires no text event.
    if (viewObject instanceof OTextContentProxy)
    {
      // A single proxy gets the change directly; a list-backed text gets the same change applied
      // to each proxy, and every list entry must be an OTextContentProxy.
      _textChanged(textEvent, (OTextContentProxy)viewObject);
    }
    else if (viewObject != null)
    {
      // This source text was aggregated into the tree....
      List viewObjectList = (List)viewObject;
      Iterator iter = viewObjectList.iterator();
      while(iter.hasNext())
      {
        _textChanged(textEvent, (OTextContentProxy)iter.next());
      }
    }
  }
  
  /**
   * Type 0 is an insert, type 2 a delete, and type 1 is applied as a delete and then an insert at
   * the same offset. For example, offset 4 replacing "ab" with "xyz" gives deletedText(4,2) and
   * then insertedText(4,3). The text event is fired for every type, even unknown ones.
   */
  private void _textChanged(OTextEvent textEvent, OTextContentProxy viewTextContent)
  {
    switch (textEvent.getEventType())
    {
      case 0:
        viewTextContent.insertedText(
          textEvent.getOffset(),
          textEvent.getInsertedPart().length());
        break;
      case 1:
        viewTextContent.deletedText(
          textEvent.getOffset(),
          textEvent.getDeletedPart().length());
        viewTextContent.insertedText(
          textEvent.getOffset(),
          textEvent.getInsertedPart().length());
        break;
      case 2:
        viewTextContent.deletedText(
          textEvent.getOffset(),
          textEvent.getDeletedPart().length());
        break;
    }
    fireTextEvent(
      new TextEvent(
        this,
        (TextEvent)textEvent,
        viewTextContent));
  }
  
  protected void editPerformed(EditEvent editEvent)
  {
    // Only begin and end edit events are mirrored; any other edit event is dropped.
    if (editEvent.isBeginEdit())
    {
      beginEdit(editEvent.getEditDescription());
    }
    else if (editEvent.isEndEdit())
    {
      endEdit();
    }
  }

  protected void handleNodeInserted(ONode sourceNode, int sourceIndex)
  {
    insertChildNChildrenAt(sourceNode, sourceIndex);
  }
  
  /**
   * Descendant mappings are dropped first, recursively, then the node's own view nodes are
   * detached. removeViewNode already removed the node's entry, so the last remove finds nothing.
   */
  protected void handleNodeRemoved(ONode sourceNode)
  {
    removeViewsNodes(sourceNode);
    removeViewNode(sourceNode);
    m_SourceNodeToViewNodesMap.remove(sourceNode);
  }

  protected void removeViewNode(ONode sourceNode)
  {
    // remove both returns the mapping and drops it in one step.
    Object viewObject = m_SourceNodeToViewNodesMap.remove(sourceNode);
    if (viewObject != null)
    {
      if (viewObject instanceof ONode)
      {
        ONode viewNode = (ONode)viewObject;
        OElement viewParent = viewNode.getParent();
        // A view node can be without a parent if it was never attached, for example when its
        // chosen parent could not have children.
        if (viewParent != null) viewParent.removeChild(viewNode);
      } 
      else 
      {
        Iterator viewNodes = ((List)viewObject).iterator();
        while(viewNodes.hasNext())
        {
          ONode viewNode = (ONode)viewNodes.next();
          OElement viewParent = viewNode.getParent();
          if (viewParent != null) viewParent.removeChild(viewNode);
        }
      }
    }
  }

  /**
   * Only map entries are removed, deepest nodes first. The descendants' view nodes are not
   * detached here one by one.
   */
  protected void removeViewsNodes(ONode sourceNode) 
  {
    if (sourceNode.mayHaveChildren())
    {
      Iterator children=sourceNode.getChildren();
      while (children.hasNext())
      {
        ONode child = (ONode)children.next();
        removeViewsNodes(child);
        m_SourceNodeToViewNodesMap.remove(child);
      }
    }
  }

  protected void handleContentChanged(ONode sourceNode)
  {
    // Do nothing
  }

  /**
   * Only single-node mappings fire a flag event; list-backed or unmapped nodes are skipped.
   */
  protected void handleFlagChanged(ONode sourceNode)
  {
    Object viewObject = m_SourceNodeToViewNodesMap.get(sourceNode);
    if (viewObject instanceof ONode)
    {
      ONode viewNode = (ONode)viewObject;
      fireFlagEvent(viewNode);
    }
  }

  /**
   * Registered on the source while active. Content, attribute and text events are each bracketed
   * by beginEdit/endEdit, with endEdit in finally so the bracket closes even on an exception; load
   * and edit events are forwarded unwrapped.
   */
  private final class InnerDelegatingDocumentListener
    implements DocumentListener
  {
    @Override
    public void loadPerformed(LoadEvent loadEvent)
    {
      ProxyViewDocument.this.loadPerformed(loadEvent);
    }

    @Override
    public void contentChanged(ONodeEvent nodeEvent)
    {
      ProxyViewDocument.this.beginEdit("ProxyViewContentChanged");
      try
      {
        ProxyViewDocument.this.contentChanged(nodeEvent);
      }
      finally
      {
        ProxyViewDocument.this.endEdit();
      }
    }

    @Override
    public void attributeChanged(OAttributeEvent attributeEvent)
    {
      ProxyViewDocument.this.beginEdit("ProxyViewAttributeChanged");
      try
      {
        ProxyViewDocument.this.attributeChanged(attributeEvent);
      }
      finally
      {
        ProxyViewDocument.this.endEdit();
      }
    }

    @Override
    public void textChanged(OTextEvent textEvent)
    {
      ProxyViewDocument.this.beginEdit("ProxyViewTextChanged");
      try
      {
        ProxyViewDocument.this.textChanged(textEvent);
      }
      finally
      {
        ProxyViewDocument.this.endEdit();
      }
    }

    @Override
    public void editPerformed(EditEvent editEvent)
    {
      ProxyViewDocument.this.editPerformed(editEvent);
    }
  }
   
  // Content type 3 is a comment node.
  private static boolean isTemplateEditableRegionBegin(final ONode node)
  {
    // The type check comes first, so the cast to OCommentContent only runs for comment nodes.
    return node.getOContentType() == 3 &&
           TemplateUtils.isTemplateEditableRegionBegin(((OCommentContent)node).getText());
  }

  private static boolean isTemplateEditableReqionEnd(final ONode node)
  {
    return node.getOContentType() == 3 &&
           TemplateUtils.isTemplateEditableRegionEnd(((OCommentContent)node).getText());
  }

  /**
   * Walks the comments under sourceNode's parent, remembering the latest begin index and checking
   * each end that follows it. It returns true when the node lies strictly inside the region, sits
   * right after the end, or when the end is its parent's last child or directly follows the begin.
   * For example, with begin 2 and end 5, nodeIndex 3 and nodeIndex 6 both return true.
   */
  protected boolean templateEditableRegionInVicinity(ONode sourceNode)
  {
    NodeIterator              iter                                      = m_SourceDocument.createNodeIterator(sourceNode.getParent(), new CommentFilter());
    int                       editableRegionBeginCommentIndex           = -1;
    int                       editableRegionEndCommentIndex             = -1;
    ONode                     commentNode                               = null;
    int                       nodeIndex                                 = sourceNode.getParent().indexOf(sourceNode);

    // The walk stops at the first node that is not a comment or when the iterator runs out.
    while((commentNode = iter.nextNode()) != null && commentNode.getOContentType() == 3)
    {
      if (TemplateUtils.isTemplateEditableRegionBegin(((OCommentContent)commentNode).getText()))
      {
        // Indexes are positions within each comment's own parent, while nodeIndex is a position
        // within sourceNode's parent.
        editableRegionBeginCommentIndex = commentNode.getParent().indexOf(commentNode);
      }
      else if (TemplateUtils.isTemplateEditableRegionEnd(((OCommentContent)commentNode).getText()))
      {
        editableRegionEndCommentIndex = commentNode.getParent().indexOf(commentNode);

        if (editableRegionBeginCommentIndex != -1 &&
            editableRegionEndCommentIndex > editableRegionBeginCommentIndex)
        {
          if (nodeIndex > editableRegionBeginCommentIndex &&
              nodeIndex < editableRegionEndCommentIndex)
          {
            return(true);
          }
          else if (nodeIndex > editableRegionBeginCommentIndex &&
                   (nodeIndex - 1) == editableRegionEndCommentIndex)
          {
            return(true);
          }
          else if (commentNode.getParent().getChildCount() - 1 == editableRegionEndCommentIndex)
          {
            return(true);
          }
          else if (editableRegionBeginCommentIndex + 1 == editableRegionEndCommentIndex)
          {
            return(true);
          }
        }
      }
    }
    iter.detach();

    return(false);
  }

  /**
   * Moves the view nodes found between each editable region begin and end
   * comment under the view node(s) of the begin comment.
   */
  protected void handleTemplateEditableRegion()
  {
    // On each end comment, the view nodes of the source siblings strictly between the last begin
    // and this end are moved to index 0 of the begin's view. The walk runs backwards so source
    // order is kept; for example, siblings 2 and 3 between 1 and 4 end up in the order [2, 3].
    NodeIterator              iter                                      = m_SourceDocument.createNodeIterator(m_SourceDocument, new CommentFilter());

    ONode                     editableRegionBeginCommentNode            = null;
    ONode                     commentNode                               = null;

    while((commentNode = iter.nextNode()) != null && commentNode.getOContentType() == 3)
    {
      if (TemplateUtils.isTemplateEditableRegionBegin(((OCommentContent)commentNode).getText()))
      {
        editableRegionBeginCommentNode = commentNode;
      }
      else if (TemplateUtils.isTemplateEditableRegionEnd(((OCommentContent)commentNode).getText()))
      {
        // An end seen before any begin looks up a null key, which the HashMap returns as null, so
        // that end is skipped.
        Object    viewObject = getViewNodesFromSourceNode(editableRegionBeginCommentNode);
        ONode     editableRegionViewNode = null;
        if (viewObject != null)
        {
          if (viewObject instanceof ONode)
          {
            editableRegionViewNode = (ONode)viewObject;
            if (editableRegionViewNode != null)
            {
              ONode parent = commentNode.getParent();

              int startIndex = parent.indexOf(editableRegionBeginCommentNode);
              int endIndex   = parent.indexOf(commentNode);

              // Adjacent begin and end have nothing between them to move.
              if ((endIndex - 1) == startIndex) continue;

              for(int i=endIndex - 1; i>startIndex; i--)
              {
                viewObject = getViewNodesFromSourceNode(parent.getChildAt(i));
                if (viewObject != null)
                {
                  if (viewObject instanceof ONode)
                  {
                    ONode viewNode = (ONode)viewObject;
                    ONode p = viewNode.getParent();
                    ONode n = p.removeChild(viewNode);

                    editableRegionViewNode.insertChildAt(n, 0);
                  }
                  else
                  {
                    List list = (List)viewObject;

                    for(int j=list.size()-1; j>=0; j--)
                    {
                      ONode viewNode = (ONode)list.get(j);
                      ONode p = viewNode.getParent();
                      ONode n = p.removeChild(viewNode);

                      editableRegionViewNode.insertChildAt(n, 0);
                    }
                  }
                }
              }
            }
          }
          else
          {
            // When the begin comment is backed by several view nodes, the same move is repeated
            // for each of them, from the last to the first.
            List viewObjectList = (List)viewObject;
            for(int j = viewObjectList.size() - 1; j>=0; j--)
            {
              editableRegionViewNode = (ONode)viewObjectList.get(j);
              if (editableRegionViewNode != null)
              {
                ONode parent = commentNode.getParent();

                int startIndex = parent.indexOf(editableRegionBeginCommentNode);
                int endIndex   = parent.indexOf(commentNode);

                if ((endIndex - 1) != startIndex)
                {
                  for(int i=endIndex - 1; i>startIndex; i--)
                  {
                    viewObject = getViewNodesFromSourceNode(parent.getChildAt(i));
                    if (viewObject != null)
                    {
                      if (viewObject instanceof ONode)
                      {
                        ONode viewNode = (ONode)viewObject;
                        ONode p = viewNode.getParent();
                        ONode n = p.removeChild(viewNode);

                        editableRegionViewNode.insertChildAt(n, 0);
                      }
                      else
                      {
                        List list = (List)viewObject;

                        // Reuses the outer loop counter.
                        for(j=list.size()-1; j>=0; j--)
                        {
                          ONode viewNode = (ONode)list.get(j);
                          ONode p = viewNode.getParent();
                          // Only list entries that still have a parent are moved.
                          if (p != null)
                          {
                            ONode n = p.removeChild(viewNode);

                            editableRegionViewNode.insertChildAt(n, 0);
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
    }

    iter.detach();
  }

  /**
   * List entries go in at consecutive indexes starting at viewIndex, in list order; for example,
   * viewIndex 2 with [a, b] puts a at 2 and b at 3.
   */
  protected final void insertChildAt(ONode viewParent, Object viewChildObject, int viewIndex)
  {
    if (viewChildObject instanceof ONode)
    {
      ProxyViewDocumentUtils.insertChildAt(null, viewParent, (ONode)viewChildObject, viewIndex);
    }
    else
    {
      Iterator viewChildren = ((List)viewChildObject).iterator();
      while(viewChildren.hasNext())
      {
        ProxyViewDocumentUtils.insertChildAt(null, viewParent, (ONode)viewChildren.next(), viewIndex++);
      }
    }
  }
  
  @Override
  public void setViewType(boolean jspVE)
  {
      // The flag defaults to true and is only stored here.
      this.jspVE=jspVE;
  }
  
  @Override
  public boolean isJSPVE()
  {
      return this.jspVE;
  }
  
  
  private boolean                                 m_Active = false;                                  
  private boolean                                 m_Rebuilding = false;                              
  /**
   * The same instance is used for adding and removing, so handleDeactivated removes exactly the
   * listener that handleActivated added.
   */
  private final DocumentListener                  m_InnerDelegatingDocumentListener = new InnerDelegatingDocumentListener();
  /**
   * The key is a source node and the value is one ONode or a List of ONodes; the source document
   * is mapped to this document itself.
   */
  protected final HashMap<ONode, Object>            m_SourceNodeToViewNodesMap = new HashMap<ONode, Object>();
  private PropertyChangeSupport                   m_PropertyChangeSupport;                           
  protected final GenericDocument                         m_SourceDocument;                                  
  /**
   * Stays null until getStylesManager first needs it.
   */
  private HtmlDocumentStylesManager       m_HtmlDocumentStylesManager;
  private boolean                                 jspVE = true;

  
}
