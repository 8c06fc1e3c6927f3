package oracle.jdevimpl.webapp.faces.config.flateditor;

import java.util.HashMap;
import java.util.Map;

/**
 * Texts of the faces configuration editing commands.
 */
public final class FacesConfigEditor
{
  private FacesConfigEditor()
  {
  }

  /**
   * The text for a key, such as "TRANS_ADD_MANAGED_BEAN"; the key itself when unknown.
   */
  public static String getTranslatedString(String key)
  {
    // An unknown or null key comes back as itself, so a missing text shows its key rather than
    // null.
    String text = _TEXTS.get(key);
    return text != null ? text : key;
  }

  /**
   * Must stay above the static block that fills it, because static initializers run in text order.
   */
  private static final Map<String, String> _TEXTS = new HashMap<String, String>();
  static
  {
    _TEXTS.put("TRANS_ADD_MANAGED_BEAN", "Add Managed Bean");
    _TEXTS.put("TRANS_REMOVE_MANAGED_BEAN", "Remove Managed Bean");
  }
}
