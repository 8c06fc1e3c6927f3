package oracle.jdeveloper.webapp.design;

import java.net.URL;

import javax.ide.util.MetaClass;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.ide.model.Project;
import oracle.javatools.jndi.Names;
import oracle.jdeveloper.webapp.design.view.VisualEditorPathProvider;

/**
 * The API other add-ins use to extend the design-time engine, which runs JSP and JSF pages for
 * the visual editor: EL objects, include providers, request paths, class path entries, classes
 * and resources to hide from the design-time web application, and its restart. The engine binds
 * its implementation under the name "jdeveloper/dtemanager".
 */
public abstract class DTEManager
{
  /**
   * The name the implementation is bound under.
   */
  public static final String NAME = "jdeveloper/dtemanager";

  protected DTEManager()
  {
  }

  /**
   * Returns the bound implementation, or null before the design-time engine's add-in ran.
   */
  public static DTEManager getInstance()
  {
    try
    {
      // Any failure of the naming lookup, including no binding yet, gives null, so callers must
      // check the result.
      return (DTEManager)Names.lookup(Names.newInitialContext(), NAME);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Kept for providers of the older interface. New code uses registerELContextObjectProvider.
   */
  @Deprecated
  public abstract void addContextualObjectProvider(ContextualObjectProvider contextualObjectProvider);

  @Deprecated
  public abstract void removeContextualObjectProvider(ContextualObjectProvider contextualObjectProvider);

  /**
   * A MetaClass rather than an instance, so the provider's class need not be loaded when it is
   * registered. The same holds for the other MetaClass registrations.
   */
  public abstract void registerELContextObjectProvider(MetaClass<ELContextObjectProvider> provider);

  /**
   * Replaced by registerRenderAsIncludeProvider, which takes the provider's MetaClass.
   */
  @Deprecated
  public abstract void addIncludeProvider(QualifiedName qname, IncludeProvider includeProvider);

  @Deprecated
  public abstract void removeIncludeProvider(QualifiedName qname);

  public abstract void registerRenderAsIncludeProvider(QualifiedName qname,
                                                       MetaClass<RenderAsIncludeProvider> provider);

  public abstract void registerVisualEditorPathProvider(MetaClass<VisualEditorPathProvider> provider);

  /**
   * The one-argument form leaves the provider's weight to the implementation.
   */
  public abstract void registerVisualEditorPathProvider(MetaClass<VisualEditorPathProvider> provider,
                                                        float weight);

  /**
   * Unlike the other registrations, this takes an instance, so its class is already loaded.
   */
  public abstract void registerLoadResourcesFromClassLoaderFeatureEnabler(LoadResourcesFromClassLoaderFeatureEnabler enabler);

  /**
   * Leaves an entry of the project's class path out of the design-time web application.
   */
  public abstract void suppressClassPathEntry(URL classPathEntry);

  /**
   * Hides a resource from the design-time web application, or replaces it with newResourceUrl;
   * with a dependent class name, only for lookups of resources beside that class.
   */
  public abstract void suppressResource(String resourceName, String dependentClassName,
                                        URL newResourceUrl);

  /**
   * Replaced by suppressResource(String, String, URL). Passing a replacement URL there also covers
   * replaceResource.
   */
  @Deprecated
  public abstract void suppressResource(URL baseUrl, String resourceName);

  @Deprecated
  public abstract void replaceResource(URL baseUrl, String resourceName, URL resourceToUseAsReplacement);

  /**
   * Keeps a class from being loaded in the design-time web application.
   */
  public abstract void suppressClass(String className);

  public abstract void stopWebAppAutoRestart(Project project);

  public abstract void startWebAppAutoRestart(Project project);

  public abstract void restartWebApp(Project project);
}
