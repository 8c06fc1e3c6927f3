/*
 * Holds the HTML editor's resource entries in one sparse array indexed by the int constants, and
 * serves them through static accessors that all go through one bundle loaded for this class.
 * Static initializers run in textual order, so the array is filled by the static block before the
 * bundle field is assigned. Labels carry their mnemonic after an ampersand, while the separate
 * mnemonic entries hold either a key code as digits or a single letter. getMnemonic turns any of
 * these forms into an Integer key code through mnemonicOf.
 */
package oracle.jdevimpl.webapp.html;

import java.awt.Image;

import javax.swing.Icon;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

/**
 * Labels, mnemonics, shortcuts and icons of the HTML editor: its toolbar, table, form and
 * preview commands. Entries are looked up by index; the constants below name them.
 */
public final class HtmlArb extends ArrayResourceBundle
{
  /**
   * Entries by index; an index no constant names is null. Labels mark their mnemonic with an ampersand;
   * the *_MNEMONIC entries hold the mnemonic letter or key code alone, the *_ICON entries the
   * image file beside this class.
   */
  private static final Object[] contents = new Object[303];

  /**
   * Every index must stay below 303, the array's length; a larger one makes the static block throw
   * ArrayIndexOutOfBoundsException, and the class then fails to initialize.
   */
  public static final int HTML_EDITOR_ICON = 9;
  public static final int REFRESH_ICON = 22;
  public static final int REFRESH = 30;
  /**
   * From FORMAT through LINK, and again for PREVIEW, each command takes three neighbouring indices
   * in the order label, icon, mnemonic, as FOREGROUND_COLOR does at 40, 41 and 42.
   */
  public static final int FORMAT = 31;
  public static final int FORMAT_ICON = 32;
  public static final int FORMAT_MNEMONIC = 33;
  public static final int FONT = 34;
  public static final int FONT_ICON = 35;
  public static final int FONT_MNEMONIC = 36;
  public static final int FONT_SIZE = 37;
  public static final int FONT_SIZE_ICON = 38;
  public static final int FONT_SIZE_MNEMONIC = 39;
  public static final int FOREGROUND_COLOR = 40;
  public static final int FOREGROUND_COLOR_ICON = 41;
  public static final int FOREGROUND_COLOR_MNEMONIC = 42;
  public static final int BACKGROUND_COLOR = 43;
  public static final int BACKGROUND_COLOR_ICON = 44;
  public static final int BACKGROUND_COLOR_MNEMONIC = 45;
  public static final int BOLD = 46;
  public static final int BOLD_ICON = 47;
  public static final int BOLD_MNEMONIC = 48;
  public static final int ITALIC = 49;
  public static final int ITALIC_ICON = 50;
  public static final int ITALIC_MNEMONIC = 51;
  public static final int UNDERLINE = 52;
  public static final int UNDERLINE_ICON = 53;
  public static final int UNDERLINE_MNEMONIC = 54;
  public static final int ALIGN_LEFT = 58;
  public static final int ALIGN_LEFT_ICON = 59;
  public static final int ALIGN_LEFT_MNEMONIC = 60;
  public static final int ALIGN_CENTER = 61;
  public static final int ALIGN_CENTER_ICON = 62;
  public static final int ALIGN_CENTER_MNEMONIC = 63;
  public static final int ALIGN_RIGHT = 64;
  public static final int ALIGN_RIGHT_ICON = 65;
  public static final int ALIGN_RIGHT_MNEMONIC = 66;
  public static final int NUMBER_LIST = 67;
  public static final int NUMBER_LIST_ICON = 68;
  public static final int NUMBER_LIST_MNEMONIC = 69;
  public static final int BULLET_LIST = 70;
  public static final int BULLET_LIST_ICON = 71;
  public static final int BULLET_LIST_MNEMONIC = 72;
  public static final int UNINDENT = 73;
  public static final int UNINDENT_ICON = 74;
  public static final int UNINDENT_MNEMONIC = 75;
  public static final int INDENT = 76;
  public static final int INDENT_ICON = 77;
  public static final int INDENT_MNEMONIC = 78;
  public static final int LINK = 79;
  public static final int LINK_ICON = 80;
  public static final int LINK_MNEMONIC = 81;
  /**
   * These prompt, title and transaction texts have no icon or mnemonic slot of their own; they are
   * plain strings read with getString.
   */
  public static final int LINK_PROMPT = 82;
  public static final int LINK_TITLE = 83;
  public static final int LINK_TRANSACTION = 84;
  public static final int NUMBER_LIST_TRANSACTION = 85;
  public static final int BULLET_LIST_TRANSACTION = 86;
  public static final int PREVIEW = 88;
  public static final int PREVIEW_ICON = 89;
  public static final int PREVIEW_MNEMONIC = 90;
  /**
   * The paragraph format choices are plain labels with no ampersand, so getMnemonic on one of them
   * falls back to its first letter, 'P' for "Paragraph".
   */
  public static final int FORMAT_PARAGRAPH = 91;
  public static final int FORMAT_H1 = 92;
  public static final int FORMAT_H2 = 93;
  public static final int FORMAT_H3 = 94;
  public static final int FORMAT_H4 = 95;
  public static final int FORMAT_H5 = 96;
  public static final int FORMAT_H6 = 97;
  public static final int FORMAT_PRE = 98;
  /**
   * Unlike the numeric mnemonic entries above, the FORM mnemonic entries hold a single letter,
   * which mnemonicOf upper-cases and returns as that character's code.
   */
  public static final int FORM = 104;
  public static final int FORM_MNEMONIC = 105;
  public static final int FORM_SELECT = 106;
  public static final int FORM_SELECT_MNEMONIC = 107;
  public static final int FORM_REMOVE = 108;
  public static final int FORM_REMOVE_MNEMONIC = 109;
  public static final int FORM_METHOD = 110;
  public static final int FORM_METHOD_MNEMONIC = 111;
  public static final int TABLE_APPEND_ROW = 124;
  /**
   * The table commands have no separate mnemonic entries; getMnemonic on a table label reads the
   * letter after its ampersand, so "T&able" gives 'A'.
   */
  public static final int TABLE_MENU = 130;
  public static final int TABLE_INSERT_ROW_ABOVE = 131;
  public static final int TABLE_INSERT_ROW_BELOW = 132;
  public static final int TABLE_INSERT_COLUMN_BEFORE = 133;
  public static final int TABLE_INSERT_COLUMN_AFTER = 134;
  public static final int TABLE_DELETE_ROW = 135;
  public static final int TABLE_DELETE_COLUMN = 136;
  public static final int TABLE_MERGE_CELLS = 137;
  public static final int TABLE_SPLIT_CELL = 138;
  public static final int TABLE_DELETE_TABLE = 139;
  public static final int RESIZE = 169;
  public static final int RESIZE_COLUMN_WIDTH = 173;
  public static final int RESIZE_ROW_HEIGHT = 174;
  public static final int INSERT_PARAGRAPH = 180;
  public static final int INSERT_TEXT = 181;
  public static final int FORM_REMOVE_TRANSACTION = 184;
  public static final int FORM_METHOD_TRANSACTION = 185;
  public static final int INPUT_METHOD_TEXT = 186;
  public static final int STYLE_MENU = 202;
  public static final int STYLE_MENU_MNEMONIC = 203;
  public static final int ALIGN_MENU = 204;
  public static final int ALIGN_MENU_MNEMONIC = 205;
  public static final int LIST_MENU = 206;
  public static final int LIST_MENU_MNEMONIC = 207;
  public static final int HEAD_ELEMENT_ICON = 208;
  /**
   * PREVIEW_ERROR holds a {0} slot, which makes it the entry suited to the one-argument format
   * call.
   */
  public static final int PREVIEW_ERROR_TITLE = 270;
  public static final int PREVIEW_ERROR = 271;
  /**
   * The sub-node and main-page buttons each take three icons for the normal, rollover and pressed
   * states, plus a tooltip text.
   */
  public static final int SUB_NODE_ICON = 277;
  public static final int SUB_NODE_ROLLOVER_ICON = 278;
  public static final int SUB_NODE_PRESSED_ICON = 279;
  public static final int SUB_NODE_TOOLTIP = 280;
  public static final int MAIN_PAGE_TOOLTIP = 281;
  public static final int MAIN_PAGE_ICON = 282;
  public static final int MAIN_PAGE_ROLLOVER_ICON = 283;
  public static final int MAIN_PAGE_PRESSED_ICON = 284;
  public static final int RESIZE_COLUMN_CURSOR = 288;
  public static final int RESIZE_ROW_CURSOR = 289;
  public static final int SELECT_TABLE_CURSOR = 290;
  public static final int SELECT_ROW_CURSOR = 291;
  public static final int SELECT_COLUMN_CURSOR = 292;
  public static final int SELECT_CELLS = 293;
  public static final int SELECT_TABLE = 294;
  public static final int SELECT_ROW = 295;
  public static final int SELECT_COLUMN = 296;
  public static final int SELECT_ROWS = 297;
  public static final int SELECT_COLUMNS = 298;
  public static final int EXTEND_ROW_SELECTION = 299;
  public static final int EXTEND_COLUMN_SELECTION = 300;
  public static final int SELECT_ROW_TOOLTIP = 301;
  public static final int SELECT_COLUMN_TOOLTIP = 302;

