// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.swing.util;

import java.awt.Component;

import oracle.bali.xml.dom.position.DomPosition;

import org.w3c.dom.Node;

/**
 * Maps a point of a GUI component to the model: the node under it, or the closest position.
 */
public interface PointToModelFinder
{
  Node getNodeAt(Component component, int x, int y);

  DomPosition getClosestPosition(Component component, Node nearNode, int x, int y);
}
