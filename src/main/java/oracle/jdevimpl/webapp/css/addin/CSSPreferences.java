package oracle.jdevimpl.webapp.css.addin;

import oracle.ide.Ide;
import oracle.ide.config.ChangeEventSource;
import oracle.ide.config.Preferences;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.PropertyStorage;
import oracle.javatools.util.Copyable;

/**
 * Preferences of the CSS preview: whether a page of the user's own is the sample the style sheet
 * is shown on, and where that page is.
 */
public class CSSPreferences extends ChangeEventSource implements Copyable
{
  public static final String KEY_SETTINGS = "CSSPreviewOptions";

  /**
   * These keys live inside the structure stored under KEY_SETTINGS.
   */
  private static final String useCustomPreviewPage = "useCustomPreviewPage";
  private static final String customPreviewPageLocation = "customPreviewPageLocation";

  private CSSPreferences(HashStructure hash)
  {
    super(hash);
  }

  /**
   * Each call wraps the structure found or created under KEY_SETTINGS in the given storage.
   */
  public static CSSPreferences getInstance(PropertyStorage prefs)
  {
    return new CSSPreferences(findOrCreate(prefs, KEY_SETTINGS));
  }

  /**
   * @return the preferences kept in the IDE's preferences
   */
  public static CSSPreferences getPreferences()
  {
    CSSPreferences preferences = getInstance(Preferences.getPreferences());
    // The same object is also put under KEY_SETTINGS as legacy data, so readers of either see the
    // same values.
    Ide.getSettings().putLegacyData(KEY_SETTINGS, preferences);
    return preferences;
  }

  public Object copyTo(Object o)
  {
    // The target must be a CSSPreferences, or the cast fails. A null target gets a new instance
    // over a fresh structure.
    CSSPreferences copy =
      (o != null) ? (CSSPreferences)o : new CSSPreferences(HashStructure.newInstance());
    // Copying is skipped when the target already equals this one.
    if (!equals(copy))
      super.copyTo(copy);
    return copy;
  }

  public boolean isUseCustomPreviewPage()
  {
    // This is false when the option was never set.
    return _hash.getBoolean(useCustomPreviewPage, false);
  }

  public void setUseCustomPreviewPage(boolean use)
  {
    _hash.putBoolean(useCustomPreviewPage, use);
  }

  /**
   * @return the path of the custom preview page, or null
   */
  public String getCustomPreviewPageLocation()
  {
    return _hash.getString(customPreviewPageLocation);
  }

  public void setCustomPreviewPageLocation(String location)
  {
    _hash.putString(customPreviewPageLocation, location);
  }
}
