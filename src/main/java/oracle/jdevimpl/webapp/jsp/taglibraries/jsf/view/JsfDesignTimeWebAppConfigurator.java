/*
 * Prepares a design time web app to run JSF when the app maps the FacesServlet and the project has
 * faces-config models. configure walks each model and registers each declared class with the web
 * app's class loader, together with the name of a design time wrapper class. The declared classes
 * are phase listeners, application handlers and resolvers, factories, render kits and renderers,
 * converters, validators and managed beans. Managed bean names, classes, scopes and property
 * values are published as servlet context attributes, and a design time faces-config resource is
 * appended to javax.faces.CONFIG_FILES. Editable configs are watched by an inner listener that
 * restarts the web app on some change types, and destroy detaches it. postinitialize depends on
 * the JSF version flag and the listener that configure leaves behind.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.el.ELResolver;
import javax.servlet.ServletContext;
import javax.servlet.jsp.JspApplicationContext;

import oracle.ide.model.Project;
import oracle.ide.net.JarUtil;
import oracle.jdeveloper.faces.model.FacesConfig;
import oracle.jdeveloper.faces.model.FacesConfigEvent;
import oracle.jdeveloper.faces.model.FacesConfigListener;
import oracle.jdeveloper.faces.model.application.ActionListener;
import oracle.jdeveloper.faces.model.application.Application;
import oracle.jdeveloper.faces.model.application.ElResolver;
import oracle.jdeveloper.faces.model.application.NavigationHandler;
import oracle.jdeveloper.faces.model.application.PropertyResolver;
import oracle.jdeveloper.faces.model.application.ResourceBundle;
import oracle.jdeveloper.faces.model.application.StateManager;
import oracle.jdeveloper.faces.model.application.VariableResolver;
import oracle.jdeveloper.faces.model.application.ViewHandler;
import oracle.jdeveloper.faces.model.converter.Converter;
import oracle.jdeveloper.faces.model.factory.ApplicationFactory;
import oracle.jdeveloper.faces.model.factory.FacesContextFactory;
import oracle.jdeveloper.faces.model.factory.Factory;
import oracle.jdeveloper.faces.model.factory.LifeCycleFactory;
import oracle.jdeveloper.faces.model.factory.RenderKitFactory;
import oracle.jdeveloper.faces.model.lifecycle.LifeCycle;
import oracle.jdeveloper.faces.model.managedBean.ListEntries;
import oracle.jdeveloper.faces.model.managedBean.ManagedBean;
import oracle.jdeveloper.faces.model.managedBean.ManagedProperty;
import oracle.jdeveloper.faces.model.managedBean.MapEntries;
import oracle.jdeveloper.faces.model.managedBean.MapEntry;
import oracle.jdeveloper.faces.model.property.Property;
import oracle.jdeveloper.faces.model.renderer.RenderKit;
import oracle.jdeveloper.faces.model.renderer.Renderer;
import oracle.jdeveloper.faces.model.validator.Validator;
import oracle.jdeveloper.webapp.faces.config.FacesConfigManager;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppClassLoader;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppConfigurator;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspFactory;
import oracle.jdevimpl.webapp.design.util.DebugUtil;
import oracle.jdevimpl.webapp.faces.config.modelimpl.AbstractFacesConfigImpl;
import oracle.jdevimpl.webapp.faces.config.modelimpl.AbstractReadOnlyFacesConfigImpl;

/**
 * Configures a design time web application for JSF: registers class wrappers
 * for the artifacts declared in the project's faces-config files and adds the
 * design time faces-config.
 */
public class JsfDesignTimeWebAppConfigurator implements DesignTimeWebAppConfigurator
{
  /**
   * No state is set here; fields keep their defaults (null listener, false JSF 1.2 flag) until
   * configure runs.
   */
  public JsfDesignTimeWebAppConfigurator()
  {
  }

