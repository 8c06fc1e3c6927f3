// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model.task;

/**
 * A transaction task with a name given when it is made.
 */
public abstract class FixedNameTransactionTask extends TransactionTask
{
  private final String _name;

  protected FixedNameTransactionTask(String name)
  {
    _name = name;
  }

  protected String getTransactionName()
  {
    return _name;
  }
}
