package oracle.jdevimpl.webapp.view.box;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ImageIcon;

import oracle.ide.util.Assert;
import oracle.jdevimpl.webapp.common.html.ImageUtils;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.Map;
import oracle.jdevimpl.webapp.view.MappedArea;

/**
 * Various helper operations on and near box tree.
 */
public class BoxHelper
{
  /**
   * Compute offset of supplied box from the supplied parent box.
   * Shall be called only for children and direct ancestors.
   */
  public static int getXOfsset(Box box, Box visualParent)
  {
    Box parent = box;
    int xOfset = parent.getX();
    // First sums X along visual parents; if the visual chain ends without reaching visualParent,
    // the sum is restarted along logical parents.
    while (parent.getVisualParent() != null && parent.getVisualParent() != visualParent)
    {
      parent = parent.getVisualParent();
      xOfset += parent.getX();
    }
    if (parent.getVisualParent() != visualParent)
    {
      // Continue with nonvisual parents
      parent = box;
      xOfset = parent.getX();
      while (parent.getParent() != null && parent.getParent() != visualParent)
      {
        parent = parent.getParent();
        xOfset += parent.getX();
      }
    }
    // If neither chain reaches visualParent, the offset of visualParent relative to the topmost
    // ancestor reached is subtracted, giving the position relative to visualParent through a
    // shared top.
    if (parent.getVisualParent() != visualParent && parent.getParent() != visualParent)
    {
      // Fallback to topmost nonvisual anestor box
      Box topParent = parent;
      int xOfsetVisualTillParent = getXOfsset(visualParent, topParent);
      xOfset -= xOfsetVisualTillParent;
    }
    
    return xOfset;
  }
  
  /**
   * Compute offset of supplied box from the supplied parent box.
   * Shall be called only for children and direct ancestors.
   */
  public static int getYOfsset(Box box, Box parent)
  {
    Box b = box;

    int yOfset = b.getY();

    // Same strategy as getXOfsset: visual chain first, then logical chain, then subtraction
    // through the topmost ancestor reached.
    while (b.getVisualParent() != null && b.getVisualParent() != parent)
    {
      b = b.getVisualParent();
      yOfset += b.getY();
    }
    
    if (b.getVisualParent() != parent)
    {
      // Continue with nonvisual parents
      b = box;
      yOfset = b.getY();
      while (b.getParent() != null && b.getParent() != parent)
      {
        b = b.getParent();
        yOfset += b.getY();
      }
    }
    if (b.getVisualParent() != parent && b.getParent() != parent)
    {
      // Fallback to topmost nonvisual anestor box
      Box topParent = b;
      int yOfsetVisualTillParent = getYOfsset(parent, topParent);
      yOfset -= yOfsetVisualTillParent;
    }

    return yOfset;
  }

  /**
   * Compute offset of supplied box from the top box.
   * Works through visual parents.
   */
  public static Point getOffset(Box b)
  { return getOffset(b, b.getDisplayManager().getTopBox()); }

  /**
   * Compute offset of supplied box from the supplied parent box.
   * Works through visual parents till supplied parent.
   */
  public static Point getOffset(Box b, Box visualParent)
  {
    int xOfset = b.getX();
    int yOfset = b.getY();

    // Stops at visualParent without adding its own position; if visualParent is not on the chain,
    // the result is relative to the top of the visual chain.
    while (b.getVisualParent() != null && b.getVisualParent() != visualParent)
    {
      b = b.getVisualParent();
      xOfset += b.getX();
      yOfset += b.getY();
    }

    return new Point(xOfset, yOfset);
  }

  /**
   * Get common ancestor of two boxes
   * 
   * @return ancestor or root (can be null if two top levels boxes are on input, must be catched !!!)
   */
  public static Box commonAncestor(Box b0, Box b1)
  {
    Box ret = null;

    // If b0 lies inside b1, b1 is the answer; otherwise b0's ancestors are climbed until one
    // contains b1. The result is null when the two boxes share no root.
    if (contains(b1, b0))
    {
      ret = b1;
    }
    else
    {
      Box expand = b0;

      while (expand != null && !contains(expand, b1))
        expand = expand.getParent();

      ret = expand;
    }
    return ret;
  }

  /**
   * Return true if supplied parent contains supplied child.
   */
  public static boolean contains(Box parent, Box child)
  {
    Box cox = child;

    // A box counts as containing itself; logical parents only.
    while (cox != null && cox != parent)
      cox = cox.getParent();

    return (cox != null);
  }
  
  /**
   * Get children of specified box sorted in Z-order
   * @param parent Parent box of which children shall be retrieved
   * @return iterator over the child boxes in Z order
   */
  public static Iterator<Box> getChildrenInZOrder(Box parent)
  {
    LinkedList<Box> list = getChildrenListInZOrder(parent);
    return list.iterator();
  }
  
  /**
   * Get children of specified box sorted in Z-order in reverse direction
   * (higher Z-order values first, lower last)
   * @param parent Parent box of which children shall be retrieved
   * @return the child boxes in reversed Z order
   */
  public static Iterable<Box> getChildrenInReversedZOrder(Box parent)
  {
    LinkedList<Box> list = getChildrenListInZOrder(parent);
    Collections.reverse(list);
    return list;
  }
  
  public static List<? extends Box> sortInZOrder(List<? extends Box> list, boolean reverse)
  {
    if (list.isEmpty())
      return list;
    
    // The result list is the display manager's shared temporary list, so it is reused by later
    // calls and must be consumed before another Z-order sort runs. It is cleared here, as
    // in getChildrenListInZOrder.
    LinkedList<Box> tmpList = list.get(0).getDisplayManager().getTempBoxList();
    tmpList.clear();
    
    // Insertion sort that keeps equal Z-indexes in input order: boxes not lower than the last
    // appended one go to the end; a lower one is inserted before the first box with a strictly
    // greater Z-index. Example: Z-indexes 0, 5, 2, 2 give 0, 2, 2, 5.
    short lastElementZIndex = Short.MIN_VALUE;
    for (Box newBox : list)
    {
      short newElementZIndex = getZIndex(newBox);
      if (newElementZIndex >= lastElementZIndex)
      {
        lastElementZIndex = newElementZIndex;
        tmpList.add(newBox);
      }
      else
      {
        int listPosition = 0;
        for (Box box : tmpList)
        {
          short boxZIndex = getZIndex(box);
          if (boxZIndex > newElementZIndex)
            break;
          listPosition++;
        }
        tmpList.add(listPosition, newBox);
      }
    }
    
    if (reverse)
      Collections.reverse(tmpList);
    return tmpList;
  }
  
