/*
 * Adds the HTML designer's toolbar items when attached to an editor, unless the editor context's
 * "Ref.Device.Class" boolean state is true. setupToolbar registers nine item providers with the
 * editor's ToolbarItemsProvider, in the order listed. releaseExtension only drops the editor
 * reference.
 */
package oracle.jdevimpl.webapp.editor.html;

import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.ToolbarItemsProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.AlignToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.BasicStyleToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.ColorToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.FontToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.FormatToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.IndentToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.LinkToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.ListToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.toolbar.PreviewToolbarItemProvider;

/**
 * This is <code>EditorExtension</code> for HTML editor.
 * It creates the HTML toolbar.
 */
public class HtmlToolbarExtension
  implements EditorExtension  {

  public HtmlToolbarExtension() {
    super();
  }

  /**
   * Assigned in initExtension before setupToolbar runs, because setupToolbar reads it.
   */
  private Editor _editor;
  
  public void initExtension(Editor editor) {
    _editor = editor;

    // When this state is true, no providers are added for this editor.
    if ( !editor.getEditorContext().getBooleanState( "Ref.Device.Class" ) ) {
        setupToolbar();        
    }

  }

  public void releaseExtension(Editor editor) {
    _editor = null;
  }
    
  /**
   * Each call creates fresh provider instances, from preview through alignment.
   */
  private void setupToolbar() {
    ToolbarItemsProvider tb = _editor.getToolbarItemsProvider();
    
    tb.addToolbarItemProvider(new PreviewToolbarItemProvider());
    tb.addToolbarItemProvider(new FormatToolbarItemProvider());
    tb.addToolbarItemProvider(new FontToolbarItemProvider());
    tb.addToolbarItemProvider(new ColorToolbarItemProvider());
    tb.addToolbarItemProvider(new LinkToolbarItemProvider());
    tb.addToolbarItemProvider(new BasicStyleToolbarItemProvider());
    tb.addToolbarItemProvider(new ListToolbarItemProvider());
    tb.addToolbarItemProvider(new IndentToolbarItemProvider());
    tb.addToolbarItemProvider(new AlignToolbarItemProvider());
    
  }
}
