/*
 * Collects a new managed bean's name, class and scope in a modal dialog and builds the ManagedBean
 * from them. createManagedBean makes one panel, shows it in a confirm dialog, and runs validate
 * after each OK, repeating after each error until the entries pass or the user cancels. Only after
 * the entries pass does it generate the class source, if asked, and build the bean from the same
 * trimmed field values that validate checked. The bean is returned unattached; adding it to the
 * configuration is left to the caller.
 */
package oracle.jdevimpl.webapp.faces.config.flateditor.managedBean;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.jdeveloper.faces.model.FacesConfig;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;
import oracle.jdevimpl.webapp.faces.backingfile.BackingFileSupportAddin;
import oracle.jdevimpl.webapp.faces.config.FacesConfigUtils;

/**
 * Asks for the name, class and scope of a new managed bean.
 */
public class NewManagedBeanPanel
  extends JPanel
{
  /**
   * The scopes a managed bean can have.
   */
  public static final List<String> SCOPES =
    Arrays.asList("request", "session", "application", "none", "backingBean");

  NewManagedBeanPanel(String defaultClassName, boolean generateClass, List<String> scopes)
  {
    super(new GridBagLayout());
    // A null scope list falls back to SCOPES, and the combo starts on the list's first scope; an
    // empty list leaves no selection, so the bean's scope would be null.
    _scope = new JComboBox((scopes == null ? SCOPES : scopes).toArray());
    _generate.setSelected(generateClass);
    if (defaultClassName != null)
    {
      _class.setText(defaultClassName);
    }
    _row(0, "Name:", _name);
    _row(1, "Class:", _class);
    _row(2, "Scope:", _scope);
    add(_generate, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                          GridBagConstraints.NONE, new Insets(4, 0, 4, 4), 0, 0));
    _name.setColumns(24);
  }

  private void _row(int row, String label, Component field)
  {
    JLabel jLabel = new JLabel(label);
    add(jLabel, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                       GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
    add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                      GridBagConstraints.HORIZONTAL, new Insets(4, 0, 4, 4), 0, 0));
  }

  /**
   * Returns why the entries cannot make a managed bean of the configuration, or null.
   */
  String validate(FacesConfig facesConfig)
  {
    String name = _name.getText().trim();
    // Only the first character is tested, and isJavaIdentifierStart also accepts characters such
    // as '_' and '$', so "_bean" and "a b" both pass this step.
    if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0)))
    {
      return "Enter a name that starts with a letter.";
    }
    // The duplicate check uses the trimmed name; with a null configuration the lookup returns
    // null, so any name passes this step.
    if (FacesConfigUtils.getManagedBeanByName(facesConfig, name) != null)
    {
      return "A managed bean named \"" + name + "\" already exists.";
    }
    if (_class.getText().trim().length() == 0)
    {
      return "Enter the class of the managed bean.";
    }
    return null;
  }

  /**
   * Shows the dialog until its entries are valid or it is cancelled, and returns the managed bean
   * described, not yet added to the configuration; null when cancelled. With "generate class"
   * checked, the class's source is created in the project when it has none.
   */
  public static ManagedBean createManagedBean(Component parent, JDevXmlContext xmlContext,
                                              FacesConfig facesConfig, String defaultClassName,
                                              boolean generateClass, List<String> scopes)
  {
    NewManagedBeanPanel panel = new NewManagedBeanPanel(defaultClassName, generateClass, scopes);
    while (true)
    {
      // The same panel is shown on every pass, so after an error message the user's entries are
      // still there to correct.
      int answer = JOptionPane.showConfirmDialog(parent, panel, "Create Managed Bean",
                                                 JOptionPane.OK_CANCEL_OPTION,
                                                 JOptionPane.PLAIN_MESSAGE);
      if (answer != JOptionPane.OK_OPTION)
      {
        return null;
      }
      String error = panel.validate(facesConfig);
      if (error == null)
      {
        break;
      }
      // This error dialog sits inside the loop, so closing it leads straight back to the confirm
      // dialog rather than ending the method.
      JOptionPane.showMessageDialog(parent, error, "Create Managed Bean", JOptionPane.ERROR_MESSAGE);
    }
    String className = panel._class.getText().trim();
    // Class generation needs the context's project, so with a null context the check box is
    // ignored and only the bean is built.
    if (panel._generate.isSelected() && xmlContext != null)
    {
      BackingFileSupportAddin.createClassSource(xmlContext.getProject(), className);
    }
    return new ManagedBean(panel._name.getText().trim(), className, (String)panel._scope.getSelectedItem());
  }

  private final JTextField _name = new JTextField();
  private final JTextField _class = new JTextField();
  private final JComboBox _scope;
  private final JCheckBox _generate = new JCheckBox("Generate Class If It Does Not Exist");
}
