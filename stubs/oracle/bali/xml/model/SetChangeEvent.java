// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;

/**
 * The members added to and removed from a set.
 */
public class SetChangeEvent extends EventObject
{
  private final Collection _added;
  private final Collection _removed;

  public SetChangeEvent(Object source, Collection added, Collection removed)
  {
    super(source);
    _added = (added == null) ? Collections.EMPTY_SET : added;
    _removed = (removed == null) ? Collections.EMPTY_SET : removed;
  }

  public Collection getAddedObjects()
  {
    return _added;
  }

  public Collection getRemovedObjects()
  {
    return _removed;
  }
}
