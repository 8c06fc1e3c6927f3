// Stand-in for the host IDE's shared XML utilities (oracle.bali.xml.share); not the host's code.
package oracle.bali.xml.share;

/**
 * Ties several transactions together so that they undo as one edit: the context is given
 * the token before each of them. The first name and owner given stick; dispatch by the
 * owner closes the group.
 */
public class TransactionToken
{
  private String _name;
  private Object _owner;
  private boolean _dispatched;
  private boolean _committed;

  public TransactionToken()
  {
  }

  public void setNameIfUnset(String name)
  {
    if (_name == null)
      _name = name;
  }

  public String getName()
  {
    return _name;
  }

  public void setOwnerIfUnset(Object owner)
  {
    if (_owner == null)
      _owner = owner;
  }

  public Object getOwner()
  {
    return _owner;
  }

  /**
   * Closes the group; only the owner (or anyone, if there is none) may.
   * @param owner who dispatches
   * @param committed whether the grouped work was committed (true) or cancelled
   */
  public void dispatch(Object owner, boolean committed)
  {
    if (_owner != null && owner != _owner)
      return;
    _dispatched = true;
    _committed = committed;
  }

  public boolean isDispatched()
  {
    return _dispatched;
  }

  public boolean isCommitted()
  {
    return _committed;
  }

  public String toString()
  {
    return "TransactionToken[" + _name + "]";
  }
}
