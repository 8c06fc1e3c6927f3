// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer;

import java.awt.Component;

import oracle.bali.xml.model.XmlView;
import oracle.jdeveloper.layout.designer.layer.LayerManager;

/**
 * An XML GUI that shows a laid-out design and carries a layer manager over it.
 */
public interface DesignerXmlGui
{
  XmlView getView();

  boolean isShown();

  Component getComponent();

  LayerManager getLayerManager();
}
