package oracle.jdevimpl.webapp.design.view;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.html.OHTMLLinkElement;
import oracle.jdevimpl.webapp.model.content.dom.traversal.MetadataNodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

/**
 * Shared view document utility methods.
 **/
public class ViewDocumentUtils {

  /**
   * Returns the HEAD node for the specified document. If the specified
   * document does not already have a HEAD node then it will create one
   * inserting it just before the BODY node.
   *
   * @param viewDocument The view document.
   * @return The HEAD node.
   **/
  public static ONode getHeadNode(OViewDocument viewDocument) {
    // The search is document-wide, and only the first HEAD found is used.
    MetadataNodeFilter filter = new MetadataNodeFilter(HtmlMetadataKeys.HEAD_EL);

    NodeIterator iter = viewDocument.createNodeIterator(viewDocument, filter);
    ONode head = iter.nextNode();
    iter.detach();

    if (head == null) {
      filter = new MetadataNodeFilter(HtmlMetadataKeys.BODY_EL);

      iter = viewDocument.createNodeIterator(viewDocument, filter);
      ONode body = iter.nextNode();
      iter.detach();

      // When there is neither a HEAD nor a BODY, nothing is created and null is returned.
      if (body != null) {
        ONode bodyParent = body.getParent();
        head = viewDocument.createNode(body.getContentInfo().getNamespaceUri(), HtmlMetadataKeys.HEAD_EL_NAME);
        // Inserting at the BODY's own index places the new HEAD right before it.
        bodyParent.insertChildAt(head, bodyParent.indexOf(body));
      }
    }

    return head != null ? head : null;
  }



  /**
   * Adds a stylesheet link to the view document. If the document already
   * has HEAD then it will insert it into that node. If the node does not
   * exist then an HEAD node will be added to precede the BODY node.
   *
   * @param viewDocument The view document.
   * @param rel The REL attribute value or null.
   * @param type The TYPE attribute value or null.
   * @param href The HREF attribute value or null.
   * @return Returns true if a stylesheet link was successfully inserted; false otherwise.
   **/
  public static boolean addStyleSheet(OViewDocument viewDocument,
                                      String rel,
                                      String type,
                                      String href) {
    ONode head = getHeadNode(viewDocument);
    if (head == null) {
      return false;
    }

    // The link is created in the HEAD's namespace, so it matches XHTML or plain HTML content.
    ONode link = viewDocument.createNode(head.getContentInfo().getNamespaceUri(), HtmlMetadataKeys.LINK_EL_NAME);
    if (link == null) {
      return false;
    }

    // The link is attached before its attributes are set, and null arguments leave those
    // attributes unset.
    head.appendChildTo(link);
    // This cast assumes that createNode returns an OHTMLLinkElement for the link element name.
    OHTMLLinkElement htmlLink = (OHTMLLinkElement)link;

    if (rel != null) {
      htmlLink.setRel(rel);
    }
    if (type != null) {
      htmlLink.setType(type);
    }
    if (href != null) {
      htmlLink.setHref(href);
    }

    return true;
  }

}
