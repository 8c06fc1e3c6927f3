/*
 * Registers itself as the design-time engine manager add-in and forwards nearly all its public
 * calls to the DesignTimeEngine singleton, or to static registries on DesignTimeWebAppClassLoader
 * and DesignTimeUtil. initialize binds this object under a name, installs a class loader provider,
 * and registers the default configurator and an EL context provider with the engine. The
 * deprecated add methods accept the older ContextualObjectProvider and IncludeProvider types. They
 * wrap those in adapters that take the PageContext from the servlet request before delegating. The
 * newer register methods pass MetaClass handles through unchanged.
 */
package oracle.jdevimpl.webapp.design;

import java.net.URL;

import javax.ide.util.MetaClass;
import javax.servlet.ServletRequest;
import javax.servlet.jsp.PageContext;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.model.XmlContext;
import oracle.ide.Addin;
import oracle.ide.model.Project;
import oracle.javatools.jndi.Names;
import oracle.jdeveloper.webapp.design.ContextualObjectProvider;
import oracle.jdeveloper.webapp.design.DTEManager;
import oracle.jdeveloper.webapp.design.ELContextObjectProvider;
import oracle.jdeveloper.webapp.design.IncludeProvider;
import oracle.jdeveloper.webapp.design.LoadResourcesFromClassLoaderFeatureEnabler;
import oracle.jdeveloper.webapp.design.RenderAsIncludeProvider;
import oracle.jdeveloper.webapp.design.view.VisualEditorPathProvider;
import oracle.jdevimpl.webapp.design.configurator.DefaultDesignTimeConfigurator;
import oracle.jdevimpl.webapp.util.WebAppUtils;

import org.w3c.dom.Node;

public class DTEManagerImpl extends DTEManager implements Addin
{
  public DTEManagerImpl()
  {
  }

  public void initialize()
  {
    // Publishes this manager in the naming context under jdeveloper/dtemanager so other code can
    // look it up by that name.
    Names.bind(Names.newInitialContext(), "jdeveloper/dtemanager", this);

    // From here on WebAppUtils obtains a project's design-time class loader through the provider
    // below.
    WebAppUtils.setDTClassLoaderProvider(new DTEClassLoaderProvider());

    DesignTimeEngine de = DesignTimeEngine.getInstance();
    de.registerConfigurator(DefaultDesignTimeConfigurator.class);
    // The EL context provider is named by class string and loaded through this add-in's class
    // loader via MetaClass, rather than referenced as a class.
    de.registerELContextProvider(new MetaClass(getClass().getClassLoader(),
                                               "oracle.jdevimpl.webapp.jsp.renderers.JspELContextProvider"));
  }

  /**
   * Answers class loader requests with the class loader of the project's design-time web app.
   */
  private static class DTEClassLoaderProvider implements WebAppUtils.DTClassLoaderProvider
  {
    public ClassLoader getDTClassLoader(Project project)
    {
      return DesignTimeUtil.getDesignTimeWebApp(project).getClassLoader();
    }
  }
  
  /**
   * Adapts an old-style ContextualObjectProvider to the ELContextObjectProvider interface that the
   * engine registers.
   */
  private static final class ELContextObjectProviderAdapter implements ELContextObjectProvider
  {
    private final ContextualObjectProvider provider;
  
    public ELContextObjectProviderAdapter(ContextualObjectProvider provider)
    {
      this.provider = provider;
    }
  
    public void updateELContextObjects(ServletRequest servletRequest,
                                       ClassLoader webAppClassLoader)
    {
      // The PageContext is stored on the request as an attribute keyed by the PageContext class
      // name; when it is absent the wrapped provider is simply not called.
      PageContext pageContext = (PageContext) servletRequest.getAttribute(PageContext.class.getName());
      if (pageContext != null)
      {
        provider.updateContextualObjects(pageContext, webAppClassLoader);
      }
    }
  
    @Override
    public boolean equals(Object obj)
    {
      // Equal to itself and, by identity, to the exact provider it wraps, so the adapter compares
      // equal to the object the caller originally registered.
      if (obj == this)
        return true;
        
      if (obj == provider)
        return true;
      
      return false;
    }   
  }   
  
  @Deprecated
  public void addContextualObjectProvider(ContextualObjectProvider contextualObjectProvider)
  {
    ELContextObjectProvider provider;
    // Providers that already implement the newer interface are registered as they are; only older
    // ones get wrapped.
    if (contextualObjectProvider instanceof ELContextObjectProvider)
    {
      provider = (ELContextObjectProvider)contextualObjectProvider;
    }  
    else
    {
      provider = new ELContextObjectProviderAdapter(contextualObjectProvider);
    }
    DesignTimeEngine._mINSTANCE.registerELContextObjectProvider(provider);
  }  

  @Deprecated
  public void removeContextualObjectProvider(ContextualObjectProvider contextualObjectProvider)
  {
    // Passes the caller's original object, not the adapter that may have been created at
    // registration.
    DesignTimeEngine._mINSTANCE.unregisterELContextObjectProvider(contextualObjectProvider);
  }

  public void registerELContextObjectProvider(MetaClass<ELContextObjectProvider> provider)
  {
    DesignTimeEngine._mINSTANCE.registerELContextObjectProvider(provider);
  }
  
  /**
   * Adapts an old-style IncludeProvider to RenderAsIncludeProvider, resolving the include URL
   * through the request's PageContext.
   */
  private static final class RenderAsIncludeProviderAdapter implements RenderAsIncludeProvider
  {
    private final IncludeProvider provider;

