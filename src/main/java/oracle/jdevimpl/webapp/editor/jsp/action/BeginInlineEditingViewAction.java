package oracle.jdevimpl.webapp.editor.jsp.action;

import java.awt.event.ActionEvent;

/**
 * An action that enables in-line editing of visual attributes of JSP content
 * directly on the {@code JspVisualEditor}.
 */
public class BeginInlineEditingViewAction extends BeginInlineEditingAction
{
  /**
   * Constructs an inline editing action with the specified mnemonic and display name.
   * @param mnemonicAndDisplayName mnemonic and display name
   */
  public BeginInlineEditingViewAction(
      String mnemonicAndDisplayName
  )
  {
    super(mnemonicAndDisplayName);
  }

  /**
   * Always reports enabled; the enablement checks of the base class are skipped.
   */
  protected boolean isEnabledImpl()
  {
      return true;
  }


  /**
   * Intentionally does nothing when invoked.
   */
  public void actionPerformed(
      ActionEvent e
  )
  {
      
  }

}
