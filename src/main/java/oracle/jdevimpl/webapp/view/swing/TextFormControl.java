/*
 * Shows an input node as a read-only single-line text field, used both for plain text inputs and,
 * with the password flag set, for masked ones. The constructor stores the node and the flag,
 * builds the field, and calls updateAttribute. That method reads the size, disabled flag and value
 * through SwingFormControlSupport, then resizes the field to its preferred size. Key, mouse and
 * motion events are offset by the field's position, forwarded to the parent
 * SwingComponentHandle.ScrollableClient, and consumed.
 */
package oracle.jdevimpl.webapp.view.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * TextFormControl is used for the text and password text input types.
 */
public class TextFormControl extends BaseFormControl {
    
    public TextFormControl(ONode content, boolean password) {
        super();
        _mInputContent = content;
        _mPassword = password;
        _mTextFieldInner = new TextFieldInner();
        updateAttribute(null);
    }
 
    @Override 
    public JComponent getComponent() {
        return _mTextFieldInner;
    }

    @Override
    protected boolean handleZeroBorderWidth() {
        // Read-only inputs answer false outright; all others defer to the base class.
        if (SwingFormControlSupport.getInputReadonly(_mInputContent)) {
            return false;
        }
        return super.handleZeroBorderWidth();
    }

    public void updateAttribute(String attrName) {

        // A null size leaves the current column count unchanged.
        String cols = SwingFormControlSupport.getInputSize(_mInputContent);
        if (cols != null) {
            int colsVal = 20;
            try {
                // Any parse failure leaves the default, and values below 1 also fall back to it:
                // "abc" and "0" both give 20 columns, while "35" gives 35.
                colsVal = Integer.parseInt(cols);
            } catch (Exception e) {}
            if (colsVal < 1)
                colsVal = 20;
            _mTextFieldInner.setColumns(colsVal);
        }
        _mTextFieldInner.setEnabled(
                !SwingFormControlSupport.getFormControlDisabled(_mInputContent));
        String value = SwingFormControlSupport.getFormControlValue(_mInputContent);
        if (value != null) {
            if (_mPassword) {
                // The password text is replaced by the same number of asterisks, so "secret" shows
                // as "******".
                int size = value.length();
                StringBuffer sb = new StringBuffer(size);
                while (size > 0) {
                    sb.append("*");
                    size--;
                }
                _mTextFieldInner.setText(sb.toString());
            }
            else
                _mTextFieldInner.setText(value);
        }
        else
            _mTextFieldInner.setText("");
        // Resizing after setting the text keeps the component's bounds matched to the new column
        // count and contents.
        getComponent().setSize(getComponent().getPreferredSize());
    }


    private class TextFieldInner extends JTextField {

        public TextFieldInner() {
            super();
            setOpaque(true);
            // With no transfer handler and editing off, the field cannot be changed by typing,
            // pasting or dropping; the zero margin and empty border let the text fill the bounds.
            setTransferHandler(null);
            setEditable(false);
            setMargin(new Insets(0, 0, 0, 0));
            setBorder(BorderFactory.createEmptyBorder());
        }

        @Override
        public void addNotify() {
            super.addNotify();
            // Sizes the field once it is added to a hierarchy.
            setSize(getPreferredSize());
        }

        @Override
        protected void paintComponent(Graphics g) {
            g.setPaintMode();
            super.paintComponent(g);
            // After normal painting, the highlight covers the whole field whenever selection
            // painting is on.
            if (getBox().shouldPaintSelection()) {
                g.setColor(getBox().getDisplayManager().getHighlightColor());
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void processKeyEvent(KeyEvent e)
        {
            ((SwingComponentHandle.ScrollableClient) getParent()).
                processKeyEvent(e);
            e.consume();
        }

        @SuppressWarnings("deprecation")
        protected void processMouseEvent(MouseEvent e) {
            // Adding the field's own position converts the point into the parent's coordinates.
            e.translatePoint(getX(), getY());
            ((SwingComponentHandle.ScrollableClient) getParent()).
                processMouseEvent(e);
            e.consume();
        }

        @SuppressWarnings("deprecation")
        protected void processMouseMotionEvent(MouseEvent e) {
            e.translatePoint(getX(), getY());
            ((SwingComponentHandle.ScrollableClient) getParent()).
                processMouseMotionEvent(e);
            e.consume();
        }
    }

    private boolean _mPassword;
    private ONode _mInputContent;
    private TextFieldInner _mTextFieldInner;
}
