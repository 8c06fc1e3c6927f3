// Stand-in for the host IDE's bound element lists (oracle.javatools.xml.bind); not the host's code.
package oracle.javatools.xml.bind;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The child elements of one kind of a bound XML element, in document order.
 */
public class ElementList<E> extends ArrayList<E>
{
    public ElementList()
    {
    }

    public ElementList(Collection<? extends E> elements)
    {
        super(elements);
    }
}
