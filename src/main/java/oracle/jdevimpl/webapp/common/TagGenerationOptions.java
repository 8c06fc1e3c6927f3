package oracle.jdevimpl.webapp.common;

import oracle.ide.Ide;
import oracle.ide.config.ChangeEventSource;
import oracle.ide.config.Preferences;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;
import oracle.javatools.util.Copyable;

/**
 * Options of the markup the formatting commands generate: CSS or HTML attributes, and strong/em
 * or b/i for bold and italic.
 */
public class TagGenerationOptions extends ChangeEventSource implements Copyable
{
  /** Key of the options in the preferences and in the options panel's context. */
  public static final String KEY_SETTINGS = "TagGenerationEditorOptions";

  /**
   * Keys of the two flags in the hash structure; renaming them loses stored values.
   */
  private static final String useCSS = "useCSS";
  private static final String useStrongEm = "useStrongEm";

  private TagGenerationOptions(HashStructure hash)
  {
    super(hash);
  }

  public static TagGenerationOptions getInstance(PropertyStorage prefs)
  {
    return new TagGenerationOptions(findOrCreate(prefs, KEY_SETTINGS));
  }

  /**
   * @return the options kept in the IDE's preferences
   */
  public static TagGenerationOptions getOptions()
  {
    TagGenerationOptions options = getInstance(Preferences.getPreferences());
    // Each call makes a new instance over the preferences and puts it in the settings under
    // KEY_SETTINGS.
    Ide.getSettings().putLegacyData(KEY_SETTINGS, options);
    return options;
  }

  public Object copyTo(Object o)
  {
    TagGenerationOptions copy =
      (o != null) ? (TagGenerationOptions)o : new TagGenerationOptions(HashStructure.newInstance());
    // The copy is skipped when the target already equals this. A non-null target of another class
    // fails the cast.
    if (!equals(copy))
      super.copyTo(copy);
    return copy;
  }

  /**
   * @return true if styles are written as CSS (by default they are written as HTML, as the
   *         options panel's example shows first)
   */
  public boolean getUseCSS()
  {
    // A missing key reads as false, so HTML markup is the default.
    return _hash.getBoolean(useCSS, false);
  }

  public void setUseCSS(boolean use)
  {
    _hash.putBoolean(useCSS, use);
  }

  /**
   * @return true if styles are written as HTML elements and attributes
   */
  public boolean getUseHTML()
  {
    // HTML has no flag of its own; it is the inverse of useCSS, so setUseHTML(true) stores useCSS
    // false.
    return !getUseCSS();
  }

  public void setUseHTML(boolean use)
  {
    setUseCSS(!use);
  }

  /**
   * @return true if bold and italic are written as strong and em (the default)
   */
  public boolean getUseStrongEm()
  {
    // A missing key reads as true.
    return _hash.getBoolean(useStrongEm, true);
  }

  public void setUseStrongEm(boolean use)
  {
    _hash.putBoolean(useStrongEm, use);
  }
}
