/*
 * Caches, for one edit position, the display box showing it and the shapes that cover it, both
 * fetched lazily from the DisplayManager. uncacheShapes only sets a flag, and uncacheViewObjects
 * drops the box so it is looked up again. Every shape getter runs ensureShapes first, so each one
 * returns the up-to-date shapes.
 */
package oracle.jdevimpl.webapp.view;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.util.LinkedList;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxHelper;
import oracle.jdevimpl.webapp.view.box.SplittableBox;
import oracle.jdevimpl.webapp.view.box.SplittedBoxPart;

class ViewPositionInfo
{
  ViewPositionInfo(EditPosition pos, DisplayManager manager)
  {
    _mEditPosition = pos;
    _mViewManager = manager;
    
    // Starts dirty so the first query computes the shapes.
    _mRecalculateShapes = true;
  }
  
  void uncacheAllViewData()
  {
    uncacheShapes();
    uncacheViewObjects();
  }
  
  void uncacheViewObjects()
  {
    _mBox = null;
  }

  void uncacheShapes()
  {
    _mRecalculateShapes = true;
  }
  
  Rectangle getPositionBounds()
  {
    ensureShapes();
    return this._mPositionShape.getBounds();
  }
  
  Shape getPositionShape()
  {
    ensureShapes();    
    return _mPositionShape;
  }
  
  Shape[] getPositionShapes()
  {
    ensureShapes();
    return _mPositionShapes;
  }
  
  private void ensureShapes()
  {
    if (!_mRecalculateShapes) return;
    
    Box box = getBox();
    if (box == null)
    {
      // With no box, earlier shapes are kept and an empty rectangle is made only the first time.
      // The dirty flag stays set, so a later call tries again.
      if (_mPositionShapes == null)
      { // empty shape
        _mPositionShapes = new Shape[] { new Rectangle() };
        _mPositionShape = _mPositionShapes[0].getBounds();
      }
      
      return;
    }
    
    boolean recalculated = false;
    // An ON position in a split box collects the non-null shapes of the parts reached through the
    // getNextSplitted chain.
    if (_mEditPosition.isOn())
    {
      if (box.isSplittable())
      {
        SplittableBox splittableBox = (SplittableBox)box;
        if (splittableBox.isSplittedBox())
        {
          // assume new on position spanning the split boxes
          LinkedList shapeList = new LinkedList();
          for (SplittedBoxPart part = splittableBox.getNextSplitted(); part != null; part = part.getNextSplitted())
          {
            Shape shape = part.getPositionShape(_mEditPosition);
              if (shape != null)          
              shapeList.add(shape);
          }
          
          _mPositionShapes = new Shape[shapeList.size()];
          shapeList.toArray(_mPositionShapes);
          recalculated = true;
        }
      }
    }
    
    if (!recalculated)
    {
      Shape shape = BoxHelper.getVisibleShape(_mEditPosition, box);
      _mPositionShapes = shape == null ? new Shape[0] : new Shape[]{shape};
    }
    
    // Ensures there is at least one shape and a non-null first one, so getBounds never sees null
    // or an empty array.
    if (_mPositionShapes.length == 0)
      _mPositionShapes = new Shape[] { new Rectangle() };
    else if (_mPositionShapes[0] == null)
      _mPositionShapes[0] = new Rectangle();
    
    if (_mPositionShapes.length == 1)
      _mPositionShape = _mPositionShapes[0];
    else
    {
      // Several shapes are appended without joining, so the combined shape's bounds span all the
      // parts.
      GeneralPath path = new GeneralPath();
      for (int i = 0; i < _mPositionShapes.length; i++)
        path.append(_mPositionShapes[i], false);
      
      path.closePath();
      _mPositionShape = path;
    }

    _mRecalculateShapes = false;
  }
  
  private Box getBox()
  {
    ensureBox();
    
    if (_mBox != null)
    {
      // A destroyed box is dropped and null is returned; the next call looks the box up again.
      if (_mBox.destroyed()) // box has been removed from boxtree
        _mBox = null;
    }
    
    return _mBox;
  }
  
  private void ensureBox()
  {
    if (_mBox != null)
      return;
    
    // No lookup is made once the manager is destroyed, so the box stays null.
    if ((_mEditPosition != null) && _mViewManager != null 
        && !_mViewManager.isDestroyed())
    {
      _mBox = _mViewManager.getDisplayBox(_mEditPosition, false);
    }
  }
  
  private DisplayManager _mViewManager;
  
  private transient Shape[] _mPositionShapes;
  private transient Shape _mPositionShape;
  private transient boolean _mRecalculateShapes;
  private transient EditPosition _mEditPosition;
  private transient Box _mBox;
}
