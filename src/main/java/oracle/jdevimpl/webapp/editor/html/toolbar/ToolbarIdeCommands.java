package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.util.ArrayResourceBundle;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.html.HtmlArb;

/**
 * Class containing all predefined IdeCommands and helper methods.
 *
 * @see oracle.ide.controller.IdeAction
 */
public class ToolbarIdeCommands
{
  ////////////////////////////////////////////////////////////////
  // Public

  /**
   * Name of the JComponent property in the IdeAction's userData.
   */
  public static final String JCOMPONENT = "UserData";

  /**
   * Action type of the paragraph format combo box.
   */
  public static final String FORMAT_COMBO = "FormatCombo";

  /**
   * Action type of the font combo box.
   */
  public static final String FONT_COMBO = "FontCombo";

  /**
   * Action type of the font size combo box.
   */
  public static final String FONT_SIZE_COMBO = "FontSizeCombo";

  /**
   * Action type of the color choosers.
   */
  public static final String COLOR_CHOICE = "Color";

  ////////////////////////////////////////////////////////////////////////////
  // Actions

  /**
   * Paragraph format
   */
  public static final int FORMAT_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.FORMAT_CMD_ID");

  /**
   * Font format
   */
  public static final int FONT_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.FONT_CMD_ID");

  /**
   * Font size
   */
  public static final int FONT_SIZE_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.FONT_SIZE_CMD_ID");

  /**
   * Foreground color
   */
  public static final int FOREGROUND_COLOR_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID");

  /**
   * Background color
   */
  public static final int BACKGROUND_COLOR_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.BACKGROUND_COLOR_CMD_ID");

  /**
   * Hyperlink command.
   */
  public static final int LINK_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.LINK_CMD_ID");

  /**
   * Bold Text
   */
  public static final int BOLD_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.BOLD_CMD_ID");

  /**
   * Italicize Text
   */
  public static final int ITALIC_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.ITALIC_CMD_ID");

  /**
   * Underline Text
   */
  public static final int UNDERLINE_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.UNDERLINE_CMD_ID");

  /**
   * Paragraph/cell left align
   */
  public static final int ALIGN_LEFT_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.ALIGN_LEFT_CMD_ID");

  /**
   * Paragraph/cell center align
   */
  public static final int ALIGN_CENTER_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.ALIGN_CENTER_CMD_ID");

  /**
   * Paragraph/cell right align
   */
  public static final int ALIGN_RIGHT_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.ALIGN_RIGHT_CMD_ID");

  /**
   * Number list command.
   */
  public static final int NUMBER_LIST_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.NUMBER_LIST_CMD_ID");

  /**
   * Bullet list command.
   */
  public static final int BULLET_LIST_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.BULLET_LIST_CMD_ID");

  /**
   * Unindent paragraph/list command.
   */
  public static final int UNINDENT_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.UNINDENT_CMD_ID");

  /**
   * Indent paragraph/list command.
   */
  public static final int INDENT_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.INDENT_CMD_ID");

  /**
   * Preview Text
   */
  public static final int PREVIEW_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.PREVIEW_CMD_ID");

  /**
   * related to the style, align, list toolbar buttons
   */
  public static final int STYLE_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.STYLE_CMD_ID");

  /**
   * related to the style, align, list toolbar buttons
   */
  public static final int ALIGN_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.ALIGN_CMD_ID");

  /**
   * related to the style, align, list toolbar buttons
   */
  public static final int LIST_CMD_ID =
    Ide.findOrCreateCmdID("ToolbarIdeCommands.LIST_CMD_ID");

  ////////////////////////////////////////////////////////////////
  // Button group names for related commands

  /**
   * Name of button group for list actions
   */
  private static final String LIST_BGNAME = "List";

  /**
   * Name of button group for alignment actions
   */
  public static final String ALIGN_BGNAME = "Alignment";

  ////////////////////////////////////////////////////////////////
  // Actions

 /**
   * Creates an IDE action by delegating to {@link EditorKeys}.
   */
  public static IdeAction getAction(int cmdId,
                                    String label,
                                    Integer mnemonic,
                                    ArrayResourceBundle bundle,
                                    int key,
                                    Object data,
                                    boolean state,
                                    String type,
                                    String buttonGroupName)
  {
    // Arguments pass through unchanged and in the same order, so a new parameter must be added to
    // both signatures at the same position, or neighbouring values of the same type, such as label
    // and type, will silently swap.
    return EditorKeys.getAction(cmdId,
                         label,
                         mnemonic,
                         bundle,
                         key,
                         data,
                         state,
                         type,
                         buttonGroupName);
  }

  /**
   * Paragraph format
   */
  public static final IdeAction formatAction =
    getAction(FORMAT_CMD_ID,
              HtmlArb.getString(31),
              HtmlArb.getInteger(33),
              HtmlArb.getInstance(),
              32,
              null,
              false,
              FORMAT_COMBO,
              null /* button group name */);

  /**
   * Font format
   */
  public static final IdeAction fontAction =
    getAction(FONT_CMD_ID,
              HtmlArb.getString(34),
              HtmlArb.getInteger(36),
              HtmlArb.getInstance(),
              35,
              null,
              false,
              FONT_COMBO,
              null/* button group name */);

  /**
   * Font size
   */
  public static final IdeAction fontSizeAction =
    getAction(FONT_SIZE_CMD_ID,
              HtmlArb.getString(37),
              HtmlArb.getInteger(39),
              HtmlArb.getInstance(),
              38,
              null,
              false,
              FONT_SIZE_COMBO,
              null /* button group name */);