  private static LinkedList<Box> getChildrenListInZOrder(Box parent)
  {
    // Reuses and clears the display manager's shared temporary list; callers receive that same
    // list, so a later Z-order call overwrites the earlier result.
    LinkedList<Box> tmpList = parent.getDisplayManager().getTempBoxList();
    tmpList.clear();
    Box child = parent.firstChild();
    short lastElementZIndex = Short.MIN_VALUE;
    while (child != null)
    {
      short newElementZIndex = getZIndex(child);
      if (newElementZIndex < lastElementZIndex)
      {
        int listPosition = 0;
        for (Box box : tmpList)
        {
          short boxZIndex = getZIndex(box);
          if (boxZIndex > newElementZIndex)
            break;
          listPosition++;
        }
        tmpList.add(listPosition, child);
      }
      else
      {
        lastElementZIndex = newElementZIndex;
        tmpList.add(child);
      }
      // Walks visual siblings, so children that belong to this parent only through visual linkage
      // are ordered too.
      child = child._mVisualNext;
    }
    return tmpList;
  }
  
  private class ZOrderComparator implements Comparator<Box>
  {
    public int compare(Box o1, Box o2)
    {
      if (o1 == o2)
        return  0;
      
      short child1ZIndex = getZIndex(o1);
      short child2ZIndex = getZIndex(o2);
      
      // Equal Z-indexes never compare as 0, so this comparator is not symmetric.
      if (child1ZIndex == child2ZIndex)
        return 1;
      else
        return child1ZIndex - child2ZIndex;
    }    
  }
  
  private static short getZIndex(Box box)
  {
    // An anonymous box takes its Z-index from its first child, recursively.
    if (box.isAnnonymous() && box.firstChild() != null)
    {
        return getZIndex(box.firstChild());
    }
    KeywordValue v = BoxAttrHelper.getPosition(box.getBoxAttributes());
    // Only absolutely positioned boxes use their CSS z-index; all others count as 0.
    if (v != null && v == KeywordConstants.V_ABSOLUTE)
    {
      return BoxAttrHelper.getZIndex(box.getBoxAttributes());
    }
    return 0;
  }

  /**
   * Find a box enclosing the rectangle.
   * @param start box to start the search from
   * @param rect starting rectangle
   * @return Box.
   */
  public static Box findEnclosingBox(Box start, Rectangle rect)
  {
    Box res = null;
    if (rect != null)
    {

      // Search starts at origin 0,0 relative to start; start itself is the fallback when no
      // enclosing box is found or rect is null.
      res = start.findEnclosingBox(new Point(0, 0), rect);
      if (res == null)
        res = start;
    }
    else
      res = start;

    return res;
  }

  /**
   * Return first box that is fully visible starting from supplied box and following explicit parents.
   * @param Box from
   * @return Box
   */
  public static Box findVisibleContainerBox(Box b)
  { return findVisibleContainerBox(b, null); }
  
  static Box findVisibleContainerBox(Box b, Dimension dim)
  {
    // Climbs explicit visual parents until one is fully visible; returns the box itself when no
    // such parent exists.
    Box parent = getExplicitVisualParent(b);
    if (parent == null)
      return b;

    if (isFullyVisible(parent, dim))
    { 
      return parent;
    } 

    return findVisibleContainerBox(parent, dim);
  }
  
  
  public static class BoxVisibility
  {
    boolean fullyVisible;
    boolean rightClipped;
    boolean bottomClipped;
    public boolean isFullyvisible()
    { return fullyVisible; }
    public boolean isRightSideClipped()
    { return rightClipped; }
    public boolean isBottomSideClipped()
    { return bottomClipped; }
  }
  
  public static BoxVisibility getClippedBoxVisibility(Box box)
  {
    BoxVisibility bv = new BoxVisibility();
    isClipped(box, bv);
    return bv;
  }

  /**
   * Find out if supplied box is clipped.
   * I.e. check if it is displayed inside some parent boxes
   * with clipped visibility.
   * @param box Box to check. 
   * @return true if box is really clipped, false otherwise.
   */
  public static boolean isClipped(Box box)
  { return isClipped(box, null); }
  
  
  static boolean isClipped(Box box, BoxVisibility bv)
  {
    if (bv != null)
      bv.fullyVisible = true;
    
    // possibly walk thru all parents untill Rootbox is hit!!!
    Box parent = getExplicitVisualParent(box);
    if (parent == null)
      return false;

    // Box rectangle in parent coordinates is checked against the parent's size only; one level is
    // tested, unlike isFullyVisible.
    Dimension d = box.getDimension(null);
    int xOfset = getXOfsset(box, parent);
    int yOfset = getYOfsset(box, parent);
    int boxWidth = d.width;
    int boxHeight = d.height;
    // Reuses d for the parent's size, so boxWidth and boxHeight are saved before this call.
    d = parent.getDimension(d);
    if (d.width >= xOfset +  boxWidth && d.height >= yOfset + boxHeight)
      return false;
    
    if (bv != null)
    {
      bv.fullyVisible = false;
      if (d.width < xOfset + boxWidth)
        bv.rightClipped = true;
      if (d.height < yOfset +  boxHeight)
        bv.bottomClipped = true;
    }
    return true;
  }

  
  /**
   * Find out whether the supplied box is fully obscured by other box/its parent.
   * More correctly, checks whether the supplied box in fact is not a part of some other
   * bigger box which has an invisible overflow
   * @param Box box
   * @return boolean
   */
  public static boolean isFullyObscured(Box box)
  { return isFullyObscured(box, null); }
  
  static boolean isFullyObscured(Box box, Dimension dim)
  {
    if (!isFullyVisible(box, dim))
    {
      Box boxContainer = findVisibleContainerBox(box, dim);
      if (boxContainer != null)
      {
          //  got to put Zindex for the absolute boxes somewhere around here
          Rectangle rBox = box.getAbsSize(null);
          Rectangle lBox = boxContainer.getAbsSize(null);
          if (!rBox.intersects(lBox))
              return true;
      }
    }
    return false;
  }
  

  /**
   * Find out if supplied box is fully visible.
   * I.e. if it does not lie (at least partially) into some parent boxes that have a clipping visibility.
   * @param box box to check
   * @return true if box fully visible, false otherwise
   */
  public static boolean isFullyVisible(Box box)
  { return isFullyVisible(box, (Dimension) null); }
  
