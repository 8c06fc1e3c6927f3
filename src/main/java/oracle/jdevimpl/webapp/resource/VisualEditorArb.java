/*
 * Array-based resource bundle holding the visual editor's user-visible strings, looked up by the
 * integer constants below, which are positions in the contents array. The static accessors and
 * format shortcuts all go through resources, the bundle that BundleLoader returns for this class's
 * name and class loader. The _en and _ja classes repeat the same constants and the same order, so
 * a key means the same entry in every language.
 */
package oracle.jdevimpl.webapp.resource;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

/**
 * Resource bundle for the visual editor.
 */
public final class VisualEditorArb 
  extends ArrayResourceBundle
{
  public static final ArrayResourceBundle getInstance()
  {
      return resources;
  }

  protected Object[] getContents()
  {
      return contents;
  }

  /**
   * getString, getChar and getInteger index the loaded bundle rather than the contents array
   * directly, so they see whichever bundle BundleLoader supplied.
   */
  public static String getString(int key)
    { return resources.getStringImpl(key);  }
  public static char getChar(int key)
    { return resources.getCharImpl(key);  }
  public static Integer getInteger(int key)
    { return resources.getIntegerImpl(key); }


    private static final ArrayResourceBundle resources =
    (ArrayResourceBundle)BundleLoader.getBundle( VisualEditorArb.class.getName(),
                                                 VisualEditorArb.class.getClassLoader());

      /**
       * Each constant is an index into contents: adding a string means appending it at the next
       * index here and at the same position in every language class, or lookups reach the wrong
       * entry.
       */
      public static final int COMPONENT_STATUS_ACTION_GROUP_NAME                              =   0;
      public static final int TABLE_EDITING_EXTENSION_RESIZE_ROW                              =   1;
      public static final int TABLE_EDITING_EXTENSION_RESIZE_COLUMN                           =   2;
      public static final int SWING_FORM_CONTROL_SUBMIT_QUERY                                 =   3;
      public static final int SELECTION_DEBUG_OPTION_COLOR_TRANS_HINT                         =   4;
      public static final int SELECTION_DEBUG_OPTION_COLOR_OUTLINE_HL                         =   5;
      public static final int SELECTION_DEBUG_OPTION_COLOR_CARET_HL                           =   6;
      public static final int SELECT_STATE_LABEL                                              =   7;
      public static final int SELECT_OUTER_ELEMENT_ACTION_KEY                                 =   8;

    /**
     * Order is significant because a string's position is its key; the trailing comments record
     * which constant reaches each one.
     */
    private static final Object[] contents =
      {
    "Component &Status"                                         , // COMPONENT_STATUS_ACTION_GROUP_NAME
    "Drag mouse to change row height"                           , // TABLE_EDITING_EXTENSION_RESIZE_ROW
    "Drag mouse to change column width"                         , // TABLE_EDITING_EXTENSION_RESIZE_COLUMN
    "Submit Query"                                              , // SWING_FORM_CONTROL_SUBMIT_QUERY
    "Container Tab Highlight Color Transparency:"               , // SELECTION_DEBUG_OPTION_COLOR_TRANS_HINT
    "Selection Highlight Outline Color"                         , // SELECTION_DEBUG_OPTION_COLOR_OUTLINE_HL
    "Selection Highlight Caret Color"                           , // SELECTION_DEBUG_OPTION_COLOR_CARET_HL
    "Switch To - {0}"                                           , // SELECT_STATE_LABEL
    "Select Outer Element"                                      , // SELECT_OUTER_ELEMENT_ACTION_KEY
         };

  // The following methods are shortcuts for using
  //   the message format internationalization support.
    public static String format(int index, Object[] arguments) {
     // SELECT_STATE_LABEL holds the {0} placeholder, so format(SELECT_STATE_LABEL, name) fills
     // name into it; the one- to three-argument overloads cover the common argument counts without
     // the caller building an array.
     return resources.formatImpl(index, arguments);
    }
    public static String format(int index, Object a_1) {
     return resources.formatImpl(index, a_1);
    }
    public static String format(int index, Object a_1, Object a_2) {
     return resources.formatImpl(index, a_1, a_2);
    }
    public static String format(int index, Object a_1, Object a_2, Object a_3) {
     return resources.formatImpl(index, a_1, a_2, a_3);
    }
}
