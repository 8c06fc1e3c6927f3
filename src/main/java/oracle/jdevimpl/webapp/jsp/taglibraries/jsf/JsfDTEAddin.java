package oracle.jdevimpl.webapp.jsp.taglibraries.jsf;

import javax.ide.util.MetaClass;

import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.ide.Addin;
import oracle.jdeveloper.webapp.design.DTEManager;
import oracle.jdeveloper.webapp.design.view.VisualEditorPathProvider;
import oracle.jdevimpl.webapp.design.DesignTimeConfigurator;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppClassLoader;

/**
 * Wires JSF support into the design-time engine at startup and, as a registered configurator, maps
 * JSF tag namespaces to their design-time renderers for each document.
 */
public class JsfDTEAddin
  implements Addin, DesignTimeConfigurator
{
  //
  // Implements Addin interface
  //
  public void initialize()
  {
    // suppress the com.sun.faces.spi.injectionprovider services file unless disabled by system property
    if (Boolean.parseBoolean(
        System.getProperty(
          "jdev.webapp.suppress.com.sun.faces.spi.injectionprovider", "true")))
    {
      // The system property defaults to "true", so the services file is hidden unless the property
      // is set to something other than "true"; any other value, including "false", leaves it
      // visible.
      DTEManager dteManager = DTEManager.getInstance();
      dteManager.suppressResource(
        "META-INF/services/com.sun.faces.spi.injectionprovider", null, null);
    }
 
    //  Execute the FacesServlet at design time
    DesignTimeEngine designTimeEngine = DesignTimeEngine.getInstance();

    // Classes are named as strings so they are resolved later, inside the design-time web app,
    // rather than being loaded at startup.
    designTimeEngine.executeServletByClassName(
      "javax.faces.webapp.FacesServlet");
    //  Execute the listeners of the faces core tag library
    designTimeEngine.executeListenersByTagLibUri("http://java.sun.com/jsf/core");

    // The MetaClass registrations below resolve their class names through this add-in's own class
    // loader, so the named classes must be visible to it.
    ClassLoader cl = getClass().getClassLoader();

    // register a Faces implementation of the VisualEditorPathProvider
    designTimeEngine.registerVisualEditorPathProvider(
                       new MetaClass<VisualEditorPathProvider>(cl,
                       "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view.JsfVisualEditorPathProvider"));

    //  Register the JsfDesignTimeWebAppConfigurator object
    designTimeEngine.registerDesignTimeWebAppConfigurator(
      new MetaClass(cl,
        "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view.JsfDesignTimeWebAppConfigurator"));


    //  Register the FacesELContextProvider object as a dte object
    designTimeEngine.registerELContextProvider(new MetaClass(cl,
                                                             "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers.FacesELContextProvider"));

    // register the render configurator
    designTimeEngine.registerRenderConfigurator(
      new MetaClass(cl,
                    "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.JsfRenderConfigurator"));

    // execute the myfaces ExtensionsFilter at design time
    designTimeEngine.executeFilterByClassName("org.apache.myfaces.component.html.util.ExtensionsFilter");

    // register the support classes the DesignTimeWebAppClassLoader loads for the FacesActionRenderer
    DesignTimeWebAppClassLoader.registerClassToLoad(
      "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeConstants",
      "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    // Each support class is paired with FacesActionRenderer, the renderer that is registered for
    // the JSF namespaces in configure.
    DesignTimeWebAppClassLoader.registerClassToLoad(
      "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeRenderKitFactory",
      "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    DesignTimeWebAppClassLoader.registerClassToLoad(
      "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeRenderKit",
      "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    DesignTimeWebAppClassLoader.registerClassToLoad(
      "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeResponseWriter",
      "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    DesignTimeWebAppClassLoader.registerClassToLoad(
      "oracle.jdevimpl.webapp.design.support.jsf.DesignTimeServiceProviderRenderKit",
      "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    DesignTimeWebAppClassLoader.registerClassToLoad(
      "oracle.jdevimpl.webapp.design.support.jsf.FacesUtils",
      "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    DesignTimeWebAppClassLoader.registerClassToLoad(
      "oracle.jdevimpl.webapp.design.support.jsf.FallbackManagedBeanELResolver",
      "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    DesignTimeWebAppClassLoader.registerClassToLoad(
      "oracle.jdevimpl.webapp.design.support.jsf.VariableResolverAdapter",
      "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    // These two utility classes are registered by name alone, without a renderer to pair them
    // with.
    DesignTimeWebAppClassLoader.registerClassToLoad(
      "oracle.jdevimpl.webapp.design.renderer.utils.DesignTimeFacesMarkerUtils");
    DesignTimeWebAppClassLoader.registerClassToLoad(
      "oracle.jdevimpl.webapp.design.renderer.utils.DesignTimeNodeUtils");

    // Register this class as a configurator
    designTimeEngine.registerConfigurator(getClass()); 
  }

  //
  // Implements oracle.jdevimpl.webapp.design.DesignTimeConfigurator interface
  //
  public void configure(DesignTimeDocumentContext docContext)
  {
    // register the design time renderers with the document context
    //  Wildcard renderer for all tags in faces core and html namespace, including shipped .tld taglibs
    docContext.addRenderer("http://java.sun.com/jsf/html",
                           "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    // Namespace-wide registrations act as wildcards; the element-specific keys added below cover
    // individual core tags such as loadBundle, facet and attribute.
    docContext.addRenderer("http://java.sun.com/jsf/core",
                           "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    docContext.addRenderer("http://java.sun.com/jsf/demo/components",
                           "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    //  Wildcard .tld renderer for the demo taglibs
    docContext.addRenderer("/WEB-INF/cardemo.tld",
                           "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");
    // Taglibs addressed by a .tld path rather than a URI are registered by that path string.
    docContext.addRenderer("/WEB-INF/carstore.tld",
                           "oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer");

        // register a LoadBundleActionRenderer with facesCore:loadBundle
        docContext.addRenderer(ImmutableXmlKey.createElementKey("http://java.sun.com/jsf/core","loadBundle"),
                               "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers.LoadBundleActionRenderer");
        
        // register a FacetActionRenderer to handle f:facet tags
        docContext.addRenderer(ImmutableXmlKey.createElementKey("http://java.sun.com/jsf/core","facet"),
                               "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers.FacetActionRenderer");
        
        // register a AttributeActionRenderer to handle f:attribute tags
        docContext.addRenderer(ImmutableXmlKey.createElementKey("http://java.sun.com/jsf/core","attribute"),
                               "oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers.AttributeActionRenderer");
  }
}
