/*
 * Updates a proxy view document in place when a source model event is limited to attribute edits
 * on one element. Events that change the document or its structure return false. So do events with
 * no change details, with zero or several changed nodes, or whose single changed node is not an
 * element. Otherwise the element and its prior attribute values go to the subclass's
 * handleAttributeChanges, and its result becomes the return value.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import java.util.Collection;
import java.util.Map;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.model.XmlModelEvent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AttributeChangeSyncTask extends ViewDocumentSyncTask
{
  public AttributeChangeSyncTask()
  {
  }

  @Override
  public boolean syncViewDocument( XmlModelEvent xme,
                                   DomProxyViewDocument viewDocument )
  {
    // We can't handle any changes that require rebuilding the structure or
    // any but the simpliest of calls.
    if( xme.isDomDocumentChanged() || xme.isDomStructureChanged() )
    {
      return false;
    };

    boolean handledUpdate = false;
    if( xme.isDomAttributeChanged() )
    {
      NodeChangeDetails details = xme.getNodeChangeDetails( );
      if( ( details == null ) || ( details == NodeChangeDetails.NO_DETAILS_AVAILABLE ) )
      {
        return handledUpdate;
      }

      Collection<Node> changedNodes = details.getChangedNodes();
      // Exactly one changed node is required, so an event touching two elements returns false
      // rather than handling either.
      if( ( changedNodes != null ) && ( changedNodes.size() == 1 ) )
      {
        // using the first one.
        Node node = changedNodes.iterator().next();
        if( node.getNodeType() == Node.ELEMENT_NODE )
        {
          Element changed = (Element)node;
          Map<QualifiedName, String> changedAttrs = details.getPriorAttributeValues( changed );
          handledUpdate = handleAttributeChanges( changed, changedAttrs, viewDocument );
        }
      }
    }
    return handledUpdate;
  }

  /**
   * The value returned here is passed straight back as the result of syncViewDocument.
   */
  protected abstract boolean handleAttributeChanges( Element source,
                                                     Map<QualifiedName, String> changedAttributes, 
                                                     DomProxyViewDocument viewDocument );
}
