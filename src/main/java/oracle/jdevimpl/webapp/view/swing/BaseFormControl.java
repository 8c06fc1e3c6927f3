package oracle.jdevimpl.webapp.view.swing;

import javax.swing.JComponent;

import oracle.jdevimpl.webapp.view.FormControl;

/**
 * Base of the Swing form controls that draw HTML form elements.
 */
public abstract class BaseFormControl implements FormControl<JComponent>
{
  protected BaseFormControl()
  {
  }
}
