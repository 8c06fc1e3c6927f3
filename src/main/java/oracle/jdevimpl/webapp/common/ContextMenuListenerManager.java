package oracle.jdevimpl.webapp.common;

/**
 * Keeps the context menu listeners of the web editors and hands them to the editor context menu.
 */
public class ContextMenuListenerManager
{
  private ContextMenuListenerManager()
  {
  }
}
