package oracle.jdevimpl.webapp.controller;

import org.w3c.dom.Node;

/**
 * <code>CommandContextProvider</code>an interface for objects than can 
 * provide their current command-context.
 */
public interface CommandContextProvider
{

  /**
   * Retrieves the comamnd context for the current context if not yet retrieved.
   * 
   * @return the CommandContext for this provider.
   */
  public CommandContext getCurrentCommandContext();
  
  /**
   * Gets the source node for the current command.
   * 
   * @param p_Bubbled whether we want the currently (possible bubbled)
   *                  command, or the originally node.
   * 
   * @return the currently valid node of this command context.
   */
  public Node getCurrentContextNode(boolean p_Bubbled);
}
