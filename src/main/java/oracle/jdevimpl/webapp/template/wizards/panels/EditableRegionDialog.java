/*
 * Gets and checks the name of a new editable region. At construction the region names already used
 * in the model's document are read once under the model's read lock, and the field is filled with
 * the first free EditRegionN name. A vetoable listener checks the trimmed text with validateName
 * when the dialog closes, showing the error and vetoing the close while the name fails. A caller
 * runs the dialog from getDialog and then reads getEditableRegionName.
 */
package oracle.jdevimpl.webapp.template.wizards.panels;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.bali.ewt.dialog.JEWTDialog;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.AbstractModel;
import oracle.ide.Ide;
import oracle.jdevimpl.webapp.template.TemplateArb;
import oracle.jdevimpl.webapp.template.TemplateUtils;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Asks for the name of a new editable region of a template. The name must not be empty and must
 * not be the name of a region the template already has.
 */
public class EditableRegionDialog
{
  public EditableRegionDialog(JDevXmlContext xmlContext)
  {
    // The names are read once, so a region added to the document while the dialog is open is not
    // seen. With no context or model the set is empty, and only the empty and character checks
    // apply.
    _existingNames = _collectRegionNames(xmlContext == null ? null : xmlContext.getModel());

    JPanel panel = new JPanel(new GridBagLayout());
    JLabel label = new JLabel("Name:");
    label.setLabelFor(_nameField);
    panel.add(label, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                            GridBagConstraints.NONE, new Insets(10, 10, 10, 5), 0, 0));
    panel.add(_nameField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                                 GridBagConstraints.HORIZONTAL,
                                                 new Insets(10, 0, 10, 10), 0, 0));
    _nameField.setColumns(24);
    // This must follow the assignment of _existingNames, because the suggestion looks names up in
    // it.
    _nameField.setText(_suggestName());
    _nameField.selectAll();

    _dialog = new JEWTDialog(Ide.getMainWindow(), TemplateArb.getString(0));
    _dialog.setContent(panel);
    _dialog.addVetoableChangeListener(new VetoableChangeListener()
      {
        public void vetoableChange(PropertyChangeEvent evt)
          throws PropertyVetoException
        {
          if (JEWTDialog.isDialogClosingEvent(evt))
          {
            String error = validateName(getEditableRegionName());
            if (error != null)
            {
              JOptionPane.showMessageDialog(_dialog, error, TemplateArb.getString(0),
                                            JOptionPane.ERROR_MESSAGE);
              // The veto keeps the dialog open so the user can correct the name.
              throw new PropertyVetoException(error, evt);
            }
          }
        }
      });
  }

  public JEWTDialog getDialog()
  {
    return _dialog;
  }

  /**
   * The name entered, trimmed.
   */
  public String getEditableRegionName()
  {
    return _nameField.getText().trim();
  }

  /**
   * Returns the reason the name cannot be used, or null when it can.
   */
  String validateName(String name)
  {
    if (name == null || name.length() == 0)
    {
      return "Enter a name for the editable region.";
    }
    // A double quote would end the name="..." value in a region comment, and "--" may not appear
    // inside an XML comment.
    if (name.indexOf('"') >= 0 || name.indexOf("--") >= 0)
    {
      return "The name cannot contain '\"' or \"--\".";
    }
    // The match is exact and case-sensitive: editregion1 passes even when EditRegion1 exists.
    if (_existingNames.contains(name))
    {
      return "The template already has an editable region named \"" + name + "\".";
    }
    return null;
  }

  private String _suggestName()
  {
    // The loop ends because the set is finite. With EditRegion1 and EditRegion2 taken it returns
    // EditRegion3; when EditRegion1 is free it returns EditRegion1.
    for (int i = 1; ; i++)
    {
      String name = "EditRegion" + i;
      if (!_existingNames.contains(name))
      {
        return name;
      }
    }
  }

  private static Set<String> _collectRegionNames(AbstractModel model)
  {
    Set<String> names = new HashSet<String>();
    if (model == null)
    {
      return names;
    }
    model.acquireReadLock();
    try
    {
      Document document = model.getDocument();
      if (document != null)
      {
        _collect(document, names);
      }
    }
    finally
    {
      model.releaseReadLock();
    }
    return names;
  }

  private static void _collect(Node node, Set<String> names)
  {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.COMMENT_NODE)
      {
        String name = TemplateUtils.getEditableRegionName(((Comment)child).getData());
        if (name != null)
        {
          names.add(name);
        }
      }
      else
      {
        // Every node that is not a comment is searched, the document and elements alike. A node
        // without children ends the loop at once, and a name used twice is kept once.
        _collect(child, names);
      }
    }
  }

  private final Set<String> _existingNames;
  private final JTextField _nameField = new JTextField();
  private final JEWTDialog _dialog;
}
