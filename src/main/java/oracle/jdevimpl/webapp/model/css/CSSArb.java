/*
 * Array-based resource bundle for CSS parser messages. Each public int constant is an index into
 * contents. The static getters read from the bundle that BundleLoader loads once, at class
 * initialisation, by this class's name and class loader.
 */
package oracle.jdevimpl.webapp.model.css;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

public final class CSSArb extends ArrayResourceBundle {
  private static final ArrayResourceBundle resources =
    (ArrayResourceBundle)BundleLoader.getBundle( CSSArb.class.getName(),
                                                 CSSArb.class.getClassLoader() );
  public static final ArrayResourceBundle getInstance() {
    return resources;
  }

  protected Object[] getContents() {
    return contents;
  }

  public static String getString( int key ) {
    return resources.getStringImpl( key );
  }

  public static char getChar( int key ) {
    return resources.getCharImpl( key );
  }

  public static Integer getInteger( int key ) {
    return resources.getIntegerImpl( key );
  }

  /**
   * Must equal the message's position in contents; keys and array order change together.
   */
  public static final int SAC_SYNTAX_ERR_PSEUDO_ELEMENTS_AFTER_SUBJECT = 0;

  private static final Object[] contents = {
    "Pseudo-elements may only appear after the subject of the selector",
  };
}
