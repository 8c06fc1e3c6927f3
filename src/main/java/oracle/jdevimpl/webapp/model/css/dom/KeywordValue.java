package oracle.jdevimpl.webapp.model.css.dom;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A CSS keyword. Every keyword has exactly one instance (those of KeywordConstants, created
 * through create), so keywords are compared with ==. Its value type is 3 (custom), which sets
 * keywords apart from primitive values.
 */
public final class KeywordValue extends OCSSValue
{
  private static final Map<String, KeywordValue> s_Keywords = new HashMap<String, KeywordValue>();

  private final String _mName;

  private KeywordValue(String name)
  {
    _mName = name;
  }

  /**
   * Returns the canonical keyword of the given name, creating it the first time.
   */
  static synchronized KeywordValue create(String name)
  {
    String key = name.toLowerCase(Locale.ENGLISH);
    KeywordValue kv = s_Keywords.get(key);
    if (kv == null)
    {
      kv = new KeywordValue(key);
      s_Keywords.put(key, kv);
    }
    return kv;
  }

  /**
   * The canonical keyword for the text (case-insensitive), or null if the text names no known
   * keyword.
   */
  public static KeywordValue getKeywordFromName(String name)
  {
    if (name == null)
      return null;
    // Makes sure every constant is registered before the lookup.
    KeywordValue init = KeywordConstants.V_INHERIT;
    synchronized (KeywordValue.class)
    {
      return s_Keywords.get(name.trim().toLowerCase(Locale.ENGLISH));
    }
  }

  public short getCssValueType()
  {
    return CSS_CUSTOM;
  }

  public String getCssText()
  {
    return _mName;
  }

  public String getName()
  {
    return _mName;
  }

  public OCSSValue copy()
  {
    return this;
  }
}
