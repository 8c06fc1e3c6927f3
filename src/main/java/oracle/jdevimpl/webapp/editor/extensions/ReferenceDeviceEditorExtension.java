/*
 * Puts the reference device combo on the editor's toolbar. initExtension creates the chooser and
 * registers the provider, and releaseExtension detaches the chooser's listeners and unregisters
 * the provider. The provider offers its single action, and adds the combo, only while the chooser
 * reports itself visible. Its update and handle methods do nothing, since the combo acts through
 * its own listeners.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.ToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.WebAppEditorExtension;

import org.w3c.dom.Document;

public class ReferenceDeviceEditorExtension implements WebAppEditorExtension
{
  public void initExtension(final WebAppEditor editor)
  {
    m_RefDeviceChooser = new ReferenceDeviceChooser(editor);
    editor.getEditor().getToolbarItemsProvider().addToolbarItemProvider(m_RefDeviceChooserProvider);
  } // end initExtension

  public void releaseExtension(WebAppEditor editor)
  {
    m_RefDeviceChooser.release();
    editor.getEditor().getToolbarItemsProvider().removeToolbarItemProvider(m_RefDeviceChooserProvider);
  } // end releaseExtension

  
  private ReferenceDeviceChooser m_RefDeviceChooser;
  
  private final ToolbarItemProvider m_RefDeviceChooserProvider = new RefDeviceChooserProvider();

  private final int m_RefDeviceChoiceCmd = Ide.findOrCreateCmdID("ChooseRefDevice");
  /**
   * canHandleAction matches this action by its command ID.
   */
  private final IdeAction m_RefDeviceChoiceAction = IdeAction.get(m_RefDeviceChoiceCmd, "ChooseRefDevice", Integer.valueOf(114));
  
  
  private class RefDeviceChooserProvider extends ToolbarItemProvider{

    @Override
    public void updateAction(Editor editor, XmlView xmlView, IdeAction ideAction, DomRange[] ranges, boolean readOnlySelection)
    {
    }

    @Override
    public IdeAction[] getIdeActions()
    {
      // With no reference devices the provider offers no actions at all.
      if (m_RefDeviceChooser.isVisible())
      {
        return new IdeAction[] { m_RefDeviceChoiceAction };
      }
      else
      {
        return new IdeAction[] {};
      }
    }

    @Override
    public void addActions(IdeAction[] localActions, Toolbar toolbar)
    {
      if(m_RefDeviceChooser.isVisible())
      {
        // The combo component itself is added, not a button for the action.
        toolbar.add(m_RefDeviceChooser);
      }
    }

    @Override
    public boolean canHandleAction(IdeAction ideAction)
    {
      return ideAction.getCommandId()==m_RefDeviceChoiceCmd;
    }

    @Override
    public void handleAction(Context context,
                             Editor editor,
                             Document doc,
                             IdeAction ideAction,
                             IdeAction localAction,
                             DomRange[] ranges)
    {
      // no-op
    }

  }

}
