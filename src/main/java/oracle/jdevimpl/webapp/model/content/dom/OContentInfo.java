package oracle.jdevimpl.webapp.model.content.dom;

/**
 * <p>Information for the type of content contained in an ONode. The type is
 * identified by its local name, and namespace URI. The namespace id is an
 * integer representation of the namespace URI.
 *
 */ 
public interface OContentInfo
{
  /**
   * Name of the content represented by this OContentInfo
   * @return content's name
   */
  public String getName();
  
  /**
   * Namespace ID of the namespace that the represented content belongs to.
   * @return Namespace ID of the namespace that the represented content belongs
   * to.
   */
  public int getNamespaceId();
  
  /**
   * Returns the URI of the namepsace that this content belongs to.
   * @return Namespace URI of the namepsace that this content belongs to.
   */
  public String getNamespaceUri();
}