  /**
   * Setup runs in a fixed order: gather bean names, register wrappers for each config, publish the
   * bean maps, then extend the init parameters.
   */
  public void configure(DesignTimeWebApp dtwa)
  {
    _dtwa = dtwa;

    // only add DT config if the FacesServlet has been used
    if (!_dtwa.hasServletMapping("javax.faces.webapp.FacesServlet"))
    {
      // Returning here leaves _configListener null, which postinitialize reads as JSF not
      // configured and destroy as nothing to detach.
      return;
    }

    final Project currentProject = _dtwa.getProject();
    List<FacesConfig> facesConfigs = FacesConfigManager.getFacesConfigs(currentProject);

    if (facesConfigs == null || facesConfigs.isEmpty())
    {
      // Same effect as the servlet check: no listener, no servlet context attributes and no
      // CONFIG_FILES change when the project has no faces-config models.
      return;
    }

    // gather all of the managed bean names used in the app
    HashSet<String> facesManagedBeans = _getFacesManagedBeans(currentProject);

    // Classes referenced from faces-config files inside JARs or read-only
    // libraries are registered without forcing them to be wrapped.
    DesignTimeWebAppClassLoader classLoader = _dtwa.getClassLoader();
    // Created only after both early returns; configs that are listened to are added to it during
    // the loop below.
    _configListener = new ConfigListener();

    // Read once here; it picks the design time config resource at the end of configure and decides
    // whether postinitialize registers the adapter.
    _isJSF12 = FacesUtils.isJSF12(_dtwa);

    // Four maps keyed by managed bean name. A name declared in more than one config keeps the
    // values from the last config processed, since each put overwrites the earlier one.
    HashMap<String,String>  beanClasses       = new HashMap<String, String>();
    HashMap<String,String>  beanScopes        = new HashMap<String, String>();
    HashMap<String,Object>  beanProperties    = new HashMap<String, Object>();
    HashMap<String,Boolean> beanFacesManaged  = new HashMap<String, Boolean>();

    for (FacesConfig facesConfig : facesConfigs)
    {
      // A null entry in the config list is skipped without affecting the others.
      if (facesConfig == null)
      {
        continue; 
      }

      // Cleared below for configs owned by a JAR or read-only configs; their classes are still
      // registered, only with wrap false, and their resource bundles are not registered.
      boolean shouldBeWrapped = true;
      
      if (facesConfig instanceof AbstractFacesConfigImpl)
      {
        URL owningUrl = ((AbstractFacesConfigImpl) facesConfig).getOwningUrl();

        //
        // if it's a suppressed library (specifically,
        // we're talking about the DT one that we put in faces-config.xml,
        // don't do any more processing on it.  The DT
        // stuff will get added later
        //
        if (classLoader.isSuppressed(owningUrl))
        {
          continue;
        }
        else if (!JarUtil.isJarURL(owningUrl))
        {
          // only faces-config.xml files outside of JARs are listened to

          _configListener.startListening(facesConfig);
        }
        else
        {
          // faces-config.xml files from JARs are not forced to be wrapped
          
          shouldBeWrapped = false;
        }
      }
      else if (facesConfig instanceof AbstractReadOnlyFacesConfigImpl)
      {
        // Read-only configs are never listened to, whether or not their URL points into a JAR.
        URL owningUrl = ((AbstractReadOnlyFacesConfigImpl) facesConfig).getOwningUrl();

        //
        // if it's a suppressed library (specifically,
        // we're talking about the DT one that we put in faces-config.xml,
        // don't do any more processing on it.  The DT
        // stuff will get added later
        //
        if (classLoader.isSuppressed(owningUrl))
        {
          continue;
        }
        else
        {
          // read-only faces-config.xml files are not forced to be wrapped
          
          shouldBeWrapped = false;
        }
      }
      else
      {
        // Configs of any other FacesConfig type have no owning URL check, so they are always
        // listened to and keep shouldBeWrapped true.
        _configListener.startListening(facesConfig);
      }

      // Phase listeners come as plain class name strings inside each lifecycle, unlike the
      // application and factory entries below, which are objects read through getClassName.
      List facesConfig_LifeCycles = facesConfig.getLifeCycles();

      for (Iterator it = facesConfig_LifeCycles.iterator(); it.hasNext();)
      {
        LifeCycle lifeCycle = (LifeCycle) it.next();

        List facesConfig_PhaseListeners = lifeCycle.getPhaseListeners();

        for (Iterator it2 = facesConfig_PhaseListeners.iterator(); it2.hasNext();)
        {
          String className = (String) it2.next();

          // Each registration passes the class name, the interface it should implement, the
          // faces-config element it came from, the wrap flag and a wrapper class; null or empty
          // names are dropped in _wrapClass.
          _wrapClass(className,
            "javax.faces.event.PhaseListener",
            "<phase-listener>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.PhaseListenerWrapper");
        }
      }

      List facesConfig_Applications = facesConfig.getApplications();

      for (Iterator it = facesConfig_Applications.iterator(); it.hasNext();)
      {
        Application application = (Application) it.next();

        List facesConfig_ActionListeners = application.getActionListeners();

        for (Iterator it2 = facesConfig_ActionListeners.iterator(); it2.hasNext();)
        {
          ActionListener actionListener = (ActionListener) it2.next();

          String className = actionListener.getClassName();

          _wrapClass(className,
            "javax.faces.event.ActionListener",
            "<action-listener>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.ActionListenerWrapper");
        }

        facesConfig_ActionListeners = null;

        List facesConfig_NavigationHandlers = application.getNavigationHandlers();

        for (Iterator it2 = facesConfig_NavigationHandlers.iterator(); it2.hasNext();)
        {
          NavigationHandler navigationHandler = (NavigationHandler) it2.next();

          String className = navigationHandler.getClassName();

          _wrapClass(className,
            "javax.faces.application.NavigationHandler",
            "<navigation-handler>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.NavigationHandlerWrapper");
        }

        facesConfig_NavigationHandlers = null;

        List facesConfig_ViewHandlers = application.getViewHandlers();

        for (Iterator it2 = facesConfig_ViewHandlers.iterator(); it2.hasNext();)
        {
          ViewHandler viewHandler = (ViewHandler) it2.next();

          String className = viewHandler.getClassName();

          _wrapClass(className,
            "javax.faces.application.ViewHandler",
            "<view-handler>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.ViewHandlerWrapper");
        }

        facesConfig_ViewHandlers = null;

        List facesConfig_StateManagers = application.getStateManagers();

        for (Iterator it2 = facesConfig_StateManagers.iterator(); it2.hasNext();)
        {
          StateManager stateManager = (StateManager) it2.next();

          String className = stateManager.getClassName();

          _wrapClass(className,
            "javax.faces.application.StateManager",
            "<state-manager>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.StateManagerWrapper");
        }

        facesConfig_StateManagers = null;

        // EL resolvers are registered whatever the JSF version; only the design time config choice
        // and postinitialize depend on _isJSF12.
        List facesConfig_ELResolvers = application.getElResolvers();

        for (Iterator it2 = facesConfig_ELResolvers.iterator(); it2.hasNext();)
        {
          ElResolver elResolver = (ElResolver) it2.next();

          String className = elResolver.getClassName();

          _wrapClass(className,
            "javax.el.ELResolver",
            "<el-resolver>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.ELResolverWrapper");
        }

        facesConfig_ELResolvers = null;

        List facesConfig_VariableResolvers = application.getVariableResolvers();

        for (Iterator it2 = facesConfig_VariableResolvers.iterator(); it2.hasNext();)
        {
          VariableResolver variableResolver = (VariableResolver) it2.next();

          String className = variableResolver.getClassName();

          _wrapClass(className,
            "javax.faces.el.VariableResolver",
            "<variable-resolver>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.VariableResolverWrapper");
        }

        facesConfig_VariableResolvers = null;

        List facesConfig_PropertyResolvers = application.getPropertyResolvers();

        for (Iterator it2 = facesConfig_PropertyResolvers.iterator(); it2.hasNext();)
        {
          PropertyResolver propertyResolver = (PropertyResolver) it2.next();

          String className = propertyResolver.getClassName();

          _wrapClass(className,
            "javax.faces.el.PropertyResolver",
            "<property-resolver>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.PropertyResolverWrapper");
        }

        facesConfig_PropertyResolvers = null;

        // Resource bundles are registered only for configs that keep shouldBeWrapped true.
        if (shouldBeWrapped)
        {
          List facesConfig_ResourceBundles = application.getResourceBundles();

          for (Iterator it2 = facesConfig_ResourceBundles.iterator(); it2.hasNext();)
          {
            ResourceBundle resourceBundle = (ResourceBundle) it2.next();

            String bundleBaseName = resourceBundle.getBaseNameClass();

            classLoader.registerResourceBundle(bundleBaseName);
          }
        }
      }

      List facesConfig_Factories = facesConfig.getFactories();

      for (Iterator it = facesConfig_Factories.iterator(); it.hasNext();)
      {
        Factory factory = (Factory) it.next();

        List facesConfig_ApplicationFactories = factory.getApplicationFactories();

        for (Iterator it2 = facesConfig_ApplicationFactories.iterator(); it2.hasNext();)
        {
          ApplicationFactory applicationFactory = (ApplicationFactory) it2.next();

          String className = applicationFactory.getClassName();

          _wrapClass(className,
            "javax.faces.application.ApplicationFactory",
            "<application-factory>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.ApplicationFactoryWrapper");
        }

        facesConfig_ApplicationFactories = null;

        List facesConfig_FacesContextFactories = factory.getFacesContextFactories();

        for (Iterator it2 = facesConfig_FacesContextFactories.iterator(); it2.hasNext();)
        {
          FacesContextFactory facesContextFactory = (FacesContextFactory) it2.next();

          String className = facesContextFactory.getClassName();

          _wrapClass(className,
            "javax.faces.context.FacesContextFactory",
            "<faces-context-factory>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.FacesContextFactoryWrapper");
        }

        facesConfig_FacesContextFactories = null;

        List facesConfig_LifecycleFactories = factory.getLifeCycleFactories();

        for (Iterator it2 = facesConfig_LifecycleFactories.iterator(); it2.hasNext();)
        {
          LifeCycleFactory lifecycleFactory = (LifeCycleFactory) it2.next();

          String className = lifecycleFactory.getClassName();

          _wrapClass(className,
            "javax.faces.lifecycle.LifecycleFactory",
            "<lifecycle-factory>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.LifecycleFactoryWrapper");
        }

        facesConfig_LifecycleFactories = null;

        List facesConfig_RenderKitFactories = factory.getRenderKitFactories();

        for (Iterator it2 = facesConfig_RenderKitFactories.iterator(); it2.hasNext();)
        {
          RenderKitFactory renderKitFactory = (RenderKitFactory) it2.next();

          String className = renderKitFactory.getClassName();

          _wrapClass(className,
            "javax.faces.render.RenderKitFactory",
            "<render-kit-factory>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.RenderKitFactoryWrapper");
        }
      }

      facesConfig_Factories = null;

      List facesConfig_RenderKits = facesConfig.getRenderKits();

      for (Iterator it = facesConfig_RenderKits.iterator(); it.hasNext();)
      {
        RenderKit renderKit = (RenderKit) it.next();

        // The render kit class and each of its renderers are registered separately, each with its
        // own wrapper.
        String renderKitClass = renderKit.getRenderKitClass();

        _wrapClass(renderKitClass,
          "javax.faces.render.RenderKit",
          "<render-kit>",
          shouldBeWrapped,
          "oracle.jdevimpl.webapp.design.support.wrappers.RenderKitWrapper");

        List renderKit_Renderers = renderKit.getRenderers();

        for (Iterator rIt = renderKit_Renderers.iterator(); rIt.hasNext();)
        {
          Renderer renderer = (Renderer) rIt.next();

          String rendererClass = renderer.getRendererClass();

          _wrapClass(rendererClass,
            "javax.faces.render.Renderer",
            "<renderer>",
            shouldBeWrapped,
            "oracle.jdevimpl.webapp.design.support.wrappers.RendererWrapper");
        }
      }

      facesConfig_RenderKits = null;

      List facesConfig_Converters = facesConfig.getConverters();

      for (Iterator it = facesConfig_Converters.iterator(); it.hasNext();)
      {
        Converter converter = (Converter) it.next();

        String converterForClass = converter.getConverterForClass();

        // The target class of a converter gets a registration with no required interface, wrap
        // forced to false and java.lang.Object as wrapper, regardless of shouldBeWrapped; a
        // converter whose for-class is null skips this step.
        if (converterForClass != null)
        {
          _wrapClass(converterForClass,
            null,
            "<converter-for-class>",
            false,
            "java.lang.Object");
        }

        // Registers the converter class itself, with its property names, under this config's wrap
        // flag.
        _wrapConverter(converter, shouldBeWrapped);
      }

      facesConfig_Converters = null;

      List facesConfig_Validators = facesConfig.getValidators();

      for (Iterator it = facesConfig_Validators.iterator(); it.hasNext();)
      {
        Validator validator = (Validator) it.next();

        _wrapValidator(validator, shouldBeWrapped);
      }

      facesConfig_Validators = null;

      List facesConfig_ManagedBeans = facesConfig.getManagedBeans();

      for (Iterator it = facesConfig_ManagedBeans.iterator(); it.hasNext();)
      {
        ManagedBean managedBean = (ManagedBean) it.next();

        String beanName  = managedBean.getManagedBeanName();
        String beanClass = managedBean.getManagedBeanClass();
        String beanScope = managedBean.getManagedBeanScope();

        // These puts happen before the type check, so a bean whose contents fail to read still
        // appears in beanClasses, beanScopes and beanFacesManaged, but never in beanProperties.
        beanClasses.put(beanName, beanClass);
        beanScopes.put(beanName, beanScope);

        Boolean isFacesManagedBean = facesManagedBeans.contains(beanName);
        beanFacesManaged.put(beanName, isFacesManagedBean);

        // The type selects the wrapper class by index into MANAGED_BEAN_WRAPPERS, so UNKNOWN (-1)
        // has to be filtered out before _wrapManagedBean is called.
        int managedBeanType = _getManagedBeanType(managedBean);

        if (managedBeanType == MANAGED_BEAN_TYPE_UNKNOWN)
        {
          // the bean's contents could not be read; skip wrapping it
          continue;
        }

        Object propertyValues = _wrapManagedBean(managedBean, beanClass, managedBeanType);

        // Simple beans return null and so get no entry here; list beans store a list, map beans a
        // map, and property beans a map from property name to resolved value.
        if (propertyValues != null)
        {
          beanProperties.put(beanName, propertyValues);
        }
      }
    }

    // The four attributes are published together, and only when at least one managed bean was
    // seen; otherwise the servlet context gets none of them.
    if (!beanClasses.isEmpty())
    {
      ServletContext servletContext = _dtwa.getServletContext();

      servletContext.setAttribute(
        "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeConstants.beanClasses",
        beanClasses);

      servletContext.setAttribute(
        "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeConstants.beanScopes",
        beanScopes);

      servletContext.setAttribute(
        "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeConstants.beanProperties",
        beanProperties);

      servletContext.setAttribute(
        "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeConstants.beanFacesManaged",
        beanFacesManaged);
    }

    String dtFacesConfig;
    
    // The choice between the two bundled design time configs rests on the flag read before the
    // loop.
    if (_isJSF12)
    {
      dtFacesConfig = "/oracle/jdevimpl/webapp/design/support/jsf/dt-faces-config.xml";
    }
    else
    {
      dtFacesConfig = "/oracle/jdevimpl/webapp/design/support/jsf/dt-pre12-faces-config.xml";
    }
    
    // Loaded from this class's own resources, not through the web app class loader.
    URL resourceUrl = JsfDesignTimeWebAppConfigurator.class.getResource(dtFacesConfig);

    // Example: an existing value "/WEB-INF/a.xml" becomes "/WEB-INF/a.xml," followed by the
    // resource URL, so the project's own files stay ahead of the design time config; with no
    // existing value the URL is used alone.
    String configFiles = _dtwa.getInitParameter("javax.faces.CONFIG_FILES");

    if (configFiles == null)
    {
      configFiles = resourceUrl.toExternalForm();
    }
    else
    {
      configFiles = configFiles + "," + resourceUrl.toExternalForm();
    }

    _dtwa.setInitParameter("javax.faces.CONFIG_FILES", configFiles);

    // Both switches are set to "false" each time, overwriting any value the project gave them.
    _dtwa.setInitParameter("com.sun.faces.verifyObjects", "false");
    _dtwa.setInitParameter("com.sun.faces.validateXml", "false");
  }

