package oracle.jdevimpl.webapp.controller;

import oracle.jdevimpl.webapp.view.PositionInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <code>CommandContext</code> denotes the context under which a command
 * shall be handled.
 */
public interface CommandContext
{

  /**
   * Retreives the DOM-Document of this context. Use this method to create
   * new Nodes under the document, or get the document-itself.
   * 
   * @return the document.
   */
  public Document getDomDocument();

  /**
   * Return the node in the bubbling chain this command is now processed. 
   */
  public Node getNode();
  
  /**
   * Return the node this context originated from.
   */
  public Node getOriginalNode();

  /**
   * Allow to commands to have some context related input data.
   * 
   * @return the context's input data, or <code>null</code>, if no 
   * input data has been defined.
   */
  public Object getInputData();

  /**
   * Allow to commands to have some context related position (mouse-position,
   * or key-position) data.
   * 
   * @return the context's position data.
   */
  public PositionInfo getPositionInfo();
  
  /**
   * Check whether the node from this context is bubbled, i.e. a command
   * was submitted with an original node that can not handle this command
   * so the controller has moved up the tree and is now handling the command
   * from a parent node of the original node.
   */
  public boolean isBubbled();
}
