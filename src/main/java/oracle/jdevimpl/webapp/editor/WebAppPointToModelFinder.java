/*
 * Maps a mouse point in the visual web page editor to a DOM insertion position in the source
 * document, and to the source node under that point. getClosestPosition works through a fixed
 * chain of strategies. It first tries grid-aware placement among the children of the container
 * under the point. Next it tries near-miss placement beside a sibling, then a hit test by the
 * view's position manager, then the source node of the view node itself. Any candidate found is
 * offered to the editor's registered position-finder extensions, and the first non-null
 * replacement wins. All lookups go through the editor passed to the constructor, and return null
 * while its view model is inactive.
 */
package oracle.jdevimpl.webapp.editor;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.LayoutPointToModelFinder;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.jsp.JspMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.view.PositionInfo;

import org.w3c.dom.Node;

/**
 * Implements the standard <code>PointToModelFinder</code>, but
 * uses JSF tag metadata to improve navigation.
 **/
public class WebAppPointToModelFinder
  extends LayoutPointToModelFinder<Component>
{
  /**
   * The editor is the only state this finder holds; it supplies the view manager, the metadata
   * resolver and the active-view check.
   */
  public WebAppPointToModelFinder(
    XmlGuiEditor editorGui)
  {
    m_Editor = editorGui;
  }

  /**
   * The component argument is ignored; the source node comes from the view manager's own
   * coordinate lookup, or null when the view model is inactive.
   */
  public Node getNodeAt(
    Component component,
    int x,
    int y )
  {
    XmlGuiEditor editor = getEditor();
    if (!editor.isViewModelActive())
      return null;

    return getViewManager().getSourceNodeFromXY(x, y);
    // NOTE: do not use PositionManager here
  }

  /**
   * Both the component and the near node are ignored, so this gives the same result as the
   * two-argument form.
   */
  public ExtendedDomPosition getClosestExtPosition(
    Component component,
    Node nearNode,
    int x,
    int y )
  {
    return getClosestPosition(x, y);
  }

  /**
   * Returns null if the view model is inactive, or if every strategy below fails and no extension
   * supplies a position.
   */
  public ExtendedDomPosition getClosestPosition(int x, int y)
  {
    XmlGuiEditor editor = getEditor();
    if (!editor.isViewModelActive()) 
      return null;

    ViewManager viewManager = getViewManager();

    ExtendedDomPosition extDomPosition = null;
    // The view node under the point decides which container the grid and proximity searches run
    // on; when it is null, both are skipped and only the hit test can produce a result.
    ONode viewNode = viewManager.getViewNodeFromXY(x, y);
    if(viewNode != null)
    {
      // The searches run against an ancestor found by ModelUtil from the view node, not against
      // the view node itself.
      ONode sourceContainer = ModelUtil.findAncestorFromSameSource(viewNode);

      // Grid placement takes precedence; the proximity search runs only when the container yields
      // no grid position.
      DomPosition gridPosition = findGridPosition(sourceContainer, x, y);
      if (gridPosition != null)
        extDomPosition = new ExtendedDomPosition(gridPosition);
      else
      {
        DomPosition aproximatePosition =
          findAproximatePosition(sourceContainer, x, y);
        if (aproximatePosition != null)
          extDomPosition = new ExtendedDomPosition(aproximatePosition);
      }
    }

    if (extDomPosition == null)
    {
      // Fallback hit test. The returned info is destroyed once its position and on-flag have been
      // copied into the new extended position.
      PositionInfo posInfo = viewManager.getPositionManager().hitTest(x, y);
      if (posInfo != null)
      {
        extDomPosition = new ExtendedDomPosition(
                                  posInfo.getDomPosition(),
                                  posInfo.isDomPositionOn());
        posInfo.destroy();
      }
      else if (viewNode != null && viewNode.getSourceNode() != null)
      {
        // Last resort: the view node's own source node, used only when the hit test found nothing.
        extDomPosition = new ExtendedDomPosition(viewNode.getSourceNode());
      }
    }

    if (extDomPosition != null)
    {
      // Extensions are asked in iteration order, and each receives the position found so far.
      Iterator iterator =
        XmlGuiEditor.getPositionFinderExtensions().iterator();

      while (iterator.hasNext())
      {
        XmlGuiPositionFinderExtension positionExtension =
            (XmlGuiPositionFinderExtension)iterator.next();
        ExtendedDomPosition prefferedDomPosition =
                     positionExtension.getPrefferedPosition(getEditor(),
                                                            extDomPosition,
                                                            x, y);
        // The first non-null answer replaces the position and ends the loop, so later extensions
        // are never consulted.
        if (prefferedDomPosition != null)
        {
          extDomPosition = prefferedDomPosition;
          break;
        }
      }
    }

    return extDomPosition;
  }

  /**
   * Unwraps the extended position to its plain DOM position, passing null through.
   */
  public DomPosition getClosestPosition(
    Component component,
    Node nearNode,
    int x,
    int y )
  {
    ExtendedDomPosition extDomPosition = getClosestPosition(x, y);
    if(extDomPosition != null)
      return extDomPosition.position;
    return null;
  }


  /**
   * Places the insertion point beside the horizontally nearest child when the point lies just left
   * or right of it. The container must be a Faces UI component that may have children. Example: a
   * child at x=100 with width 50; x=95 gives a distance of 5, so the result is before it. x=158
   * gives 8, so after it. x=165 gives 15, which is beyond MAX_PROXIMITY, so that child is skipped.
   */
  private DomPosition findAproximatePosition(
    ONode viewNode, int x, int y)
  {
    // if children can not contain view content, we can not pick children
    if (!testChildrenProximity(viewNode) || !viewNode.mayHaveChildren())
      return null;

    // An empty list means there is nothing to place beside, so the result is null.
    List<ONode> nestedNodes = ModelUtil.findNodesFromOtherSources(viewNode);
    if (nestedNodes.isEmpty())
      return null;

    int closestDistance = 0;
    ONode closestHorizontally = null;
    boolean insertBefore = true;

    for (ONode nestedNode : nestedNodes)
    {
      // validate node (content type 1 is an element)
      if (nestedNode.getOContentType() == 1 &&
          "area".equalsIgnoreCase(nestedNode.getName()))
        continue;

      // Facet children are not treated as placement targets.
      if (!isContainedComponent(viewNode, nestedNode))
        continue;

      Rectangle bounds = getViewManager().getAbsBounds(nestedNode);
      // Children with no bounds are skipped, and so are children that actually contain the point,
      // since the point is not beside them.
      if (bounds == null || bounds.contains(x, y))
        continue;

      final int PROXIMITY = MAX_PROXIMITY;
      final int OUT_BOTTOM_OR_TOP = 2|8;
      final int OUT_LEFT_OR_RIGHT = 1|4;
      // The outcode bits are those of java.awt.Rectangle: 1 is left, 2 is top, 4 is right and 8 is
      // bottom. A point diagonal to the child carries a top or bottom bit, so it is skipped too.
      int outCode = bounds.outcode(x,y);
      // we skip picks "on-top-of" or "below" target
      if ((outCode & OUT_BOTTOM_OR_TOP) != 0)
        continue;
    
      if ((outCode & OUT_LEFT_OR_RIGHT) != 0)
      {
        int currentDistance;
        boolean isLeft = (outCode & 1) != 0;
        if (isLeft)
        {
          // Distance from the point to the child's left edge when the point lies to its left, and
          // to its right edge otherwise; both are positive.
          currentDistance = (bounds.x + 0) - x;
        }
        else
        {
          currentDistance = x - (bounds.x + bounds.width);
        }

        // if there already is pick with smaller distance
        // or we are too far
        if ((closestHorizontally != null && currentDistance >= closestDistance) ||
            (currentDistance > PROXIMITY))
          continue;

        // Ties keep the earlier child, because an equal distance is rejected above. A left-side
        // hit means insertion before the child.
        closestDistance = currentDistance;
        insertBefore = isLeft;
        closestHorizontally = nestedNode;
        continue;
      }
    }

    if (closestHorizontally != null)
    {
      Node nestedSource = closestHorizontally.getSourceNode();
      if (insertBefore)
        return DomPositionFactory.before(nestedSource);
      else
        return DomPositionFactory.after(nestedSource);
    }

    return null;
  }

  /**
   * True only when the source node lies in a Faces namespace and the JSP resolver reports it as a
   * Faces UI component; without a JSP resolver the answer is false.
   */
  private boolean testChildrenProximity(ONode viewNode)
  {
    Node sourceNode = viewNode.getSourceNode();
    // A view node of no source node (made by the view alone) is no container of components.
    if (sourceNode == null)
      return false;
    WebAppMetadataResolver mdResolver = getWebAppMetadataResolver();
    boolean facesContainer =
      mdResolver.isFacesNamespace(sourceNode.getNamespaceURI());

    if (facesContainer)
    {
      JspMetadataResolver jspResolver = getJspMetadataResolver();
      if (jspResolver != null)
        return jspResolver.isFacesUIComponent(sourceNode);
    }

    return false; //for now, only FACES container
  }

  /**
   * Uses the container's grid layout type from metadata to pick an insertion point among its
   * children. A grid container with no child nodes yields a position inside it. The result is null
   * when the container is not a grid or its cells overlap.
   */
  private DomPosition findGridPosition(ONode viewNode, int x, int y)
  {
    WebAppMetadataResolver.GridLayoutType gridType = getContainerGridType(viewNode);
    if (gridType == WebAppMetadataResolver.GridLayoutType.none)
      return null;

    List<ONode> childNodes = ModelUtil.findNodesFromOtherSources(viewNode);
    if (childNodes.isEmpty())
      return DomPositionFactory.inside(viewNode.getSourceNode());

    switch (gridType)
    {
      case none:
        break;
      case both:
      {
        // Builds rows of cells from the children's bounds. Children with missing or empty bounds
        // are left out, and the map keeps each cell's bounds for the before/after test later.
        Map<ONode, Rectangle> cellsBounds = new HashMap<ONode, Rectangle>();
        Vector<GridRow> rows = new Vector<GridRow>();
        for (ONode nestedNode : childNodes)
        {
          if (isGridElement(viewNode, nestedNode))
          {
            Rectangle cellBounds = getViewManager().getAbsBounds(nestedNode);
            if (cellBounds != null &&
                cellBounds.width > 0 && cellBounds.height > 0)
            {
              cellsBounds.put(nestedNode, cellBounds);
              if (rows.isEmpty())
              {
                rows.add(new GridRow(nestedNode, cellBounds));
              }
              else
              {
                // Rows stay ordered top to bottom. A cell above a row is inserted ahead of it, and
                // a cell below the last row is appended. A cell that overlaps a row vertically
                // joins it. If that cell also overlaps another cell of the row horizontally, the
                // layout is not a grid and null is returned.
                RowLoop:
                for (int i = 0; i < rows.size(); i++)
                {
                  GridRow row = rows.get(i);

                  GridRow.RelPos relPos = row.getRelativePosition(cellBounds);
                  switch (relPos)
                  {
                    case BEFORE:
                      rows.insertElementAt(new GridRow(nestedNode, cellBounds), i);
                      break RowLoop;
                    case AFTER:
                      if (i == rows.size()-1)
                      {
                        rows.add(new GridRow(nestedNode, cellBounds));
                        break RowLoop;
                      }
                      // Below a row that is not the last: leave the switch and test the next row.
                      break;
                    case IN:
                      boolean validGrid = row.addNode(nestedNode, cellBounds);
                      if (!validGrid)
                        return null;
                      break RowLoop;
                  }
                }
              }
            }
          }
        }

        // try to re-join rows
        Rectangle rowRect = new Rectangle(); // x and width are 0
        // Walks from the last row down to the third. Wherever a row's vertical span overlaps the
        // row above it, its cells are merged into that row. Only the y range matters to
        // getRelativePosition, so the rectangle carries no x or width.
        for (int i = rows.size()-1; i > 1; i--)
        {
          GridRow row = rows.get(i);
          rowRect.y = row.start;
          rowRect.height = row.end - row.start;
          
          GridRow prevRow = rows.get(i-1);
          if (prevRow.getRelativePosition(rowRect) == GridRow.RelPos.IN)
          {
            boolean joinedWithoutOverlap = prevRow.join(row);
            if (!joinedWithoutOverlap)
              return null;
          }
        }

        // The condition reduces to y <= row.end or the last row. So the chosen row is the first
        // whose bottom reaches the point, and the last row when the point lies below all rows.
        for (int i = 0; i < rows.size(); i++)
        {
          GridRow row = rows.get(i);
          if (y < row.start ||
              (y >= row.start && y <= row.end) ||
              i == rows.size()-1)
          {
            // Pushing x to an extreme forces the outermost cell. With Integer.MIN_VALUE,
            // getClosestNode returns the first cell and the midpoint test below gives before. With
            // Integer.MAX_VALUE, the cell with the greatest end wins and the result is after it.
            if (i == 0 && y < row.start) // if first row, always tend to first element on the row
              x = Integer.MIN_VALUE;
            else if (i == rows.size()-1 && y > row.end) // if last row, always tend to last element
              x = Integer.MAX_VALUE;
            ONode closestNode = row.getClosestNode(x);

            if (closestNode != null)
            {
              Rectangle nodeBounds = cellsBounds.get(closestNode);

              if (nodeBounds != null && closestNode.getSourceNode() != null)
              {
                // Splits the cell at its horizontal midpoint. For example, with x=100 and width=40
                // the midpoint is 120, so a point at x=110 inserts before the cell and one at
                // x=125 inserts after it.
                if (x < (nodeBounds.x + (nodeBounds.width / 2)))
                  return DomPositionFactory.before(closestNode.getSourceNode());
                else
                  return DomPositionFactory.after(closestNode.getSourceNode());
              }
            }
          }
        }
      }
      break;
      case horizontal:
      case vertical:
      {
        // One-dimensional layouts. In a vertical layout, cells are compared by vertical gap and
        // before/after is chosen by horizontal offset from the cell's centre; a horizontal layout
        // swaps the axes.
        boolean isVertical = (gridType == WebAppMetadataResolver.GridLayoutType.vertical);
        ONode relativeToNode = null;
        int distanceFromRelativeNode = 0;

        int closestDistance = Integer.MAX_VALUE;
        for (ONode nestedNode : childNodes)
        {
          if (isGridElement(viewNode, nestedNode))
          {
            Rectangle cellBounds = getViewManager().getAbsBounds(nestedNode);
            if (cellBounds != null &&
                cellBounds.width > 0 && cellBounds.height > 0)
            {
              int currentDistance = Integer.MAX_VALUE;
              int distance; // signed difference between coordinates
              if (isVertical)
              {
                // The gap is signed. It is negative when the cell starts below the point and
                // positive when the cell ends above it. A point inside the cell's span selects
                // that cell at once.
                distance = x - (cellBounds.x + cellBounds.width/2);
                if (cellBounds.y > y)
                  currentDistance = y - cellBounds.y;
                else if (cellBounds.y + cellBounds.height < y)
                  currentDistance = y - (cellBounds.y + cellBounds.height);
                else
                {
                  distanceFromRelativeNode = distance;
                  relativeToNode = nestedNode;
                  break;
                }
              }
              else //horizontal
              {
                distance = y - (cellBounds.y + cellBounds.height/2);
                if (cellBounds.x > x)
                  currentDistance = x - cellBounds.x;
                else if (cellBounds.x + cellBounds.width < x)
                  currentDistance = x - (cellBounds.x + cellBounds.width);
                else
                {
                  distanceFromRelativeNode = distance;
                  relativeToNode = nestedNode;
                  break;
                }
              }

              // A candidate must be strictly closer than the current best, so ties keep the
              // earlier cell.
              if (Math.abs(currentDistance) < Math.abs(closestDistance))
              {
                boolean updateRelativeNode = false;
                if (isVertical) // different handling vertically - if the closestDistance is negative
                {
                  // Vertically, once a cell below the point has been chosen (negative gap), a
                  // closer cell above the point (positive gap) does not replace it.
                  updateRelativeNode = (closestDistance == Integer.MAX_VALUE) || // 1st time
                    (closestDistance * currentDistance >= 0) || // same row
                    (currentDistance < 0); // negative to the left of the closest
                }
                else // horizontal
                  updateRelativeNode = true;
                
                if (updateRelativeNode)
                {
                  closestDistance = currentDistance;
                  distanceFromRelativeNode = distance;
                  relativeToNode = nestedNode;
                }
              }
            }
          }
        }

        if (relativeToNode != null)
        {
          Node closestSource = relativeToNode.getSourceNode();
          // A positive recorded gap, which comes from a cell ending above the point, forces an
          // after position whatever the horizontal offset is.
          if (isVertical && closestDistance > 0) // DOM position before has preference
            distanceFromRelativeNode = 1;
          // Horizontally, for a cell at y=50 with height 20 the centre is 60; a point at y=55
          // gives -5, so the result is before the cell.
          if (distanceFromRelativeNode < 0)
            return DomPositionFactory.before(closestSource);
          else
            return DomPositionFactory.after(closestSource);
        }
      }
    }

    return null;
  }

  /**
   * Returns the grid layout type for the specified container node.
   *
   * @param  viewNode view node
   * @return the grid layout type for the specified container node
   */
  private WebAppMetadataResolver.GridLayoutType getContainerGridType(ONode viewNode)
  {
    WebAppMetadataResolver mdResolver = getWebAppMetadataResolver();
    Node sourceNode = viewNode.getSourceNode();
    return mdResolver.getGridLayoutType(sourceNode);
  }

  /**
   * Delegates entirely to isContainedComponent.
   */
  private boolean isGridElement(ONode gridNode, ONode gridChildNode)
  {
    if (!isContainedComponent(gridNode, gridChildNode))
      return false;
    return true;
  }

  /**
   * Rejects only f:facet elements in the JSF core namespace; every other child counts as a
   * contained component. The child must have a source node.
   */
  private boolean isContainedComponent(ONode gridNode, ONode gridChildNode)
  {
    // HACK: does not parse the metadata for now
    Node gridChildSourceNode = gridChildNode.getSourceNode();

    // facets are not contained components
    if (gridChildSourceNode.getNodeType() == Node.ELEMENT_NODE &&
        "facet".equals(gridChildSourceNode.getLocalName()) &&
        "http://java.sun.com/jsf/core".equals(
          gridChildSourceNode.getNamespaceURI())) return false;

    return true;
  }

  /**
   * The cast assumes the editor's XML view uses a WebAppMetadataResolver; any other resolver type
   * raises ClassCastException.
   */
  protected WebAppMetadataResolver getWebAppMetadataResolver()
  {
    XmlMetadataResolver mdResolver =
      getEditor().getXmlViewContext().getXmlView().getXmlMetadataResolver();
    return (WebAppMetadataResolver)mdResolver;
  }

  /**
   * Returns null when the web-app resolver is not the JSP subtype, which callers check for.
   */
  protected JspMetadataResolver getJspMetadataResolver()
  {
    WebAppMetadataResolver webAppMdResolver = getWebAppMetadataResolver();
    if (webAppMdResolver instanceof JspMetadataResolver)
      return (JspMetadataResolver)webAppMdResolver;
    return null;
  }

  protected ViewManager getViewManager()
  {
    return getEditor().getViewManager();
  }

  protected XmlGuiEditor getEditor() { return m_Editor; }


  private final XmlGuiEditor m_Editor;
  /**
   * Largest horizontal gap, in pixels, at which findAproximatePosition still places beside a
   * child.
   */
  private static final int MAX_PROXIMITY = 10;
  private static final int OUT_BOTTOM_OR_TOP = 2|8;


  /**
   * A horizontal band of grid cells. start and end are inclusive pixel rows, and the cells are
   * kept sorted left to right without horizontal overlap.
   */
  private static class GridRow
  {
    enum RelPos { BEFORE, AFTER, IN }

    GridRow(ONode node, Rectangle nodeBounds)
    {
      start = nodeBounds.y;
      // The end is inclusive, so a cell at y=10 with height 20 spans rows 10 to 29.
      end   = nodeBounds.y + nodeBounds.height - 1;
      cells.add(new Cell(node, nodeBounds));
    }

    /**
     * Classifies bounds against the inclusive span. With a span of 10..29, bounds at y=30 are
     * AFTER; bounds ending at row 9 are BEFORE; anything touching 10..29 is IN.
     */
    RelPos getRelativePosition(Rectangle bounds)
    {
      boolean before = bounds.y + bounds.height - 1 < start;
      if (before)
        return RelPos.BEFORE;
      boolean after = bounds.y > end;
      if (after)
        return RelPos.AFTER;
      return RelPos.IN;
    }

    /**
     * Joins given row to the current row.
     *
     * @param row row, must be tested to RelPos#IN
     * @return <code>false</code> as soon as a cell of the given row cannot be added
     *  to this row, <code>true</code> otherwise; the content of this row
     *  may be changed in either case
     * @see #getRelativePosition
     * @see #addCell
     */
    boolean join(GridRow row)
    {
      for (Cell cell : row.cells)
      {
        if (!addCell(cell))
          return false;
      }

      return true;
    }

    boolean addNode(ONode node, Rectangle nodeBounds)
    {
      Cell newCell = new Cell(node, nodeBounds);
      return addCell(newCell);
    }

    /**
     * Grows the row's vertical span first, so the span can widen even when the cell is then
     * rejected. The cell is inserted before the first cell that starts after its end. Example:
     * cells 0..49 and 100..149 accept 60..89 at index 1, but reject 40..70 because it overlaps
     * 0..49.
     */
    boolean addCell(Cell newCell)
    {
      start = Math.min(start, newCell.start);
      end   = Math.max(end, newCell.end);

      for (int i = 0; i < cells.size(); i++)
      {
        Cell cell = cells.get(i);
        if (cell.start > newCell.end)
        {
          cells.insertElementAt(newCell, i);
          return true;
        }
        else if (cell.end >= newCell.start)
        {
          return false;
        }
        else if (i == cells.size()-1)
        {
          cells.add(newCell);
          return true;
        }
      }

      return false;
    }

    /**
     * A point at or left of the first cell's end picks the first cell, and a cell containing the
     * point is returned at once. Otherwise the cell whose nearer edge is closest wins, and ties
     * keep the leftmost.
     */
    ONode getClosestNode(int x)
    {
      Cell firstCell = cells.get(0);
      if (firstCell.end >= x)
        return firstCell.node;

      ONode closestNode = firstCell.node;
      int closestDistance = x - firstCell.end;
      for (int i = 1; i < cells.size(); i++)
      {
        Cell cell = cells.get(i);

        if (cell.start <= x && cell.end >= x)
          return cell.node;
        
        // Distance to whichever edge of the cell is nearer, on either side of the point.
        int distance = Math.min(Math.abs(cell.start - x),
                                Math.abs(x - cell.end));
        if (distance < closestDistance)
        {
          closestNode = cell.node;
          closestDistance = distance;
        }
      }

      return closestNode;
    }


    private int start;
    private int end;
    private Vector<Cell> cells = new Vector<Cell>();


    /**
     * One cell's inclusive horizontal pixel range and the view node it came from.
     */
    private static class Cell
    {
      Cell(ONode node, Rectangle bounds)
      {
        // The inclusive end: x=100 with width 50 gives the range 100..149.
        this(node, bounds.x, bounds.x + bounds.width - 1);
      }

      Cell(ONode node, int start, int end)
      {
        this.node = node;
        this.start = start;
        this.end = end;
      }

      int start;
      int end;
      ONode node;
    }
  }
}
