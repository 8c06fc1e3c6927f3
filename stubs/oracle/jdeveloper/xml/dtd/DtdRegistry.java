// Stand-in for the host IDE's DTD registry (oracle.jdeveloper.xml.dtd); not the host's code.
package oracle.jdeveloper.xml.dtd;

import java.io.IOException;
import java.net.URL;

import oracle.bali.xml.grammar.Grammar;

/**
 * Grammars of the DTDs the host ships, by root element and system id. Of these only HTML's is
 * here: for the root "html" the HTML 4.01 grammar ({@link HtmlDtdGrammar}), in the XHTML
 * namespace when the system id names an XHTML DTD; there is none for any other DTD.
 */
public final class DtdRegistry
{
    private DtdRegistry()
    {
    }

    public static Grammar getGrammarDefinition(URL base, String rootElement, String systemId) throws IOException
    {
        if (!"html".equalsIgnoreCase(rootElement))
            return null;
        boolean xhtml = systemId != null && systemId.toLowerCase().contains("xhtml");
        return HtmlDtdGrammar.getGrammar(xhtml ? HtmlDtdGrammar.XHTML_NAMESPACE : null);
    }
}
