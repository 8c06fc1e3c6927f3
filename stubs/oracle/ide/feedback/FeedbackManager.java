// Stand-in for the host IDE's feedback reporting (oracle.ide.feedback); not the host's code.
package oracle.ide.feedback;

/** Reports unexpected exceptions (on the standard error stream). */
public final class FeedbackManager
{
    private FeedbackManager()
    {
    }

    public static void reportException(Throwable t)
    {
        t.printStackTrace();
    }
}
