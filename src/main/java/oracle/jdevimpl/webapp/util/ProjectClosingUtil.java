package oracle.jdevimpl.webapp.util;

import oracle.ide.model.Project;
import oracle.ide.model.UpdateMessage;

/**
 * Tells an observer once when a project closes.
 */
public final class ProjectClosingUtil
{
  private ProjectClosingUtil()
  {
  }

  /**
   * Told when the project it was added for closes.
   */
  public interface Observer
  {
    void projectClosed(Project project);
  }

  /**
   * Calls observer.projectClosed when project closes; the observer is dropped after that call.
   */
  public static void addObserver(final Observer observer, final Project project)
  {
    project.attach(new oracle.ide.model.Observer()
    {
      public void update(Object observed, UpdateMessage change)
      {
        // Other messages are ignored, so the observer stays attached until the close.
        if (change.getMessageID() == UpdateMessage.OBJECT_CLOSED)
        {
          // Detached before the observer is called, so it is called for one close only and the
          // project keeps no reference to it.
          project.detach(this);
          observer.projectClosed(project);
        }
      }
    });
  }
}
