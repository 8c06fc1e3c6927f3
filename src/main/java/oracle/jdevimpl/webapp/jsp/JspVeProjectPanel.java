/*
 * Builds a project settings page with three shuttles that let the user sort the web application's
 * filters, servlets and servlet listeners into a do-not-execute list and an execute list for the
 * design-time engine. On first entry for a non-default project, initPanel resolves the project and
 * its stored JspVeProjectSettings and calls populate. populate fills the lists from those saved
 * settings, then checks the deployment descriptor's entries and tag-library listeners against the
 * DesignTimeEngine's ignore and execute rules, and writes any forced choice back into the
 * settings. The name-to-class maps it fills are shared with every JspVeListPicker. Afterwards,
 * shuttleAdapter turns each user move into adds and removes on the project's settings, keyed by
 * the same category strings the pickers receive.
 */
package oracle.jdevimpl.webapp.jsp;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

import oracle.bali.ewt.shuttle.ListPicker;
import oracle.bali.ewt.shuttle.Shuttle;
import oracle.bali.ewt.shuttle.ShuttleEvent;
import oracle.bali.ewt.shuttle.ShuttleListener;
import oracle.ide.controls.JWrappedLabel;
import oracle.ide.model.Project;
import oracle.ide.model.panels.ProjectSettingsTraversablePanel;
import oracle.ide.panels.TraversableContext;
import oracle.ide.panels.TraversalException;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.data.PropertyStorage;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdeveloper.jsp.libraries.JspLibraryUtils;
import oracle.jdeveloper.xml.j2ee.war.Filter;
import oracle.jdeveloper.xml.j2ee.war.Listener;
import oracle.jdeveloper.xml.j2ee.war.Servlet;
import oracle.jdeveloper.xml.j2ee.war.WebApp;
import oracle.jdeveloper.xml.j2ee.war.WebAppNode;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.jsp.metadata.JspProjectMetadataRegistry;
import oracle.jdevimpl.webapp.jsp.metadata.JspProjectMetadataResolver;

public class JspVeProjectPanel extends ProjectSettingsTraversablePanel
{    
    /**
     * Holds the settings class's key, the same value getDataKey returns.
     */
    public static final String JSPVE_DATA_KEY =
        JspVeProjectSettings.DATA_KEY;
    /**
     * Six list models, one per list: each category has a do-not-execute model on the shuttle's
     * from side and an execute model on its to side.
     */
    private final DefaultListModel _donotExecuteFiltersModel =
        new DefaultListModel();
    private final DefaultListModel _executeFiltersModel =
        new DefaultListModel();
    private final DefaultListModel _donotExecuteServletsModel =
        new DefaultListModel();
    private final DefaultListModel _executeServletsModel = 
        new DefaultListModel();
    private final DefaultListModel _donotExecuteServletListenersModel =
        new DefaultListModel();
    private final DefaultListModel _executeServletListenersModel =
        new DefaultListModel();
    private final GridBagLayout _layout =
        new GridBagLayout();
    private final JLabel _donotExecuteFiltersLabel =
        new JLabel();
    private final JList _donotExecuteFiltersList =
        new JList();
    private final JLabel _executeFiltersLabel =
        new JLabel();
    private final JList _executeFiltersList =
        new JList();
    private final JLabel _donotExecuteServletsLabel =
        new JLabel();
    private final JList _donotExecuteServletsList =
        new JList();
    private final JLabel _executeServletsLabel =
        new JLabel();
    private final JList _executeServletsList =
        new JList();
    private final JLabel _donotExecuteServletListenersLabel =
        new JLabel();
    private final JList _donotExecuteServletListenersList =
        new JList();
    private final JLabel _executeServletListenersLabel =
        new JLabel();
    private final JList _executeServletListenersList =
        new JList();
    /**
     * One shuttle per category; each pairs a do-not-execute picker with an execute picker.
     */
    private final Shuttle _filtersShuttle =
        new Shuttle();
    private final Shuttle _servletsShuttle =
        new Shuttle();
    private final Shuttle _servletListenersShuttle =
        new Shuttle();
    /**
     * Filter name to filter class, filled by populate from the deployment descriptor and handed to
     * every picker below.
     */
    private final HashMap _filters =
        new HashMap();
    private final HashMap _servlets =
        new HashMap();
    private final HashMap _servletListeners =
        new HashMap();
    /**
     * Listener name to class for tag-library listeners whose library URI has an engine rule either
     * way; populate fills it and every picker receives it.
     */
    private final HashMap _tagLibListenersDisable =
        new HashMap();
    /**
     * Each picker gets its own list, the category string that matches its shuttle's adapter, and
     * the same four shared maps, so entries populate adds later are visible to all of them.
     */
    private final ListPicker _donotExecuteFiltersPicker =
        new JspVeListPicker(
            _donotExecuteFiltersList,
            "filters",
            _filters,
            _servlets,
            _servletListeners,
            _tagLibListenersDisable);
    private final ListPicker _executeFiltersPicker =
        new JspVeListPicker(_executeFiltersList, "filters", 
                            _filters, _servlets, _servletListeners, 
                            _tagLibListenersDisable);
    private final ListPicker _donotExecuteServletsPicker =
        new JspVeListPicker(_donotExecuteServletsList, "servlets", 
                            _filters, _servlets, _servletListeners, 
                            _tagLibListenersDisable);
    private final ListPicker _executeServletsPicker =
        new JspVeListPicker(_executeServletsList, "servlets",
                            _filters, _servlets, _servletListeners, 
                            _tagLibListenersDisable);
    private final ListPicker _donotExecuteServletListenersPicker =
        new JspVeListPicker(_donotExecuteServletListenersList,
                            "servlet_listeners", _filters, _servlets, 
                            _servletListeners, _tagLibListenersDisable);
    private final ListPicker _executeServletListenersPicker =
        new JspVeListPicker(_executeServletListenersList,
                            "servlet_listeners", _filters, _servlets,
                            _servletListeners, _tagLibListenersDisable);

