package oracle.jdevimpl.webapp.view.box;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import oracle.ide.util.Assert;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;
import oracle.jdevimpl.webapp.view.renderer.Renderer;

/**
 * The base class of all boxes
 *
 */


public abstract class Box implements BoxConstants
{
  private int _mFlags = 0;  
  
  protected Box _mFirstChild;
  protected Box _mLastChild;
  protected Box _mNext;
  protected Box _mPrevious;
  protected Box _mVisualNext;
  protected Box _mVisualPrevious;  
  protected BoxAttributes _mBoxAttributes;

  protected int _mX;
  protected int _mY;
  
  protected short _mTopMargin;
  protected short _mBottomMargin;
  protected short _mLeftMargin;
  protected short _mRightMargin;
  
  protected int _mTopBP;
  protected int _mBottomBP;
  
  protected int _mVisibleWidth;
  protected int _mVisibleHeight;
  
  protected int _mMinVisibleWidth;  
  protected int _mMaxVisibleWidth;
  
  protected short _mVerticalOffset;
  protected short _mHorizontalOffset;
  
  protected int _mScrollX;
  protected int _mScrollY;
  
  private DisplayManager _mDisplayManager;
  private Box _mParent;
  protected Box _mVisualParent;
  private ONode _mContent;

  private FloatedBoxHolder _mFloatedBoxHolder;
  
  private List<AbsPosBox> _mAbsPosBoxes;
  
  public Box(BoxAttributes attributes, ONode content)
  {
    _mContent = content;
    _mBoxAttributes = attributes;
    // mark the new box dirty
    setFlag(DIRTY);
  }
 
  public abstract BoxConstants.Type getType();
  
  /**
   * Return whether the box is inside normal flow.
   * Float boxes and absolutely positioned boxes are not
   * inside normal flow. 
   */
  public boolean inNormalFlow()
  {
    return true;
  }
  
  public void setDisplayManager(DisplayManager manager)
  {
    _mDisplayManager = manager;
  }
  
  /**
   * Lazily takes the display manager from the visual parent and keeps it, so the lookup walks up
   * the tree only once.
   */
  public DisplayManager getDisplayManager()
  {
    if (_mDisplayManager == null)
    {
      if (getVisualParent() != null)
       _mDisplayManager = getVisualParent().getDisplayManager();
    }
    return _mDisplayManager;
  } 
  
  /**
   * Attach a box to contain float boxes
   * @param fbHolder
   */
  public void setFloatedBoxHolder(FloatedBoxHolder fbHolder)
  {
    _mFloatedBoxHolder = fbHolder;
    if(_mFloatedBoxHolder != null)
    {
      _mFloatedBoxHolder.setFloatContainer(this);
    }
  }
  
  /**
   * Return the holder of the float boxes attached to this box.
   */
  public FloatedBoxHolder getFloatedBoxHolder()
  {
    return _mFloatedBoxHolder;
  }
  
  public BoxAttributes getBoxAttributes()
  {
    return _mBoxAttributes;
  }
  
  
  public boolean isDirty()
  {
    return testFlag(DIRTY);
  }
  
  public void setDirty(boolean dirty)
  {
    if(dirty)
      setFlag(DIRTY);
    else
      resetFlag(DIRTY);
  }
  
  /**
   * This flag should be set if we need layout the box.
   *
   */
  protected boolean shouldDoLayout()
  {
    return testFlag(SHOULD_DO_LAYOUT);
  }
  
  /**
   * When layout runs only for dirty boxes, the layout flag follows the dirty flag; otherwise every
   * box is laid out. A box holding positioned boxes counts as dirty: their layout grew it after its
   * own (updateDimension), so only its own layout gives its height in the flow again.
   */
  protected void checkDoLayout(LayoutContext layoutContext)
  {
    boolean isLayoutOnDirty = layoutContext.isLayoutOnDirty(); 
    boolean dirty = isDirty();
    if (isLayoutOnDirty)
    {
      if ((!dirty) && !containAbsPosDescendant())
      {
        resetFlag(SHOULD_DO_LAYOUT);
      }
      else
      {
        setFlag(SHOULD_DO_LAYOUT);
      }
    }
    else
    {
      setFlag(SHOULD_DO_LAYOUT);
    }
  }
  
  protected void clearDoLayout()
  {
    resetFlag(SHOULD_DO_LAYOUT);
  }
  
  /**
   * Should we need doing preLayout, prepareForLayout
   * and layout for this box?
   * consider the dirty flag only
   */
  protected boolean needsLayout()
  {
    // Same test as isDirty.
    return ((_mFlags & DIRTY) != 0);
  }
  
  protected boolean isInsideBlockFormattingContext()
  {
    Box parent = getParent();
    if(parent instanceof BlockLevelBox)
    {
      return ((BlockLevelBox)parent).isBlockFormattingContext();
    }
    return false;
  }
  
  /**
   * Update the box's width and height when incremental layout enabled.
   * @param dimension
   */
  protected boolean updateDimension(Dimension dimension)
  {
    /**
     * if current box is absolutely positioned
     * If it is not inside the body element, 
     * We don't make it increase its ancestor's dimension
     */
    if(BoxHelper.isAbsolutePositioned(this, null) && getParent() != null)
    {
      boolean isInOtherSubDocument = true;
      String name = null;
      if(getContent() != null)
      {
        name = getContent().getContentInfo().getName();
      }
      else if(this instanceof WrapperBox)
      {
        WrapperBox wb = (WrapperBox)this;
        name = wb.getWrappedBox().getContent().getContentInfo().getName();
      }
      ONode relContent = BoxHelper.getRelatedContent(this);
      // The box counts as part of the shown document if it is the body, if its related content is
      // the shown content, or, in sub-node editing mode, if it shares the shown content's source
      // node.
      if( (name != null && "body".equals(name))
          || getDisplayManager().getShownContent() == BoxHelper.getRelatedContent(this)
          || (getDisplayManager().isInSubNodeEditingMode() 
               && (relContent != null && relContent.getSourceNode() == getDisplayManager().getShownContent().getSourceNode())))
        isInOtherSubDocument = false;
      if(isInOtherSubDocument)
      {
        return getParent().updateDimension(getBoxDimension(null));
      }
    }
    int oldw = _mVisibleWidth;
    int oldh = _mVisibleHeight;
    BoxAttributes ba = getBoxAttributes();
    // Dimensions only grow here. The incoming width is a content width, so border and padding are
    // added back; for example, 100 plus borders 1+1 plus padding 4+4 gives 110.
    if (dimension.width > _mVisibleWidth)
    {
      _mVisibleWidth = dimension.width;
      _mVisibleWidth += BoxAttrHelper.getBorderLeftWidth(ba) +
        BoxAttrHelper.getBorderRightWidth(ba) +   
        BoxAttrHelper.getPaddingLeft(ba) +  
        BoxAttrHelper.getPaddingRight(ba); 
    }

    if(dimension.height > _mVisibleHeight)
    {
      _mVisibleHeight = dimension.height;
      _mVisibleHeight += 
        BoxAttrHelper.getBorderTopWidth(ba) +  
        BoxAttrHelper.getBorderBottomWidth(ba) + 
        BoxAttrHelper.getPaddingTop(ba) +  
        BoxAttrHelper.getPaddingBottom(ba);
    }

    // Propagation stops at the root or when nothing grew, which ends the recursion up the parent
    // chain.
    if((oldw == _mVisibleWidth && oldh == _mVisibleHeight) || getParent() == null)
      return false;
    
    // The parent receives this box's margin-box size, not the size that was passed in.
    dimension = getBoxDimension(dimension);
    
    getParent().updateDimension(dimension);
    return true;
  }
  
