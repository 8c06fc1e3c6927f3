// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model.task;

/**
 * A transaction task without a name.
 */
public abstract class NoNameTransactionTask extends TransactionTask
{
  protected NoNameTransactionTask()
  {
  }

  protected String getTransactionName()
  {
    return null;
  }
}
