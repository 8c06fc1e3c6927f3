package oracle.jdevimpl.webapp.editor.html;

import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.editor.EditorCustomizerRegistry;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.MetadataNodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomFixedProxyViewDocument;

import org.w3c.dom.Node;

/**
 * Layout view which updates in response to model changes.
 */
public class HtmlLayoutXmlView extends LayoutXmlView
{

  /**
   * Create an appropriate <code>OViewDocument</code> implementation.
   * Our implementation creates a <code>DomFixedProxyViewDocument</code>.
   * @return the newly created document
   */
  public OViewDocument createLayoutDocument(XmlGui editorGui)
  {
    // The cast requires this view's context to be a LayoutXmlViewContext.
    LayoutXmlViewContext viewContext = (LayoutXmlViewContext)this.getViewContext();
    OViewDocument doc = new DomFixedProxyViewDocument(viewContext, editorGui);
    return doc;
  }
  
  /**
   * Retrieve the <code>ONode</code> instance which corresponds to the
   * <em>document.body</em> source element.  (This method only accesses
   * the source XML model within a read lock.)
   * @param viewDocument The <code>OViewDocument</code> being used.
   * @return the view node 
   */
  public ONode getNodeToShow(OViewDocument viewDocument)
  {
    XmlView viewModel = this;
    // The earlier notification state is saved so the finally block restores it instead of forcing
    // it on.
    boolean oldNotificationsEnabled = viewDocument.getNotificationsEnabled();
    // The lock is taken before the try, so every return path below releases it exactly once.
    viewModel.acquireReadLock();
    try
    {
      
      viewDocument.setNotificationsEnabled(false);
      
      // check for editor customizations that prevent the layout root from
      // being just the body element
      if (showBodyOnly())
      {
        ONode layoutRoot = EditorCustomizerRegistry.getLayoutRoot(this,
            viewDocument);
        if (layoutRoot != null)
        {
          // A customized layout root must belong to the view document passed in.
          assert layoutRoot.getDocument() == viewDocument;
          return processNodeToShow(layoutRoot, viewDocument);
        }
      }
     
      // If no body is found in either the source or the view, the whole source document is shown.
      Node sourceToShow = viewModel.getDocument();
       
      // look for <body> element
      // if bodyOnly, start by looking for <body> in the source document
      if (showBodyOnly())
      {
        Iterator<Node> iter = XmlDomUtils.findNodes(viewModel,
                                                    HtmlMetadataKeys.BODY_EL);
        // Only the first body element found in the source is used.
        Node sourceBodyNode = iter.hasNext() ? iter.next() : null;
        if (sourceBodyNode == null)
        {
          // look in the view for body element
          NodeIterator viewIter =
            viewDocument.createNodeIterator(viewDocument,
               new MetadataNodeFilter(HtmlMetadataKeys.BODY_EL));
          ONode viewBodyNode = viewIter.nextNode();
          // in case it was a live node iterator, avoid leaking
          viewIter.detach();
          // The view body is processed and the processed node is returned.
          if (viewBodyNode != null)
          {
            return processNodeToShow(viewBodyNode, viewDocument);
          }
        }
      
        else
        {
          sourceToShow = sourceBodyNode;
        }
        
      }

      // Only a single ONode, or a list holding exactly one, is accepted; anything else falls back
      // to the whole view document.
      Object viewToShow = viewDocument.getViewNodesFromSourceNode(sourceToShow);
      ONode nodeToShow = null;
      if (viewToShow instanceof ONode)
        nodeToShow = (ONode)viewToShow;
      else if ((viewToShow instanceof List) && (((List)viewToShow).size() == 1))
        nodeToShow = (ONode)((List)viewToShow).get(0);
      
      if (nodeToShow != null)
        return processNodeToShow(nodeToShow, viewDocument);
      else
        return processNodeToShow(viewDocument, viewDocument);
        
    }
    finally
    {
      // Notifications are restored while the read lock is still held.
      viewDocument.setNotificationsEnabled(oldNotificationsEnabled);
      viewModel.releaseReadLock();
    }
  
  }
  
  /**
   * Determines whether the editor should only show the contents of the
   * body element and thus create views for only this subtree.
   * @return true unless the options allow content outside the body to be shown
   */
  protected boolean showBodyOnly()
  {
    // should we show things that occur before and after <body> in the source?
    return InvisibleElementsOptions.getOptions() == null
         || !InvisibleElementsOptions.getOptions()
                                     .getShowContentOutsideBody();
  }

}