  protected Dimension getBoxDimension(Dimension dimension)
  {
    if (dimension == null)
      dimension = new Dimension();
    dimension.width = getBoxWidth();
    dimension.height = getBoxHeight();
    return dimension;
  }
 

  /**
   * These fields cache visibility: setV 0 means not yet computed. The cache is never cleared, so a
   * later change in the visibility attribute is not seen.
   */
  byte setV = 0;
  boolean visible;
  private byte paintCondition;
  
  public boolean isVisible()
  {
    if (destroyed())
      return false;
    
    if(setV == 0)
    {
      setV = 1;
      // Both hidden and collapse count as invisible.
      visible = BoxAttrHelper.getVisibility(_mBoxAttributes) != KeywordConstants.V_HIDDEN &&
                BoxAttrHelper.getVisibility(_mBoxAttributes) != KeywordConstants.V_COLLAPSE;      
    }
    return visible;
  }
  
  /**
   * Check whether the rectangle area is visible in a clip area.
   *
   */
  protected boolean isVisible(Rectangle r, int x, int y, int w, int h)
  {
    // A null clip rectangle counts as everything visible. The edges are inclusive, so a box that
    // only touches the clip still counts as visible.
    return isVisible() && 
           ((r == null) || 
            ( 
              x + w >= r.x &&
              y + h >= r.y &&
              x <= r.x + r.width &&
              y <= r.y + r.height)); 
  }
 
  public ONode getContent()
  {
    return _mContent;
  }
  
  public final boolean isAnnonymous()
  {
    return (getContent() == null);
  }
  
  public boolean isReplaced()
  {
    return BoxAttrHelper.getElementState(_mBoxAttributes) == KeywordConstants.V_REPLACED;
  }
  
  public boolean isReplacedImpl()
  {
    return false;
  }
  
  public boolean isReplacedWrapper()
  {
    return isReplaced() && !isReplacedImpl();
  }  
  
  public boolean isSplittable()
  {
    return false;
  }
  
  /**
   * Property ids 1 to 4 map to x, y, width and height; any other id throws NoSuchElementException.
   */
  public int getIntProperty(int propertyId)
  {
    switch (propertyId)
    {
      case 1 :
        return getX();
      case 2 :
        return getY();
      case 3 :
        return getWidth();
      case 4 :
        return getHeight();
      default:
        throw new NoSuchElementException();
    }

  }
  
  public boolean testFlag(int flag)
  { 
    return ((_mFlags & flag) != 0);
  }
  
  public void setFlag(int flag)
  {
    _mFlags |= flag; 
   
  }
  
  public void resetFlag(int flag)
  { 
     _mFlags &= ~flag;  
  }
  
  
  public int getScrollY()
  {
    return _mScrollY;
  }
  
  public int getScrollX()
  {
    return _mScrollX;
  }
  
  public void setScrollY(int scrollY)
  {
    _mScrollY = scrollY;
  }
  
  public void setScrollX(int scrollX)
  {
    _mScrollX = scrollX;
  }
  
  public void setX(int x)
  {
    _mX = x;
  }
  
  public void setY(int y)
  {  
    _mY = y;
  }
  
  /**
   * Relative to parent
   */
  public int getX()
  {
    // The horizontal offset is this box's own, but the vertical offset in getY comes from the
    // visual parent.
    return (int)_mX + _mHorizontalOffset;
  }

  /**
   * Relative to parent
   */
  public int getY()
  {
    Box cp = getVisualParent();
    if(cp != null)
    {
      return _mY + cp._mVerticalOffset;
    }
    
    return _mY;
  }
  
  public Dimension getDimension(Dimension dim)
  {
    if (dim == null)
      dim = new Dimension();
    dim.width = getWidth();
    dim.height = getHeight();
    return dim;
  }
  
  /**
   * Get GraphicsOrigin relative to (0, 0) of whole document
   */
  public Point getAbsOrigin(Point p)
  {
    if (p == null)
      p = new Point();
    Point rv = p;
    rv.y = 0;
    rv.x = 0;
    getAbsOriginInt(rv);
    return rv;
  }
  
  /**
   * Recurses up the visual parent chain and adds each level's x and y, which are relative to the
   * parent.
   */
  protected void getAbsOriginInt(Point p)
  {
    if (getVisualParent() != null)
    {
      getVisualParent().getAbsOriginInt(p);
    }
    p.x += getX();
    p.y += getY();
  }
  
  /**
   * Get bounds  relative to (0, 0) of whole document
   * @param r
   */
  public Rectangle getAbsSize(Rectangle r)
  {
    if (r == null)
      r = new Rectangle();
    r.setSize(getAbsWidth(), getAbsHeight());
    r.setLocation(getAbsOrigin(null));
    return r;
  }
  
  protected int getAbsWidth()
  {
    return getWidth();
  }
  
  protected int getAbsHeight()
  {
    return getHeight();
  }
  
  int getMinWidth()
  {
    return _mMinVisibleWidth;
  }
  
  int getMaxWidth()
  {
    return _mMaxVisibleWidth;
  }
  
  public void setDimension(Dimension dim)
  {
    setDimension(dim.width, dim.height);
  }

  public void setDimension(int x, int dy)
  {
    _mVisibleWidth = x;
    _mVisibleHeight = dy;
  }
  
  public int getWidth()
  {
    return _mVisibleWidth;
  }
  
  public int getBoxWidth()
  {
    return _mVisibleWidth +
           _mLeftMargin +
           _mRightMargin;
  }

  public int getHeight()
  {
    return _mVisibleHeight;
  }
  
