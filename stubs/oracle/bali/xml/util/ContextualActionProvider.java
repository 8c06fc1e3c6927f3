// Stand-in for the host IDE's XML model utilities (oracle.bali.xml.util); not the host's code.
package oracle.bali.xml.util;

import java.util.List;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;

import org.w3c.dom.Node;

/**
 * Supplies the actions that apply to a node.
 */
public interface ContextualActionProvider
{
  /**
   * The actions for the node of the key in the context; never null.
   */
  List getContextualActions(XmlContext context, XmlKey key, Node activeNode);
}
