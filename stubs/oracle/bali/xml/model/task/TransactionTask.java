// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model.task;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;

/**
 * Runs performTask in a transaction of a model: committed when it returns, rolled back when it
 * throws.
 */
public abstract class TransactionTask
{
  protected TransactionTask()
  {
  }

  /**
   * The name of the transaction (its undo label), or null.
   */
  protected abstract String getTransactionName();

  protected abstract void performTask(AbstractModel model) throws XmlCommitException;

  /**
   * Runs the task; a commit failure rolls the transaction back and is reported as false.
   * @return true if the transaction committed
   */
  public boolean run(AbstractModel model)
  {
    try
    {
      runThrowingXCE(model);
      return true;
    }
    catch (XmlCommitException e)
    {
      return false;
    }
  }

  /**
   * Runs the task, passing a commit failure on.
   */
  public void runThrowingXCE(AbstractModel model) throws XmlCommitException
  {
    model.startTransaction(new TransactionOptions(getTransactionName()));
    boolean done = false;
    try
    {
      performTask(model);
      model.commitTransaction();
      done = true;
    }
    finally
    {
      if (!done)
        model.rollbackTransaction();
    }
  }
}