  public int getBoxHeight()
  {
    return _mVisibleHeight +
           _mTopMargin +
           _mBottomMargin;
  }
  
  public int getMarginLeft()
  {
    return _mLeftMargin;
  }
  
  public int getMarginTop()
  {
    return _mTopMargin;
  }
  
  public Box getVisualParent()
  {
    if (_mVisualParent != null)
      return _mVisualParent;
    else
      return _mParent;
  }
  
  public boolean hasBaseLine()
  {
    return false;
  }
  
  public Box getParent()
  {
    return _mParent;
  }
  
  public void setParent(Box parentBox)
  {
    _mParent = parentBox;
  }
  
  public void setVisualParent(Box visualParent)
  {
    _mVisualParent = visualParent;
  }
  
  /**
   * Appends the child and sets its logical and visual links in step. Its parent and visual parent
   * become this box.
   */
  public Box appendBox(Box childBox)
  {
    if( _mFirstChild == null )
      _mFirstChild = childBox;
    if( _mLastChild != null )
    {
      _mLastChild._mNext = childBox;
      _mLastChild._mVisualNext = childBox;
    }
    childBox._mPrevious = _mLastChild;
    childBox._mVisualPrevious = _mLastChild;
    _mLastChild = childBox;
    
    // make sure next is null || this box has been removed from another place but not detached
    childBox._mVisualNext = null;
    childBox._mNext = null;

    childBox.setParent(this);
    childBox.setVisualParent(this);
    return childBox;
  }
  
  /**
   * Walks the list to find the child at index. An index equal to the child count appends; any
   * larger index throws ArrayIndexOutOfBoundsException. An index of 0 on an empty list also
   * appends.
   */
  public Box insertBox(Box childBox, int index)
  {
    Box child = _mFirstChild;
    int i = 0;
    int count = 0;
    while (child != null)
    {
      // count increments before the index check, so at loop exit it equals the number of children
      // visited.
      count++;
      if (i == index)
        break;
      child = child._mNext;
      i++;
    }
    if (child == null)
    {
      if (index != count)
        throw new ArrayIndexOutOfBoundsException();
      if (_mFirstChild == null)
        _mFirstChild = childBox;
      if (_mLastChild != null)
      {
        _mLastChild._mNext = childBox;
        _mLastChild._mVisualNext = childBox;
      }
      childBox._mPrevious = _mLastChild;
      childBox._mVisualPrevious = _mLastChild;
      _mLastChild = childBox;
    }
    else
    {
      // Inserting before an existing child leaves _mLastChild unchanged.
      Box currentPrevious = child._mPrevious;
      child._mVisualPrevious = childBox;
      child._mPrevious = childBox;
      
      childBox._mVisualNext = child;
      childBox._mNext = child;
      childBox._mVisualPrevious = currentPrevious;
      childBox._mPrevious = currentPrevious;
      if (currentPrevious != null)
      {
        currentPrevious._mVisualNext = childBox;
        currentPrevious._mNext = childBox;
      }
      if (_mFirstChild == child)
        _mFirstChild = childBox;

    }
    childBox.setParent(this);
    childBox.setVisualParent(this);
    return childBox;
  }
  
  /**
   * Returns null without changing anything if oldBox is not a child of this box. The parent links
   * of oldBox are left as they were.
   */
  public Box replaceBox(Box oldBox, Box newBox)
  {
    if( oldBox.getParent() != this )
      return null;
    Box currentPrevious = oldBox._mPrevious;
    Box currentNext = oldBox._mNext;
    if (currentPrevious != null)
    {
      currentPrevious._mVisualNext = newBox;
      currentPrevious._mNext = newBox;
    }
    // put newBox into the position
    newBox._mVisualPrevious = currentPrevious;
    newBox._mPrevious = currentPrevious;
    newBox._mVisualNext = currentNext;
    newBox._mNext = currentNext;
    if (currentNext != null)
    {
      currentNext._mVisualPrevious = newBox;
      currentNext._mPrevious = newBox;
    }
    if (_mFirstChild == oldBox)
      _mFirstChild = newBox;
    if (_mLastChild == oldBox)
      _mLastChild = newBox;
    
    newBox.setParent(this);
    newBox.setVisualParent(this);
    return newBox;
  }

  
  
  /**
   * Returns null if the box is not a child of this box. The removed box keeps its parent and
   * sibling links; only the neighbours and the first and last pointers are updated.
   */
  public Box removeBox(Box childBox)
  {
    if( childBox.getParent() != this )
      return null;
    
    if( childBox == _mFirstChild )
    {
      Box nextBox = childBox._mNext;
      _mFirstChild = nextBox;
      if( nextBox != null )
      {
        nextBox._mPrevious = null;
        nextBox._mVisualPrevious = null;
      }
      if( childBox == _mLastChild )
        _mLastChild = _mFirstChild;
    }
    else if( childBox == _mLastChild )
    {
      _mLastChild = childBox._mPrevious;
      Box newLast = _mLastChild;
      _mLastChild._mVisualNext = null;
      newLast._mNext = null;
    }
    else
    {
      Box previousBox = childBox._mPrevious;
      Box nextBox = childBox._mNext;
      previousBox._mVisualNext = nextBox;
      previousBox._mNext = nextBox;
      nextBox._mVisualPrevious = previousBox;
      nextBox._mPrevious = previousBox;
    }
    
    return childBox;
  }
  
  /**
   * Detaches every child from this box but does not clear the sibling links. The return value is
   * always 0.
   */
  public int removeAll()
  {
    int numRemoved = 0;
    Box iterate = _mFirstChild;
    while( iterate != null )
    {
      iterate.setParent(null);
      iterate.setVisualParent(null);
      iterate = iterate._mNext;
    }
    _mLastChild = null;
    _mFirstChild = null;
    return numRemoved;
  }
  
  /**
   * Returns -1 when the box's parent is not this box, without walking the list.
   */
  public int indexOf(Box childBox)
  {
    if( childBox.getParent() != this )
      return -1;
    int idx = 0;
    for( Box child = firstChild(); child != null; child = child._mNext )
    {
      if( child == childBox )
        return idx;
      idx++;
    }
    return -1;
  }
  
