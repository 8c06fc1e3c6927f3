// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

/**
 * An element definition that applies when one of its attributes has a fixed value.
 */
public interface FixedAttributeElementDef extends ElementDef
{
}
