package oracle.jdevimpl.webapp.model.content.dom;

/**
 * Represents a document type declaration. Body content cannot be edited
 * (whether through methods such as insertText() or Ranges).
 */
public interface ODocumentType extends ONode
{
  /**
   * Constant returned by {@link ONode#getName} for ODocumentType nodes.
   * 
   * @see ONode#getName
   */
  String NODE_NAME = "#document-type";
}