  /**
   * Puts the box at the head of the list. On an empty list it also becomes the last child.
   */
  public Box setFirstChild(Box firstChildBox)
  {
    Box currentFirstChild = _mFirstChild;
    if( currentFirstChild != null )
    {
      currentFirstChild._mVisualPrevious = firstChildBox;
      currentFirstChild._mPrevious = firstChildBox;
    }
    firstChildBox._mVisualNext = currentFirstChild;
    firstChildBox._mNext = currentFirstChild;
    
    _mFirstChild = firstChildBox;
    Box newFirst = _mFirstChild;
    _mFirstChild._mVisualPrevious = null;
    newFirst._mPrevious = null;
    if( _mLastChild == null )
    {
      _mLastChild = _mFirstChild;
      Box newLast = _mLastChild;
      _mLastChild._mVisualNext = null;
      newLast._mNext = null;
    }
    firstChildBox.setParent(this);
    firstChildBox.setVisualParent(this);
    return firstChildBox;
  }
  
  public Box firstChild()
  {
    return _mFirstChild;
  }
  
  public Box lastChild()
  {
    return _mLastChild;
  }
  
  public Box previousBox()
  {
    return _mPrevious;
  }
  
  public Box nextBox()
  {
    return _mNext;
  }
  
  public Box visualPreviousBox()
  {
    return _mVisualPrevious;
  }
  
  public Box visualNextBox()
  {
    return _mVisualNext;
  }

  protected void addToAbsPosBoxes(AbsPosBox absPosBox)
  {
    if(_mAbsPosBoxes == null)
    {
      _mAbsPosBoxes = new LinkedList<AbsPosBox>();
    }
    // Adding the same box twice breaks an assertion, and only when assertions are enabled.
    assert !_mAbsPosBoxes.contains(absPosBox);
    _mAbsPosBoxes.add(absPosBox);
    
  }
   
  public List<? extends Box> getAbsPosBoxes(boolean reversedZOrder)
  {
    return BoxHelper.sortInZOrder(getAbsPosBoxes(), reversedZOrder);
  }
  
  /**
   * gets the absolutely positioned or fixed boxes under this box.
   */
  public List<AbsPosBox> getAbsPosBoxes()
  {
    // For a missing or empty list this returns a shared immutable empty list; callers must not add
    // to the result.
    if (_mAbsPosBoxes == null || _mAbsPosBoxes.size() == 0)
    {
      return Collections.emptyList();
    }
    return _mAbsPosBoxes;
  }
  
  /**
   * if this box having absolutely positioned or fixed boxes as children.
   * or has float children or descendants
   * should be post processed. 
   */
  protected boolean containPostPaintChildren()
  {
    return (_mAbsPosBoxes != null && _mAbsPosBoxes.size() > 0) || (containFloatDescendant());
  }

  /**
   * check whether it contain absolutely positioned descendant
   */
  protected boolean containAbsPosDescendant()
  {
    for(Box ch = firstChild(); ch != null; ch = ch.nextBox())
    {
      if(ch instanceof AbsPosBox || ch.containAbsPosDescendant())
        return true;
    }
    return false;
  }

  /**
   * check whether it contain float descendant
   */
  protected boolean containFloatDescendant()
  {
    if(_mFloatedBoxHolder != null && _mFloatedBoxHolder.containFloats())
      return true;
    for(Box ch = firstChild(); ch != null; ch = ch.nextBox())
    {
      if(ch.containFloatDescendant())
        return true;
    }    
    return false;
  }
  
  /**
   * Besides unlinking, it removes the box mapping for its content from the display manager.
   * Clearing the attributes is what makes destroyed() return true.
   */
  public void destroy()
  {
    setParent(null);
    setVisualParent(null);
    if (_mDisplayManager != null && _mContent != null)
    {
      _mDisplayManager.removeBoxes(_mContent);
    }
    _mDisplayManager = null;
    _mContent = null;
    _mFloatedBoxHolder = null;
    
    _mBoxAttributes = null;
    
    _mAbsPosBoxes = null;
    destroyChildren();
    _mNext = null;
    _mPrevious = null;
    _mVisualNext = null;
    _mVisualPrevious = null;
  }
  
  public boolean destroyed()
  {
    return (_mBoxAttributes == null);
  }
  
  protected void destroyChildren()
  {
    Box iterate = _mFirstChild;
    while( iterate != null )
    {
      // The next link is read before destroy() clears it.
      Box next = iterate._mNext;
      iterate.destroy();
      iterate = next;
    }

    _mLastChild = null;
    _mFirstChild = null;
  }

  public final void paint(Graphics g, int xOffset, int yOffset)
  {
    paint(g, xOffset, yOffset, false);
  }
  
  protected final void paint(Graphics g, int xOffset, int yOffset, boolean selectionPainted)
  {
    if (!isVisible())
      return;  
      
    int xoff = xOffset + getScrollX();
    int yoff = yOffset + getScrollY();
    beforePaintContent(g, xoff, yoff);
    paintContent(g, xoff, yoff, selectionPainted);
    afterPaintContent(g, xoff, yoff, selectionPainted);
  }  
  
  public final void postPaint(Graphics g, int xOffset, int yOffset)
  {
    postPaint(g, xOffset, yOffset, false);
  }
  
  /**
   * Paint some post content, as paint after the positioned boxes were painted.
   * For instance, paint the stack content or content related with the float boxes.
   * 
   *  Paint orders:
      1.the background of the root element.
      2.the descendant block level boxes in the flow, in tree order.
      3.the non-positioned float boxes.
      4.the inline boxes in the flow, in tree order.
      5.the positioned boxes, in tree order.
      6.the float boxes with stack content: negative z-index positioned boxes.
      7.the float boxes with stack content: non negative z-index positioned boxes.
   */
  protected void postPaint(Graphics g, int xOffset, int yOffset, boolean selectionPainted)
  {
    // Floats are painted before the children's post-paint, and the outline is painted last, over
    // everything.
    if( _mFloatedBoxHolder != null )
      _mFloatedBoxHolder.paint(g, this, xOffset, yOffset, selectionPainted);
    
    Iterator<Box> children = BoxHelper.getChildrenInZOrder(this);
    while( children.hasNext() )
    {
      Box ch = children.next();
      ch.postPaint(g, xOffset + ch.getX(), yOffset + ch.getY(), selectionPainted);
    }
    
    paintOutline(g, xOffset, yOffset, getWidth(), getHeight());
  }
  
  public final void beforePaintContent(Graphics g, int xOffset, int yOffset)
  {
    if (!isVisible())
      return;

    int w = getWidth();
    int h = getHeight();
    BoxAttributes bAttributes = getBoxAttributes();

    if(!BoxAttrHelper.isOverflowVisible(bAttributes))
    {
      // Clipping works on a copy of the Graphics, so the clip does not leak to sibling boxes that
      // use the caller's Graphics.
      g = g.create();
      Rectangle clipRect = getClippingRectangle(xOffset, yOffset, g.getClipBounds());
      g.clipRect(clipRect.x, clipRect.y, clipRect.width, clipRect.height);
    }

    paintBackground(g, xOffset, yOffset,w,h);
    paintBorder(g, xOffset, yOffset,w,h);
    //avoid depth recursion when xOffset is strange
    if (!isVisible(getDisplayManager().getRenderer().getGraphicsClipBounds(), xOffset, yOffset, w, h))
      return;
    beforePaintContentInner(g, xOffset, yOffset);
  }
  
