// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.application;

import java.util.ArrayList;
import java.util.List;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * An application element of faces-config.xml: the pluggable classes it names, its resource
 * bundles and message bundle.
 */
public class Application
{
    private final List<ActionListener> _actionListeners = new ArrayList<ActionListener>();
    private final List<NavigationHandler> _navigationHandlers = new ArrayList<NavigationHandler>();
    private final List<ViewHandler> _viewHandlers = new ArrayList<ViewHandler>();
    private final List<StateManager> _stateManagers = new ArrayList<StateManager>();
    private final List<ElResolver> _elResolvers = new ArrayList<ElResolver>();
    private final List<VariableResolver> _variableResolvers = new ArrayList<VariableResolver>();
    private final List<PropertyResolver> _propertyResolvers = new ArrayList<PropertyResolver>();
    private final List<ResourceBundle> _resourceBundles = new ArrayList<ResourceBundle>();
    private final String _messageBundle;

    public Application(Element e)
    {
        for (Element c : XmlElements.children(e, "action-listener"))
            _actionListeners.add(new ActionListener(c));
        for (Element c : XmlElements.children(e, "navigation-handler"))
            _navigationHandlers.add(new NavigationHandler(c));
        for (Element c : XmlElements.children(e, "view-handler"))
            _viewHandlers.add(new ViewHandler(c));
        for (Element c : XmlElements.children(e, "state-manager"))
            _stateManagers.add(new StateManager(c));
        for (Element c : XmlElements.children(e, "el-resolver"))
            _elResolvers.add(new ElResolver(c));
        for (Element c : XmlElements.children(e, "variable-resolver"))
            _variableResolvers.add(new VariableResolver(c));
        for (Element c : XmlElements.children(e, "property-resolver"))
            _propertyResolvers.add(new PropertyResolver(c));
        for (Element c : XmlElements.children(e, "resource-bundle"))
            _resourceBundles.add(new ResourceBundle(c));
        _messageBundle = XmlElements.childText(e, "message-bundle");
    }

    public List<ActionListener> getActionListeners()
    {
        return _actionListeners;
    }

    public List<NavigationHandler> getNavigationHandlers()
    {
        return _navigationHandlers;
    }

    public List<ViewHandler> getViewHandlers()
    {
        return _viewHandlers;
    }

    public List<StateManager> getStateManagers()
    {
        return _stateManagers;
    }

    public List<ElResolver> getElResolvers()
    {
        return _elResolvers;
    }

    public List<VariableResolver> getVariableResolvers()
    {
        return _variableResolvers;
    }

    public List<PropertyResolver> getPropertyResolvers()
    {
        return _propertyResolvers;
    }

    public List<ResourceBundle> getResourceBundles()
    {
        return _resourceBundles;
    }

    public String getMessageBundle()
    {
        return _messageBundle;
    }
}
