package oracle.jdevimpl.webapp.jsp.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.ide.model.Project;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdevimpl.webapp.jsp.libraries.JspLibraryProjectUtils;

/**
 * What the tag library descriptors (TLDs) of one project declare beyond their tags, for the
 * design-time engine: the servlet context listeners a tag library brings along.
 */
public class JspProjectMetadataResolver
{
  JspProjectMetadataResolver(Project project, String nodeTypeId)
  {
    // Held strongly; the registry keeps the resolver itself only weakly.
    _project = project;
    _nodeTypeId = nodeTypeId;
  }

  public Project getProject()
  {
    return _project;
  }

  public String getNodeTypeId()
  {
    return _nodeTypeId;
  }

  /**
   * Returns the class names of the &lt;listener&gt; entries of the project's tag library with the
   * URI, in TLD order; empty when the project has no such library or its TLD lists none.
   */
  public List<String> getJspTagLibraryListeners(String tagLibUri)
  {
    // A null project or URI finds no library, which gives the empty list.
    JspLibrary library = JspLibraryProjectUtils.findLibraryFromURI(tagLibUri, _project);
    if (library == null || library.getListenerClasses() == null)
    {
      return Collections.emptyList();
    }
    // Copied, so changes made by the caller do not reach the library. The empty list above cannot
    // be changed.
    return new ArrayList<String>(library.getListenerClasses());
  }

  private final Project _project;
  private final String _nodeTypeId;
}
