/*
 * Shows a DOM node as a read-only text area that wraps lines, inside a scroll pane that always has
 * a vertical scroll bar and never a horizontal one. The constructor builds the components and then
 * calls updateAttribute. That method copies the columns, rows and disabled flag from the node
 * through SwingFormControlSupport, refills the text through updateChildren, and resizes the pane
 * to its preferred size. Key, mouse and motion events that reach the text area or the pane are
 * shifted into the coordinates of the enclosing SwingComponentHandle.ScrollableClient, forwarded
 * to it, and consumed, so the default Swing handling never runs.
 */
package oracle.jdevimpl.webapp.view.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;

public class TextAreaFormControl extends BaseFormControl {
    
    public TextAreaFormControl(ONode content) {
        super();
        _mContent = content;
        _mTextAreaInner = new TextAreaInner();
        // The attribute name is never read, so null here simply refreshes everything; this must
        // run after _mTextAreaInner exists.
        updateAttribute(null);
    }
 
    @Override 
    public JComponent getComponent() {
        return _mTextAreaInner;
    }

    public void updateAttribute(String attrName) {
        _mTextAreaInner._mTextArea.setColumns(SwingFormControlSupport.getTextAreaCols(_mContent));
        _mTextAreaInner._mTextArea.setRows(SwingFormControlSupport.getTextAreaRows(_mContent));
        _mTextAreaInner._mTextArea.setEnabled(
            !SwingFormControlSupport.getFormControlDisabled(_mContent));

        updateChildren();
        // The resize comes after updateChildren so that the preferred size already reflects the
        // new rows, columns and text.
        getComponent().setSize(getComponent().getPreferredSize());
    }

    public void updateChildren() {
        // Joins the text of text children with the qualified names of foreign-content children and
        // skips every other child; for example, children "a", a foreign element x:y and "b" give
        // "ax:yb".
        StringBuffer val = new StringBuffer();
        int count = _mContent.getChildCount();
        for (int i = 0; i < count; i++) {
            ONode child = _mContent.getChildAt(i);
            // content type 2 is text content
            if (child.getOContentType() == 2) {
                String txt = ((OTextContent) child).getText();
                if (txt != null)
                    val.append(txt);
            }
            else if (child.isForeignContent()) {
                val.append(child.getQualifiedName());
            }
        }
        // An empty result still clears the area, so stale text from an earlier call never remains.
        if (val.length() > 0) 
            _mTextAreaInner._mTextArea.setText(val.toString());
        else
            _mTextAreaInner._mTextArea.setText("");
    }

    @Override
    protected void applyStyles(JComponent c) {
        // The argument is ignored, so the styles land on the inner text area rather than on the
        // scroll pane returned by getComponent.
        super.applyStyles(_mTextAreaInner._mTextArea);
    }  


    /**
     * Lists the text area, the vertical scroll bar and the pane.
     */
    protected Component[] getEventComponents() {
        Component cs[] = new Component[3];
        cs[0] = _mTextAreaInner._mTextArea;
        cs[1] = _mTextAreaInner.getVerticalScrollBar();
        cs[2] = _mTextAreaInner;
        return cs;
    }

    private class TextAreaInner extends JScrollPane {
        JTextArea _mTextArea;

        public TextAreaInner() {
            // Combined with line wrap, long lines wrap instead of needing horizontal scrolling.
            super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
                  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            _mTextArea = new TextAreaRealInner();
            _mTextArea.setLineWrap(true);
            _mTextArea.setCaretPosition(0);
            setViewportView(_mTextArea);
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder());
        }

        public void addNotify() {
            super.addNotify();
            // Sizes the pane once it joins a component hierarchy, because no layout manager is
            // relied on here to size it.
            setSize(getPreferredSize());
        }

        @SuppressWarnings("deprecation")
        protected void processKeyEvent(KeyEvent e)
        {
            ((SwingComponentHandle.ScrollableClient) getParent()).
                processKeyEvent(e);
            e.consume();
        }

        @SuppressWarnings("deprecation")
        protected void processMouseEvent(MouseEvent e) {
            // Adding the pane's position converts the point from the pane's coordinates into the
            // parent's.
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

    private class TextAreaRealInner extends JTextArea {

        public TextAreaRealInner() {
            super();
            setOpaque(true);
            // With no transfer handler and editing off, the text cannot be changed by typing,
            // pasting or dropping.
            setTransferHandler(null);
            setEditable(false);
            setBorder(BorderFactory.createEmptyBorder());
        }

        @Deprecated
        public boolean isFocusTraversable() {
            return true;
        }

        @Deprecated
        public boolean isManagingFocus() {
            return true;
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Resetting to paint mode makes the highlight fill overwrite pixels rather than use a
            // leftover XOR mode.
            g.setPaintMode();
            super.paintComponent(g);
            if (getBox().shouldPaintSelection()) {
                g.setColor(getBox().getDisplayManager().getHighlightColor());
                // The highlight covers the whole text area after the normal text is painted.
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }

        @SuppressWarnings("deprecation")
        protected void processKeyEvent(KeyEvent e)
        {
            ((SwingComponentHandle.ScrollableClient) getParent().getParent().getParent()).
                processKeyEvent(e);
            e.consume();
        }

        @SuppressWarnings("deprecation")
        protected void processMouseEvent(MouseEvent e) {
            // Sums the offsets of the text area in the viewport, the viewport in the pane, and the
            // pane in the client. For example, text area (0,-30) after scrolling, viewport (0,0)
            // and pane (10,20) turn the point (5,40) into (15,30).
            int x = getX();
            int y = getY();
            Component c = getParent();
            x += c.getX();
            y += c.getY();
            c = c.getParent();
            x += c.getX();
            y += c.getY();
            c = c.getParent();
            e.translatePoint(x, y);
            ((SwingComponentHandle.ScrollableClient) c).
                processMouseEvent(e);
            e.consume();
        }
        
        @SuppressWarnings("deprecation")
        protected void processMouseMotionEvent(MouseEvent e) {
            // As in processMouseEvent, the text area, viewport and pane offsets are summed and the
            // event goes to the component three levels up.
            Component c = getParent();
            int x = getX() + c.getX() + c.getParent().getX();
            int y = getY() + c.getY() + c.getParent().getY();
            e.translatePoint(x, y);
            c = c.getParent().getParent();
            ((SwingComponentHandle.ScrollableClient) c).
                processMouseMotionEvent(e);
            e.consume();
        }
    }

    private ONode _mContent;
    private TextAreaInner _mTextAreaInner;
}
