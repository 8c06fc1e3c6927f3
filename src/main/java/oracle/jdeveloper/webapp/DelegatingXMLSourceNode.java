package oracle.jdeveloper.webapp;

import oracle.bali.xml.addin.XMLSourceNode;

/**
 * An XML source node of a web document. Its identifier hierarchy (for example "XHTML", "HTML")
 * selects the editor extensions that apply to it.
 */
public abstract class DelegatingXMLSourceNode extends XMLSourceNode
{
}
