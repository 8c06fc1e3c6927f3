/*
 * Holds the visual editor's English labels and messages in an array indexed by the constants
 * below, loads the class as a resource bundle, and reads every entry back through that bundle. The
 * string, character, integer, icon, image and format accessors each pass the index straight to the
 * loaded bundle. getMnemonic is the one that adds a step of its own: it turns the entry's text
 * into a key code with mnemonicOf. The array must be filled before the bundle is loaded, and the
 * textual order of the static members ensures this.
 */
package oracle.jdevimpl.webapp.common;

import java.awt.Image;

import javax.swing.Icon;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

/**
 * Labels, mnemonics, shortcuts and icons of the visual editor's common actions, menus and
 * messages. Entries are looked up by index; the constants below name them.
 */
public final class VisualArb extends ArrayResourceBundle
{
  /**
   * Entries by index; an index no constant names is null. Labels mark their mnemonic with an ampersand;
   * the *_MNEMONIC entries hold the mnemonic letter or key code alone.
   */
  private static final Object[] contents = new Object[248];

  /**
   * The indexes have gaps: numbers such as 3, 6 to 9 and 19 to 22 have no constant and stay null
   * in contents. REFRESHING, at 247, is the highest index, one below the array length of 248. A
   * constant of 248 or more would make the static block throw when the class initializes.
   */
  public static final int TEXT_SELECTION_FOREGROUND = 0;
  public static final int TEXT_SELECTION_BACKGROUND = 1;
  public static final int BOX_SELECTION_COLOR = 2;
  public static final int CARET_COLOR = 4;
  public static final int AUTO_SYNC = 5;
  public static final int SHOW_DESIGN_TIME_ERRORS_IN_LOG = 10;
  public static final int SHOW_USER_FRIENDLY_VALUES_ACTION = 11;
  public static final int SHOW_USER_FRIENDLY_VALUES = 12;
  public static final int EL_DISPLAY_STYLE_MENU = 13;
  public static final int EL_DISPLAY_STYLE_LABEL = 14;
  public static final int EL_DISPLAY_STYLE_FULL = 15;
  public static final int EL_DISPLAY_STYLE_ABBR = 16;
  public static final int EL_DISPLAY_STYLE_NONE = 17;
  public static final int EL_DISPLAY_STYLE_DUMMY_DATA = 18;
  public static final int HIDE_FAVORITE_ATTRIBUTE = 23;
  public static final int HIDE_COMPONENT = 25;
  /**
   * This entry and the other two mnemonic entries just below hold key codes written as digits.
   * mnemonicOf returns such a string as the number itself, not as a letter.
   */
  public static final int HIDE_COMPONENT_MNEMONIC = 26;
  public static final int SHOW_HIDDEN_COMPONENTS = 27;
  public static final int SHOW_HIDDEN_COMPONENTS_MNEMONIC = 28;
  public static final int HIDE_SELECTED_COMPONENTS = 29;
  public static final int HIDE_SELECTED_COMPONENTS_MNEMONIC = 30;
  public static final int SHOW_CONTENT_OUTSIDE_BODY = 31;
  public static final int SHOW_INVISIBLE_HTML = 32;
  public static final int SHOW_INVISIBLE_JSP = 33;
  public static final int HTML_ELEMENTS = 34;
  public static final int SHOW_COMMENTS = 35;
  public static final int SHOW_ANCHORS = 36;
  public static final int SHOW_HIDDEN_CONTROLS = 37;
  public static final int SHOW_SCRIPTS = 38;
  public static final int SHOW_LINE_BREAKS = 39;
  public static final int JSP_ELEMENTS = 40;
  public static final int SHOW_TAG_LIBS = 41;
  public static final int SHOW_PAGE_DIRECTIVES = 42;
  public static final int SHOW_SCRIPTLETS = 43;
  public static final int SHOW_BEANS = 44;
  public static final int SHOW_CUSTOM_TAGS = 45;
  public static final int CONTAINER_EDITING = 46;
  public static final int CONTAINER_EDITING_MAIN_PAGE = 47;
  public static final int SUB_NODE_EDIT = 48;
  public static final int ALTERNATIVE_ROOT_EDIT = 49;
  public static final int MAIN_PAGE = 50;
  public static final int USE_CSS = 52;
  public static final int USE_HTML = 53;
  public static final int USE_STRONG_EM = 54;
  public static final int TAG_GENERATION_LABEL = 55;
  public static final int EDITOR_NOT_INITIALIZED = 58;
  public static final int DYNAMIC_MENU_NAME = 77;
  public static final int SHOW_MENU = 78;
  /**
   * The menu mnemonics from here to VIEW_PRELUDE_CODA_MNEMONIC hold a single letter instead. It
   * has no ampersand, so mnemonicOf returns that letter's upper-case code, and "S" gives 83.
   */
  public static final int SHOW_MENU_MNEMONIC = 79;
  public static final int VIEW_HEAD = 80;
  public static final int VIEW_HEAD_MNEMONIC = 81;
  public static final int VIEW_INVISIBLE_HTML = 82;
  public static final int VIEW_INVISIBLE_HTML_MNEMONIC = 83;
  public static final int VIEW_INVISIBLE_JSP = 84;
  public static final int VIEW_INVISIBLE_JSP_MNEMONIC = 85;
  public static final int VIEW_PRELUDE_CODA = 86;
  public static final int VIEW_PRELUDE_CODA_MNEMONIC = 87;
  public static final int DESIGN_TIME_EXECUTION_PROMPT = 88;
  public static final int FILTERS_NOT_EXECUTED = 89;
  public static final int FILTERS_EXECUTED = 90;
  public static final int SERVLETS_NOT_EXECUTED = 91;
  public static final int SERVLETS_EXECUTED = 92;
  public static final int LISTENERS_NOT_EXECUTED = 93;
  public static final int LISTENERS_EXECUTED = 94;
  public static final int PAGE_PROPERTIES = 123;
  public static final int PAGE_PROPERTIES_ERROR_TITLE = 151;
  public static final int RESIZE_WIDTH = 158;
  public static final int RESIZE_HEIGHT = 159;
  public static final int RESIZE_BOTH = 160;
  public static final int STATE_HIDE = 161;
  public static final int STATE_SHOW = 162;
  public static final int STATE_INSERT_MENU = 163;
  public static final int STATE_SURROUND_WITH = 164;
  public static final int STATE_INSERT_SIBLING = 165;
  /**
   * These two repeat the texts of STATE_SURROUND_WITH and STATE_INSERT_MENU. Because they are
   * separate entries, either can change without the other; the same holds for DELETE_AT_CURSOR and
   * DELETE_SELECTION.
   */
  public static final int STATE_SURROUND_TRANSACTION = 167;
  public static final int STATE_INSERT_TRANSACTION = 168;
  public static final int STATE_SELECT = 175;
  public static final int STATE_SELECT_PREFIX = 176;
  public static final int NO_DEVICE = 177;
  public static final int SELECT_CONTAINER = 178;
  public static final int DELETE_PREVIOUS = 179;
  public static final int DELETE_AT_CURSOR = 180;
  public static final int DELETE_SELECTION = 181;
  public static final int SELECT_CONTAINER_OF = 182;
  public static final int REFERENCE_DEVICE = 183;
  public static final int SHOW_WARNINGS = 184;
  public static final int SHOW_ADVISORIES = 185;
  public static final int SHOW_INCOMPLETE = 186;
  public static final int SHOW_ERRORS = 187;
  public static final int SHOW_CONTEXT_ACTIONS = 188;
  public static final int REFERENCE_DEVICE_TOOLTIP = 189;
  public static final int DEVICE_NOT_SPECIFIED = 190;
  public static final int SHOW = 192;
  public static final int INSERT_LINE_BREAK = 193;
  public static final int BROWSER_WIDTH = 244;
  public static final int BROWSER_HEIGHT = 245;
  public static final int WEB_APP_STARTING = 246;
  public static final int REFRESHING = 247;

