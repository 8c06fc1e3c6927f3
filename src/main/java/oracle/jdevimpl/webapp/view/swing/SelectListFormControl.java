/*
 * Renders a select element node as a scrolling Swing list in the visual editor and keeps it in
 * step with that node. The constructor builds the scroll pane and its list, then runs
 * updateAttribute once, so the model, enabled state, visible rows, selection mode and selected
 * rows all come from the node; updateChildren only swaps in a fresh model. The list takes no input
 * for itself: key and mouse events on the list, the scroll pane, the scrollbars and two children
 * of each scrollbar are shifted into the parent's coordinates, handed to the enclosing
 * ScrollableClient and consumed. When the display manager reports the box's content as fully
 * selected, the list is painted over in the highlight color.
 */
package oracle.jdevimpl.webapp.view.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.swing.SwingComponentHandle.ScrollableClient;

public class SelectListFormControl extends BaseFormControl {

  /**
   * The select node that supplies the options, size, multiple flag and selection; it is set once
   * in the constructor.
   */
  private ONode _mContent;

  /**
   * Scroll pane that wraps the list; getComponent hands out this pane, not the list.
   */
  private ListInner _mListInner;

  public SelectListFormControl(
    ONode content) {
    _mContent = content;
    _mListInner = new ListInner();

    // Must run after _mListInner exists, because updateAttribute writes straight to its list; the
    // null name still makes every attribute be reapplied.
    updateAttribute(null);
  }

  public JComponent getComponent() {
    return this._mListInner;
  }

  /**
   * The horizontal scrollbar is left out because ListInner is built with
   * HORIZONTAL_SCROLLBAR_NEVER.
   */
  protected Component[] getEventComponents() {
    Component[] cs = new Component[3];

    cs[0] = this._mListInner._mList;
    cs[1] = this._mListInner.getVerticalScrollBar();
    cs[2] = this._mListInner;

    return cs;
  }

