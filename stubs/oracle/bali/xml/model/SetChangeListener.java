// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

/**
 * Told when the members of a set change.
 */
public interface SetChangeListener
{
  void setChanged(SetChangeEvent e);
}
