// Stand-in for the host IDE's feedback reporting (oracle.ide.feedback); not the host's code.
package oracle.ide.feedback;

public final class FeedbackManager
{
}
