// Stand-in for the host IDE's XML add-in (oracle.bali.xml.addin); not the host's code.
package oracle.bali.xml.addin;

public class XMLSourceNode
{
}
