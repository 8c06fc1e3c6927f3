// Stand-in for the host IDE's DTD registry (oracle.jdeveloper.xml.dtd); not the host's code.
package oracle.jdeveloper.xml.dtd;

import java.io.IOException;
import java.net.URL;

import oracle.bali.xml.grammar.Grammar;

/**
 * Grammars of the DTDs the host ships, by root element and system id. The host's DTD grammars
 * are absent: there is none for any DTD, and callers go without.
 */
public final class DtdRegistry
{
    private DtdRegistry()
    {
    }

    public static Grammar getGrammarDefinition(URL base, String rootElement, String systemId) throws IOException
    {
        return null;
    }
}
