package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.pageproperties;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.faces.model.FacesConfig;
import oracle.jdeveloper.faces.model.JDevFacesConfig;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.jsp.faces.JsfFeatureManager;
import oracle.jdeveloper.webapp.faces.config.FacesConfigManager;
import oracle.jdevimpl.webapp.faces.backingfile.BackingFileUtils;
import oracle.jdevimpl.webapp.faces.config.flateditor.FacesConfigEditor;
import oracle.jdevimpl.webapp.faces.config.flateditor.managedBean.NewManagedBeanPanel;
import oracle.jdevimpl.webapp.jsp.taglibraries.jsf.JsfArb;

/**
 * Auto binding panel.
 */
public class AutoBindingPanel
  extends JPanel
{
  /**
   * Default constructor.
   */
  public AutoBindingPanel()
  {
    // A layout failure is only printed; the rest of the constructor still wires listeners and
    // labels.
    try
    {
      jbInit();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    m_ManagedBeanComboBox.setRenderer(new ManagedBeanListCellRenderer());
    m_AutoBindCheckBox.addItemListener(m_InnerListeners);
    m_NewManagedBeanButton.addActionListener(m_InnerListeners);

    ResourceUtils.resButton(m_NewManagedBeanButton, JsfArb.getString(50));
    ResourceUtils.resLabel(m_ManagedBeanLabel, m_ManagedBeanComboBox, JsfArb.getString(51));
    ResourceUtils.resButton(m_AutoBindCheckBox, JsfArb.getString(48));
    
    // JDev tests for matching GUI as well as validation of various settings
    m_AutoBindCheckBox.setName("auto-binding-panel#auto-bind-checkbox");
    m_ManagedBeanComboBox.setName("auto-binding-panel#managed-beans-combobox");
    m_NewManagedBeanButton.setName("auto-binding-panel#new-managed-bean-button");
  }



  /**
   * Set the context of the auto binding editing. Need a context for
   * the Faces Config as well as the text context, since that is
   * were the auto binding annotation is, if any.
   * @param context the context
   * @param addDefaceUserChoice add the default backing bean choice first?
   */
  public void setContext(Context context,
                         boolean addDefaceUserChoice)
  {
    m_Context = context;
    
    // Addup the possible managed beans
    m_ManagedBeans.clear();
    if (addDefaceUserChoice)
    {
      // The default choice is a plain String, which getManagedBeanName relies on to tell it apart
      // from beans.
      m_ManagedBeans.add(DEFAULT_MANAGED_BEAN);
    }

    FacesConfig facesConfig = FacesConfigManager.getMergedFacesConfig(m_Context);
    // Need to include any managed bean that is already a component binding for
    // the current annotation (with the auto binding backing bean)
    String autoBindingBackingBeanName =
      BackingFileUtils.getAutoBindingBackingBeanNamePreferEditableRegion(
        JDevXmlContext.getXmlContext(m_Context));
    
    List managedBeans = facesConfig.getManagedBeans();
    if (!managedBeans.isEmpty())
    {
      boolean isExclusiveBackingBeanScopeFeatureEnabled =
        JsfFeatureManager.getJsfFeatureManager().
          isExclusiveBackingBeanScopeFeatureEnabled(m_Context.getProject());
      for (Iterator it = managedBeans.iterator(); it.hasNext(); )
      {
        ManagedBean managedBean = (ManagedBean)it.next();
        // Do not add any managed bean that is already marked as a component
        // binding --but we do include the auto-binding marked bean.
        if ((ModelUtil.areEqual(managedBean.getManagedBeanName(), autoBindingBackingBeanName)
          || !BackingFileUtils.isManagedBeanBound(managedBean))
          // Check for the exclusive backing bean scope feature.
          && (!isExclusiveBackingBeanScopeFeatureEnabled
           || "backingBean".equals(managedBean.getManagedBeanScope())))
        {
          m_ManagedBeans.add(managedBean);
        }
      }
    }

    // Set the combo box based on the adds.
    m_ManagedBeanComboBox.setModel(new DefaultComboBoxModel(m_ManagedBeans.toArray()));
    
    // Sync the enabled state of the combo box and New button with the check box.
    adjustDialog();
  }



  /**
   * Is auto binding on?
   * @return is it?
   */
  public boolean getAutoBindingOn()
  {
    return m_AutoBindCheckBox.isSelected();
  }



  /**
   * Set auto binding to be one or off.
   * @param autoBindingOn is it on?
   */
  public void setAutoBindingOn(boolean autoBindingOn)
  {
    m_AutoBindCheckBox.setSelected(autoBindingOn);
  }



  /**
   * Get the managed bean name.
   * @return the managed back bean name or null if not selected.
   */
  public String getManagedBeanName()
  {
    // Without validation the only failure is an empty selection, which casts null and then
    // dereferences it; that is reported as null.
    try
    {
      return getManagedBeanName(false);
    }
    catch (Exception e)
    {
      // No usable selection.
      return null;
    }
  }



  /**
   * Get the managed bean name for valid, chosen bean. Validate if need be.
   * @param validate do validation?
   * @return the name or exception (on validation failure or no bean selected)
   * @throws Exception on validation failure
   */
  private String getManagedBeanName(boolean validate) throws Exception
  {
    String managedBeanName;
    Object selectedObject = m_ManagedBeanComboBox.getSelectedItem();
    // The only String the list can hold is DEFAULT_MANAGED_BEAN, so any String maps to it.
    if (selectedObject instanceof String)
    {
      // It will always be the retained default backing bean constant.
      managedBeanName = DEFAULT_MANAGED_BEAN;
    }
    else
    {
      ManagedBean selectedManagedBean = (ManagedBean)selectedObject;
      if (validate)
      {
        String mangedBeanClassName = selectedManagedBean.getManagedBeanClass();
        if (JavaManager.getJavaManager(m_Context.getProject()).getClass(mangedBeanClassName)
            == null)
        {
          String message =
            MessageFormat.format(JsfArb.getString(52),
                                 mangedBeanClassName,
                                 selectedManagedBean.getManagedBeanName());
          throw new Exception(message);
        }
      }
      managedBeanName = selectedManagedBean.getManagedBeanName();
    }

    return managedBeanName;
  }



  /**
   * Set the managed bean name.
   * @param managedBeanName the managed bean name
   */
  public void setManagedBeanName(String managedBeanName)
  {
    // Entries that are not ManagedBean (the default String choice) are skipped. A name not found
    // leaves the selection as is.
    for (Iterator it  = m_ManagedBeans.iterator(); it.hasNext(); )
    {
      Object entry = it.next();
      if (!(entry instanceof ManagedBean))
      {
        continue;
      }
      ManagedBean managedBean = (ManagedBean)entry;
      if (managedBeanName.equals(managedBean.getManagedBeanName()))
      {
        m_ManagedBeanComboBox.setSelectedItem(managedBean);
      }
    }
  }



  /**
   * Our simple list cell renderer.
   */
  private static final class ManagedBeanListCellRenderer
    extends DefaultListCellRenderer
  {
    @Override
    public Component getListCellRendererComponent(
      JList list,
      Object value,
      int index,
      boolean isSelected,
      boolean cellHasFocus)
    {
      // Beans show by name; the default String choice shows as itself.
      if (value instanceof ManagedBean)
      {
        value = ((ManagedBean)value).getManagedBeanName();
      }
      return super.getListCellRendererComponent(
        list, value, index, isSelected, cellHasFocus);
    }
  }



  /**
   * Our listners.
   */
  private final class InnerListeners implements ActionListener, ItemListener
  {
    @Override
    public void actionPerformed(ActionEvent e)
    {
      handleNewButton();
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
      adjustDialog();
    }
  }



  /**
   * Adjust the GUI state according to other GUI.
   */
  private void adjustDialog()
  {
    boolean autoBindingOn = m_AutoBindCheckBox.isSelected();
    m_ManagedBeanComboBox.setEnabled(autoBindingOn);
    m_NewManagedBeanButton.setEnabled(autoBindingOn);
  }



  /**
   * Handle the New button for managed bean. Update the combo box to
   * included the bean created and select it.
   */
  private void handleNewButton()
  {
    // A Faces Config is created if none exists, so the new bean always has a place to go.
    FacesConfig facesConfig = FacesConfigManager.findOrCreate(m_Context);
    
    // If exclusive backing bean scope feature is enabled, then new managed
    //   bean scope has to be limited only to backingBean scope.
    boolean exclusiveBackingBean =
      JsfFeatureManager.getJsfFeatureManager().
        isExclusiveBackingBeanScopeFeatureEnabled(m_Context.getProject());

    // A null scope list leaves every scope available in the New Managed Bean dialog.
    List<String> scopes = exclusiveBackingBean
      ? Collections.singletonList("backingBean")
      : null;

    ManagedBean managedBean =
      NewManagedBeanPanel.createManagedBean(
        this,
        ((JDevFacesConfig)facesConfig).getJDevXmlContext(),
        facesConfig,
        null,
        true,
        scopes);
    // Null if not created
    if (managedBean != null)
    {
      // Successfully built a managed bean
      facesConfig.startTransaction(FacesConfigEditor.getTranslatedString(
        "TRANS_ADD_MANAGED_BEAN"));
      try
      {
        facesConfig.getManagedBeans().add(managedBean);
      }
      finally
      {
        // The commit is in finally, so the add is committed even if it throws.
        facesConfig.commitTransaction();
      }

      // If exclusive backing bean scope is enabled, the managed beans with other
      //   scope than the backingBean one has to be excluded.
      if (!exclusiveBackingBean
          || "backingBean".equals(managedBean.getManagedBeanScope()))
      {
        m_ManagedBeans.add(managedBean);
      }

      // Set the combo box based on the adds.
      m_ManagedBeanComboBox.setModel(
        new DefaultComboBoxModel(m_ManagedBeans.toArray()));
      // If the bean was excluded above, it is not in the new model and the selection does not land
      // on it.
      m_ManagedBeanComboBox.setSelectedItem(managedBean);
    }
  }



  private void jbInit() throws Exception
  {
    this.setLayout(gridBagLayout1);
    m_AutoBindCheckBox.setText("Auto Bind");
    m_NewManagedBeanButton.setText("New...");
    m_ManagedBeanLabel.setText("Managed Bean:");
    this.add(m_AutoBindCheckBox,
             new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    this.add(m_NewManagedBeanButton,
            new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0
           ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    this.add(m_ManagedBeanComboBox,
            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0
           ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
    this.add(m_ManagedBeanLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
           ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 15, 5, 5), 0, 0));
    // Row 3 takes all extra space with weight 1.0, pinning the controls to the top-left at their
    // preferred size.
    this.add(m_EmptyLabel,
            new GridBagConstraints(0, 3, 3, 1, 1.0, 1.0
            ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }


  /** The list of managed beans from the Faces Config for the context */
  private final ArrayList m_ManagedBeans = new ArrayList();

  private final InnerListeners m_InnerListeners = new InnerListeners();

  /** Context for getting Faces Config */
  private Context m_Context;

  /** Special choice in combo box for user choice of the default backing bean */
  public static final String DEFAULT_MANAGED_BEAN = JsfArb.getString(53);

  private GridBagLayout gridBagLayout1 = new GridBagLayout();

  private JCheckBox m_AutoBindCheckBox = new JCheckBox();

  private JButton m_NewManagedBeanButton = new JButton();

  private JComboBox m_ManagedBeanComboBox = new JComboBox();

  private JLabel m_ManagedBeanLabel = new JLabel();

  /** Used for more space fore bottom of panel and so combo box does not resize */
  private JLabel m_EmptyLabel = new JLabel();

}
