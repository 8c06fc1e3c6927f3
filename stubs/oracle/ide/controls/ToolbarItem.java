// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

/** Marks a component made to sit on a toolbar. */
public interface ToolbarItem
{
}
