// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

import java.util.Collection;

/**
 * The definition of an element.
 */
public interface ElementDef extends GrammarComponent
{
  ComplexType getType();

  AttributeDef getAttributeDefByName(String name);

  /** The definitions of the attributes this element takes. */
  Collection getAttributeDefs();

  /** The definitions of the elements that may contain this one. */
  Collection getParentElementDefs();

  /** The definitions of the elements this one may contain. */
  Collection getElementDefs();

  /** A child element definition by namespace and local name, or null. */
  ElementDef getElementDefByName(String namespace, String name);
}
