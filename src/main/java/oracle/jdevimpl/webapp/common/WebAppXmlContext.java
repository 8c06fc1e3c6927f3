package oracle.jdevimpl.webapp.common;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlModel;

/**
 * The context the web editors work in: the host's XML context of a web document node, whose
 * model is a {@link WebAppXmlModel}.
 */
public class WebAppXmlContext extends JDevXmlContext
{
  public WebAppXmlContext(XMLSourceNode ideDocument, XmlModel model)
  {
    super(ideDocument, model);
  }

  /**
   * @return the document's model as a web-app model, or null if it is another model
   */
  public WebAppXmlModel getWebAppModel()
  {
    // Any other model gives null rather than a ClassCastException, so callers must check the
    // result.
    return (getModel() instanceof WebAppXmlModel) ? (WebAppXmlModel)getModel() : null;
  }
}
