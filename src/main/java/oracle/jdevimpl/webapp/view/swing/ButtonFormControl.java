package oracle.jdevimpl.webapp.view.swing;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Swing form control of an HTML form element.
 */
public class ButtonFormControl extends BaseFormControl
{
  public ButtonFormControl(ONode content)
  {
    super();
    _mContent = content;
  }

  private final ONode _mContent;
}
