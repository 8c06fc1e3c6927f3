package oracle.jdevimpl.webapp.editor.action;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevViewHostedGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.action.BaseModelAction;
import oracle.ide.Context;
import oracle.ide.view.View;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.editor.WebAppEditor;

/**
 * Action to refresh the layout view.
 */
public class RefreshAction extends BaseModelAction
{
  public RefreshAction(String mnemonicAndDisplayName)
  {
    // Bound to F5 with no modifiers; refreshing does not mutate the model.
    super(mnemonicAndDisplayName,
          KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
          "refresh", 
          false, /*isRemainEnabled*/
          false /*isMutable*/);
  }

  public void actionPerformed(ActionEvent evt)
  {
    XmlContext xmlContext = getModel().getContext();

    if (xmlContext instanceof JDevXmlContext)
    {
      JDevXmlContext jdevXmlContext = (JDevXmlContext)xmlContext;
      // Only a GUI hosted in a view can lead to the owning WebAppEditor.
      XmlGui gui = jdevXmlContext.getActiveGui();

      if (gui instanceof JDevViewHostedGui)
      {
        View activeView =
                ((JDevViewHostedGui) gui).getOwningJDevView();
        final WebAppEditor editor = getEditor(activeView);
        if (editor != null)
        {
          reloadView(editor.getLayoutXmlViewContext());
        }
      }
    }
  }

  /**
   * Reloads the nodes in the document.
   *
   * @param viewContext the view context with the content that needs to be reloaded
   */
  public static void reloadView(final LayoutXmlViewContext viewContext)
  {
    // Runs later on the event dispatch thread, so the GUI state is rechecked when it runs, not
    // when it was queued.
    final Runnable reloadViewRunnable = new Runnable() 
    {
      public void run() 
      {
        // Skips the rebuild when the GUI is disabled or has no view document.
        if ((!viewContext.getGui().isEnabled()) ||
            (viewContext.getGui().getViewDocument() == null))
          return;

        String methodName = getClass().getName();

        // Set the disabled cause on the editor context while the
        // document view is rebuilt.
        viewContext.getGui().getEditorContext().setState(
            "editor_disabled_cause",
            VisualArb.getString(247));

        // Refresh the document from the new model
        viewContext.getGui().getViewDocument().rebuild(true);
      }
    };

    // Run the reload later on the event dispatch thread:
    javax.swing.SwingUtilities.invokeLater(reloadViewRunnable);
  }

  public static WebAppEditor getEditor(Context context)
  {
    return getEditor(context.getView());
  }

  public static WebAppEditor getEditor(View view)
  {
    // The instanceof test already rejects null, so a non-editor view returns null.
    if (view != null && (view instanceof WebAppEditor))
    {
      return (WebAppEditor)view;
    }
    return null;
  }
}
