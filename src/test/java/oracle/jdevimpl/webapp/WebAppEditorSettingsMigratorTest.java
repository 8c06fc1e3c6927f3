/*
 * Builds an older system folder in a temporary directory, with the extension's own preferences.xml
 * at its root and the shared J2EE preferences.xml under o.j2ee. It then runs the migrator from
 * that folder into a second temporary directory. Through the options classes it checks that the
 * visual editor's and the invisible elements' values arrive, while an unrelated group does not.
 */
package oracle.jdevimpl.webapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import java.nio.file.Files;

import java.util.Properties;

import oracle.ide.config.Preferences;
import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.common.VisualOptions;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The migrator, called as the host's migration calls it with an older version's system
 * folder, copies the visual editor's and the invisible elements' options out of the extension's
 * own preferences and the shared J2EE preferences; the options classes then read them.
 */
public class WebAppEditorSettingsMigratorTest
{
  @Test
  public void oldVisualEditorAndInvisibleElementsOptionsReachTheOptions() throws Exception
  {
    // Two separate temporary directories, so the source folder is never also the target of the
    // migration.
    File source = Files.createTempDirectory("old-system").toFile();
    File dest = Files.createTempDirectory("new-system").toFile();
    Properties own = new Properties();
    own.setProperty("VisualEditorOptions/caretColor", "255");
    own.setProperty("VisualEditorOptions/showHeadContent", "true");
    // The group/name key form puts caretColor in the VisualEditorOptions group, which the
    // assertions below read back as 255.
    store(own, new File(source, "preferences.xml"));
    Properties j2ee = new Properties();
    j2ee.setProperty("InvisibleElementsEditorOptions/hideScriptlet", "true");
    j2ee.setProperty("InvisibleElementsEditorOptions/showAnchors", "false");
    // A group outside the two migrated ones; the last assertion checks that it stays absent from
    // the preferences.
    j2ee.setProperty("SomeOtherOptions/value", "x");
    store(j2ee, new File(new File(source, "o.j2ee"), "preferences.xml"));

    String[] problems = new WebAppEditorSettingsMigrator().migrate(source, dest);

    // A null result counts the same as an empty array: no problems reported.
    assertEquals(0, problems == null ? 0 : problems.length);
    VisualOptions visual = VisualOptions.getInstance(Preferences.getPreferences());
    assertEquals(255, visual.getCaretColor());
    assertTrue(visual.getShowHeadContent());
    InvisibleElementsOptions invisible = InvisibleElementsOptions.getOptions();
    assertTrue(invisible.getHideScriptlet());
    assertFalse(invisible.getShowAnchors());
    assertNull(Preferences.getPreferences().getProperties().getHashStructure("SomeOtherOptions"));
  }

  private static void store(Properties properties, File file) throws Exception
  {
    file.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(file);
    try
    {
      // Writes the XML properties format with no comment; the stream is closed in finally even if
      // writing throws.
      properties.storeToXML(out, null);
    }
    finally
    {
      out.close();
    }
  }
}