  /**
   * attrName is ignored and all state is rebuilt from the node, so one call covers any attribute
   * change. The model goes in first because JList.setModel clears the selection, and the later
   * steps select rows against the new model.
   */
  public void updateAttribute(
    String attrName) {
    this._mListInner._mList.setModel(new SelectModel(this._mContent));
    this._mListInner._mList.setEnabled(!SwingFormControlSupport.getFormControlDisabled(
      this._mContent));

    // A select size of zero or less falls back to the option count, so size 0 with 5 options shows
    // 5 rows.
    int sz = SwingFormControlSupport.getSelectSize(this._mContent);

    if (sz <= 0)
      sz = SwingFormControlSupport.getSelectLength(this._mContent);

    this._mListInner._mList.setVisibleRowCount(sz);

    if (SwingFormControlSupport.getSelectMultiple(this._mContent))
      this._mListInner._mList.setSelectionMode(
        DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    else
      this._mListInner._mList.setSelectionMode(
        DefaultListSelectionModel.SINGLE_SELECTION);

    // Starting from an empty selection means only rows the node marks end up selected.
    this._mListInner._mList.clearSelection();

    if (this._mListInner._mList.getSelectionMode()
      == DefaultListSelectionModel.SINGLE_SELECTION) {
      int index = SwingFormControlSupport.getSelectSelectedIndex(this._mContent);

      // With single selection, an index of -1 from the node becomes row 0, so the list shows its
      // first row as chosen.
      if (index == -1)
        index = 0;

      this._mListInner._mList.setSelectionInterval(index, index);
    } else {
      // In multiple mode each option whose selected flag is set adds its own one-row interval;
      // options 1 and 3 selected give the intervals [1,1] and [3,3].
      int length = SwingFormControlSupport.getSelectLength(this._mContent);

      for (int i = 0; i < length; i++) {
        ONode node = SwingFormControlSupport.getSelectElementAt(this._mContent, i);

        if (SwingFormControlSupport.getOptionSelected(node)) {
          this._mListInner._mList.addSelectionInterval(i, i);
        }
      }

      // If no option is marked, row 0 is selected, the same default that single mode uses.
      if (this._mListInner._mList.getSelectedIndex() == -1)
        this._mListInner._mList.addSelectionInterval(0, 0);
    }
  }

  /**
   * Only the model is replaced, so added or removed options show up; row count, mode and selection
   * are left to updateAttribute.
   */
  public void updateChildren() {
    this._mListInner._mList.setModel(new SelectModel(this._mContent));
  }

  protected void applyStyles(
    JComponent c) {
    // The styles go to the inner list whatever component is passed in, so they land on the rows
    // rather than on the scroll pane.
    super.applyStyles(this._mListInner._mList);
  }

  /**
   * Scroll pane that always shows a vertical scrollbar and never a horizontal one, and passes its
   * own input up to the enclosing ScrollableClient.
   */
  private class ListInner extends JScrollPane {

    /**
     * The list in the viewport; the outer class reads and writes it directly.
     */
    JList _mList;

    public ListInner() {
      super(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      this._mList = new MyJList();
      setViewportView(this._mList);

      // Without a transfer handler the pane takes no part in drag-and-drop or clipboard transfers.
      setTransferHandler(null);

      // attach to the scrollbars
      try {
        // One listener of each kind is shared by both scrollbars and by children 0 and 1 of each,
        // so input on any of them reaches the parent. An exception, such as a scrollbar with fewer
        // children, is swallowed, and the parts after that point get no listeners.
        MouseListener ml = new ListMouseListener();
        MouseMotionListener mml = new ListMouseMotionListener();
        KeyListener kl = new ListKeyListener();
        Component c = getHorizontalScrollBar();

        if (c != null) {
          c.addMouseListener(ml);
          c.addMouseMotionListener(mml);
          c.addKeyListener(kl);

          c = ((Container) c).getComponent(0);
          if (c != null) {
            c.addMouseListener(ml);
            c.addMouseMotionListener(mml);
            c.addKeyListener(kl);
          }

          // getParent leads back to the scrollbar, so this fetches its second child.
          c = ((Container) c.getParent()).getComponent(1);
          if (c != null) {
            c.addMouseListener(ml);
            c.addMouseMotionListener(mml);
            c.addKeyListener(kl);
          }
        }

        c = getVerticalScrollBar();

        if (c != null) {
          c.addMouseListener(ml);
          c.addMouseMotionListener(mml);
          c.addKeyListener(kl);

          c = ((Container) c).getComponent(0);
          if (c != null) {
            c.addMouseListener(ml);
            c.addMouseMotionListener(mml);
            c.addKeyListener(kl);
          }

          c = ((Container) c.getParent()).getComponent(1);
          if (c != null) {
            c.addMouseListener(ml);
            c.addMouseMotionListener(mml);
            c.addKeyListener(kl);
          }
        }
      } catch (Exception e) {
      }
    }

    public void addNotify() {
      super.addNotify();
      // Once the pane is added to a parent it takes its preferred size, which follows the visible
      // row count set in updateAttribute.
      setSize(getPreferredSize());
    }

    /**
     * The parent must be a ScrollableClient or the cast throws; super is never called, so the pane
     * never handles keys itself.
     */
    protected void processKeyEvent(
      KeyEvent e) {
      ((ScrollableClient) getParent()).processKeyEvent(e);
      e.consume();
    }

    protected void processMouseEvent(
      MouseEvent e) {
      // translatePoint adds the pane's position, turning pane coordinates into the parent's; a
      // click at (5,5) in a pane at (100,40) arrives as (105,45).
      e.translatePoint(getX(), getY());
      ((ScrollableClient) getParent()).processMouseEvent(e);
      e.consume();
    }

    protected void processMouseMotionEvent(
      MouseEvent e) {
      e.translatePoint(getX(), getY());
      ((ScrollableClient) getParent()).processMouseMotionEvent(e);
      e.consume();
    }

    /**
     * List that paints the box's highlight over itself and hands all input up to ListInner.
     */
    private class MyJList extends JList {

      public MyJList() {
        setTransferHandler(null);
      }

      protected void paintComponent(
        Graphics g) {
        // Resets the Graphics to paint mode, so any XOR mode left on it does not alter the
        // drawing.
        g.setPaintMode();

        super.paintComponent(g);

        // After normal painting, the highlight color covers the whole list when the box's content
        // is fully selected.
        boolean isSelected = getBox().getDisplayManager().isContentFullySelected(getBox());

        if (isSelected) {
          g.setColor(
            getBox().getDisplayManager().getHighlightColor());
          g.fillRect(0, 0, getWidth(), getHeight());
        }
      }

      protected void processKeyEvent(
        KeyEvent e) {
        ((ListInner) getParent().getParent()).processKeyEvent(e);
        e.consume();
      }

      protected void processMouseEvent(
        MouseEvent e) {
        // The list's offset in the viewport plus the viewport's offset in the pane give pane
        // coordinates, and ListInner then adds its own position. With the list at (0,-20) after
        // scrolling and the viewport at (1,1), a click at (10,30) becomes (11,11) in the pane.
        int x = getX();
        int y = getY();

        Component c = getParent();

        x += c.getX();
        y += c.getY();

        e.translatePoint(x, y);
        ((ListInner) c.getParent()).processMouseEvent(e);
        e.consume();
      }

      protected void processMouseMotionEvent(
        MouseEvent e) {
        int x = getX();
        int y = getY();

        Component c = getParent();

        x += c.getX();
        y += c.getY();

        e.translatePoint(x, y);
        ((ListInner) c.getParent()).processMouseMotionEvent(e);
        e.consume();
      }
    }
  }

  /**
   * Forwards clicks, presses and releases from the scrollbars and their children to the enclosing
   * ScrollableClient, adding only the pane's position to the event point.
   */
  private class ListMouseListener extends MouseAdapter {

    public void mouseClicked(
      MouseEvent e) {
      e.translatePoint(
        SelectListFormControl.this._mListInner.getX(),
        SelectListFormControl.this._mListInner.getY());
      ((ScrollableClient) SelectListFormControl.this._mListInner.getParent()).processMouseEvent(e);
      e.consume();
    }

    public void mousePressed(
      MouseEvent e) {
      e.translatePoint(
        SelectListFormControl.this._mListInner.getX(),
        SelectListFormControl.this._mListInner.getY());
      ((ScrollableClient) SelectListFormControl.this._mListInner.getParent()).processMouseEvent(e);
      e.consume();
    }

    public void mouseReleased(
      MouseEvent e) {
      e.translatePoint(
        SelectListFormControl.this._mListInner.getX(),
        SelectListFormControl.this._mListInner.getY());
      ((ScrollableClient) SelectListFormControl.this._mListInner.getParent()).processMouseEvent(e);
      e.consume();
    }
  }

  /**
   * Only plain moves are forwarded; drags keep the empty MouseMotionAdapter behavior.
   */
  private class ListMouseMotionListener extends MouseMotionAdapter {

    public void mouseMoved(
      MouseEvent e) {
      e.translatePoint(
        SelectListFormControl.this._mListInner.getX(),
        SelectListFormControl.this._mListInner.getY());
      ((ScrollableClient) SelectListFormControl.this._mListInner.getParent()).processMouseMotionEvent(e);
      e.consume();
    }
  }

  private class ListKeyListener extends KeyAdapter {

    public void keyTypes(
      KeyEvent e) {
      ((ScrollableClient) SelectListFormControl.this._mListInner.getParent()).processKeyEvent(
        e);
    }
  }
}
