// Stand-in for the host IDE's JSP tag helpers (oracle.jdeveloper.jsp.utils); not the host's code.
package oracle.jdeveloper.jsp.utils;

import java.util.HashMap;
import java.util.Map;

import oracle.ide.model.Project;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdeveloper.jsp.libraries.JspLibraryUtils;

/**
 * Finds tag libraries by their name: among the project's libraries first (by name or preferred
 * prefix, case ignored), else among the standard JSTL and JSF libraries the host knows.
 */
public final class JSPTagUtils
{
    private static final Map<String, JspLibrary> s_known = new HashMap<String, JspLibrary>();

    static
    {
        known("JSTL Core", "http://java.sun.com/jsp/jstl/core", "c");
        known("JSTL Format", "http://java.sun.com/jsp/jstl/fmt", "fmt");
        known("JSTL SQL", "http://java.sun.com/jsp/jstl/sql", "sql");
        known("JSTL XML", "http://java.sun.com/jsp/jstl/xml", "x");
        known("JSTL Functions", "http://java.sun.com/jsp/jstl/functions", "fn");
        known("JSF Core", "http://java.sun.com/jsf/core", "f");
        known("JSF HTML", "http://java.sun.com/jsf/html", "h");
    }

    private JSPTagUtils()
    {
    }

    private static void known(String name, String uri, String prefix)
    {
        s_known.put(name.toLowerCase(), new JspLibrary(name, uri, "1.2", prefix));
    }

    public static JspLibrary getJspLibrary(String name, Project project)
    {
        if (name == null)
            return null;
        JspLibrary standard = s_known.get(name.toLowerCase());
        if (project != null)
        {
            for (JspLibrary lib : JspLibraryUtils.getTldLibraries(project))
            {
                if (name.equalsIgnoreCase(lib.getName()) || name.equalsIgnoreCase(lib.getPrefix())
                    || (standard != null && standard.getURI().equals(lib.getURI())))
                    return lib;
            }
        }
        return standard;
    }

    /**
     * Adds the library to the project. The project's libraries come from its web root and jars,
     * so there is nothing to record.
     */
    public static void updateProjectWithTagLibrary(JspLibrary library, Project project)
    {
    }
}
