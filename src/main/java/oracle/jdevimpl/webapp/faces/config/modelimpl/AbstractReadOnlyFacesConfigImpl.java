package oracle.jdevimpl.webapp.faces.config.modelimpl;

import java.net.URL;

import oracle.ide.model.Project;
import oracle.jdeveloper.faces.model.JDevFacesConfig;

/**
 * Base of the faces configurations that cannot be changed, such as the faces-config file inside a
 * library archive. The owning URL is that file. A transaction on it changes nothing: its commit
 * is a rollback.
 */
public abstract class AbstractReadOnlyFacesConfigImpl
  extends JDevFacesConfig
{
  protected AbstractReadOnlyFacesConfigImpl(URL owningUrl, Project project)
  {
    super(owningUrl, project);
  }

  /**
   * Commit discards the pending changes, so edits never persist, and no error is raised here.
   */
  @Override
  public void commitTransaction()
  {
    rollbackTransaction();
  }
}
