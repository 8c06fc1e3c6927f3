// Stand-in for the host IDE's document scanner (oracle.bali.xml.dom.buffer.parser); not the host's code.
package oracle.bali.xml.dom.buffer.parser;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The namespace declarations made on one element (prefix "" for the default namespace).
 */
public class NamespaceDeclarations
{
  private final Map<String, String> _decls = new LinkedHashMap<String, String>();

  public NamespaceDeclarations()
  {
  }

  public void declare(String prefix, String namespace)
  {
    _decls.put((prefix == null) ? "" : prefix, namespace);
  }

  public Set<String> getPrefixes()
  {
    return Collections.unmodifiableSet(_decls.keySet());
  }

  public String getNamespace(String prefix)
  {
    return _decls.get((prefix == null) ? "" : prefix);
  }

  public boolean isEmpty()
  {
    return _decls.isEmpty();
  }
}
