package oracle.jdevimpl.webapp.view.swing;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Swing form control of an HTML form element.
 */
public class RadioFormControl extends BaseFormControl
{
  public RadioFormControl(ONode content)
  {
    super();
    _mContent = content;
  }

  private final ONode _mContent;
}
