// Stand-in for the host IDE's faces-config model (oracle.jdeveloper.faces.model); not the host's code.
package oracle.jdeveloper.faces.model.lifecycle;

import java.util.List;

import oracle.jdeveloper.xml.j2ee.XmlElements;

import org.w3c.dom.Element;

/**
 * A lifecycle element of faces-config.xml: its phase-listener class names.
 */
public class LifeCycle
{
    private final List<String> _phaseListeners;

    public LifeCycle(Element e)
    {
        _phaseListeners = XmlElements.childTexts(e, "phase-listener");
    }

    public List<String> getPhaseListeners()
    {
        return _phaseListeners;
    }
}
