// Stand-in for the host IDE's shared XML utilities (oracle.bali.xml.share); not the host's code.
package oracle.bali.xml.share;

/**
 * Ties several transactions together, e.g. so that they undo as one edit.
 */
public class TransactionToken
{
  private static int _sCount;
  private final int _id;

  public TransactionToken()
  {
    synchronized (TransactionToken.class)
    {
      _id = ++_sCount;
    }
  }

  public String toString()
  {
    return "TransactionToken[" + _id + "]";
  }
}
