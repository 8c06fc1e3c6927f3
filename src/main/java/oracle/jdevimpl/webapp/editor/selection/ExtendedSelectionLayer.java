package oracle.jdevimpl.webapp.editor.selection;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.dnd.Autoscroll;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.Timer;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.layer.LayerManager;
import oracle.jdeveloper.layout.designer.layer.SelectionLayer;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandleFactory;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainterFactory;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;
import oracle.jdeveloper.layout.designer.util.GeometryUtils;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.renderer.el.ELUtils;
import oracle.jdevimpl.webapp.design.renderer.el.UserTextELUtils;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableSelectionData;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.WordLocator;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.range.Range;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExtendedSelectionLayer extends SelectionLayer
{
  //////////////////////////////////////////////////////////////////////////////
  // LAYER OVERRIDES
  //////////////////////////////////////////////////////////////////////////////
  
  public float getPaintZIndex()
  {
    if (Debug.ALLOW_OVERLAY_BLEEDING)
    {
      // With overlay bleeding enabled, the layer paints just above a fixed depth of 50000 instead
      // of the inherited depth.
      return LayerConstants.next(50000.0f);
    }
    return super.getPaintZIndex();
  }
  
  public boolean isActive()
  {
    // The layer stays inactive for the whole time a drop is in progress in the editor.
    return super.isActive() &&
      !getEditor().getEditorContext().getBooleanState("editor-drop-started");
  }
  
  public void releaseLayer(LayerManager layerManager)
  {
    getEditor().getEditorContext().removePropertyChangeListener("editor-drop-started", m_EditorPropertyListener);
    super.releaseLayer(layerManager);
  }
  
  public void installLayer(LayerManager layerManager)
  {
    super.installLayer(layerManager);
    // The listener is added after the base install and removed before the base release, so it is
    // registered only while the layer is installed.
    getEditor().getEditorContext().addPropertyChangeListener("editor-drop-started", m_EditorPropertyListener);
  }
  
  protected boolean ignoreViewChangeWhenHidden(XmlModelEvent event)
  {
    boolean canIgnoreChange = super.ignoreViewChangeWhenHidden(event);
    
    if (!canIgnoreChange)
    {
      // we do not ignore the change but we do not update the position
      // immediately... we clear temporary data from saveStartingPosition()
      // but instead of calling it immediately we call it next time when
      // this layer will be active
      clearSelectionState();

      // the ignoreNextSelectionChange flag could be set to true some time
      // before the document changed event which was not handled because
      // this feature was not active... in such case we want to reset
      // the flag to assure that next selection change will be handled by us
      m_IgnoreNextSelectionChange = false;
    }
    
    return canIgnoreChange;
  }
  
  protected void handleViewChangeWhenShown(XmlModelEvent event)
  {
    // make the selection visible if the selection has changed
    // or the cursor location has changed
    if (event.isSelectionOrRangeSelectionChanged() ||
        event.getCursorLocationPropertyChange() != null)
    {
      makeSelectionVisible(true);
    }
    
    if (event.isDomDocumentChanged() || event.isDomTreeChanged())
    {
      // the document has changed - clear the saved selection state
      clearSelectionState();
    }
    else if ((event.isSelectionOrRangeSelectionChanged() ||
              event.isSelectionCleared() ||
              event.getCursorLocationPropertyChange() != null))
    {
      // changes of many things can cause change of cursor location
      if (!m_IgnoreNextSelectionChange)
      {
        // the selection was not changed by us - forget the saved state
        clearSelectionState();
      }
    }
    
    // The flag covers a single view-change event only, so it is cleared whether or not it was
    // used.
    m_IgnoreNextSelectionChange = false;
  }
  
  protected ExtDomPositionHandleFactory getHandleFactory()
  {
    return m_HandleFactory;
  }
  
  protected ExtDomPositionPainterFactory getPainterFactory()
  {
    return getViewManager().getPositionManager();
  }
  
  protected String getNodeLabel(Node node)
  {
    AbstractModel model = getModel();
    model.acquireReadLock();
    
    try
    {
      // Only elements with a non-blank favorite property get a custom label. All other nodes use
      // the inherited label.
      if (node.getNodeType() == Node.ELEMENT_NODE)
      {
        String favProp =
          model.getXmlMetadataResolver().getFavoritePropertyValue(node);
        
        // A value of only whitespace trims to empty and falls back to the plain label.
        if (ModelUtil.hasLength(favProp)) favProp = favProp.trim();
        
        if (ModelUtil.hasLength(favProp))
        {
          String displayName =
            model.getXmlMetadataResolver().getShortDisplayName(node);
          String favPropStringValue = favProp;
          
          if (ELUtils.isEvalExpression(favProp))
          {
            DesignTimeDocumentContext dtDocContext = getDesignTimeDocumentContext();
            
            if (dtDocContext != null)
            {
              favPropStringValue = "";
            }
            else
            {
              favPropStringValue = "";
            }
            
            if (!ModelUtil.hasLength(favPropStringValue))
            {
              // An EL expression with no evaluated text is shown in abbreviated form.
              favPropStringValue = UserTextELUtils.abbreviateExpression(favProp);
            }
          }
          
          // For example, display name "x" and favorite value " Save " give the label "x - Save".
          if (ModelUtil.hasLength(favPropStringValue))
          {
            displayName += " - " + favPropStringValue;
          }
          
          return displayName;
        }
      }
      
      return super.getNodeLabel(node);
    }
    finally {
      model.releaseReadLock();
    }
  }
  
  protected Map getDefaultPaintProperties(ExtDomPositionUsage usage,
                                          boolean forInsertionCaret)
  {
    Map map = super.getDefaultPaintProperties(usage, forInsertionCaret);
    
    map.put("label-transaprency",
            SelectionDebugOptions.SELECTION_LABEL_TRANSAPARENCY);
    
    // The box colours and stroke apply only to node boxes, not to the insertion caret.
    if (!forInsertionCaret)
    {
      map.put("span-across-node", Boolean.TRUE);
      map.put("arc-effect-color",
              VisualOptions.DEFAULT_BOX_LABEL_ARC_EFFECT_COLOR);
      map.put("inner-shadow-color",
              VisualOptions.DEFAULT_BOX_LABEL_SHADOW_COLOR);
      map.put("backgound-color-gradient",
              VisualOptions.DEFAULT_BOX_LABEL_COLOR_GRADIENT);
      map.put("color",
              VisualOptions.DEFAULT_BOX_HIGHLIGHT_COLOR);
      map.put("border-color",
              VisualOptions.DEFAULT_BOX_HIGHLIGHT_BORDER_COLOR);
      map.put("border-stroke",
              new BasicStroke(1.0f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER));
    }
    
    return map;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // ExtendedSelectionLayer SPECIFIC METHODS
  //////////////////////////////////////////////////////////////////////////////
  
  protected void handleMousePressed(MouseEvent e)
  {
    // reset the flag telling whether this mouse press set the selection
    m_MousePressedSetSelection = false;

    // no drag when mouse pressed
    m_StartingDragSelection = false;
    m_UpdatingDragSelection = false;

    // get position under mouse
    ExtendedDomPosition posInfo = null;
    ExtendedDomPosition currentPosInfo = getCurrentPosition();
    
    // A press on the current node's selection area reuses the already resolved position instead of
    // hit-testing the point again.
    if (currentPosInfo != null && currentPosInfo.isOn)
    {
      if (isOverSelectionArea(e.getPoint()))
      {
        if (Debug.SELECTION_TRACE)
        {
        }
        
        posInfo = currentPosInfo;
      }
    }
    
    if (posInfo == null)
    {
      posInfo = getPositionInfo(e.getPoint());
    }
    
    // Control presses are left to handleMouseClicked, which toggles node membership.
    if (posInfo != null && !e.isControlDown())
    {
      if (e.isShiftDown()) // with shift we select text
      {
        // get position under the mouse to extend the selection
        Point loc = e.getPoint();
        
        ExtendedDomPosition info = getPositionInfo(loc);
        
        if (info != null)
        {
          // extend the selection to the new end
          updateSelectionEnd(info, loc);
        }
      }
      else if (!isSelected(posInfo))
      {
        // Remembered so that the click following this press does not set the same selection a
        // second time.
        m_MousePressedSetSelection = setSelection(posInfo, e.getPoint());
        
        // A press on a node allows drag-and-drop of that node. A press on a text position instead
        // starts a drag selection, and drag-and-drop is turned off for this gesture.
        if (posInfo.isOn)
        {
          // can start drag if pressed on a node
          getEditor().setCanStartDrag(true);
        }
        else
        {
          // cannot start drag
          getEditor().setCanStartDrag(false);
          
          // start drag selection
          m_StartingDragSelection = true;
          m_UpdatingDragSelection = false;
          
          // initialize autoscrolling
          initializeAutoscrolling(e.getPoint());
        }
      }
      else
      {
        // can start drag if pressed above currently selected node
        getEditor().setCanStartDrag(true);
      }
    }
    
    // The press is consumed only when drag-and-drop is off, so the editor's own drag handling
    // still sees presses that may start a drag.
    if (!getEditor().getCanStartDrag())
    {
      // consume the event
      e.consume();
    }
  }
  
  protected void handleMouseDragged(MouseEvent e)
  {
    // The drag did not start a selection here, for example a press on a node or with Control held.
    // Any autoscroll left from an earlier gesture is stopped.
    if (!m_StartingDragSelection && !m_UpdatingDragSelection)
    {
      clearAutoscroll();
      return;
    }
    
    // The first drag event after a text press switches from "starting" to "updating". Later drag
    // events only update.
    if (m_StartingDragSelection)
    {
      // start selection
      m_UpdatingDragSelection = true;
      // clear the flags
      m_StartingDragSelection = false;
    }
    
    if (m_UpdatingDragSelection)
    {
      // get end location of the selection
      Point loc = e.getPoint();
      
      // find the position under the mouse
      ExtendedDomPosition info = getPositionInfo(loc);
      
      // if a position was found
      if (info != null)
      {
        // update selection end
        updateSelectionEnd(info, loc);
      }
      
      // auto scroll view if necessary
      updateAutoscroll(e.getPoint());
    }
    
    // consume the event
    e.consume();
  }
  
  protected void handleMouseReleased(MouseEvent e)
  {
    // clear autoscrolling
    clearAutoscroll();
    
    // clear drag selection
    m_StartingDragSelection = false;
    m_UpdatingDragSelection = false;
    // the changes of the drag or Shift+press were seen; an end that changed nothing left the flag
    m_IgnoreNextSelectionChange = false;

    // if not over selection area, clear current node
    if (!isOverSelectionArea(e.getPoint()))
    {
      clearCurrentNode();
    }
    
    // editor should accept DnD when mouse is released
    getEditor().setCanStartDrag(true);
    
    // hide the event
    e.consume();
  }
  
  protected void handleMouseClicked(MouseEvent e)
  {
    boolean clickOnSelectionArea = false;
    
    if (isOverSelectionArea(e.getPoint()))
    {
      clickOnSelectionArea = true;
    }

    boolean consume = true;

    // A popup click changes the selection only when the point is outside it, so a right-click
    // keeps an existing multi-node selection.
    if (e.isPopupTrigger())
    {
      ExtendedDomPosition posInfo = getPositionInfo(e.getPoint());

      if (posInfo != null && !isSelected(posInfo))
      {
        // set new selection if necessary
        setSelection(posInfo, e.getPoint());
      }
    }
    else if (e.isControlDown())
    {
      toggleNodeSelection(e.getX(), e.getY());
    }
    else if (!e.isShiftDown())
    {
      // A click count of 2 selects a word and 3 selects the line. Higher counts fall through
      // without changing the selection.
      if (e.getClickCount() == 2)
      {
        ExtendedDomPosition posInfo = getPositionInfo(e.getPoint());
        
        // select word
        consume = selectWord(posInfo);
      }
      else if (e.getClickCount() == 3)
      {
        // select text line (with whole text)
        selectLine(e.getX(), e.getY());
      }
      else if (!clickOnSelectionArea) // single click
      {
        // Skipped when the matching press already set the selection.
        if (!m_MousePressedSetSelection)
        {
          ExtendedDomPosition posInfo = getPositionInfo(e.getPoint());
          
          // set new selection
          consume = setSelection(posInfo, e.getPoint());
        }
      }
      else if (getCurrentNode() != null)
      {
        // set selection to the current node
        XmlDomUtils.setSelection(getModel(), getCurrentNode());
      }
    }
    
    // clear flag for next mouse click
    m_MousePressedSetSelection = false;
    
    // A click that changed nothing is not consumed, so other handlers can still act on it.
    if (consume)
    {
      // hide the event
      getLayerManager().consumeDispatchedEvent();
    }
  }
  
  /**
   * Selects the word at the given position.
   */
  private boolean selectWord(ExtendedDomPosition posInfo)
  {
    // a point on a node (an image, a tag's icon) is on no word
    if (posInfo == null || posInfo.isOn)
    {
      return false;
    }
    
    DomPosition contextPosition = posInfo.position;
    
    // find location of the word relative to the position
    int wordLocation = WordLocator.findWordLocation(contextPosition);
    
    DomPosition wordStart;
    DomPosition wordEnd;
    
    // obtain read lock
    getModel().acquireReadLock();
    
    try
    {
      // Values 1 to 4 come from WordLocator.findWordLocation. Any other value returns false
      // without touching the selection, and the read lock is still released by the finally block.
      switch (wordLocation)
      {
        case 1: // position is inside the word
        {
          wordStart = WordLocator.findWordStart(contextPosition,
                                                getWebAppMetadataResolver());
          wordEnd   = WordLocator.findWordEnd(contextPosition,
                                              getWebAppMetadataResolver());
        }
          break;
        case 2: // position is between two words
        {
          // select the space between the words
          wordStart = WordLocator.findPrevWordEnd(contextPosition);
          wordEnd   = WordLocator.findNextWordStart(contextPosition,
                                                    getWebAppMetadataResolver());
        }
          break;
        case 3: // position is at the start of the word
        {
          wordStart = contextPosition;
          wordEnd   = WordLocator.findWordEnd(contextPosition,
                                              getWebAppMetadataResolver());
        }
          break;
        case 4: // position is at the end of the word
        {
          wordStart = WordLocator.findWordStart(contextPosition,
                                                getWebAppMetadataResolver());
          wordEnd   = contextPosition;
        }
          break;
        default:
        {
          return false;
        }
      }
    }
    finally
    {
      // unlock the model object
      getModel().releaseReadLock();
    }
    
    // if the word start and end is valid - update the selection
    if (wordStart != null && wordEnd != null)
    {
      // get model to update selection
      AbstractModel model = getModel();
      // set selection of given range
      XmlDomUtils.setSelection(model, wordStart, wordEnd);
      return true;
    }
    
    return false;
  }
  
  private void selectLine(int x, int y)
  {
    Range lineRange = getViewManager().getLineRange(x, y);
    
    if (lineRange != null)
    {
      // first transform this range to source document nodes
      PositionManager posManager = getViewManager().getPositionManager();
      
      PositionInfo startPosInfo =
        posManager.createViewPositionInfo(lineRange.getStartPosition());
      
      PositionInfo endPosInfo   =
        posManager.createViewPositionInfo(lineRange.getEndPosition());
      
      if (startPosInfo != null && endPosInfo != null)
      {
        // get the selection start position from the DOM position
        DomPosition startLine = startPosInfo.getDomPosition();
        // get the selection end position from the DOM position
        DomPosition endLine   = endPosInfo.getDomPosition();
        
        // A line is selected only when its start resolves to a position rather than a node.
        if (!startPosInfo.isDomPositionOn())
        {
          // update the selection if the positions are comparable
          if (startLine.isComparableTo(endLine))
          {
            // get model to update selection
            AbstractModel model = getModel();
            // set selection of given range
            XmlDomUtils.setSelection(model, startLine, endLine);
          }
        }
      }
      
      // Both PositionInfo objects are destroyed and the range is detached even when no selection
      // was made.
      if (startPosInfo != null) startPosInfo.destroy();
      if (endPosInfo   != null) endPosInfo.destroy();
      
      // detach the line range
      lineRange.detach();
    }
  }
  
  protected boolean setSelection(ExtendedDomPosition posInfo, Selection selection)
  {
    if (posInfo == null)
    {
      // position not found
      return false;
    }
    
    if (posInfo.isOn)
    {
      // this is the selection node
      Node nodeToSelect = posInfo.getRelatedDomNode();
      
      // analyze current selection
      XmlDomUtils.SelectionState selState =
        XmlDomUtils.analyzeSelection(selection);
      
      // A node that is already the only selected node is not selected again, and false tells the
      // caller nothing changed.
      if (selState.nodes != null &&
          selState.nodes.size() == 1 &&
          selState.nodes.contains(nodeToSelect))
      {
        // this node was already selected, don't set the
        // selection again
        return false;
      }
      
      if (Debug.SELECTION_TRACE)
      {
      }
      
      // set selection to the new node
      return XmlDomUtils.setSelection(getModel(), nodeToSelect);
    }
    else // this is the selection position
    {
      DomPosition position = posInfo.position;
      
      // analyze current selection
      XmlDomUtils.SelectionState selState =
        XmlDomUtils.analyzeSelection(selection);
      
      // Comparability is checked before equality. A cursor already at this position with no range
      // reports no change.
      if (selState.cursor != null &&
          selState.range == null &&
          selState.cursor.isComparableTo(position) &&
          selState.cursor.equals(position))
      {
        // the cursor is already at this position
        return false;
      }
      
      if (Debug.SELECTION_TRACE)
      {
      }
      
      // set selection to the new position
      return XmlDomUtils.setSelection(getModel(), position);
    }
  }
  
  /**
   * A secondary-button press always updates the selection here, whatever the current selection is.
   */
  protected boolean setSecondarySelectionState(ExtendedDomPosition posInfo,
                                               Point point,
                                               Selection selection)
  {
    // always set the selection if using secondary button
    return true;
  }
  
  private void updateSelectionEnd(ExtendedDomPosition newSelectionEndInfo,
                                  Point location)
  {
    // Must run before the type test, because it turns UNKNOWN into a concrete type. Only EMPTY can
    // remain as a type that needs a plain selection.
    saveStartingPosition();
    
    if (m_SelectionType == SelectionType.EMPTY ||
        m_SelectionType == SelectionType.UNKNOWN)
    {
      setSelection(newSelectionEndInfo, location);
      return;
    }
    
    // from now we are setting selection by ourself so we should ignore
    // change of selection and cursorLocation that we are doing by ourself
    m_IgnoreNextSelectionChange = true;
    
    // get new position
    DomPosition newSelectionEndPos = newSelectionEndInfo.position;
    boolean newEndIsOn = newSelectionEndInfo.isOn;
    boolean newEndInAttribute = newSelectionEndPos.hasAttributeQName();
    
    // if starting position is inside an attribute
    if (m_StartPosition != null && m_StartPosition.hasAttributeQName())
    {
      if (newEndInAttribute &&
          m_StartPosition.isComparableTo(newSelectionEndPos))
      {
        // we have a selection inside one atribute
        XmlDomUtils.setSelection(getModel(),
                                 m_StartPosition, newSelectionEndPos);
        return;
      }
      
      // here we should assure that selection is doing reasonable
      // thing when the attribute is selected
      Element targetElement = (Element)m_StartPosition.getTargetNode();
      
      String attr = targetElement.getAttributeNS(null,
        m_StartPosition.getAttributeQName().getName());
        
      // A missing attribute value counts as length 0, so the end offset is 0 in both directions.
      int attrLength = (attr == null) ? 0 : attr.length();
      
      DomPosition startNodePosition =
        DomPositionFactory.createInsideOrBeforePosition(targetElement);
        
      int compare = 
        startNodePosition.compare(this.getModel().getTreeTraversal(),
                                  newSelectionEndPos);
      
      // A compare of zero or more means the element start is not before the new end, so the end
      // lies at or to the left of the attribute's element.
      boolean beforeStart = compare >= 0;
      
      DomPosition newEnd;
      
      // For an attribute value "abcd" (attrLength 4), an end on the left selects back to offset 0
      // and any other end selects forward to offset 4. The attribute is therefore never left
      // half-selected once the pointer leaves it.
      if (beforeStart)
      {
        // if the end position is in the beginning of the attribute or in
        // some location on the left of it than select the whole attribute
        // from the begin
        newEnd = m_StartPosition.createPositionWithNewOffset(0);
      }
      else
      {
        // the end is on the right of the begin - select whole attribte
        newEnd = m_StartPosition.createPositionWithNewOffset(attrLength);
      }
      
      // update selection with new end position
      XmlDomUtils.setSelection(getModel(), m_StartPosition, newEnd);
      return;
    }
    
    // change if we are currently in the context of table cell
    if (m_StartTableInfo != null)
    {
      // find the table for the target end node
      Node targetNode = newSelectionEndInfo.getRelatedDomNode();
      
      Node targetTableNode =
        TableUtil.findTable(getWebAppMetadataResolver(), targetNode);
      
      if (m_StartTableInfo.getTableNode() == targetTableNode)
      {
        // the selection end is in the same table as the start
        Node tableContentNode = null;
        
        if (m_StartTableInfo.canHaveCells())
        {
          // A column index of -1 means a whole row was the start and a row index of -1 means a
          // whole column. Otherwise a single cell is the start.
          if (m_StartCol == -1)
          {
            tableContentNode = m_StartTableInfo.getRowNodeAt(m_StartRow);
          }
          else if (m_StartRow == -1)
          {
            tableContentNode = m_StartTableInfo.getColNodeAt(m_StartCol);
          }
          else
          {
            tableContentNode = m_StartTableInfo.getCellNodeAt(m_StartRow,
                                                              m_StartCol);
          }
        }
        else
        {
          if (m_StartRow >= 0)
          {
            tableContentNode = m_StartTableInfo.getRowNodeAt(m_StartRow);
          }
          else if (m_StartCol >= 0)
          {
            tableContentNode = m_StartTableInfo.getColNodeAt(m_StartCol);
          }
        }
        
        // Moving within the starting row, column or cell keeps the ordinary position-based
        // selection below instead of switching to table-content selection.
        if (tableContentNode != null &&
            DomUtils.isDescendant(targetNode, tableContentNode))
        {
          // do not do table cell selection if new position is inside
          // start row, column or cell (here we do something similar to
          // what we have done with exiting from the attribute - we do not
          // want to exit from table when we are moving mouse inside the
          // same table)
        }
        else
        {
          int endRow = TableUtil.getRowIndexFromNode(m_StartTableInfo, targetNode);
          int endCol = TableUtil.getColIndexFromNode(m_StartTableInfo, targetNode);
          
          // select the table content between the start and the end
          // row or column
          updateTableSelectionEnd(m_StartTableInfo, m_StartRow, m_StartCol,
                                  endRow, endCol);
          return;
        }
      }
    }
    
    // find the parent which is selection unit or is not descendant of
    // this unit if m_StartPosition is not selection unit itself
    Node endNode = newSelectionEndInfo.getRelatedDomNode();
    boolean endIsOn = newEndIsOn;
    DomPosition endPosition = newSelectionEndPos;
    Node endUnitNode = findSelectionUnitNode(endNode, m_StartNode);
    
    if (endUnitNode != null)
    {
      // we got new selection unit node
      endNode = endUnitNode;
      // but entered point can be before or after the node
      endIsOn = true;
    }
    
    // find the start node which is selection unit or is not descendant of
    // new selection end unit
    Node startNode = m_StartNode;
    // A start without a saved position came from a node selection, so it is treated as a unit and
    // widened to a before or after position below.
    boolean startIsOn = m_StartPosition == null;
    DomPosition startPosition = (m_StartPosition == null) ?
      DomPositionFactory.createInsideOrAfterPosition(m_StartNode) :
      m_StartPosition;
    
    // The start is widened to its outermost unit that does not contain the (possibly widened) end
    // node, so the end is resolved first.
    Node startUnitNode = findSelectionUnitNode(startNode, endNode);
    if (startUnitNode != null)
    {
      // start the selection from the unit node
      startNode = startUnitNode;
      // enter point on unit start is also before the unit
      startIsOn = true;
    }
    
    // Positions that cannot be compared produce no selection change.
    if (startPosition.isComparableTo(endPosition))
    {
      int compare =
        startPosition.compare(getModel().getTreeTraversal(), endPosition);
      
      boolean same = compare == 0;
      // A compare of zero or less means the drag runs forward. The start then takes
      // before(startNode) and the end takes after(endNode), so both unit nodes are fully inside
      // the range. Backward drags mirror this.
      boolean inOrder = compare <= 0;
      
      if (startIsOn)
      {
        // update start position if representing selection/edit unit
        // and the selection node is outside this unit
        if (inOrder)
        {
          startPosition = DomPositionFactory.before(startNode);
        }
        else
        {
          startPosition = DomPositionFactory.after(startNode);
        }
      }
      
      if (endIsOn)
      {
        // update end position if representing selection/edit unit and
        // the selection node is outside this unit
        if (inOrder)
        {
          endPosition = DomPositionFactory.after(endNode);
        }
        else
        {
          endPosition = DomPositionFactory.before(endNode);
        }
      }
      
      // the start and end positions are the same and not related to a
      // unit - there is nothing to select
      if (same && !startIsOn && !endIsOn)
      {
        return;
      }
      
      // update selection (don't call the setSelection() method here unless
      // you would like to fall into infinite loop)
      XmlDomUtils.
        setSelection(getModel(), startPosition, endPosition);
    }
  }
  
  private void updateTableSelectionEnd(TableCellsInfo<Node> tableInfo,
                                       int startRow, int startCol,
                                       int endRow, int endCol)
  {
    // The indices are swapped so the loops always run upward. For example, a start row of 4 and an
    // end row of 2 becomes rows 2 to 4.
    if (startRow > endRow)
    {
      int temp = endRow;
      endRow = startRow;
      startRow = temp;
    }
    if (startCol > endCol)
    {
      int temp = endCol;
      endCol = startCol;
      startCol = temp;
    }
    
    Set<Node> tableContent = new LinkedHashSet<Node>();
    
    if (tableInfo.canHaveCells())
    {
      // Clamping turns a -1 whole-row or whole-column marker into "from the first index". For
      // example, startCol -1 and endCol 2 covers columns 0 to 2 of each row.
      startCol = Math.max(0, startCol);
      startRow = Math.max(0, startRow);
      
      for (int row = startRow; row <= endRow; row++)
      {
        for (int col = startCol; col <= endCol; col++)
        {
          Node cell = tableInfo.getCellNodeAt(row, col);
          if (cell != null) tableContent.add(cell);
        }
      }
    }
    else
    {
      if (startRow >= 0)
      {
        for (int row = startRow; row <= endRow; row++)
        {
          Node rowNode = tableInfo.getRowNodeAt(row);
          if (rowNode != null)
          {
            tableContent.add(rowNode);
          }
        }
      }
      else if (startCol >= 0)
      {
        for (int col = startCol; col <= endCol; col++)
        {
          Node colNode = tableInfo.getColNodeAt(col);
          if (colNode != null)
          {
            tableContent.add(colNode);
          }
        }
      }
      else
      {
        // With neither a row nor a column index, the whole table node is selected.
        tableContent.add(tableInfo.getTableNode());
      }
    }
    
    // An empty set leaves the current selection untouched.
    if (!tableContent.isEmpty())
    {
      // update selection (don't call the setSelection() method here unless
      // you would like to fall into infinite loop)
      XmlView model = getModel();
      
      // Setting the nodes happens in one transaction. If the commit throws, ok stays false and the
      // finally block rolls the change back.
      model.startTransaction(new TransactionOptions("select table content", true));
      
      boolean ok = false;
      
      try
      {
        XmlDomUtils.setSelection(model, new LinkedList(tableContent));
        model.commitTransaction();
        ok = true;
      }
      catch (XmlCommitException xce)
      {
      }
      finally
      {
        if (!ok) model.rollbackTransaction();
      }
    }
  }
  
  protected void toggleNodeSelection(int x, int y)
  {
    Node node = getNodeAt(x, y);
    
    // make sure to take "span" elements related to the same flow object as
    // node on which we clicked
    if (node != null) node = findFlowNode(node);
    
    if (node == null) return;
    
    // analyze the selection
    AbstractModel model = getModel();
    
    XmlDomUtils.SelectionState selState =
      XmlDomUtils.analyzeSelection(model.getSelection());
      
    if (!selState.empty)
    {
      // The current selection is a cursor or range with no nodes, so a Control click replaces it
      // with this node alone.
      if (selState.nodes == null)
      {
        XmlDomUtils.setSelection(getModel(), node);
      }
      else
      {
        boolean ok = false;
        
        try
        {
          model.startTransaction(new TransactionOptions("toggle selection", true));
          
          // remove the node if it is selected (together with selected
          // nodes inside it), otherwise add it to the selection
          boolean removed = false;
          
          // Deselects the clicked node and any selected nodes inside it. If the node was not
          // selected, it is added instead.
          for (Node sel : selState.nodes)
          {
            if (sel == node)
            {
              model.getSelection().remove(sel);
              removed = true;
            }
            else if (DomUtils.isDescendant(sel, node))
            {
              model.getSelection().remove(sel);
            }
          }
          
          if (!removed)
          {
            model.getSelection().add(node);
          }
          
          // now update cursor location and commit the transaction
          Node latestNode = model.getSelection().getLatestSelectedNode();
          
          // The cursor follows the most recently selected node and is cleared when no node remains
          // selected.
          if (latestNode == null)
          {
            model.getSelection().setCursorLocation(null);
          }
          else
          {
            DomPosition cursor = DomPositionFactory.
              createInsideOrAfterPosition(latestNode);
            
            model.getSelection().setCursorLocation(cursor);
          }
          
          model.commitTransaction();
          ok = true;
        }
        catch (XmlCommitException xce)
        {
        }
        finally
        {
          if (!ok) model.rollbackTransaction();
        }
      }
    }
    else
    {
      XmlDomUtils.setSelection(getModel(), node);
    }
  }
  
  private Node findFlowNode(Node targetNode)
  {
    // acquire read lock on the model
    getModel().acquireReadLock();
    
    try
    {
      WebAppMetadataResolver resolver = getWebAppMetadataResolver();
      
      // Leaf elements that are not text are returned as they are. Other nodes climb to the nearest
      // block or non-HTML element, and the method returns null if no such ancestor exists.
      if (!resolver.allowsChildren(targetNode) &&
          !DomUtils.isText(targetNode))
      {
        // special node that cannot have children (like <br>)
        return targetNode;
      }
      
      // find the parents flow node
      GrammarResolver gr = getModel().getContext().getGrammarResolver();
      NamespaceManager namespaceManager = NamespaceManager.getInstance();
      
      while (targetNode != null)
      {
        // check if current target node is flow node (block
        // or external element)
        if (resolver.isBlock(targetNode) ||
            (targetNode.getNodeType() == Node.ELEMENT_NODE &&
              !namespaceManager.isHtmlNamespace(targetNode.getNamespaceURI(), gr)))
        {
          return targetNode;
        }
        
        targetNode = targetNode.getParentNode();
      }
    }
    finally
    {
      // release read lock on the model
      getModel().releaseReadLock();
    }
    
    return null;
  }
  
  /**
   * Returns the outermost selection-unit ancestor of node (node itself included) that does not
   * contain relNode. It returns null if the innermost unit already contains relNode. Recursing
   * from the parent walks outward one unit at a time, and the first unit that contains relNode
   * stops the climb.
   */
  private Node findSelectionUnitNode(Node node, Node relNode)
  {
    Node selectionUnit = findSelectionUnitNode(node);
    
    if (selectionUnit != null)
    {
      if (DomUtils.isDescendant(relNode, selectionUnit))
      {
        // if relative node is inside the selection unit then
        // we do not have a valid selection
        return null;
      }
      
      if (node.getParentNode() != null)
      {
        Node parenSelectionUnit =
          findSelectionUnitNode(node.getParentNode(), relNode);
        
        if (parenSelectionUnit != null)
        {
          return parenSelectionUnit;
        }
      }
      
      return selectionUnit;
    }
    
    return null;
  }
  
  private Node findSelectionUnitNode(Node node)
  {
    // acquire read lock on the model
    getModel().acquireReadLock();
    
    try
    {
      WebAppMetadataResolver resolver = getWebAppMetadataResolver();
      
      while (node != null)
      {
        if (resolver.isSelectionUnit(node))
        {
          return node;
        }
        
        node = node.getParentNode();
      }
    }
    finally
    {
      // release read lock on the model
      getModel().releaseReadLock();
    }
    
    return null;
  }
  
  protected boolean isSelected(ExtendedDomPosition posInfo)
  {
    if (posInfo == null)
    {
      // null position is not selected
      return false;
    }
    
    XmlView model = getModel();
    // analyze current selection
    XmlDomUtils.SelectionState selState =
      XmlDomUtils.analyzeSelection(model.getSelection());
      
    return isSelected(posInfo, selState);
  }
  
  /**
   * A collapsed cursor never counts as selecting anything. A range checks the node or position
   * against the range. A node selection matches the target when it is a selected node or lies
   * inside one.
   */
  private boolean isSelected(ExtendedDomPosition info,
                             XmlDomUtils.SelectionState selState)
  {
    if (selState.empty)
    {
      return false; // position of interest cannot be inside the selection
    }
    
    if (selState.cursor == null)
    {
      AbstractModel model = getModel();
      
      if (selState.range != null)
      {
        if (info.isOn)
        {
          // get target node to check
          Node targetNode = info.getRelatedDomNode();
          
          // now check whether this node is inside the range
          if (XmlDomUtils.isInRange(model, selState.range, targetNode))
          {
            // this is a selected node
            return true;
          }
          
          return false;
        }
        else // !info.isOn
        {
          // get target position to check
          DomPosition pos = info.position;
          
          // now check whether this position is inside the range
          if (XmlDomUtils.isInRange(model, selState.range, pos))
          {
            // this is a selected position
            return true;
          }
          
          return false;
        }
      }
      
      TreeTraversal traversal = model.getTreeTraversal();
      
      Node targetNode;
      if (info.isOn)
      {
        // A position on a node tests that node itself. A position between nodes tests its
        // container.
        targetNode = info.position.getTargetNode();
      }
      else
      {
        targetNode = info.position.getContainerNode(traversal);
      }
      
      // for each selected node, check if the position's related node
      // lies inside that node
      Iterator<Node> selectedNodes = selState.nodes.iterator();
      
      while (selectedNodes.hasNext())
      {
        Node selectedNode = selectedNodes.next();
        
        if ((targetNode == selectedNode ||
             DomUtils.isDescendant(traversal, targetNode, selectedNode)))
        {
          // selected by one of selected nodes
          return true;
        }
      }
    }
    
    return false;
  }
  
  protected void makeSelectionVisible(boolean always)
  {
    XmlDomUtils.SelectionState selState =
      XmlDomUtils.analyzeSelection(getModel().getSelection());
    
    DomPosition sourcePos  = null;
    Node        sourceNode = null;
    
    if (selState.cursor != null ||
        selState.range != null ||
        selState.nodes != null)
    {
      // When forced, the view scrolls to the cursor, otherwise to the range end, otherwise to the
      // last selected node. When not forced, only a cursor or a single node is brought into view.
      if (always)
      {
        if (selState.cursor != null)
        {
          sourcePos  = selState.cursor;
        }
        else if (selState.range != null)
        {
          sourcePos  = selState.range.getEnd();
        }
        else
        {
          sourceNode = selState.nodes.get(selState.nodes.size() - 1);
        }
      }
      else if (selState.cursor != null ||
               (selState.nodes != null && selState.nodes.size() == 1))
      {
        if (selState.cursor != null)
        {
          sourcePos  = selState.cursor;
        }
        else
        {
          sourceNode = selState.nodes.get(0);
        }
      }
    }
    
    if (sourcePos != null || sourceNode != null)
    {
      ViewManager viewMngr = getViewManager();
      
      // Shapes are not taken while the layout is invalid, so nothing is scrolled until it is valid
      // again.
      if (!viewMngr.isLayoutValid()) return;
      
      Shape shapeToScroll = null;
      
      if (sourceNode != null)
      {
        shapeToScroll = viewMngr.getSourceNodeShape(sourceNode);
      }
      else
      {
        Shape[] shapes = getPositionShapes(sourcePos);
        
        if (shapes != null && shapes.length > 0)
        {
          // The last shape is the one at the end of a position drawn as several pieces.
          shapeToScroll = shapes[shapes.length - 1];
        }
      }
      
      if (shapeToScroll != null)
      {
        viewMngr.getScroller().ensureVisible(shapeToScroll.getBounds());
      }
    }
  }
  
  /**
   * Records the anchor for extending a selection, but only once: after the first call the type is
   * no longer UNKNOWN, so later drag steps keep the same start. Only clearSelectionState() puts
   * the type back to UNKNOWN.
   */
  private void saveStartingPosition()
  {
    if (m_SelectionType != SelectionType.UNKNOWN)
    {
      return;
    }
    
    XmlView model = getModel();
    
    // analyze current selection
    XmlDomUtils.SelectionState selState =
      XmlDomUtils.analyzeSelection(model.getSelection());
    
    if (selState.empty)
    {
      m_SelectionType = SelectionType.EMPTY;
      return;
    }
    
    Node selNode;
    
    // One node or none gives a single anchor. Several nodes give NODES, with table indices taken
    // from the selected cells when they form a table selection.
    if (selState.nodes == null || selState.nodes.size() == 1)
    {
      if (selState.cursor != null)
      {
        m_SelectionType = SelectionType.COLLAPSED;
        m_StartPosition = selState.cursor;
        m_StartNode = m_StartPosition.getContainerNode();
        selNode = m_StartNode;
      }
      else if (selState.range != null)
      {
        m_SelectionType = SelectionType.RANGE;
        
        // For a reversed range the anchor is its end, which is where the user started, so
        // extending keeps that side fixed.
        m_StartPosition = selState.reversedRange ?
          selState.range.getEnd() : selState.range.getStart();
          
        m_StartNode = m_StartPosition.getContainerNode();
        
        // The common ancestor of both range ends is what is looked up in the enclosing table.
        selNode = DomUtils
          .lowestCommonAncestor(selState.range.getStart().getTargetNode(),
                                selState.range.getEnd().getTargetNode());
      }
      else
      {
        m_SelectionType = SelectionType.NODE;
        m_StartNode = selState.nodes.get(0);
        selNode = m_StartNode;
      }
    }
    else
    {
      m_SelectionType = SelectionType.NODES;
      m_StartNode = model.getSelection().getFirstSelectedNode();
      
      TableSelectionData tableSel =
        TableSelectionData.createTableSelectionData(getWebAppMetadataResolver(),
                                                    model.getSelection().getSelectedNodesArray());
      
      if (tableSel != null)
      {
        m_StartTableInfo = tableSel.getTableCellsInfo();
        m_StartCol = tableSel.getFirstCellColIndex();
        m_StartRow = tableSel.getFirstCellRowIndex();
      }
      
      return;
    }
    
    Node tableNode = TableUtil.findTable(getWebAppMetadataResolver(), selNode);
    
    if (tableNode != null)
    {
      m_StartTableInfo =
        TableUtil.getTableCellsInfo(getWebAppMetadataResolver(), tableNode);
      m_StartCol = TableUtil.getColIndexFromNode(m_StartTableInfo, selNode);
      m_StartRow = TableUtil.getRowIndexFromNode(m_StartTableInfo, selNode);
    }
  }
  
  private void clearSelectionState()
  {
    clearCurrentNode();
    m_SelectionType = SelectionType.UNKNOWN;
    m_StartPosition = null;
    m_StartNode = null;
    m_StartTableInfo = null;
    // -1 marks "no row" and "no column" for the table-selection code.
    m_StartCol = -1;
    m_StartRow = -1;
  }
  
  protected Node[] getSelectedNodes()
  {
    XmlDomUtils.SelectionState selState =
      XmlDomUtils.analyzeSelection(getModel().getSelection());
    // Returns null when the selection holds no nodes, including cursor and range selections.
    if (!selState.empty && selState.nodes != null)
    {
      Node[] nodes = selState.nodes.toArray(new Node[selState.nodes.size()]);
      return nodes;
    }
    else
    {
      return null;
    }
  }
  
  protected DomPosition getCursor()
  {
    XmlDomUtils.SelectionState selState =
      XmlDomUtils.analyzeSelection(getModel().getSelection());
      
    if (!selState.empty)
    {
      // A node selection has no cursor for this layer, even if the model holds one.
      if (selState.nodes != null)
      {
        return null;
      }
      
      if (selState.cursor != null)
      {
        return selState.cursor;
      }
    }
    
    return null;
  }
  
  private void editorDropStateChanged(boolean dropStarted)
  {
    // The highlight is cleared only while some node is current.
    if (dropStarted && getCurrentNode() != null)
    {
      clearSelectionHighlight();
    }
  }
  
  private WebAppMetadataResolver getWebAppMetadataResolver()
  {
    return (WebAppMetadataResolver)getModel().getXmlMetadataResolver();
  }
  
  private XmlGuiEditor getEditor()
  {
    return (XmlGuiEditor)getLayerManager().getDesignerGui();
  }
  
  private ViewManager getViewManager()
  {
    return getEditor().getViewManager();
  }
  
  private DesignTimeDocumentContext getDesignTimeDocumentContext()
  {
    return DesignTimeEngine.getInstance().
      getDesignTimeDocumentContext(getEditor().getViewDocument(), false);
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // INNER CLASSES
  //////////////////////////////////////////////////////////////////////////////
  
  private class DragSelectionAutoScroller implements ActionListener
  {
    private Component component;
    private Autoscroll autoScroll;
    private Timer timer;
    private Point locn;
    private Point prev;
    private Rectangle outer = new Rectangle();
    private Rectangle inner = new Rectangle();
    private int hysteresis = 10;
    
    /**
     * Timing comes from the desktop DnD autoscroll properties. The delay and interval fall back to
     * 100 ms if reading them throws, and a missing hysteresis value means 10 pixels.
     */
    protected DragSelectionAutoScroller(Component c, Point p)
    {
      component = c;
      autoScroll = (Autoscroll)component;
      Toolkit t = Toolkit.getDefaultToolkit();
      Integer initial;
      
      try
      {
        initial = (Integer)t.getDesktopProperty("DnD.Autoscroll.initialDelay");
      }
      catch (Exception e)
      {
        initial = 100;
      }
      
      Integer interval;
      
      try
      {
        interval = (Integer)t.getDesktopProperty("DnD.Autoscroll.interval");
      }
      catch (Exception e)
      {
        interval = 100;
      }
      
      timer = new Timer(interval, this);
      // Coalescing keeps late ticks from piling up into bursts of scrolling.
      timer.setCoalesce(true);
      timer.setInitialDelay(initial);
      locn = p;
      prev = p;
      
      Integer hysteresisProperty =
        (Integer)t.getDesktopProperty("DnD.Autoscroll.cursorHysteresis");
        
      hysteresis = (hysteresisProperty != null) ?
        hysteresisProperty.intValue() : 10;
        
      timer.start();
    }
    
    /**
     * The region is recomputed on each tick because the component can be resized during a drag.
     */
    private void updateRegion()
    {
      Insets i = autoScroll.getAutoscrollInsets();
      Dimension size = component.getSize();
      
      if (size.width != outer.width || size.height != outer.height)
      {
        outer.setBounds(0, 0, size.width, size.height);
      }
      
      if (inner.x != i.left || inner.y != i.top)
      {
        inner.setLocation(i.left, i.top);
      }
      
      int newWidth = size.width - (i.left + i.right);
      int newHeight = size.height - (i.top + i.bottom);
      
      if (newWidth != inner.width || newHeight != inner.height)
      {
        inner.setSize(newWidth, newHeight);
      }
    }
    
    /**
     * Moves larger than the hysteresis stop the timer, and small ones restart it, so scrolling
     * happens only while the pointer rests. With hysteresis 10, a move from (100,5) to (104,3)
     * keeps it running and a move to (130,5) stops it.
     */
    protected synchronized void updateLocation(Point newLocn)
    {
      prev = locn;
      locn = newLocn;
      
      if (Math.abs(locn.x - prev.x) > hysteresis ||
          Math.abs(locn.y - prev.y) > hysteresis)
      {
        if (timer.isRunning()) timer.stop();
      }
      else
      {
        if (!timer.isRunning()) timer.start();
      }
    }
    
    protected void stop()
    {
      timer.stop();
    }
    
    public synchronized void actionPerformed(ActionEvent e)
    {
      updateRegion();
      
      // Scrolls only while the point is inside the component but within the inset band. For a
      // 400x300 component with 20-pixel insets, the inner rectangle is (20,20,360,260), so
      // (10,150) scrolls and (200,150) does not.
      if (m_UpdatingDragSelection &&
          outer.contains(locn) &&
          !inner.contains(locn))
      {
        autoScroll.autoscroll (locn);
      }
    }
  }
  
  private void initializeAutoscrolling(Point p)
  {
    Component c = getViewManager().getRenderComponent();
    
    // Components without Autoscroll get no scroller. updateAutoscroll and clearAutoscroll both
    // accept the null field.
    if (!(c instanceof Autoscroll)) return;
    
    // Stops any earlier timer before a new scroller replaces it.
    clearAutoscroll();
    
    m_AutoScroller = new DragSelectionAutoScroller(c, p);
  }
  
  private void updateAutoscroll(Point p)
  {
    if (m_AutoScroller != null)
    {
      m_AutoScroller.updateLocation(p);
    }
  }
  
  private void clearAutoscroll()
  {
    if (m_AutoScroller != null)
    {
      m_AutoScroller.stop();
      m_AutoScroller = null;
    }
  }
  
  private class HandleFactory extends ExtDomPositionHandleFactory
  {
    public ExtDomPositionHandle getHandle(ExtendedDomPosition position,
                                          ExtDomPositionUsage usage)
    {
      ExtDomPositionHandle handle = getViewManager().
        getPositionHandleFactory().getHandle(position, usage);
      // Handles are wrapped with limited line lengths. A null handle is returned as it is.
      if (handle != null)
      {
        // replace the handle with one that limits excessively long positions
        handle = new HandleLimiter(handle);
      }
      return handle;
    }
  }
  
  private static class HandleLimiter implements ExtDomPositionHandle
  {
    private final ExtDomPositionHandle m_BasePositionHandle;
    
    HandleLimiter(ExtDomPositionHandle base)
    {
      m_BasePositionHandle = base;
    }
    
    public java.awt.geom.Area getArea()
    {
      // The area is built from the limited shapes, so it matches what getShapes returns.
      return GeometryUtils.getOutlineArea(getShapes());
    }
    
    public java.awt.Rectangle getBounds()
    {
      return m_BasePositionHandle.getBounds();
    }
    
    public Shape getShape()
    {
      return PositionHandleLimiter.limitHorizontalLine(m_BasePositionHandle.getShape());
    }
    
    public Shape[] getShapes()
    {
      Shape[] shapes = m_BasePositionHandle.getShapes();
      if (shapes != null)
      {
        for (int i = 0; i < shapes.length; i++)
        {
          shapes[i] = PositionHandleLimiter.limitLineLength(shapes[i]);
        }
      }
      return shapes;
    }
  }
  
  private class EditorPropertyChangeListener implements PropertyChangeListener
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      String propertyName = evt.getPropertyName();
      
      if ("editor-drop-started".equals(propertyName))
      {
        // A null or non-Boolean new value is treated as "drop not started".
        editorDropStateChanged(Boolean.TRUE.equals(evt.getNewValue()));
      }
    }
  }
  
  private boolean m_MousePressedSetSelection = false;
  
  private boolean m_IgnoreNextSelectionChange;

  private enum SelectionType
  {
    UNKNOWN,
    EMPTY,
    RANGE,
    COLLAPSED,
    NODE,
    NODES
  };
  
  private SelectionType m_SelectionType = SelectionType.UNKNOWN;
  private DomPosition m_StartPosition;
  private Node m_StartNode;
  private TableCellsInfo<Node> m_StartTableInfo;
  private int m_StartCol;
  private int m_StartRow;
  
  private transient DragSelectionAutoScroller m_AutoScroller;
  
  //////////////////////////////////////////////////////////////////////////////
  // INSTANCE FIELDS
  //////////////////////////////////////////////////////////////////////////////

  private HandleFactory m_HandleFactory = new HandleFactory();
  
  private PropertyChangeListener m_EditorPropertyListener =
    new EditorPropertyChangeListener();

  private boolean m_StartingDragSelection;

  private boolean m_UpdatingDragSelection;
}
