package oracle.jdevimpl.webapp.design.view;

import java.net.URL;

import oracle.ide.net.URLFileSystem;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.model.producer.DerivedUrlResourceProducer;

/**
 * Instances of this class represent resources served directly by the web application.
 */
public class DesignTimeWebAppResourceProducer extends DerivedUrlResourceProducer {
    
    /** Reference to web application to which this resource is bound.
     */
    protected DesignTimeWebApp m_WebApp;
    
    /** Instantiates a new resource producer for a resource bound to given web application
     *  @param baseProducerURL the base URL from which to resolve the given resource path
     *  @param resourcePath    the resource's path relative to the given base URL
     *  @param webApp          the web application to which the resource is bound
     */
    public DesignTimeWebAppResourceProducer(URL baseProducerURL, 
                                            String resourcePath,
                                            DesignTimeWebApp webApp) {
        super(baseProducerURL, resourcePath);
        // The web app may be null, in which case only the file-system resolution is used.
        m_WebApp = webApp;
    }
    
    /** Resolves the resources's URL. This implementation searches for the resource
     *  on the web application's class path if the file system based URL
     *  from the superclass doesn't denote an existing resource. 
     *  @param baseURL the base URL from which to resolve this producer's resource path
     *  @return the resolved URL of the resource
     */
    @Override
    protected URL resolveResourceURL(URL baseURL) {
        // The file-system resolution is tried first; the class loader only serves as a fallback
        // when that result does not exist.
        URL resolvedURL = super.resolveResourceURL(baseURL);
        // check the class loader in case the first attempt didn't succeed
        if (m_WebApp != null 
            && DesignTimeEngine._mINSTANCE.getContext().
                          isLoadResourcesFromClassLoaderFeatureEnabled(m_WebApp)
            && !URLFileSystem.exists(resolvedURL)) {
            // try a second time using the class loader
            URL htmlRoot = m_WebApp.getHtmlRoot();
            // The spec is made relative to the HTML root and given a leading slash so the class
            // loader looks it up as a web-root path; for example, root/css/a.css becomes
            // "/css/a.css".
            String htmlRootRelativePath = 
                "/" + URLFileSystem.toRelativeSpec(resolvedURL, htmlRoot);
            URL possibleResource = 
                m_WebApp.getClassLoader().getResource(htmlRootRelativePath);
            // A null lookup keeps the file-system URL, so callers always get a URL even when
            // neither lookup finds the resource.
            if (possibleResource != null)
                resolvedURL = possibleResource;
        }
        return resolvedURL;
    }
}
