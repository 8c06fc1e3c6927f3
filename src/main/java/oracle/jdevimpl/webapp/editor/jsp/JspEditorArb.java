/*
 * Array-indexed resource bundle holding the JSP visual editor's labels, mnemonic, icon name and
 * other settings. The bundle is loaded once through BundleLoader into a static field. The static
 * getters and format methods then fetch entries by the integer constants, which are positions in
 * the contents array. Classes with the same name plus a locale suffix hold arrays laid out by the
 * same indexes.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.Image;

import javax.swing.Icon;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

public final class JspEditorArb extends ArrayResourceBundle {
  /**
   * Loaded with this class's own class loader when the class initializes; every static accessor
   * reads from this instance.
   */
  private static final ArrayResourceBundle resources = (ArrayResourceBundle) BundleLoader.getBundle(JspEditorArb.class.getName(), JspEditorArb.class.getClassLoader());

  public static final ArrayResourceBundle getInstance() {
    return resources;
  }

  protected Object[] getContents() {
    return contents;
  }

  public static String getString( int id ) {
        return resources.getStringImpl( id );
  }

  public static char getChar( int id ) {
        return resources.getCharImpl( id );
  }

    public static Integer getInteger( int id ) {
      return resources.getIntegerImpl( id );
  }

  /**
   * Each constant is a position in contents, so adding an entry means appending to every contents
   * array and defining the next index.
   */
  public static final int VIEWER_MENU_NAME = 0;
  public static final int VIEWER_MENU_MNEMONIC = 1;
  public static final int VIEWER_MENU_ICON = 2;
  public static final int TOOLTIP_LENGTH = 3;
  public static final int ERROR_SEE_STRUCTURE_PANE = 4;
  public static final int FRAME_TITLE = 5;
  public static final int ACTION_LABEL_BEGIN_INLINE_EDIT = 6;
  public static final int ACTION_LABEL_END_INLINE_EDIT = 7;

  /**
   * All entries are strings, including the mnemonic D at index 1 and the value 128 at index 3.
   */
  private static final Object[] contents = {
    "Design", "D", "JspWizard.gif", "128", "Fatal Error(s).  See Structure for details.", "{0} - JSP Visual Editor", 
    "&Start Editing Component","&Finish Editing Component",
  };

      /**
       * FRAME_TITLE is the one entry with a {0} placeholder, meant for the overloads that take
       * arguments.
       */
      public static String format( int index, Object[] args )
    { return resources.formatImpl( index, args ); }

    public static String format( int index, Object arg0 )
    { return resources.formatImpl( index, arg0 ); }

    public static String format( int index, Object arg0, Object arg1 )
    { return resources.formatImpl( index, arg0, arg1 ); }

    public static String format( int index, Object arg0, Object arg1, Object arg2 )
    { return resources.formatImpl( index, arg0, arg1, arg2 ); }

    public static Icon getIcon( int id ) {
      return resources.getIconImpl( id );
  }

    public static Image getImage( int id )
    { return resources.getImageImpl( id ); }

  public static char getMnemonic( int id ) {
    return resources.getMnemonicImpl( id );
  }
}
