package oracle.jdevimpl.webapp.jsp;

import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.jdevimpl.webapp.common.WebAppXmlModel;

/**
 * The XML model of a JSP page, page fragment or tag file: the page's text (JSP standard syntax or
 * a JSP document) read into a namespace-aware DOM, with the JSP content model as its metadata
 * resolver. The JSP editor's GUI and view factories and its editor customizers are keyed on this
 * class.
 */
public class JspXmlModel
  extends WebAppXmlModel
{
  public JspXmlModel()
  {
    super();
  }

  @Override
  protected XmlMetadataResolver createXmlMetadataResolver(MetadataEvaluator evaluator)
  {
    // The resolver gets this model so that it can reach the project through the model's context to
    // find tag libraries and the HTML root.
    return new JspMetadataResolver(evaluator, this);
  }
}
