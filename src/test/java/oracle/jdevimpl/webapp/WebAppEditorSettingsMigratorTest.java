package oracle.jdevimpl.webapp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import java.nio.file.Files;

import java.util.Properties;

import oracle.ide.config.Preferences;
import oracle.javatools.data.HashStructure;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Job 49: the visual editor's options are copied from an older version's J2EE preferences.
 */
public class WebAppEditorSettingsMigratorTest
{
  @Test
  public void copiesVisualEditorAndInvisibleElementsOptionsFromJ2eePreferences() throws Exception
  {
    File source = Files.createTempDirectory("old-system").toFile();
    File dest = Files.createTempDirectory("new-system").toFile();
    File j2ee = new File(source, "o.j2ee");
    j2ee.mkdirs();
    Properties old = new Properties();
    old.setProperty("VisualEditorOptions/caretColor", "255");
    old.setProperty("InvisibleElementsEditorOptions/hideScriptlet", "true");
    old.setProperty("SomeOtherOptions/value", "x");
    OutputStream out = new FileOutputStream(new File(j2ee, "preferences.xml"));
    try
    {
      old.storeToXML(out, null);
    }
    finally
    {
      out.close();
    }

    String[] problems = new WebAppEditorSettingsMigrator().migrate(source, dest);

    assertEquals(0, problems == null ? 0 : problems.length);
    HashStructure prefs = Preferences.getPreferences().getProperties();
    assertEquals("255", prefs.getHashStructure("VisualEditorOptions").getString("caretColor"));
    assertEquals("true",
                 prefs.getHashStructure("InvisibleElementsEditorOptions").getString("hideScriptlet"));
    assertNull(prefs.getHashStructure("SomeOtherOptions"));
  }
}
