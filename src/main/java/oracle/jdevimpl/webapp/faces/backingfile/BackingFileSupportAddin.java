package oracle.jdevimpl.webapp.faces.backingfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Addin;
import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.jdeveloper.model.PathsConfiguration;

/**
 * Keeps the backing bean source of an auto-bound JSF page: when the page's backing bean has no
 * source in the project, a class of that name is created in the project's first source
 * directory.
 */
public class BackingFileSupportAddin
  implements Addin
{
  public BackingFileSupportAddin()
  {
  }

  public void initialize()
  {
  }

  /**
   * Creates the source of the page's backing bean class when the project has none.
   */
  public static void synchBackingFile(JDevXmlContext xmlContext)
  {
    // The holder receives the bean name, which is not used here.
    String[] nameHolder = new String[1];
    String className =
      BackingFileUtils.findAutoBindingBackingSourceClassPreferEditableRegion(xmlContext, nameHolder);
    if (className == null)
    {
      return;
    }
    createClassSource(xmlContext.getProject(), className);
  }

  /**
   * Writes a public class with a public no-argument constructor for the class name into the
   * project's first source directory, unless some source directory already has it. Returns the
   * file's URL, or null when nothing was written.
   */
  public static URL createClassSource(Project project, String className)
  {
    // Nothing is written for a missing project or an empty class name.
    if (project == null || className == null || className.length() == 0)
    {
      return null;
    }
    // Example: "a.b.Page" becomes "a/b/Page.java".
    String relativePath = className.replace('.', '/') + ".java";
    URLPath sourcePath = PathsConfiguration.getInstance(project).getProjectSourcePath();
    List<URL> sourceDirs = sourcePath == null ? null : sourcePath.asList();
    if (sourceDirs == null || sourceDirs.isEmpty())
    {
      return null;
    }
    try
    {
      // Only file URLs are checked. A copy in a source directory of another kind does not stop the
      // write.
      for (URL dir : sourceDirs)
      {
        if ("file".equals(dir.getProtocol()) && new File(new File(dir.toURI()), relativePath).exists())
        {
          return null;
        }
      }
      // A new file always goes to the first source directory; if that is not a file URL, nothing
      // is written.
      URL dir = sourceDirs.get(0);
      if (!"file".equals(dir.getProtocol()))
      {
        return null;
      }
      File file = new File(new File(dir.toURI()), relativePath);
      // A failure to create the directories shows up when the file is opened below, and ends in
      // null.
      file.getParentFile().mkdirs();
      int dot = className.lastIndexOf('.');
      StringBuilder source = new StringBuilder();
      // A name without a dot (dot is -1) gets no package line. "a.b.Page" gives package a.b and
      // class Page.
      if (dot > 0)
      {
        source.append("package ").append(className.substring(0, dot)).append(";\n\n");
      }
      String simpleName = className.substring(dot + 1);
      source.append("public class ").append(simpleName).append("\n{\n")
            .append("  public ").append(simpleName).append("()\n  {\n  }\n}\n");
      OutputStream out = new FileOutputStream(file);
      try
      {
        // The file is written as UTF-8, whatever the platform encoding.
        out.write(source.toString().getBytes("UTF-8"));
      }
      finally
      {
        out.close();
      }
      return file.toURI().toURL();
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
