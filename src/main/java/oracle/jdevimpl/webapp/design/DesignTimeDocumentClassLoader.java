package oracle.jdevimpl.webapp.design;

import java.net.URL;
import java.net.URLClassLoader;

import oracle.ide.model.Project;

/**
 * The class loader of one document: a child of the design-time web application's class loader,
 * so the classes a page loads (beans, tag handlers) see the web application's classes and are
 * dropped with the document's loader after rendering. It is recreated when the web application's
 * loader changes.
 */
final class DesignTimeDocumentClassLoader
  extends URLClassLoader
{
  DesignTimeDocumentClassLoader(Project project, ClassLoader webAppClassLoader)
  {
    // There are no URLs of its own, so every class and resource lookup goes to the web
    // application's loader.
    super(new URL[0], webAppClassLoader);
    _project = project;
  }

  Project getProject()
  {
    return _project;
  }

  private final Project _project;
}