    public RenderAsIncludeProviderAdapter(IncludeProvider provider)
    {
      this.provider = provider;
    }

    public URL getIncludeUrl(ServletRequest servletRequest, XmlContext xmlContext, Node node,
                             ClassLoader webAppClassLoader)
    {
      PageContext pageContext = (PageContext) servletRequest.getAttribute(PageContext.class.getName());
      if (pageContext != null)
      {
        return provider.resolveUrl(pageContext, xmlContext, node, webAppClassLoader);
      }
      // Without a PageContext on the request no include URL can be resolved, so null is returned.
      return null;
    }

    @Override
    public boolean equals(Object obj)
    {
      // Same identity-based equality as the EL adapter: equal to itself or to the wrapped
      // IncludeProvider.
      if (obj == this)
        return true;
        
      if (obj == provider)
        return true;
      
      return false;
    }
  }

  @Deprecated
  public void addIncludeProvider(QualifiedName qname, IncludeProvider includeProvider)
  {
    RenderAsIncludeProvider provider;
    // Include providers are keyed by element qualified name; one that already implements
    // RenderAsIncludeProvider is used directly.
    if (includeProvider instanceof RenderAsIncludeProvider)
    {
      provider = (RenderAsIncludeProvider)includeProvider;
    }  
    else
    {
      provider = new RenderAsIncludeProviderAdapter(includeProvider);
    }
    DesignTimeEngine._mINSTANCE.registerRenderAsIncludeProvider(qname, provider);
  }

  @Deprecated
  public void removeIncludeProvider(QualifiedName qname)
  {
    // Unregisters by qualified name alone, so whatever provider is registered for that name is
    // dropped.
    DesignTimeEngine._mINSTANCE.unregisterRenderAsIncludeProvider(qname);
  }

  /**
   * Newer registration path: the MetaClass handle goes to the engine unchanged, with no adapter.
   */
  public void registerRenderAsIncludeProvider(QualifiedName qname,
                                              MetaClass<RenderAsIncludeProvider> provider)
  {
    DesignTimeEngine._mINSTANCE.registerRenderAsIncludeProvider(qname, provider);
  }
  
  public void registerVisualEditorPathProvider(MetaClass<VisualEditorPathProvider> provider)
  {
    DesignTimeEngine._mINSTANCE.registerVisualEditorPathProvider(provider);
  }
  
  public void registerVisualEditorPathProvider(MetaClass<VisualEditorPathProvider> provider,
                                               float weight)
  {
    // Same as the one-argument form but also passes a weight; how the weight is used is decided by
    // the engine.
    DesignTimeEngine._mINSTANCE.registerVisualEditorPathProvider(provider, weight);
  }

  public void registerLoadResourcesFromClassLoaderFeatureEnabler(LoadResourcesFromClassLoaderFeatureEnabler loadResourcesFromClassLoaderFeatureEnabler)
  {
    // Goes to the engine's shared DesignTimeContext, which accepts only one enabler and throws
    // IllegalStateException on a second registration.
    DesignTimeEngine._mINSTANCE.getContext()
                                        .registerLoadResourcesFromClassLoaderFeatureEnabler(loadResourcesFromClassLoaderFeatureEnabler);
  }

  public void suppressClassPathEntry(URL classPathEntry)
  {
    // Suppression rules go through static methods of DesignTimeWebAppClassLoader, not to any one
    // loader instance or project.
    DesignTimeWebAppClassLoader.registerClassPathEntryToSuppress(classPathEntry);
  }

  public void suppressResource(String resourceName, String dependentClassName, URL newResourceUrl)
  {

    DesignTimeWebAppClassLoader.registerResourceToSuppress(resourceName,
                                                     dependentClassName,
                                                     newResourceUrl);
  }

  @Deprecated
  public void suppressResource(URL baseUrl, String resourceName)
  {
    // A null base URL selects the name-based overload with no dependent class and no replacement;
    // otherwise the URL-based overload is used, also with no replacement.
    if (baseUrl == null)
    {
      DesignTimeWebAppClassLoader.registerResourceToSuppress(resourceName, null, null);
    }
    else
    {
      DesignTimeWebAppClassLoader.registerResourceToSuppress(baseUrl, resourceName, null);
    }
  }

  @Deprecated
  public void replaceResource(URL baseUrl, String resourceName, URL resourceToUseAsReplacement)
  {
    // Replacing is suppression with a replacement URL supplied.
    DesignTimeWebAppClassLoader.registerResourceToSuppress(baseUrl, resourceName, resourceToUseAsReplacement);
  }

  public void suppressClass(String className)
  {
    DesignTimeWebAppClassLoader.registerClassToSuppress(className);
  }

  /**  
   *  Stops the automatic restart of the web application when files in
   *  the web application are changed.  This is used when a designer will
   *  not modify these files and prevents JDeveloper from restarting the
   *  web application whenever these files are saved.
   */
  public void stopWebAppAutoRestart(Project project)
  {
    DesignTimeUtil.stopWebAppAutoRestart(project);
  }

  /**  
   *  Start/Restart the automatic restart of the web application when files in
   *  the web application are changed.
   */
  public void startWebAppAutoRestart(Project project)
  {
    DesignTimeUtil.startWebAppAutoRestart(project, false);
  }
  
  public void restartWebApp(Project project)
  {
    DesignTimeUtil.restartWebApp(project);
  }
}
