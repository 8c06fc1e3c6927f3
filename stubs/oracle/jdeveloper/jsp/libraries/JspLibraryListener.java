// Stand-in for the host IDE's JSP tag libraries (oracle.jdeveloper.jsp.libraries); not the host's code.
package oracle.jdeveloper.jsp.libraries;

import java.util.EventListener;

/**
 * Told when a project's JSP tag libraries change.
 */
public interface JspLibraryListener extends EventListener
{
    void changed(JspLibraryChangeEvent event);
}
