// Stand-in for the host IDE's named timer (oracle.javatools.util.NamedTimer); not the host's code.
package oracle.javatools.util;

import java.util.Timer;

/**
 * A {@link Timer} whose thread carries a name and a priority.
 */
public class NamedTimer extends Timer
{
    public NamedTimer(String name)
    {
        this(name, Thread.NORM_PRIORITY, false);
    }

    public NamedTimer(String name, int priority, boolean isDaemon)
    {
        super(name, isDaemon);
        // The priority is applied by the first task, which runs on the timer's own thread.
        final int p = priority;
        schedule(new java.util.TimerTask()
        {
            public void run()
            {
                Thread.currentThread().setPriority(p);
            }
        }, 0);
    }
}
