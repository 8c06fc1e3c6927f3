/*
 * English copy of the visual editor strings, with the same index constants and the same order as
 * the base VisualEditorArb array so both resolve a key to matching text.
 */
package oracle.jdevimpl.webapp.resource;

import oracle.ide.util.ArrayResourceBundle;

/**
 * English resource bundle for the visual editor.
 */
public final class VisualEditorArb_en 
    extends ArrayResourceBundle
{
  /**
   * Supplies the array that the bundle indexes by key.
   */
  protected Object[] getContents()
  {
    return contents;
  }

    /**
     * These indices duplicate those of the base class; keep them identical so each key selects the
     * same entry in every language.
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
     * Strings match the base array entry for entry; an entry added to the base must also be added
     * here at the same position.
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

}