  /**
   * Detaches the listener from every config it watches; does nothing when configure returned
   * before creating it.
   */
  public void destroy(DesignTimeWebApp dtwa)
  {
    if (_configListener != null)
    {
      _configListener.stopListening();
    }
  }

  /**
   * Reads _configListener and _isJSF12 as configure left them; for JSF 1.2 and later nothing
   * happens here.
   */
  public void postinitialize(DesignTimeWebApp dtwa)
  {
    if (_configListener == null)
    {
      // configure() did not set up JSF for this web app
      return;
    }

    if (!_isJSF12)
    {
      DesignTimeWebAppClassLoader classLoader = _dtwa.getClassLoader();

      // The adapter is loaded through the web app class loader so it resolves in the web app's
      // class space. It is then built with its no-argument constructor and added to the JSP
      // application context for this servlet context. Any Throwable, including a missing class or
      // a failed cast, is logged against the web app and not rethrown.
      try
      {
        // Before JSF 1.2, register a VariableResolverAdapter as an ELResolver
        // on the JSP application context.
        Class clazz = classLoader.loadClass("oracle.jdevimpl.webapp.design.support.jsf.VariableResolverAdapter");
        ELResolver legacyVariableResolver = (ELResolver) clazz.newInstance();
        final ServletContext servletContext = dtwa.getServletContext();
        final JspApplicationContext applicationContext
          = DesignTimeJspFactory.getDefaultFactory().getJspApplicationContext(servletContext);
        applicationContext.addELResolver(legacyVariableResolver);
      }
      catch ( Throwable t )
      {
        DebugUtil.logSevereThrowable(_dtwa, "Error in registering legacy VariableResolverAdapter", t);
      }
    }
  }

