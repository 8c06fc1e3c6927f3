// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

/**
 * How a transaction is run: its undo name, and whether it only changes the selection (and so
 * is not an undoable edit).
 */
public class TransactionOptions
{
  private final String _name;
  private final boolean _selectionOnly;

  public TransactionOptions(String name)
  {
    this(name, false);
  }

  public TransactionOptions(String name, boolean selectionOnly)
  {
    _name = name;
    _selectionOnly = selectionOnly;
  }

  public String getName()
  {
    return _name;
  }

  public boolean isSelectionOnly()
  {
    return _selectionOnly;
  }
}
