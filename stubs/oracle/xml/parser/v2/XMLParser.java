// Stand-in for the host IDE's XML parser base class (oracle.xml.parser.v2.XMLParser); not the
// host's code. The design-time web application's class loader shares the parser's location with
// the pages it runs.
package oracle.xml.parser.v2;

/**
 * The base of the parsers.
 */
public abstract class XMLParser
{
}
