/*
 * Models a CSS block container that holds either block-level children, stacked vertically, or
 * inline-level children, flowed through a lazily created LineBox; _mContainNonBlockBoxes records
 * which. The append, insert, replace and remove overrides keep that split by wrapping runs of
 * mismatched children in anonymous BlockBox, InLineBox or TableBox containers, and by merging
 * adjacent anonymous blocks after a removal. preLayout measures minimum, maximum and visible
 * widths bottom-up. layout then resolves width, margins and height against the current
 * SpaceKeeper, collapsing vertical margins and placing floats. Hit testing, caret shapes and
 * painting branch on the same mode, delegating to block children or to the line box.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.LinkedList;
import java.util.List;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.util.ObjectArray;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;
import oracle.jdevimpl.webapp.view.layout.SpaceKeeper;

/**
 * This implementation of Box represents a CSS Block container element.
 */
public class BlockBox extends Box implements BlockLevelBox
  {
    /**
     * The attributes are handed to the Box constructor, and getBlockBoxAttributes casts them back,
     * so a BlockBox built here always yields BlockBoxAttributes. The anonymous wrappers this class
     * creates pass a null content node.
     */
    public BlockBox(BlockBoxAttributes attributes, ONode content)
      {
        super(attributes, content);
      }

    /**
     * Parents switch on this value, or on the value of the box a WrapperBox wraps, to choose
     * between block, inline and table handling when the box is added.
     */
    public BoxConstants.Type getType()
      {
        return BOX_BLOCK;
      }
      
    /**
     * Gets the box's attributes object unique to block boxes.  This method can also be called
     * on any of the subclasses of a block box.
     * @return An instance of BlockBoxAttributes which is specific for this box and cannot be
     * shared.
     */
    public BlockBoxAttributes getBlockBoxAttributes()
      {
        return (BlockBoxAttributes) getBoxAttributes();
      }
      
    /**
     * True while the children are block-level and are stacked; false once inline children make the
     * box lay out through the line box. An empty, new box starts as true.
     */
    public boolean isBlockFormattingContext()
      {
        return !_mContainNonBlockBoxes;
      }
      
    /**
     * Created on first use and kept until destroy. Layout, hit testing and painting consult it
     * only while _mContainNonBlockBoxes is set.
     */
    public LineBox getLineBox()
      {
        if (_mLineBox == null)
          _mLineBox = new LineBox(this);
        return _mLineBox;
      }

    /**
     * Dispatches on the child's effective type, where a WrapperBox is classified by the box it
     * wraps. Table parts go into an anonymous table, blocks keep or end inline mode, and
     * everything else takes the inline path. The returned box is the one actually linked into this
     * box's child list, which may be a new anonymous container rather than childBox.
     */
    public Box appendBox(Box childBox)
      {        
        BoxConstants.Type childType = childBox.getType();
        if (childBox instanceof WrapperBox)
          {
            childType = ((WrapperBox) childBox).getWrappedBox().getType();
          }

        switch (childType)
          {
            case TABLE_CELL:
            case TABLE_ROW:
            case TABLE_ROW_GROUP:
            case TABLE_HEADER_GROUP:
            case TABLE_FOOTER_GROUP:
            case TABLE_COLUMN_GROUP:
            case TABLE_COLUMN:
            case TABLE_CAPTION:
              return _handleTableElement(childBox , null, -1);
              
            case BLOCK:
              if (_mContainNonBlockBoxes)
                {
                  // An absolutely positioned block is linked without touching the inline children,
                  // so the box stays in inline mode.
                  if (childBox instanceof AbsPosBox)
                    {
                      return super.appendBox(childBox);
                    }

                  // Any other block forces block mode. The existing inline children are first
                  // gathered into one anonymous block. Both flags are then cleared, because no
                  // inline or bare text child remains directly under this box.
                  Box b = _handleAppendBlock(childBox);
                  _mContainNonBlockBoxes = false;
                  _mContainNonInlineBox = false;
                  return b;
                }
              // Already in block mode, or still empty: the block is linked directly.
              return super.appendBox(childBox);

            default:
              return _handleAppendInline(childBox);
          }
      }

    /**
     * Same dispatch as appendBox, with index counted over the current children. Unlike appendBox,
     * an AbsPosBox block gets no exemption here, so inserting one into an inline-mode box also
     * switches the box to block mode.
     */
    public Box insertBox(Box childBox, int index)
      {   
        BoxConstants.Type childType = childBox.getType();
        if (childBox instanceof WrapperBox)
          {
            childType = ((WrapperBox) childBox).getWrappedBox().getType();
          }

        switch ( childType )
          {
            case TABLE_CELL:
            case TABLE_ROW:
            case TABLE_ROW_GROUP:
            case TABLE_HEADER_GROUP:
            case TABLE_FOOTER_GROUP:
            case TABLE_COLUMN_GROUP:
            case TABLE_COLUMN:
            case TABLE_CAPTION:
              return _handleTableElement(childBox , null, index);
               
            case BLOCK:
              if (_mContainNonBlockBoxes)
                {
                  // The children are split at index into anonymous blocks placed before and after
                  // childBox, and both flags are then cleared.
                  Box b = _handleInsertBlock(childBox, index);
                  _mContainNonBlockBoxes = false;
                  _mContainNonInlineBox = false;
                  return b;
                }
              return super.insertBox(childBox, index);

            default:
              return _handleInsertInline(childBox, index);
          }
      }

    //      Box replaceBox(Box oldBox, Box newBox)
    //
    //      Replaces oldBox with newBox.
    //      If the newBox is a Table-related box we need to wrap the newBox within
    //      an anonymous table and return the anonymous table box...
    //      - create a table box and add the new box to it (resetting borders, margins and paddings)
    //      - add the table box to the tree where the old box was and return the table box
    //      
    public Box replaceBox(Box oldBox, Box newBox)
      {
        // The helpers below read oldBox's sibling links, so oldBox is expected to be a child of
        // this box.
        BoxConstants.Type childType = newBox.getType();
        if (newBox instanceof WrapperBox)
          {
            childType = ((WrapperBox) newBox).getWrappedBox().getType();
          }

        switch ( childType )
          {
            case TABLE_CELL:
            case TABLE_ROW:
            case TABLE_ROW_GROUP:
            case TABLE_HEADER_GROUP:
            case TABLE_FOOTER_GROUP:
            case TABLE_COLUMN_GROUP:
            case TABLE_COLUMN:
            case TABLE_CAPTION:
              return _handleTableElement(newBox , oldBox, -1);
              
            case BLOCK:
              if (_mContainNonBlockBoxes)
                {
                  // Replacing with a block in inline mode splits the siblings before and after
                  // oldBox into two anonymous blocks around newBox, and oldBox itself is dropped.
                  Box b = _handleReplaceBlock(newBox, oldBox);
                  _mContainNonBlockBoxes = false;
                  _mContainNonInlineBox = false;
                  return b;
                }
              return super.replaceBox(oldBox,newBox);

            default:
              return _handleReplaceInline(newBox, oldBox);
          }
      }
      
    // Box removeBox(Box childBox)
    //
    // This implementation removes the child, and then checks to see if the
    // child is a block box.  If so, it re-checks to see if there are two
    // anonymous block boxes as adjacent siblings that can now be combined
    public Box removeBox(Box childBox)
      {
        BoxConstants.Type childType = childBox.getType();
          
        // The merge below runs only when a block was removed and the box is in block mode.
        Box rtnBox = super.removeBox(childBox);
    
        if ((childType == BOX_BLOCK) && !_mContainNonBlockBoxes)
          {
            Box tmpBox = _mFirstChild;
            Box fromBox;
            while (tmpBox != null)
              {
                // Only plain anonymous BlockBoxes merge. An AbsPosBox is a BlockBox too but is
                // excluded, and named, non-anonymous blocks never merge.
                if (tmpBox.isAnnonymous() && 
                    (tmpBox instanceof BlockBox) && !(tmpBox instanceof AbsPosBox))
                  {
                    fromBox = tmpBox.nextBox();
                    if (fromBox != null)
                      {
                        if (fromBox.isAnnonymous() && 
                            (fromBox instanceof BlockBox) && !(fromBox instanceof AbsPosBox))
                          {
                            // fromBox's children move to the end of tmpBox through
                            // tmpBox.appendBox, so they pass tmpBox's own block/inline dispatch.
                            // tmpBox is then marked dirty so that the merged box is laid out
                            // again.
                            _moveChild(fromBox, tmpBox);
                                                
                            BoxHelper.setDescendantsDirty(tmpBox, false);
                            tmpBox.setDirty(true);
                                                
                            // skip over the to-be-removed box
                            tmpBox = fromBox.nextBox();
                            // The next box was taken before fromBox is removed. removeBox(fromBox)
                            // goes through this same method, so when fromBox reports BOX_BLOCK the
                            // children are scanned again for further pairs.
                            removeBox(fromBox);
                            continue;
                          }
                      }
                  }
            
                tmpBox = tmpBox.nextBox();
              }
          }
      
        return rtnBox;
      }

    /**
     * The next sibling is read before each append, because appending relinks the child under
     * toBox. Children move in order, so their order is kept at the end of toBox.
     */
    private void _moveChild(Box fromBox, Box toBox)
      {
        Box child = fromBox.firstChild();
        Box nextChild;

        while (child != null)
          {
            nextChild = child.nextBox();
            toBox.appendBox(child);
                        
            child = nextChild;
          }
      }

    /**
     * Routes a non-block child. In block mode with children, the child goes into the trailing
     * anonymous block: the last child is reused if it is one and is not a WrapperBox, and
     * otherwise a new block with attributes derived from this box's is made. That container is
     * returned. Otherwise the box is in, or enters, inline mode.
     */
    private Box _handleAppendInline(Box childBox)
      {
        if ((firstChild() != null) && !_mContainNonBlockBoxes)
          {
            Box annoBlockBox = null;
            Box last = lastChild();
            if ((last != null) && last.isAnnonymous() && (last.getType() == BOX_BLOCK)
                && !(last instanceof WrapperBox))
              {
                annoBlockBox = last;
                annoBlockBox.setDirty(true);
              }
            else
              {
                annoBlockBox = new BlockBox(new BlockBoxAttributes(getBoxAttributes()), null);
                super.appendBox(annoBlockBox);
              }
                        
            // Ancestors are dirtied so that layout reaches this box again. The caller gets the
            // anonymous block, not childBox.
            BoxHelper.setAscendantsDirty(this);
            annoBlockBox.appendBox(childBox);
                        
            return annoBlockBox;
          }
        else 
          {
            // An empty box, or one already in inline mode, becomes or stays inline.
            _mContainNonBlockBoxes = true;

            // The first text into an empty box is linked directly and sets _mContainNonInlineBox.
            // Text that joins other, non-text inline children is wrapped into a trailing anonymous
            // InLineBox, reusing the last child unless it is an InLineBlockBox.
            if (childBox instanceof TextBox)
              {
                if ((firstChild() != null) && !_mContainNonInlineBox)
                  {
                    Box annoInlineBox = null;
                    Box last = lastChild();
                    if ((last != null) && last.isAnnonymous() && (last.getType() == BOX_INLINE)
                        && !(last instanceof InLineBlockBox))
                      {
                        annoInlineBox = last;
                        annoInlineBox.setDirty(true);
                      }
                    else
                      {
                        annoInlineBox = new InLineBox(new BoxAttributes(getBoxAttributes()), null);
                        super.appendBox(annoInlineBox);
                      }
                                
                    BoxHelper.setAscendantsDirty(this);
                    annoInlineBox.appendBox(childBox);
                                
                    return annoInlineBox;
                  }
                else
                  {
                    _mContainNonInlineBox = true;
                    super.appendBox(childBox);
                  }
              }
            else if (_mContainNonInlineBox)
              {
                InLineBox annonymousInLineBox = new InLineBox(new BoxAttributes(getBoxAttributes()), null);                
            
                Box child = firstChild();
                // The first child is read before removeAll. The walk then follows each child's
                // _mNext, captured before that child is appended, since appending relinks it.
                removeAll();
                if (child != null)
                  {
                    Box next = child._mNext;
                    while (child != null)
                      {
                        annonymousInLineBox.appendBox(child);
                        child = next;
                        if (child != null) next = child._mNext;
                      }
                  }

                super.appendBox(annonymousInLineBox);
                _mContainNonInlineBox = false;
                super.appendBox(childBox);
              }
            else
              super.appendBox(childBox);
          }

        return childBox;
      }
      
    /**
     * Insertion counterpart of _handleAppendInline. In block mode it finds the child at index, or
     * the end when index equals the child count, and puts childBox into a neighbouring anonymous
     * block. That is the end of the previous anonymous block, the start of the one at index, or a
     * new anonymous block inserted at index.
     */
    private Box _handleInsertInline(Box childBox, int index)
      {
        if ((firstChild() != null) && !_mContainNonBlockBoxes)
          {
            Box child = firstChild();
            int idx = 0;
            int count = 0;
            // The loop leaves child at position index, or null with count equal to the number of
            // children. For example, with 3 children index 3 means insert at the end, while index
            // 4 or -1 throws ArrayIndexOutOfBoundsException.
            while (child != null)
              {
                count++;
                if (idx == index) break;
                child = child._mNext;
                idx++;
              }

            Box annoBlockBox = null;
            Box tmpBox = null;
            boolean append = true;
            if (child == null)
              {
                if (index != count) throw new ArrayIndexOutOfBoundsException();
                    
                tmpBox = lastChild();
              }
            else
              {
                // A previous sibling that is an anonymous block is preferred, and childBox goes to
                // its end. Otherwise the box at index is tried and childBox goes to its front
                // (append false).
                tmpBox = child.previousBox();
                   
                if ((tmpBox == null) || !tmpBox.isAnnonymous() || (tmpBox.getType() != BOX_BLOCK))
                  {
                    tmpBox = child;
                    append = false;
                  }
              }
                
            // A WrapperBox is never reused, even when it is anonymous and of block type.
            if ((tmpBox != null) && tmpBox.isAnnonymous() && (tmpBox.getType() == BOX_BLOCK)
                && !(tmpBox instanceof WrapperBox))
              {
                annoBlockBox = tmpBox;
                annoBlockBox.setDirty(true);
              }

            // With no reusable neighbour, childBox is wrapped in a new anonymous block placed at
            // index.
            if (annoBlockBox == null)
              {
                annoBlockBox = new BlockBox(new BlockBoxAttributes(getBoxAttributes()), null);
                annoBlockBox.appendBox(childBox);
                super.insertBox(annoBlockBox, index);
              }
            else if (append)
              {
                annoBlockBox.appendBox(childBox);
              }
            else
              {
                annoBlockBox.insertBox(childBox, 0);
              }
            
            BoxHelper.setAscendantsDirty(this);
            return annoBlockBox;
          }
        else
          {
            _mContainNonBlockBoxes = true;
            if (childBox instanceof TextBox)
              {
                // Unlike append, text is always wrapped in a new anonymous InLineBox here; the
                // last child is not reused.
                if ((firstChild() != null) && !_mContainNonInlineBox)
                  {
                    Box annoInlineBox = new InLineBox(new BoxAttributes(getBoxAttributes()), null);
                    annoInlineBox.appendBox(childBox);
                    super.insertBox(annoInlineBox, index);
                                       
                    BoxHelper.setAscendantsDirty(this);
                    return annoInlineBox;
                  }
                else
                  {
                    _mContainNonInlineBox = true;
                    super.insertBox(childBox, index);
                  }
              }
            else if (_mContainNonInlineBox)
              {
                Box currentBox = firstChild();
                int idx = 0;
                while ((currentBox != null) && (index != idx))
                  {
                    currentBox = currentBox._mNext;
                    idx++;
                  }
                
                if (currentBox != null)
                  {
                    Box firstFromBox = null; 
                    Box firstToBox = currentBox._mPrevious;
                    if (firstToBox != null)
                      firstFromBox = firstChild();

                    Box secondFromBox = currentBox;
                    Box secondToBox = lastChild();
                        
                    removeAll();

                    if (firstToBox != null)
                      {
                        Box firstAnnoInlineBox = _moveBoxesToInline(firstFromBox, firstToBox);
                        
                        if (firstAnnoInlineBox != null)
                          super.appendBox(firstAnnoInlineBox);
                      }
                    
                    super.appendBox(childBox);
                                            
                    Box secondAnnoInlineBox = _moveBoxesToInline(secondFromBox, secondToBox);
                    if (secondAnnoInlineBox != null)
                      super.appendBox(secondAnnoInlineBox);
                    
                    _mContainNonInlineBox = false;
                  }
                else
                  {
                    super.insertBox(childBox, index);
                  }
              }
            else
              super.insertBox(childBox, index);
          }
          
        return childBox;
      }
      
    /**
     * In block mode newBox is wrapped in a new anonymous block that takes oldBox's place;
     * neighbouring anonymous blocks are not reused. In inline mode it mirrors _handleInsertInline,
     * except that oldBox is dropped and the runs before and after it are regrouped.
     */
    private Box _handleReplaceInline(Box newBox, Box oldBox)
      {
        if ((firstChild() != null) && !_mContainNonBlockBoxes)
          {
            Box annoBlockBox = new BlockBox(new BlockBoxAttributes(getBoxAttributes()), null);
            annoBlockBox.appendBox(newBox);
            super.replaceBox(oldBox, annoBlockBox);
            
            BoxHelper.setAscendantsDirty(this);
            return annoBlockBox;
          }
        else
          {
            _mContainNonBlockBoxes = true;
            if (newBox instanceof TextBox)
              {
                if ((firstChild() != null) && !_mContainNonInlineBox)
                  {
                    Box annoInlineBox = new InLineBox(new BoxAttributes(getBoxAttributes()), null);
                    annoInlineBox.appendBox(newBox);
                    super.replaceBox(oldBox, annoInlineBox);
                                        
                    BoxHelper.setAscendantsDirty(this);
                    return annoInlineBox;
                  }
                else
                  {
                    _mContainNonInlineBox = true;
                    super.replaceBox(oldBox, newBox);
                  }
              }
            else if (_mContainNonInlineBox)
              {
                // For example, [t1, X, t2, t3] with X replaced by S gives [anon(t1), S, anon(t2,
                // t3)]. When oldBox is first or last, the empty side yields no anonymous box.
                Box firstFromBox = null; 
                Box firstToBox = oldBox._mPrevious;
                if (firstToBox != null)
                  firstFromBox = firstChild();

                Box secondFromBox = oldBox._mNext;
                Box secondToBox = lastChild();
                    
                removeAll();

                Box firstAnnoInlineBox = _moveBoxesToInline(firstFromBox, 
                                                            firstToBox);
                if (firstAnnoInlineBox != null)
                  super.appendBox(firstAnnoInlineBox);
                    
                super.appendBox(newBox);
                                    
                Box secondAnnoInlineBox = _moveBoxesToInline(secondFromBox, 
                                                             secondToBox);
                if (secondAnnoInlineBox != null)
                  super.appendBox(secondAnnoInlineBox);
                    
                _mContainNonInlineBox = false;
              }
            else
              super.replaceBox(oldBox, newBox);
          }
          
        return newBox;
      }
      
    /**
     * Wraps every current child into one anonymous block and appends the new block after it; with
     * no children nothing is wrapped. The caller clears the mode flags afterwards. For example,
     * [t1, S] plus block B gives [anon(t1, S), B].
     */
    private Box _handleAppendBlock(Box childBlockBox)
      {
        Box firstFromBox = null; 
        Box firstToBox = lastChild();
        if (firstToBox != null)
          firstFromBox = firstChild();
        removeAll();

        Box firstAnnoBlockBox = null;
        firstAnnoBlockBox = _moveBoxesToBlock(firstFromBox, firstToBox);
        if (firstAnnoBlockBox != null)
          super.appendBox(firstAnnoBlockBox);
            
        return super.appendBox(childBlockBox);          
      }
      
    /**
     * Splits the children at index into one anonymous block before childBlockBox and one after it.
     * For example, [a, b, c] with B at index 2 gives [anon(a, b), B, anon(c)]. An index that
     * matches no child, including a negative one, falls back to appendBox, which still sees inline
     * mode and wraps everything ahead of B.
     */
    private Box _handleInsertBlock(Box childBlockBox, int index)
      {
        Box currentBox = firstChild();
        int idx = 0;
        while ((currentBox != null) && (index != idx))
          {
            currentBox = currentBox._mNext;
            idx++;
          }
                
        if (currentBox != null)
          {
            Box firstFromBox = null; 
            Box firstToBox = currentBox._mPrevious;
            if (firstToBox != null)
              firstFromBox = firstChild();

            Box secondFromBox = currentBox;
            Box secondToBox = lastChild();
                
            removeAll();

            Box firstAnnoBlockBox = null;
            firstAnnoBlockBox = _moveBoxesToBlock(firstFromBox, firstToBox);
            if (firstAnnoBlockBox != null)
              super.appendBox(firstAnnoBlockBox);
                    
            super.appendBox(childBlockBox);
                                            
            Box secondAnnoBlockBox = null;
            secondAnnoBlockBox = _moveBoxesToBlock(secondFromBox, secondToBox);
            if (secondAnnoBlockBox != null)
              super.appendBox(secondAnnoBlockBox);
          }
        else
          {
            appendBox(childBlockBox);
          }
          
        return childBlockBox;
      }
      
    /**
     * Same split as _handleInsertBlock, made around oldBox, which is left out of both runs.
     */
    private Box _handleReplaceBlock(Box newBlockBox , Box oldBox)
      {
        Box firstFromBox = null; 
        Box firstToBox = oldBox._mPrevious;
        if (firstToBox != null)
          firstFromBox = firstChild();

        Box secondFromBox = oldBox._mNext;
        Box secondToBox = lastChild();
            
        removeAll();

        Box firstAnnoBlockBox = null;
        firstAnnoBlockBox = 
          _moveBoxesToBlock(firstFromBox, 
                            firstToBox);
        if (firstAnnoBlockBox != null)
          super.appendBox(firstAnnoBlockBox);
            
        super.appendBox(newBlockBox);
                            
        Box secondAnnoBlockBox = null;
        secondAnnoBlockBox = 
          _moveBoxesToBlock(secondFromBox, 
                            secondToBox);
        if (secondAnnoBlockBox != null)
          super.appendBox(secondAnnoBlockBox);
            
        return newBlockBox;
      }
      
    /**
     * Moves the sibling run fromBox..toBox, both ends included, into a new anonymous BlockBox and
     * returns it, or returns null when fromBox is null. If toBox is never met, the walk runs to
     * the end of the chain. Inside the new box each child passes through BlockBox.appendBox, so a
     * run of inline children leaves it in inline mode. Callers link the result with
     * super.appendBox, which skips this class's dispatch.
     */
    private Box _moveBoxesToBlock(Box fromBox, Box toBox)
      {
        if (fromBox == null) return null;
            
        BlockBox annonymousBlockBox = 
          new BlockBox(new BlockBoxAttributes(getBoxAttributes()), null);
        Box child = fromBox;
        Box next = child._mNext;
        while (child != null)
          {
            annonymousBlockBox.appendBox(child);
                
            if (child == toBox) break;
        
            child = next;
            if (child != null)
              next = child._mNext;
          }
            
        return annonymousBlockBox;
      }
      
    /**
     * Same as _moveBoxesToBlock, but the container is a new anonymous InLineBox whose
     * BoxAttributes are built from this box's.
     */
    private Box _moveBoxesToInline(Box fromBox, Box toBox)
      {
        if (fromBox == null) return null;
              
        InLineBox annonymousInlineBox = 
          new InLineBox(new BoxAttributes(getBoxAttributes()), null);
        Box child = fromBox;
        Box next = child._mNext;
        while (child != null)
          {
            annonymousInlineBox.appendBox(child);
                
            if (child == toBox) break;
        
            child = next;
            if (child != null)
              next = child._mNext;
          }

        return annonymousInlineBox;
      }

    // _handleTableElement
    //
    // When a table-element child is appended, inserted or replaced, it is added to an
    // anonymous TableBox: on append an existing anonymous TableBox at the end is reused,
    // otherwise a new one is created, added in place of/at the requested position and returned.
    private Box _handleTableElement(Box tableElementBox, Box oldBox, int index)
     {
       // Reuse is tried only for a plain append (no oldBox and index -1), and only of an anonymous
       // TableBox of block type at the very end.
       if ((oldBox == null) && (index == -1))
         {
           Box last = lastChild();
           if ((last != null) && last.isAnnonymous() 
               && (last.getType() == BOX_BLOCK) && 
               (last instanceof TableBox))
             {
               last.appendBox(tableElementBox);
               last.setDirty(true);
           
               BoxHelper.setAscendantsDirty(this);
           
               return last;
             }
         }
          
       // The new table copies the element's attributes as BlockBoxAttributes and then zeroes its
       // border widths, margins and paddings, so the wrapper adds no space of its own around the
       // element.
       Box aTableBox = new TableBox(BlockBoxAttributes.copy(tableElementBox.getBoxAttributes()), null);
       BoxAttributes bAttributes = aTableBox.getBoxAttributes();
       
       BoxAttrHelper.setBorderWidths(bAttributes, (short)0);
       BoxAttrHelper.setMargins(bAttributes, (short)0);
       BoxAttrHelper.setPaddings(bAttributes, (short)0);
       
       aTableBox.appendBox(tableElementBox);
       BoxHelper.setAscendantsDirty(this);
       
       // The element is already inside the table box. The table box is then added through this
       // box's own replaceBox, insertBox or appendBox, so it is dispatched on its own type like
       // any other child.
       if (oldBox != null)
         return replaceBox(oldBox, aTableBox);
       else if (index != -1)
         return insertBox(aTableBox, index);
       else
         return appendBox(aTableBox);
     }
          
    /**
     * The line box is destroyed after the children and the reference is cleared, so a later
     * getLineBox call would build a fresh one.
     */
    public void destroy()
      {
        super.destroy();

        if (_mLineBox != null)
          {
            _mLineBox.destroy();
            _mLineBox = null;
          }
      }
      
    public int getBaseLine(int lineBoxIndex)
      {
        int baseLine = 0;
        if (!_mContainNonBlockBoxes)
          {
            Box chBox = firstChild();
            while (chBox != null)
              {
                if (!chBox.inNormalFlow())
                  {
                    chBox = chBox.nextBox();
                    continue;
                  }

                // Every in-flow child is cast to BlockLevelBox, so in block mode in-flow children
                // are expected to implement it.
                baseLine = ((BlockLevelBox)chBox).getBaseLine(lineBoxIndex);
                if (baseLine > 0)
                  {
                    baseLine += chBox.getY();
                    break;
                  }
                lineBoxIndex -= ((BlockLevelBox)chBox).getLineBoxCount();
                chBox = chBox.nextBox();
              }
          }
        else
          {
            // In inline mode the line box's baseline is made relative to this box by adding the y
            // of the lineBoxIndex-th line, counted along visualNextBox. If the index passes the
            // last line, no offset is added.
            baseLine = getLineBox().getBaseLine(lineBoxIndex);
            if(baseLine > 0)
              {
                int index = 0;
                Box child = getLineBox().firstChild();
                while(child != null)
                  {
                    if(index == lineBoxIndex)
                      {
                        baseLine += child.getY();
                        break;
                      }

                    child = child.visualNextBox();
                    index++;
                  }
              }
          }
        return baseLine;
      }

    /**
     * Block mode sums the counts of in-flow children, and out-of-flow ones add nothing. Inline
     * mode counts the lines of the line box. getBaseLine relies on these counts to step its index
     * from one child to the next.
     */
    public int getLineBoxCount()
      {
        int lbCount = 0;
        if (!_mContainNonBlockBoxes)
          {
            Box chBox = firstChild();
            while (chBox != null)
              {
                if (!chBox.inNormalFlow())
                  {
                    chBox = chBox.nextBox();
                    continue;
                  }
                lbCount += ((BlockLevelBox)chBox).getLineBoxCount();
                chBox = chBox.nextBox();
              }
          }
        else
          {
            Box child = getLineBox().firstChild();
            while(child != null)
              {
                lbCount++;
                child = child.visualNextBox();
              }
          }

        return lbCount;
      }

    /**
     * Inline mode asks the line box for that line's x. Block mode passes lineBoxIndex unchanged to
     * the first in-flow child, and with no such child the result is 0.
     */
    public int getX(int lineBoxIndex)
      {
        int x = 0;
        if(!_mContainNonBlockBoxes)
          {
            Box chBox = firstChild();
            // Only the first child in the flow is asked, whatever the line index.
            while (chBox != null && !chBox.inNormalFlow())
              chBox = chBox.nextBox();
            if(chBox != null)
              x = ((BlockLevelBox)chBox).getX(lineBoxIndex);
          }
        else
          x = getLineBox().getX(lineBoxIndex);
        
        return x;
      }

    /**
     * x and y are relative to this box's top-left corner. The tests run in priority order: a point
     * outside the box gives null, then come a general position from BoxHelper, the border, floats,
     * absolutely positioned boxes, and finally the content by mode. Each stage returns the first
     * non-null position it finds.
     */
    public EditPosition getHitInfo(int x, int y)
      {
        if ((x < 0) || (y < 0) || (x >= getWidth()) || (y >= getHeight()))
          {
            return null;
          }

        EditPosition on = BoxHelper.getGeneralPositionOn(x, y, this);
        
        if (on != null)
          {
            return on;
          }

        // borderFlag collects EditPosition side bits. For example, with a 2-pixel left border x =
        // 1 sets POSITION_LEFT, and with a 2-pixel right border x = width - 1 sets POSITION_RIGHT.
        int borderFlag = 0;

        // decide if this point is on a border
        if (x < BoxAttrHelper.getBorderLeftWidth(getBoxAttributes()))
          {
            // A corner sets two of the border flags.
            borderFlag |= EditPosition.POSITION_LEFT;
          }
        else if (x >= (getWidth() - BoxAttrHelper.getBorderRightWidth(getBoxAttributes())))
          {
            borderFlag |= EditPosition.POSITION_RIGHT;
          }

        if (y < BoxAttrHelper.getBorderTopWidth(getBoxAttributes()))
          {
            borderFlag |= EditPosition.POSITION_TOP;
          }
        else if (y >= (getHeight() - BoxAttrHelper.getBorderBottomWidth(getBoxAttributes())))
          {
            borderFlag |= EditPosition.POSITION_BOTTOM;
          }

        if (borderFlag != 0)
          {
            // this point is on a border
            // we need to return a position which indicates on what border this point is

            // left or top border
            boolean before = ((borderFlag & (EditPosition.POSITION_LEFT | EditPosition.POSITION_TOP)) != 0);
            // The before flag, set for the left or top side, is passed to getRelatedContent to
            // choose the node the position refers to.
            ONode relatedContent = BoxHelper.getRelatedContent(this, before);

            // A node without a parent gets a plain offset position instead of a border position:
            // offset 0 for the left or top border, and its last offset otherwise.
            if (relatedContent.getParent() == null)
              {
                // deleted
                int offset = (before ? 0 : relatedContent.getLastOffset());
                return relatedContent.getDocument().createPosition(offset, relatedContent);
              }

            return relatedContent.getDocument().createPosition(relatedContent, borderFlag);
          }

        // Floats are tried before absolutely positioned boxes and before normal content, so they
        // win where they overlap the flow.
        if (getFloatedBoxHolder() != null)
          {
            EditPosition rv = getFloatedBoxHolder().getHitInfo(x, y);

            if (rv != null)
              {
                return rv;
              }
          }

        // Each positioned box gets the point in its own coordinates, found by subtracting the
        // box's offset from this box.
        for (Box box:
               getAbsPosBoxes(true))
          {
            int xOffset = BoxHelper.getXOfsset(box, this);
            int yOffset = BoxHelper.getYOfsset(box, this);
            EditPosition rv = box.getHitInfo(x - xOffset, y - yOffset);

            if (rv != null)
              {
                return rv;
              }
          }

        // In inline mode the point is made relative to the line box. A miss falls back to the end
        // of this box's related content.
        if (!((BlockLevelBox)this).isBlockFormattingContext())
          {
            EditPosition rv = getLineBox().getHitInfo(x - getLineBox().getX(),
                                                      y - getLineBox().getY());

            if (rv == null)
              {
                ONode relatedContent = BoxHelper.getRelatedContent(this, false);

                rv = getPositionIn(relatedContent, false);
              }

            return rv;
          }
        else
          {
            // In block mode the child covering y answers first, in its own coordinates.
            Box blockChild = getBlockChildAt(y);

            if (blockChild != null)
              {
                EditPosition rv = blockChild.getHitInfo(x - blockChild.getX(),
                                                        y - blockChild.getY());

                if (rv != null)
                  {
                    return rv;
                  }

                // A point within the child's rows but left of it maps to the position before the
                // child's row at that height.
                if ((y < blockChild.getY()) ||
                    ((x < blockChild.getX()) && (y < blockChild.getY() + blockChild.getHeight())))
                  {
                    // this point is above blockChild
                    // or at the left of blockChild
                    return blockChild.getBeforeHitInfo(y - blockChild.getY());
                  }
                
                // Strict comparisons: a point exactly on the child's top edge or right edge falls
                // through to the position after the last child's last line.
                if ((y > blockChild.getY()) &&
                    (y < blockChild.getY() + blockChild.getHeight()) &&
                    x > blockChild.getX() + blockChild.getWidth())
                  {
                    // this point is at the right of blockChild
                    return blockChild.getAfterHitInfo(y - blockChild.getY());
                  }
              }

            // Nothing was hit. The first in-flow child starting below y takes the point as a
            // position before it; for example, a click in the gap between two children goes before
            // the lower one.
            for (Box child = firstChild(); child != null; child = child.nextBox())
              {
                if (child.inNormalFlow() && (y < child.getY()))
                  {
                    // this point is above child (and below the child before it, if any)
                    return child.getBeforeHitInfo(0);
                  }
              }

            // The flow ends at its last child, not at a box placed out of it.
            Box last = lastChild();

            while ((last != null) && !last.inNormalFlow())
              {
                last = last.previousBox();
              }

            // A point below every in-flow child goes after the last one, asked at its bottom row
            // (height - 1).
            if (last != null)
              {
                return last.getAfterHitInfo(last.getHeight() - 1);
              }

            // With no in-flow child, the position is the start of this box's content.
            ONode relatedContent = BoxHelper.getRelatedContent(this);
            
            return getPositionIn(relatedContent, true);
          }
      }
    
    /**
     * Finds the edit position at the start of the row at y, relative to this box. The checks run
     * in this order: BoxHelper's general position, a root-first special case, an empty box, inline
     * mode through the line box, the block child at y, a single child, and finally Box's default.
     */
    public EditPosition getBeforeHitInfo(int y, boolean checkViewOnly)
      {
        EditPosition before = BoxHelper.getGeneralPositionBefore(this, checkViewOnly);

        if (before != null)
          {
            return before;
          }

        // Only the box whose chain of first-child links reaches the tree root may give "before
        // itself" as the answer, and not the root's own child (before it lies in the root, outside
        // the shown body); other boxes defer to their contents.
        if (((BlockLevelBox)this).isBlockFormattingContext() && (getParent() != null) &&
            (getParent().getParent() != null))
          {
            // this block box may have floated boxes as its children

            Box beforeChild = getBlockChildAt(y);

            if ((firstChild() == null) ||
                (firstChild() == beforeChild))
              {
                Box parent = getParent();
                Box child = this;

                // Climbs while each box is its parent's first child. Reaching a null parent means
                // this box starts the whole tree.
                while ((parent != null) &&
                       (parent.firstChild() == child))
                  {
                    child = parent;
                    parent = parent.getParent();
                  }

                if (parent == null)
                  {
                    // this box is the first box in the whole tree
                    EditPosition rv = BoxHelper.getPositionBefore(this);

                    if (rv != null)
                      {
                        return rv;
                      }
                  }
              }
          }

        // An empty box resolves through getPositionIn with first set to false.
        if (firstChild() == null)
          {
            // an empty block box represents a line break, while an empty inline box doesn't contain anything
            ONode relatedContent = BoxHelper.getRelatedContent(this);

            return getPositionIn(relatedContent, false);
          }

        // Inline mode asks the line box, with y made relative to it. A null answer falls back to
        // the position just before this box.
        if (!((BlockLevelBox)this).isBlockFormattingContext())
          {
            EditPosition rv = getLineBox().getBeforeHitInfo(y - getLineBox().getY(),
                                                            checkViewOnly);

            if (rv == null)
              {
                rv = BoxHelper.getPositionBefore(this);
              }

            return rv;
          }

        // Block mode delegates to the child at y, in child coordinates.
        Box blockBox = getBlockChildAt(y);
            
        if (blockBox != null)
          {
            return blockBox.getBeforeHitInfo(y - blockBox.getY(), checkViewOnly);
          }

        // Next test is to support the case where borders & padding are being viewed (used 
        // for outlines and hit testing) & there is only a single element box inside of a 
        // table cell (& probably other cases) & user clicks in padding of box.  Since only
        // a single child it must have a margin that is taking space & not included in the
        // padding areas...
        if (firstChild() == lastChild())
          {
            Box child;
            int yOff;
            child = firstChild();
            yOff = y;
            yOff -= child.getY();
            return child.getBeforeHitInfo(yOff, checkViewOnly);
          }
        return super.getBeforeHitInfo(y, checkViewOnly);
      }
      
    /**
     * Mirror of getBeforeHitInfo for the end of the row at y, but without the root-first special
     * case.
     */
    public EditPosition getAfterHitInfo(int y, boolean checkViewOnly)
      {
        EditPosition after = BoxHelper.getGeneralPositionAfter(this, checkViewOnly);

        if (after != null)
          {
            return after;
          }

        // An empty box yields the last offset inside its related content.
        if (firstChild() == null)
          {
            // an empty block box represents a line break, while an empty inline box doesn't contain anything
            ONode relatedContent = BoxHelper.getRelatedContent(this);

            return relatedContent.getDocument().createPosition(relatedContent.getLastOffset(),
                                                               relatedContent);
          }

        // Inline mode falls back to the end of the related content when the line box finds
        // nothing.
        if (!((BlockLevelBox)this).isBlockFormattingContext())
          {
            EditPosition rv = getLineBox().getAfterHitInfo(y - getLineBox().getY(),
                                                           checkViewOnly);

            if (rv == null)
              {
                ONode relatedContent = BoxHelper.getRelatedContent(this, false);

                rv = getPositionIn(relatedContent, false);
              }

            return rv;
          }

        Box blockBox = getBlockChildAt(y);
            
        if (blockBox != null)
          {
            return blockBox.getAfterHitInfo(y - blockBox.getY(), checkViewOnly);
          }

        // Next test is to support the case where borders & padding are being viewed (used 
        // for outlines and hit testing) & there is only a single element box inside of a 
        // table cell (& probably other cases) & user clicks in padding of box.  Since only
        // a single child it must have a margin that is taking space & not included in the
        // padding areas...
        if (firstChild() == lastChild())
          {
            Box child;
            int yOff;
            child = firstChild();
            yOff = y;
            yOff -= child.getY();
            return child.getAfterHitInfo(yOff, checkViewOnly);
          }
        return super.getAfterHitInfo(y, checkViewOnly);
      }

    /**
     * For a node that can have children, gives a position inside it: offset 0 when first is set,
     * and its last offset otherwise. A leaf node gives a position at the node itself if it is
     * attached, and null when it has no parent.
     */
    private EditPosition getPositionIn(ONode relatedContent, boolean first)
      {
        if (relatedContent.mayHaveChildren())
          {
            if (first)
              {
                return relatedContent.getDocument().createPosition(0, relatedContent);
              }

            return relatedContent.getDocument().createPosition(relatedContent.getLastOffset(), relatedContent);
          }

        if (relatedContent.getParent() != null)
          {
            return relatedContent.getDocument().createPosition(relatedContent);
          }

        return null;
      }

    /**
     * Get a block box which contains the given y ordinate. Only children of this block box are considered.
     * @param y y ordinate
     * @return a block-level box if any, or null
     */
    public Box getBlockChildAt(int y)
      {
        // Inline mode has no block children to search.
        if (!((BlockLevelBox)this).isBlockFormattingContext())
          {
            return null;
          }

        // The children are searched in reversed z-order, so the topmost overlapping child wins;
        // the range is half-open, [y, y + height). A child out of the flow (an absolutely
        // positioned box) is not taken: its containing block hits it over its own x range.
        for (Box child: BoxHelper.getChildrenInReversedZOrder(this))
          {
            if (child.inNormalFlow() &&
                (y < child.getY() + child.getHeight()) &&
                (y >= child.getY()))
              {
                return child;
              }
          }

        return null;
      }

    /**
     * Builds the caret as a vertical line in absolute coordinates, at the box origin plus dx and
     * dy, one font height tall. On-positions use Box's shape. Positions in this box's own content
     * put the caret after the last child, or, for an empty box, by text-align and vertical-align.
     * Positions in other content put it beside this box.
     */
    public Shape getPositionShape(EditPosition hit)
      {                               
        if (hit.isOn())
          return super.getPositionShape(hit);
        
        int     dx = 0, dy = 0;
        // The caret height comes from the font height. For example, 16 gives a line from dy + 1 to
        // dy + 14.
        int height = BoxAttrHelper.getFontHeight( _mBoxAttributes );
        if ((hit.getNode() == BoxHelper.getRelatedContent(this)))
          {        
            if ((firstChild() != null) &&
                (!BoxHelper.isFullyObscured(firstChild())))
              {
                int  y;
                BoxHelper.getXOfsset(lastChild(), this);
                // y is the last child's offset from this box. For example, with box height 100, a
                // last child at y 60 that is 20 high, and font 14, the test 100 <= 94 is false, so
                // the caret goes at dy = 80 plus the child's bottom margin.
                y  = BoxHelper.getYOfsset(lastChild(), this);

                // We don't want to just put caret at bottom of this box
                // don't do it if we would be completely in the bottom margin box
                if (getHeight() <= y + lastChild().getHeight() + height)
                  {
                    return super.getPositionShape(hit);
                  }
                dx = BoxAttrHelper.getPaddingLeft(getBoxAttributes() );
                dy = y + lastChild().getHeight() + 
                  BoxAttrHelper.getMarginBottom(lastChild().getBoxAttributes() );
              }
            else
              {
                // No boxes inside of us, either empty or contain all obscured elements...
                // We need to show a caret at the left, center or right - depending upon the
                // alignment
                Object    textAlign = BoxAttrHelper.getTextAlign(_mBoxAttributes);
                if (textAlign == KeywordConstants.V_RIGHT)
                  {
                    int   rightPadding = BoxAttrHelper.getPaddingRight( _mBoxAttributes );
                    int   rightBorderPadding = BoxAttrHelper.getBorderRightWidth( _mBoxAttributes ) +
                      rightPadding;
                    // For example, with width 200, left and right borders of 1 and no padding, dx
                    // is 199. It becomes 195 once the 4-pixel inset applies, because the content
                    // width of 198 is not under 8.
                    dx = getWidth() - rightBorderPadding;
                    if (rightPadding == 0)
                      {
                        // Without any padding, show the caret a bit inside the right border
                        int   leftBorderPadding = BoxAttrHelper.getBorderLeftWidth( _mBoxAttributes ) +
                          BoxAttrHelper.getPaddingLeft( _mBoxAttributes );

                        int contentWidth = getWidth() - leftBorderPadding - rightBorderPadding;
                        // If we are < some size we will just show it at the middle
                        if (contentWidth < 8)
                          dx = getWidth() / 2;
                        else
                          dx -= 4; // @TODO: make this font width dependent?
                      }
                  }
                else if (textAlign == KeywordConstants.V_CENTER)
                  dx = getWidth() / 2;
                else // default/left
                  {
                    // If padding was zero then put it inside the padding line
                    // otherwise it appears not in area where user clicked.
                    int   leftPadding = BoxAttrHelper.getPaddingLeft( _mBoxAttributes );
                    int   leftBorderPadding = BoxAttrHelper.getBorderLeftWidth( _mBoxAttributes ) +
                      leftPadding;
                    dx = leftBorderPadding;
                    if (leftPadding == 0)
                      {
                        int   rightBorderPadding = BoxAttrHelper.getBorderRightWidth( _mBoxAttributes ) +
                          BoxAttrHelper.getPaddingRight( _mBoxAttributes );
                        int contentWidth = getWidth() - leftBorderPadding - rightBorderPadding;
                        // If we are < some size we will just show it at the middle
                        if (contentWidth < 8)
                          dx = getWidth() / 2;
                        else
                          dx += 4; // @TODO: make this font width dependent?
                      }
                  }

                // Vertical placement of the empty-box caret. Bottom puts its top one font height
                // above the bottom border and padding; top puts it just inside the top border and
                // padding.
                Object    vAlign = BoxAttrHelper.getVerticalAlign( this );
                if (vAlign == KeywordConstants.V_BOTTOM)
                  dy = getHeight() - height -
                    BoxAttrHelper.getBorderBottomWidth( _mBoxAttributes ) -
                    BoxAttrHelper.getPaddingBottom( _mBoxAttributes );
                else if (vAlign == KeywordConstants.V_MIDDLE)
                  dy = (getHeight() - height -
                        BoxAttrHelper.getBorderBottomWidth( _mBoxAttributes ) -
                        BoxAttrHelper.getPaddingBottom( _mBoxAttributes ) -
                        BoxAttrHelper.getBorderTopWidth( _mBoxAttributes ) -
                        BoxAttrHelper.getPaddingTop( _mBoxAttributes )) / 2;
                else // assume top
                  dy = BoxAttrHelper.getBorderTopWidth( _mBoxAttributes ) +
                    BoxAttrHelper.getPaddingTop( _mBoxAttributes );
              }
          }
        else
          {
            // A fieldset legend shows its caret through the fieldset's principal box.
            if ((getParent() instanceof FieldSetBox) &&
                 ((FieldSetBox)getParent()).getLegendBox() == this)
              return ((FieldSetBox)getParent()).getPrincipalBox().getPositionShape(hit);

            boolean wrapper = getParent() instanceof WrapperBox;
            // wrapper type 1: floated
            if (wrapper &&
                ((WrapperBox)getParent()).getWrapperType() == WrapperBox.WRAPPER_FLOAT)
              return super.getPositionShape(hit);

            // before holds when the hit lies ahead of this box in the related content: either a
            // smaller offset, or this box's own offset with a before bias. For example, for a box
            // at offset 5, hit offset 3 is before, while an after-biased hit at offset 5 is not.
            int  myOffset  = BoxHelper.getRelatedContentOffset(this);
            boolean before = (hit.isBefore() && 
                                   (hit.getOffset() == myOffset)) ||
              (hit.getOffset() < myOffset);

            int     boxHeight = getHeight();

            // After the last child of its parent, the caret is drawn by the parent, or by the
            // grandparent when the parent is a wrapper.
            if (!before)
              {
                // after in last child of parent
                if ((getParent() != null) &&
                    (getParent().lastChild() == this))
                  {            
                    if(!wrapper)
                      return getParent().getPositionShape(hit);
                    else if(wrapper)
                      return getParent().getParent().getPositionShape(hit);
                  }

                dx = getWidth() + BoxAttrHelper.getMarginRight( getBoxAttributes() );
                dy = boxHeight - height;
                return super.getPositionShape(hit);
              }
            else
              {
                // For before, we do not provide any padding or border width
                dx = - (_mLeftMargin + 1) / 2;
                // The caret sits in the middle of the left margin; for example, a 9-pixel margin
                // gives dx = -5. A box shorter than the font raises the caret so its middle lines
                // up; for example, height 10 and font 14 give dy = -2.
                if (boxHeight < height)
                  dy = (boxHeight - height) / 2;
              }
          }
        Shape     caretShape;
        // The box-relative dx and dy are added to the absolute origin from getAbsOrigin.
        Point     absPos = getAbsOrigin(null);
        caretShape = new Line2D.Float(absPos.x + dx,
                                      absPos.y + dy + 1,
                                      absPos.x + dx,
                                      absPos.y + dy + height - 2);
            
        return caretShape;
      }
      
    ////
    // Computes the visible, minimum and maximum widths of this box from its
    // children (or its line box) before the actual layout is performed.
     public void preLayout(LayoutContext layoutContext)
       {
         // A requested stop leaves the earlier widths as they were. checkDoLayout decides whether
         // this box needs work; a box that doesn't keeps its widths from the last pass.
         if (layoutContext.isLayoutStopRequested())
           {
             return;
           }
    
         checkDoLayout( layoutContext );
         if (!shouldDoLayout()) return;

         super.preLayout( layoutContext );

         // Left and right border plus padding are added to all three widths after the content has
         // been measured.
         int border = BoxAttrHelper.getBorderLeftWidth( getBoxAttributes() );
         int padding = BoxAttrHelper.getPaddingLeft( getBoxAttributes() );
         // PCT_VALUE, a percentage not resolved yet, counts as zero padding here.
         if (padding == BoxAttributesConstants.PCT_VALUE) padding = 0;
         int leftBP = border + padding;

         border = BoxAttrHelper.getBorderRightWidth( getBoxAttributes() );
         padding = BoxAttrHelper.getPaddingRight( getBoxAttributes() );
         if (padding == BoxAttributesConstants.PCT_VALUE) padding = 0;
         int rightBP = border + padding;

         _mVisibleWidth = 0;

         if (!_mContainNonBlockBoxes)
           {
             Box     childBox;
             for (childBox = firstChild(); childBox != null; 
                  childBox = childBox.nextBox())
               {
                 // Children are pre-laid-out first so that their widths are known below; wrappers
                 // go through inPreLayout.
                 if (childBox instanceof WrapperBox)
                   {
                     WrapperBox wBox = (WrapperBox)childBox;
                     wBox.inPreLayout( layoutContext );
                   }
                 else
                   childBox.preLayout( layoutContext );
               }

             // Widths are the maximum of the in-flow children's widths plus their margins
             childBox = firstChild();
             // For example, in-flow children 200 wide with margins 10 and 20, and 150 wide with
             // none, give a visible width of 230 before border and padding.
             while (childBox != null)
               {
                 if (!childBox.inNormalFlow())
                   {
                     childBox = childBox.nextBox();
                     continue;
                   }
                 
                 int marginLeft =BoxAttrHelper.getMarginLeft(childBox.getBoxAttributes());
                 
                 // PCT_VALUE and AUTO both count as zero margin when measuring widths.
                 if ((marginLeft == BoxAttributesConstants.PCT_VALUE) ||
                 (marginLeft == BoxAttributesConstants.AUTO)) {
                 marginLeft = 0;
                 }

                 int marginRight = BoxAttrHelper.getMarginRight(childBox.getBoxAttributes());
                 if ((marginRight == BoxAttributesConstants.PCT_VALUE) ||
                 (marginRight == BoxAttributesConstants.AUTO)) {
                 marginRight = 0;
                 }

                 int horizMargin = marginLeft+marginRight;
                 _mVisibleWidth = Math.max(childBox.getWidth() + horizMargin, _mVisibleWidth);
                 _mMaxVisibleWidth = Math.max(childBox.getMaxWidth() + horizMargin,
                 _mMaxVisibleWidth);
                 _mMinVisibleWidth = Math.max(childBox.getMinWidth() + horizMargin,
                 _mMinVisibleWidth);

                 childBox = childBox.nextBox();
               }
             
             // Floats take part only when the layout context asks for it or when this box is
             // itself floated.
             boolean         isFloatBox = BoxHelper.isFloatedBox(this);
             boolean         nowrap = (BoxAttrHelper.getWhiteSpace(getBoxAttributes()) ==
                                       KeywordConstants.V_NOWRAP);

             if (layoutContext.isFloatIncludedInMinMaxCalc() ||
                 isFloatBox)
               {                 
                 // A box holding nothing but floats treats them as unbreakable, so their widths
                 // are summed.
                 if (!nowrap &&
                     BoxHelper.isAllFloaters(this))
                     nowrap = true;
                 
                 for (childBox = firstChild(); childBox != null;
                      childBox = childBox.nextBox())
                   {
                     // wrapper type 1: floated
                     if ((childBox instanceof WrapperBox) &&
                         ((WrapperBox)childBox).getWrapperType() == WrapperBox.WRAPPER_FLOAT)
                       {
                         Box realChildBox = ((WrapperBox)childBox).getWrappedBox();
                         int   marginLeft, marginRight, horizMargin;
                         marginLeft = BoxAttrHelper.getMarginLeft(realChildBox.getBoxAttributes());

                         if ((marginLeft == BoxAttributesConstants.PCT_VALUE) ||
                             (marginLeft == BoxAttributesConstants.AUTO)) {
                         marginLeft = 0;
                         }
                         
                         marginRight = BoxAttrHelper.getMarginRight(realChildBox.getBoxAttributes());
                         if ((marginRight == BoxAttributesConstants.PCT_VALUE) ||
                         (marginRight == BoxAttributesConstants.AUTO)) {
                         marginRight = 0;
                         }
                         
                         horizMargin = marginLeft+marginRight;
                         
                         // In a normal box, wrapped floats count like blocks, by maximum. In a
                         // floated or nowrap box they sit side by side and add up; for example,
                         // floats 100 and 150 wide give 250.
                         if (!isFloatBox && !nowrap) {
                         _mVisibleWidth = Math.max(realChildBox.getWidth() + horizMargin,
                         _mVisibleWidth);
                         _mMaxVisibleWidth = Math.max(realChildBox.getMaxWidth()
                         + horizMargin, _mMaxVisibleWidth);
                         _mMinVisibleWidth = Math.max(realChildBox.getMinWidth()
                         + horizMargin, _mMinVisibleWidth);
                         } else {
                         _mVisibleWidth += (realChildBox.getWidth() +
                                            horizMargin);
                         _mMaxVisibleWidth += (realChildBox.getMaxWidth() + horizMargin);
                         _mMinVisibleWidth += (realChildBox.getMinWidth() + horizMargin);
                         }
                       }
                   }
               }
           }
         else 
           {
             // Inline mode takes its measurements from the line box.
             getLineBox().preLayout(layoutContext);
             _mVisibleWidth += getLineBox().getWidth();
             _mMinVisibleWidth = getLineBox().getMinWidth();
             _mMaxVisibleWidth = getLineBox().getMaxWidth();
           }

         int horizBorderPadding = leftBP+rightBP;
         
         _mVisibleWidth += horizBorderPadding;
         _mMinVisibleWidth += horizBorderPadding;
         _mMaxVisibleWidth += horizBorderPadding;

         // A set width or a min-width may then raise these bounds.
         updateMinMaxFromSetWidth();

         if (BoxAttrHelper.getWhiteSpace(getBoxAttributes()) ==
                 KeywordConstants.V_NOWRAP)
           {
             // A nowrap box cannot break lines, so its minimum equals its maximum.
             _mMinVisibleWidth = _mMaxVisibleWidth;
           }

         // The maximum width must never be smaller than the minimum width
         if (_mMinVisibleWidth > _mMaxVisibleWidth)
           {
             _mMaxVisibleWidth = _mMinVisibleWidth;
           }

       }

    ////
    // Performs the layout of this box, laying out its block children one after another
    // (or its line box) within the current space keeper.
     public void layout(LayoutContext layoutContext, int parentWidth, 
                           int parentHeight)
       {       
         // parentWidth and parentHeight are the containing block's content size. The method fixes
         // this box's width and margins, narrows the current SpaceKeeper to the content area, and
         // lays out the children or the line box inside it while growing _mVisibleHeight. It then
         // restores the SpaceKeeper and applies the height limits. Each translateSnap made here is
         // undone before the method returns.
         if (layoutContext.isLayoutStopRequested())
           {
             return;
           }

         BoxAttributes     bA = getBoxAttributes();
         // Percentage values of this box resolve against the parent size from here until
         // resetParentSize near the end.
         BoxAttrHelper.setContainingBlockSize( bA, parentWidth,
                                               parentHeight, getDisplayManager() );

         int leftBP = BoxAttrHelper.getBorderLeftWidth(bA) + 
           BoxAttrHelper.getPaddingLeft(bA); 

         int rightBP = BoxAttrHelper.getBorderRightWidth(bA) + 
           BoxAttrHelper.getPaddingRight(bA); 

         int   horizBP = leftBP + rightBP;
         int   horizBPM = horizBP;

         // No margins for the root box
         if (getParent() == null)
           {
             // The root box gets no margins; its attributes are changed to zero.
             BoxAttrHelper.setMargins( bA, (short)0);
           }

         _mLeftMargin = BoxAttrHelper.getMarginLeft(bA);
         // AUTO margins are left out of horizBPM, because they share the leftover space later. For
         // example, parent 800, borders 1 + 1, paddings 10 + 10 and margins 20 + 20 give an
         // available content width of 738.
         if (_mLeftMargin != BoxAttributesConstants.AUTO) horizBPM += _mLeftMargin;

         _mRightMargin = BoxAttrHelper.getMarginRight(bA);
         if (_mRightMargin != BoxAttributesConstants.AUTO) horizBPM += _mRightMargin;

         int computedContentWidth = 0;

         // Replaced boxes use their intrinsic size and its ratio to compute width 
         // and/or height if unspecified.
         boolean replaced = isReplaced();
         int availableContentWidth =  parentWidth - horizBPM;

         boolean checkOverconstrained = true;
         boolean widthAuto = false;
         int intrinsicContentWidth = 0;

         int specifiedWidth = getSpecifiedWidth();

         // An auto width fills the available width. For a replaced box it takes the sum of the
         // children's widths instead.
         if (specifiedWidth == BoxAttributesConstants.AUTO)
           {
             widthAuto = true;

             if (replaced) {
                 computedContentWidth =
                     _getIntrinsicWidth();
             } else {
                 computedContentWidth
                     = availableContentWidth;
             }
         }
         else
           {
             if (!replaced) {
                 // The specified width is the content width (CSS 2).
                 computedContentWidth =
                     specifiedWidth;
             } else {
                 computedContentWidth = specifiedWidth; 
                 intrinsicContentWidth = _getIntrinsicWidth();
             }
           }

         int minWidth = BoxAttrHelper.getMinWidth(bA);
         int maxWidth = BoxAttrHelper.getMaxWidth(bA);

         // min-width wins over a smaller max-width.
         if(maxWidth != BoxAttributesConstants.NONE &&
            minWidth > maxWidth) maxWidth = minWidth;

         if (widthAuto)
           {
             // An auto width above max-width is capped to it. When that cap is below the content's
             // minimum width, the content's maximum width is used as the cap instead.
             if (maxWidth != BoxAttributesConstants.NONE && computedContentWidth > maxWidth)
               {
                 if (maxWidth < _mMinVisibleWidth) maxWidth = _mMaxVisibleWidth;

                 computedContentWidth = maxWidth;
               }
             else if (computedContentWidth < minWidth)
               computedContentWidth = minWidth;
             else
               checkOverconstrained = false;
             
             // Limit the width to the maximum width needed by the content when required
             if (BoxHelper.checkMaxWidth(this))
               {
                 // Shrink-to-fit: for example, a content max width of 300 that includes a horizBP
                 // of 22 caps the content width at 278.
                 if (computedContentWidth > (_mMaxVisibleWidth - horizBP))
                   computedContentWidth = (_mMaxVisibleWidth - horizBP);
                 
                 checkOverconstrained = false;
               }
           }
         else // We have a definite set width request...
           {
             // A set width is clamped to max-width first and to min-width second, so min-width
             // wins.
             if (maxWidth != BoxAttributesConstants.NONE && computedContentWidth > maxWidth)
               computedContentWidth = maxWidth;
             
             if (computedContentWidth < minWidth)
               computedContentWidth = minWidth;
           }

         // Distribute the remaining space to auto margins
         if (_mLeftMargin == BoxAttributesConstants.AUTO)
           {
             // Two auto margins centre the box; for example, available 778 with content 500 gives
             // 139 on each side. A single auto margin takes the whole remainder, and if the
             // content is wider than the available width, that margin is negative.
             if (_mRightMargin == BoxAttributesConstants.AUTO)
               {
                 _mLeftMargin = (short) ((availableContentWidth - computedContentWidth)/2); 
                 _mRightMargin = _mLeftMargin;
               }
             // Left Margin is auto
             else
               {
                 _mLeftMargin = (short) (availableContentWidth - computedContentWidth); 
               }
           }
         // Left is not auto, but Right might be
         else if (_mRightMargin == BoxAttributesConstants.AUTO)
           {
             if (_mLeftMargin == BoxAttributesConstants.AUTO)
               {
                 _mRightMargin = (short) ((availableContentWidth - computedContentWidth)/2); 
                 _mLeftMargin = _mRightMargin;
               }
             else
               _mRightMargin = (short) (availableContentWidth - computedContentWidth); 
           }

         // From here on, _mVisibleWidth is the border-box width: content plus border and padding.
         _mVisibleWidth = computedContentWidth + horizBP;

         int topBP = BoxAttrHelper.getBorderTopWidth(bA) + 
           BoxAttrHelper.getPaddingTop(bA);

         int bottomBP = BoxAttrHelper.getBorderBottomWidth(bA) + 
           BoxAttrHelper.getPaddingBottom(bA);

         _mTopMargin = BoxAttrHelper.getMarginTop(bA);
         // Auto top and bottom margins count as 0.
         if (_mTopMargin == BoxAttributesConstants.AUTO) _mTopMargin = 0;
         
         _mBottomMargin = BoxAttrHelper.getMarginBottom(bA);
         if (_mBottomMargin == BoxAttributesConstants.AUTO) _mBottomMargin = 0;
         
         int vertBP = bottomBP+topBP;

         // For replaced boxes a missing dimension is derived from the other one
         // and the intrinsic aspect ratio.
         boolean heightAuto = false;
         int intrinsicContentHeight = 0;
         int specifiedHeight = getSpecifiedHeight(); 

         int computedContentHeight = -32222;

         // When the specified height equals the initial value of computedContentHeight, the height
         // is derived. A replaced box takes its tallest child's height, a box with flag 32 set
         // takes the full parentHeight, and any other box is auto.
         if (specifiedHeight == -32222)
           { 
             if (replaced) {
                 computedContentHeight =
                     _getIntrinsicHeight();
                 intrinsicContentHeight = computedContentHeight;
                 heightAuto = true;
             } else if (testFlag(32)) {
                 // use the full parent height
                 computedContentHeight = parentHeight;
                 specifiedHeight = parentHeight;
             } else heightAuto = true;
         }
         else
           {
             computedContentHeight = specifiedHeight; 
             if (replaced) {
                 intrinsicContentHeight = _getIntrinsicHeight();
             }
           }
            
         // A replaced box keeps its intrinsic ratio when only one side is given. For example, with
         // intrinsic size 200 x 100, a set height of 50 gives width 100, and a set width of 100
         // gives height 50.
         if (replaced)
           {
             if (widthAuto)
               {
                 if (!heightAuto)
                   {
                     computedContentWidth =
                       (int) (computedContentWidth * ((float)computedContentHeight / 
                                                      intrinsicContentHeight));
                   }
               }
             else if (heightAuto)
               {
                 computedContentHeight = (int)
                   (computedContentHeight * ((float)computedContentWidth /
                                             intrinsicContentWidth));
               }
           }
            

         // _mX is moved past the left margin. A BlockBox parent sets the child's _mX to its own
         // leftBP before calling layout.
         _mX += _mLeftMargin;

         SpaceKeeper     space = layoutContext.getCurrentSpaceKeeper();
         // The space keeper is narrowed by border, padding and margins on both sides. A subclass
         // whose excludeMargin returns true keeps the margins outside this translation.
         if (!excludeMargin())
           space.translateSnap(leftBP + _mLeftMargin, -(rightBP + _mRightMargin) );
         else
           space.translateSnap(leftBP, -rightBP);

         // If the minWidth is larger than the space currently available for this block,
         // widen the space keeper temporarily so the block is laid out with its minimum width.
         int translateRightAdjustment = -1;
         // min-width is compared with AUTO here; it is not treated as NONE at this point.
         if (minWidth != BoxAttributesConstants.AUTO) {
             // For example, min-width 500 with 420 available widens the keeper by 80.
             int aw = space.getAvailableWidth();
             if (minWidth > aw) {
                 translateRightAdjustment = minWidth - aw;
                 space.translateSnap(0,translateRightAdjustment);
             }
         }

         int adjustedval = 0;

         // If a width is set, adjust the available width of the space keeper
         // to it while laying out the floats, the children or the line box.
         if (!widthAuto)
           {
             // For example, a set width of 400 with 600 available gives an adjustedval of -200,
             // which narrows the keeper for the duration of the layout.
             int availw = space.getAvailableWidth();

             // A set width temporarily resizes the space keeper for the layout; the change is
             // reversed after it.
             adjustedval = computedContentWidth - availw;

             if (adjustedval != 0)
               {
                 space.translateSnap(0, adjustedval);
               }
           }

         _mVisibleHeight = 0;

         if (!_mContainNonBlockBoxes)
           {
             // Block mode: children are stacked from top to bottom. _mVisibleHeight tracks the
             // current bottom, starting at the top border and padding, and the space keeper is
             // advanced in step with it.
             Box childBox = firstChild();

             // Give the floated children before the first child in flow an opportunity to
             // prepare for their layout; a later one is placed where it stands in the flow.
             for (Box ch = firstChild(); ch != null && !ch.inNormalFlow(); ch = ch.nextBox())
               {
                 if ((ch instanceof WrapperBox) &&
                     (ch.getType() == BOX_FLOATED))
                   ((WrapperBox)ch).inPrepareForLayout(layoutContext);
               }
             // inFlowSeen separates the floats before the first in-flow child, prepared above,
             // from later ones, which are handled inside the loop.
             boolean inFlowSeen = false;

             if (topBP != 0)
               {
                 _mVisibleHeight = topBP;
                 space.advanceBy(topBP);
               }

             // Floats handed down from earlier content are laid out against this box's content
             // width once the top border and padding have been passed.
             if (space.checkAccumulatedFloatedBoxes())
               {
                 _handleFloaters(layoutContext, space.getAccumulatedFloatedBoxes(), 
                                 computedContentWidth, computedContentHeight);
                 space.clearAccumulatedFloatedBoxes();
               }

             // DONT_COLLAPSE_TOPBOT_MARGINS turns off margin collapsing, on this box or on a child.
             boolean collapseMargin = !testFlag(DONT_COLLAPSE_TOPBOT_MARGINS);
             // While the loop runs, collapseMargin only ever turns from true to false. A child
             // with DONT_COLLAPSE_TOPBOT_MARGINS, or an empty child, turns off collapsing for
             // itself, for every later child and for the bottom margin.
             int previousChildBottomMargin = 0;
             
             while (childBox != null)
               {
                 // Wrappers get inLayout before the flow check, so out-of-flow wrappers are laid
                 // out too.
                 if (childBox instanceof WrapperBox)
                   {
                     WrapperBox wBox = (WrapperBox)childBox;
                     wBox.inLayout( layoutContext, computedContentWidth,
                                    computedContentHeight );
                   }

                 if (!childBox.inNormalFlow())
                   {
                     if (inFlowSeen && (childBox instanceof WrapperBox) &&
                         (childBox.getType() == BOX_FLOATED))
                       {
                         // below the previous child's margin
                         ((WrapperBox)childBox).inPrepareForLayout(layoutContext);
                         space.advanceBy(previousChildBottomMargin);
                         // the float edges are taken again at the float's top, so a float that
                         // ends above it no longer pushes it aside
                         space.translateSnap(0, 0);
                         _handleFloaters(layoutContext, space.getAccumulatedFloatedBoxes(),
                                         computedContentWidth, computedContentHeight);
                         space.clearAccumulatedFloatedBoxes();
                         space.advanceBy(-previousChildBottomMargin);
                       }
                     childBox = childBox.nextBox();
                     continue;
                   }
                 inFlowSeen = true;

                 int   advancedBy = 0;

                 KeywordValue clear = BoxAttrHelper.getClear(childBox.getBoxAttributes());

                 // clear moves past the floats on the named side; both takes the larger of the two
                 // advances.
                 if (clear == KeywordConstants.V_LEFT) {
                     advancedBy = space.advanceBeyondLeftFloaters(true);

                 } else     if (clear == KeywordConstants.V_RIGHT) {
                     advancedBy = space.advanceBeyondRightFloaters(true);

                 } else     if (clear == KeywordConstants.V_BOTH) { 
                     advancedBy = space.advanceBeyondLeftFloaters(true);
                     int advancedBy1 = space.advanceBeyondRightFloaters(true);
                     advancedBy = Math.max(advancedBy, advancedBy1);
                 }
                 
                 // A box with a set height and non-visible overflow ignores clearance.
                 int sh = getSpecifiedHeight();
                 if ((sh != BoxAttributesConstants.AUTO) &&
                     !BoxAttrHelper.isOverflowVisible(bA)) {
                     // reset, only apply value in certain cases
                     advancedBy = 0;
                 }

                 _mVisibleHeight += advancedBy;
                 space.advanceBy(advancedBy);
                    
                 int aw = computedContentWidth;
                 
                 // The child's margins are read with its percentages resolved against this box's
                 // content size. Its parent size is then reset, and the child's own layout sets it
                 // again.
                 BoxAttrHelper.setContainingBlockSize(childBox.getBoxAttributes(),
                                                      computedContentWidth,
                                                      computedContentHeight,
                                                      getDisplayManager() );

                 // Take into account the child's margins, its top margin collapsed with those of
                 // its first children
                 int childTopMargin = _collapsedTopMargin(childBox);
                    
                 int childBottomMargin = BoxAttrHelper.getMarginBottom( childBox.getBoxAttributes() );
                 if (childBottomMargin == BoxAttributesConstants.AUTO) childBottomMargin = 0;
                 
                 BoxAttrHelper.resetParentSize(childBox.getBoxAttributes());

                 int maxMargin = 0;
                 if (collapseMargin)
                   {
                     collapseMargin = !childBox.testFlag(DONT_COLLAPSE_TOPBOT_MARGINS);

                     if (collapseMargin)
                       {
                         // An empty child does not collapse its margin with ours
                         if (childBox.firstChild() == null)
                        collapseMargin = false;
                       }
                   }
                 // Apart from a first child whose margin joins ours, the gap is the larger of the
                 // child's top margin and the previous bottom margin: 20 and 30 give 30, not 50.
                 if ((childBox == firstChild()) && collapseMargin)
                   {
                     // Without top border/padding the first child's top margin
                     // collapses with our own top margin.
                     if (topBP == 0)
                       _mTopMargin = (short) Math.max(_mTopMargin, childTopMargin);
                     else
                       maxMargin = childTopMargin;
                   }
                 else
                   maxMargin = Math.max(childTopMargin, previousChildBottomMargin);
                 // Clearance already took the box past the floats; the margin adds only what it
                 // reaches beyond them.
                 if (advancedBy > 0)
                   maxMargin = Math.max(0, maxMargin - advancedBy);

                 // For example, a clearance of 25 against a margin of 30 adds 5 here.
                 _mVisibleHeight += maxMargin;
                 space.advanceBy(maxMargin);

                 // The child's y is its top edge below the collapsed margin, relative to this box.
                 childBox._mY = _mVisibleHeight;

                 boolean didLayout = false;

                 // A child that needs layout advances the space keeper itself. A child that is
                 // skipped keeps its previous size, and the space is advanced by its height here
                 // instead.
                 childBox.checkDoLayout(layoutContext);
                 if (childBox.shouldDoLayout())
                   {
                     didLayout = true;

                     childBox._mX = leftBP;
                     childBox.layout( layoutContext, computedContentWidth,
                                      computedContentHeight );
                   }

                 // The child's bottom margin may have grown by collapsing with its last child's.
                 childBottomMargin = Math.max(childBottomMargin, childBox._mBottomMargin);

                 _mVisibleHeight += childBox.getHeight();
                 if (!didLayout)
                   space.advanceBy(childBox.getHeight());

                 // The width grows to fit the child's box width plus horizBP, for example when a
                 // child overflows the content width.
                 _mVisibleWidth = Math.max( _mVisibleWidth, horizBP + childBox.getBoxWidth());
                    
                 // If block-align is set and the childBox does not fill up the entire
                 // available width, adjust its horizontal offset.
                 BoxAttributes    childBoxAttr = childBox.getBoxAttributes();
                 // block-align is read from the child's CSS values. right and center place a
                 // narrower child through _mHorizontalOffset; for example, content 500 and box
                 // width 300 give 200 or 100. A negative result is clamped to 0.
                 KeywordValue     blockAlign = (KeywordValue) BoxAttrHelper.getCSSValues(childBoxAttr)
                     .getCSSProperty( "block-align");

                 // Left is the default
                 if (blockAlign != KeywordConstants.V_NONE &&
                     blockAlign != KeywordConstants.V_LEFT &&
                     childBox.getWidth() < aw)
                   {
                     if (blockAlign == KeywordConstants.V_RIGHT)
                       {
                         childBox._mHorizontalOffset = (short)
                             (aw - childBox.getBoxWidth());
                       }
                     else if (blockAlign == KeywordConstants.V_CENTER)
                       {
                         childBox._mHorizontalOffset = (short)
                             ((aw - childBox.getBoxWidth()) / 2);
                       }

                     if (childBox._mHorizontalOffset < 0)
                       childBox._mHorizontalOffset = 0;
                   }

                 // Now set up for the next box's potential margin collapse
                 previousChildBottomMargin = childBottomMargin;
                 
                 childBox = childBox.nextBox();
               }

             // Accumulate size by adding previousChildBottomMargin
             int maxMargin = 0;
             // With border or padding below, or with collapsing off, the last bottom margin stays
             // inside this box. Otherwise it joins our own bottom margin; for example, ours 10 and
             // the last child's 16 give 16. With no in-flow children, previousChildBottomMargin is
             // 0.
             if ((bottomBP != 0) || !collapseMargin)
               {
                 maxMargin = previousChildBottomMargin + bottomBP;
               }
             else
               {     
                 _mBottomMargin = (short) Math.max(_mBottomMargin, previousChildBottomMargin);
               }

             space.advanceBy(maxMargin);
             _mVisibleHeight += maxMargin;

             // A set height pads the box up to specifiedHeight + vertBP but never shrinks it; for
             // example, 200 + 20 over content of 150 advances 70.
             if (!heightAuto)
               {
                 if (specifiedHeight + vertBP > _mVisibleHeight)
                   {
                     // Now call advance to ourself for this extra space...
                     int diff = (specifiedHeight + vertBP -
                                 _mVisibleHeight);
                     space.advanceBy(diff);
                     _mVisibleHeight = specifiedHeight + vertBP;
                   }
               }
             else
               {
                 // Empty means no children and no background image. Such a box grows neither to
                 // computedContentHeight nor to its floats.
                 boolean isEmpty = (firstChild() == null) && 
                   (BoxAttrHelper.getBackgroundImage(bA) == null); 

                 if ((computedContentHeight + vertBP > _mVisibleHeight) &&
                     !isEmpty) 
                   {
                     // Now call advance to ourself for this extra space...
                     int diff = (computedContentHeight +
                                 vertBP - _mVisibleHeight);
                     space.advanceBy(diff);
                     _mVisibleHeight = computedContentHeight + vertBP;
                   }

                 // If we are a block made up of only floated boxes we must adjust our
                 // visible height and width to match that of the floated boxes.
                 if (!isEmpty)
                   {
                         // A box of only floats grows to the tallest float's box height plus
                         // vertBP. Each child is cast to WrapperBox here, and the float box widths
                         // are summed into totwidth.
                         boolean allFloaters = BoxHelper.isAllFloaters(this);
                         if (allFloaters)
                           {
                             Box     child;
                             int     totwidth = 0;
                             for (child = firstChild(); child != null;
                                  child = child.nextBox())
                               {
                                 Box     ch = ((WrapperBox)child).getWrappedBox();
                                 if (ch.getBoxHeight() + vertBP > _mVisibleHeight)
                                   {
                                     int   d = (ch.getBoxHeight() + vertBP 
                                                - _mVisibleHeight);
                                     _mVisibleHeight = ch.getBoxHeight() + vertBP;
                                     space.advanceBy(d);
                                   }
                                 totwidth += ch.getBoxWidth();
                               }

                             if (totwidth > 0)
                               {
                                 if (totwidth > _mVisibleWidth)
                                   _mVisibleWidth =  totwidth + horizBP;
                               }
                           }
                         
                   }
               }
           }
         else 
           {
             // Inline mode: the line box is laid out below the top border and padding. The height
             // is the larger of the lines' height and computedContentHeight, and border and
             // padding are then added.
             space.advanceBy(topBP);

             getLineBox().layout(layoutContext, computedContentWidth, 
                                 computedContentHeight);

             _mVisibleWidth = Math.max( _mVisibleWidth, getLineBox().getWidth() + horizBP);
             _mVisibleHeight = Math.max( getLineBox().getHeight(),
                                         computedContentHeight );
             // the space a set height leaves below the lines
             space.advanceBy(_mVisibleHeight - getLineBox().getHeight());
             _mVisibleHeight += vertBP;

             space.advanceBy(bottomBP);
           }

         // The keeper translations are undone in the reverse of the order in which they were
         // applied.
         if (adjustedval != 0)
           {
             space.translateSnap(0, -adjustedval);
           }

         // If minWidth being used for this block forced some extra space be allocated,
         // reset it.
         if (translateRightAdjustment != -1)
           space.translateSnap(0, -translateRightAdjustment);
              
         // reset whatever translation has already been done *out* from us
         if (!excludeMargin())
           space.translateSnap(-(_mLeftMargin + leftBP), _mRightMargin + rightBP);
         else
           space.translateSnap(-leftBP, rightBP);

         // Apply min-height and max-height to non-empty boxes
         int minHeight = BoxAttrHelper.getMinHeight(bA);
         // A min-height of NONE counts as 0.
         if (minHeight == BoxAttributesConstants.NONE)
           {
             minHeight = 0;
           }

         int maxHeight = BoxAttrHelper.getMaxHeight(bA);
         if (maxHeight != BoxAttributesConstants.NONE && minHeight > maxHeight)
           {
             maxHeight = minHeight;
           }

         // max-height cuts the height only of a non-empty box, meaning one with children or a
         // background image.
         if (maxHeight != BoxAttributesConstants.NONE &&
             maxHeight > 0 &&
             _mVisibleHeight > maxHeight &&
             ((firstChild() != null) || (BoxAttrHelper.getBackgroundImage(_mBoxAttributes) != null)))
           {
             _mVisibleHeight = maxHeight;
           }

         // min-height grows only an auto-height, non-empty box, and advances the space keeper by
         // the difference; for example, 100 over 60 adds 40.
         if (minHeight != BoxAttributesConstants.NONE &&
             minHeight > 0 &&
             _mVisibleHeight < minHeight &&
             heightAuto && 
             ((firstChild() != null) || (BoxAttrHelper.getBackgroundImage(_mBoxAttributes) != null)))
           {
             int diff = (minHeight - _mVisibleHeight);
             space.advanceBy(diff);
             _mVisibleHeight = minHeight;
           }

         // The parent size set at the start is reset, and the box is marked clean and done.
         BoxAttributes childBoxAttr = getBoxAttributes(); 
         BoxAttrHelper.resetParentSize(childBoxAttr );
         setDirty(false);

         clearDoLayout();
       }
    
    ////
    // Lays out the given floated boxes and adds them to the current space keeper.
    private void _handleFloaters(LayoutContext layoutContext, 
                                 ObjectArray floatedBoxes, int parentWidth, 
                                 int parentHeight)
      {
        SpaceKeeper     space = layoutContext.getCurrentSpaceKeeper();

        for (int i = 0, size = floatedBoxes.size(); i < size; i++)
          {
            FloatedBox floatedBox = (FloatedBox) floatedBoxes.elementAt(i);
            Box realFloatedBox = floatedBox.getWrappedBox();

            layoutFloatedBox(layoutContext, realFloatedBox, 
                                          parentWidth, parentHeight);
            floatedBox.setDirty(false);
            space.addFloatedBox(realFloatedBox);
          }

        space.handleFloaters();
      }

    /**
     * Applies the relative position of a non-anonymous box after layout: left adds to
     * _mHorizontalOffset and top adds to _mY. For example, left 10 and top -5 shift the box 10
     * right and 5 up. AUTO and percentage values add nothing. This runs before Box.postLayout.
     */
    public void postLayout(LayoutContext layoutContext,
                           int width, int height)
      {
        BoxAttributes ba = getBoxAttributes();

        if(!isAnnonymous() && BoxAttrHelper.isRelativePosition(ba))
          {
            int v = BoxAttrHelper.getLeft(ba);

            if ((v != BoxAttributesConstants.AUTO) &&
                (v != BoxAttributesConstants.PCT_VALUE))
              _mHorizontalOffset += v;

            v = BoxAttrHelper.getTop(ba);

            if ((v != BoxAttributesConstants.AUTO) &&
                (v != BoxAttributesConstants.PCT_VALUE))
              _mY += v;
          }

        super.postLayout(layoutContext, width, height);
      }

    /**
     * The top margin of a box collapsed with the top margins of its first block children, as far
     * as no border or padding stands between them and collapsing is not turned off (CSS 2 8.3.1).
     */
    private static int _collapsedTopMargin(Box box)
      {
        int margin = 0;
        // Walks down the first-child chain and keeps the largest top margin seen, with AUTO and
        // percentages counting as 0. For example, margins 10, 24 and 8 down the chain give 24.
        for (Box b = box; b != null; b = b.firstChild())
          {
            int m = BoxAttrHelper.getMarginTop(b.getBoxAttributes());
            if (m == BoxAttributesConstants.AUTO || m == BoxAttributesConstants.PCT_VALUE)
              m = 0;
            margin = (b == box) ? m : Math.max(margin, m);
            BoxAttributes bA = b.getBoxAttributes();
            // A list item's marker wrapper passes on to the item's principal box.
            if ((b.getClass() != BlockBox.class && !(b instanceof MarkerEnclosingBox)) ||
                (b instanceof BlockBox && ((BlockBox)b)._mContainNonBlockBoxes) ||
                b.testFlag(DONT_COLLAPSE_TOPBOT_MARGINS) ||
                BoxAttrHelper.getBorderTopWidth(bA) + BoxAttrHelper.getPaddingTop(bA) != 0)
              break;
            // A box that stops the walk still adds its own margin, because the test comes after
            // the max. The walk also stops before a first child that is missing, out of flow,
            // flagged, or itself empty.
            Box first = b.firstChild();
            if (first == null || !first.inNormalFlow() || first.testFlag(DONT_COLLAPSE_TOPBOT_MARGINS) ||
                first.firstChild() == null)
              break;
          }
        return margin;
      }

    /**
     * layout reads the width and height through these methods, so a subclass can override them.
     */
    protected int getSpecifiedWidth()
      {
        return BoxAttrHelper.getWidth(getBoxAttributes());
      }

    protected int getSpecifiedHeight()
      {
        return BoxAttrHelper.getHeight(getBoxAttributes());
      }
    
    /**
     * In inline mode the line box paints instead of Box's child painting, shifted by the line
     * box's position within this box.
     */
    protected void beforePaintContentInner(java.awt.Graphics g, int xOffset, int yOffset)
      {        
        if (_mContainNonBlockBoxes)
          {
            getLineBox().beforePaintContentInner(
                                                 g,
                                                 xOffset + getLineBox().getX(),
                                                 yOffset + getLineBox().getY() );
          }
        else
          {
            super.beforePaintContentInner(g, xOffset, yOffset);
          }
      }
    
    protected void paintContentInner(java.awt.Graphics g,
                                     int xOffset, int yOffset,
                                     boolean selectionPainted)
      {
        BoxAttributes bAttributes = getBoxAttributes();       

        // Non-visible overflow clips a copy of the graphics made with create. The clip is
        // intersected with the current one and does not reach the caller's graphics.
        if (!BoxAttrHelper.isOverflowVisible(bAttributes))
          {
            g = g.create();

              {
                java.awt.Rectangle clipRect = getClippingRectangle(xOffset,
                  yOffset,
                  g.getClipBounds());

                g.clipRect(clipRect.x, clipRect.y,
                           clipRect.width, clipRect.height);
              }
          }

        // The clipped copy, if any, is what the line box or the children paint with.
        if (_mContainNonBlockBoxes)
          {
            getLineBox().paintContentInner( g,
                                            xOffset + getLineBox().getX(),
                                            yOffset + getLineBox().getY(),
                                            selectionPainted);
          }
        else
          {
            super.paintContentInner(g, xOffset, yOffset, selectionPainted);
          }
      }      
    
    protected void afterPaintContentInner(java.awt.Graphics g, int xOffset, int yOffset,
                                          boolean selectionPainted)
      {
        if (_mContainNonBlockBoxes)
          {
            getLineBox().afterPaintContentInner(
                                                g,
                                                xOffset + getLineBox().getX(),
                                                yOffset + getLineBox().getY(),
                                                selectionPainted);
            
            // Absolutely positioned boxes held by this box are painted after the lines, shifted by
            // their offset from this box.
            for (Box absPosBox: getAbsPosBoxes(false))
              {
                int childXOffset = BoxHelper.getXOfsset(absPosBox, this);
                int childYOffset = BoxHelper.getYOfsset(absPosBox, this);
                
                absPosBox.postPaint( g,
                                     xOffset + childXOffset,
                                     yOffset + childYOffset,
                                     selectionPainted );               
              }
          }
        else
          {
            super.afterPaintContentInner( g, xOffset, yOffset, selectionPainted );
          }
      }
    
    protected void postPaint(java.awt.Graphics graphicsContext,
                             int xOffset, int yOffset,
                             boolean selectionPainted)
      {
        java.awt.Graphics g = graphicsContext;
        BoxAttributes bAttributes = getBoxAttributes();       

        // Here clipping also depends on doPostPaintClipping.
        if (!BoxAttrHelper.isOverflowVisible(bAttributes) && doPostPaintClipping())
          {
            g = graphicsContext.create();

              {
                java.awt.Rectangle clipRect = getClippingRectangle(xOffset,
                                                                   yOffset,
                                                                   g.getClipBounds());

                g.clipRect(clipRect.x, clipRect.y,
                           clipRect.width, clipRect.height);
              }
          }

        if (_mContainNonBlockBoxes)
          {
            getLineBox().postPaint( g,
                                    xOffset + getLineBox().getX(),
                                    yOffset + getLineBox().getY(),
                                    selectionPainted );
            
            // The in-flow children are linked into the lines, so the children are taken in tree
            // order; the positioned ones this box contains are painted by afterPaintContentInner.
            List<Box> outOfFlowChildren = new LinkedList<Box>();
            for (Box child = firstChild(); child != null; child = child.nextBox())
              {
                if (!child.inNormalFlow() && !getAbsPosBoxes().contains(child))
                  outOfFlowChildren.add(child);
              }
            for (Box child: BoxHelper.sortInZOrder(outOfFlowChildren, false))
              {
                // out-of-flow children are painted relative to this box
                child.postPaint( g, 
                                 xOffset + child.getX(),
                                 yOffset + child.getY(), 
                                 selectionPainted );
              }
            
            paintOutline(g, xOffset, yOffset, getWidth(), getHeight());
          }
        else
          {
            super.postPaint(g, xOffset, yOffset, selectionPainted);
          }
        
        // Outlines are painted with the unclipped graphicsContext, in both modes.
        getDisplayManager().getRenderer().paintOutlines(graphicsContext);
      }

    /**
     * Post-paint clipping applies only when containPostPaintChildren reports such children; a
     * subclass may override this.
     */
    protected boolean doPostPaintClipping()
      {
        return containPostPaintChildren();
      }

    // Lays out the given floated box in its own space keeper.
    protected void layoutFloatedBox(LayoutContext layoutContext, Box floatedBox, 
                                    int parentWidth, int parentHeight)
      {
        // Computes cw, the float's outer width, and then lays the float out in a fresh space
        // keeper of that width. An auto width shrinks to fit: the float's maximum width plus its
        // fixed margins; for example, 180 with margins 10 and 10 gives 200.
        BoxAttributes bAttributes = floatedBox.getBoxAttributes();

        boolean resetWidth = false;

        int cw = BoxAttrHelper.getWidth(bAttributes);
        if (cw == BoxAttributesConstants.AUTO)
          {
            cw = floatedBox._mMaxVisibleWidth;

            int margin = BoxAttrHelper.getMarginLeft(bAttributes);

            if ((margin != BoxAttributesConstants.AUTO) &&
                (margin != BoxAttributesConstants.PCT_VALUE))
              {
                cw += margin;
              }

            margin = BoxAttrHelper.getMarginRight(bAttributes);

            if ((margin != BoxAttributesConstants.AUTO) &&
                (margin != BoxAttributesConstants.PCT_VALUE))
              {
                cw += margin;
              }
          }
        else
          {
            // For a PCT_VALUE width the value is resolved against the parent size and set while the
            // float is laid out, then set back to unknown; USE_PASSED_WIDTH is held meanwhile.
            if (cw == BoxAttributesConstants.PCT_VALUE)
              {
                // Set temporarily to size given and then
                // set back to auto.
                BoxAttrHelper.setContainingBlockSize(bAttributes,
                                                     parentWidth,
                                                     parentHeight,
                                                     getDisplayManager());
                cw = BoxAttrHelper.getWidth(bAttributes);
                BoxAttrHelper.resetParentSize(bAttributes);
                BoxAttrHelper.setWidth(bAttributes, (short) cw);
                
                floatedBox.setFlag(USE_PASSED_WIDTH);
                resetWidth = true;
              }
                
            // Border, padding and non-auto margins are added, with the float's percentages
            // resolved against cw. For example, width 300, borders 1 + 1, paddings 5 + 5 and
            // margins 10 + 10 give a cw of 332.
            BoxAttrHelper.setContainingBlockSize(bAttributes, cw,
                                                 -1, getDisplayManager());
            
            int margin;

            int leftBPM = 0;

            leftBPM +=
              BoxAttrHelper.getBorderLeftWidth(bAttributes) +
              BoxAttrHelper.getPaddingLeft(bAttributes);
            
            leftBPM +=
              BoxAttrHelper.getBorderRightWidth(bAttributes) +
              BoxAttrHelper.getPaddingRight(bAttributes);
            
            margin = BoxAttrHelper.getMarginLeft(bAttributes); 
            
            if (margin != BoxAttributesConstants.AUTO)
              leftBPM += margin;
            
            margin = BoxAttrHelper.getMarginRight(bAttributes);
            
            if (margin != BoxAttributesConstants.AUTO)
              leftBPM += margin;
            
            BoxAttrHelper.resetParentSize(bAttributes);
            
            cw += leftBPM;
          }
        
        // The temporary keeper spans 0 to cw. Floats count in min/max widths while the float is
        // laid out, and the previous setting is restored afterwards.
        layoutContext.createAndUseSpaceKeeper( 0, cw);
        
        boolean     oldVal = layoutContext.
          includeFloatInMinMaxCalc(true);
        
        floatedBox.layout(layoutContext, cw, 
                          BoxAttributesConstants.AUTO);
            
        layoutContext.includeFloatInMinMaxCalc(oldVal);
        
        if (resetWidth)
          {
            // INVALID marks the width as not computed, so the next read resolves the percentage
            // again instead of keeping the width set above.
            BoxAttrHelper.setWidth(bAttributes,
                                   BoxAttributesConstants.INVALID);
            floatedBox.resetFlag(USE_PASSED_WIDTH);
          }
        // The float takes the temporary keeper's float holder before that keeper is discarded;
        // getHitInfo later consults this holder.
        floatedBox.setFloatedBoxHolder(layoutContext.getCurrentSpaceKeeper().getFloatedBoxHolder());
        layoutContext.discardCurrentSpaceKeeper();
        // The float's height is raised to the height of its tallest child box, looking through
        // wrappers.
        int ht = 0;
        for (Box ch = floatedBox.firstChild(); ch != null;
             ch = ch.nextBox())
          {
            Box c = ch;
            if (ch instanceof WrapperBox)
              c = ((WrapperBox)ch).getWrappedBox();
            if (c.getBoxHeight() > ht)
              ht = c.getBoxHeight();
          }

         if (floatedBox._mVisibleHeight < ht)
           floatedBox._mVisibleHeight = ht;
      }
    
    /**
     * layout keeps the margins in the space keeper translations unless a subclass returns true.
     */
    protected boolean excludeMargin()
      {
        return false;
      }
        
    /**
     * Raises the min and max widths to a fixed positive width; AUTO, percentage and non-positive
     * widths are skipped. For example, width 300 with borders 2 + 2 and paddings 8 + 8 gives 320,
     * and a negative padding counts as 0.
     */
    void updateMinMaxFromSetWidth()
      {
        BoxAttributes     bA = getBoxAttributes();
        int width;
        width = BoxAttrHelper.getWidth(bA);
        
        if ((width != BoxAttributesConstants.AUTO) &&
            (width != BoxAttributesConstants.PCT_VALUE) && (width > 0))
          {
            // The set width is the content's (CSS 2); the bounds count border and padding.
            width += BoxAttrHelper.getBorderLeftWidth(bA) + Math.max(0, BoxAttrHelper.getPaddingLeft(bA)) +
                     BoxAttrHelper.getBorderRightWidth(bA) + Math.max(0, BoxAttrHelper.getPaddingRight(bA));
            if (width > _mMinVisibleWidth)
              _mMinVisibleWidth = width;

            if (width > _mMaxVisibleWidth)
              _mMaxVisibleWidth = width;
          }
        else
          {
            // Without a fixed width, a fixed min-width above the visible width raises both the
            // minimum and the visible width, but not the maximum; preLayout's final check then
            // lifts the maximum.
            int minWidth = BoxAttrHelper.getMinWidth(bA);

            if ((minWidth != BoxAttributesConstants.AUTO) &&
                (minWidth != BoxAttributesConstants.PCT_VALUE) && (minWidth > _mVisibleWidth))
              {
                _mMinVisibleWidth = minWidth;
                _mVisibleWidth = minWidth;
              }
          }
      }

        /**
         * Used when sizing replaced boxes. The children are taken as side by side, so their widths
         * add up.
         */
        private int _getIntrinsicWidth()
       {
          int width = 0;
          Box child;
          for (child = firstChild(); child != null;
                    child = child.nextBox())
            {
              width += child.getWidth();
            }
          return width;
       }

        /**
         * The tallest child, used for the same replaced-box sizing.
         */
        private int _getIntrinsicHeight()
       {
          int height = 0;
          Box child;
          for (child = firstChild(); child != null;
             child = child.nextBox())
           {
             height = java.lang.Math.max(child.getHeight(), height);
           }
          return height;
       }

    /**
     * True once the children are inline-level, so that layout, hit testing and painting go through
     * the line box. It is cleared when a block child switches the box back.
     */
    private boolean _mContainNonBlockBoxes = false;
    /**
     * Set while text boxes are direct children of an inline-mode box. A later non-text inline
     * child moves them into an anonymous InLineBox and clears it.
     */
    private boolean _mContainNonInlineBox = false;
    /**
     * Created lazily by getLineBox and released in destroy.
     */
    private LineBox _mLineBox;
  }
