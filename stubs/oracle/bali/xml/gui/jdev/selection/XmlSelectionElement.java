// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev.selection;

import oracle.bali.xml.gui.jdev.JDevXmlContext;

import org.w3c.dom.Node;

/**
 * The data of an IDE selection element made from an XML editor's selection: the XML context
 * and the selected node (null when the selection holds no node).
 */
public class XmlSelectionElement
{
  public XmlSelectionElement(JDevXmlContext context, Node node)
  {
    _context = context;
    _node = node;
  }

  public JDevXmlContext getXmlContext()
  {
    return _context;
  }

  public Node getNode()
  {
    return _node;
  }

  private final JDevXmlContext _context;
  private final Node _node;
}
