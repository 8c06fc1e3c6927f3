// Stand-in for the host IDE's XSLT processor (oracle.xml.parser.v2.XSLProcessor); not the host's code.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Runs XSLT through the JDK's transformer. Parameters are XPath expressions, as the host's
 * processor takes them; a quoted string literal ('text' or "text") is passed as its text, any
 * other expression as it is written.
 */
public class XSLProcessor
{
    private final Map<String, Object> _params = new LinkedHashMap<String, Object>();

    public void setParam(String namespaceURI, String name, String value)
    {
        String key = namespaceURI != null && namespaceURI.length() > 0 ? "{" + namespaceURI + "}" + name : name;
        _params.put(key, literal(value));
    }

    public void resetParams()
    {
        _params.clear();
    }

    private static Object literal(String expr)
    {
        if (expr != null && expr.length() >= 2)
        {
            char q = expr.charAt(0);
            if ((q == '\'' || q == '"') && expr.charAt(expr.length() - 1) == q)
                return expr.substring(1, expr.length() - 1);
        }
        // An unquoted expression such as 1+1 reaches the style sheet as the string "1+1", where
        // the host's processor would evaluate it as XPath and pass the number 2.
        return expr;
    }

    public XSLStylesheet newXSLStylesheet(URL url) throws SAXException, IOException
    {
        try
        {
            StreamSource source = new StreamSource(url.openStream(), url.toExternalForm());
            return new XSLStylesheet(TransformerFactory.newInstance().newTemplates(source));
        }
        catch (TransformerException e)
        {
            throw new SAXException(e);
        }
    }

    public void processXSL(XSLStylesheet sheet, Node input, PrintWriter out) throws SAXException
    {
        try
        {
            Transformer t = sheet.getTemplates().newTransformer();
            for (Map.Entry<String, Object> p : _params.entrySet())
                t.setParameter(p.getKey(), p.getValue());
            t.transform(new DOMSource(input), new StreamResult(out));
            out.flush();
        }
        catch (TransformerException e)
        {
            throw new SAXException(e);
        }
    }
}
