package oracle.jdevimpl.webapp.design.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.model.Project;
import oracle.ide.net.URLPath;
import oracle.javatools.xml.bind.ElementList;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdeveloper.library.JLibrary;
import oracle.jdeveloper.model.JProjectLibraries;
import oracle.jdeveloper.xml.j2ee.war.Filter;
import oracle.jdeveloper.xml.j2ee.war.Servlet;
import oracle.jdeveloper.xml.j2ee.war.ServletMapping;
import oracle.jdeveloper.xml.j2ee.war.WebApp;
import oracle.jdeveloper.xml.j2ee.war.WebAppNode;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.jsp.libraries.LocalJspLibraryManager;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.WebAppNodeObserver;

/**
 * Utility class for dumping web application information for help in
 * debugging.
 */

public class DebugUtil {
  /**
   * Logs the specified throwable stack trace, and contenxt information
   * in context of the design time web application..
   *
   * @param dtwa the context (i.e. design time) web application.  Used to
   *        dump web app info for help in debugging.
   * @param message the message to be logged.
   * @param throwable the throwable to be logged.
   */
  public static void logSevereThrowable(
    DesignTimeWebApp dtwa,
    String message,
    Throwable throwable) {
    // dtwa must not be null; its project is dereferenced immediately.
    logThrowable(dtwa.getProject(), Level.SEVERE, message, throwable);
  }

  /**
   * Logs the specified throwable stack trace, and contenxt information
   * in context of the design time web application..
   *
   * @param contextDoc the context document.  Used to
   *        dump web app info for help in debugging.
   * @param message the message to be logged.
   * @param throwable the throwable to be logged.
   */
  public static void logSevereThrowable(
    DesignTimeDocumentContext contextDoc,
    String message,
    Throwable throwable) {
    // contextDoc must not be null; its project is dereferenced immediately.
    logThrowable(contextDoc.getProject(), Level.SEVERE, message, throwable);
  }

  /**
   * Logs the specified throwable stack trace, and contenxt information.
   *
   * @param project the context project.  Used to
   *        dump web app info for help in debugging.  May be null.
   * @param message the message to be logged.
   * @param throwable the throwable to be logged.
   */
  public static void logSevereThrowable(
    Project project,
    String message,
    Throwable throwable) {
    logThrowable(project, Level.SEVERE, message, throwable);
  }

  /**
   * Logs the specified throwable stack trace, and contenxt information
   * in context of the design time web application..
   *
   * @param dtwa the context (i.e. design time) web application.  Used to
   *        dump web app info for help in debugging.
   * @param message the message to be logged.
   * @param throwable the throwable to be logged.
   */
  public static void logThrowable(
    DesignTimeWebApp dtwa,
    Level level,
    String message,
    Throwable throwable) {
    logThrowable(dtwa.getProject(), level, message, throwable);
  }

  /**
   * Logs the specified throwable stack trace, and contenxt information
   * in context of the design time web application..
   *
   * @param contextDoc the context document.  Used to
   *        dump web app info for help in debugging.
   * @param message the message to be logged.
   * @param throwable the throwable to be logged.
   */
  public static void logThrowable(
    DesignTimeDocumentContext contextDoc,
    Level level,
    String message,
    Throwable throwable) {
    logThrowable(contextDoc.getProject(), level, message, throwable);
  }

  /**
   * Logs the specified throwable stack trace, and contenxt information.
   *
   * @param project the context project.  Used to
   *        dump web app info for help in debugging.  May be null.
   * @param message the message to be logged.
   * @param throwable the throwable to be logged.
   */
  public static void logThrowable(
    Project project,
    Level level,
    String message,
    Throwable throwable) {
    Debug.logThrowable(level, message, throwable);
    // The throwable is always logged first; the web app dump is added only when a project is
    // known.
    if (project != null) {
      logWebApplication(level, project);
    }
  }

