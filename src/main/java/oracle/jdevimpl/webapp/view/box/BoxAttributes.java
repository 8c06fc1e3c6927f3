/*
 * Holds a box's computed CSS values as package-visible fields next to the CSSValues they come
 * from, with BoxAttrHelper reading both. Every constructor ends in updatePaintingFlags, which
 * caches in a bit field whether border, background and outline need painting, and the needPaint
 * methods only test those cached bits. The flags are only as current as the last
 * updatePaintingFlags call, so it has to run again after any border, background or outline field
 * changes. Length fields start at INVALID, -31111, until set.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Color;
import java.awt.Font;

import oracle.jdevimpl.webapp.model.css.ActiveProperties;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;

public class BoxAttributes 
{
  protected CSSValues _mCSSValues;
  //
  // parent content sizes
  //
  int _mContainingBlockWidth  = BoxAttributesConstants.INVALID;
  int _mContainingBlockHeight = BoxAttributesConstants.INVALID;
  int _mViewportHeight = BoxAttributesConstants.INVALID;

  /**
   * Shares the source's CSSValues reference and always yields a plain BoxAttributes with the
   * common type code, even when given a BlockBoxAttributes, so block-only fields are not carried
   * over.
   */
  public static BoxAttributes copy(BoxAttributes attr) 
  {
    return new BoxAttributes(attr._mCSSValues);
  }

  public BoxAttributes(CSSValues cssValues) 
  {
    _mCSSValues = cssValues;

    // Runs after this class's field initialisers, so the getters see the INVALID defaults, but a
    // subclass's own field initialisers have not run yet.
    updatePaintingFlags();
  }

  public BoxAttributes(BoxAttributes parentAttr) 
  {
    // Wraps the parent's values in a new CSSValues and delegates to the constructor above, so the
    // painting flags are computed here too.
    this(new CSSValues(BoxAttrHelper.getCSSValues(parentAttr)));
  }

  public byte getType() 
  {
    return BoxAttributesConstants.COMMON_ATTR;
  }

  public ActiveProperties getUsedCssProperties() 
  {
    return ActiveProperties.getActiveProperties(_mCSSValues.getTargetCSSVersion());
  }

  // for quick painting: 1 = always set, 2 = border, 4 = background, 8 = outline
  short _mPaintingFlag = 0;

  public void updatePaintingFlags() 
  {
    // Cleared first so that a bit from an earlier call does not survive after the property it
    // stood for changes.
    _mPaintingFlag = 0;
    // && binds tighter than ||, so each side counts only when its width is non-zero and its style
    // is not hidden; for example, top width 0 with bottom width 1 and a bottom style that is not
    // hidden still sets bit 2.
    if (BoxAttrHelper.getBorderTopWidth(this)    != 0 && BoxAttrHelper.getBorderTopStyle(this)    != KeywordConstants.V_HIDDEN ||
        BoxAttrHelper.getBorderBottomWidth(this) != 0 && BoxAttrHelper.getBorderBottomStyle(this) != KeywordConstants.V_HIDDEN ||
        BoxAttrHelper.getBorderLeftWidth(this)   != 0 && BoxAttrHelper.getBorderLeftStyle(this)   != KeywordConstants.V_HIDDEN ||
        BoxAttrHelper.getBorderRightWidth(this)  != 0 && BoxAttrHelper.getBorderRightStyle(this)  != KeywordConstants.V_HIDDEN) 
    {
      _mPaintingFlag |= 2;
    }

    // != on Color compares references, so only the TRANSPARENT constant itself counts as no
    // colour; an image name or an image object alone also sets bit 4.
    if (BoxAttrHelper.getBackgroundColor(this) != BoxAttributesConstants.TRANSPARENT ||
        BoxAttrHelper.getBackgroundImage(this) != null || _mBackgroundImageObject != null)
    {
      _mPaintingFlag |= 4;
    }

    // A V_FULL style sets bit 8 on its own; otherwise the width must be non-zero, the colour not
    // the TRANSPARENT instance, and the style neither hidden nor none.
    if (BoxAttrHelper.getOutlineStyle(this) == KeywordConstants.V_FULL ||
        BoxAttrHelper.getOutlineWidth(this) != 0 && 
        BoxAttrHelper.getOutlineColor(this) != BoxAttributesConstants.TRANSPARENT &&
        BoxAttrHelper.getOutlineStyle(this) != KeywordConstants.V_HIDDEN &&
        BoxAttrHelper.getOutlineStyle(this) != KeywordConstants.V_NONE)
    {
      _mPaintingFlag |= 8;
    }

    // Bit 1 is set unconditionally, so after any call the flag is never 0.
    _mPaintingFlag |= 1;
  }

  public boolean needPaintBorder() {
    return (_mPaintingFlag & 2)!=0;
  }

  public boolean needPaintBackground() {
    return (_mPaintingFlag & 4)!=0;
  }

  public boolean needPaintOutline() {
    return (_mPaintingFlag & 8)!=0;
  }

  byte _mElementState = 0;
  short _mPosition;

  void setElementState(KeywordValue state) 
  {
    // Converts the keyword to its byte code through the element-state property of the active
    // property table, then stores it.
    setElementState(getUsedCssProperties().ELEMENT_STATE_PROPERTY.getByte(state));
  }

  void setElementState(byte state) {
    _mElementState = state;
  }

  byte getElementState() {
    return _mElementState;
  }

  /***************************************************/
  /* CSS Properties list */

  // width, height
  short _mWidth  = BoxAttributesConstants.INVALID;
  short _mHeight = BoxAttributesConstants.INVALID;
  // overflow
  boolean _mOverflowVisible;

  // color 
  Color _mColor; 
  // background-color bg
  Color _mBackgroundColor;
  // background-image bg
  String _mBackgroundImage;

  /**
   * A non-null object here sets the background painting bit even when no image name is set.
   */
  Object _mBackgroundImageObject;

  // backgroud-repeat bg
  byte _mBackgroundRepeat;
  // backgroud-position-x bg
  short _mBackgroundPositionX = BoxAttributesConstants.INVALID;
  short _mBackgroundPositionY = BoxAttributesConstants.INVALID;
  // border-top|right|bottom|left-color bdr
  Color _mBorderTopColor;
  Color _mBorderRightColor;
  Color _mBorderBottomColor;
  Color _mBorderLeftColor;
  // border-top|right|bottom|left-style bdr
  short _mBorderTopStyle;
  short _mBorderRightStyle;
  short _mBorderBottomStyle;
  short _mBorderLeftStyle;

  short _mBorderTopWidth    = BoxAttributesConstants.INVALID;
  short _mBorderRightWidth  = BoxAttributesConstants.INVALID;
  short _mBorderBottomWidth = BoxAttributesConstants.INVALID;
  short _mBorderLeftWidth   = BoxAttributesConstants.INVALID;

  byte _mPositionPctFlags = 0; // b0: top, b1: bottom, b2: left, b3: right

  short _mTop    = BoxAttributesConstants.INVALID;
  short _mBottom = BoxAttributesConstants.INVALID;
  short _mLeft   = BoxAttributesConstants.INVALID;
  short _mRight  = BoxAttributesConstants.INVALID;

  short _mZIndex = BoxAttributesConstants.INVALID; // no having z-index (-31111) or not (0)
  short _mZLevel = 0; // indicate current level relative to parent's level

  Font  _mFont;

  short _mLineHeight = BoxAttributesConstants.INVALID;

  byte  _mListStylePosition;
  short _mListStyleType; 

  short _mVisibility;

  short _mMarkerOffset = BoxAttributesConstants.INVALID;

  byte _mMinMaxPctFlag = 0;       // b0: max-height, b1: max-width, b2: min-height, b3: min-width
  short _mMaxHeight = BoxAttributesConstants.INVALID;
  short _mMaxWidth  = BoxAttributesConstants.INVALID;
  short _mMinHeight = BoxAttributesConstants.INVALID;
  short _mMinWidth  = BoxAttributesConstants.INVALID;

  // outline-color otl
  boolean _mOutlineColorGet = false;
  Color   _mOutlineColor;
  // outline-inverted, should be calculated by outline-color
  // outline-style otl
  boolean _mOutlineInverted;
  short   _mOutlineStyle;
  short   _mOutlineWidth = BoxAttributesConstants.INVALID;

  byte _mMarginPadingPctFlag = 0; // b0: margin-bottom b1: left b2: right b3: top
                                  // b4: padding-top b5: bottom b6: left b7: right
  short _mMarginBottom = BoxAttributesConstants.INVALID; 
  short _mMarginLeft   = BoxAttributesConstants.INVALID;
  short _mMarginRight  = BoxAttributesConstants.INVALID;          
  short _mMarginTop    = BoxAttributesConstants.INVALID;

  short _mPaddingTop    = BoxAttributesConstants.INVALID; 
  short _mPaddingBottom = BoxAttributesConstants.INVALID; 
  short _mPaddingLeft   = BoxAttributesConstants.INVALID; 
  short _mPaddingRight  = BoxAttributesConstants.INVALID; 

  byte  _mVerticalAlign;
  short _mVerticalAlignValue = BoxAttributesConstants.INVALID;

  byte _mWhiteSpace;

  byte _mFloat;

  byte _mTextDecoration;

  short _mTableLayout;
  
  //Used for box-sizing
  KeywordValue _mBoxSizing;

  //---------------------------------------------------
}
