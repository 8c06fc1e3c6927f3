// Stand-in for the host IDE's extension API (javax.ide.extension); not the host's code.
package javax.ide.extension;

public final class ElementName
{
}
