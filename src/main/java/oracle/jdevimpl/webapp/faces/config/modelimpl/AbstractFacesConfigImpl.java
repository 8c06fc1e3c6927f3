package oracle.jdevimpl.webapp.faces.config.modelimpl;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.jdeveloper.faces.model.JDevFacesConfig;

/**
 * Base of the faces configurations read from a faces-config file the project can change: its
 * own files, and the files of its libraries that lie in the file system. The owning URL is that
 * file.
 */
public abstract class AbstractFacesConfigImpl
  extends JDevFacesConfig
{
  /**
   * owningUrl is the project's own or library's faces-config file. Both arguments go unchanged to
   * JDevFacesConfig.
   */
  protected AbstractFacesConfigImpl(URL owningUrl, Project project)
  {
    super(owningUrl, project);
  }
}