  /**
   * Collects the names of managed beans from the configs FacesConfigManager returns without
   * providers; null configs are skipped and duplicate names collapse in the set.
   */
  private HashSet<String> _getFacesManagedBeans(Project currentProject)
  {
    HashSet<String> beanNames = new HashSet<String>();
    List<FacesConfig> facesConfigs = FacesConfigManager.getFacesConfigsWithoutProviders(currentProject);
    
    for (FacesConfig facesConfig : facesConfigs)
    {
      if (facesConfig == null)
      {
        continue;
      }

      List facesConfig_ManagedBeans = facesConfig.getManagedBeans();
      
      for (Iterator it = facesConfig_ManagedBeans.iterator(); it.hasNext();)
      {
        ManagedBean managedBean = (ManagedBean) it.next();

        String beanName  = managedBean.getManagedBeanName();
        
        beanNames.add(beanName);
      }
    }

    return beanNames;
  }

  /**
   * Shared registration for classes with no property list: returns without a call when the name is
   * null or empty, otherwise passes the arguments to registerClassWrapper with a null property
   * list.
   */
  private void _wrapClass(String className,
                          String instanceOfClassName,
                          String classType,
                          boolean wrap,
                          String wrapClass)
  {
    if (className == null || className.length() == 0)
    {
      return;
    }

    _dtwa.getClassLoader().registerClassWrapper(className,
                                                instanceOfClassName,
                                                classType,
                                                wrap,
                                                wrapClass,
                                                null);
  }

