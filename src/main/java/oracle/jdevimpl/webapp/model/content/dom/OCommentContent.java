package oracle.jdevimpl.webapp.model.content.dom;

/**
 * Interface for an OContent node that represents an HTML comment
 *
 */
public interface OCommentContent extends OTextContent 
{
  /**
   * The name of the node 
   */
  public final static String NODE_NAME = "#comment";
}