  public static BoxVisibility getBoxVisibility(Box box)
  {
    Dimension d = box.getDimension(null);
    BoxVisibility bv = new BoxVisibility();
    isFullyVisible(box, new Rectangle(d), d, bv);
    return bv;
  }
  
  static boolean isFullyVisible(Box box, Dimension d)
  {
    d = box.getDimension(d);

    return isFullyVisible(box, new Rectangle(d), d, null);
  }
  
  /**
  * Find out if the supplied rectangle of the box fits into all its explicit visual parents.
  * @param box Box to check
  * @param r rectangle of the box to check, shifted into the parents' coordinates while checking
  * @param d dimension object reused for the parents' sizes
  * @param bv visibility details to fill in (could be null)
  * @return true if fully visible, false otherwise
  */
  static boolean isFullyVisible(Box box, Rectangle r, Dimension d, BoxVisibility bv)
  {
    // Recurses up the explicit visual parents, shifting r into each parent's coordinates, so r
    // ends in the coordinates of the last parent checked and r and d are changed for the caller.
    Box parent = getExplicitVisualParent(box);

    if (parent == null) 
    {
      if (bv != null)
        bv.fullyVisible = true;
      return true;
    }
    int xOfset = getXOfsset(box, parent);
    int yOfset = getYOfsset(box, parent);

    r.x+=xOfset;
    r.y+=yOfset;

    Dimension parentDim = parent.getDimension(d);
      
    // The rectangle's far edges must lie within 0 and the parent's size; only the right and bottom
    // edges are checked against the parent, so overflow to the left or top counts as visible while
    // the far edge is non-negative.
    if (r.width + r.x >= 0 && 
        r.height + r.y >= 0 && 
        parentDim.width >= r.width + r.x && 
        parentDim.height >= r.height + r.y ) 
    {
        return isFullyVisible(parent, r, d, bv);
    } else 
    {
      if (bv != null)
      {
        bv.fullyVisible = false;
        if (parentDim.width < r.width + r.x)
          bv.rightClipped = true;
        if (parentDim.height < r.height +  r.y)
          bv.bottomClipped = true;
      }
      return false;
    }
  }

  /** 
   * Gets parent box which is really "explicitly" visible parent for supplied box. I.e. which is parent and not some table wrapper etc...
   *
   * Also boxes are checked for being InLine as for the definition of overflow as far as CSS is concerned
   * both its width and height are clipped to zero ( even if when they really contain something ).
   *
   * The problem is about AnnonymousBlockBoxes and their parents/children which are not really visible
   * because ancestor overflow kicks in
   */
  private static Box getExplicitVisualParent(Box box)
  {
    // A positioned box is clipped by its containing block, which paints it, not by the box it
    // stands in.
    Box parent = box instanceof AbsPosBox ? ((AbsPosBox)box)._mContainingBox : box.getVisualParent();
    if (parent == null)
      return null;
    
    // A block inside an inline is treated as inline-block and skipped, because CSS gives inline
    // boxes zero clip size; line, root-inline and table-group boxes are skipped as well.
    boolean inlineBlock = false;
    if (parent.getType() == Box.BOX_BLOCK && 
        parent.getParent() != null &&
        parent.getParent().getType() == Box.BOX_INLINE )
       inlineBlock = true;

    if ( inlineBlock || 
       ( parent.getType() == Box.BOX_INLINE ||  
       ( parent instanceof LineBox )    ||
       ( parent instanceof RootInLineBox ) ||
       ( parent instanceof TableGroupBox ) ) )
      parent = getExplicitVisualParent(parent);

    return parent;
  }

  public static ONode getRelatedContent(Box box)
  {
    ONode relatedNode = null;
    
    if(box == null)
      return null;

    if(box instanceof SplittedBoxPart)
      return getRelatedContent(((SplittedBoxPart)box).getTopSplittedBox());
    
    if (box instanceof WrapperBox)
      return getRelatedContent(((WrapperBox)box).getWrappedBox(), true);
    
    relatedNode = box.getContent();
    // A detached content node, other than the document itself, is treated as having no content,
    // and the parent's related node is used.
    if (relatedNode != null && relatedNode.getParent() == null && relatedNode != relatedNode.getDocument())
      relatedNode = null;
    if(relatedNode == null)
      relatedNode = getParentRelatedNode(box);
    
    return relatedNode;
  }
  
  public static ONode getRelatedContent(Box box, boolean first)
  {
    ONode relatedNode = null;
    
    if(box == null)
      return null;

    if(box instanceof SplittedBoxPart)
      return getRelatedContent(((SplittedBoxPart)box).getTopSplittedBox(), first);
    
    // Non-anonymous boxes use their own content. Anonymous row and group boxes defer to the
    // parent; other anonymous boxes take the content of their first or last non-anonymous
    // descendant.
    if(!box.isAnnonymous())
    {
      relatedNode = box.getContent();
      if (relatedNode == null || (relatedNode.getParent() == null && relatedNode != relatedNode.getDocument()))
        relatedNode = getParentRelatedNode(box, first);
    }
    else 
    {  
      BoxConstants.Type boxType = box.getType();
      if (boxType == BoxConstants.BOX_TABLE_ROW ||
          boxType == BoxConstants.BOX_TABLE_ROW_GROUP ||
          boxType == BoxConstants.BOX_TABLE_HEADER_GROUP ||
          boxType == BoxConstants.BOX_TABLE_FOOTER_GROUP
          )
      {
        relatedNode = getParentRelatedNode(box, first);
      } else
      { 
        Box b = first ? box.firstChild() : box.lastChild();
      
        if(b != null) 
          relatedNode = __getRelatedContent(b, first);
      
        if(relatedNode == null) 
          relatedNode = getParentRelatedNode(box, first);
      }
    }
    
    return relatedNode;
  }
  
  private static ONode getParentRelatedNode(Box box)
  {
    return _getParentRelatedNode(box, true, false);
  }
  
  private static ONode getParentRelatedNode(Box box, boolean first)
  {
    return _getParentRelatedNode(box, false, first);
  }
  
  private static ONode _getParentRelatedNode(Box box, boolean justParent, boolean first)
  {
    ONode relNode = null;
    
    if(box.getParent() == null)
    {
        if (box.destroyed())
        {
            Assert.println("Destroyed box asked for related node: " + box);
            return null;
        }
        // The root box maps to the shown document; a destroyed root yields null after an assertion
        // message.
        relNode = box.getDisplayManager().getShownContent().getDocument();
    } else
    { 
      if(justParent)
        relNode = getRelatedContent(box.getParent());
      else
        relNode = getRelatedContent(box.getParent(), first);
    }
    
    return relNode;
  }
  
