/*
 * Shows an isindex element as a panel with its prompt label at the west and a twenty-column text
 * field filling the rest, four pixels apart. The label shows the element's prompt attribute, or a
 * fixed default when there is none. The field never shows input. The page's font and colours go
 * onto the label only. The transparent panel passes input on to the view and paints the selection
 * highlight.
 */
package oracle.jdevimpl.webapp.view.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Draws an isindex element: its prompt and a text field for the search keywords.
 */
public class IsIndexFormControl extends BaseFormControl {

  public IsIndexFormControl(ONode content) {
    super();
    _mContent = content;
    _mPanel = new PanelInner();
    _mPanel.setLayout(new BorderLayout(4, 0));
    _mLabel = new JLabel();
    // The width is fixed at twenty columns, because no attribute sets it here.
    _mField = new JTextField(20);
    _mField.setEditable(false);
    _mField.setFocusable(false);
    _mPanel.add(_mLabel, BorderLayout.WEST);
    _mPanel.add(_mField, BorderLayout.CENTER);
    updateAttribute(null);
  }

  @Override
  public JComponent getComponent() {
    return _mPanel;
  }

  @Override
  protected Component[] getEventComponents() {
    return new Component[] { _mPanel, _mLabel, _mField };
  }

  /**
   * Any attribute change resets the prompt. An empty prompt attribute gives an empty label, not
   * the default, because only null falls back.
   */
  public void updateAttribute(String attrName) {
    String prompt = _mContent.getAttributeValue("prompt");
    _mLabel.setText(prompt != null ? prompt : DEFAULT_PROMPT);
    getComponent().setSize(getComponent().getPreferredSize());
  }

  @Override
  protected void applyStyles(JComponent c) {
    // The label takes the page's style, so the prompt reads like page text while the field keeps
    // its Swing look.
    super.applyStyles(_mLabel);
  }

  /**
   * The prompt browsers show when the element names none.
   */
  private static final String DEFAULT_PROMPT =
    "This is a searchable index. Enter search keywords: ";

  private class PanelInner extends JPanel {
    PanelInner() {
      super();
      // setUpInner makes the panel opaque, so the setOpaque(false) after it must come second to
      // undo that.
      setUpInner(this);
      // the page shows around the prompt and the field
      setOpaque(false);
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
      forwardKeyEvent(this, e);
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
      forwardMouseEvent(this, e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
      forwardMouseMotionEvent(this, e);
    }

    @Override
    protected void paintComponent(Graphics g) {
      g.setPaintMode();
      super.paintComponent(g);
      paintSelection(g, this, getBox());
    }
  }

  private final ONode _mContent;
  private final PanelInner _mPanel;
  private final JLabel _mLabel;
  private final JTextField _mField;
}
