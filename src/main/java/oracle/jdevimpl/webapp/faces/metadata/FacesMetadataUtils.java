package oracle.jdevimpl.webapp.faces.metadata;

import java.util.Map;
import java.util.WeakHashMap;

import oracle.ide.model.Project;

/**
 * JSF metadata of a project.
 */
public final class FacesMetadataUtils
{
  private FacesMetadataUtils()
  {
  }

  /**
   * JSF tag library URIs every JSF implementation has.
   */
  public static final String JSF_CORE = "http://java.sun.com/jsf/core";
  public static final String JSF_HTML = "http://java.sun.com/jsf/html";

  /**
   * The component to tag mapper of the project, made on first use.
   */
  public static synchronized FacesJspTagMapper getFacesJspTagMapper(Project project)
  {
    // Synchronized, so two callers never build separate mappers for one project. Every new mapper
    // already knows the two standard tag libraries.
    FacesJspTagMapper mapper = _sMappers.get(project);
    if (mapper == null)
    {
      mapper = new FacesJspTagMapper();
      mapper.addFacesTagLib(JSF_CORE);
      mapper.addFacesTagLib(JSF_HTML);
      _sMappers.put(project, mapper);
    }
    return mapper;
  }

  /**
   * Weak keys let a project's mapper be reclaimed once nothing else holds the project.
   */
  private static final Map<Project, FacesJspTagMapper> _sMappers =
    new WeakHashMap<Project, FacesJspTagMapper>();
}
