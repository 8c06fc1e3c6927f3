// Stand-in for the host IDE's menu API (javax.ide.menu); not the host's code.
package javax.ide.menu;

public abstract class ItemFactory
{
}