  /**
   * Runs before the resources initializer below, because static initializers run in textual order.
   * Each label keeps the ampersand that marks its mnemonic for mnemonicOf.
   */
  static
  {
    contents[TEXT_SELECTION_FOREGROUND] = "Text Selection &Foreground:";
    contents[TEXT_SELECTION_BACKGROUND] = "Text Selection &Background:";
    contents[BOX_SELECTION_COLOR] = "B&ox Selection Color:";
    contents[CARET_COLOR] = "&Caret Color:";
    contents[AUTO_SYNC] = "&Synchronize the Design View with the Source";
    contents[SHOW_DESIGN_TIME_ERRORS_IN_LOG] = "Show Design-Time &Errors in the Log Window";
    contents[SHOW_USER_FRIENDLY_VALUES_ACTION] = "Show &User-Friendly Values";
    contents[SHOW_USER_FRIENDLY_VALUES] = "Show Data Instead of &Expressions";
    contents[EL_DISPLAY_STYLE_MENU] = "EL Display Style";
    contents[EL_DISPLAY_STYLE_LABEL] = "Display Expressions As:";
    contents[EL_DISPLAY_STYLE_FULL] = "F&ull Expression";
    contents[EL_DISPLAY_STYLE_ABBR] = "&Abbreviated Expression";
    contents[EL_DISPLAY_STYLE_NONE] = "&Nothing";
    contents[EL_DISPLAY_STYLE_DUMMY_DATA] = "&Dummy Data";
    contents[HIDE_FAVORITE_ATTRIBUTE] = "&Hide the Favorite Attribute";
    contents[HIDE_COMPONENT] = "&Hide";
    contents[HIDE_COMPONENT_MNEMONIC] = "72";
    contents[SHOW_HIDDEN_COMPONENTS] = "&Show All Hidden Components";
    contents[SHOW_HIDDEN_COMPONENTS_MNEMONIC] = "83";
    contents[HIDE_SELECTED_COMPONENTS] = "&Hide Selected Components";
    contents[HIDE_SELECTED_COMPONENTS_MNEMONIC] = "72";
    contents[SHOW_CONTENT_OUTSIDE_BODY] = "Show Content &Outside the Body";
    contents[SHOW_INVISIBLE_HTML] = "Show Invisible &HTML Elements";
    contents[SHOW_INVISIBLE_JSP] = "Show Invisible &JSP Elements";
    contents[HTML_ELEMENTS] = "HTML Elements";
    contents[SHOW_COMMENTS] = "&Comments";
    contents[SHOW_ANCHORS] = "&Anchors";
    contents[SHOW_HIDDEN_CONTROLS] = "Hidden &Fields";
    contents[SHOW_SCRIPTS] = "&Scripts";
    contents[SHOW_LINE_BREAKS] = "&Line Breaks";
    contents[JSP_ELEMENTS] = "JSP Elements";
    contents[SHOW_TAG_LIBS] = "&Tag Library Directives";
    contents[SHOW_PAGE_DIRECTIVES] = "&Page Directives";
    contents[SHOW_SCRIPTLETS] = "Scrip&tlets";
    contents[SHOW_BEANS] = "&Beans";
    contents[SHOW_CUSTOM_TAGS] = "C&ustom Tags";
    contents[CONTAINER_EDITING] = "&Edit Container";
    contents[CONTAINER_EDITING_MAIN_PAGE] = "Return to the &Main Page";
    contents[SUB_NODE_EDIT] = "Edit &Component";
    contents[ALTERNATIVE_ROOT_EDIT] = "Edit as Page &Root";
    contents[MAIN_PAGE] = "Main Page";
    contents[USE_CSS] = "Use &CSS";
    contents[USE_HTML] = "Use &HTML Markup";
    contents[USE_STRONG_EM] = "Use &strong and em Instead of b and i";
    contents[TAG_GENERATION_LABEL] = "Formatting commands generate:";
    contents[EDITOR_NOT_INITIALIZED] = "Preparing the design view...";
    contents[DYNAMIC_MENU_NAME] = "Design";
    contents[SHOW_MENU] = "Show";
    contents[SHOW_MENU_MNEMONIC] = "S";
    contents[VIEW_HEAD] = "&Head Content";
    contents[VIEW_HEAD_MNEMONIC] = "H";
    contents[VIEW_INVISIBLE_HTML] = "Invisible HT&ML Elements";
    contents[VIEW_INVISIBLE_HTML_MNEMONIC] = "M";
    contents[VIEW_INVISIBLE_JSP] = "Invisible &JSP Elements";
    contents[VIEW_INVISIBLE_JSP_MNEMONIC] = "J";
    contents[VIEW_PRELUDE_CODA] = "&Prelude and Coda";
    contents[VIEW_PRELUDE_CODA_MNEMONIC] = "P";
    contents[DESIGN_TIME_EXECUTION_PROMPT] = "Choose the filters, servlets and listeners that run when a page is rendered in the design view.";
    contents[FILTERS_NOT_EXECUTED] = "Filters &Not Run:";
    contents[FILTERS_EXECUTED] = "&Filters Run:";
    contents[SERVLETS_NOT_EXECUTED] = "Servlets N&ot Run:";
    contents[SERVLETS_EXECUTED] = "&Servlets Run:";
    contents[LISTENERS_NOT_EXECUTED] = "Listeners No&t Run:";
    contents[LISTENERS_EXECUTED] = "&Listeners Run:";
    contents[PAGE_PROPERTIES] = "Page &Properties...";
    contents[PAGE_PROPERTIES_ERROR_TITLE] = "Page Properties";
    contents[RESIZE_WIDTH] = "Resize the width";
    contents[RESIZE_HEIGHT] = "Resize the height";
    contents[RESIZE_BOTH] = "Resize the width and height";
    contents[STATE_HIDE] = "Hide";
    contents[STATE_SHOW] = "Show";
    contents[STATE_INSERT_MENU] = "Insert";
    contents[STATE_SURROUND_WITH] = "Surround With";
    contents[STATE_INSERT_SIBLING] = "Insert Another";
    contents[STATE_SURROUND_TRANSACTION] = "Surround With";
    contents[STATE_INSERT_TRANSACTION] = "Insert";
    contents[STATE_SELECT] = "Choose the state to display";
    contents[STATE_SELECT_PREFIX] = "Display";
    contents[NO_DEVICE] = "No Device";
    contents[SELECT_CONTAINER] = "Select C&ontainer";
    contents[DELETE_PREVIOUS] = "Delete Previous";
    contents[DELETE_AT_CURSOR] = "Delete";
    contents[DELETE_SELECTION] = "Delete";
    // The {0} is a placeholder that the format methods below fill from their arguments.
    contents[SELECT_CONTAINER_OF] = "Select {0}";
    contents[REFERENCE_DEVICE] = "Reference &Device";
    contents[SHOW_WARNINGS] = "Show &Warnings";
    contents[SHOW_ADVISORIES] = "Show &Advisories";
    contents[SHOW_INCOMPLETE] = "Show &Incomplete";
    contents[SHOW_ERRORS] = "Show &Errors";
    contents[SHOW_CONTEXT_ACTIONS] = "Show &Context Actions";
    contents[REFERENCE_DEVICE_TOOLTIP] = "Reference device the page is shown for";
    contents[DEVICE_NOT_SPECIFIED] = "<Not Specified>";
    contents[SHOW] = "Show";
    contents[INSERT_LINE_BREAK] = "Insert Line Break";
    contents[BROWSER_WIDTH] = "Width";
    contents[BROWSER_HEIGHT] = "Height";
    contents[WEB_APP_STARTING] = "The design-time web application is starting...";
    contents[REFRESHING] = "Refreshing the design view...";
  }

