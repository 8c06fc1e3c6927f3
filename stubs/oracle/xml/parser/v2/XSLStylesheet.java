// Stand-in for the host IDE's compiled style sheets (oracle.xml.parser.v2); not the host's code.
package oracle.xml.parser.v2;

import javax.xml.transform.Templates;

/**
 * A compiled XSLT style sheet (the JDK's {@link Templates}).
 */
public class XSLStylesheet
{
    private final Templates _templates;

    XSLStylesheet(Templates templates)
    {
        _templates = templates;
    }

    Templates getTemplates()
    {
        return _templates;
    }
}
