/*
 * English variant of the CSS message bundle, with the same single message at key 0.
 */
package oracle.jdevimpl.webapp.model.css;

import oracle.ide.util.ArrayResourceBundle;

public final class CSSArb_en extends ArrayResourceBundle {

  protected Object[] getContents() {
    return contents;
  }

  public static final int SAC_SYNTAX_ERR_PSEUDO_ELEMENTS_AFTER_SUBJECT = 0;

  private static final Object[] contents = {
    "Pseudo-elements may only appear after the subject of the selector",
  };
}