  /**
   * Paint some content that before any content painted in current box, 
   * For instance, paint the inline box content around a block level box.
    */
  protected void beforePaintContentInner(Graphics g, int xOffset, int yOffset)
  {
    Iterator<Box> children = BoxHelper.getChildrenInZOrder(this);
    while( children.hasNext() )
    {
      Box child = children.next();
      child.beforePaintContent(g, xOffset + child.getX(), yOffset+ child.getY());
    }
  }
    
  /**
   * Paint the most content in current box.
   */
  public final void paintContent(Graphics g, int xOffset, int yOffset)
  {
    paintContent(g, xOffset, yOffset,false);
  }
  
  protected final void paintContent(Graphics g, int xOffset, int yOffset, boolean selectionPainted)
  {
    if (!destroyed() && isVisible(getDisplayManager().getRenderer().getGraphicsClipBounds(), 
                       xOffset, yOffset, 
                       getWidth(), getHeight()))
    {
      paintContentInner(g, xOffset, yOffset, selectionPainted);
    }
    else
    {
      // not painted, so not hit-testable
      resetFlag(BOX_RENDERED);
    }
  }
  
  protected void paintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted)
  {
    Iterator<Box> children = BoxHelper.getChildrenInZOrder(this);
    while(children.hasNext())
    {
      Box child = children.next();
      child.paintContent(g, xOffset + child.getX(), yOffset + child.getY(), selectionPainted);
    }
  }

  /**
   * Paint some custom content after current content painted.
   */
  public final void afterPaintContent(Graphics g, int xOffset, int yOffset)
  {
    afterPaintContent(g, xOffset, yOffset, false);
  }
  
  protected final void afterPaintContent(Graphics g, int xOffset, int yOffset, boolean selectionPainted)
  {
    if (!isVisible())
      return;
    int w = getWidth();
    int h = getHeight();
    if (!isVisible(getDisplayManager().getRenderer().getGraphicsClipBounds(), 
                   xOffset, yOffset, w, h) )
                   
    {
      return;
    }  
    
    // Once the selection is painted at this level, descendants are told so and do not paint it
    // again; the highlight is drawn after the children so it lies over them.
    boolean shouldPaintSelection = !selectionPainted && shouldPaintSelection();
    //if this box wrapped by a selection box, then the selection box painted
    afterPaintContentInner(g, xOffset, yOffset, selectionPainted || shouldPaintSelection ); 
    if(shouldPaintSelection)
      paintSelection(g, xOffset, yOffset);
  }
  
  protected void paintSelection(Graphics g, int xOffset, int yOffset)
  {
    // the content is selected.
    g.setColor(getDisplayManager().getHighlightColor());
    g.fillRect(xOffset, yOffset, getWidth(), getHeight());
  }
  
  public final boolean shouldPaintSelection()
  {
    if(!getDisplayManager().isEditorEnabled())
    {
      return false;
    }
    // The top rendered box paints a selection if any logical ancestor would have painted it,
    // because those ancestors are not painted in this pass.
    if( this == getDisplayManager().getRenderer().getTopRenderedBox())
    {
      Box selectedBox = getParent();
      while (selectedBox != null)
      {
        if (selectedBox.doesPaintThisSelection())
          return true;
        selectedBox = selectedBox.getParent();
      }
    }
    
    if(doesPaintThisSelection())
    {
      // The selection is skipped when a visual ancestor already painted it, so overlapping
      // highlights are not painted twice.
      return !checkIfSelectionRendered();
    }
    
    return false;
  }

  /**
   * Walks up the whole visual parent chain and returns true if any ancestor paints its own
   * selection.
   */
  protected boolean checkIfSelectionRendered()
  {
    Box parent = getVisualParent();
    if (parent == null)
      return false;
    boolean selectionRendered = parent.checkIfSelectionRendered();
    if (!selectionRendered)
      selectionRendered = parent.doesPaintThisSelection();
    return selectionRendered;
  }
  
  protected boolean doesPaintThisSelection()
  {
    return doesPaintSelection() &&
           getDisplayManager().isContentFullySelected(this);
  }
    
  protected boolean doesPaintSelection()
  {
    if(isAnnonymous())
      return false;
    boolean selectionPaintCondition;
    // Bit 0x01 of paintCondition marks the result as computed and bit 0x02 holds the result. The
    // value is computed once per box and then reused.
    if( (paintCondition & 0x01) == 0 )
    {
      selectionPaintCondition = getContent().isGeneratedContent() ||
                                HtmlMetadataKeys.FORM_EL.equals(MetadataUtils.getContentId(getContent()));
      if (selectionPaintCondition)
        paintCondition |= 0x02;
      paintCondition |= 0x01;
    }
    else
    {
      selectionPaintCondition = ((paintCondition & 0x02) != 0);
    }
    return selectionPaintCondition;  
  }
  
  protected void afterPaintContentInner(Graphics g, int xOffset, int yOffset, boolean selectionPainted)
  {
    Iterator<Box> children = BoxHelper.getChildrenInZOrder(this);
    while (children.hasNext())
    {
      Box child = children.next();
      child.afterPaintContent(g, xOffset + child.getX(), yOffset+ child.getY(), selectionPainted);
    } 
  } 
 
  
  /**
   * Paint background for current box.
   */
  protected void paintBackground(Graphics g, int xOffset, int yOffset, int width, int height)
  {
    if(_mBoxAttributes.needPaintBackground() )
    {
      Renderer r = getDisplayManager().getRenderer();
      if(isVisible(r.getGraphicsClipBounds(), xOffset, yOffset, width, height))
      {
        r.paintBackground(this, g, xOffset, yOffset, width, height);
        if (Debug.DEBUG_VIEWER && Debug.TRACE_RENDERING)
          Assert.println("Paint background: "+ this);
      }
    }
  }
  
  /**
   * Paint border for current box.
   */
  protected void paintBorder(Graphics g, int xOffset, int yOffset, int width, int height)
  {
    if(_mBoxAttributes.needPaintBorder())
    {
      Renderer r = getDisplayManager().getRenderer();
      if(isVisible(r.getGraphicsClipBounds(), xOffset, yOffset, width, height))
      {
        r.paintBorder(this, g, xOffset, yOffset, width, height);
      }
    }
  }
  
  protected void paintOutline(Graphics g, int xOffset, int yOffset, int width, int height)
  {
    if(_mBoxAttributes.needPaintOutline())
    {
      Renderer r = getDisplayManager().getRenderer();
      r.paintOutline(this, g, xOffset, yOffset, width, height);
    }
  }
  
  /**
   * Find a box that containing given graphics bounds.
   * @param boxPos
   * @param bounds
   */
  public Box findEnclosingBox(Point boxPos, Rectangle bounds)
  {
    // Returns the deepest box whose bounds fully contain the given bounds, trying children in
    // logical order; null if this box does not contain them.
    Rectangle boxBounds = new Rectangle(boxPos.x, boxPos.y, getWidth(), getHeight());
    if(!boxBounds.contains(bounds))
      return null;
    Point childPos = new Point();
    for (Box child = firstChild(); child != null; child = child.nextBox())
    {
      childPos.x = BoxHelper.getXOfsset(child, this);
      childPos.y = BoxHelper.getYOfsset(child, this);
      childPos.x += boxPos.x;
      childPos.y += boxPos.y;
      Box rv = child.findEnclosingBox(childPos, bounds);
      if (rv != null)
      {
        return rv;
      }
    }
   
    return this;
  }
  
  /**
   * Hit test in current box
   * @param x
   * @param y relative to current box
   */
  public EditPosition getHitInfo(int x, int y)
  {
    
    // Hits only inside the border box and only if the last paint pass reached this box; preLayout
    // sets the hit-testable flag and paintContent clears it when the box is skipped.
    if(x >= 0 && y >= 0 && x < getWidth()
                        && y < getHeight()
                        && testFlag(BOX_RENDERED))
    {
      // generate general position first to the replaced box
      EditPosition on =  BoxHelper.getGeneralPositionOn(x, y, this);
      if(on != null)
        return on;

      // Children are walked in visual order, so a child moved to another visual parent during
      // layout is not hit-tested here.
      for (Box child = _mFirstChild; child != null; child = child._mVisualNext)
      {
        EditPosition rv = child.getHitInfo(x - child.getX(), y - child.getY());
        if (rv != null)
        {
          return rv;
        }
      }
      
      // Left edge threshold: with no children, the left border plus padding; otherwise the first
      // child's x offset. For example, border 2 and padding 5 give a threshold of 7.
      int firstMargin = firstChild() == null ? BoxAttrHelper.getBorderLeftWidth(_mBoxAttributes) +
                                               BoxAttrHelper.getPaddingLeft(_mBoxAttributes) :
                                               BoxHelper.getXOfsset(firstChild(),this);
      // The right edge threshold also subtracts the last child's right margin, so a click in that
      // margin counts as the right side.
      int lastMargin = lastChild() == null ? 0 : (int)BoxAttrHelper.getMarginRight(lastChild()._mBoxAttributes); 
     
      int flag = 0;
      if (x <= firstMargin)
      {
        flag |= EditPosition.POSITION_LEFT;
      }
      else if (x >= getWidth() -  BoxAttrHelper.getBorderRightWidth(_mBoxAttributes) - BoxAttrHelper.getPaddingRight(_mBoxAttributes) - lastMargin)
      {
        flag |= EditPosition.POSITION_RIGHT;
      }

      // Same threshold logic as the horizontal case, applied to the top and bottom edges.
      firstMargin = firstChild() == null ? BoxAttrHelper.getBorderTopWidth(_mBoxAttributes) +
                                               BoxAttrHelper.getPaddingTop(_mBoxAttributes) :
                                               BoxHelper.getYOfsset(firstChild(),this);
      lastMargin = lastChild() == null ? 0 :  (int)BoxAttrHelper.getMarginBottom(lastChild()._mBoxAttributes);
      if (y <= firstMargin)
      {
        flag |= EditPosition.POSITION_TOP; 
      }
      else if (y >= getHeight() - BoxAttrHelper.getBorderBottomWidth(_mBoxAttributes) - BoxAttrHelper.getPaddingBottom(_mBoxAttributes) - lastMargin)
      {
        flag |= EditPosition.POSITION_BOTTOM; 
      }
        
      // before the content unless hit on the right or bottom side
      boolean before = (flag & (EditPosition.POSITION_RIGHT | EditPosition.POSITION_BOTTOM)) == 0;
      ONode relatedContent = BoxHelper.getRelatedContent(this, before); 
      // No edge flag was set, so the hit is inside the content; the center is passed in that case.
      if (flag == 0)
        flag = EditPosition.POSITION_CENTER;
      return relatedContent.getDocument().createPosition(relatedContent,flag);
    } 
     
    return null;
  }
  
  /**
   * Return the holes hit info 
   * @param y relative to current box
   */
  public final EditPosition getBeforeHitInfo(int y)
  {
    return getBeforeHitInfo(y, false);
  }
  
  public EditPosition getBeforeHitInfo(int y, boolean checkViewOnly)
  {
    EditPosition rv = BoxHelper.getGeneralPositionBefore(this, checkViewOnly);
    if (rv != null)
      return rv;
    // May be the block leve box in the table cell who height expands full cell unexpectly
    else
      return BoxHelper.getPositionBefore(this); 
  }
  
  /**
   * Return the holes hit info 
   * @param y relative to current box
   */  
  public final EditPosition getAfterHitInfo(int y)
  {
    return getAfterHitInfo(y, false);
  }
  
  public EditPosition getAfterHitInfo(int y, boolean checkViewOnly)
  {
    EditPosition rv = BoxHelper.getGeneralPositionAfter(this, checkViewOnly);
    if (rv != null)
      return rv;
    // May be the block leve box in the table cell who height expands full cell unexpectly
    else 
      return BoxHelper.getPositionAfter(this);
  }
  
  /**
   * Get the shape of current position
   * @param hit
   */
  public Shape getPositionShape(EditPosition hit)
  {
    return BoxHelper.createGenericShape(hit, this);
  }
  
  /**
   * 1. Reset bundles
   * @param layoutContext
   */
  public void preLayout(LayoutContext layoutContext)
  {
    // Clears all layout output so this pass starts from zero. Visual links go back to the logical
    // ones, and the box becomes hit-testable again.
    _mX = _mY = 0;    
    _mVerticalOffset = _mHorizontalOffset = 0;

    _mTopMargin = _mBottomMargin =
    _mLeftMargin = _mRightMargin = 0;
    
    _mVisibleWidth = _mVisibleHeight = _mMaxVisibleWidth = _mMinVisibleWidth = 0;
    
    _mTopBP = _mBottomBP = 0;
    
    resetVisual(false);    
    
    setFlag(BOX_RENDERED);
    
    // Absolutely positioned boxes register again with addToAbsPosBoxes during layout, so the list
    // is emptied but kept; each is marked dirty with its descendants, so a layout of the dirty
    // boxes lays it out again, as a full layout does (checkDoLayout takes the blocks holding it).
    if( _mAbsPosBoxes != null )
    {
      for (AbsPosBox absPosBox: _mAbsPosBoxes)
        BoxHelper.setDescendantsDirty(absPosBox, false);
      _mAbsPosBoxes.clear();
    }
  }
  
  protected void resetVisual(boolean deep)
  {
    _mVisualParent = _mParent;
    _mVisualNext = _mNext;
    _mVisualPrevious = _mPrevious;
    if( deep )
    {
      for( Box b = firstChild(); b != null; b = b.nextBox() )
      {
        b.resetVisual(deep);
      }
    }
  }
  
  /**
   * 1. Handle absolutely positioned boxes in the static flow.
   * 2. Determine the box's own box percentage width and height, here
   * we just cache them on localPostiton.
   * 3. Handle the float boxes in the static flow.
   * 4. Recalculate for viewing size
   *
   */
  public void prepareForLayout(LayoutContext layoutContext,
                               int containingBlockWidth,
                               int containingBlockHeight)
  {
    
  }
  
  /**
   * 1. Calculate the size by the other numeric size attributes,
   * 2. Calculate the content size, the content can be text, tables,
   * images, child blocks or lines.
   * 3. Layout the content.
   */
  public void layout(LayoutContext layoutContext, int width, int height)
  {
    
  }
  
  /**
   * 1. layout the positioned boxes.
   * 2. post layout the children.
   */
  public void postLayout(LayoutContext layoutContext, int parentWidth, int parentHeight)
  {
    int pw = parentWidth;
    int ph = parentHeight;
    BoxAttrHelper.setContainingBlockSize(_mBoxAttributes, parentWidth, parentHeight, getDisplayManager());
    int leftBP = BoxAttrHelper.getBorderLeftWidth(_mBoxAttributes) +
                 BoxAttrHelper.getPaddingLeft(_mBoxAttributes);
    int rightBP = BoxAttrHelper.getBorderRightWidth(_mBoxAttributes) +
                  BoxAttrHelper.getPaddingRight(_mBoxAttributes);
    int topBP = BoxAttrHelper.getBorderTopWidth(_mBoxAttributes) +
                 BoxAttrHelper.getPaddingTop(_mBoxAttributes);
    int bottomBP = BoxAttrHelper.getBorderBottomWidth(_mBoxAttributes) +
                  BoxAttrHelper.getPaddingBottom(_mBoxAttributes);    
    int leftMargin = BoxAttrHelper.getMarginLeft(_mBoxAttributes);
    int rightMargin = BoxAttrHelper.getMarginRight(_mBoxAttributes);
    int topMargin = BoxAttrHelper.getMarginTop(_mBoxAttributes);
    int botMargin = BoxAttrHelper.getMarginBottom(_mBoxAttributes);
    
    // An absolute box whose parent is also an absolute box takes that parent's computed margins
    // instead of its own.
    if(BoxHelper.isAbsolutePositioned(this, null) && getParent() instanceof AbsPosBox)
    {
      // absolute postioned box in relative boxes.
      leftMargin = getParent()._mLeftMargin;
      rightMargin = getParent()._mRightMargin;
      topMargin = getParent()._mTopMargin;
      botMargin = getParent()._mBottomMargin;
    }
    // Reset the parent size back to the laid out size if it has been
    // updated.
    BoxAttrHelper.resetParentSize(_mBoxAttributes);
    
    List<AbsPosBox> absBoxes = getAbsPosBoxes();
    if (!absBoxes.isEmpty())
    {
       
      int w = BoxAttrHelper.getWidth(_mBoxAttributes);
      // AUTO and PCT_VALUE are special width values; with either one the content width left of the
      // parent's width is used instead, as a set width is. The positioned boxes are placed in the
      // padding box, so the padding is added to it.
      if ( w == BoxAttributesConstants.AUTO || 
           w == BoxAttributesConstants.PCT_VALUE)
        w = parentWidth - (leftBP + rightBP + leftMargin + rightMargin);
      w += BoxAttrHelper.getPaddingLeft(_mBoxAttributes) + BoxAttrHelper.getPaddingRight(_mBoxAttributes);
      int h = BoxAttrHelper.getHeight(_mBoxAttributes);
      if ( h == BoxAttributesConstants.AUTO || 
           h == BoxAttributesConstants.PCT_VALUE)
        h = parentHeight;
      else
        h += BoxAttrHelper.getPaddingTop(_mBoxAttributes) + BoxAttrHelper.getPaddingBottom(_mBoxAttributes);
      
      int availableContentWidth = 0;
      int availableContentHeight = 0;
      
      if( Debug.ENABLE_PREDRAGs_CHANGES)
      {
        // When determining the available width and height for the abs box, we
        // need to take into account the size used in normal flow
        BoxAttrHelper.setContainingBlockSize(_mBoxAttributes, parentWidth, parentHeight, getDisplayManager());
        boolean didLayoutChildren = true;
        
        // Look for any child boxes that have been taken out of normal flow.
        Box tmpBox = firstChild();
        // If any child is out of normal flow, the laid-out size is not trusted and the attribute
        // size is used instead.
        while (tmpBox != null)
        {
          if (!tmpBox.inNormalFlow())
          {
            didLayoutChildren = false;
            break;
          }
          else
          {
            tmpBox = tmpBox.nextBox();
          }
        }
        
        int sz = BoxAttrHelper.getWidth(_mBoxAttributes);
        if(sz != BoxAttributesConstants.AUTO && didLayoutChildren)
        {
          // We have laid out a width, use it.
          availableContentWidth = getWidth();
        }
        else
        {
          availableContentWidth = w; 
        }
        
        availableContentWidth -= (leftBP + rightBP + leftMargin + rightMargin);
        
        int ht = BoxAttrHelper.getHeight(_mBoxAttributes);
        if(ht != BoxAttributesConstants.AUTO && didLayoutChildren)
        {
          // We have laid out a height, use it.
          availableContentHeight = getHeight();
        }
        else 
        {
          availableContentHeight = h;
        }
        
        availableContentHeight -= 
          (topBP + bottomBP + topMargin + botMargin);
              
        // Reset the parent size back to the laid out size.
        BoxAttrHelper.resetParentSize(_mBoxAttributes);
      }
      Iterator absBoxIterator = absBoxes.iterator();
      while(absBoxIterator.hasNext())
      { 
        Box absPosBox = (AbsPosBox)absBoxIterator.next();  
        absPosBox.checkDoLayout(layoutContext);
        if(absPosBox.shouldDoLayout())
        {   
          if(Debug.ENABLE_PREDRAGs_CHANGES)          
            absPosBox.preLayout(layoutContext);
          
          // calcuate the musts available width for abs box.
          int hm = 0;
          int vm = 0;
          
          Box parent = absPosBox.getParent();      
          // Adds up the margins of every ancestor between the absolute box and this box. A margin
          // equal to AUTO is skipped.
          while( (parent != null) &&
                 (parent != this) )
          {
                             
            int m = parent._mLeftMargin;
            if(m != BoxAttributesConstants.AUTO)
              hm += m;
            m = parent._mRightMargin;
            if(m != BoxAttributesConstants.AUTO)
              hm += m;
            m = parent._mTopMargin;
            if(m != BoxAttributesConstants.AUTO)
              vm += m;
            m = parent._mBottomMargin;
            if(m != BoxAttributesConstants.AUTO)
              vm += m;
    
            parent = parent.getParent();
          }
    
          // We found the node in the hierarchy so adjust the available content size
          // so that we don't let the absolutely positioned box go outside
          // of the content area for the abs positioned box's containing block.
          if(parent != null)
          {
            if( hm != 0)
            {
              availableContentWidth -= hm;
            }
            
            if( vm != 0)
            {
              availableContentHeight -= vm;
            }    
          }	 
          
          // Relative Position: the offsets are from this box's padding edge.
          absPosBox._mX = BoxAttrHelper.getBorderLeftWidth(_mBoxAttributes);
          absPosBox._mY = BoxAttrHelper.getBorderTopWidth(_mBoxAttributes);
          
          if(Debug.ENABLE_PREDRAGs_CHANGES)
          {
            absPosBox.layout(layoutContext, availableContentWidth, availableContentHeight);
          }
          else
          {
            absPosBox.layout(layoutContext, w, h);
          }          
        }
      } 
    }

    // Children get the content size: the parent size minus border, padding and margin on each
    // side. A real width or height attribute replaces it.
    pw -= leftBP + leftMargin + rightBP + rightMargin;
    ph -= topBP + topMargin + bottomBP + botMargin;
    

    Box child = _mFirstChild;
    int w = BoxAttrHelper.getWidth(_mBoxAttributes);
    if ( w != BoxAttributesConstants.AUTO && 
         w != BoxAttributesConstants.PCT_VALUE)
      pw = w;
    w = BoxAttrHelper.getHeight(_mBoxAttributes);
    if ( w != BoxAttributesConstants.AUTO && 
         w != BoxAttributesConstants.PCT_VALUE)
      ph = w;
    while( child != null )
    { 
      child.postLayout(layoutContext, pw, ph);
      child = child.nextBox();
    } 
  }
  
  /**
   * Update the replaced element attributes
   */
  public int updateAttribute(String attrName)
  {
    if (isReplaced() && firstChild() != null)
      return firstChild().updateAttribute(attrName);
    
    return 0;
  }
  
  public int updateChildren(ONode childNode)
  {
    return 0;
  }
  
  /**
   * On an axis where overflow is not visible, the clip is this box's size. On a visible axis it is
   * the current clip, or the whole render component when there is none.
   */
  protected Rectangle getClippingRectangle(int xOffset, int yOffset, Rectangle graphicsClipBounds)
  {
    boolean xVisible = BoxAttrHelper.isOverflowXVisible(getBoxAttributes());
    boolean yVisible = BoxAttrHelper.isOverflowYVisible(getBoxAttributes());
    
    Dimension dim = getClippingDimension();
    
    Rectangle clipRect = new Rectangle();
    if (!xVisible)
    {
      clipRect.x = xOffset;
      clipRect.width = dim.width;
    }     
    else
    {
      if(graphicsClipBounds != null)
      {
        clipRect.x = graphicsClipBounds.x;
        clipRect.width = graphicsClipBounds.width;
      }
      else
      {
        clipRect.x = 0;
        clipRect.width = getDisplayManager().getRenderComponent().getWidth();
        
      }
    }
    if (!yVisible)
    {
      clipRect.y = yOffset;
      clipRect.height = dim.height;
    }
    else
    {
      if(graphicsClipBounds != null)
      {
        clipRect.y = graphicsClipBounds.y;
        clipRect.height = graphicsClipBounds.height;
      }
      else
      {
        clipRect.y = 0;
        clipRect.height = getDisplayManager().getRenderComponent().getHeight();
      }
    }
    return clipRect;
  }
  
  protected Dimension getClippingDimension()
  {
    //to get width and height of the box model.
    Dimension dim = new Dimension();
    dim.width = getWidth();
    dim.height = getHeight();
    return dim;
  }

  @Override
  public String toString()
  {
    String name = "<annonymous>";
    if(!isAnnonymous())
    { 
      ONode node = getContent();
      String source = "no-source";
      if (node.getSourceNode() != null)
        source = node.getSourceNode().getNodeName();
      name = "<"+node.getContentInfo().getName() + " source="+source + ">";      
    }
    if (this instanceof LineBox)
    {
      name = "<line-box>";
    }
    else if (this instanceof WrapperBox)
    {
      // Other wrapper types keep the earlier name.
      int wrapperType = ((WrapperBox)this).getWrapperType();
      switch(wrapperType)
      {
        case WrapperBox.WRAPPER_FLOAT:
        {
          name = "<float-box>";
          break;
        }
        case WrapperBox.WRAPPER_INLINEBLOCK:
        {
          name = "<inline-block-box>";
          break;
        }
        case WrapperBox.WRAPPER_MARKERENCLOSING:
        { 
          name = "<marker-box>";
          break;
        }
        case WrapperBox.WRAPPERR_ABSPOS:
        {
          name = "<absolute-box>";
          break;
        }
      }
    }
    
    String boxType = getType().toString();
    if((this instanceof FormControlBox) || (this instanceof FormControlBlockBox))
      boxType = "FormControl-" + boxType;
    
      
    Dimension dim = getDimension(null);
    return  boxType +"@"+Integer.toHexString(hashCode()) +
                  " : " +
                   name + 
                  ", location["+ getX() + "," + getY() + "]" +
                  ", border-box-size["+ dim.width + "," + dim.height + "]" +
                  ", marging-box-size["+ getBoxWidth() + "," + getBoxHeight() + "]";
  }
}
