package oracle.jdevimpl.webapp.common;

import java.util.ArrayList;
import java.util.List;

import oracle.ide.controller.ContextMenu;
import oracle.ide.controller.ContextMenuListener;
import oracle.ide.editor.EditorManager;

/**
 * Keeps the context menu listeners of the web editors (forms, menus, templates, sub-node
 * editing) and hands each to the editors' context menu, once.
 */
public class ContextMenuListenerManager
{
  private ContextMenuListenerManager()
  {
  }

  public static synchronized ContextMenuListenerManager getContextMenuListenerManager()
  {
    // Made lazily under the class lock, so there is only one instance.
    if (_sInstance == null)
      _sInstance = new ContextMenuListenerManager();
    return _sInstance;
  }

  /**
   * Adds a listener to the editors' context menu; a listener added before is not added again.
   */
  public synchronized void addContextMenuListener(ContextMenuListener listener)
  {
    // contains compares with equals. Without an editor manager the listener is only recorded, not
    // added to a menu.
    if (listener == null || _listeners.contains(listener))
      return;
    _listeners.add(listener);
    ContextMenu menu = getEditorContextMenu();
    if (menu != null)
      menu.addContextMenuListener(listener);
  }

  public synchronized void removeContextMenuListener(ContextMenuListener listener)
  {
    // Only listeners recorded here are removed from the menu.
    if (!_listeners.remove(listener))
      return;
    ContextMenu menu = getEditorContextMenu();
    if (menu != null)
      menu.removeContextMenuListener(listener);
  }

  /**
   * @return the listeners added, in order
   */
  public synchronized List<ContextMenuListener> getContextMenuListeners()
  {
    // A copy, so callers may iterate it while listeners are added or removed.
    return new ArrayList<ContextMenuListener>(_listeners);
  }

  private static ContextMenu getEditorContextMenu()
  {
    EditorManager manager = EditorManager.getEditorManager();
    return (manager != null) ? manager.getContextMenu() : null;
  }

  private static ContextMenuListenerManager _sInstance;

  private final List<ContextMenuListener> _listeners = new ArrayList<ContextMenuListener>();
}
