// Stand-in for the host IDE's property inspector (oracle.ide.inspector); not the host's code.
package oracle.ide.inspector;

import java.awt.GraphicsEnvironment;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.gui.jdev.selection.XmlSelectionElement;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Element;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The property inspector: a plain window listing the attributes of the element selected in the
 * current editor (the element holding the cursor when no node is selected).
 */
public class InspectorManager
{
    private static InspectorManager _instance;

    private JDialog _dialog;
    private final DefaultTableModel _properties =
        new DefaultTableModel(new Object[] { "Property", "Value" }, 0);

    /** The inspector, or null when there is no display. */
    public static synchronized InspectorManager getInspectorManager()
    {
        if (_instance == null && !GraphicsEnvironment.isHeadless())
        {
            _instance = new InspectorManager();
        }
        return _instance;
    }

    /** Shows the inspector for the selection of the context (the current editor's if null). */
    public void showLastView(Object context)
    {
        Context ctx = (context instanceof Context) ? (Context)context : null;
        if (ctx == null)
        {
            Editor editor = EditorManager.getEditorManager().getCurrentEditor();
            ctx = (editor != null) ? editor.getContext(null) : null;
        }
        Node node = selectedElement(ctx);
        _properties.setRowCount(0);
        NamedNodeMap attrs = (node != null) ? node.getAttributes() : null;
        for (int i = 0; attrs != null && i < attrs.getLength(); i++)
        {
            _properties.addRow(new Object[] { attrs.item(i).getNodeName(), attrs.item(i).getNodeValue() });
        }
        if (_dialog == null)
        {
            _dialog = new JDialog(Ide.getMainWindow(), "Property Inspector", false);
            _dialog.getContentPane().add(new JScrollPane(new JTable(_properties)));
            _dialog.setSize(320, 240);
            _dialog.setLocationRelativeTo(Ide.getMainWindow());
        }
        _dialog.setTitle("Property Inspector" + ((node != null) ? " - " + node.getNodeName() : ""));
        _dialog.setVisible(true);
    }

    private static Node selectedElement(Context ctx)
    {
        Element[] selection = (ctx != null) ? ctx.getSelection() : null;
        if (selection == null || selection.length == 0 ||
            !(selection[0].getData() instanceof XmlSelectionElement))
        {
            return null;
        }
        XmlSelectionElement data = (XmlSelectionElement)selection[0].getData();
        Node node = data.getNode();
        if (node == null && data.getXmlContext() != null)
        {
            DomPosition cursor = data.getXmlContext().getModel().getSelection().getCursorLocation();
            node = (cursor != null) ? cursor.getContainerNode() : null;
        }
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
        {
            node = node.getParentNode();
        }
        return node;
    }
}
