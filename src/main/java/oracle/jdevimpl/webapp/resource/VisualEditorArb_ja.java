/*
 * Japanese counterpart of the visual editor strings, keyed by the same index constants and kept in
 * the same order as the base and English arrays.
 */
package oracle.jdevimpl.webapp.resource;

import oracle.ide.util.ArrayResourceBundle;

/**
 * Japanese resource bundle for the visual editor.
 */
public final class VisualEditorArb_ja
extends ArrayResourceBundle
{
  /**
   * Supplies the translated array to the bundle's index lookups.
   */
  protected Object[] getContents()
  {
    return contents;
  }

    /**
     * Index values must stay identical to VisualEditorArb so each key selects the translated form
     * of the same entry.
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
     * Each translation sits at its constant's position, as the trailing comments show; the {0}
     * placeholder in the SELECT_STATE_LABEL entry has to stay in the translation for format calls
     * to fill it.
     */
    private static final Object[] contents =
{
        "コンポーネント・ステータス(&S)"                                         , // COMPONENT_STATUS_ACTION_GROUP_NAME
        "行の高さを変更するにはマウスをドラッグ"                           , // TABLE_EDITING_EXTENSION_RESIZE_ROW
        "列の幅を変更するにはマウスをドラッグ"                         , // TABLE_EDITING_EXTENSION_RESIZE_COLUMN
        "問合せの送信"                                              , // SWING_FORM_CONTROL_SUBMIT_QUERY
        "コンテナ・タブにより色の透過性を強調表示:"               , // SELECTION_DEBUG_OPTION_COLOR_TRANS_HINT
        "アウトラインの色の強調表示を選択"                         , // SELECTION_DEBUG_OPTION_COLOR_OUTLINE_HL
        "カレットの色の強調表示を選択"                           , // SELECTION_DEBUG_OPTION_COLOR_CARET_HL
        "次に切替え - {0}"                                           , // SELECT_STATE_LABEL
        "外側の要素の選択"                                      , // SELECT_OUTER_ELEMENT_ACTION_KEY
};

}
