package oracle.jdevimpl.webapp.view.box;

import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * Common superclass for <tt>TableHeadGroupBox</tt>,
 * <tt>TableBodyGroupBox</tt> and <tt>TableFootGroupBox</tt>.
 * <p>
 * The main functionality provided by this class is support for caret
 * positioning.  In addition every <tt>TableGroupBox</tt> should have a content
 */
public abstract class TableRowsGroupBox
  extends TableGroupBox {
  public TableRowsGroupBox(BoxAttributes attrs, ONode content) {
    super(attrs, content);
  }
    
  // box customization
        
    /**
     * Returns the edit position that corresponds to the specified point.
     * The implementation here delegates to a matching row if the y
     * coordinate is in the row range.  It it not in the row range
     * (e.g., in border or after last row) then we return the
     * content after position.  If there is no content then we
     * return inside position of content.
     */
    public EditPosition getHitInfo(int x, int y) {
        // Coordinates are relative to this box, so valid hits lie in 0..width-1 and 0..height-1;
        // anything else yields null.
        if (x < 0 || 
            y < 0 ||
            x >= getWidth() ||
            y >= getHeight()) 

          // point out of bounds
          return null;
        
        // we are considered the point.  Try to hit any children.
        EditPosition p = BoxHelper.getGeneralPositionOn(x, y, this);
        // A general position on this group, if found, takes precedence over any row lookup.
        if (p != null) {
          return p;
        }

        Box row = BoxHelper.getChildAtYOffset(this, y);
        if (row != null) {
          // we hit the contents of a row
          EditPosition rv = row.getHitInfo(x - row.getX(), y - row.getY());
          if (rv != null) {
            // we hit something within the row
            return rv;
          }
          // A y above the row, or an x left of the row while y is still within its height, maps to
          // the position before that row.
          if (y < row.getY()  || (x < row.getX() && y < (row.getY() + row.getHeight()))) {
            // we hit the row, but not it's content, and it is on the left
            // or above
            return row.getBeforeHitInfo(y - row.getY());
          }
          

          // Both comparisons are strict, so a point exactly on the row's top edge or right edge
          // falls through to the after-last-row case.
          if (y > row.getY() && y < (row.getY() + row.getHeight()) && (x > row.getX() + row.getWidth())) { 
              // we hit the row, after the row but not it's content,
              return row.getAfterHitInfo(y - row.getY());
          }
        }

        // if we hit the group, after the last row, return after the last row
        if (lastChild() != null) 
          return BoxHelper.getPositionAfter(lastChild());
        
        // no children, so return position inside content
        ONode relatedContent = BoxHelper.getRelatedContent(this);
        // Reached only when the group has no children, so the caret goes inside the related
        // content.
        return BoxHelper.getPositionIn(relatedContent, true);
    }

    public Shape getPositionShape(EditPosition edit) {
      // on
      if (edit.isOn()) {
        // An "on" position, or one whose node is not this group's content, keeps the inherited
        // caret shape.
        return super.getPositionShape(edit);
      }
      
      // we are content
      if (edit.getNode() != BoxHelper.getRelatedContent(this)) {
        return super.getPositionShape(edit);
      }
      
      // node of group, and in when active table
      int right = getWidth() - 1;
      int bottom = getHeight();
      // The caret line is built in absolute coordinates, so the box origin is added to the local
      // offsets.
      Point abs = getAbsOrigin(null);
      // The vertical line sits one pixel inside the right edge and is inset from the top and
      // bottom; for a height of 20 it runs from y+1 to y+18.
      Shape caretShape = new Line2D.Float(abs.x + right, abs.y + 1,
                                          abs.x + right, abs.y + bottom-2);
      return caretShape;
    }
}