  /**
   * Foreground color
   */
  public static final IdeAction foregroundColorAction =
    getAction(FOREGROUND_COLOR_CMD_ID,
              HtmlArb.getString(40),
              HtmlArb.getInteger(42),
              HtmlArb.getInstance(),
              41,
              null,
              false,
              COLOR_CHOICE,
              null /* button group name */);

  /**
   * Background color
   */
  public static final IdeAction backgroundColorAction =
    getAction(BACKGROUND_COLOR_CMD_ID,
              HtmlArb.getString(43),
              HtmlArb.getInteger(45),
              HtmlArb.getInstance(),
              44,
              null,
              false,
              COLOR_CHOICE,
              null /* button group name */);

  /**
   * Hyperlink command.
   */
  public static final IdeAction linkAction =
    getAction(LINK_CMD_ID,
              HtmlArb.getString(79),
              HtmlArb.getInteger(81),
              HtmlArb.getInstance(),
              80,
              null,
              false,
              "Action",
              null /* button group name */);

  /**
   * Bold Text
   */
  public static final IdeAction boldAction =
    getAction(BOLD_CMD_ID,
              HtmlArb.getString(46),
              HtmlArb.getInteger(48),
              HtmlArb.getInstance(),
              47,
              null,
              false,
              "Check",
              null /* button group name */);

  /**
   * Italicize Text
   */
  public static final IdeAction italicAction =
    getAction(ITALIC_CMD_ID,
              HtmlArb.getString(49),
              HtmlArb.getInteger(51),
              HtmlArb.getInstance(),
              50,
              null,
              false,
              "Check",
              null /* button group name */);

  /**
   * Underline Text
   */
  public static final IdeAction underlineAction =
    getAction(UNDERLINE_CMD_ID,
              HtmlArb.getString(52),
              HtmlArb.getInteger(54),
              HtmlArb.getInstance(),
              53,
              null,
              false,
              "Check",
              null /* button group name */);

  /**
   * Paragraph/cell align left command.
   */
  public static final IdeAction alignLeftAction =
    getAction(ALIGN_LEFT_CMD_ID,
              HtmlArb.getString(58),
              HtmlArb.getInteger(60),
              HtmlArb.getInstance(),
              59,
              null,
              false,
              "Radio",
              ALIGN_BGNAME);

  /**
   * Paragraph/cell align center command.
   */
  public static final IdeAction alignCenterAction =
   getAction(ALIGN_CENTER_CMD_ID,
             HtmlArb.getString(61),
             HtmlArb.getInteger(63),
             HtmlArb.getInstance(),
             62,
             null,
             false,
             "Radio",
             ALIGN_BGNAME);

  /**
   * Paragraph/cell align right command.
   */
  public static final IdeAction alignRightAction =
    getAction(ALIGN_RIGHT_CMD_ID,
              HtmlArb.getString(64),
              HtmlArb.getInteger(66),
              HtmlArb.getInstance(),
              65,
              null,
              false,
              "Radio",
              ALIGN_BGNAME);

  /**
   * Number list command.
   */
  public static final IdeAction numberListAction =
    getAction(NUMBER_LIST_CMD_ID,
              HtmlArb.getString(67),
              HtmlArb.getInteger(69),
              HtmlArb.getInstance(),
              68,
              null,
              false,
              "Check",
              LIST_BGNAME);

  /**
   * Bullet list command.
   */
  public static final IdeAction bulletListAction =
    getAction(BULLET_LIST_CMD_ID,
              HtmlArb.getString(70),
              HtmlArb.getInteger(72),
              HtmlArb.getInstance(),
              71,
              null,
              false,
              "Check",
              LIST_BGNAME);

  /**
   * Unindent paragraph/list command.
   */
  public static final IdeAction unindentAction =
    getAction(UNINDENT_CMD_ID,
              HtmlArb.getString(73),
              HtmlArb.getInteger(75),
              HtmlArb.getInstance(),
              74,
              null,
              false,
              "Action",
              null /* button group name */);

  /**
   * Indent paragraph/list command.
   */
  public static final IdeAction indentAction =
    getAction(INDENT_CMD_ID,
              HtmlArb.getString(76),
              HtmlArb.getInteger(78),
              HtmlArb.getInstance(),
              77,
              null,
              false,
              "Action",
              null /* button group name */);

  /**
   * Preview Text
   */
  public static final IdeAction previewAction =
    getAction(PREVIEW_CMD_ID,
              HtmlArb.getString(88),
              HtmlArb.getInteger(90),
              HtmlArb.getInstance(),
              89,
              null,
              false,
              "Action",
              null /* button group name */);

  /**
   * related to the style, align, list toolbar buttons
   */
  public static final IdeAction StyleAction =
    getAction(STYLE_CMD_ID,
              HtmlArb.getString(202),
              HtmlArb.getInteger(203),
              HtmlArb.getInstance(),
              -1,
              null,
              false,
              "Action",
              null /* button group name */);

  /**
   * related to the style, align, list toolbar buttons
   */
  public static final IdeAction AlignAction =
    getAction(ALIGN_CMD_ID,
              HtmlArb.getString(204),
              HtmlArb.getInteger(205),
              HtmlArb.getInstance(),
              -1,
              null,
              false,
              "Action",
              null /* button group name */);

  /**
   * related to the style, align, list toolbar buttons
   */
  public static final IdeAction ListAction =
    getAction(LIST_CMD_ID,
              HtmlArb.getString(206),
              HtmlArb.getInteger(207),
              HtmlArb.getInstance(),
              -1,
              null,
              false,
              "Action",
              null /* button group name */);

  /**
   * This class can not be instantiated.
   */
  private ToolbarIdeCommands()
  {
  }
}
