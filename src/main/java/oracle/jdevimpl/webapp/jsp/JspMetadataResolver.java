package oracle.jdevimpl.webapp.jsp;

import java.net.MalformedURLException;
import java.net.URL;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlContext;
import oracle.ide.model.Project;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;

/**
 * The content model of a JSP page: the HTML content model of WebAppMetadataResolver with what the
 * tag libraries of the page say about their tags (tag handler class, tag file, body content,
 * dynamic attributes, JSF components).
 */
public class JspMetadataResolver
  extends WebAppMetadataResolver
{
  public JspMetadataResolver(MetadataEvaluator evaluator, AbstractModel model)
  {
    super(evaluator, model);
    _model = model;
  }

  /**
   * The tag file implementing the tag, or null: its location as the tag library gives it, an
   * absolute URL or a path in the web application ("/WEB-INF/tags/x.tag"), resolved against the
   * project's HTML root.
   */
  public URL getTagFileURL(XmlKey xmlKey)
  {
    String location = getTagFileLocation(xmlKey);
    if (location == null || location.length() == 0)
    {
      return null;
    }
    try
    {
      return new URL(location);
    }
    catch (MalformedURLException e)
    {
      // a path in the web application
    }
    XmlContext context = _model == null ? null : _model.getContext();
    Project project = context instanceof JDevXmlContext ? ((JDevXmlContext)context).getProject() : null;
    URL htmlRoot = project == null ? null : J2eeSettings.getInstance(project).getHtmlRootDirectory();
    if (htmlRoot == null)
    {
      return null;
    }
    try
    {
      String root = htmlRoot.toExternalForm();
      return new URL(root.endsWith("/") ? htmlRoot : new URL(root + "/"),
                     location.startsWith("/") ? location.substring(1) : location);
    }
    catch (MalformedURLException e)
    {
      return null;
    }
  }

  private final AbstractModel _model;
}
