package oracle.jdevimpl.webapp.common.action;

/**
 * Creates the visual editor's IDE actions and holds their key bindings.
 */
public final class EditorKeys
{
  private EditorKeys()
  {
  }
}
