package oracle.jdevimpl.webapp;

/**
 * Helpers for working with the host IDE.
 */
public final class IdeHelper
{
  private IdeHelper()
  {
  }
}
