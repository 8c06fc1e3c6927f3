/*
 * Adds container editing to the editor through three hooks. Ctrl+F2 opens the content of the node
 * in the command context. A painter provider outlines nodes whose content is clipped. A status
 * layer shows clickable icons. initExtension must run first, because every other member reads
 * _mWebAppEditor through it. The layer keeps at most two nodes. One is the single selected node
 * that can be container-edited. The other is the sub node being edited, which gets a region built
 * for the view's document. Clicking either icon calls SubNodeUtils.showContent for the region's
 * node. releaseExtension unregisters the controller and painter provider and drops the editor
 * reference.
 */
package oracle.jdevimpl.webapp.editor.subnodes;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.KeyStroke;

import oracle.bali.xml.model.XmlModelEvent;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.layer.DefaultLayerRegion;
import oracle.jdeveloper.layout.designer.layer.IconLayer;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.layer.LayerManager;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandController;
import oracle.jdevimpl.webapp.controller.CommandFactory;
import oracle.jdevimpl.webapp.controller.CommandManager;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.plugin.BoundsPainter;
import oracle.jdevimpl.webapp.view.plugin.PositionHandleAdapter;
import oracle.jdevimpl.webapp.view.plugin.PositionPainter;
import oracle.jdevimpl.webapp.view.plugin.PositionPainterProvider;

import org.w3c.dom.Node;

