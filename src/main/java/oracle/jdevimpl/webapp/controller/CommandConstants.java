/*
 * Defines the fixed ids 0 to 8 for the predefined editor commands and creates those commands
 * through CommandFactory with those ids. Two further commands are obtained by name only and
 * receive ids from the factory counter.
 */
package oracle.jdevimpl.webapp.controller;

/**
 * <code>CommandConstants</code> contains constants and the corresponding command
 * integer values of the well known editor commands.
 */
public final class CommandConstants
{

  public static final int CUT_CMD_ID=0;
  public static final int COPY_CMD_ID=1;
  public static final int PASTE_CMD_ID=2;
  public static final int DELETE_CMD_ID=3;
  public static final int SELECT_CMD_ID=4;
  public static final int NAVIGATE_CMD_ID=5;
  public static final int KEY_TYPED_CMD_ID=6;
  public static final int POPUP_CMD_ID=7;
  public static final int FOCUS_CMD_ID=8;
  
  /**
   * CommandFactory starts its counter at this value and pre-increments it, so the first command
   * created by name gets id 9; new predefined ids must stay at or below this value.
   */
  public static final int LAST_PREDIFINED_CMD_ID=FOCUS_CMD_ID; // last id reserved for predefined commands

  /**
   * Each predefined command is cached under its name, so a later GetCommand with the same name
   * finds it and does not allocate a new id.
   */
  public static final Command CUT_CMD = CommandFactory.CreateCommand("html.editor.command.Cut", CUT_CMD_ID);
  public static final Command COPY_CMD = CommandFactory.CreateCommand("html.editor.command.Copy", COPY_CMD_ID);
  public static final Command PASTE_CMD = CommandFactory.CreateCommand("html.editor.command.Paste", PASTE_CMD_ID);
  public static final Command DELETE_CMD = CommandFactory.CreateCommand("html.editor.command.Delete", DELETE_CMD_ID);
  public static final Command SELECT_CMD = CommandFactory.CreateCommand("html.editor.command.Select", SELECT_CMD_ID);
  public static final Command NAVIGATE_CMD = CommandFactory.CreateCommand("html.editor.command.Navigate", NAVIGATE_CMD_ID);
  public static final Command KEY_TYPED_CMD = CommandFactory.CreateCommand("html.editor.command.Type", KEY_TYPED_CMD_ID);
  public static final Command POPUP_CMD = CommandFactory.CreateCommand("html.editor.command.Popup", POPUP_CMD_ID);
  public static final Command FOCUS_CMD = CommandFactory.CreateCommand("html.editor.command.Focus", FOCUS_CMD_ID);
  
  // Todo: Move these commands into HTMLEditor? 
  public static final Command TAB_CMD = CommandFactory.GetCommand("html.editor.command.Tab");
  /**
   * Commands obtained by name get the next free id in creation order; if they are the first such
   * commands, Tab gets 9 and ShiftTab gets 10.
   */
  public static final Command SHIFT_TAB_CMD = CommandFactory.GetCommand("html.editor.command.ShiftTab");

  /**
   * No instances required.
   */
  private CommandConstants()
  {
    // No instances of this class needed
  }
}
