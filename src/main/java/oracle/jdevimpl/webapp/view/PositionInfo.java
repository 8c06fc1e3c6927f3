package oracle.jdevimpl.webapp.view;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.ide.util.Assert;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdevimpl.webapp.model.content.EditPosition;

import org.w3c.dom.Node;

/**
 * Base class for a position tracked both in the DOM
 * and in the view.
 *
 */
public abstract class PositionInfo
{
  /**
   * Copies the view positions and keeps the DOM position and manager.
   */
  PositionInfo(ExtendedDomPosition domPosition, 
                         EditPosition[] viewPositions,
                         PositionManagerImpl impl)
  {
    // Positions are copied so later changes to the caller's array or positions do not affect this
    // object.
    _mViewPositions = new EditPosition[viewPositions.length];
    for (int i = 0; i < viewPositions.length; i++)
    {
      _mViewPositions[i] = viewPositions[i].copy();
    }
    _mDomPosition = domPosition;
    _mManager     = impl;
    // Without a manager the object counts as destroyed from the start, since destroyed() tests
    // only the manager.
    if (_mManager != null)
      link();
  }

  /**
   * Returns the view position associated with this PositionInfo.
   * @return the view associated with this PositionInfo.
   */
  public EditPosition getViewPosition()
  {
    // Assumes at least one view position; an empty array throws here.
    return _mViewPositions[0];
  }

  /**
   * Returns the validated view position associated with this PositionInfo.
   * @return the view position associated with this PositionInfo.
   */
  public EditPosition getValidatedViewPosition()
  {
    return getViewPosition();
  }

  /**
   * Returns all view the positions associated with this PositionInfo.
   * @return the view positions associated with this PositionInfo.
   */
  public EditPosition[] getViewPositions()
  {
      // Returns the live array, so changes by the caller affect this object.
      return _mViewPositions;
  }

  /**
   * Returns the validated view positions associated with this PositionInfo.
   * @return the view positions associated with this PositionInfo.
   * @see #getViewPositions
   */
  public EditPosition[] getValidatedViewPositions()
  {
      return getViewPositions();
  }

  
  /**
   * Checks whether the view positions associated with this PositionInfo
   * have changed their positions.
   * @return true if the view associated with this PositionInfo moved,
   * false otherwise.
   */
  public abstract boolean viewPositionMoved();

  /**
   * Returns the DOM position associated with this PositionInfo.
   * @return the DOM position associated with this PositionInfo.
   */
  public DomPosition getDomPosition()
  {
    return _mDomPosition.position;
  }
  
  /**
   * Return true if this PositionInfo tracks a position on an element, 
   * false if it is tied between two children of that element.
   */
  public boolean isDomPositionOn()
  {
    return _mDomPosition.isOn;
  }
  
  /**
   * Returns the source node this PositionInfo is interested in.
   */
  public Node getRelatedDomNode()
  {
    if (isDomPositionOn())
    {
      return getDomPosition().getTargetNode();
    }
    else
    {
      return getDomPosition().getContainerNode();
    }
  }

  /**
   * Creates a copy of this PositionInfo.
   *
   * @return the copy of this PositionInfo.
   */
  public abstract PositionInfo copy();


  /**
   * Destroys this PositionInfo and detaches its view positions.
   */
  public void destroy()
  {
      // Destroying twice only prints a message and returns.
      if (destroyed())
      {
          oracle.ide.util.Assert.println("Destroying already destroyed position info.");
          return;
      }
      this.unlink();
      _mDomPosition = null;
      // View positions are detached so they stop tracking edits once this object is gone.
      for (int i = 0; i < _mViewPositions.length; i++)
      {
          _mViewPositions[i].detach();
      }
      _mViewPositions = null;
      // Cleared last; destroyed() reports true once the manager is null.
      _mManager = null;
  }

  /**
   * Returns true when this PositionInfo has no PositionManager,
   * returns false otherwise.
   */
  public boolean destroyed()
  {
      if (_mManager == null)
      {
          return true;
      }
      return false;
  }

  /**
   * Does nothing.
   */
  private void link()
  {
  }

  /**
   * Does nothing.
   */
  private void unlink()
  {

  }

  /**
   * Returns the hash code of the related DOM node.
   * 
   * @return a hash code value for this PositionInfo object.
   */
  public int hashCode()
  {
      // Throws once destroyed, because the DOM position is null then.
      return getRelatedDomNode().hashCode();
  }

  /**
   * Compares the specified object with this PositionInfo for equality.
   * Returns true if both are destroyed, or if the specified object is a
   * PositionInfo whose DOM and view positions are the same.
   * Otherwise returns false.
   */
  public boolean equals(Object object)
  {
      
      if (object == null) return false;
      try
      {
          PositionInfo position = (PositionInfo)object;
          // Two destroyed objects are equal even though their fields are all null.
          if (position.destroyed() && destroyed())
          {
              return true;
          }
          // If only one side is destroyed, its fields are null and the two are not equal.
          if (position.destroyed() || destroyed())
          {
              return false;
          }
          if (position.isDomPositionOn() != this.isDomPositionOn())
          {
              return false;
          }
          if (!position._mDomPosition.equals(this._mDomPosition))
          {
              return false;
          }
          if (position._mViewPositions.length != this._mViewPositions.length)
          {
              return false;
          }
          // Positions are compared in order, so the same positions in another order are not equal.
          for (int i = 0; i < _mViewPositions.length; i++)
          {
              if (!position._mViewPositions[i].equals(this._mViewPositions[i]))
              {
                  return false;
              }
          }
          return true;
      }
      catch (ClassCastException cce)
      {
          return false;
      }
  }

  /**
   * Returns the string representation of this PositionInfo.
   */
  public String toString()
  {
      if (destroyed())
      {
          return "Destroyed";
      }
      // A position on an element shows the node name; a position between children shows the DOM
      // position itself.
      String sourcePos = isDomPositionOn()?getRelatedDomNode().getNodeName():this._mDomPosition.toString();
      if (_mViewPositions.length == 1)
      {
          return "document(" + sourcePos + 
              "), view(" + _mViewPositions[0] + ")";
      }
      String str = "document(" + sourcePos + 
              "), view[](";
      for (EditPosition pos : _mViewPositions)
      {
          str += "[" + pos + "] ";
      }
      str += ")...";
      return str;
  }


  /**
   * The DomPosition for this PositionInfo.
   */
  protected ExtendedDomPosition _mDomPosition;
  
  /**
   * The ViewPositions for this PositionInfo.
   */
  protected EditPosition[] _mViewPositions;
    
  /**
   * The PositionManager for this PositionInfo.
   */
  protected PositionManager _mManager;
  
  /**
   * Ref to the previous PositionInfo in the positions chain of
   * the same view.
   */
  PositionInfo _mPrev;
  
  /**
   * Ref to the next PositionInfo in the positions chain of
   * the same view.
   */
  PositionInfo _mNext;


}
