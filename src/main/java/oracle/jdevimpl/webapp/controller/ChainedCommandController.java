package oracle.jdevimpl.webapp.controller;

/**
 * <code>ChainedCommandController</code> to allow two CommandControllers
 * to handle commands in a chain. If the first controller was successful
 * handling a command, the second controller does not get notified.
 * 
 * @todo improve the chaining mechanism to accept and handle multiple CommandControllers!
 */
public class ChainedCommandController implements CommandController
{

  /**
   * Creates a new chainedController, or chains the newController to the
   * original one.
   * 
   * @param p_OriginalController the original controller.
   * @param p_NewController the controller to be chained to the original one. Can be null, 
   *     in this case the original is chained and returned.
   * @return the newly created CommandController or the original chained CommandController.
   */
  public static CommandController chainController(CommandController p_OriginalController, CommandController p_NewController)
  {
    CommandController controller;
    // A null original yields the new controller unchanged, which may itself be null.
    if (p_OriginalController == null)
    {
      controller = p_NewController;
    }
    else if (p_OriginalController instanceof ChainedCommandController)
    {
      // An existing chain is extended in place and returned. The private chainController silently
      // refuses a controller that is already a direct link.
      controller = p_OriginalController;
      ((ChainedCommandController)p_OriginalController).chainController(p_NewController);
    }
    else
    {
      // A new link also accepts a null new controller; handleCommand skips a null second link.
      controller = new ChainedCommandController(p_OriginalController, p_NewController);
    }

    return controller;
  }

  /**
   * Removes a controller from the chain. 
   * 
   * @param p_OriginalController the original controller.
   * @param p_ControllerToRemove the controller to be removed from the chain.
   * @return the controller that was chainged with the original controller 
   *     before p_ControllerToRemove was added, or the original controller, 
   *     if p_ControllerToRemove was never chained to the original one,
   *     or <code>null</code> if no other controller was chained to the 
   *     original controller.
   */
  public static CommandController unchainController(CommandController p_OriginalController, CommandController p_ControllerToRemove)
  {
    CommandController controller;
    // Removing the original itself leaves no controller, even if others were chained behind it.
    if (p_OriginalController == p_ControllerToRemove)
    {
      controller = null;
    }
    else if (p_OriginalController instanceof ChainedCommandController)
    {
      // The result can be the second controller, the original, or this chain after it has been
      // changed in place, so callers must store the return value.
      controller = ((ChainedCommandController)p_OriginalController).unchainController(p_ControllerToRemove);
    }
    else
    {
      controller = p_OriginalController;
    }

    return controller;
  }

  /**
   * Handle a number of commands, starting with the specified controller.
   * We first ask all commands to be handled by the given controller, then we
   * dig deeply into the controller if it is a ChainedCommandController.
   * 
   * @param p_Commands the commands to be handled.
   * @param p_Context the context to handle the commands in.
   * @param p_Controller the initial controllers to start processing with.
   * @return the command that was handled, or null.
   */
  public static Command handleCommands(
      Command[] p_Commands,
      CommandContext p_Context,
      CommandController p_Controller)
  {
    Command command = null;

    // Unlike handleCommand, every command is offered to the original controller before any command
    // reaches the second, so the original's priority holds across the whole array.
    if (p_Controller instanceof ChainedCommandController)
    {
      ChainedCommandController chainedController = (ChainedCommandController)p_Controller;
      CommandController originalController = chainedController.m_OriginalController;

      if (originalController != null)
      {
          //First try the original controller!
          for (int i = 0; i < p_Commands.length; i++)
          {
              if (p_Commands[i] != null)
              {
                  // Null entries in the array are skipped; the first command accepted is returned.
                  if (originalController.handleCommand(p_Commands[i], p_Context) == true)
                  {
                      return p_Commands[i];
                  }
              }
          }
      }
      
      if (chainedController.m_SecondController != null)
      {
          command = handleCommands(p_Commands, p_Context, chainedController.m_SecondController);
      }
    }
    else
    {
      for (int i = 0; i < p_Commands.length; i++)
      {
        if (p_Commands[i] != null)
        {
          if (p_Controller.handleCommand(p_Commands[i], p_Context) == true)
          {
            return p_Commands[i];
          }
        }
      }
    }

    return command;
  }

  /**
   * Try to handle a command in this context. First asks the original 
   * controller to handle the comamnd, and if it refuses it, tries the 
   * second controller.
   */
  public boolean handleCommand(Command p_Command, CommandContext p_Context)
  {
    if (m_OriginalController != null)
    {
      boolean handled = m_OriginalController.handleCommand(p_Command, p_Context);
      if (handled)
      {
        return true;
      }
    }

    if (m_SecondController != null)
    {
      return m_SecondController.handleCommand(p_Command, p_Context);
    }

    return false;
  }
  
  private ChainedCommandController(CommandController p_OriginalController, CommandController p_NewController)
  {
    m_OriginalController = p_OriginalController;
    m_SecondController = p_NewController;
  }
  
  private CommandController unchainController(CommandController p_ControllerToRemove)
  {
    // A chain is always built with a non-null original, so only an explicit null argument could
    // match a null original here.
    if (p_ControllerToRemove == m_OriginalController)
    {
      //If this was the original one, the secondController is the new original
      // and the newly original might be null!
      return m_SecondController; 
    }
    else
    {
      if (m_SecondController != null)
      {
        if (p_ControllerToRemove == m_SecondController)
        {
          ////If this was the second one, the original one shall remain the original
          return m_OriginalController;
        }
        else 
        {
          //Maybe the controller is inside the 2nd controller?
          if (m_SecondController instanceof ChainedCommandController)
          {
            // The nested chain may collapse to a single controller, which then replaces the second
            // link.
            m_SecondController = ((ChainedCommandController)m_SecondController).unchainController(p_ControllerToRemove);
          }
        }
      }
      else
      {
        //Nothing to remove! Just return the original...
      }
    }
    return this;
  }
  
  private boolean chainController(CommandController p_NewController)
  {
    // Duplicates are caught only at this level; a controller deeper in a nested chain can still be
    // added again.
    if (p_NewController == m_OriginalController || p_NewController == m_SecondController)
    {
      //Cant chain controller twice!
      return false;
    }
    
    if (m_SecondController == null)
    {
      m_SecondController = p_NewController;
    }
    else
    {
      // Appending goes through the static method, so the tail grows as nested two-element chains.
      m_SecondController = ChainedCommandController.chainController(m_SecondController, p_NewController);
    }
    return true;
  }

  private CommandController m_OriginalController;

  private CommandController m_SecondController;
}
