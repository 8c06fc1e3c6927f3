/*
 * Maps a file under a project's HTML root to the path the visual editor requests through a
 * servlet, using the URL pattern the project's design-time web app reports for the servlet class a
 * subclass names. The result is null when the file has no relative spec, the servlet has no
 * pattern, or the pattern does not fit the extension or path-prefix form.
 */
package oracle.jdevimpl.webapp.design.view;

import java.net.URL;

import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.webapp.design.view.VisualEditorPathProvider;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;

abstract public class ServletVisualEditorPathProvider extends VisualEditorPathProvider
{

    /**
     * @see VisualEditorPathProvider#getVisualEditorPath(Context)
     */ 
    final public String getVisualEditorPath(Context resourceContext)
    {        
        String relativeSpec = getRelativeSpec(resourceContext);
        
        if(relativeSpec == null)
            return null;
        
        String servletClassName = getServletClassName();
        String urlPattern = getServletUrlPattern(resourceContext, servletClassName);
        
        if(urlPattern == null)
            return null;
        
        // Extension mapping swaps the file's extension, so "pages/a.jsp" with "*.faces" gives
        // "pages/a.faces"; a spec with no dot falls through to the prefix check.
        if(urlPattern.startsWith("*."))
        {
            int index = relativeSpec.lastIndexOf('.');
            
            if(index != -1)
            {
                return relativeSpec.substring(0, index) + urlPattern.substring(1);
            }
        }
        
        if(urlPattern.endsWith("*"))
        {
            int startIndex = 0;
            if(urlPattern.charAt(0) == '/')
                startIndex = 1;
                
            return urlPattern.substring(startIndex, urlPattern.length() - 1) + relativeSpec;
        }
        
        return null;
    }
    
    protected String getRelativeSpec(Context context) 
    {
        URL nodeURL = context.getNode().getURL();
        Project project = context.getProject();
        // The spec is relative to the HTML root directory from the project's J2EE settings.
        return URLFileSystem.toRelativeSpec( nodeURL, J2eeSettings.getInstance( project ).getHtmlRootDirectory() );
    }
    
    
    abstract protected String getServletClassName();

    private String getServletUrlPattern(Context context, String servletClassName)
    {        
        Project project = context.getProject();
        DesignTimeWebApp designTimeWebApp = DesignTimeUtil.getDesignTimeWebApp(project);
        return designTimeWebApp.getServletUrlPattern(servletClassName);
    }

}