  /**
   * Reads the converter's declared property names in declaration order and hands them to the class
   * loader with the Converter interface and ConverterWrapper. A null property list is passed on as
   * null and an empty one as an empty list; a converter with no class name is skipped.
   */
  private void _wrapConverter(Converter converter, boolean wrap)
  {
    String className = converter.getConverterClass();

    if (className == null || className.length() == 0)
    {
      return;
    }

    ArrayList<String> propertyNames = null;

    List properties = converter.getProperties();

    if (properties != null)
    {
      propertyNames = new ArrayList<String>();

      for (Iterator it = properties.iterator(); it.hasNext(); )
      {
        Property property = (Property) it.next();

        String propertyName = property.getPropertyName();

        propertyNames.add(propertyName);
      }
    }

    _dtwa.getClassLoader().registerClassWrapper(className,
                                                "javax.faces.convert.Converter",
                                                "<converter-class>",
                                                wrap,
                                                "oracle.jdevimpl.webapp.design.support.wrappers.ConverterWrapper",
                                                propertyNames);
  }

  /**
   * Same steps as _wrapConverter, but with the Validator interface, the validator-class element
   * and ValidatorWrapper.
   */
  private void _wrapValidator(Validator validator, boolean wrap)
  {
    String className = validator.getValidatorClass();

    if (className == null || className.length() == 0)
    {
      return;
    }

    ArrayList<String> propertyNames = null;

    List properties = validator.getProperties();

    if (properties != null)
    {
      propertyNames = new ArrayList<String>();

      for (Iterator it = properties.iterator(); it.hasNext(); )
      {
        Property property = (Property) it.next();

        String propertyName = property.getPropertyName();

        propertyNames.add(propertyName);
      }
    }

    _dtwa.getClassLoader().registerClassWrapper(className,
                                                "javax.faces.validator.Validator",
                                                "<validator-class>",
                                                wrap,
                                                "oracle.jdevimpl.webapp.design.support.wrappers.ValidatorWrapper",
                                                propertyNames);
  }