  /**
   * This block must stay above the resources field: the field's initializer loads the bundle, and
   * only entries written before that point are in the array when the load runs.
   */
  static
  {
    contents[HTML_EDITOR_ICON] = "htmlEditor.png";
    contents[REFRESH_ICON] = "refresh.png";
    contents[REFRESH] = "&Refresh";
    contents[FORMAT] = "Paragraph Format";
    contents[FORMAT_ICON] = "format.png";
    // Numeric mnemonics are stored as digit strings; mnemonicOf returns the number unchanged as an
    // Integer rather than reading its first character.
    contents[FORMAT_MNEMONIC] = "80";
    contents[FONT] = "Font";
    contents[FONT_ICON] = "font.png";
    contents[FONT_MNEMONIC] = "70";
    contents[FONT_SIZE] = "Font Size";
    contents[FONT_SIZE_ICON] = "fontSize.png";
    contents[FONT_SIZE_MNEMONIC] = "83";
    contents[FOREGROUND_COLOR] = "Foreground Color";
    contents[FOREGROUND_COLOR_ICON] = "foregroundColor.png";
    contents[FOREGROUND_COLOR_MNEMONIC] = "67";
    contents[BACKGROUND_COLOR] = "Background Color";
    contents[BACKGROUND_COLOR_ICON] = "backgroundColor.png";
    contents[BACKGROUND_COLOR_MNEMONIC] = "75";
    contents[BOLD] = "&Bold";
    contents[BOLD_ICON] = "bold.png";
    contents[BOLD_MNEMONIC] = "66";
    contents[ITALIC] = "&Italic";
    contents[ITALIC_ICON] = "italic.png";
    contents[ITALIC_MNEMONIC] = "73";
    contents[UNDERLINE] = "&Underline";
    contents[UNDERLINE_ICON] = "underline.png";
    contents[UNDERLINE_MNEMONIC] = "85";
    contents[ALIGN_LEFT] = "Align &Left";
    contents[ALIGN_LEFT_ICON] = "alignLeft.png";
    contents[ALIGN_LEFT_MNEMONIC] = "76";
    contents[ALIGN_CENTER] = "Align &Center";
    contents[ALIGN_CENTER_ICON] = "alignCenter.png";
    contents[ALIGN_CENTER_MNEMONIC] = "67";
    contents[ALIGN_RIGHT] = "Align &Right";
    contents[ALIGN_RIGHT_ICON] = "alignRight.png";
    contents[ALIGN_RIGHT_MNEMONIC] = "82";
    contents[NUMBER_LIST] = "&Numbered List";
    contents[NUMBER_LIST_ICON] = "numberList.png";
    contents[NUMBER_LIST_MNEMONIC] = "78";
    contents[BULLET_LIST] = "B&ulleted List";
    contents[BULLET_LIST_ICON] = "bulletList.png";
    contents[BULLET_LIST_MNEMONIC] = "85";
    contents[UNINDENT] = "&Outdent";
    contents[UNINDENT_ICON] = "unindent.png";
    contents[UNINDENT_MNEMONIC] = "79";
    contents[INDENT] = "I&ndent";
    contents[INDENT_ICON] = "indent.png";
    contents[INDENT_MNEMONIC] = "78";
    contents[LINK] = "&Hyperlink...";
    contents[LINK_ICON] = "link.png";
    contents[LINK_MNEMONIC] = "72";
    contents[LINK_PROMPT] = "Link to:";
    contents[LINK_TITLE] = "Insert Hyperlink";
    contents[LINK_TRANSACTION] = "Insert Hyperlink";
    contents[NUMBER_LIST_TRANSACTION] = "Numbered List";
    contents[BULLET_LIST_TRANSACTION] = "Bulleted List";
    contents[PREVIEW] = "&Preview in Browser";
    contents[PREVIEW_ICON] = "preview.png";
    contents[PREVIEW_MNEMONIC] = "80";
    contents[FORMAT_PARAGRAPH] = "Paragraph";
    contents[FORMAT_H1] = "Heading 1";
    contents[FORMAT_H2] = "Heading 2";
    contents[FORMAT_H3] = "Heading 3";
    contents[FORMAT_H4] = "Heading 4";
    contents[FORMAT_H5] = "Heading 5";
    contents[FORMAT_H6] = "Heading 6";
    contents[FORMAT_PRE] = "Preformatted";
    contents[FORM] = "Fo&rm";
    // FORM and FORM_MNEMONIC lead to the same key code: "Fo&rm" yields 'r', upper-cased to 'R'
    // (82), and "R" has no ampersand, so its first letter 'R' is used.
    contents[FORM_MNEMONIC] = "R";
    contents[FORM_SELECT] = "&Select Form";
    contents[FORM_SELECT_MNEMONIC] = "S";
    contents[FORM_REMOVE] = "&Remove Form";
    contents[FORM_REMOVE_MNEMONIC] = "R";
    contents[FORM_METHOD] = "&Method";
    contents[FORM_METHOD_MNEMONIC] = "M";
    contents[TABLE_APPEND_ROW] = "Insert Row";
    contents[TABLE_MENU] = "T&able";
    contents[TABLE_INSERT_ROW_ABOVE] = "Insert Row &Above";
    contents[TABLE_INSERT_ROW_BELOW] = "Insert Row &Below";
    contents[TABLE_INSERT_COLUMN_BEFORE] = "Insert Column Be&fore";
    contents[TABLE_INSERT_COLUMN_AFTER] = "Insert Column A&fter";
    contents[TABLE_DELETE_ROW] = "Delete &Row";
    contents[TABLE_DELETE_COLUMN] = "Delete &Column";
    contents[TABLE_MERGE_CELLS] = "&Merge Cells";
    contents[TABLE_SPLIT_CELL] = "&Split Cell";
    contents[TABLE_DELETE_TABLE] = "&Delete Table";
    contents[RESIZE] = "Resize";
    contents[RESIZE_COLUMN_WIDTH] = "Resize Column Width";
    contents[RESIZE_ROW_HEIGHT] = "Resize Row Height";
    contents[INSERT_PARAGRAPH] = "Insert Paragraph";
    contents[INSERT_TEXT] = "Insert Text";
    contents[FORM_REMOVE_TRANSACTION] = "Remove Form";
    contents[FORM_METHOD_TRANSACTION] = "Set Form Method";
    contents[INPUT_METHOD_TEXT] = "Input Method Text";
    contents[STYLE_MENU] = "&Style";
    contents[STYLE_MENU_MNEMONIC] = "83";
    contents[ALIGN_MENU] = "&Align";
    contents[ALIGN_MENU_MNEMONIC] = "65";
    contents[LIST_MENU] = "&List";
    contents[LIST_MENU_MNEMONIC] = "76";
    contents[HEAD_ELEMENT_ICON] = "headElement.png";
    contents[PREVIEW_ERROR_TITLE] = "Preview";
    contents[PREVIEW_ERROR] = "The page cannot be previewed: {0}";
    contents[SUB_NODE_ICON] = "subNode.png";
    contents[SUB_NODE_ROLLOVER_ICON] = "subNodeRollover.png";
    contents[SUB_NODE_PRESSED_ICON] = "subNodePressed.png";
    contents[SUB_NODE_TOOLTIP] = "Return to the whole page";
    contents[MAIN_PAGE_TOOLTIP] = "Edit this part of the page on its own";
    contents[MAIN_PAGE_ICON] = "mainPage.png";
    contents[MAIN_PAGE_ROLLOVER_ICON] = "mainPageRollover.png";
    contents[MAIN_PAGE_PRESSED_ICON] = "mainPagePressed.png";
    contents[RESIZE_COLUMN_CURSOR] = "Resize Column";
    contents[RESIZE_ROW_CURSOR] = "Resize Row";
    contents[SELECT_TABLE_CURSOR] = "Select Table";
    contents[SELECT_ROW_CURSOR] = "Select Row";
    contents[SELECT_COLUMN_CURSOR] = "Select Column";
    contents[SELECT_CELLS] = "Select Cells";
    contents[SELECT_TABLE] = "Select Table";
    contents[SELECT_ROW] = "Select Row";
    contents[SELECT_COLUMN] = "Select Column";
    contents[SELECT_ROWS] = "Select Rows";
    contents[SELECT_COLUMNS] = "Select Columns";
    contents[EXTEND_ROW_SELECTION] = "Extend Row Selection";
    contents[EXTEND_COLUMN_SELECTION] = "Extend Column Selection";
    contents[SELECT_ROW_TOOLTIP] = "Click to select the row";
    contents[SELECT_COLUMN_TOOLTIP] = "Click to select the column";
  }

