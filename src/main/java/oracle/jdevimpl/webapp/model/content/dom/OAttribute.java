package oracle.jdevimpl.webapp.model.content.dom;

/**
 * Representation of the model for a HTML attribute node
 *
 */ 
public interface OAttribute extends OContent
{ 
  /**
   * Returns the owner element
   * @return The owner element
   */
  public ONode getOwner();

  /**
   * Returns whether the value of the attribute is a simple string
   * @return <code>True</code> is the value of the attribute is a simple string,
   * <code>false</code> otherwise
   */
  public boolean isString();

  /**
   * Returns the attribute's value if it's a string or the text equivalent of
   * the Node's value if it's a node
   * @return The attribute's value
   */
  public String getValue();
  
  /**
   * Sets an attribute's value
   * @param value The new value of the attribute 
   */
  public void setValue(String value);

  /** Returns the model representation of the attribute's value
   * @return An ONode representing the attribute's value or <code>null</code>
   * if the attribute has simple string value. Use <code>isString</code> to
   * know the type of value.
   */
  public ONode getONodeValue();

  /** Sets the ONode that represents the attribute's value.
   * @param value An ONode representing the attribute's value
   */
  public void setValue(ONode value);
}
