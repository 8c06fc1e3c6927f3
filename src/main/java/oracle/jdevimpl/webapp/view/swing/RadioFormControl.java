package oracle.jdevimpl.webapp.view.swing;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Draws a radio input, selected as its checked attribute says; CheckFormControl does the work,
 * with a radio button.
 */
public class RadioFormControl extends CheckFormControl {

  public RadioFormControl(ONode content) {
    // True picks the radio button; everything else is done by CheckFormControl.
    super(content, true);
  }
}
