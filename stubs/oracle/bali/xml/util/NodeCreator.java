// Stand-in for the host IDE's XML model utilities (oracle.bali.xml.util); not the host's code.
package oracle.bali.xml.util;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Makes a new node of a key, to be inserted at a position.
 */
public interface NodeCreator
{
  /** Makes an empty element of the key in the context's document. */
  NodeCreator DEFAULT = new NodeCreator()
  {
    public Node createNode(XmlContext context, XmlKey key, DomPosition position, Object data)
    {
      Document doc = context.getModel().getDocument();
      String ns = key.getNamespace();
      String prefix = (ns == null || position == null) ? null : position.getTargetNode().lookupPrefix(ns);
      String qName = (prefix == null) ? key.getLocalName() : prefix + ":" + key.getLocalName();
      return doc.createElementNS(ns, qName);
    }
  };

  /**
   * The new node (not yet inserted), or null if none is made.
   */
  Node createNode(XmlContext context, XmlKey key, DomPosition position, Object data);
}
