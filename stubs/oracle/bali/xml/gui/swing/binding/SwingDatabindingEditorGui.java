// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.swing.binding;

import javax.swing.JTextField;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlView;

import org.w3c.dom.Node;

/**
 * The GUI of the databinding property editor: text fields for values that may hold bindings.
 */
public class SwingDatabindingEditorGui extends XmlGui
{
  public SwingDatabindingEditorGui(XmlView view)
  {
    super(view);
  }

  /** A text field for the value of the node in its owner (a plain field here). */
  public JTextField createTextField(XmlContext context, XmlKey key, Node node, Node ownerNode,
                                    boolean editable)
  {
    JTextField field = new JTextField();
    field.setEditable(editable);
    if (node != null && node.getNodeValue() != null)
      field.setText(node.getNodeValue());
    return field;
  }
}