  private static ONode __getRelatedContent(Box box, boolean first)
  {
    Box currBox = box;
    ONode nestedNode = null;

    while((currBox != null) && currBox.isAnnonymous())
      currBox = first ? currBox.firstChild() : currBox.lastChild();
    
    if(currBox != null) 
    {
      nestedNode = currBox.getContent();
      // Detached nodes and the document node itself are not a usable nested content.
      if (nestedNode != null && (nestedNode.getParent() == null || nestedNode == nestedNode.getDocument()))
        nestedNode = null;
    }

    return nestedNode;
  }

  /**
   * Get EditPosition which would delimit start of supplied box.
   * @param box to check
   * @return start of supplied box in relation to actual contents
   */
  public static EditPosition getGeneralPositionBefore(Box b, boolean checkViewOnly)
  {
    EditPosition pos;

    if (b.isReplaced())
      return getPositionBefore(b);

    ONode relNode = getRelatedContent(b, true);

    if (b.testFlag(BoxConstants.GENERATED_BEFORE))
      return getPositionBefore(b);
    else if (b.testFlag(BoxConstants.GENERATED_AFTER))
    {
      if (relNode.mayHaveChildren())
        return relNode.getDocument().createPosition(relNode.getLastOffset(), relNode);
      else
        return getPositionBefore(b);
    }

    // For a node carrying flag 4 whose parent lacks it or has a different source node, the
    // position is taken before that node in its parent.
    if(!checkViewOnly && relNode.getFlag((short) 4) && relNode.getParent() != null)
    {
      ONode imaginaryNode = relNode;
      ONode parent = imaginaryNode.getParent();
      if(!parent.getFlag((short) 4) ||
         (parent.getFlag((short) 4) && parent.getSourceNode() != imaginaryNode.getSourceNode())
        )
      { 
        int index = parent.indexOf(imaginaryNode);
        pos = relNode.getDocument().createPosition(index, parent);
        return pos;
      }
    }

    // Container nodes, nodes without a parent and content type 2 yield null.
    if (relNode.getParent() == null || relNode.mayHaveChildren() || relNode.getOContentType() == 2)
      return null; // should not happen

    ONode parent = relNode.getParent();
    int index = parent.indexOf(relNode);
    pos = relNode.getDocument().createPosition(index, parent);
    return pos;
  }

  /**
   * Get EditPosition which would delimit end of supplied box.
   * @param box to check
   * @return end of supplied box in relation to actual contents
   */
  public static EditPosition getGeneralPositionAfter(Box b, boolean checkViewOnly)
  {
    EditPosition pos;

    if (b.isReplaced())
      return getPositionAfter(b);

    ONode relNode = getRelatedContent(b, false);

    if (b.testFlag(BoxConstants.GENERATED_BEFORE) || b.testFlag(BoxConstants.GENERATED_AFTER))
    {
      if (b.getType() == BoxConstants.BOX_INLINE && mustBreakAfter(b))
      {
        int index = relNode.getParent().indexOf(relNode);
        return relNode.getDocument().createPosition(index, relNode.getParent());
      }
      else if (b.testFlag(BoxConstants.GENERATED_BEFORE))
      {
        if (relNode.mayHaveChildren())
          return relNode.getDocument().createPosition(0, relNode);
        else
          return getPositionAfter(b);
      }
      else if (b.testFlag(BoxConstants.GENERATED_AFTER))
        return getPositionAfter(b);
    }

    if(!checkViewOnly && relNode.getFlag((short) 4) && relNode.getParent() != null)
    {
      ONode imaginaryNode = relNode;
      ONode parent = imaginaryNode.getParent();
      if(!parent.getFlag((short) 4) ||
         (parent.getFlag((short) 4) &&
          parent.getSourceNode() != imaginaryNode.getSourceNode())
        )
      { 
        int index = parent.indexOf(imaginaryNode);
        // Mode 8 marks the position as after the node at index, whereas the plain call gives
        // before.
        pos = relNode.getDocument().createPosition(index, parent, 8);
        return pos;
      }
    }

    if (relNode.getParent() == null || relNode.mayHaveChildren() || relNode.getOContentType() == 2)
      return null; // should not happen

    ONode parent = relNode.getParent();
    int index = parent.indexOf(relNode);
    // A leaf that forces a line break (a <br>) ends its line before itself.
    if (b.getType() == BoxConstants.BOX_INLINE && mustBreakAfter(b))
      return relNode.getDocument().createPosition(index, parent);
    pos = relNode.getDocument().createPosition(index, parent, 8);

    return pos;
  }

  /**
   * Get EditPosition which delimits supplied box.
   * @param x int x offset (this is used to find enclosing map area for supplied position)
   * @param y int y offset
   * @return EditPosition delimiting supplied box.
   */
  public static EditPosition getGeneralPositionOn(int x, int y, Box b)
  {
   /*
    * If the box is an image then we must first chack for an area
    */
   ONode relContent=getRelatedContent(b);
   DisplayManager dm = b.getDisplayManager();
   // An image map on the related content wins: the area hit at x,y within the box size becomes the
   // position.
   Map map = dm.getUsedMap(relContent);

   if(map != null)
   {
     Dimension d=b.getDimension(null);
     MappedArea a=map.getArea(x,y,d.width, d.height);

     if(a != null)
     {
         EditPosition  ep = a.getNode().getDocument().createPosition(a.getNode());
         return ep;
     }
   }
   
   // An anonymous box (the inline-block around a form control) is not the replaced element: its
   // related content is the parent, so the children are hit instead.
   if (b.isReplaced() && !b.isAnnonymous())
      return getPositionOn(b);

   if (b.testFlag(BoxConstants.GENERATED_BEFORE) || b.testFlag(BoxConstants.GENERATED_AFTER))
     return getPositionOn(b);

   return null;
  }

