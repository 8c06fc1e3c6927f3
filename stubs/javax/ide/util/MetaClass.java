// Stand-in for the host IDE's utility API (javax.ide.util); not the host's code.
package javax.ide.util;

public class MetaClass<T>
{
}
