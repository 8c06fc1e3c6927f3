// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev;

import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.view.View;

/**
 * Tells which view the property inspector follows: the current editor.
 */
public class JDevInspectableViewTracker
{
  public static final JDevInspectableViewTracker INSTANCE = new JDevInspectableViewTracker();

  private JDevInspectableViewTracker()
  {
  }

  /** The last view that supports inspection; the given view if no editor is current. */
  public View getLastViewSupportingInspection(View view)
  {
    Editor current = EditorManager.getEditorManager().getCurrentEditor();
    return (current != null) ? current : view;
  }
}
