/*
 * Installs selection handling into an editor. initExtension creates a selection layer and a view
 * selection adapter and adds both to the editor's layer manager, in that order, and
 * releaseExtension destroys the adapter.
 */
package oracle.jdevimpl.webapp.editor.selection;

import oracle.jdeveloper.layout.designer.layer.DesignerLayer;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;

public class SelectionExtension
  implements EditorExtension
{

  public SelectionExtension()
  {
  }

  public void initExtension(Editor editor)
  {
    m_ViewAdapter = new ViewSelectionAdapter(editor);
    m_SelectionLayer = new ExtendedSelectionLayer();
    editor.getLayerManager().addLayer(m_SelectionLayer);
    editor.getLayerManager().addLayer(m_ViewAdapter);
  }

  public void releaseExtension(Editor editor)
  {
    // Assumes initExtension ran first; otherwise m_ViewAdapter is null here.
    m_ViewAdapter.destroy();
    m_ViewAdapter = null;
  }

  private ViewSelectionAdapter m_ViewAdapter;
  private DesignerLayer m_SelectionLayer;
}
