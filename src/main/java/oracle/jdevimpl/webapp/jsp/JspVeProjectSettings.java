package oracle.jdevimpl.webapp.jsp;

import java.util.Collections;
import java.util.List;

import oracle.ide.model.Project;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.HashStructureAdapter;
import oracle.javatools.data.ListStructure;
import oracle.javatools.data.PropertyStorage;

/**
 * JspVeProjectSettings is a client to store information in the
 * the correspoing JSP Visual Editor project settings section.
 * 
 * This settings may contain information, that represents 
 * customer's settings for web application.
 * 
 * The information is stored in the corresponding
 * <code>PropertyStorage</code>implementation.
 * 
 * This class is not supposed to be instantiated directly;
 * instead use static method <code>getInstance()</code>
 * to obtain an instance.
 */
public class JspVeProjectSettings extends HashStructureAdapter {

    
    /**
     * Each key names its own list in the project's hash structure; the selected and unselected
     * listener lists are kept separately, so one name may appear in both.
     */
    public static final String FILTERS = "filters";
    public static final String SERVLETS = "servlets";
    public static final String SERVLET_LISTENERS = "servlet_listeners";
    
    public static final String SERVLET_LISTENERS_UNSELECTED  = "servlet_listeners_unselected";

    /**
     * Key used to store/retrieve JspVeProjectSettings instance from project.
     */
    public static final String DATA_KEY = JspVeProjectSettings.class.getName();
  
    /**
     * Instantiates with the given HashStructure
     */
    private JspVeProjectSettings(HashStructure hash) {
        super(hash);
    }
    
    /**
     * Returns an adapter instance for
     * the given <code>PropertyStorage</code>.
     * @param project the <code>PropertyStorage</code> in which data 
     * is to be stored
     */
    public static JspVeProjectSettings getInstance(PropertyStorage project) {
        // Wraps the shared hash found or created under DATA_KEY, so every instance for one project
        // reads and writes the same lists.
        return new JspVeProjectSettings(findOrCreate(project, DATA_KEY));
    }

    /**
     * Returns an adapter instance for
     * the given <code>Project</code>.
     * @param project the <code>Project</code> in which data 
     * is to be stored
     */
    public static JspVeProjectSettings getInstance(Project project) {      
      return getInstance((PropertyStorage)project);
    }
    
    
    
    // Filters.
    
    
    /**
     * Returns a list of filter class names, in String format.
     * The list may be empty.
     */
    public List getFilters() {
        // Nothing is created on read; a missing list comes back as the shared immutable empty
        // list, so callers must not add to the result.
        List filters =  _hash.getAsList(FILTERS);
        return filters != null ? filters : Collections.EMPTY_LIST;
    }

    /**
     * Adds a filter to the project.
     * @param filter The filter class name.
     */
    public void addFilter(String filter) {
        // Adding is idempotent: a name already in the list is not added twice, so each list holds
        // distinct names in insertion order.
        ListStructure filters =  _hash.getOrCreateListStructure(FILTERS);
        if (!filters.contains(filter)) {
            filters.add(filter);
        }
    }

    /**
     * Removes a filter from the project.
     * @param filter The filter class name.
     */
    public void removeFilter(String filter) {
        // getOrCreateListStructure creates the list if absent, so removing from a project with no
        // filters still leaves an empty list behind; the null check never fails here.
        ListStructure filters =  _hash.getOrCreateListStructure(FILTERS);
        if (filters != null) {
            filters.remove(filter);
        }
    }

    /**
     * Determines whether a filter is enabled for Custom Tag Execute (i.e. in
     * JSP VE). If true, then the filter specified by <tt>filterName</tt> will
     * be executed when producing JSP page output via Custom Tag Execute.
     * @param filterName A filter's class name.
     */
    public boolean checkExecuteFilter(String filterName) {
        // A filter runs in Custom Tag Execute only while its class name is in the stored list; an
        // empty or missing list enables none.
        return getFilters().contains(filterName);
    }

    // Servlets.
 
    public List getServlets() {
        List servlets =  _hash.getAsList(SERVLETS);
        return servlets != null ? servlets : Collections.EMPTY_LIST;
    }

    /**
     * Same duplicate rule as filters: a servlet name already listed is ignored.
     */
    public void addServlet(String servlet) {
        ListStructure servlets =  _hash.getOrCreateListStructure(SERVLETS);
        if (!servlets.contains(servlet)) {
            servlets.add(servlet);
        }
    }

    /**
     * Creates an empty servlets list if none exists before removing.
     */
    public void removeServlet(String servlet) {
        ListStructure servlets =  _hash.getOrCreateListStructure(SERVLETS);
        if (servlets != null) {
            servlets.remove(servlet);
        }
    }

    public boolean checkExecuteServlet(String servletName) {
        return getServlets().contains(servletName);
    }

    //Servlet Listerners 
    
    public List getServletListeners() {
      List servletListners =  _hash.getAsList(SERVLET_LISTENERS);
        return servletListners != null ? servletListners : Collections.EMPTY_LIST;
    }

    /**
     * A listener added here is not removed from the unselected list; callers keep the two lists
     * consistent.
     */
    public void addServletListener(String servletListner) {
        ListStructure servletListners =  _hash.getOrCreateListStructure(SERVLET_LISTENERS);
        if (!servletListners.contains(servletListner)) {
            servletListners.add(servletListner);
        }
    }

    public void removeServletListener(String servletListner) {
        ListStructure servletListners =  _hash.getOrCreateListStructure(SERVLET_LISTENERS);
        if (servletListners != null) {
           servletListners.remove(servletListner);
        }
    }
    
    //Servlet Listerners (UnSelected) 
    
    public List getServletListenersUnSelected() {
      List servletListnersUnSelected =  _hash.getAsList(SERVLET_LISTENERS_UNSELECTED);
        return servletListnersUnSelected != null ? servletListnersUnSelected : Collections.EMPTY_LIST;
    }

    public void addServletListenerUnSelected(String servletListner) {
        ListStructure servletListnersUnSelected =  _hash.getOrCreateListStructure(SERVLET_LISTENERS_UNSELECTED);
        if (!servletListnersUnSelected.contains(servletListner)) {
            servletListnersUnSelected.add(servletListner);
        }
    }

    /**
     * Creates an empty unselected list if none exists before removing.
     */
    public void removeServletListenerUnSelected(String servletListner) {
        ListStructure servletListnersUnSelected =  _hash.getOrCreateListStructure(SERVLET_LISTENERS_UNSELECTED); 
        if (servletListnersUnSelected != null) {
          servletListnersUnSelected.remove(servletListner);
        }
    }

    public boolean checkExecuteServletListener(String servletListnerName) {
        return getServletListeners().contains(servletListnerName);
    }
    
    /**
     * Checks only the unselected list, so this and checkExecuteServletListener can both be true or
     * both false for one name.
     */
    public boolean checkDoNotExecuteServletListener(String servletListnerName) {
        return getServletListenersUnSelected().contains(servletListnerName);
    }    
}
