// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer;

import java.awt.Component;

import oracle.bali.xml.gui.swing.util.PointToModelFinder;

import org.w3c.dom.Node;

/**
 * Finds the model node or position under a point of a designer component, also as an
 * {@link ExtendedDomPosition} telling whether the point is on a node.
 */
public abstract class LayoutPointToModelFinder<T extends Component>
  implements PointToModelFinder
{
  public abstract ExtendedDomPosition getClosestExtPosition(T component, Node nearNode, int x, int y);
}