  /**
   * Get visible portion of shape specified by supplied EditPosition in the context of supplied Box.
   * @param position
   * @param b
   * @return Shape or null if EditPosition is not rendered in the context of supplied Box.
   */
  public static Shape getVisibleShape(EditPosition pos, Box b)
  {
    // Let's get layour size....
    Dimension doc = b.getDisplayManager().getDocumentDimension();
    if (doc == null)
      return null; 
  
    Shape l = null;
    // For on positions ret (fake) boxRect
    if (pos.isOn())  
    {
      l = b.getPositionShape(pos);
      return l;
    } 
  
    Shape m = b.getPositionShape(pos);
    if (m != null )
    { 
      if (!isFullyVisible(b))
      {
        Box parent = getExplicitVisualParent(b);
        if (parent != null)
        {
          // Line shapes (carets) are not clipped by area subtraction; only the intersection test
          // above applies to them.
          boolean tmp = m instanceof Line2D;

          Rectangle mBounds = m.getBounds();

          // Make sure mbounds is 1*1 at least and in corresponding direction 
          mBounds.width = Math.max(1, mBounds.width);
          mBounds.height = Math.max(1, mBounds.height);
          
          l = createOnShape(getRelatedContent(parent), parent);
        
          if (l == null)
            return null;
          
          Rectangle lBounds = l.getBounds();
        
          if (!m.intersects(lBounds))
            return null; 

          // Explicitly check for mBounds in case of Line shape !
          if (!lBounds.contains(mBounds) && !tmp)
          {
            // m minus (m minus lBounds) leaves the part of m inside lBounds; the XOR performs that
            // intersection.
            Area area2 = new Area(m);
            Area area1 = new Area(m);
            area2.subtract(new Area(lBounds));
            area1.exclusiveOr(area2);
            m = area1;
          }
        }
      }

      // Here the doc is not null as already checked on start  ... 
      // Now apply the document Rect as boundary

      Rectangle dBounds = new Rectangle(doc);

      // Shapes entirely outside the document size are reported as not visible; a caret line
      // counts by itself or by its box, as it is drawn at least 1 pixel beside the box's edge
      // (the box of an empty block or of collapsed white space has no area of its own).
      if (m != null && !m.intersects(dBounds) && !(m instanceof Line2D && b.getAbsSize(null).intersects(dBounds)))
        return null;
      else
        return m;
    } 
    return null;
  }

  /*
   * Shape of the supplied node rendered in the supplied box, clipped by the explicit visual parents.
   * Returns null if nothing of it is visible.
   */
  public static Shape createOnShape(ONode relatedNode, Box b)
  {
    Rectangle absSize;
    Shape l = null;
    absSize = b.getAbsSize(null);
    Rectangle lBounds=null;
    
    Dimension dim = new Dimension();
    // Clipping is inherited: the parent's visible shape is computed recursively and this box is
    // cut to it.
    if (!isFullyVisible(b, dim))
    { 
      Box parent = getExplicitVisualParent(b);

      if (parent != null)
      {
        l = createOnShape(getRelatedContent(parent), parent);
    
        if (l == null)
          return null;

        lBounds = l.getBounds();
    
        if (!(absSize.intersects(lBounds)))
          return null;
      }
    }
    
    l = absSize;
    ONode newRelated = getRelatedContent(b);
    // When the node differs from the box's own content, an image map area for that node replaces
    // the box rectangle, measured on the inner ImageBox if present.
    if (newRelated != relatedNode)
    {
      // Append map info if attached to node w/o corresponding box
      
      Map map = b.getDisplayManager().getUsedMap(newRelated);

      // Lookup Map area if any
      if (map != null)
      {
        MappedArea mappedArea = map.getArea(relatedNode);

        if (mappedArea != null)
        {
          if (b.firstChild() instanceof ImageBox)
          {
            b = b.firstChild();
            absSize = b.getAbsSize(null);
          }

          l = mappedArea.getAbsoluteShape(absSize.x, absSize.y, absSize.width, absSize.height);
        }
      }
    }

    if (lBounds != null)
    {
      if (!l.intersects(lBounds))
        return null;
      else if (lBounds.contains(l.getBounds()))
        return l;
      else  // shape contains l ... let's substract it
      {
        Area area2 = new Area(l);
        Area area1 = new Area(l);
        area2.subtract(new Area(lBounds));
        area1.exclusiveOr(area2);
        return area1;
      }
    } else
      return l;
  }

  /*
   * Shape (caret line) marking the supplied position in the context of the supplied box.
   */
  public static Shape createGenericShape(EditPosition relNodePos, Box b)
  {
    if (relNodePos.isOn())
      return createOnShape(relNodePos.getNode(), b);

    Point pos;

    ONode boxRelNode = getRelatedContent(b);
    if (relNodePos.getNode() != boxRelNode)
    {
      // Position lies in a node other than the box's related content,
      // so place it before or after the box

      pos = b.getAbsOrigin(null);

      int boxOfs = BoxHelper.getRelatedContentOffset(b);
      // The caret goes before the box when the position precedes the box's index in the parent, or
      // equals it with before-bias.
      boolean before = 
        ((relNodePos.isBefore() && ( relNodePos.getOffset() == boxOfs) ) || 
          (relNodePos.getOffset() < boxOfs));

      // In a block formatting context the caret is a horizontal line across the parent's content
      // width, left border and padding excluded.
      if (b.isInsideBlockFormattingContext())
      {
        // Avoid painting into ancestor/new BFC ascendant Box border if anyhow any
        Box parent = b.getParent();
        BoxAttributes ba = parent.getBoxAttributes();
        Rectangle r = parent.getAbsSize(null);
        int h = 0;
        int l = b.getWidth();
        int ll = BoxAttrHelper.getBorderLeftWidth(ba)+BoxAttrHelper.getPaddingLeft(ba);
        int rr = BoxAttrHelper.getBorderRightWidth(ba)+BoxAttrHelper.getPaddingRight(ba);
        l = parent.getWidth() - ll - rr;
        pos.x = r.x;
        
        int adj = 0;
        if (before)
        {
          // Check if there is a previous visual sibling withing 
          // same parent and if yes adjust pos into middle of the gap
          h = 0;
          Box prev = b._mVisualPrevious;
          if (prev !=  null && prev.getParent() == parent && prev.isInsideBlockFormattingContext()) 
          {
             int yPrev = BoxHelper.getYOfsset(prev, parent);
             int yMyself = BoxHelper.getYOfsset(b, parent);
             // When there is a gap of more than 1 pixel to the previous sibling, the line is
             // raised to the gap's middle; for example a gap of 7 raises it by 3.
             int d = yMyself - (yPrev + prev.getHeight());
             if (d > 1)
               h -= (d / 2);
          }
        } 
        else 
        {
          // let's check if there is an nex visual sibling
          // within same parent and if yes put pos into center of the gap
          h = b.getHeight();
          Box next = b._mVisualNext;
          if (next !=  null && next.getParent() == parent && next.isInsideBlockFormattingContext() ) 
          {
            int yNext = BoxHelper.getYOfsset(next, parent);
            int yMyself = BoxHelper.getYOfsset(b, parent);
            int d = yNext - (yMyself + b.getHeight());
            if (d > 1)
              h += (d /2 );
          } 
          else if (next == null)
          {
            int y1 = r.y + r.height;
             int y0 = pos.y + b.getHeight();
             int d = y1 - y0;
             // For the last child the line drops 2 pixels below the box when more than 2 pixels of
             // parent remain.
             if (d > 2)
               h += 2;
          }
        }
        return new Line2D.Float(pos.x + adj + 1, pos.y + h, pos.x + l + adj - 2, pos.y + h);
      } 
      else
      {
        // Align to left/right border of the box
        int x = 0;
        int y = 0;
      
        int height = b.getHeight();
        int yy = pos.y;
        if (before)
        { 
          int marginLeft = b._mLeftMargin;
          // Otherwise a vertical caret sits half the margin outside the box edge, at least 1
          // pixel; for example a left margin of 6 gives 3 pixels to the left.
          x = (- Math.max(1, ((marginLeft + 1) / 2))) ;
        } 
        else 
        {
          int marginRight = b._mRightMargin;
          x = (b.getWidth() + Math.max(1, ((marginRight + 1) / 2))) ;
        }
        
        return new Line2D.Float(pos.x + x, yy + y + 1, pos.x + x, yy + y + height - 2);
      }
    } 
    else
    {
      // Align to border/edge of the content
      pos = b.getAbsOrigin(null);

      int boxOfs = BoxHelper.getRelatedContentOffset(b);
      boolean before =  
        ((relNodePos.isBefore() && ( relNodePos.getOffset() == boxOfs) ) || 
          (relNodePos.getOffset() < boxOfs));

      if (before)
      {
        int marginLeft = BoxAttrHelper.getMarginLeft(b.getBoxAttributes());
        pos.x -= Math.max(1, ((marginLeft + 1) / 2));
      } 
      else 
      {
        pos.x += b.getWidth();
        int marginRight = BoxAttrHelper.getMarginRight(b.getBoxAttributes());
        pos.x += Math.max(1, ((marginRight + 1) / 2));
      }
      
      int height = b.getHeight();
      
      return new Line2D.Float(pos.x, pos.y + 1, pos.x, pos.y + height - 2);
    }
  }
  
  
  /**
   * Get EditPosition which would delimit start of supplied box.
   * @param box to check
   * @return start of supplied box in relation to start of the actual content of this Box.
   */
  public static EditPosition getPositionBefore(Box b)
  {
    ONode relNode = getRelatedContent(b, true);

    if (relNode == null || relNode.getParent() == null || relNode.getDocument() == null)
      return null;

    int index = relNode.getParent().indexOf(relNode);
    EditPosition pos = relNode.getDocument().createPosition(index, relNode.getParent());

    return pos;
  }
  
