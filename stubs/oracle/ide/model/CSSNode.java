// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

/** A style sheet (.css): a text node of a type of its own, so an editor can be registered for it. */
public class CSSNode extends TextNode
{
}
