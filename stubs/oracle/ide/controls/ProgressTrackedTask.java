// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

/** A task whose progress the IDE shows while it runs; it runs the work it was made with. */
public class ProgressTrackedTask implements Runnable
{
    private final Runnable _work;

    public ProgressTrackedTask()
    {
        this(null);
    }

    public ProgressTrackedTask(Runnable work)
    {
        _work = work;
    }

    public void run()
    {
        if (_work != null)
        {
            _work.run();
        }
    }
}
