package oracle.jdevimpl.webapp.jsp;

import java.net.URL;

import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;

import org.w3c.dom.Node;

/**
 * The content model of a JSP page: the HTML content model of WebAppMetadataResolver plus what the
 * tag libraries of the page say about their tags (tag handler class, tag file, body content,
 * dynamic attributes, JSF components).
 */
public class JspMetadataResolver
  extends WebAppMetadataResolver
{
  public JspMetadataResolver(MetadataEvaluator evaluator, AbstractModel model)
  {
    _evaluator = evaluator;
    _model = model;
  }

  protected final AbstractModel getJspModel()
  {
    return _model;
  }

  /**
   * Returns true if JSF UI components may be children of the node.
   */
  public boolean acceptsFacesUIComponents(Node node)
  {
    return false;
  }

  /**
   * Returns true if the tag's body content is "tagdependent", so its body is text for the tag.
   */
  public boolean hasTagDependentBody(Node node)
  {
    return false;
  }

  /**
   * Returns true if the tag accepts attributes its TLD does not declare.
   */
  public boolean hasDynamicAttributes(XmlKey xmlKey)
  {
    return false;
  }

  /**
   * Returns true if the tag is implemented by a tag file.
   */
  public boolean isTagFileElement(XmlKey xmlKey)
  {
    return getTagFileLocation(xmlKey) != null;
  }

  /**
   * The tag file implementing the tag, or null.
   */
  public URL getTagFileLocation(XmlKey xmlKey)
  {
    return null;
  }

  /**
   * The tag handler class name of the tag, or null.
   */
  public String getTagClass(XmlKey xmlKey)
  {
    return null;
  }

  private final MetadataEvaluator _evaluator;
  private final AbstractModel _model;
}