  ///////////////////////////////////////////////////////////////////////////
  // 
  // MANAGED BEANS
  // 

  private int _getManagedBeanType(ManagedBean managedBean)
  {
    // Checks run in a fixed order, so the first non-empty kind wins: a bean with both managed
    // properties and list entries is PROPERTIES, and one whose lists and maps are all empty is
    // SIMPLE. Any Throwable from the model reads yields UNKNOWN, which configure skips.
    try
    {
      List managedProperties = managedBean.getManagedProperties();

      if (managedProperties != null && !managedProperties.isEmpty())
      {
        return MANAGED_BEAN_TYPE_PROPERTIES;
      }
    
      ListEntries listEntries = managedBean.getListEntries();

      if (   (listEntries != null)
          && !(listEntries.getValues().isEmpty()))
      {
        return MANAGED_BEAN_TYPE_LIST;
      }
    
      MapEntries mapEntries = managedBean.getMapEntries();

      if (   (mapEntries != null)
          && !(mapEntries.getMapEntries().isEmpty()))
      {
        return MANAGED_BEAN_TYPE_MAP;
      }

      return MANAGED_BEAN_TYPE_SIMPLE;
    }
    catch (Throwable t)
    {
      return MANAGED_BEAN_TYPE_UNKNOWN;
    }
  }