  /**
   * Get EditPosition which would delimit end of supplied box.
   * @param box to check
   * @return end of supplied box in relation to start of the actual content of this Box.
   */
  public static EditPosition getPositionAfter(Box b)
  {
    ONode relNode = getRelatedContent(b, false);

    if (relNode == null || relNode.getParent() == null || relNode.getDocument() == null)
      return null; // should not happen

    int index = relNode.getParent().indexOf(relNode);
    EditPosition pos = relNode.getDocument().createPosition(index, relNode.getParent(), 8);

    return pos;
  }
  
  /**
   * Gets an EditPosition which delimits supplied box.
   * @return EditPosition delimiting supplied box.
   */
  public static EditPosition getPositionOn(Box b)
  {
    ONode relNode = getRelatedContent(b);
    return relNode.getDocument().createPosition(relNode);
  }
  
  public static Box getChildAtYOffset(Box parentBox, int yOfs)
  {
    for (Box childBox = parentBox.firstChild(); childBox != null; childBox = childBox.visualNextBox())
      if (yOfs < childBox.getY() + childBox.getHeight())
        return childBox;
      
    return null;
  }
  
  /**
   * Gets an EditPosition at begining (atFront == true) or end (atFront == false) of supplied node..
   * @return EditPosition delimiting supplied node.
   */
  public static EditPosition getPositionIn(ONode relNode, boolean atFront)
  {
    if (relNode.mayHaveChildren())
    {
      if (atFront)
        return relNode.getDocument().createPosition(0, relNode);
      else
        return relNode.getDocument().createPosition(relNode.getLastOffset(), relNode);
    }
    else
    {
      if (relNode.getParent() != null)
        return relNode.getDocument().createPosition(relNode);
      else
        return null;
    }
  }
  
  public static Box getBoxAtOffset(Box b, int offset)
  {
    ONode relNode = b.getContent();
    if (relNode == null)
      return null;

    if (!relNode.mayHaveChildren())
      return null;
    
    OElement parent = (OElement)relNode;
    int childCount = parent.getChildCount();
    // Offset must be a valid child index of the content element; the matching child box is then
    // found by content identity among logical children.
    if (offset >= childCount || offset < 0)
      return null;

    ONode node = parent.getChildAt(offset);
    b = b.firstChild();
    while (b != null)
    {
      if (b.getContent() == node)
        return b;
        
      b = b.nextBox();
    }

    return null;
  }

  /**
   * Get line height of the content in the box at the supplied offset.
   * For offset -1 the height of the box itself is returned.
   *
   * @param b box
   * @param offset zero based offset of the child content, or -1
   * @return line height
   */
  public static int getLineHeight(Box b, int offset)
  {
    if (offset == -1)
    {
      return b.getHeight();
    }

    Box boxAtOffset = getBoxAtOffset(b, offset);
    
    if (boxAtOffset != null)
    {
      // well, let's take the last char into consideration?
      ONode node = boxAtOffset.getContent();
      // Recurses with the child's last offset minus 1; for a node with last offset 0 this is -1,
      // returning the child box's height.
      offset = node.getLastOffset();
      return getLineHeight(boxAtOffset, offset - 1);
    }
    else
      return b.getHeight();
  }
  
  /**
   * Return table box owning the supplied box.
   * @param b
   * @return the nearest TableBox or block box on the way up (the supplied box itself included), null if none
   */
  public static Box getTableBox(Box b)
  {
    Box tableBox = b;
    // Stops at the first block box or TableBox, so a block between the box and a table is returned
    // instead of the table.
    while (tableBox != null && tableBox.getType() != BoxConstants.BOX_BLOCK && !(tableBox instanceof TableBox))
      tableBox = tableBox.getParent();

    return tableBox;
  }