  /**
   * Loaded by this class's own name and class loader; every static accessor below reads through
   * this one shared instance.
   */
  private static final ArrayResourceBundle resources =
    (ArrayResourceBundle)BundleLoader.getBundle(HtmlArb.class.getName(),
                                                HtmlArb.class.getClassLoader());

  public static final ArrayResourceBundle getInstance()
  {
    return resources;
  }

  /**
   * Returns the static array itself, so a write into the returned array changes what every later
   * lookup sees.
   */
  protected Object[] getContents()
  {
    return contents;
  }

  /**
   * The string, char, integer, icon, image and format accessors all pass the index straight to the
   * shared bundle; how an unset index is answered is decided there.
   */
  public static String getString(int id)
  {
    return resources.getStringImpl(id);
  }

  public static char getChar(int id)
  {
    return resources.getCharImpl(id);
  }

  /**
   * Returns the mnemonic key code of an entry: a key code written as a number, the letter after
   * the ampersand of a label, or else the entry's first letter.
   */
  public static Integer getMnemonic(int id)
  {
    // Reads the entry as a string first, so getMnemonic works on both mnemonic entries and label
    // entries; getMnemonic(FORM) and getMnemonic(FORM_MNEMONIC) both return 82.
    return mnemonicOf(resources.getStringImpl(id));
  }

