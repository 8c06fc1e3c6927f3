package oracle.jdevimpl.webapp;

import java.io.File;

import java.net.URL;

import oracle.ide.net.URLFileSystem;

/**
 * Finds the settings of an older version of the web application add-ins in that version's
 * system folder.
 */
public class WebAppSettingsMigrator
{
  /** The folder, in a system folder, of the J2EE add-ins' settings. */
  public static final String J2EE_SETTINGS_FOLDER = "o.j2ee";

  /** The name of an add-in's preferences file. */
  public static final String PREFERENCES_FILE = "preferences.xml";

  /**
   * The J2EE add-ins' preferences file in the given system folder (whether it exists or not).
   */
  public static File findJ2EEPreferencesFile(URL systemFolder)
  {
    // E.g. a system folder file:/home/u/system gives /home/u/system/o.j2ee/preferences.xml. The
    // file is not checked for existence.
    File folder = new File(URLFileSystem.getPlatformPathName(systemFolder));
    return new File(new File(folder, J2EE_SETTINGS_FOLDER), PREFERENCES_FILE);
  }
}