  /**
   * Return table group box owning the supplied box.
   * @param b
   * @return null if the supplied box is not in the relation to any TableBox or TableRowGroupBox itself if the supplied box is
   */
  public static Box getTableGroupBox(Box b)
  {
    Box tableBox = b;
    while (tableBox != null)
    {
      // The group search stops at the enclosing TableBox, so groups of outer tables are never
      // returned.
      if (tableBox.getType() == BoxConstants.BOX_TABLE_HEADER_GROUP ||
          tableBox.getType() == BoxConstants.BOX_TABLE_ROW_GROUP ||
          tableBox.getType() == BoxConstants.BOX_TABLE_FOOTER_GROUP)
      {
        return tableBox;
      }
      else if (tableBox instanceof TableBox)
      {
        return null;
      }
      tableBox = tableBox.getParent();
    }

    return tableBox;
  }
  
  /**
   * Return table row box owning the supplied box.
   * @param b
   * @return null if the supplied box is not in the relation to any TableBox or TableRowBox itself if the supplied box is
   */
  public static Box getTableRowBox(Box b)
  {
    Box tableBox = b;
    while (tableBox != null)
    {
      if (tableBox.getType() == BoxConstants.BOX_TABLE_ROW)
      {
        return tableBox;
      }
      else if (tableBox instanceof TableBox)
      {
        return null;
      }
      tableBox = tableBox.getParent();
    }

    return null;
  }

  /**
   * Returns true is given box is floated Box.
   */
  public static boolean isFloatedBox(Box b)
  {
    if (BoxAttrHelper.getFloat(b.getBoxAttributes()) == KeywordConstants.V_NONE)
      return false;
    else 
      return true;
  }
  
  public static boolean isLeftFloatedBox(Box b)
  {
    if (BoxAttrHelper.getFloat(b.getBoxAttributes()) == KeywordConstants.V_LEFT)
      return true;
    else
      return false;
  }
  
  public static boolean isRightFloatedBox(Box b)
  {
    if (BoxAttrHelper.getFloat(b.getBoxAttributes()) == KeywordConstants.V_RIGHT)
      return true;
    else
      return false;
  }
  
  public static boolean isAbsolutePositioned(Box box, Object metadataKey)
  {
    KeywordValue v = BoxAttrHelper.getPosition(box.getBoxAttributes());
    if (v != null && v == KeywordConstants.V_ABSOLUTE)
    {
      // Absolute position on a table cell element is ignored.
      if(metadataKey != null && HtmlMetadataKeys.TD_EL.equals(metadataKey))
        return false;
        
      return true;
    }
    return false;
  }
  
  public static boolean isBlockLevel(OCSSValue display)
  {
    if (display == KeywordConstants.V_BLOCK ||
        display == KeywordConstants.V_TABLE ||
        display == KeywordConstants.V_LIST_ITEM )
      return true;
    else
      return false;
  }
  
  public static boolean isInlineLevel(OCSSValue display)
  {
    if (display == KeywordConstants.V_INLINE ||
        display == KeywordConstants.V_INLINE_TABLE)
      return true;
    else
      return false;
  }
  
  public static boolean isInlineLevel(Box box)
  {
    BoxAttributes attr = box.getBoxAttributes();
    return isInlineLevel(BoxAttrHelper.getCSSValues(attr).getCSSProperty("display"));
  }
  
  public static boolean isInlineBlock(Box b)
  {
    return (BoxAttrHelper.getDisplayType(b.getBoxAttributes()) ==  KeywordConstants.V_INLINE_BLOCK);
  }
  
  public static boolean isInlineTable(Box b)
  {
    OCSSValue display = BoxAttrHelper.getDisplayType(b.getBoxAttributes());
    return (display ==  KeywordConstants.V_INLINE_TABLE) || 
      ((b instanceof TableBox) && (display ==  KeywordConstants.V_INLINE));
  }
  
  public static boolean isGenerated(Box b)
  {
    return b.testFlag(BoxConstants.GENERATED_BEFORE) || b.testFlag(BoxConstants.GENERATED_AFTER);
  }

  public static void printBoxes(String header, Box box)
  { printBoxes("", box, false); }

  private static void printBoxes(String tab, Box box, boolean printSplitted)
  {
     
     System.out.print(tab);

     if(tab.length() != 0)
     {
       System.out.print("--");
       tab += "  ";
     }

      System.out.print(box.toString());
      if (Debug.DEBUG_CSS)
      {
        String styles = box.getBoxAttributes()._mCSSValues.toString();
        if(styles.length() > 0)
        {
          System.out.println();
          System.out.print(tab + "|   Resolved CSS Rules: " + styles);
        }
      }
      System.out.println();

      if(printSplitted)
      {
        if(box.getParent() != box.getVisualParent())
          System.out.println(tab + "|   VisualParent: " + box.getVisualParent());

        if(box.isSplittable())
        {
          SplittableBox sbox = (SplittableBox)box;
          if(sbox.isSplittedBox())
          {
            System.out.println(tab + "Splitted on: ");
            SplittedBoxPart next = sbox.getNextSplitted();
            while(next != null)
            {
              System.out.println(tab + "(" + next.getStartBreak() + "," + next.getEndBreak() + ") " + next.toString());
              System.out.println(tab + tab + "Contains boxes:");
              for(Box child = next.firstChild(); child != null; child = child.visualNextBox())
                System.out.println(tab + tab + child);
              next = next.getNextSplitted();
            }
          }
        }
      }

      Box child = box.firstChild();

      if (child != null)
      {
        System.out.println(tab + "|");

        while (child != null)
        {
          boolean last = (child.nextBox() == null);
          String tnew = last ? tab + " " : tab + "|";
          printBoxes(tnew, child, printSplitted);
          child = child.nextBox();
        }
      }
  }

  public static FontMetrics getFontMetrics(Box b, Font font)
  {
    return b.getDisplayManager().getFonts().getFontMetrics(font);
  }

  public static float getXHeight(Box b, Font font)
  {
    return b.getDisplayManager().getFonts().getXHeight(font);
  }
  
  /**
   * Check whether the supplied box and all its previous siblings (going backwards on box tree) are floated boxes.
   */
  public static boolean allFloatedBoxesBefore(Box b)
  {
    while (b != null)
    {
      if (b.getType() != BoxConstants.BOX_FLOATED)
        return false;
      b = b.previousBox();
    }
    
    return true;
  }
  
  /**
   * Check if maximal box spec width needs to be checked (specificaly for table boxes...)
   * @param b Table Box to check
   * 
   * @return true if obviousely defined
   */
  public static boolean checkMaxWidth(Box b)
  {
    return b.testFlag(BoxConstants.CHECK_MAX_WIDTH);
  }
  