  /**
   * Values 0 to 3 double as indexes into MANAGED_BEAN_WRAPPERS, so their order has to match that
   * array; UNKNOWN lies outside the array range.
   */
  private static final int MANAGED_BEAN_TYPE_UNKNOWN    = -1;
  private static final int MANAGED_BEAN_TYPE_SIMPLE     = 0;
  private static final int MANAGED_BEAN_TYPE_PROPERTIES = 1;
  private static final int MANAGED_BEAN_TYPE_LIST       = 2;
  private static final int MANAGED_BEAN_TYPE_MAP        = 3;

  // indexed by managed bean type
  private static final String[] MANAGED_BEAN_WRAPPERS =
  {
    "oracle.jdevimpl.webapp.design.support.wrappers.SimpleManagedBeanWrapper",
    "oracle.jdevimpl.webapp.design.support.wrappers.PropertiesManagedBeanWrapper",
    "oracle.jdevimpl.webapp.design.support.wrappers.ListManagedBeanWrapper",
    "oracle.jdevimpl.webapp.design.support.wrappers.MapManagedBeanWrapper",
  };
  
  /**
   * Builds the design time values for a bean and registers its class under the wrapper chosen by
   * type, with wrap false and no required interface regardless of the config's wrap flag. Example:
   * a bean with property "a" set to "1" and property "b" holding list entries returns {a=1,
   * b=[...]} and registers the names [a, b]. A SIMPLE bean returns null and registers a null name
   * list.
   */
  private Object _wrapManagedBean(final ManagedBean managedBean,
                                  final String      className,
                                  final int         managedBeanType)
  {
    Object       propertyValues = null;
    String       wrapperClassName = null;
    ArrayList<String> propertyNames  = null;

    switch (managedBeanType)
    {
      // If two managed properties share a name, the name list holds it twice while the map keeps
      // only the last value.
      case MANAGED_BEAN_TYPE_PROPERTIES:
        propertyNames = new ArrayList<String>();
        HashMap<String, Object> values = new HashMap<String, Object>();

        for (Iterator it = managedBean.getManagedProperties().iterator(); it.hasNext(); )
        {
          ManagedProperty managedProperty = (ManagedProperty) it.next();
          String          name            = managedProperty.getPropertyName();

          propertyNames.add(name);
          values.put(name, _resolveManagedProperty(managedProperty));
        }

        propertyValues = values;
        break;
      case MANAGED_BEAN_TYPE_LIST:
        propertyValues = _resolveManagedProperty(managedBean.getListEntries());
        break;
      case MANAGED_BEAN_TYPE_MAP:
        propertyValues = _resolveManagedProperty(managedBean.getMapEntries());
        break;
    }     

    // Precondition: managedBeanType is 0 to 3; -1 would throw ArrayIndexOutOfBoundsException at
    // this index.
    wrapperClassName = MANAGED_BEAN_WRAPPERS[managedBeanType];

    if (wrapperClassName != null)
    {
      _dtwa.getClassLoader().registerClassWrapper(className,
                                                  null,
                                                  "<managed-bean>",
                                                  false,
                                                  wrapperClassName,
                                                  propertyNames);
    }

    return propertyValues;
  }

