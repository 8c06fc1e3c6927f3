package oracle.jdevimpl.webapp.controller;

/**
 * <code>CommandController</code> is a central controller able to receive
 * commands from other components and handle them by manipulating the
 * underlying objects. Command controllers can be put on top of other command
 * controllers.
 * 
 * XXX shouldn't this be referred to as a CommandHandler? Well, maybe not, since there's
 * already a class by that name...
 */
public interface CommandController
{

  /**
   * Sends the specified command to this controller to be handled in the
   * passed context.
   * 
   * @param p_Command
   *          the command to be handled.
   * @param p_Context
   *          the command context to be used to handle this command.
   * 
   * @return <i>true</i> if the command was handled, </i>false</i> otherwise.
   */
  public boolean handleCommand(Command p_Command, CommandContext p_Context);
}
