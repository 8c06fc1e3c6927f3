package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.pageproperties;

import java.awt.Component;
import java.text.MessageFormat;
import java.util.Iterator;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModel;
import oracle.ide.Context;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.model.Node;
import oracle.jdeveloper.faces.model.FacesConfig;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;
import oracle.jdeveloper.java.JavaManager;
import oracle.jdeveloper.model.JspSourceNode;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifierUtils;
import oracle.jdeveloper.webapp.XMLSourceNodeDelegateIdentifiers;
import oracle.jdeveloper.webapp.faces.config.FacesConfigManager;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.pageproperties.PagePropertiesContribution;
import oracle.jdevimpl.webapp.faces.backingfile.BackingFileSupportAddin;
import oracle.jdevimpl.webapp.faces.backingfile.BackingFileUtils;
import oracle.jdevimpl.webapp.faces.config.FacesConfigUtils;
import oracle.jdevimpl.webapp.jsp.taglibraries.jsf.JsfArb;

/**
 * "Markup Tags, Auto Cpomponent Binding" contribution
 */
public class AutoBindingPagePropertiesContribution
  extends PagePropertiesContribution
{
  /**
   * Default constructor.
   * @param context the context
   */
  public AutoBindingPagePropertiesContribution(Context context)
  {
    // Context is kept for the Faces Config lookups in validate and for the panel; the XML context
    // is where the auto binding marker lives.
    m_Context = context;
    m_JDevXmlContext = JDevXmlContext.getXmlContext(context);
  }



  /**
   * Is this new page properties' tab supplied for the context?
   * @param context what context?
   * @return are we going to supply?
   */
  public static boolean supported(Context context)
  {
    // Only JSP and Facelet documents qualify; anything else gets no tab.
    Node node = context.getNode();
    if (XMLSourceNodeDelegateIdentifierUtils.isNode(
          node,
          context,
          XMLSourceNodeDelegateIdentifiers.JSP_AND_FACELET_IDENTIFIERS))
    {   
      JDevXmlContext jdevXmlContext = JDevXmlContext.getXmlContext(context);
      XmlModel model = jdevXmlContext.getModel();
      // Walking the DOM needs the model's read lock; the finally releases it even on the early
      // return from inside the loop.
      model.acquireReadLock();
      try
      {
        TreeTraversal treeTraversal = model.getTreeTraversal();
        XmlMetadataResolver xmlMetadataResolver = model.getXmlMetadataResolver();
        // Without a web app metadata resolver there is no way to tell a Faces namespace, so the
        // page is treated as unsupported.
        if (xmlMetadataResolver instanceof WebAppMetadataResolver)
        {
          WebAppMetadataResolver webAppMetadataResolver =
            (WebAppMetadataResolver)xmlMetadataResolver;
          // Stops at the first node in a Faces namespace, so a page with no Faces tags is walked
          // to the end and returns false.
          for (org.w3c.dom.Node n = model.getDocument().getDocumentElement();
               n != null;
               n = treeTraversal.getNextNode(n))
          {
            if (webAppMetadataResolver.isFacesNamespace(n.getNamespaceURI()))
            {
              return true;
            }
          }
        }
      }
      finally
      {
        model.releaseReadLock();
      }
    }
    return false;
  }



  /**
   * Create the GUI.
   * @return the created GUI
   */
  @Override
  public Component getGui()
  {
    // The panel is built once and reused; the starting state is captured only on this first build.
    if (m_AutoBindingPanel == null)
    {
      m_AutoBindingPanel = new AutoBindingPanel();
      // False: the default backing bean choice is not offered in this dialog.
      m_AutoBindingPanel.setContext(m_Context, false);
      // One-slot holder so the finder can hand back the bean name alongside its class result.
      String[] backingBeanNameHolder = new String[1];
      if (BackingFileUtils.findAutoBindingBackingSourceClassPreferEditableRegion(
            m_JDevXmlContext,
            backingBeanNameHolder)
          != null)
      {
        // These initial values are what commitChanges compares against to decide whether anything
        // changed.
        m_WasAutoBindingOn = true;
        m_WasManagedBeanName = backingBeanNameHolder[0];
        m_AutoBindingPanel.setAutoBindingOn(true);
        m_AutoBindingPanel.setManagedBeanName(m_WasManagedBeanName);
      }
    }
    return m_AutoBindingPanel;
  }



  /**
   * Get the title driving the GUI context tab, as if we were a panel.
   * @param selected is this item selected?
   * @return the title
   */
  @Override
  public String getGuiTitle(boolean selected)
  {
    return JsfArb.getString(105);
  }



  /**
   * Retrieve the desired weight (priority) when displayed in tabbed GUI.
   * @return the weight
   */
  @Override
  public float getGuiTabWeight()
  {
    return 0.0f;
  }



  /**
   * Get the help ID for the contribution.
   * @return the help ID
   */
  @Override
  public String getHelpID()
  {
    return "f1_jsfpagepropautocomponentbinding_html";
  }



  /**
   * Validate the panel (only do it if auto binding is selected).
   * Throws Exceptions when there are problems.
   * @throws Exception if validation fails
   */
  @Override
  public void validate() throws Exception
  {
    // Nothing is checked when auto binding is off, so an unset or stale bean name is allowed then.
    if (m_AutoBindingPanel.getAutoBindingOn())
    {
      String newManagedBeanName = m_AutoBindingPanel.getManagedBeanName();
      // The merged Faces Config is searched, so a bean from any config in the project passes this
      // check.
      FacesConfig facesConfig = FacesConfigManager.getMergedFacesConfig(m_Context);
      ManagedBean managedBean =
        FacesConfigUtils.getManagedBeanByName(facesConfig, newManagedBeanName);

      if (managedBean == null)
      {
        String message =
          MessageFormat.format(JsfArb.getString(106),
                               newManagedBeanName);
        throw new Exception(message);
      }
      else
      {
        String mangedBeanClassName = managedBean.getManagedBeanClass();
        // The bean must exist and its class must resolve in the project, otherwise the message
        // names both.
        if (JavaManager.getJavaManager(m_Context.getProject()).getClass(mangedBeanClassName)
            == null)
        {
          String message =
            MessageFormat.format(JsfArb.getString(52),
                                 mangedBeanClassName,
                                 managedBean.getManagedBeanName());
          throw new Exception(message);
        }
      }
    }
  }



  /**
   * Commit the bindings changes.
   */
  @Override
  public void commitChanges()
  {
    CommandProcessor commandProcessor = CommandProcessor.getInstance();
    boolean autoBindingIsOn = m_AutoBindingPanel.getAutoBindingOn();
    // Four cases: unchanged off does nothing; unchanged on only rebinds if the bean name changed;
    // on to off removes; off to on sets.
    if (autoBindingIsOn == m_WasAutoBindingOn)
    {
      // Same as initial. Only care if still on and managed bean has changed.
      if (m_WasAutoBindingOn)
      {
        // Have managed bean name change as well?
        String newManagedBeanName = m_AutoBindingPanel.getManagedBeanName();
        // The name can be null when no usable bean is selected, which would fail here; validate is
        // expected to run first.
        if (!newManagedBeanName.equals(m_WasManagedBeanName))
        {
          // Remove then set runs as one undoable step; the success flag makes any exception abort
          // the whole transaction.
          commandProcessor.beginTrans(JsfArb.getString(54));
          boolean success = false;
          try
          {
            removeAutoBinding();
            setAutoBinding(newManagedBeanName);
            commandProcessor.endTrans();
            success = true;
          }
          finally
          {
            if (!success)
            {
              commandProcessor.abortTrans();
            }
          }
        }
      }
    }
    else
    {
      // Different than start. Turning on or off
      if (m_WasAutoBindingOn)
      {
        // Was on, turning off.
        commandProcessor.beginTrans(JsfArb.getString(55));
        boolean success = false;
        try
        {
          removeAutoBinding();
          commandProcessor.endTrans();
          success = true;
        }
        finally
        {
          if (!success)
          {
            commandProcessor.abortTrans();
          }
        }
      }
      else
      {
        // Was off, turning on.
        String newManagedBeanName = m_AutoBindingPanel.getManagedBeanName();
        commandProcessor.beginTrans(JsfArb.getString(56));
        boolean success = false;
        try
        {
          setAutoBinding(newManagedBeanName);
          commandProcessor.endTrans();
          success = true;
        }
        finally
        {
          if (!success)
          {
            commandProcessor.abortTrans();
          }
        }
      }
    }
  }



  /**
   * Set the auto binding to the named managed bean.
   * @param newManagedBeanName the name of the new bean
   */
  private void setAutoBinding(String newManagedBeanName)
  {
    // The page's marker is written first; the Faces Config update and backing file sync follow.
    BackingFileUtils.setAutoBindingBackingBeanName(
      m_JDevXmlContext,
      newManagedBeanName);

    JspSourceNode jspSourceNode = (JspSourceNode)m_JDevXmlContext.getIdeDocument();
    ManagedBean[] managedBeanHolder = new ManagedBean[1];
    FacesConfig facesConfig = findManagedBeansEditableFacesConfig(
      newManagedBeanName,
      managedBeanHolder);
    // A bean found only in a non-editable config still gets the page marker, but its config is
    // left untouched.
    if (facesConfig != null)
    {
      boolean facesConfigSuccess = false;
      // The Faces Config change has its own transaction, rolled back if binding the bean to the
      // page throws.
      facesConfig.startTransaction("Set auto binding marker.");
      try
      {
        BackingFileUtils.bindManagedBeanToJspSourceNode(
         managedBeanHolder[0],
         m_JDevXmlContext.getProject(),
         jspSourceNode);
        facesConfig.commitTransaction();
        facesConfigSuccess = true;
      }
      finally
      {
        if (!facesConfigSuccess)
        {
          facesConfig.rollbackTransaction();
        }
      }
    }

    // Create the backing file since this is auto binding on.
    BackingFileSupportAddin.synchBackingFile(m_JDevXmlContext);
  }



  /**
   * Remove any auto binding previously established
   */
  private void removeAutoBinding()
  {
    // A null result means no marker was present, so no managed bean is cleared.
    String beanName = BackingFileUtils.removeAutoBindingBackingBeanName(m_JDevXmlContext);
    if (beanName != null)
    {
      ManagedBean[] managedBeanHolder = new ManagedBean[1];
      FacesConfig facesConfig = findManagedBeansEditableFacesConfig(
        beanName,
        managedBeanHolder);
      if (facesConfig != null)
      {
        boolean success = false;
        facesConfig.startTransaction("Clear auto binding marker.");
        try
        {
          BackingFileUtils.clearManagedBeanBound(managedBeanHolder[0]);
          facesConfig.commitTransaction();
          success = true;
        }
        finally
        {
          if (!success)
          {
            facesConfig.rollbackTransaction();
          }
        }
      }
    }
  }


  /**
   * Find the Faces Config (JDevFacesConfig) that contains and is allowed to edit the
   * named bean.
   * @param beanName what bean?
   * @param managedBeanHolder receives the found bean in its first slot
   * @return a FacesConfig containing the bean or null if not found
   */
  private FacesConfig findManagedBeansEditableFacesConfig(
    String beanName,
    ManagedBean[] managedBeanHolder)
  {
    // Only editable configs are searched; the first one holding the name wins, so duplicates in
    // later configs are ignored.
    for (Iterator it =
           FacesConfigManager.getEditableFacesConfigs(m_JDevXmlContext.getProject()).iterator();
         it.hasNext(); )
    {
      FacesConfig facesConfig = (FacesConfig)it.next();
      ManagedBean managedBean = FacesConfigUtils.getManagedBeanByName(
        facesConfig,
        beanName);
      if (managedBean != null)
      {
        managedBeanHolder[0] = managedBean;
        return facesConfig;
      }
    }
    return null;
  }
  
  
 
  /** Gui panel */
  private AutoBindingPanel m_AutoBindingPanel;

  /** Was auto bingding on when we started? */
  private boolean m_WasAutoBindingOn;

  /** The name of the managed bean, if auto binding. Could be the default just as
    * easily as something else. */
  private String m_WasManagedBeanName;

  /** The context of all the contributions */
  private final Context m_Context;
  
  /** The JDev XML context for this context */
  private final JDevXmlContext m_JDevXmlContext;

}
