package oracle.jdevimpl.webapp.html;

import java.net.URL;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.jdeveloper.webapp.WebDocumentNode;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifiers;
import oracle.jdevimpl.webapp.common.WebAppXmlContext;

/**
 * The node of an HTML page. Its text is parsed into an {@link HtmlXmlModel} and edited in a
 * {@link WebAppXmlContext}; its identifier is "HTML".
 */
public class HtmlSourceNode extends WebDocumentNode
{
  public HtmlSourceNode()
  {
    super();
  }

  public HtmlSourceNode(URL url)
  {
    super(url);
  }

  protected String[] getIdentifiers()
  {
    // One identifier only; XHtmlSourceNode puts XHTML in front of it.
    return new String[] { XMLSourceNodeDelegateIdentifiers.HTML };
  }

  protected XmlModel createXmlModel()
  {
    // The model is built from the node's URL and its current text; each call gives a new model.
    HtmlXmlModel model = new HtmlXmlModel();
    model.setURL(getURL());
    model.setText(getText());
    return model;
  }

  protected JDevXmlContext createXmlContext(XmlModel model)
  {
    return new WebAppXmlContext(this, model);
  }
}
