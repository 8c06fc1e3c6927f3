package oracle.jdevimpl.webapp.jsp.metadata;

import java.lang.ref.WeakReference;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.faces.metadata.FacesMetadataUtils;

/**
 * Hands out the per-project metadata of JSP documents: the project metadata resolver of a
 * document type, and the mapping of JSF components to their JSP tags.
 */
public final class JspProjectMetadataRegistry
{
  private JspProjectMetadataRegistry()
  {
  }

  public static JspProjectMetadataRegistry getRegistry()
  {
    return _INSTANCE;
  }

  /**
   * The resolver of JSP pages ("JSP") of the project.
   */
  public JspProjectMetadataResolver getJspProjectMetadataResolver(Project project)
  {
    // Shorthand for the "JSP" document type.
    return getJspProjectMetadataResolver(project, "JSP");
  }

  /**
   * The resolver of the project for documents of the type with the node identifier (e.g. "JSP").
   */
  public synchronized JspProjectMetadataResolver getJspProjectMetadataResolver(Project project,
                                                                              String nodeTypeId)
  {
    // Keeps one map per project, then one resolver per node type within it.
    Map<String, WeakReference<JspProjectMetadataResolver>> resolvers = _resolvers.get(project);
    if (resolvers == null)
    {
      resolvers = new HashMap<String, WeakReference<JspProjectMetadataResolver>>(2);
      _resolvers.put(project, resolvers);
    }
    WeakReference<JspProjectMetadataResolver> ref = resolvers.get(nodeTypeId);
    // Resolvers are held weakly. While any caller keeps one, all callers share it; once none does,
    // the next call builds a new one.
    JspProjectMetadataResolver resolver = ref == null ? null : ref.get();
    if (resolver == null)
    {
      resolver = new JspProjectMetadataResolver(project, nodeTypeId);
      resolvers.put(nodeTypeId, new WeakReference<JspProjectMetadataResolver>(resolver));
    }
    return resolver;
  }

  /**
   * The mapper of JSF components to JSP tags of the context's project, or null without a
   * project.
   */
  public Object getFacesJspTagMapper(Context context)
  {
    Project project = context == null ? null : context.getProject();
    // A null context or project returns null without calling FacesMetadataUtils.
    return project == null ? null : FacesMetadataUtils.getFacesJspTagMapper(project);
  }

  private static final JspProjectMetadataRegistry _INSTANCE = new JspProjectMetadataRegistry();

  /**
   * Weak on both levels, so the registry keeps neither an unused resolver nor an unreachable
   * project. A resolver still in use keeps its project alive, since it refers to it strongly.
   */
  private final Map<Project, Map<String, WeakReference<JspProjectMetadataResolver>>> _resolvers =
    new WeakHashMap<Project, Map<String, WeakReference<JspProjectMetadataResolver>>>();
}
