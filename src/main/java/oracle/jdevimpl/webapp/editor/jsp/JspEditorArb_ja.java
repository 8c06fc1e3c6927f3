/*
 * Contents for the ja locale variant of the JSP editor bundle, using the same index constants as
 * the base bundle.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import oracle.ide.util.ArrayResourceBundle;

public final class JspEditorArb_ja extends ArrayResourceBundle {

  protected Object[] getContents() {
    return contents;
  }
  public static final int VIEWER_MENU_NAME = 0;
  public static final int VIEWER_MENU_MNEMONIC = 1;
  public static final int VIEWER_MENU_ICON = 2;
  public static final int TOOLTIP_LENGTH = 3;
  public static final int ERROR_SEE_STRUCTURE_PANE = 4;
  public static final int FRAME_TITLE = 5;
  public static final int ACTION_LABEL_BEGIN_INLINE_EDIT = 6;
  public static final int ACTION_LABEL_END_INLINE_EDIT = 7;

  /**
   * Indexes 1 to 3 repeat the base values, text entries are Unicode escapes, and the two action
   * labels keep their S and F mnemonic markers.
   */
  private static final Object[] contents = {
    "\u8A2D\u8A08", "D", "JspWizard.gif", "128", "\u81F4\u547D\u7684\u30A8\u30E9\u30FC\u3067\u3059\u3002\u8A73\u7D30\u306F\u69CB\u9020\u3092\u53C2\u7167\u3057\u3066\u304F\u3060\u3055\u3044\u3002", "{0} - JSP\u30D3\u30B8\u30E5\u30A2\u30EB\u30FB\u30A8\u30C7\u30A3\u30BF", 
    "\u30B3\u30F3\u30DD\u30FC\u30CD\u30F3\u30C8\u306E\u7DE8\u96C6\u3092\u958B\u59CB(&S)","\u30B3\u30F3\u30DD\u30FC\u30CD\u30F3\u30C8\u306E\u7DE8\u96C6\u3092\u7D42\u4E86(&F)",
  };
}
