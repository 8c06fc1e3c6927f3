package oracle.jdevimpl.webapp.editor.jsp.action;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.action.BaseModelAction;
import oracle.ide.model.Project;
import oracle.jdeveloper.webapp.design.DTEManager;

/**
 * An action that bounces (restarts) the web application of the current project.
 */
public class BounceWebAppAction extends BaseModelAction {
  /**
   * Creates a <code>BounceWebAppAction</code>.
   * @param args The mnemonic and display name of this action.
   */
  public BounceWebAppAction(String args) {
    // Ctrl+F10 triggers the action; the command id passed here must stay equal to
    // BOUNCE_WEBAPP_COMMAND.
    super(args, KeyStroke.getKeyStroke(KeyEvent.VK_F10, InputEvent.CTRL_MASK), "bounceWebApp", false, false);
  }

  /**
   * Handles the processing of the event.
   * @param evt The event.
   */
  @Override
  public void actionPerformed(ActionEvent evt) {
    XmlContext context = getModel().getContext();

    // Only a JDeveloper XML context can name a project, so any other context makes the action do
    // nothing.
    if (context instanceof JDevXmlContext) {
      Project project = ((JDevXmlContext)context).getProject();

      // With no project there is no web application to restart, so the request is skipped.
      if (project != null)
        DTEManager.getInstance().restartWebApp(project);
    }
  }

  public static final String BOUNCE_WEBAPP_COMMAND = "bounceWebApp";
}
