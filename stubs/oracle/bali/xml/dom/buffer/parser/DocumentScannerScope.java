// Stand-in for the host IDE's document scanner (oracle.bali.xml.dom.buffer.parser); not the host's code.
package oracle.bali.xml.dom.buffer.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * What is in scope while a document is scanned: the namespace bindings of the prefixes.
 */
public class DocumentScannerScope
{
  private final DocumentScannerScope _parent;
  private final Map<String, String> _bindings = new HashMap<String, String>();

  public DocumentScannerScope(DocumentScannerScope parent)
  {
    _parent = parent;
  }

  public DocumentScannerScope getParent()
  {
    return _parent;
  }

  public void bind(String prefix, String namespace)
  {
    _bindings.put((prefix == null) ? "" : prefix, namespace);
  }

  /**
   * The namespace bound to the prefix here or in an enclosing scope, or null.
   */
  public String resolve(String prefix)
  {
    String p = (prefix == null) ? "" : prefix;
    for (DocumentScannerScope s = this; s != null; s = s._parent)
    {
      if (s._bindings.containsKey(p))
        return s._bindings.get(p);
    }
    return null;
  }
}
