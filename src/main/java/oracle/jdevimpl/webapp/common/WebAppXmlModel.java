package oracle.jdevimpl.webapp.common;

import oracle.bali.xml.model.XmlModel;

/**
 * The XML model of a web document (HTML, JSP, ...): the page parsed by the host's XML model, with
 * the web application's content model as its metadata resolver. The editors' GUI and view
 * factories are keyed on this class and its subclasses.
 */
public class WebAppXmlModel extends XmlModel
{
  /**
   * Metadata evaluator of web documents: it knows implicit objects that metadata expressions
   * can refer to (for example "owner").
   */
  public static class WebAppMetadataEvaluator
  {
  }
}
