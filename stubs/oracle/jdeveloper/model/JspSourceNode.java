// Stand-in for the host IDE's JSP node (oracle.jdeveloper.model.JspSourceNode); not the host's code.
package oracle.jdeveloper.model;

import java.net.URL;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlModel;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifiers;
import oracle.jdevimpl.webapp.common.WebAppXmlContext;
import oracle.jdevimpl.webapp.html.HtmlSourceNode;
import oracle.jdevimpl.webapp.jsp.JspXmlModel;

/**
 * The node of a JSP page or document: its identifiers are "JSP", "HTML"; its text is parsed into the JSP
 * editor's model (JspXmlModel) and edited in the web editors' context. It is an HTML source node, as
 * the preview controller (MenuIdeController) takes a JSP page to be one.
 */
public class JspSourceNode extends HtmlSourceNode
{
    public JspSourceNode()
    {
        super();
    }

    public JspSourceNode(URL url)
    {
        super(url);
    }

    protected String[] getIdentifiers()
    {
        // a JSP page is an HTML page too: the HTML editor's extensions apply beside the JSP ones
        return new String[] { XMLSourceNodeDelegateIdentifiers.JSP, XMLSourceNodeDelegateIdentifiers.HTML };
    }

    protected XmlModel createXmlModel()
    {
        JspXmlModel model = new JspXmlModel();
        model.setURL(getURL());
        model.setText(getText());
        return model;
    }

    protected JDevXmlContext createXmlContext(XmlModel model)
    {
        return new WebAppXmlContext(this, model);
    }
}