  /**
   * Loaded once, when the class initializes. Every accessor below reads this instance rather than
   * the contents array, which only getContents returns.
   */
  private static final ArrayResourceBundle resources =
    (ArrayResourceBundle)BundleLoader.getBundle(VisualArb.class.getName(),
                                                VisualArb.class.getClassLoader());

  public static final ArrayResourceBundle getInstance()
  {
    return resources;
  }

  protected Object[] getContents()
  {
    return contents;
  }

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
    // Takes the text from the loaded bundle, so mnemonicOf sees the same entry that getString
    // returns.
    return mnemonicOf(resources.getStringImpl(id));
  }

  /**
   * Works on the raw entry text, so it can be called without the bundle.
   */
  static Integer mnemonicOf(String entry)
  {
    // A missing or empty entry has no mnemonic, so the result is null rather than a default key.
    if (entry == null || entry.length() == 0)
      return null;
    // A string of digits only is taken as a key code and never read as a label, even though a
    // label could itself start with a digit.
    if (entry.matches("[0-9]+"))
      return Integer.valueOf(entry);
    int amp = entry.indexOf('&');
    // The letter after the first ampersand wins. If there is no ampersand, or the ampersand is the
    // last character, the first character is used instead. For example, "Scrip&tlets" gives 't'
    // and "Show" gives 'S', while "Fix&" gives 'F'.
    char c = (amp >= 0 && amp + 1 < entry.length()) ? entry.charAt(amp + 1) : entry.charAt(0);
    // Upper-casing gives 't' and 'T' the same result, 84, which matches the key codes Swing uses
    // for letters.
    return Integer.valueOf(Character.toUpperCase(c));
  }

  /**
   * Every value the static block stores is a String. These three accessors return whatever the
   * loaded bundle yields at the index as an Integer, Icon or Image.
   */
  public static Integer getInteger(int id)
  {
    return resources.getIntegerImpl(id);
  }

  public static Icon getIcon(int id)
  {
    return resources.getIconImpl(id);
  }

  public static Image getImage(int id)
  {
    return resources.getImageImpl(id);
  }

  /**
   * The three overloads differ only in how the arguments arrive: one, two, or an array. Each
   * passes them with the entry's index to the bundle's formatImpl.
   */
  public static String format(int id, Object arg0)
  {
    return resources.formatImpl(id, arg0);
  }

  public static String format(int id, Object arg0, Object arg1)
  {
    return resources.formatImpl(id, arg0, arg1);
  }

  public static String format(int id, Object[] args)
  {
    return resources.formatImpl(id, args);
  }

}
