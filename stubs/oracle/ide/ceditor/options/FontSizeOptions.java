// Stand-in for the host IDE's code editor options (oracle.ide.ceditor.options); not the host's code.
package oracle.ide.ceditor.options;

public class FontSizeOptions
{
}
