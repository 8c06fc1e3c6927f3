// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.factory;

import java.util.ArrayList;
import java.util.List;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A factory element of faces-config.xml: the factory classes it names.
 */
public class Factory
{
    private final List<ApplicationFactory> _applicationFactories = new ArrayList<ApplicationFactory>();
    private final List<FacesContextFactory> _facesContextFactories = new ArrayList<FacesContextFactory>();
    private final List<LifeCycleFactory> _lifeCycleFactories = new ArrayList<LifeCycleFactory>();
    private final List<RenderKitFactory> _renderKitFactories = new ArrayList<RenderKitFactory>();

    public Factory(Element e)
    {
        for (Element c : XmlElements.children(e, "application-factory"))
            _applicationFactories.add(new ApplicationFactory(c));
        for (Element c : XmlElements.children(e, "faces-context-factory"))
            _facesContextFactories.add(new FacesContextFactory(c));
        for (Element c : XmlElements.children(e, "lifecycle-factory"))
            _lifeCycleFactories.add(new LifeCycleFactory(c));
        for (Element c : XmlElements.children(e, "render-kit-factory"))
            _renderKitFactories.add(new RenderKitFactory(c));
    }

    public List<ApplicationFactory> getApplicationFactories()
    {
        return _applicationFactories;
    }

    public List<FacesContextFactory> getFacesContextFactories()
    {
        return _facesContextFactories;
    }

    public List<LifeCycleFactory> getLifeCycleFactories()
    {
        return _lifeCycleFactories;
    }

    public List<RenderKitFactory> getRenderKitFactories()
    {
        return _renderKitFactories;
    }
}