  /**
   * Takes the first form present: a plain string value, then map entries, then list entries,
   * returning null when none is set. The overloads below copy entries into a HashMap or ArrayList
   * without resolving them further.
   */
  private static Object _resolveManagedProperty(ManagedProperty managedProperty)
  {
    String value = managedProperty.getValue();
    
    if (value != null)
    {
      return value;
    }

    MapEntries mapEntries = managedProperty.getMapEntries();
    
    if (mapEntries != null)
    {
      return _resolveManagedProperty(mapEntries);
    }

    ListEntries listEntries = managedProperty.getListEntries();
    
    if (listEntries != null)
    {
      return _resolveManagedProperty(listEntries);
    }
    
    return null;
  }

  /**
   * Copies key and value pairs as the model returns them; a repeated key keeps the value of its
   * last entry. An empty entry list gives an empty map, not null.
   */
  private static HashMap<Object, Object> _resolveManagedProperty(MapEntries mapEntries)
  {
    HashMap<Object, Object> values = new HashMap<Object, Object>();

    for (Iterator si = mapEntries.getMapEntries().iterator(); si.hasNext();)
    {
      MapEntry mapEntry = (MapEntry) si.next();

      Object key   = mapEntry.getKey();
      Object value = mapEntry.getValue();

      values.put(key, value);
    }

    return values;
  }

  /**
   * Copies values in model order, keeping duplicates and nulls, then trims the capacity to the
   * element count.
   */
  private static ArrayList<Object> _resolveManagedProperty(ListEntries listEntries)
  {
    ArrayList<Object> values = new ArrayList<Object>();

    for (Iterator si = listEntries.getValues().iterator(); si.hasNext();)
    {
      Object value = si.next();

      values.add(value);
    }

    values.trimToSize();

    return values;
  }
  
  /**
   * Listens to FacesConfig models and restarts the web app on relevant changes.
   */
  private class ConfigListener implements FacesConfigListener
  {
    public ConfigListener()
    {
    }

    /**
     * Ignores events until configure has stored a web app. The listed change type codes trigger a
     * restart of the whole design time web app for the project; any other change type is ignored.
     */
    public void facesConfigChanged(FacesConfigEvent facesConfigEvent)
    {
      if (_dtwa == null)
      {
        return;
      }
      
      switch (facesConfigEvent.getChangeType())
      {
        case 1:
        case 2:
        case 4:
        case 4096:
        case 8192:
        case 16384:
        case 262144:
        case 524288:
        case 1048576:
        case 1073741824:
          DesignTimeUtil.restartWebApp(_dtwa.getProject());
          break;
        default:
          break;
      }
    }
    
    /**
     * A single destroyed config detaches this listener from every config it watches, not only from
     * the destroyed one.
     */
    public void facesConfigDestroyed(FacesConfigEvent facesConfigEvent)
    {
      stopListening();
    }
    
    /**
     * Keeps the config in _facesConfigs so that stopListening can later remove the listener from
     * it.
     */
    public void startListening(FacesConfig facesConfig)
    {
      _facesConfigs.add(facesConfig);
      facesConfig.addFacesConfigListener(this);
    }
    
    /**
     * After the clear, a second call finds nothing to remove, so destroy after
     * facesConfigDestroyed has no further effect.
     */
    public void stopListening()
    {
      for (FacesConfig facesConfig : _facesConfigs)
      {
        facesConfig.removeFacesConfigListener(this);
      }
      
      _facesConfigs.clear();
    }
    
    /**
     * Holds each config passed to startListening, in call order, until stopListening clears it.
     */
    private ArrayList<FacesConfig> _facesConfigs = new ArrayList<FacesConfig>();
  };
  
  /**
   * Set at the start of configure and read by the inner listener, the registration helpers and
   * postinitialize.
   */
  private DesignTimeWebApp _dtwa;
  /**
   * Null until configure passes both early returns; destroy and postinitialize treat null as JSF
   * not configured.
   */
  private ConfigListener   _configListener;  
  /**
   * True when FacesUtils reports JSF 1.2 for the web app; stays false before configure runs.
   */
  private boolean    _isJSF12;
}