    /**
     * Stays null until initPanel runs, and doubles as the already-initialized flag checked on
     * panel entry; shuttleAdapter reads it to look up the settings it edits.
     */
    private Project _project;
    
    /**
     * Always empty; the panel declares no individual property keys.
     */
    private static final String[] PROPERTY_KEYS = {};

    /**
     * Constructs a JspVeProjectPanel.
     */
    public JspVeProjectPanel()
    {
        // One shared button count is applied to all three shuttles so their button columns match.
        int buttonsShown = 5;
        _filtersShuttle.setButtonsShown(buttonsShown);
        _servletsShuttle.setButtonsShown(buttonsShown);
        _servletListenersShuttle.setButtonsShown(buttonsShown);
        // Each shuttle gets its own adapter whose category string matches the one given to that
        // shuttle's pickers; the adapter uses the string to choose which settings list a move
        // updates.
        _filtersShuttle.addShuttleListener(new shuttleAdapter("filters"));
        _servletsShuttle.addShuttleListener(new shuttleAdapter("servlets"));
        _servletListenersShuttle.addShuttleListener(
            new shuttleAdapter("servlet_listeners"));
        // Every list is limited to one selected entry at a time.
        _donotExecuteFiltersList.setModel(_donotExecuteFiltersModel);
        _donotExecuteFiltersList.setSelectionMode(
            DefaultListSelectionModel.SINGLE_SELECTION);
        // Sorting is set on each picker, so both sides of every shuttle show names in sorted order
        // regardless of the order in which populate adds them.
        _donotExecuteFiltersPicker.setItemsSorted(true);
        _donotExecuteServletsList.setModel(_donotExecuteServletsModel);
        _donotExecuteServletsList.setSelectionMode(
            DefaultListSelectionModel.SINGLE_SELECTION);
        _donotExecuteServletsPicker.setItemsSorted(true);
        _donotExecuteServletListenersList.setModel(
            _donotExecuteServletListenersModel);
        _donotExecuteServletListenersList.setSelectionMode(
            DefaultListSelectionModel.SINGLE_SELECTION);
        _donotExecuteServletListenersPicker.setItemsSorted(true);
        _executeFiltersList.setModel(_executeFiltersModel);
        _executeFiltersList.setSelectionMode(
            DefaultListSelectionModel.SINGLE_SELECTION);
        _executeFiltersPicker.setItemsSorted(true);
        _executeServletsList.setModel(_executeServletsModel);
        _executeServletsList.setSelectionMode(
            DefaultListSelectionModel.SINGLE_SELECTION);
        _executeServletsPicker.setItemsSorted(true);
        _executeServletListenersList.setModel(_executeServletListenersModel 
                                              );
        _executeServletListenersList.setSelectionMode(
            DefaultListSelectionModel.SINGLE_SELECTION);
        _executeServletListenersPicker.setItemsSorted(true);
        // Each header label is bound to its list through ResourceUtils, with text taken from
        // VisualArb resource strings; the do-not-execute labels head the from side and the execute
        // labels head the to side.
        ResourceUtils.resLabel(_donotExecuteFiltersLabel, 
                               _donotExecuteFiltersList, 
                               VisualArb.getString(89)
                              );
        ResourceUtils.resLabel(_executeFiltersLabel, 
                               _executeFiltersList, 
                               VisualArb.getString(90));
        ResourceUtils.resLabel(_donotExecuteServletsLabel,
                               _donotExecuteServletsList,
                               VisualArb.getString(91)
                              );
        ResourceUtils.resLabel(_executeServletsLabel,
                               _executeServletsList,
                               VisualArb.getString(92));
        ResourceUtils.resLabel(_donotExecuteServletListenersLabel,
                               _donotExecuteServletListenersList,
                               VisualArb.getString(93)
                              );
        ResourceUtils.resLabel(_executeServletListenersLabel,
                               _executeServletListenersList,
                               VisualArb.getString(94));
        // A 2-pixel bottom gap separates every header label from the list beneath it.
        Border headerLabelBorder = BorderFactory.createEmptyBorder(0, 0, 2, 0);
        _donotExecuteFiltersLabel.setBorder(headerLabelBorder);
        _executeFiltersLabel.setBorder(headerLabelBorder);
        _donotExecuteServletsLabel.setBorder(headerLabelBorder);
        _executeServletsLabel.setBorder(headerLabelBorder);
        _donotExecuteServletListenersLabel.setBorder(headerLabelBorder);
        _executeServletListenersLabel.setBorder(headerLabelBorder);
        // The do-not-execute picker is always the from side and the execute picker the to side.
        // shuttleAdapter adds moved items to the execute settings and removes removed items from
        // them, which matches this wiring.
        _filtersShuttle.add(_donotExecuteFiltersLabel, "FromHeader");
        _filtersShuttle.setFromPicker(_donotExecuteFiltersPicker);
        _filtersShuttle.add(_executeFiltersLabel, "ToHeader");
        _filtersShuttle.setToPicker(_executeFiltersPicker);
        _servletsShuttle.add(_donotExecuteServletsLabel, "FromHeader");
        _servletsShuttle.setFromPicker(_donotExecuteServletsPicker);
        _servletsShuttle.add(_executeServletsLabel, "ToHeader");
        _servletsShuttle.setToPicker(_executeServletsPicker);
        _servletListenersShuttle.add(_donotExecuteServletListenersLabel,
                                     "FromHeader"
                                    );
        _servletListenersShuttle.setFromPicker(
            _donotExecuteServletListenersPicker
                                              );
        _servletListenersShuttle.add(_executeServletListenersLabel,
                                     "ToHeader"
                                    );
        _servletListenersShuttle.setToPicker(_executeServletListenersPicker);
        // Single-column grid: the prompt sits in row 0, then the filters, servlets and listeners
        // shuttles in rows 1 to 3.
        setLayout(_layout);
        JWrappedLabel lblPrompt = 
            new JWrappedLabel(VisualArb.getString(88));
        // A weight y of 0 keeps the prompt at its preferred height, and the 10-pixel bottom inset
        // separates it from the first shuttle.
        add(lblPrompt, 
            new GridBagConstraints(
                0, 0, 1, 1, 1.0, 0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 10, 0), 0, 0)
           );
        // Each shuttle has weight y 0.8 and fills both ways, so spare height is split equally: 0.8
        // of a 2.4 total, a third each.
        add(_filtersShuttle, 
            new GridBagConstraints(
            0, 1, 1, 1, 1.0, 0.8, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
           );
        add(_servletsShuttle, 
            new GridBagConstraints(
            0, 2, 1, 1, 1.0, 0.8, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
           );
        add(_servletListenersShuttle, 
            new GridBagConstraints(
            0, 3, 1, 1, 1.0, 0.8, GridBagConstraints.WEST,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0)
           );
    }
    
    /**
     * Overridden to perform initialization activity for this panel.
     *
     * @param tc
     */
    public void onProjectPanelEntry(TraversableContext tc)
    {
        // The default project gets only its own help topic; populate is never called for it, so
        // its lists stay empty.
        if (!isDefaultProject(tc))
        {
            setHelpID("f1_jspveprojectsettings_html");
            // Because _project serves as the initialized flag, coming back to this panel keeps the
            // user's current list contents instead of rebuilding them from settings.
            if (_project == null)
            {
                initPanel(tc);
            }
        }
        else
        {
            setHelpID("f1_jspveprojectsettingsdpp_html");
        }
    }
    
    /**
     * Overriden to allow verification of panel's settings before control
     * leaves this panel. A TraversalException can be thrown to prevent
     * control from leaving the panel.
     * 
     * @param traversableContext
     * @throws TraversalException
     */
    public void onExit(TraversableContext traversableContext)
        throws TraversalException
    {
    }
    
    /**
     * @return DataKey used to make an entry in the TraverableContext
     * for this panel, so other panels can find it.
     */
    public String getDataKey()
    {
        // Returns the settings class's key, the same value exposed as JSPVE_DATA_KEY.
        return JspVeProjectSettings.DATA_KEY;
    }
    
    /**
     * @return Array of keys that represent the various properties kept in
     * the PropertyMap for this panel. If an empty list is returned, the panel
     * should always make such an entry in the TraversableContext.
     */
    public String[] getPropertyKeys()
    {
        // Returns the empty PROPERTY_KEYS array for every call.
        return PROPERTY_KEYS;
    }
    
    /**
     * Records the project that the shuttle listeners later use, loads the JspVeProjectSettings
     * held in the context's property data, and fills all six lists from it through populate.
     */
    private void initPanel(TraversableContext tc)
    {
        _project = getProject(tc);
        PropertyStorage propertyData = getPropertyData(tc);
        JspVeProjectSettings settings = 
            JspVeProjectSettings.getInstance(propertyData);
        populate(settings);
    }
    
    /**
     * Rebuilds all six list models from the saved settings, the project's deployment descriptor
     * and its tag libraries. Engine rules override saved choices: an ignore rule forces an entry
     * into do-not-execute, an execute rule forces it into execute, and the settings object is
     * edited to agree. Entries with no rule keep their saved side. New ones default to
     * do-not-execute for descriptor entries and to execute for tag-library listeners. Any
     * Throwable ends the pass quietly and leaves whatever was filled up to that point.
     */
    private void populate(JspVeProjectSettings settings)
    {
        // Clearing first means every call starts from empty lists instead of appending to earlier
        // contents.
        _donotExecuteFiltersModel.clear();
        _donotExecuteServletsModel.clear();
        _donotExecuteServletListenersModel.clear();
        _executeFiltersModel.clear();
        _executeServletsModel.clear();
        _executeServletListenersModel.clear();
        // if properties exist, may need to add them to one of 
        // the columns.
        List filters = settings.getFilters();
        List servlets = settings.getServlets();
        List servletListeners = settings.getServletListeners();
        List servletListenersUnSelected =
            settings.getServletListenersUnSelected();
        // Saved execute choices go into the execute lists first; the contains check drops any
        // duplicate names in the stored lists.
        for(Iterator i = filters.iterator(); i.hasNext(); )
        {
            String name = (String)(i.next());            
            if (!_executeFiltersModel.contains(name))
            {
                _executeFiltersModel.addElement(name);
            }
        }
        for(Iterator i = servlets.iterator(); i.hasNext(); )
        {
            String name = (String)(i.next()); 
            if (!_executeServletsModel.contains(name))
            {
                _executeServletsModel.addElement(name);
            }
        }
        for(Iterator i = servletListeners.iterator(); i.hasNext(); ) 
        {
            String name = (String)(i.next());   
            if (!_executeServletListenersModel.contains(name))
            {
                _executeServletListenersModel.addElement(name);
            }
        }
        // Listeners are the only category whose unselected names are also stored, so they seed the
        // do-not-execute listeners list. Filters and servlets reach their do-not-execute lists
        // only through the descriptor pass below.
        for(Iterator i = servletListenersUnSelected.iterator(); i.hasNext(); ) 
        {
            String name = (String)(i.next());      
            if (!_donotExecuteServletListenersModel.contains(name))
            {
                _donotExecuteServletListenersModel.addElement(name);
            }
        }
        // The engine answers the ignore and execute rules, by name, by class or by library URI,
        // that are consulted for every entry below.
        DesignTimeEngine dte = DesignTimeEngine.getInstance();        
        try
        {
            // A project with no descriptor node skips both the descriptor pass and the tag-library
            // pass, so the lists show only the saved choices.
            WebAppNode node = WebAppNode.findInElement(_project);
            if (node != null)
            {
                try
                {
                    // The descriptor's text buffer stays write-locked while its filters, servlets
                    // and listeners are read; the finally block below releases it even when
                    // reading throws.
                    node.acquireTextBuffer().writeLock();
                    WebApp webApp = node.getWebApp();
                    if (webApp != null)
                    {
                        // For each filter the name-to-class pair is recorded for the pickers, and
                        // then a three-way check runs in a fixed order. Ignore rules are tested
                        // first, so a filter matched by both an ignore rule and an execute rule
                        // ends up in do-not-execute.
                        for(Iterator i = webApp.getFilters().iterator(); 
                            i.hasNext(); )
                        {
                            Filter filter = (Filter)(i.next());
                            String filterName = filter.getFilterName();
                            String filterClassName = filter.getFilterClass();
                            _filters.put(filterName, filterClassName);
                            // Ignored by name or class: the filter moves to do-not-execute and is
                            // dropped from the saved execute choices, even if the user had chosen
                            // it. Example: a filter 'auth' saved as executed whose class the
                            // engine ignores ends in do-not-execute, and the settings no longer
                            // list it.
                            if (dte.filterByNameIgnored(filterName) ||
                                dte.filterByClassNameIgnored(filterClassName))
                            {
                                if (!_donotExecuteFiltersModel.contains(
                                    filterName))
                                {
                                    _donotExecuteFiltersModel.addElement(
                                        filterName);
                                }
                                // Removing it from execute as well keeps each name on one side
                                // only, since the saved-settings seed may already have placed it
                                // there.
                                if (_executeFiltersModel.contains(filterName))
                                {
                                    _executeFiltersModel.removeElement(
                                        filterName);
                                }
                                if (settings.checkExecuteFilter(filterName))
                                {
                                    settings.removeFilter(filterName);    
                                }
                            }
                            else if 
                            (dte.filterByNameExecuted(filterName) ||
                                dte.filterByClassNameExecuted(filterClassName))
                            {
                                // Executed by rule: the mirror case, which forces the filter into
                                // the execute list and into the saved choices.
                                if (!_executeFiltersModel.contains(filterName))
                                {
                                    _executeFiltersModel.addElement(filterName);
                                }
                                if (_donotExecuteFiltersModel.contains(
                                    filterName))
                                {
                                    _donotExecuteFiltersModel.removeElement(
                                        filterName);
                                }
                                if (!settings.checkExecuteFilter(filterName))
                                {
                                    settings.addFilter(filterName);    
                                }
                            }                             
                            else
                            {
                                // No rule: a filter already placed from saved settings stays where
                                // it is. Only a filter on neither list is added, to
                                // do-not-execute, and the settings are left unchanged, so a filter
                                // not seen before defaults to not executing.
                                if (!_donotExecuteFiltersModel.contains(
                                    filterName) && 
                                    !_executeFiltersModel.contains(filterName))
                                {
                                    _donotExecuteFiltersModel.addElement(
                                        filterName);
                                }
                            }    
                        }
                        // Servlets follow the same ignore-first, execute-second,
                        // otherwise-keep-or-default order as filters, keyed by servlet name and
                        // servlet class.
                        for(Iterator i = webApp.getServlets().iterator();
                            i.hasNext(); )
                        {
                            Servlet servlet = (Servlet)(i.next());
                            String servletName = servlet.getServletName();
                            String servletClassName = servlet.getServletClass();
                            _servlets.put(servletName, servletClassName);
                            if (dte.servletByNameIgnored(servletName) ||
                                dte.servletByClassNameIgnored(
                                 servletClassName))
                            {
                                if (!_donotExecuteServletsModel.contains(
                                    servletName))
                                {
                                    _donotExecuteServletsModel.addElement(
                                        servletName);
                                }
                                if (_executeServletsModel.contains(servletName))
                                {
                                    _executeServletsModel.removeElement(
                                        servletName);
                                }
                                // A forced ignore also removes a saved execute choice, so the
                                // stored settings match the list the user sees.
                                if (settings.checkExecuteServlet(servletName))
                                {
                                    settings.removeServlet(servletName);    
                                }
                            }
                            else if(dte.servletByNameExecuted(servletName) ||
                                    dte.servletByClassNameExecuted(
                                     servletClassName))
                            {
                                if (!_executeServletsModel.contains(
                                    servletName))
                                {
                                    _executeServletsModel.addElement(
                                        servletName);
                                }
                                if (_donotExecuteServletsModel.contains(
                                    servletName))
                                {
                                    _donotExecuteServletsModel.removeElement(
                                        servletName);
                                }
                                
                                // A forced execute is added to the saved choices only when it is
                                // missing, which avoids a duplicate entry.
                                if (!settings.checkExecuteServlet(servletName))
                                {
                                    settings.addServlet(servletName);    
                                }
                            }                            
                            else
                            {
                                if (!_donotExecuteServletsModel.contains(
                                    servletName) &&
                                    !_executeServletsModel.contains(servletName
                                                                   ))
                                {
                                    _donotExecuteServletsModel.addElement(
                                        servletName);
                                }
                            }
                        }
                        for(Iterator i = webApp.getListeners().iterator();
                            i.hasNext();)
                        {
                            Listener listener = (Listener)(i.next());
                            String servletListenerName = 
                                listener.getDisplayName();
                            String servletListenerClassName = 
                                listener.getListenerClass();
                            // With no display name, the class name becomes the list entry and the
                            // map key; for example, a listener with only class a.B shows as 'a.B'.
                            if (servletListenerName == null)
                            {
                                servletListenerName = servletListenerClassName;
                            }
                            _servletListeners.put(
                                servletListenerName,
                                servletListenerClassName);
                            // Descriptor listeners are checked against class-name rules only; no
                            // per-name rule applies to them.
                            if (dte.listenerByClassNameIgnored(
                                servletListenerClassName))
                            {                                
                                if (!_donotExecuteServletListenersModel.
                                    contains(servletListenerName))
                                {
                                    _donotExecuteServletListenersModel.
                                        addElement(servletListenerName);
                                }
                                if (_executeServletListenersModel.contains(
                                    servletListenerName))
                                {
                                    _executeServletListenersModel.removeElement(
                                        servletListenerName);
                                }
                                // When a forced ignore overrides a saved execute choice, the name
                                // is also recorded as unselected, so the listener is stored on the
                                // same side it is shown.
                                if (settings.checkExecuteServletListener(
                                    servletListenerName))
                                {
                                    settings.removeServletListener(
                                        servletListenerName);
                                    settings.addServletListenerUnSelected(
                                        servletListenerName);
                                }
                            }
                            else if (dte.listenerByClassNameExecuted(
                                     servletListenerClassName))
                            {
                                 // A forced execute also clears any saved unselected mark, so the
                                 // listener is stored as executed only.
                                 if (!_executeServletListenersModel.contains(
                                     servletListenerName))
                                 {
                                     _executeServletListenersModel.addElement(
                                         servletListenerName);
                                 }
                                 if (_donotExecuteServletListenersModel.
                                     contains(servletListenerName))
                                 {
                                     _donotExecuteServletListenersModel.
                                         removeElement(servletListenerName);
                                 }
                                 if (!settings.checkExecuteServletListener(
                                     servletListenerName))
                                 {
                                     settings.addServletListener(
                                         servletListenerName);
                                     settings.removeServletListenerUnSelected(
                                         servletListenerName);   
                                 }
                             }
                             else
                             {
                                 // Unlike filters and servlets, a new listener with no rule is
                                 // also written to the settings as unselected and removed from the
                                 // execute set, so its default side is saved.
                                 if (!_donotExecuteServletListenersModel.
                                     contains(servletListenerName) &&
                                     !_executeServletListenersModel.
                                      contains(servletListenerName))
                                 {
                                     _donotExecuteServletListenersModel.
                                        addElement(servletListenerName);
                                     settings.addServletListenerUnSelected(
                                         servletListenerName);
                                     settings.removeServletListener(
                                         servletListenerName);
                                 }
                             }                            
                        }
                    }
                }
                finally
                {
                    // The buffer is released before the tag-library pass, which reads project
                    // metadata rather than the descriptor.
                    node.acquireTextBuffer().writeUnlock();
                }
                // Tag-library listeners come from the project's metadata resolver, as one list per
                // TLD library URI.
                JspProjectMetadataResolver jspProjectMetadata=
                    JspProjectMetadataRegistry.getRegistry().
                        getJspProjectMetadataResolver(_project);
                String listenersTagLibUri;
                List listenersList;
                String servletListenerName;
                String servletListenerClassName;
                Iterator listenersIter;
                List<JspLibrary> tldLibraries =
                    JspLibraryUtils.getTldLibraries(_project);
                // Each listener class declared by a library is keyed by its class name. A
                // descriptor listener of the same class with no display name therefore shares its
                // map entry and list entry.
                for (JspLibrary lib : tldLibraries)
                {
                    listenersTagLibUri = lib.getURI();
                    
                    listenersList = 
                        jspProjectMetadata.getJspTagLibraryListeners(
                            listenersTagLibUri);
                                       
                    for (listenersIter = listenersList.iterator(); 
                        listenersIter.hasNext();)
                    {
                        // Entries in the metadata listener list are used as class-name strings.
                        servletListenerClassName = (String)listenersIter.next();
                        servletListenerName = servletListenerClassName;
                        _servletListeners.put(
                            servletListenerName,
                            servletListenerClassName);
                        
                        // listeners whose tag library is configured either way
                        // cannot be moved by the user
                        if (dte.listenersByTagLibUriIgnored(listenersTagLibUri) ||
                            dte.listenersByTagLibUriExecuted(listenersTagLibUri))
                        {
                            // This map reaches every picker through the constructor.
                            _tagLibListenersDisable.put(
                                servletListenerName,
                                servletListenerClassName);
                        }
                        // Here the ignore test combines the library's URI rule with the listener's
                        // class rule, and it is again checked before the execute test.
                        if (dte.listenersByTagLibUriIgnored(listenersTagLibUri) ||
                            dte.listenerByClassNameIgnored(
                            servletListenerClassName))
                        {
                            if (!_donotExecuteServletListenersModel.
                                contains(servletListenerName))
                            {
                                _donotExecuteServletListenersModel.addElement(
                                    servletListenerName);
                            }
                            if (_executeServletListenersModel.contains(
                                servletListenerName))
                            {
                                _executeServletListenersModel.removeElement(
                                    servletListenerName);
                            }
                            // As with descriptor listeners, a forced ignore moves a saved execute
                            // choice into the unselected set.
                            if (settings.checkExecuteServletListener(
                                servletListenerName))
                            {
                                settings.removeServletListener(
                                    servletListenerName);
                                settings.addServletListenerUnSelected(
                                    servletListenerName);
                            }
                        }
                        else if (dte.listenersByTagLibUriExecuted(
                            listenersTagLibUri) ||
                            dte.listenerByClassNameExecuted(
                            servletListenerClassName))
                        {
                            if (!_executeServletListenersModel.contains(
                                servletListenerName))
                            {
                                _executeServletListenersModel.addElement(
                                    servletListenerName);
                            }
                            if (_donotExecuteServletListenersModel.contains(
                                servletListenerName))
                            {
                                _donotExecuteServletListenersModel.
                                    removeElement(servletListenerName);
                            }
                            // A forced execute is saved as executed and its unselected mark is
                            // cleared.
                            if (!settings.checkExecuteServletListener(
                                servletListenerName))
                            {
                                settings.addServletListener(
                                    servletListenerName);
                                settings.removeServletListenerUnSelected(
                                    servletListenerName);    
                            }
                        }
                        else
                        {
                            // The default differs from descriptor listeners: a tag-library
                            // listener with no rule and no saved side goes to execute and is saved
                            // as executed.
                            if (!_donotExecuteServletListenersModel.
                                contains(servletListenerName) &&
                                !_executeServletListenersModel.contains(
                                    servletListenerName))
                            {
                                _executeServletListenersModel.
                                    addElement(servletListenerName);
                                settings.addServletListener(
                                    servletListenerName);
                                settings.removeServletListenerUnSelected(
                                    servletListenerName);
                            }
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // continue
        }
    }
              
    /**
     * Returns true for every project and context.
     */
    public boolean isUserOnly()
    {
        return true;
    }
    
    /**
     * Turns shuttle events into edits of the project's JspVeProjectSettings, choosing the filters,
     * servlets or listeners lists by the category string given at construction.
     */
    private final class shuttleAdapter implements ShuttleListener
    {
        /**
         * One of "filters", "servlets" or "servlet_listeners"; with any other value every handler
         * changes nothing.
         */
        final String _type;
    
        public shuttleAdapter(String type)
        {
            _type = type;
        }
    
        /**
         * Adds each moved item's string to its category's execute settings, and for listeners also
         * clears the unselected mark. An item whose transfer data cannot be read as a string is
         * skipped, and the loop continues with the next item.
         */
        public void shuttleItemsMoved(ShuttleEvent event)
        {
            Transferable[] items = event.getItems();
            for (int i = 0; i < items.length; i++)
            {
                if ("filters".equals(_type)) 
                {
                    try
                    {
                        JspVeProjectSettings.getInstance(_project).addFilter(
                            (String)items[i].getTransferData(
                                DataFlavor.stringFlavor));
                    }
                    catch (IOException e) { }
                    catch (UnsupportedFlavorException e) { }
                }
                else if ("servlets".equals(_type)) 
                {
                    try
                    {
                        JspVeProjectSettings.getInstance(_project).addServlet(
                            (String)items[i].getTransferData(
                                DataFlavor.stringFlavor));
                    }
                    catch (IOException e) { }
                    catch (UnsupportedFlavorException e) { }
                }
                else if ("servlet_listeners".equals(_type))
                {
                    try
                    {
                        JspVeProjectSettings.getInstance(_project).
                            addServletListener((String)items[i].
                                getTransferData(DataFlavor.stringFlavor));
                        // The transfer data is read a second time here; removing the unselected
                        // mark keeps a name from being stored as both executed and unselected.
                        JspVeProjectSettings.getInstance(_project).
                            removeServletListenerUnSelected((String)
                            items[i].getTransferData(DataFlavor.stringFlavor));
                    }
                    catch (IOException e) { }
                    catch (UnsupportedFlavorException e) { }
                }
            }
        }
    
        /**
         * Reverse of shuttleItemsMoved: drops each item from its category's execute settings and,
         * for listeners, records it as unselected, skipping items whose string data cannot be
         * read.
         */
        public void shuttleItemsRemoved(ShuttleEvent event)
        {
            Transferable[] items = event.getItems();
            for (int i = 0; i < items.length; i++)
            {
                if ("filters".equals(_type)) 
                {
                    try
                    {
                        JspVeProjectSettings.getInstance(_project).
                            removeFilter((String)items[i].getTransferData(
                                DataFlavor.stringFlavor));
                    }
                    catch (IOException e) { }
                    catch (UnsupportedFlavorException e) { }
                }
                else if ("servlets".equals(_type)) 
                {
                    try
                    {
                        JspVeProjectSettings.getInstance(_project).
                            removeServlet((String)items[i].getTransferData(
                                DataFlavor.stringFlavor));
                    }
                    catch (IOException e) { }
                    catch (UnsupportedFlavorException e) { }
                }
                else if ("servlet_listeners".equals(_type))
                {
                    try
                    {
                        JspVeProjectSettings.getInstance(_project).
                            removeServletListener((String)items[i].
                                getTransferData(DataFlavor.stringFlavor));
                        // Marking the listener unselected keeps the saved state in line with the
                        // do-not-execute list it returned to.
                        JspVeProjectSettings.getInstance(_project).
                            addServletListenerUnSelected((String)items[i].
                                getTransferData(DataFlavor.stringFlavor));                        
                    }
                    catch (IOException e) { }
                    catch (UnsupportedFlavorException e) { }
                }
            }
        }
    
        /**
         * Reordering changes no settings, and the pickers keep their items sorted.
         */
        public void shuttleItemsReordered(ShuttleEvent event)
        {
            // do nothing
        }
    }
}
