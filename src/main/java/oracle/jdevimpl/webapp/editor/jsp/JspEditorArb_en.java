/*
 * Contents for the en locale variant of the JSP editor bundle, with the same index constants and
 * entries as the base array.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import oracle.ide.util.ArrayResourceBundle;

public final class JspEditorArb_en extends ArrayResourceBundle {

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
   * Order must match the index constants, since entries are found by position.
   */
  private static final Object[] contents = {
    "Design", "D", "JspWizard.gif", "128", "Fatal Error(s).  See Structure for details.", "{0} - JSP Visual Editor", 
    "&Start Editing Component","&Finish Editing Component",
  };
}
