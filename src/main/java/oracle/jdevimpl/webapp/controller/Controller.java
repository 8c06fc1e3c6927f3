package oracle.jdevimpl.webapp.controller;

/**
 * This class is the API for all controllers. This API provides only the
 * abitily to get the command manager associated to the component that the
 * controller manages.
 */
public interface Controller {
  /**
   * Returns the command manager associated to this controller.
   ** @return The commandManager
   * value *
   */
  public CommandManager getCommandManager();

  /**
   * Releases the controller. The editor controller removes its listeners and drops its editor
   * reference.
   */
  public void destroy();
}
