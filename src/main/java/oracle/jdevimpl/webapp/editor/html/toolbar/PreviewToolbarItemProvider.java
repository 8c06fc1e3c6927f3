package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controller.IdeAction;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.ToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.html.MenuIdeController;

import org.w3c.dom.Document;

/**
 * Toolbar provider of the preview command: the page is saved and opened in a browser, served by
 * the design-time web server for pages that need it. The work is the context menu's preview, done
 * by {@link MenuIdeController}.
 */
public class PreviewToolbarItemProvider extends ToolbarItemProvider
{
  public PreviewToolbarItemProvider()
  {
    super();
  }

  public IdeAction[] getIdeActions()
  {
    return new IdeAction[] { ToolbarIdeCommands.previewAction };
  }

  public boolean canHandleAction(IdeAction ideAction)
  {
    return ideAction.getCommandId() == ToolbarIdeCommands.PREVIEW_CMD_ID;
  }

  public void handleAction(Context context, Editor editor, Document designDoc,
                           IdeAction ideAction, IdeAction editorAction, DomRange[] domRanges)
  {
    // Only the action and the IDE context are passed on; the editor, document and ranges are not
    // used.
    MenuIdeController.getInstance().handleEvent(ideAction, context);
  }

  /**
   * Preview needs no selection, only a page that is shown.
   */
  public void updateAction(Editor editor, XmlView xmlView, IdeAction ideAction,
                           DomRange[] domRanges, boolean readOnlySelection)
  {
    // Enabled exactly while the editor's view model is active, whatever the selection or its
    // read-only state.
    ideAction.setEnabled(editor.isViewModelActive());
  }

  protected String getUsageValue(IdeAction ideAction, IdeAction editorAction)
  {
    // Always counted as a click, because preview has no toggled state.
    return USAGE_ACTION_CLICKED;
  }
}
