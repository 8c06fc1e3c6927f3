package oracle.jdevimpl.webapp.view.head;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.Selection;
import oracle.ide.util.Assert;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.TreeWalker;

/**
 * This class is a panel that displays heading elements horizontally within the panel.
 * 
 * This class uses a flow layout to manage the heading nodes automatically.  This 
 * prevents the user from having to take care of horizontal locations.  The size of
 * a heading element is contained within the node component itself.
 * 
 *
 */
public class HeadingPanel extends HeadingGui.HeadingComponent implements Scrollable,
                                                                   MouseListener,
                                                                   FocusListener {

  public HeadingPanel(HeadingGui xmlGui) {
    try {
      _xmlGui = xmlGui;
      jbInit();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  protected HeadingGui getXmlGui() {
    return _xmlGui;
  }

  /**
   * Rebuilds every component from the DOM and then restores selection state.
   */
  protected void update() {
    clear();
    populate();
    selectionChanged();
    repaint();
  }

  protected void clear() {
    // Remove all component children.
    super.removeAll();
    repaint();
  }

  protected boolean nodeInserted(Node container, Node child) {
    // Our root is the parent node of our content.
    // If the root is not the same as container, it is
    // possible that the child might be a descendent of 
    // container.  Each of our children are only allowed
    // to have children, so we only need to loop through them
    // to see if the child is a descendant of any of them.
    boolean inserted = false;
    _xmlGui.getView().acquireReadLock();
    try {
      TreeWalker treeWalker = _xmlGui.getView().createTreeWalker();
      Node rootNode = treeWalker.getRoot();
      if (rootNode == null) {
        return inserted;
      }
      // A direct child of the root gets a component at its child index.
      if (rootNode.equals(container)) {
        insertNodeComponent(child);
        inserted = true;
      } else if (DomUtils.isNodeOrDescendant(rootNode, child)) {
        clear();
        inserted = true;
        treeWalker.setCurrentNode(rootNode);
        for (Node currChild = treeWalker.firstChild(); currChild != null;
             currChild = treeWalker.nextSibling()) {
          insertNodeComponent(currChild);
        }
      }
    } finally {
      _xmlGui.getView().releaseReadLock();
    }
    return inserted;
  }

  protected boolean nodeDeleted(Node container, int index) {
    boolean deleted = false;
    _xmlGui.getView().acquireReadLock();
    try {
      Node root = _xmlGui.getView().createTreeWalker().getRoot();
      // With no root nothing can be shown, so any leftover components are cleared.
      if (root == null) {
        if (getComponentCount() > 0) {
          clear();
          return true;
        }
        return false;
      }
      // Identity comparison: only a deletion directly under the root maps to a component index.
      if (container == root) {
        // container is the root, so find and remove the index child of root.
        Component removedComp = removeComponent(index);
        if (removedComp != null) {
          return true;
        }
      }
  
      // Root was not the container, could have had a single change at its
      // level or greater.  Since our kids all have to be heading nodes directly
      // under root we need to handle them this way.
      Iterator nodes = nodeComponentMap.keySet().iterator();
      while (nodes.hasNext()) {
        Node node = (Node) nodes.next();
        if (!DomUtils.isInDocumentHierarchy(node)) {
          removeComponent(node);
          deleted = true;
        }
      }
    } finally {
      _xmlGui.getView().releaseReadLock();
    }
    return deleted;
  }

  protected void selectionChanged() {
    // Clear every component first, so only nodes in the current selection end up selected.
    Component[] nodes = getComponents();
    for (int i = 0; i < nodes.length; i++) {
      ((HeadingNode) nodes[i]).setSelected(false);
    }

    Selection selection = _xmlGui.getView().getSelection();
    selection.acquireModelReadLock();
    try {
      if (selection.getSelectedNodesCount() > 0) {
        for (Iterator selNodes = selection.getSelectedNodes();
             selNodes.hasNext(); ) {
          Node selNode = (Node) selNodes.next();
          // Selected nodes without a heading component are skipped.
          HeadingNode headingNode = (HeadingNode) nodeComponentMap.get(selNode);
          if (headingNode != null)
            headingNode.setSelected(true);
        }
      }
    } finally {
      selection.releaseModelReadLock();
    }
  }

  protected void provideDropFeedback(DomPosition dropPosition) {
    if (ModelUtil.areDifferent(_mCurrentDropPosition, dropPosition)) {
      DomPosition oldEditPosition = _mCurrentDropPosition;
      _mCurrentDropPosition = dropPosition;
      // Both the old and the new marker areas are repainted, so the old marker is erased and the
      // new one drawn.
      Rectangle oldBounds = getDamagePositionBounds(oldEditPosition);
      if (oldBounds != null)
        repaint(oldBounds);
      Rectangle newBounds = getDamagePositionBounds(_mCurrentDropPosition);
      if (newBounds != null)
        repaint(newBounds);
    }
  }


  protected void clearDropFeedback() {
    if (_mCurrentDropPosition != null) {
      // Bounds are taken before clearing the field; they are needed to repaint the area the marker
      // covered.
      Rectangle oldBounds = getDamagePositionBounds(_mCurrentDropPosition);
      _mCurrentDropPosition = null;
      if (oldBounds != null)
        repaint(oldBounds);
    }
  }

  private void jbInit() throws Exception {
    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setAlignment(FlowLayout.LEFT);
    setLayout(flowLayout);
    setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
    setFocusable(true);
    setBackground(Color.white);
    // Not opaque, so the white background is not painted by this panel.
    setOpaque(false);
    addMouseListener(this);
    addFocusListener(this);
  }

  private void populate() {
    _xmlGui.getView().acquireReadLock();
    try {
      TreeWalker treeWalker = _xmlGui.getView().createTreeWalker();
      Node rootNode = treeWalker.getRoot();
      if (rootNode != null) {
        treeWalker.setCurrentNode(rootNode);
        for (
            Node currChild = treeWalker.firstChild(); currChild != null;
            currChild = treeWalker.nextSibling()) {
          insertNodeComponent(currChild);
        }
      }
    } finally {
      _xmlGui.getView().releaseReadLock();
    }
  }

  private void insertNodeComponent(Node child) {
    _xmlGui.getView().acquireReadLock();
    try {
      TreeTraversal treeTraversal = _xmlGui.getView().getTreeTraversal();
      int index = DomUtils.getChildIndex(treeTraversal, child);
      Component nodeComp = createComponent(child);
      // An index past the current count, as happens while components are still being added,
      // appends instead.
      if (getComponentCount() > index) {
        // When within the bounds of our children, place the node on the index.
        add(nodeComp, index);
      } else {
        // When greater than the number of children, just tack it on the end...
        add(nodeComp);
      }
    } finally {
      _xmlGui.getView().releaseReadLock();
    }
  }

  private Component createComponent(Node child) {
    Component comp = new HeadingNode(child, this);
    // White space between the head's elements keeps its place among the components, unseen.
    comp.setVisible(!XmlDomUtils.isEmptyTextNode(child));
    // Every component is entered in nodeComponentMap so nodes can later be found from DOM changes
    // and selection.
    nodeComponentMap.put(child, comp);
    return comp;
  }

  /**
   * Removes only the component; the map entry for the node stays.
   */
  private Component removeComponent(Node child) {
    Component comp = (Component) nodeComponentMap.get(child);
    if (comp != null)
      remove(comp);
    return comp;
  }

  /**
   * The index and the child should resolve to the same component.  So we
   * grab the component from the index first, then remove from the hashmap
   * so we know it is the right thing to remove content-wise.
   * @param index The index of the child we are to remove.
   * @return The component removed.
   */
  private Component removeComponent(int index) {
    Component comp = getComponent(index);
    if (comp != null) {
      Node child = ((HeadingNode) comp).getDomNode();
      nodeComponentMap.remove(child);
      remove(comp);
    }
    return comp;
  }


  public Dimension getPreferredSize() {
    if (getComponentCount() > 0)
      return super.getPreferredSize();

    Insets ins = getInsets();
    // Empty panel: keep room for one default-height heading plus the border insets.
    int height = HeadingNode.getDefaultHeight() + ins.top + ins.bottom;
    Dimension size = getLayout().preferredLayoutSize(this);
    // Width -1 leaves the width to the viewport, which this panel tracks.
    return new Dimension(-1, size.height + height);
  }

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  public int getScrollableUnitIncrement(Rectangle visibleRect,
                                        int orientation, int direction) {
    // Unit and block increments follow the enclosing scroll pane's scroll bars, with fixed values
    // when none encloses the panel.
    JScrollPane scrollPane = findScrollPane(this);
    if (scrollPane == null)
      return 4; // hard-coded increment
    if (orientation == SwingConstants.VERTICAL)
      return scrollPane.getVerticalScrollBar().getUnitIncrement(direction);
    return scrollPane.getHorizontalScrollBar().getUnitIncrement(direction);
  }

  public int getScrollableBlockIncrement(Rectangle visibleRect,
                                         int orientation, int direction) {
    JScrollPane scrollPane = findScrollPane(this);
    if (scrollPane == null)
      return 20; // hard-coded increment
    if (orientation == SwingConstants.VERTICAL)
      return scrollPane.getVerticalScrollBar().getBlockIncrement(direction);
    return scrollPane.getHorizontalScrollBar().getBlockIncrement(direction);
  }

  /**
   * Tracking the viewport width lets the flow layout wrap headings onto new rows instead of
   * scrolling sideways.
   */
  public boolean getScrollableTracksViewportWidth() {
    return true;
  }

  public boolean getScrollableTracksViewportHeight() {
    return false;
  }

  public void focusGained(FocusEvent evt) {
    // Temporary focus changes do not claim the active GUI.
    if (!evt.isTemporary() && getXmlGui() != null) {
      JDevXmlContext context = (JDevXmlContext) getXmlGui().getGuiContext();
      if (context != null) {
        context.acquireActiveGui(getXmlGui());
      }
    }
  }

  public void focusLost(FocusEvent evt) {
    if (getXmlGui() != null) {
      JDevXmlContext context = (JDevXmlContext) getXmlGui().getGuiContext();
      if (context != null) {
        context.releaseActiveGui(getXmlGui());
      }
    }
  }

  public void mouseReleased(final MouseEvent me) {
    if (me.isPopupTrigger() && _xmlGui != null) {
      // The context menu is shown after the current event is handled.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          JDevXmlContext.showContextMenu(_xmlGui, me);
        }
      });
    }
  }

  public void mousePressed(MouseEvent me) {
  }

  public void mouseClicked(MouseEvent me) {
  }

  public void mouseEntered(MouseEvent me) {
  }

  public void mouseExited(MouseEvent me) {
  }
  
  /**
   * The drop marker is painted after the component so it draws on top of it.
   */
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    paintDropLocation(g);
  }

  protected DomPosition getClosestPosition(Point location) {
    _xmlGui.getView().acquireReadLock();
    try {
      Component[] content = getComponents();
      Rectangle bounds = new Rectangle();
      for (int i = 0; i < content.length; i++) {
        content[i].getBounds(bounds);
        Node currNode = ((HeadingNode)content[i]).getDomNode();
        // A component that accepts children takes any point strictly inside its horizontal span.
        if (_xmlGui.getView().getXmlMetadataResolver().allowsChildren(currNode) &&
            bounds.x < location.x && bounds.x + bounds.width > location.x)
          return DomPositionFactory.createDomPosition(currNode, 0);
        // Reached once the point is no further right than this component's midpoint, so scanning
        // stops at the first such component.
        if (bounds.x + bounds.width / 2 >= location.x) {
          // If we are in the first half of our current component, and
          // not at the very front, then check to see if we are closer
          // to the previous component.  If we are, we want to go after
          // that component, else we grab our current component.
          if (bounds.x >= location.x && i > 0) {
            // Compare the gap to this component with the gap after the previous one and go with
            // the nearer.
            int distFromThis = bounds.x - location.x;
            content[i-1].getBounds(bounds);
            int distFromPrev = location.x - (bounds.x + bounds.width);
            Node prevNode = ((HeadingNode)content[i-1]).getDomNode();
            if (distFromPrev < distFromThis)
              return DomPositionFactory.createDomPosition(prevNode, 2);
          }
          return DomPositionFactory.createDomPosition(currNode, 1);
        }
      }
      // Past every component: fall back to a position on the root, or null when there is no root.
      Node rootNode = _xmlGui.getView().createTreeWalker().getRoot();
      if (rootNode != null)
        return DomPositionFactory.createDomPosition(rootNode, 0);
      return null;
    } finally {
      _xmlGui.getView().releaseReadLock();
    }
  }

  private void paintDropLocation(Graphics g) {
    if (_mCurrentDropPosition != null)
      paintPosition(g, _mCurrentDropPosition, Color.black, true);
  }

  private void paintPosition(Graphics g, DomPosition position,
                             Color cursorColor, boolean isBoxOK) {
    if (position == null)
      return;

    Rectangle cursorBounds = getPositionBounds(position);
    if (cursorBounds != null) {
      int boundsWidth = cursorBounds.width;
      // A box marker is skipped when boxes are not allowed.
      if ((boundsWidth != 0) && !isBoxOK)
        return;

      Color savedColor = g.getColor();
      g.setColor(cursorColor);

      if (boundsWidth != 0) {
        Assert.println("clip " + g.getClip());
        Assert.println("cursor " + cursorBounds);
        g.drawRect(cursorBounds.x, cursorBounds.y,
                   boundsWidth, cursorBounds.height);
      } else {
        g.drawLine(cursorBounds.x, cursorBounds.y,
                   cursorBounds.x, cursorBounds.y + cursorBounds.height);
      }

      if (boundsWidth == 0) {
        int[] xCoords =
          position.isBefore() ? BEFORE_ARROW_X : AFTER_ARROW_X;
        // The arrow polygon is drawn around the origin, so it is shifted to the marker's vertical
        // midpoint and shifted back afterwards.
        int transY = cursorBounds.y + cursorBounds.height / 2;
        g.translate(cursorBounds.x, transY);
        g.fillPolygon(xCoords, ARROW_Y, ARROW_Y.length);
        g.translate(-cursorBounds.x, -transY);
      }

      g.setColor(savedColor);
    }
  }
  
  /**
   * Get us the bounds around the position we were given, accounting for where
   * the position is located.  An inside position resolves to the box around
   * the element, or, for the root, to the position after its last child.
   * @param editPosition The position to get bounds for.
   * @return The bounds, with zero width for a position between elements,
   *         or null if there is none.
   */
  private Rectangle getPositionBounds(DomPosition editPosition) {
    Node targetNode = editPosition.getTargetNode();
    boolean isBefore = editPosition.isBefore();
    if (editPosition.isInside()) {
      Component comp = (Component)nodeComponentMap.get(targetNode);
      if (comp != null) {
        Rectangle boundsRect = comp.getBounds();
        // Grow the box so its outline is drawn just outside the component rather than on its edge.
        boundsRect.x -=2;
        boundsRect.y -= 2;
        boundsRect.width += 3;
        boundsRect.height += 3;
        return boundsRect;
      }
      _xmlGui.getView().acquireReadLock();
      try {
        TreeWalker walker = _xmlGui.getView().createTreeWalker();
        Node rootNode = walker.getRoot();
        // Only the root has no component of its own; an inside position on any other node without
        // a component has no bounds.
        if (targetNode != rootNode) {
          return null;
        } 
        walker.setCurrentNode(rootNode);
        // Inside the root resolves to the spot after its last child; with no children there is
        // nothing to anchor a marker to.
        targetNode = walker.lastChild();
        isBefore = false;
        if (targetNode == null)
          return null;
      } finally {
        _xmlGui.getView().releaseReadLock();
      }
    }
    Component comp = (Component)nodeComponentMap.get(targetNode);
    Rectangle boundsRect =
      (comp == null ? null : comp.getBounds());

    if (boundsRect == null)
      return null;

    int index = -1;
    Component[] content = getComponents();
    for (int i = 0; i < content.length; i++) {
      if (content[i] == comp) {
        index = i;
        break;
      }
    }

    Rectangle otherBounds = null;
    // Step to the neighbour on the side of the position; it may fall off either end, which leaves
    // otherBounds null.
    index += (isBefore ? -1 : 1);
    if (index >= 0 && index < content.length)
      otherBounds = content[index].getBounds();
    
    if (isBefore) {
      if (otherBounds != null)
        boundsRect.x -= (boundsRect.x - (otherBounds.x + otherBounds.width))/2;
    } else {
      // After: start at the right edge, then move half way into the gap to the next component.
      // Example: right edge 80, next starts at 90, x becomes 80 + (90-80)/2 = 85.
      boundsRect.x += boundsRect.width;
      if (otherBounds != null)
        boundsRect.x += (otherBounds.x - boundsRect.x)/2;
      else if (index == content.length)
        boundsRect.x +=2;
    }
    // Zero width tells paintPosition and getDamagePositionBounds to treat this as a line marker
    // between elements rather than a box.
    boundsRect.width = 0;

    return boundsRect;
  }

  private Rectangle getDamagePositionBounds(DomPosition editPosition) {
    Rectangle bounds = null;
    if (editPosition != null) {
      bounds = getPositionBounds(editPosition);
      if (bounds != null) {
        // A line marker gets a wider strip so the arrow drawn beside it, which spans x-2 to x+3,
        // is repainted too.
        if (bounds.width == 0) {
          bounds.x -= 3;
          bounds.width += 5;
        } else {
          bounds.x -= 2;
          bounds.y -= 2;
        }
        // Extra margin so the whole outline or arrow lies inside the repainted area.
        bounds.width += 4;
        bounds.height += 4;
      }
    }
    return bounds;
  }

  private static JScrollPane findScrollPane(Component comp) {
    for (; comp != null; comp = comp.getParent()) {
      if (comp instanceof JScrollPane)
        return (JScrollPane) comp;
    }
    return null;
  }

  private HashMap nodeComponentMap = new HashMap();

  private DomPosition _mCurrentDropPosition;
  private HeadingGui _xmlGui;

  // for drag and drop cuing
  private static final int[] ARROW_Y = { -5, 0, 5 };
  private static final int[] AFTER_ARROW_X = { -2, 3, -2 };
  private static final int[] BEFORE_ARROW_X = { 2, -3, 2 };
}
