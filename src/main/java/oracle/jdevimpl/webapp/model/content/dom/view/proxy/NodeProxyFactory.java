/*
 * A static factory that wraps a node in the proxy class matching its kind. One overload is keyed
 * on the O content type code and the other on the DOM node type. Documents, attributes, document
 * fragments and unrecognized types are rejected with IllegalArgumentException.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import oracle.jdevimpl.webapp.model.content.dom.OCommentContent;
import oracle.jdevimpl.webapp.model.content.dom.ODocumentType;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OProcessingInstruction;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;

public class NodeProxyFactory
{
  public static ONode createProxy(ONode node)
  {
    // The codes follow the casts and error messages below: 0 document, 1 element, 2 text, 3
    // comment, 4 attribute, 5 processing instruction, 6 document type. OContentProxy maps DOM node
    // types onto these same codes.
    switch (node.getOContentType())
    {
      case 0 :
                   throw new IllegalArgumentException("Cannot create a proxy for a Document.");

      case 1 :
                   return new OElementProxy((OElement)node);

      case 2 :
                   return new OTextContentProxy((OTextContent)node);

      case 3 :
                   return new OCommentContentProxy((OCommentContent)node);

      case 4 :
                   throw new IllegalArgumentException("Cannot create a proxy for an attrbiute.");

      case 5 :
                   return new OProcessingInstructionProxy((OProcessingInstruction)node);

      case 6 :
                   return new ODocumentTypeProxy((ODocumentType)node);

      default                     :
                      throw new IllegalArgumentException("Unknown node type.");
    }
  }

  public static ONode createProxy(org.w3c.dom.Node node)
  {
    // Only TEXT_NODE reaches the text proxy; CDATA section, entity and notation nodes fall to the
    // default branch and throw.
    switch (node.getNodeType())
    {
      case org.w3c.dom.Node.DOCUMENT_NODE     :
                   throw new IllegalArgumentException("Cannot create a proxy for a Document.");

      case org.w3c.dom.Node.DOCUMENT_TYPE_NODE:
                   return new ODocumentTypeProxy((org.w3c.dom.DocumentType)node);

      case org.w3c.dom.Node.DOCUMENT_FRAGMENT_NODE:
                   throw new IllegalArgumentException("Cannot create a proxy for a Document Fragment.");

      case org.w3c.dom.Node.ELEMENT_NODE  :
                   return new OElementProxy((org.w3c.dom.Element)node);

      case org.w3c.dom.Node.TEXT_NODE     :
                   return new OTextContentProxy((org.w3c.dom.CharacterData)node);

      case org.w3c.dom.Node.COMMENT_NODE  :
                   return new OCommentContentProxy((org.w3c.dom.Comment)node);

      case org.w3c.dom.Node.ATTRIBUTE_NODE:
                   throw new IllegalArgumentException("Cannot create a proxy for an attrbiute.");

      case org.w3c.dom.Node.PROCESSING_INSTRUCTION_NODE :
                   return new OProcessingInstructionProxy((org.w3c.dom.ProcessingInstruction)node);

      default                     :
                   throw new IllegalArgumentException("Unknown node type.");
    }
  }

  /**
   * Private, so the class is used only through its static methods.
   */
  private NodeProxyFactory()
  {
  }
}
