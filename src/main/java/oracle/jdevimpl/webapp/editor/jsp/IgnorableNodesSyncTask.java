/*
 * Lets a view document sync finish without a layout refresh when a DOM structure or attribute
 * change touches only elements that the metadata marks as ignorable for layout refresh.
 * syncViewDocument rejects whole-document changes and events of any other kind, then gathers the
 * removed, added and changed nodes from the event's change details into one set and checks each
 * against the web app metadata resolver.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.util.HashSet;
import java.util.Set;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.ViewDocumentSyncTask;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sync task that handles a change affecting only elements which the
 * metadata marks as ignorable for a layout refresh.
 */
public class IgnorableNodesSyncTask 
  extends ViewDocumentSyncTask
{
  public IgnorableNodesSyncTask()
  {
    super();
  }
 
  @Override
  public boolean syncViewDocument(
    XmlModelEvent event,
    DomProxyViewDocument viewDocument
  )
  {
    // A change of the whole DOM document is never treated as ignorable.
    if ( event.isDomDocumentChanged())
    {
      return false;
    }
    else if ( !(event.isDomStructureChanged() || event.isDomAttributeChanged()))
    {
      return false;
    }

    NodeChangeDetails details = event.getNodeChangeDetails();
    // Without detailed node changes the affected nodes are unknown, so the change is not claimed.
    if (( details != null ) && ( details != NodeChangeDetails.NO_DETAILS_AVAILABLE ) )
    {
      Set<Node> removedNodes = details.getRemovedNodes();
      Set<Node> addedNodes = details.getAddedNodes();
      // The set merges the three node groups, so a node listed in more than one group is checked
      // only once.
      Set<Node> affectedNodes = new HashSet<Node>();
      
      if ( removedNodes != null )
      {
        affectedNodes.addAll(removedNodes);
      }
      if ( addedNodes != null )
      {
        affectedNodes.addAll(addedNodes);
      }
      Set<Node> changedNodes = details.getChangedNodes();
      if ( changedNodes != null )
      {
        affectedNodes.addAll(changedNodes);
      }

      WebAppMetadataResolver resolver = 
        viewDocument.getContext().getXmlView().getWebAppMetadataResolver();
      
      for ( Node affectedNode : affectedNodes )
      {
         // Any node that is not an element, such as text, or any element not marked ignorable
         // rejects the whole change.
         if (( affectedNode.getNodeType() != Node.ELEMENT_NODE ) ||
             !resolver.isLayoutRefreshIgnoreElement((Element)affectedNode))
         {
            return false;
         }
      }
      // Also reached when all three node sets are null or empty, in which case the change is
      // claimed.
      return true;
    }

    return false;
  }  
}
