package oracle.jdevimpl.webapp.view;

import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdevimpl.webapp.model.content.EditPosition;

/**
 * The implementation of PositionInfo, which can
 * recompute its view positions after they moved.
 *
 */
public final class PositionInfoImpl extends PositionInfo
{
  PositionInfoImpl(ExtendedDomPosition domPosition, 
                         EditPosition[] viewPositions,
                         PositionManagerImpl impl)
  {
    super(domPosition, viewPositions, impl);
  }


  /**
   * Creates a copy of this PositionInfoImpl.
   *
   * @return the copy of this PositionInfoImpl.
   */
  public PositionInfo copy()
  {
    // The copy shares the DOM position, while the base constructor copies each view position.
    PositionInfoImpl copy = new PositionInfoImpl(this._mDomPosition, this._mViewPositions,
                                (PositionManagerImpl)_mManager);
    copy._mViewPositionMoved = _mViewPositionMoved;
    return copy;
  }


  /**
   * Destroys this PositionInfoImpl.
   */
  public void destroy()
  {
      super.destroy();
  }

  /**
   * Compares the specified object with this PositionInfo for equality.
   * Returns true if the base comparison succeeds, the specified object is
   * a PositionInfoImpl, and either this one is destroyed or neither view
   * position has moved. Otherwise returns false.
   */
  public boolean equals(Object object)
  {
      if (super.equals(object))
      {
          try
          {
              PositionInfoImpl position = (PositionInfoImpl)object;
              // A destroyed object equals any other that passes the base check; otherwise neither
              // side may have moved.
              if (destroyed() || !viewPositionMoved() && !position.viewPositionMoved())
              {
                  return true;
              }
              else
              {
                  return false;
              }
          }
          catch (ClassCastException cce)
          {
              return false;
          }
      }
      return false;
  }

  /**
   * Returns the hash code of this PositionInfoImpl.
   * 
   * @return a hash code value for this PositionInfo object.
   */
  public int hashCode()
  {
      // Hashes the extended DOM position, unlike the base class which hashes the related node.
      return this._mDomPosition.hashCode();
  }



  public EditPosition getValidatedViewPosition()
  {
      // Stale positions are recomputed lazily, only when someone asks for validated ones.
      if (_mViewPositionMoved)
      {
          resetViewPositions();
      }
      return getViewPosition();
  }

  public EditPosition[] getValidatedViewPositions()
  {
      if (_mViewPositionMoved)
      {
          resetViewPositions();
      }
      return getViewPositions();
  }

  public boolean viewPositionMoved()
  {
      return _mViewPositionMoved;
  }
  
  void invalidateViewPosition()
  {
      _mViewPositionMoved = true;
  }
  
  boolean sourcePositionMoved()
  {
      return _mSourcePositionMoved;
  }
  
  void resetViewPositions()
  {
      // Nothing to recompute after destroy, since the manager and positions are gone.
      if (destroyed())
      {
          return;
      }
      for (int i = 0; i < _mViewPositions.length; i++)
      {
          // Old positions are detached before being replaced so they stop tracking edits.
          _mViewPositions[i].detach();
      }
      EditPosition[] viewPos;
      if (this.isDomPositionOn())
      {
          // A position on an element maps its target node; a position between children maps the
          // DOM position.
          viewPos = this._mManager.getViewPositions(getRelatedDomNode());
      }
      else
      {
          viewPos = this._mManager.getViewPositions(getDomPosition());
      }
      this._mViewPositions = viewPos;
      _mViewPositionMoved = false;
  }
  

  /**
   * The view position associated with this PositionInfoImpl
   * was changed and _mViewPositions contains
   * a wrong view position.
   */
  private boolean _mViewPositionMoved;
  


  /**
   * The source position associated with this PositionInfoImpl
   * was changed and _mDomPosition contains
   * a wrong source position.
   */
  private boolean _mSourcePositionMoved;


}
