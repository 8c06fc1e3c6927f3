package oracle.jdevimpl.webapp.controller;

/**
 * <code>Command</code> represent an editor command. Commands will be
 * sent to the Controller to be handled by concrete CommandHandlers.
 */
public class Command
{

  Command(String p_Name, int p_Id)
  {
    if (TRACE_COMMANDS)
    {
    }

    // Interned, so names are compared by identity and used as cache keys; a null name throws here.
    _mName = p_Name.intern();
    _mId = p_Id;
  }

  /**
   * Returns the name of the command. You can use it i.e. as lable for your
   * commands in the UI.
   */
  public String getName()
  {
    return _mName;
  }

  /**
   * Returns the id of the command. Should only be used if you know what this is
   * for!
   */
  public int getId()
  {
    return _mId;
  }

  protected void finalize() throws Throwable
  {
    if (TRACE_COMMANDS)
    {
    }
    super.finalize();
  }

  private String _mName;
  private int _mId;
  private static boolean TRACE_COMMANDS = false;
}
