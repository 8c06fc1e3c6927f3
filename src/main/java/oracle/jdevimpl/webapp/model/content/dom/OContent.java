package oracle.jdevimpl.webapp.model.content.dom;

import org.w3c.dom.Node;

/**
 * Interface implemented by all the objects within the model
 *
 */
public interface OContent extends OContentFlags
{
  /**
   * Document type
   */
  public final static short DOCUMENT_CONTENT = 0;
  
  /** Element type
   */
  public final static short ELEMENT_CONTENT = 1;
  
  /** Text node type
   */
  public final static short TEXT_CONTENT = 2;
  
  /** Comment node type
   */
  public final static short COMMENT_CONTENT = 3;
  
  /** Attribute type
   */
  public final static short ATTRIBUTE_CONTENT = 4;
  
  /** Processing instruction type
   */
  public final static short PROCESSING_INSTRUCTION_CONTENT = 5;
  
  /** Document type
   */
  public final static short DOCUMENT_TYPE_CONTENT = 6;

  /**
   * Returns the type of this node
   * @return The node type
   */
  public short getOContentType();

  /**
   * Returns the owner document
   * @return The content's owner document
   */  
  public ODocument getDocument();

  /**
   * Returns the OContentInfo object holding generic attributes for this node
   * @return The node's content info
   */
  public OContentInfo getContentInfo();

  /**
   * Returns the node's local name. This name does not include any namespace
   * prefix
   * @return The node's local name
   */
  public String getName();

  /**
   * Returns the URI prefix for this node's name or namespace 
   * @return The node's name or namespace prefix
   */
  public String getPrefix();

  /**
   * Returns the node's name or namespace qualified with its URI prefix
   * @return The qualified name
   */
  public String getQualifiedName();

  /**
   * The flag is an index from OContentFlags, in the range 0 to FLAGS_SIZE - 1; an index out of
   * that range throws ArrayIndexOutOfBoundsException.
   */
  public boolean getFlag(short flag) throws ArrayIndexOutOfBoundsException;

  public void setFlag(short flag) throws ArrayIndexOutOfBoundsException;

  public void unsetFlag(short flag) throws ArrayIndexOutOfBoundsException;

  /**
   * Deep copy of this content nodde subtree if depth is greater than zero, 
   * or copy of this content node if depth is zero.
   * @param depth Specifies if you want the node's subtree or not
   * @return A copy of this content node subtree
   */
  public OContent clone(int depth);

  /**
   * When GenericNode.getSourceNode sees generated content, it returns either the fixed DOM source
   * or the foreign source DOM node.
   */
  public boolean isGeneratedContent();
  public ONode getForeignSource();
  public Node getForeignSourceDomNode();

  /**
   * Before visiting this Node instance visit the node
   * @param visitor the content visitor
   */
  public void preAccept(ContentVisitor visitor);
  /**
   * After visiting this Node instance visit the node
   * @param visitor the content visitor
   */
  public void postAccept(ContentVisitor visitor);  
}
