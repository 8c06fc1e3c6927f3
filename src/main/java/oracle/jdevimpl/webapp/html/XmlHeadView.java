/*
 * Presents only the head part of an HTML document model. Traversal accepts the head element and
 * its direct children, skips deeper descendants and rejects everything else. Selection and
 * positions pass straight through to the base model. The head node is cached in _headNode: it is
 * looked up after creation and on each model event, and the filter and tree walker read that
 * cached value. Model events are forwarded only when they touch the head or when the head itself
 * changed.
 */
package oracle.jdevimpl.webapp.html;

import java.util.Iterator;

import javax.swing.Action;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.traversal.NodeFilterTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversalTreeWalker;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.editor.action.SelectAllAction;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class XmlHeadView extends XmlView
{
  public Selection getSelection() 
  {
    // Pass through to the selection of the base model
    return getBaseModel().getSelection();
  }

  
  public DomPosition modelToView(DomPosition modelPosition) 
  {
    return modelPosition;
  }

  public DomPosition viewToModel(DomPosition viewPosition) 
  {
    return viewPosition;
  }
  
  /**
   * The select-all action is created in postAttachmentHook, so this returns null for that name
   * before attachment.
   */
  public Action getAction(String actionString) 
    {
        if ("select_all".equals(actionString)) {
          return _selectAllAction;
        }

    return super.getAction(actionString);
  }

  /**
   * Creates a tree walker rooted at the head node.
   *
   * @return new instance of <code>HeadViewTreeWalker</code>
   */
  public TreeWalker createTreeWalker() {
    return new HeadViewTreeWalker();
  }



  protected TreeTraversal getTreeTraversalImpl() {
    return _treeTraversal;
  }

  protected boolean validatesTransactions()
  {
    return false;
  }

  @Override
  protected void postCreationHook() {
    super.postCreationHook();
    // init _headNode field
    getHeadNode(true);
  }

  @Override
  protected void postAttachmentHook() {
    super.postAttachmentHook();
    _selectAllAction =
      new SelectAllAction(getTranslatedString("SELECT_NODES_ACTION"));
    _selectAllAction.setModel(this);
  }


  /**
   * Refreshes the cached head first. An event is forwarded only if the head changed, or if the
   * change root and the head are nested in either direction. Unrelated changes, such as an edit
   * inside body, are dropped by returning null. Events with no change root are always forwarded.
   */
  @Override
  protected XmlModelEvent transformModelEvent(XmlModelEvent modelChangeEvent) {
    XmlModelEvent result;
      Node headNode = getHeadNode(true);
      Node changeRoot = modelChangeEvent.getChangeRoot();
    if (changeRoot != null) {
      if (_headNodeChanged ||
          DomUtils.isNodeOrDescendant(headNode, changeRoot) ||
          DomUtils.isNodeOrDescendant(changeRoot, headNode)) {
        result = super.transformModelEvent(modelChangeEvent);
      } else {
        result = null;
      }
    } else {
      result = super.transformModelEvent(modelChangeEvent);
    }
    return result;
  }


  protected Node getHeadNode() {
    return getHeadNode(false);
  }

  /**
   * With refresh false, returns the cached node without searching. With refresh true, takes the
   * first head element found, or null, and records in _headNodeChanged whether it differs from the
   * previous value.
   */
  protected Node getHeadNode(boolean refresh)
  {
      if (!refresh){
          return _headNode;
      }
      Node oldHeadNode=_headNode;
      Iterator headNodes=
          XmlDomUtils.findNodes(getBaseModel(), HtmlMetadataKeys.HEAD_EL);
      if (headNodes.hasNext()){
        _headNode=(Node)headNodes.next();
      }else{
        _headNode=null;
      }
      _headNodeChanged=ModelUtil.areDifferent(_headNode,oldHeadNode);
  
      return _headNode;      
  }


  /**
   * Tree walker over the view's tree traversal whose root is the head node.
   */
  private class HeadViewTreeWalker extends TreeTraversalTreeWalker
  {
    protected TreeTraversal getTreeTraversal() 
    {
      return XmlHeadView.this.getTreeTraversal();
    }

    public Node getRoot() 
    {
        return XmlHeadView.this.getHeadNode();
    }
  }


  /**
   * Node filter that limits tree traversal and selection to the head node
   * and its direct children.
   */
  private class HeadNodeFilter implements NodeFilter {
      public short acceptNode(Node node) 
    {
        // The document node is accepted so traversal from the root can reach the head.
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
          return NodeFilter.FILTER_ACCEPT;
        }
      Node headNode =getHeadNode();
      if ((node == headNode) || (node.getParentNode() == headNode)) {
        return NodeFilter.FILTER_ACCEPT;
      } else if ((headNode != null) &&
                 DomUtils.isDescendant(headNode, node)) {
        // Under DOM traversal rules, skip hides deeper head descendants while still visiting their
        // children, which are skipped in turn. Reject drops a node together with its whole
        // subtree.
        return NodeFilter.FILTER_SKIP;
      } else {
        return NodeFilter.FILTER_REJECT;
      }
    }
  }

  private TreeTraversal _treeTraversal = new NodeFilterTreeTraversal(NodeFilter.SHOW_ALL,
                                                                     new HeadNodeFilter());
  private SelectAllAction _selectAllAction;
  /**
   * Set by each refreshing getHeadNode call and read by transformModelEvent to forward events
   * after the head is replaced or removed.
   */
  private boolean _headNodeChanged;
  private Node _headNode;
}