  /**
   * Logs the web application information.
   *
   * @param level the level at which the web app information is logged.
   * @param project the context of the web application to be dumped.
   */
  public static void logWebApplication(
    Level level,
    Project project) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Auto-flush is on, and each println flushes into the buffer before it is turned into a
    // string.
    PrintWriter writer = new PrintWriter(baos, true);
    dumpWebApplication(writer, project);
    Logger logger = Debug.getLogger();
    // The whole dump is sent as a single log record so its lines stay together.
    logger.log(level, baos.toString());
  }

  /**
   * Dumps, for debugging purposes, the information
   * for the specified web application.
   *
   * @param writer the writer to which the dump is written.
   * @param project the context of the web application to be dumped.
   */
  public static void dumpWebApplication(
    PrintWriter writer,
    Project project) {
    // Sections are written in a fixed order, each separated by a blank line and headed by the same
    // prefix.
    _dumpWebApp(writer, project);
    writer.println();
    _dumpProjectTagLibraries(writer, project);
    writer.println();
    _dumpProjectLibraries(writer, project);
    writer.println();
    _dumpClassPath(writer, project);
  }

  /**
   * Dumps the servlets, servlet mappings and filters of the web application.
   *
   * @param writer the writer to which the dump is written.
   * @param project the context of the web application to be dumped.
   */
  private static void _dumpWebApp(
    PrintWriter writer,
    Project project) {
    WebApp webApp = null;
    // The observer lookup is dereferenced immediately, so it must return a non-null observer for
    // the project.
    WebAppNode webAppNode = WebAppNodeObserver.getObserver(project).getWebAppNode();
    if (webAppNode != null) {
      try {
        webApp = webAppNode.getWebApp();
      } catch (IOException ioe) {
          // A web.xml that cannot be read is reported the same way as a missing web app node.
          webApp = null;
      }
    }
    writer.println(WEB_APP_INFO_PREFIX);
    if (webApp == null) {
      writer.println("  There is no web app node.");
    } else {
      // Servlets, mappings and filters each report zero entries explicitly rather than printing
      // nothing.
      ElementList servletsElementList =  webApp.getServlets();
      int numServlets = servletsElementList.size();
      if (numServlets == 0) {
        writer.println("  Contains zero servlets.");
      } else {
        for (int i = 0; i < numServlets; i++) {
          Servlet servlet = (Servlet)servletsElementList.get(i);
          writer.append("  Servlet # ");
          writer.println(i);
          writer.append("    Name:");
          writer.println(servlet.getServletName());
          writer.append("    Class:");
          writer.println(servlet.getServletClass());
          writer.append("    Load on startup:");
          // println(int) is used here, so the load-on-startup order is printed as a number.
          writer.println(servlet.getLoadOnStartup());
        }
      }

      ElementList servletMappingsElementList =  webApp.getServletMappings();
      int numServletMappings = servletMappingsElementList.size();
      if (numServletMappings == 0) {
        writer.println("  Contains zero servlet mappings.");
      } else {
        for (int i = 0; i < numServletMappings; i++) {
          ServletMapping servletMapping = (ServletMapping)servletMappingsElementList.get(i);
          writer.append("  Servlet Mapping # ");
          writer.println(i);
          writer.append("    Name:");
          writer.println(servletMapping.getServletName());
          writer.append("    Url Pattern:");
          writer.println(servletMapping.getUrlPattern());
        }
      }

      ElementList filtersElementList =  webApp.getFilters();
      int numFilters = filtersElementList.size();
      if (numFilters == 0) {
        writer.println("  Contains zero filters.");
      } else {
        for (int i = 0; i < numFilters; i++) {
          Filter filter = (Filter)filtersElementList.get(i);
          writer.append("  Filter # ");
          writer.println(i);
          writer.append("    Name:");
          writer.println(filter.getFilterName());
          writer.append("    Class:");
          writer.println(filter.getFilterClass());
        }
      }
    }
  }

  /**
   * Dumps the project libraries information.
   *
   * @param writer the writer to which the dump is written.
   * @param project the context of the web application to be dumped.
   */
  private static void _dumpProjectLibraries(
    PrintWriter writer,
    Project project) {
    JProjectLibraries projectLibraries = JProjectLibraries.getInstance(project);
    JLibrary[] libraries = projectLibraries.getLibraries();
    writer.println(WEB_APP_INFO_PREFIX);
    if (libraries.length  == 0) {
      writer.println("  Contains zero libraries.");
    } else {

      for (int i = 0; i < libraries.length; i++) {
        JLibrary library = libraries[i];
        writer.append("  Library # ");
        writer.println(i);
        writer.append("    Name:");
        writer.println(library.getName());
        writer.println("    Classpath:");
        URLPath classPath = library.getClassPath();
        // A library with no class path gets a message of its own instead of an empty list.
        if (classPath == null) {
          writer.println("      Contains zero class path entries.");
        } else {
          List entries = classPath.asList();
          for (Object entry : entries) {
            writer.append("      ");
            writer.println(entry);
          }
        }
      }
    }

  }

  /**
   * Dumps project taglibraries.
   *
   * @param writer the writer to which the dump is written.
   * @param project the context of the web application to be dumped.
   */
  private static void _dumpProjectTagLibraries(
    PrintWriter writer,
    Project project) {
    LocalJspLibraryManager localJspLibraryMngr = LocalJspLibraryManager.getManager(project);
    Collection<JspLibrary> jspLibraries = localJspLibraryMngr.getAllLibraries();
    writer.println(WEB_APP_INFO_PREFIX);
    if (jspLibraries.isEmpty()) {
      writer.println("  Contains zero tag libraries.");
    } else {
      // The counter numbers libraries in collection iteration order, starting at 0.
      int i = 0;
      for (JspLibrary jspLibrary : jspLibraries) {
        writer.append("  JspLibrary # ");
        writer.println(i++);
        writer.append("    Name:");
        writer.println(jspLibrary.getName());
        writer.append("    Version:");
        writer.println(jspLibrary.getVersion());
        writer.append("    URI:");
        writer.println(jspLibrary.getURI());
      }
    }
  }

  /**
   * Dumps information about the design time web application.
   *
   * @param writer the writer to which the dump is written.
   * @param project the context of the web application to be dumped.
   */
  private static void _dumpClassPath(
    PrintWriter writer,
    Project project) {
    // Passing false is meant to return only an existing design time web app, so the dump reports
    // its absence instead of building one.
    DesignTimeWebApp designTimeWebApp = DesignTimeUtil.getDesignTimeWebApp(project, false);
    writer.println(WEB_APP_INFO_PREFIX);
    if (designTimeWebApp == null) {
      writer.println("  There is no design time web app.");
    } else {
      writer.append("  DesignTimeWebApp class loader : ");
      // Prints the class loader's toString, which identifies which loader the design time app
      // used.
      writer.println(designTimeWebApp.getClassLoader());
    }
  }

  /** General prefix for web application information. */
  private static final String WEB_APP_INFO_PREFIX = "WEBAPP_INFO:";
}