  static Integer mnemonicOf(String entry)
  {
    // A null or empty entry, such as an index no constant names, gives null, which is why the
    // result is an Integer and not an int.
    if (entry == null || entry.length() == 0)
      return null;
    // A string of digits only is read as a key code; one beyond int range, such as eleven nines,
    // throws NumberFormatException. A sign makes it fail the match, so "-5" is treated as text.
    if (entry.matches("[0-9]+"))
      return Integer.valueOf(entry);
    // An ampersand as the last character has no letter after it, so the first character is used:
    // "Save&" gives 'S', and a label with no ampersand, such as "Link to:", gives 'L'.
    int amp = entry.indexOf('&');
    char c = (amp >= 0 && amp + 1 < entry.length()) ? entry.charAt(amp + 1) : entry.charAt(0);
    // The upper-cased char widens to int before boxing, so 'b' and 'B' both give 66.
    return Integer.valueOf(Character.toUpperCase(c));
  }

  public static Integer getInteger(int id)
  {
    return resources.getIntegerImpl(id);
  }

  /**
   * Icon entries hold only a file name such as "bold.png"; the bundle turns that name into the
   * Icon or Image.
   */
  public static Icon getIcon(int id)
  {
    return resources.getIconImpl(id);
  }

  public static Image getImage(int id)
  {
    return resources.getImageImpl(id);
  }

  public static String format(int id, Object arg0)
  {
    return resources.formatImpl(id, arg0);
  }

  /**
   * The two-argument and array overloads fit entries with more slots; the shown entries have at
   * most one, in PREVIEW_ERROR.
   */
  public static String format(int id, Object arg0, Object arg1)
  {
    return resources.formatImpl(id, arg0, arg1);
  }

  public static String format(int id, Object[] args)
  {
    return resources.formatImpl(id, args);
  }

}
