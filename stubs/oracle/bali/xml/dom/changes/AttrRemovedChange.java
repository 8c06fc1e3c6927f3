// Stand-in for the host IDE's DOM change records (oracle.bali.xml.dom.changes); not the host's code.
package oracle.bali.xml.dom.changes;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Records that an attribute was removed from the element. The attribute is kept as a detached copy.
 */
public class AttrRemovedChange extends DomChange
{
  private final Attr _attrClone;
  private final String _oldValue;

  public AttrRemovedChange(Element element, Attr attr, String oldValue)
  {
    super(element);
    _attrClone = (Attr)attr.cloneNode(true);
    _oldValue = oldValue;
  }

  public Attr getRemovedAttributeClone()
  {
    return _attrClone;
  }

  public String getOldValue()
  {
    return _oldValue;
  }

  public void process(DomChangeHandler handler)
  {
    handler.handleAttrRemovedChange(this);
  }
}
