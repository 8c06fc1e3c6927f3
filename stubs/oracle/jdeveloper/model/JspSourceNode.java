// Stand-in for the host IDE's JSP node (oracle.jdeveloper.model.JspSourceNode); not the host's code.
package oracle.jdeveloper.model;

import java.net.URL;

import oracle.jdeveloper.webapp.WebDocumentNode;

/**
 * The node of a JSP page or document.
 */
public class JspSourceNode extends WebDocumentNode
{
    public JspSourceNode()
    {
        super();
    }

    public JspSourceNode(URL url)
    {
        this();
        setURL(url);
    }
}