  /**
   * Check if box needs to break after it.
   * @param b Box to check
   * 
   * @return true if need to break
   */
  public static boolean needsBreakAfter(Box b)
  {
    if (b.isSplittable())
    {
      SplittableBox inLineBox = (SplittableBox)b;
      return inLineBox.canBreakAfter() && !inLineBox.mustBreakAfter();
    }
    else if(b instanceof InLineBlockBox)
      return false;
    else
      return true;
  }
  
  public static boolean mustBreakAfter(Box b)
  {
    if (b.isSplittable())
    {
      SplittableBox inLineBox = (SplittableBox)b;
      return inLineBox.mustBreakAfter();
    }
    else
      return true;
  }
  
  public static boolean canBreakBefore(Box b)
  {
    if (b.isSplittable())
    {
      SplittableBox inLineBox = (SplittableBox)b;
      return inLineBox.canBreakBefore();
    }
    else
      return true;
  }

  public static boolean canBreakAfter(Box b)
  {
    if (b.isSplittable())
    {
      SplittableBox inLineBox = (SplittableBox)b;
      return inLineBox.canBreakAfter();
    }
    else
      return true;
  }

  public static Box getFloatAncestor(Box b)
  {
    b = b.getParent();
    while (b != null)
    {
      if (b.getType() == BoxConstants.BOX_FLOATED)
        return b;
      b = b.getParent();
    }
    
    return null;
  }
  
  public static void setAscendantsDirty(Box parent)
  {
    while (parent != null)
    {
      if (parent.isDirty())
        return;
 
      parent.setDirty(true);
      parent = parent.getParent();
    }
  }
  
  public static void setDescendantsDirty(Box parent, boolean checkTextStyles)
  {
    Box b = parent.firstChild();
    while (b != null)
    {
      // A dirty child is walked too: setAscendantsDirty leaves clean boxes below dirty ones.
      BoxHelper.setDescendantsDirty(b, checkTextStyles);

      b = b.nextBox();
    }

    // Do not set dirty in case of the inline, "Inline as dummy parent" is not yet ready
    if (checkTextStyles || parent.getType() != BoxConstants.BOX_INLINE || !(parent instanceof TextBox))
      parent.setDirty(true);
  }
  
  public static int getRelatedContentOffset(Box b)
  {
    int offset = -1;
    
    ONode relNode = getRelatedContent(b);
    if (b.getParent() == null)
      return offset;
      
    ONode parent = relNode.getParent();
    if (parent == null)
      return offset;
      
    offset = parent.indexOf(relNode);
    return offset;
  }
  
  /**
   * Find the box enclosed by the supplied position.
   * 
   * @param base The position to check, e.g. the current caret position.
   * @param dm the display manager.
   * @return An enclosed box representing the position.
   */
  public static Box findInnerBox(EditPosition base, DisplayManager dm)
  {
    // Only before/after positions select a box here.
    if (base.isOn())
    {
      // A position on a node doesn't actually enclose anything.
      return null;
    }
    else
    {
      Box box = null;
     
      ONode baseNode = base.getNode();
      int offset = base.getOffset();
      
      if (baseNode.mayHaveChildren())
      {      
        // An offset of 0 before the first child may be represented by a generated (imaginary) box
        // for the node's leading content, which takes precedence over the real children.
        if ((offset == 0) && (base.isBefore()))
        {
          Box imaginary = dm.findGeneratedBox(baseNode, true);
          
          if (imaginary != null)
          {
            return imaginary;
          }
        }
        
        // we need to shift the counter to the actual offset of the children.
        int childrenCount = baseNode.getChildCount();
        
        // Likewise an offset equal to the child count, before, may be shown by the trailing
        // generated box.
        if ((offset == childrenCount) && (base.isBefore()))
        {
          Box imaginary = dm.findGeneratedBox(baseNode, false);
          
          if (imaginary != null)
          {
            return imaginary;
          }
        }
        
        if (childrenCount > 0)
        {
          if (base.isBefore())
          {
            // Scans forward from the position's offset for the first child that has a box and is
            // not fully obscured; offset is incremented as a side effect, so each child is tried
            // once.
            while ((offset < childrenCount) && (box == null))
            {
              box=dm.findBox(baseNode.getChildAt(offset++));
              
              if(box != null && isFullyObscured(box))
                box = null;
            }
          }
          else
          {
            // For an after-position at the very end there is no child at offset, so no box is
            // looked up; otherwise the scan walks backwards from the child at offset to the first
            // shown one.
            if(offset != childrenCount)
            {
              // Position AFTER text and point to box representing previous text node
              while ((offset >= 0) && (box == null))
              {
                box=dm.findBox(baseNode.getChildAt(offset--));
                
                if(box != null && isFullyObscured(box))
                  box = null;
              }
            }
          }
        }
      }
      return box;
    }
  }
  
  public static void clearNonBlockAttributes(BoxAttributes bAttributes)
  {
    bAttributes.setElementState(KeywordConstants.V_NONREPLACED);
  }

  public static ImageIcon createImageIcon(URL imageURL)
  {
    return ImageUtils.createImageIcon(imageURL);
  }

  public static boolean isInsideUlOlParent(ONode node)
  {
    node = node.getParent();
    while (node != null)
    {
      // Climbs while parents are foreign content; stops after the first non-foreign parent has
      // been reached.
      Object key = MetadataUtils.getContentMetadataKey(node);
      if (key.equals(HtmlMetadataKeys.OL_EL) || key.equals(HtmlMetadataKeys.UL_EL))
        return true;
      node = node.getParent();
      if ((node != null) && (!node.isForeignContent()))
        break;
    }

    return false;
  }

  /**
   * True only when every child is a wrapper of type 1; an empty box counts as all floaters.
   */
  public static boolean isAllFloaters(Box ancestor)
  {
    boolean allFloaters = true;
    Box b = ancestor.firstChild();
    while (b != null)
    {
      if (b instanceof WrapperBox)
      {
        WrapperBox wrappedBox = (WrapperBox)b;
        if (wrappedBox.getWrapperType() == WrapperBox.WRAPPER_FLOAT)
        {
          b = b.nextBox();
          continue;
        }
      }
      allFloaters = false;
      break;
    }
    
    return  allFloaters;
  }
  
  public static boolean isTransparentBgColor(Box b)
  {
    Color backgroundColor = BoxAttrHelper.getBackgroundColor(b.getBoxAttributes());
    return (backgroundColor != null && backgroundColor == BoxAttributesConstants.TRANSPARENT);
  }
}
