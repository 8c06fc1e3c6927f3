// Stand-in for the host IDE's XML grammar model (oracle.bali.xml.grammar); not the host's code.
package oracle.bali.xml.grammar;

import java.util.Iterator;

/**
 * A grammar (schema or DTD) for one target namespace.
 */
public interface Grammar
{
  String getTargetNamespace();

  ElementDef getElementDefByName(String name);

  AttributeDef getAttributeDefByName(String name);

  Iterator getElementDefs();
}