public class ContainerEditingController
  implements EditorExtension {
  /**
   * One command object shared by all instances, looked up from the factory by its name.
   */
  public static final Command CONTAINER_EDITING_CMD =
    CommandFactory.GetCommand("editor.container_editing");

  /**
   * The id is cached so that handleCommand can compare ints instead of command objects.
   */
  public static final int CONTAINER_EDITING_CMD_ID =
    CONTAINER_EDITING_CMD.getId();

  public void initExtension(Editor editor) {
    _mWebAppEditor = editor;
    _mCommandManager = editor.getController().getCommandManager();

    // Binds Ctrl+F2 to the container editing command; the two middle arguments are passed as null.
    _mCommandManager.mapCommand(CONTAINER_EDITING_CMD, null, null,
                                KeyStroke.getKeyStroke(KeyEvent.VK_F2,
                                                       InputEvent.CTRL_DOWN_MASK)

    );

    _mController = new ContainerEditController();
    _mCommandManager.registerController(null, null, _mController);

    // The position manager asks this provider for a painter at each position; it returns a painter
    // only for nodes that can be container-edited and are clipped.
    _mPainterProvider = new ContainerEditingPainterProvider();
    (editor).getViewManager().getPositionManager().addPainterProvider(_mPainterProvider);
    //ensure status layer instance gets added to layer manager
    LayerManager lmanager = getLayerManager();
    // The layer instance comes from a field initializer, so each controller owns exactly one;
    // adding it here lets it receive model and layout callbacks.
    lmanager.addLayer(_mContainerEditingStatusLayer);
  }

  /**
   * Reverses the command and painter registrations made in initExtension, using the same
   * controller and provider objects, then clears the fields.
   */
  public void releaseExtension(Editor editor) {
    _mCommandManager.unregisterController(_mController);
    _mCommandManager = null;
    _mController = null;

    (editor).getViewManager().getPositionManager().removePainterProvider(_mPainterProvider);
    _mPainterProvider = null;

    _mWebAppEditor = null;
  }

  private LayerManager getLayerManager() {
    return _mWebAppEditor.getLayerManager();
  }

  /**
   * Handles only the container editing command. It returns true for that id even when the context
   * has no node or the node cannot be container-edited, so the keystroke is consumed either way.
   * It returns false for every other command so other controllers can take it.
   */
  private class ContainerEditController
    implements CommandController {
    public boolean handleCommand(Command cmd, CommandContext context) {

      if (cmd.getId() == CONTAINER_EDITING_CMD_ID) {
        final Node node = context.getNode();
        if (node != null) {
          WebAppMetadataResolver res =
            _mWebAppEditor.getXmlViewContext().getXmlView().getWebAppMetadataResolver();
          if (res.isContainerEditable(node, null)) {
            SubNodeUtils.showContent(node,
                                     _mWebAppEditor.getXmlViewContext().getXmlView());
          }
        }
        return true;
      }

      return false;
    }
  }

  private class ContainerEditingPainterProvider
    extends PositionPainterProvider {
    /**
     * Maps the node's ContainerEditing status onto the painter's two flags: RIGHT_BOTTOM sets
     * both, RIGHT sets right only, BOTTOM sets bottom only. Any other status except NONE leaves
     * both false but still returns true. Only NONE returns false, which tells the callers to
     * return no painter.
     */
    private boolean setClippedState(final Node node,
                                    final ContainerEditingPainter painter) {
      SubNodeUtils.ContainerEditing ces =
        SubNodeUtils.getcontainerEditingStatus(_mWebAppEditor.getXmlViewContext().getXmlContext(),
                                               node);
      if (ces != SubNodeUtils.ContainerEditing.NONE) {
        boolean rightClipped = false;
        boolean bottomClipped = false;
        if (ces == SubNodeUtils.ContainerEditing.RIGHT_BOTTOM) {
          rightClipped = true;
          bottomClipped = true;
        } else if (ces == SubNodeUtils.ContainerEditing.RIGHT) {
          rightClipped = true;
        } else if (ces == SubNodeUtils.ContainerEditing.BOTTOM) {
          bottomClipped = true;
        }

        painter.setClippedState(rightClipped, bottomClipped);
        return true;
      }

      return false;
    }

    /**
     * Copies the default paint properties onto the painter. The switch has only a default branch,
     * so the usage value does not change the result.
     */
    private void setupPainter(ExtDomPositionUsage extDomPositionUsage,
                              ContainerEditingPainter p,
                              Map defaultPaintProperties) {
      PositionPainter.copyProperties(p, defaultPaintProperties);
      switch (extDomPositionUsage) {
      default:
      }
    }

    /**
     * Returns a painter only when the position is on a DOM node rather than an attribute, the
     * resolver says the node can be container-edited, and its status is not NONE. Otherwise it
     * returns null. The view's read lock covers both queries, and the finally block releases it on
     * every path, including the early return.
     */
    public PositionPainter getPainter(EditPosition viewPosition,
                                      PositionInfo positionInfo,
                                      PositionManager manager) {
      if (positionInfo.isDomPositionOn()) {
        if (!(positionInfo.getDomPosition()).hasAttributeQName()) {
          //not interested in attributes
          LayoutXmlView model =
            _mWebAppEditor.getXmlViewContext().getXmlView();
          try {
            model.acquireReadLock();
            WebAppMetadataResolver res = model.getWebAppMetadataResolver();
            final Node node = positionInfo.getRelatedDomNode();
            if (res.isContainerEditable(node, null)) {
              final ContainerEditingPainter painter =
                new ContainerEditingPainter();
              if (setClippedState(node, painter)) {
                painter.setPaintOnBounds(true);
                return painter;
              }

            }
          } finally {
            model.releaseReadLock();
          }
        }
      }

      return null;
    }

    /**
     * Uses the same checks as the other getPainter overload. It also applies the default paint
     * properties and attaches the painter to the handle. When no painter is made, it falls back to
     * the superclass result instead of null.
     */
    public ExtDomPositionPainter getPainter(ExtDomPositionHandle handle,
                                            ExtendedDomPosition position,
                                            ExtDomPositionUsage usage,
                                            Map defaultPaintProperties) {
      if (position.isOn) {
        if (position.position != null
            && !position.position.hasAttributeQName()) {
          //not interested in attributes
          LayoutXmlView model =
            _mWebAppEditor.getXmlViewContext().getXmlView();
          WebAppMetadataResolver res = model.getWebAppMetadataResolver();
          try {
            model.acquireReadLock();

            final Node node = position.getRelatedDomNode();
            if (res.isContainerEditable(node, null)) {
              final ContainerEditingPainter painter =
                new ContainerEditingPainter();
              painter.setPaintOnBounds(true);
              if (setClippedState(node, painter)) {
                setupPainter(usage, painter, defaultPaintProperties);
                // The adapter ties the painter to the handle and the view manager so it is drawn
                // with that handle.
                painter.install(new PositionHandleAdapter(handle,
                                                          _mWebAppEditor.getViewManager()));
                return painter;
              }
            }
          } finally {
            model.releaseReadLock();
          }

        }

      }

      return super.getPainter(handle, position, usage, defaultPaintProperties);
    }


  }

  /**
   * Draws a node's bounds. Top and left edges are always solid. The right and bottom edges are
   * solid unless flagged clipped, in which case a dashed zigzag is drawn five pixels inside that
   * edge.
   */
  private static class ContainerEditingPainter
    extends BoundsPainter {
    private boolean _mRightClipped;
    private boolean _mBottomClipped;

    public void setClippedState(boolean rightClipped, boolean bottomClipped) {
      _mRightClipped = rightClipped;
      _mBottomClipped = bottomClipped;
    }

    protected void drawImpl(Graphics2D g, Rectangle r) {
      //draw left edge and top
      g.drawLine(r.x, r.y, r.x + r.width, r.y);
      g.drawLine(r.x, r.y, r.x, r.y + r.height);

      Stroke st = null;

      //now draw right and bottom
      final int thickness = 5;

      if (_mBottomClipped) {
        // The zigzag sits five pixels above the bottom edge so it stays inside the bounds. For
        // example, r.y=10 and r.height=40 give 50 > 5, so yPos=45. It falls back to the edge
        // itself only when r.y+r.height is 5 or less.
        final int yPos =
          r.y + r.height >
          thickness ? r.y + r.height - thickness : r.y + r.height;
        int widthToPaint = r.width;
        int currentX = r.x;
        boolean down = true;
        // The pen advances 4 pixels per segment, but each segment spans at most 3 (thickness-2),
        // so consecutive segments are offset by one pixel.
        int lineLength = thickness - 1;
        // The current stroke is saved in st for the restore at the end. It is replaced with a
        // round-capped dashed stroke of the same width only when it is a BasicStroke.
        st = g.getStroke();
        if (st != null && (st instanceof BasicStroke)) {
          BasicStroke bs = (BasicStroke)st;
          BasicStroke bsn =
            new BasicStroke(bs.getLineWidth(), BasicStroke.CAP_ROUND,
                            bs.getLineJoin(), bs.getMiterLimit(),
                            new float[] { 3F
                                        }, 0F);

          g.setStroke(bsn);
        }

        // Trace with r.x=0, width=10, yPos=45. The first segment goes down from (0,45) to (3,48).
        // The second starts at yPos+4 and rises from (4,49) to (7,46). The third has 2 pixels
        // left, so it runs from (8,45) to (10,47). widthToPaint then drops to -2 and the loop
        // ends.
        while (widthToPaint > 0) {
          int increment = Math.min(widthToPaint, thickness - 2);
          if (down) { //going down, then up in the z pattern
            g.drawLine(currentX, yPos, currentX + increment,
                       yPos + increment);
          } else {
            final int adjustedY = yPos + lineLength;
            g.drawLine(currentX, adjustedY, currentX + increment,
                       adjustedY - increment);
          }

          down = !down;
          currentX += lineLength;
          widthToPaint -= lineLength; //not exactly correct but the painting routines
          //check for negatives (-edge) before painting
        }

      } else {
        // An unclipped bottom edge is drawn solid with the unchanged stroke.
        g.drawLine(r.x, r.y + r.height, r.x + r.width, r.y + r.height);
      }

      if (_mRightClipped) {
        // Same inset rule as the bottom: the zigzag runs five pixels left of the right edge when
        // r.x+r.width exceeds 5.
        final int xPos =
          r.x + r.width >
          thickness ? r.x + r.width - thickness : r.x + r.width;
        int heightToPaint = r.height;
        int currentY = r.y;
        boolean down = true;
        int lineLength = thickness - 1;
        // The stroke is fetched only if the bottom branch did not already save it. Otherwise st
        // would capture the dashed stroke, and the final restore would leave the dashed stroke in
        // place.
        if (st == null) {
          st = g.getStroke();
          if (st != null && (st instanceof BasicStroke)) {
            BasicStroke bs = (BasicStroke)st;
            BasicStroke bsn =
              new BasicStroke(bs.getLineWidth(), BasicStroke.CAP_ROUND,
                              bs.getLineJoin(), bs.getMiterLimit(),
                              new float[] { 3F
                                          }, 0F);

            g.setStroke(bsn);
          }
        }

        while (heightToPaint > 0) {
          int increment = Math.min(heightToPaint, thickness - 2);
          // Segments alternate between moving right-down from xPos and left-down from xPos+4,
          // advancing 4 pixels down each time, like the bottom zigzag turned on its side.
          if (down) { //going down, then up in the z pattern
            g.drawLine(xPos, currentY, xPos + increment,
                       currentY + increment);
          } else {
            final int adjustedX = xPos + lineLength;
            g.drawLine(adjustedX, currentY, adjustedX - increment,
                       currentY + increment);
          }

          down = !down;
          currentY += lineLength;
          heightToPaint -= lineLength; //not exactly correct but the painting routines
          //check for negatives (-edge) before painting
        }

      } else {
        g.drawLine(r.x + r.width, r.y, r.x + r.width, r.y + r.height);
      }


      // st stays null when neither edge is clipped, so the graphics stroke is then left as it was.
      if (st != null) {
        g.setStroke(st);
      }
    }

  }

  private Editor _mWebAppEditor;
  private CommandManager _mCommandManager;
  private CommandController _mController;

  private PositionPainterProvider _mPainterProvider;

  private ContainerEditingStatusLayer _mContainerEditingStatusLayer =
    new ContainerEditingStatusLayer();

  /**
   * An icon layer that lists the selected clipped node and the current sub node, and gives each
   * its own region. Both regions are rebuilt whenever the node they track changes.
   */
  private class ContainerEditingStatusLayer
    extends IconLayer {
    private Node _mSelectedNode;
    private Node _mTopNode;
    private SubNodeStatusLayerRegion _mActiveRegion;
    private SubNodeStatusLayerRegion _mMainPageRegion;

    public ContainerEditingStatusLayer() {
      super("design.container.editing",
            LayerConstants.CONTAINER_EDITING_LAYER_INDEX);
    }

    protected boolean handleEventsWhenHidden() {
      return false;
    }

    /**
     * Selection events only recheck the selection. A "SubNode" property change rechecks the
     * selection and also refreshes the top node and its region.
     */
    protected void handleViewChangeWhenShown(final XmlModelEvent event) {
      boolean mainPageCheck = false;
      boolean selectionCheck = false;
      if (event.isSelectionChanged() ||
          event.isSelectionCleared() ||
          event.isSelectionOrRangeSelectionChanged()) {
        selectionCheck = true; //change in selection
      } else if (event.isPropertyChanged() &&
                 event.getPropertyChange("SubNode") !=
                 null) {
        mainPageCheck = true;
        selectionCheck = true;
      }


      if (selectionCheck) {
        selectionChanged();
      }

      if (mainPageCheck) {
        boolean reset = true;
        //are we on the main page ?
        final SubNodeInfo sInfo =
          _mWebAppEditor.getXmlViewContext().getXmlView().getSubNodeInfo();
        if (sInfo != null && sInfo.getSubNode() != null) {
          reset = false;
          //have we just switched edit nodes ?
          if (sInfo.getSubNode() != _mTopNode) {
            //yep, so need to reset
            _mTopNode = sInfo.getSubNode();
            _mMainPageRegion =
                this._createLayerRegion(_mWebAppEditor.getXmlViewContext().getXmlView().getDocument());
          }

        }

        // No current sub node means the main page is shown, so the top icon is removed.
        if (reset) {
          _mTopNode = null;
          _mMainPageRegion = null;
        }

        // Relayout makes positionRegion place the new regions or drop the removed ones.
        getLayerManager().relayoutLayers();
      }

    }

    /**
     * Selection and "SubNode" changes are still processed while hidden, so the tracked nodes are
     * current when the layer is shown again.
     */
    protected boolean ignoreViewChangeWhenHidden(final XmlModelEvent event) {
      //don't ignore selection or relevant property changes
      if (event.isSelectionChanged() ||
          event.isSelectionCleared() ||
          event.isSelectionOrRangeSelectionChanged()) {
        return false;
      } else if (event.isPropertyChanged() &&
                 event.getPropertyChange("SubNode") !=
                 null) {
        return false;
      }

      return super.ignoreViewChangeWhenHidden(event);
    }

    /**
     * Rechecks the selection after changes that arrived while hidden, for example a cleared
     * selection.
     */
    protected void viewChangedWhileHidden() {
      //figure out if there is no longer a selection
      selectionChanged();
    }

    /**
     * Only a selection of exactly one node that the resolver accepts and whose status is not NONE
     * produces an active region. Empty, multi-node or other selections clear it. A new region is
     * created on every call, even for the same node.
     */
    private void selectionChanged() {
      boolean reset = true;

      XmlDomUtils.SelectionState selState =
        XmlDomUtils.analyzeSelection(getModel().getSelection());
      if (!selState.empty) {
        if (selState.nodes != null && (selState.nodes.size() == 1)) {
          Node node = (Node)selState.nodes.get(0);
          LayoutXmlView model =
            _mWebAppEditor.getXmlViewContext().getXmlView();
          WebAppMetadataResolver res = model.getWebAppMetadataResolver();
          if (res.isContainerEditable(node, null)) {
            SubNodeUtils.ContainerEditing ces =
              SubNodeUtils.getcontainerEditingStatus(_mWebAppEditor.getXmlViewContext().getXmlContext(),
                                                     node);
            if (ces != SubNodeUtils.ContainerEditing.NONE) {
              _mSelectedNode = node;
              _mActiveRegion = this._createLayerRegion(_mSelectedNode);
              reset = false;
            }
          }
        }
      }

      if (reset) {
        _mSelectedNode = null;
        _mActiveRegion = null;
      }
    }

    protected void positionRegion(final DefaultLayerRegion region,
                                  final Rectangle nodeBounds,
                                  final Shape[] nodeShapes,
                                  final Area usedArea) {
      // A region with no size yet falls back to its icon's dimensions.
      int width = region.width;
      if (width <= 0) {
        width = region.getIcon().getIconWidth();
      }
      int height = region.height;
      if (height <= 0) {
        height = region.getIcon().getIconHeight();
      }

      // The icon's right edge is aligned with the node's right edge and its top with the node's
      // vertical middle. For example, bounds x=100, width=50 and a 16-pixel icon give x=134.
      // Clamping to a designer width of 140 then gives min(124,134)=124.
      int x =
        nodeBounds.x + nodeBounds.width - width;

      int y =
        nodeBounds.y + nodeBounds.height / 2;

      //sort out local view size issues
      Dimension pageSize = this.getLayerManager().getDesignerSize();
      x = Math.max(0, x);
      y = Math.max(0, y);
      x = Math.min(pageSize.width - width, x);
      y = Math.min(pageSize.height - height, y);

      //set location in zone
      region.setLocation(x, y);
      // Icon bounds are stored only on the two tracked regions; _isWithin hit-tests against them.
      if (region == _mActiveRegion) {
        _mActiveRegion.setIconBounds(new Rectangle(x, y, width, height));
      } else if (region == _mMainPageRegion) {
        _mMainPageRegion.setIconBounds(new Rectangle(x, y, width, height));
      }
    }

    /**
     * The selected node comes first. If it is also the top node, it appears twice, and
     * getRegionForNode returns the selection region for both entries.
     */
    protected Iterator<Node> getPotentialNodesWithIcons() {
      final ArrayList<Node> potentials = new ArrayList<Node>(1);
      if (_mSelectedNode != null) {
        potentials.add(_mSelectedNode);
      }

      if (_mTopNode != null) {
        potentials.add(_mTopNode);
      }

      return potentials.iterator();
    }

    /**
     * Nodes are matched by identity, not equality.
     */
    protected DefaultLayerRegion getRegionForNode(Node node) {
      if (node == _mSelectedNode) {
        return _mActiveRegion;
      } else if (node == _mTopNode) {
        return _mMainPageRegion;
      } else {
        return null;
      }
    }

    private SubNodeStatusLayerRegion _createLayerRegion(Node node) {
      return new SubNodeStatusLayerRegion(getLayerManager(), node);
    }
  }

  /**
   * A clickable icon region for one node. An element node gets one set of icon, rollover, pressed
   * and text resources; a document or null node gets the other set.
   */
  private class SubNodeStatusLayerRegion
    extends DefaultLayerRegion {
    private Rectangle _bounds;
    private Node _node;

    SubNodeStatusLayerRegion(LayerManager lManager, final Node node) {
      super(lManager,
            (node != null && node.getNodeType() != Node.DOCUMENT_NODE) ?
        HtmlArb.getIcon(277) :
        HtmlArb.getIcon(282),
            (node != null && node.getNodeType() != Node.DOCUMENT_NODE) ?
            HtmlArb.getString(280) :
            HtmlArb.getString(281)

      );
      if (node != null && node.getNodeType() != Node.DOCUMENT_NODE) {
        setRolloverIcon(HtmlArb.getIcon(278));
        setPressedIcon(HtmlArb.getIcon(279));
      } else {
        setRolloverIcon(HtmlArb.getIcon(283));
        setPressedIcon(HtmlArb.getIcon(284));
      }
      _node = node;
    }

    /**
     * Returning true makes the layer forward mouse events to this region.
     */
    public boolean sendMouseEvents() {
      return true;
    }

    /**
     * The hand cursor is set only when the pointer is inside the stored icon bounds.
     */
    public void mouseEntered(MouseEvent e) {
      if (_isWithin(e)) {
        setDefaultCursor();
      }
    }

    protected Cursor getDefaultCursor() {
      return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
    }

    protected boolean invokeActionsOnClick() {
      return true;
    }

    /**
     * Clicks run the action only inside the icon bounds. _bounds stays null until positionRegion
     * sets it, so clicks before the first layout do nothing.
     */
    protected boolean invokeActionsOnClick(MouseEvent event) {
      return _isWithin(event);
    }

    private boolean _isWithin(MouseEvent e) {
      return _bounds != null && _bounds.contains(e.getPoint());
    }

    /** Shows the content of the node when the region is clicked. */
    protected void invokeActions(MouseEvent e) {
      // For the main page region, _node is the view's document.
      SubNodeUtils.showContent(_node,
                               _mWebAppEditor.getXmlViewContext().getXmlView());
    }

    /**
     * Called only from positionRegion after the region is located.
     */
    protected void setIconBounds(Rectangle bounds) {
      _bounds = bounds;
    }
  }
}
