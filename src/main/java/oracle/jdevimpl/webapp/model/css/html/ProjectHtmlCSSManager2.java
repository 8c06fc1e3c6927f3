/*
 * Shares one HtmlCSSManager2 per project through a static timed cache that stores a use count
 * beside the manager. getProjectHtmlCSSManager creates the entry with count 1 or increments an
 * existing count. release on the shared manager decrements the count and, at zero or below, sets
 * an expiration on the entry rather than removing it. A null project gets a fresh HtmlCSSManager2
 * that is neither counted nor cached. For an open project, a close observer removes the entry
 * outright.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.model.Project;
import oracle.ide.util.TimedCache;
import oracle.javatools.util.Pair;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.util.ProjectClosingUtil;

/**
 * Manager of HtmlCSSManager instances, sharing HtmlCSSManager's among the HTML elements within the same project.
 */
public class ProjectHtmlCSSManager2 extends HtmlCSSManager2 {
  /**
   * Maps each project to a pair of the number of callers holding the manager and the shared
   * manager itself.
   */
  private static TimedCache<Project, Pair<Integer, HtmlCSSManager2>> s_ProjectManagers = new TimedCache();

  private Project m_Project;

  public static HtmlCSSManager2 getProjectHtmlCSSManager(Project project) {
    if (project == null) {
      return new HtmlCSSManager2();
    }
    Pair<Integer, HtmlCSSManager2> projectManagerInfo = s_ProjectManagers.get(project);
    if (projectManagerInfo == null) {
      ProjectHtmlCSSManager2 manager = new ProjectHtmlCSSManager2(new HashMap<String, Map<ResourceProducer, BaseCSSResolvingContext<ONode>>>(), project);
      projectManagerInfo = new Pair(1, manager);
      s_ProjectManagers.put(project, projectManagerInfo, 0);
      // Registered once, when the entry is created; projects that are not open get no close
      // observer.
      if (project.isOpen()) {
        ProjectClosingUtil.addObserver(new ProjectClosingUtil.Observer() {
          public void projectClosed(Project project) {
            s_ProjectManagers.remove(project);
          }
        }, project);
      }
    } else {
      projectManagerInfo.setFirst(projectManagerInfo.getFirst() + 1);
    }
    return projectManagerInfo.getSecond();
  }

  private ProjectHtmlCSSManager2(Map<String, Map<ResourceProducer, BaseCSSResolvingContext<ONode>>> styleSheetCache, Project project) {
    super(styleSheetCache);
    m_Project = project;
  }

  @Override
  public void release() {
    super.release();
    if (m_Project != null) {
      Pair<Integer, HtmlCSSManager2> projectManagerInfo = s_ProjectManagers.get(m_Project);
      if (projectManagerInfo != null) {
        projectManagerInfo.setFirst(projectManagerInfo.getFirst() - 1);
        if (projectManagerInfo.getFirst() <= 0) {
          // no more users: let the cached manager expire
          s_ProjectManagers.setExpiration(m_Project, 2);
        }
      }
    }
  }
}
