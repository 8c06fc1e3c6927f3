/*
 * Turns the CSS values attached to each box into layout and painting quantities, and caches them
 * on the box's BoxAttributes so that repeated layout and paint passes skip the CSS model. Each
 * getter checks its cache field and fills it only when it is unresolved. Filling means reading the
 * property from attr._mCSSValues, converting lengths through _mGetLength and toShort, and storing
 * keywords as a small index that the matching Property maps back on later calls. Percentages are
 * kept as promille with a flag bit, and are only turned into pixels when a getter runs after
 * setContainingBlockSize has supplied the block and viewport sizes. Width and height are adjusted
 * for box-sizing by subtracting padding, border and margin, which are read through the same
 * getters. After a style change, setCSSValues or invalidate must run before the getters, or they
 * keep returning the old cached values.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Image;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ImageIcon;

import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.Fonts;
import oracle.jdevimpl.webapp.model.css.Property;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.view.DisplayManager;

/**
 * Static helpers that resolve CSS values into cached, rounded short lengths and keywords on
 * BoxAttributes. Cached fields use INVALID for "not yet calculated" and 0 for an unresolved keyword
 * index; lengths may also come back as AUTO or as PCT_VALUE for a percentage whose containing
 * block size is still unknown.
 */
public class BoxAttrHelper {
  /**
   * Maps the three border width keywords to pixel widths for getBorderWidth, which serves both
   * border and outline widths. A capacity of 3 with load factor 1 holds these entries without a
   * resize.
   */
  private static final HashMap<KeywordValue, Short> _mBorderWidths =
    new HashMap<KeywordValue, Short>(3, 1);

  /**
   * Divisor used when a percentage held as promille is resolved against a size: 25% is held as
   * 250, and against 400 pixels gives 400 * 250 / 1000 = 100.
   */
  private static final float PERCENTAGE_FACTOR = 1000;
  /**
   * Multiplier that turns a CSS percentage into promille in _mGetLength: 12.5% becomes 125, so one
   * decimal digit survives rounding to a short.
   */
  private static final float PERCENTAGE_RFACTOR = 10;
  /**
   * Property names whose change affects box layout; containsLayoutProperty tests a set of changed
   * names against it.
   */
  private static final Set LAYOUT_PROPERTIES;
  /**
   * Font and text property names tested by containsTextLayoutProperty, kept apart from the box
   * layout names.
   */
  private static final Set TEXT_LAYOUT_PROPERTIES;
  /**
   * Marker offset used by getMarkerOffset when marker-offset is missing or auto.
   */
  private static final short AUTO_MARKER_OFFSET = 0;

  static {
    // Only these three keywords are mapped; any other keyword falls through to 0 in
    // getBorderWidth.
    _mBorderWidths.put(KeywordConstants.V_THIN, (short)2);
    _mBorderWidths.put(KeywordConstants.V_MEDIUM, (short)4);
    _mBorderWidths.put(KeywordConstants.V_THICK, (short)6);

    // Both name sets are filled only in this static block and are only read afterwards, by the two
    // contains methods.
    LAYOUT_PROPERTIES = new HashSet();

    LAYOUT_PROPERTIES.add("border-top-width");
    LAYOUT_PROPERTIES.add("border-bottom-width");
    LAYOUT_PROPERTIES.add("border-left-width");
    LAYOUT_PROPERTIES.add("border-right-width");
    LAYOUT_PROPERTIES.add("border-spacing");
    LAYOUT_PROPERTIES.add("padding-top");
    LAYOUT_PROPERTIES.add("padding-bottom");
    LAYOUT_PROPERTIES.add("padding-left");
    LAYOUT_PROPERTIES.add("padding-right");
    LAYOUT_PROPERTIES.add("margin-top");
    LAYOUT_PROPERTIES.add("margin-bottom");
    LAYOUT_PROPERTIES.add("margin-left");
    LAYOUT_PROPERTIES.add("margin-right");

    LAYOUT_PROPERTIES.add("width");
    LAYOUT_PROPERTIES.add("min-width");
    LAYOUT_PROPERTIES.add("max-width");
    LAYOUT_PROPERTIES.add("height");
    LAYOUT_PROPERTIES.add("min-height");
    LAYOUT_PROPERTIES.add("max-height");

    LAYOUT_PROPERTIES.add("top");
    LAYOUT_PROPERTIES.add("bottom");
    LAYOUT_PROPERTIES.add("left");
    LAYOUT_PROPERTIES.add("right");
    LAYOUT_PROPERTIES.add("z-index");
    LAYOUT_PROPERTIES.add("position");

    LAYOUT_PROPERTIES.add("list-style-position");
    LAYOUT_PROPERTIES.add("list-style-image");
    LAYOUT_PROPERTIES.add("list-style-type");
    LAYOUT_PROPERTIES.add("list-type");
    LAYOUT_PROPERTIES.add("marker-offset");

    LAYOUT_PROPERTIES.add("block-align");
    LAYOUT_PROPERTIES.add("vertical-align");
    LAYOUT_PROPERTIES.add("clear");
    LAYOUT_PROPERTIES.add("float");

    LAYOUT_PROPERTIES.add("element-state");
    LAYOUT_PROPERTIES.add("empty-cells");
    LAYOUT_PROPERTIES.add("table-layout");
    LAYOUT_PROPERTIES.add("text-align");
    LAYOUT_PROPERTIES.add("text-indent");
    LAYOUT_PROPERTIES.add("box-sizing");

    TEXT_LAYOUT_PROPERTIES = new HashSet();
    TEXT_LAYOUT_PROPERTIES.add("font-family");
    TEXT_LAYOUT_PROPERTIES.add("font-size");
    TEXT_LAYOUT_PROPERTIES.add("font-style");
    TEXT_LAYOUT_PROPERTIES.add("font-weight");
    TEXT_LAYOUT_PROPERTIES.add("line-height");
    TEXT_LAYOUT_PROPERTIES.add("text-transform");
    TEXT_LAYOUT_PROPERTIES.add("white-space");
    TEXT_LAYOUT_PROPERTIES.add("word-spacing");
  }

  /**
   * Returns the pixel width for a border width keyword. A null keyword, or any keyword outside the
   * map, gives 0, so it draws no border instead of failing.
   */
  public static short getBorderWidth(KeywordValue key) {
    if(key == null) {
      return 0;
    }
    Short i = (Short)_mBorderWidths.get(key);

    if(i == null) {
      return 0;
    }
    return i.shortValue();
  }

  /**
   * Overwrites all four padding caches with one value, so the CSS lookup is skipped until the next
   * full invalidate. The percentage bits in _mMarginPadingPctFlag are not touched: a side already
   * flagged as a percentage has this value scaled as promille by its getter.
   */
  public static void setPaddings(BoxAttributes boxAttr, short value) {
    boxAttr._mPaddingRight = value;
    boxAttr._mPaddingLeft = value;
    boxAttr._mPaddingTop = value;
    boxAttr._mPaddingBottom = value;
  }

  /**
   * Overwrites all four margin caches, under the same rule as setPaddings. The min-margin floors
   * are not applied to the given value.
   */
  public static void setMargins(BoxAttributes boxAttr, short value) {
    boxAttr._mMarginRight = value;
    boxAttr._mMarginLeft = value;
    boxAttr._mMarginTop = value;
    boxAttr._mMarginBottom = value;
  }

  /**
   * Pre-fills the width cache, so getWidth returns this value directly. Passing INVALID brings
   * back the CSS lookup on the next call.
   */
  public static void setWidth(BoxAttributes boxAttr, short value) {
    boxAttr._mWidth = value;
  }

  public static void setHeight(BoxAttributes boxAttr, short value) {
    boxAttr._mHeight = value;
  }

  /**
   * Replaces the style source, then clears every cached attribute, layout ones included, and marks
   * the box dirty, so the next getters read from the new values.
   */
  public static void setCSSValues(Box box, CSSValues cssValues) {
    BoxAttributes attr = box.getBoxAttributes();
    attr._mCSSValues = cssValues;
    invalidate(box, attr, false);
  }

  public static CSSValues getCSSValues(BoxAttributes attr) {
    return attr._mCSSValues;
  }

  /**
   * Clears the caches of this box, then recurses depth first into each child through firstChild
   * and nextBox, so the whole subtree sees a style change. With onlyRender true, only painting
   * caches are cleared and no box is marked dirty.
   */
  public static void invalidateDescendantAttributes(Box box, boolean onlyRender) {
    invalidate(box, box.getBoxAttributes(), onlyRender);
    for(Box child = box.firstChild(); child != null; child = child.nextBox()) {
      invalidateDescendantAttributes(child, onlyRender);
    }
  }

  /**
   * Reads display directly on each call. There is no cache field for it, so it reflects the
   * current CSS values even without an invalidate.
   */
  public static OCSSValue getDisplayType(BoxAttributes attr) {
    return attr._mCSSValues.getCSSProperty("display");
  }

  /**
   * A zero index means not yet resolved. The first call looks the keyword up, stores its short
   * index and returns the keyword itself; later calls map the index back through
   * POSITION_PROPERTY. If the lookup yields index 0, the next call simply repeats the lookup.
   */
  public static KeywordValue getPosition(BoxAttributes attr) {
    if(attr._mPosition == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                                        POSITION_PROPERTY);
      attr._mPosition = attr.getUsedCssProperties().POSITION_PROPERTY.getShort(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().POSITION_PROPERTY.getKeywordValue(attr._mPosition);
    }
  }

  /**
   * Compares by identity with the shared keyword constant, as every keyword test in this class
   * does.
   */
  public static boolean isRelativePosition(BoxAttributes attr) {
    return getPosition(attr) == KeywordConstants.V_RELATIVE;
  }

  /**
   * Stores the width against which percentage widths, left and right offsets, margins, paddings,
   * max and min widths and text indent are resolved.
   */
  public static void setContainingBlockWidth(BoxAttributes attr, int w, int viewportW) {
    attr._mContainingBlockWidth = w;
  }

  /**
   * Stores both the containing block height and the viewport height. _getHeight compares the two
   * to choose margin-box sizing, and uses the viewport height for -jdev-viewport-pct-height.
   */
  public static void setContainingBlockHeight(BoxAttributes attr, int h, int viewportH) {
    attr._mContainingBlockHeight = h;
    attr._mViewportHeight = viewportH;
  }

  /**
   * Takes the viewport size from the DisplayManager's view dimension. Percentage getters need this
   * call first; until then they return their unresolved marker.
   */
  public static void setContainingBlockSize(BoxAttributes attr, int w, int h, 
                                            DisplayManager viewport) {
    Dimension dim = viewport.getViewDimension();
    setContainingBlockWidth(attr, w, dim.width);
    setContainingBlockHeight(attr, h, dim.height);
  }

  /**
   * Marks the containing block and viewport sizes as unknown, so percentage lookups return
   * PCT_VALUE, or NONE for max height, until setContainingBlockSize is called again.
   */
  public static void resetParentSize(BoxAttributes attr) {
    attr._mContainingBlockWidth = BoxAttributesConstants.INVALID;
    attr._mContainingBlockHeight = BoxAttributesConstants.INVALID;
    attr._mViewportHeight = BoxAttributesConstants.INVALID;
  }

  /**
   * Clears the painting caches always, and the layout caches unless onlyRender is true. Each field
   * is reset to the value its getter treats as unresolved: null for colors, fonts and strings, 0
   * for keyword indexes and flag bits, INVALID for lengths.
   */
  public static void invalidate(Box box, BoxAttributes attr, boolean onlyRender) {
    attr._mColor = null;
    // The forced overflow flag from setOverflowVisible does not survive an invalidate.
    attr._mOverflowVisible = false;
    attr._mBackgroundColor = null;
    attr._mBackgroundImage = null;
    attr._mBackgroundImageObject = null;
    attr._mBackgroundRepeat = 0;
    attr._mBorderTopColor = null;
    attr._mBorderRightColor = null;
    attr._mBorderBottomColor = null;
    attr._mBorderLeftColor = null;
    attr._mBorderTopStyle = 0;
    attr._mBorderRightStyle = 0;
    attr._mBorderBottomStyle = 0;
    attr._mBorderLeftStyle = 0;
    // Clearing the fetched marker makes getOutlineColor read outline-color again, including the
    // invert case, which leaves _mOutlineColor null.
    attr._mOutlineColorGet = false;
    attr._mOutlineColor = null;
    attr._mOutlineStyle = 0;
    attr._mOutlineWidth = BoxAttributesConstants.INVALID;
    attr._mTextDecoration = 0;
    attr._mZLevel = 0;
    attr._mBoxSizing = null;
    // Only a layout invalidate marks the box dirty; render-only calls leave its dirty state as it
    // was.
    if(!onlyRender) {
      box.setDirty(true);
      attr._mWidth = BoxAttributesConstants.INVALID;
      attr._mHeight = BoxAttributesConstants.INVALID;
      attr._mBorderTopWidth = BoxAttributesConstants.INVALID;
      attr._mBorderRightWidth = BoxAttributesConstants.INVALID;
      attr._mBorderBottomWidth = BoxAttributesConstants.INVALID;
      attr._mBorderLeftWidth = BoxAttributesConstants.INVALID;
      attr._mElementState = 0;
      // Each percentage flag byte is cleared together with its lengths. A stale flag bit next to a
      // freshly computed fixed length would make the getter scale that length as promille.
      attr._mPositionPctFlags = 0;
      attr._mTop = BoxAttributesConstants.INVALID;
      attr._mBottom = BoxAttributesConstants.INVALID;
      attr._mLeft = BoxAttributesConstants.INVALID;
      attr._mRight = BoxAttributesConstants.INVALID;
      attr._mZIndex = BoxAttributesConstants.INVALID;
      attr._mFont = null;
      attr._mLineHeight = BoxAttributesConstants.INVALID;
      attr._mListStylePosition = 0;
      attr._mListStyleType = 0;
      attr._mMarginPadingPctFlag = 0;
      attr._mMarginBottom = BoxAttributesConstants.INVALID;
      attr._mMarginLeft = BoxAttributesConstants.INVALID;
      attr._mMarginRight = BoxAttributesConstants.INVALID;
      attr._mMarginTop = BoxAttributesConstants.INVALID;
      attr._mPaddingTop = BoxAttributesConstants.INVALID;
      attr._mPaddingBottom = BoxAttributesConstants.INVALID;
      attr._mPaddingLeft = BoxAttributesConstants.INVALID;
      attr._mPaddingRight = BoxAttributesConstants.INVALID;
      attr._mMinMaxPctFlag = 0;
      attr._mMaxHeight = BoxAttributesConstants.INVALID;
      attr._mMaxWidth = BoxAttributesConstants.INVALID;
      attr._mMinHeight = BoxAttributesConstants.INVALID;
      attr._mMinWidth = BoxAttributesConstants.INVALID;
      attr._mMarkerOffset = BoxAttributesConstants.INVALID;
      attr._mVerticalAlign = 0;
      attr._mVerticalAlignValue = BoxAttributesConstants.INVALID;
      attr._mWhiteSpace = 0;
      attr._mFloat = 0;
    }
    // Only BlockBoxAttributes carry background position, border spacing, text indent, text align
    // and clear.
    if(attr.getType() == BoxAttributesConstants.BLOCK_ATTR) {
      BlockBoxAttributes boxAttr = (BlockBoxAttributes)attr;
      boxAttr._mBackgroundPositionX = BoxAttributesConstants.INVALID;
      boxAttr._mBackgroundPositionY = BoxAttributesConstants.INVALID;
      if(!onlyRender) {
        boxAttr._mHBorderSpacing = BoxAttributesConstants.INVALID;
        boxAttr._mVBorderSpacing = BoxAttributesConstants.INVALID;
        boxAttr._mTextIndent = BoxAttributesConstants.INVALID;
        boxAttr._mTextAlign = 0;
        boxAttr._mTextAlignString = null;
        boxAttr._mClear = 0;
      }
    }
    // Runs after every field is reset, so whatever it derives sees the cleared state.
    attr.updatePaintingFlags();
  }

  /**
   * Copies the argument before retainAll, so the caller's set is left unchanged. Returns true when
   * at least one name is also in LAYOUT_PROPERTIES; an empty argument gives false.
   */
  public static boolean containsLayoutProperty(Set set) {
    Set tmp = new HashSet(set);

    tmp.retainAll(LAYOUT_PROPERTIES);
    return !tmp.isEmpty();
  }

  /**
   * Same intersection test as containsLayoutProperty, against the font and text names.
   */
  public static boolean containsTextLayoutProperty(Set set) {
    Set tmp = new HashSet(set);

    tmp.retainAll(TEXT_LAYOUT_PROPERTIES);
    return !tmp.isEmpty();
  }

  /**
   * Caches element-state as a byte index. The first call returns the looked-up keyword, and later
   * calls map the index back through ELEMENT_STATE_PROPERTY.
   */
  public static KeywordValue getElementState(BoxAttributes attr) {
    if(attr._mElementState == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty("element-state");
      attr._mElementState =
          attr.getUsedCssProperties().ELEMENT_STATE_PROPERTY.getByte(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().ELEMENT_STATE_PROPERTY.getKeywordValue(attr._mElementState);
    }
  }

  /**
   * Resolves only the CSS width, without caching a length. A fixed length comes back as given,
   * with no box-sizing adjustment. A percentage of a known containing block goes through _getWidth
   * and is adjusted: 50% against 300 is 500 promille, and 300 * 500 / 1000 = 150 before box
   * sizing.
   */
  public static short getJustWidth(BoxAttributes attr) {
    short width = 0;
    OCSSValue value = attr._mCSSValues.getCSSProperty("width");

    if(value == KeywordConstants.V_AUTO) {
      // If width is set to 'auto', then set width to a flag value:
      attr._mWidth = BoxAttributesConstants.AUTO;
    } else {
      Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
      if(w.promile) {
        if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
          return _getWidth(toShort(attr._mContainingBlockWidth * w.fValue / PERCENTAGE_FACTOR),
                           attr);
        } else {
          return BoxAttributesConstants.PCT_VALUE;
        }
      }
      width = w.value;
    }
    return width;
  }

  /**
   * Returns the box-sized fixed width without consulting any cache; any percentage yields PCT_VALUE
   * regardless of the containing block.
   */
  public static short getRawWidth(BoxAttributes attr) {
    OCSSValue value = attr._mCSSValues.getCSSProperty("width");

    if(value == KeywordConstants.V_AUTO) {
      // If width is set to 'auto', then return a flag value:
      return BoxAttributesConstants.AUTO;
    } else {
      Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
      if(w.promile) {
        return BoxAttributesConstants.PCT_VALUE;
      }
      // Unlike getJustWidth, this adjusts the fixed length for box-sizing.
      return _getWidth(w.value, attr);
    }
  }

  /**
   * Passes content-box, so a freshly computed length is returned unadjusted. The box sizing
   * argument only matters while _mWidth is unresolved; a filled cache is returned as it is.
   */
  public static short getContentWidth(BoxAttributes attr) {
    return _getWidth(attr, KeywordConstants.V_CONTENT_BOX);
  }

  /**
   * A null box sizing lets the setBoxSizing override, or else the box-sizing property, decide the
   * adjustment.
   */
  public static short getWidth(BoxAttributes attr) {
    // consults the cache attr._mWidth
    return _getWidth(attr, null);
  }

  /**
   * Same caching rule as _getHeight: percentage widths bypass _mWidth and are recomputed against
   * the current containing block width, or PCT_VALUE while that width is unknown.
   */
  private static short _getWidth(BoxAttributes attr, OCSSValue boxSizing) {
    // Fixed and auto widths are cached. Percentages return before the cache is written, so a later
    // containing block change is picked up without an invalidate.
    if(attr._mWidth == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("width");

      if(value == KeywordConstants.V_AUTO) {
        // If width is set to 'auto', then set width to a flag value:
        attr._mWidth = BoxAttributesConstants.AUTO;
      } else {
        // A missing width value yields a zero Length from _mGetLength, so it behaves as 0 after
        // box sizing.
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        if(w.promile) {
          if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
            // Example: a containing block of 800 and width 25% (250 promille) give 800 * 250 /
            // 1000 = 200 before box sizing.
            return _getWidth(toShort(attr._mContainingBlockWidth * w.fValue /
                                     PERCENTAGE_FACTOR), attr, boxSizing);
          } else {
            return BoxAttributesConstants.PCT_VALUE;
          }
        }
        attr._mWidth = _getWidth(w.value, attr, boxSizing);
      }
    }
    return attr._mWidth;
  }

  /**
   * Returns the raw float of a non-auto primitive value rounded to a short, e.g. 33.6 gives 34,
   * with no promille scaling; auto or a non-primitive value gives NONE.
   */
  public static short getPercentageValue(BoxAttributes attr, String cssAttributeName) {
    OCSSValue value = attr._mCSSValues.getCSSProperty(cssAttributeName);

    if((value == KeywordConstants.V_AUTO) ||
       (value.getCssValueType() != OCSSValue.CSS_PRIMITIVE_VALUE)) {
      return BoxAttributesConstants.NONE;
    }
    return toShort(((OCSSPrimitiveValue)value).getFloatValue());
  }

  /**
   * Height counterpart of getContentWidth: content-box applies only while _mHeight is unresolved.
   */
  public static short getContentHeight(BoxAttributes attr) {
    return _getHeight(attr, KeywordConstants.V_CONTENT_BOX);
  }

  public static short getHeight(BoxAttributes attr) {
    return _getHeight(attr, null);
  }

  /**
   * Fixed and auto heights are cached in _mHeight; percentage heights are recomputed on every
   * call. The percentage path weighs two candidates: one relative to the containing block, and one
   * relative to the viewport when -jdev-viewport-pct-height is a percentage and the viewport
   * height is known. The larger wins.
   */
  private static short _getHeight(BoxAttributes attr, OCSSValue boxSizing) {
    if(attr._mHeight == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("height");

      if(value == KeywordConstants.V_AUTO) {
        // If height is set to 'auto', then set height to a flag value:
        attr._mHeight = BoxAttributesConstants.AUTO;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        // take care of percentage values
        if(w.promile) {
          // Short.MIN_VALUE means "no viewport-relative height". It also loses every
          // Math.max against a real height below.
          short viewportRelHeight = Short.MIN_VALUE;
          OCSSValue viewportRel =
              attr._mCSSValues.getCSSProperty("-jdev-viewport-pct-height");
          
          // The viewport candidate needs both the property and a known viewport height. A viewport
          // value that is not a percentage is ignored.
          if(viewportRel != null && 
             attr._mViewportHeight != BoxAttributesConstants.INVALID) {
            Length viewportW = _mGetLength(attr, (OCSSPrimitiveValue)viewportRel);
            if(viewportW.promile) {
              // Example: viewport 900 and a viewport percentage of 40% (400 promille) give 900 *
              // 400 / 1000 = 360, then box sizing is applied.
              viewportRelHeight =
                _getHeight(toShort(attr._mViewportHeight * viewportW.fValue /
                                   PERCENTAGE_FACTOR), attr, boxSizing);
            }
          }
          if(attr._mContainingBlockHeight != BoxAttributesConstants.INVALID) {
            // An auto containing block height cannot resolve a percentage. The result is the
            // viewport candidate if there is one, otherwise AUTO.
            if(attr._mContainingBlockHeight == BoxAttributesConstants.AUTO) {
              if(viewportRelHeight != Short.MIN_VALUE)
                return viewportRelHeight;
              else
                return BoxAttributesConstants.AUTO;
            }
            if(boxSizing == null &&
               attr._mContainingBlockHeight == attr._mViewportHeight) {
              // we assume that % height values with direct reference to the viewport
              // size are based on the margin box.
              boxSizing = KeywordConstants.V_MARGIN_BOX;
            }
            // Example: containing block 500 and height 60% (600 promille) give 300; with a
            // viewport candidate of 360, the max returns 360.
            short parentRelHeight =
              _getHeight(toShort(attr._mContainingBlockHeight * w.fValue /
                                 PERCENTAGE_FACTOR), attr, boxSizing);
            // Math.max promotes the shorts to int, so toShort narrows the result back and clamps
            // it to the short range.
            return toShort(Math.max(viewportRelHeight, parentRelHeight));
          } else if(viewportRelHeight != Short.MIN_VALUE)
            return viewportRelHeight;
          else
            return BoxAttributesConstants.PCT_VALUE;
        }
        // A fixed height is box-sized once and then cached.
        attr._mHeight = _getHeight(w.value, attr, boxSizing);
      }
    }
    return attr._mHeight;
  }

  /**
   * Reads opacity afresh on each call. Any value that is not a primitive, a missing one included,
   * means fully opaque, and values above 1 are clamped to 1.
   */
  public static float getOpacity(BoxAttributes attr) {
    OCSSValue value =
        attr._mCSSValues.getCSSProperty("opacity");

    if(!(value instanceof OCSSPrimitiveValue)) return 1f;
    OCSSPrimitiveValue opacity = (OCSSPrimitiveValue)value;
    float alpha =
        opacity.getFloatValue((short)1);
    if(alpha > 1f)
      alpha = 1f;
    else
      if(alpha < 0f)
        alpha = 1f;
    return alpha;
  }

  /**
   * Scales the existing alpha instead of replacing it: a color with alpha 0.8 and opacity 0.5 ends
   * with alpha 0.4. Opacity of exactly 1 returns the same Color instance.
   */
  public static Color applyOpacity(Color color, float opacity) {
    if(opacity != 1) {
      float[] rgba = color.getRGBComponents(null);
      color = new Color(rgba[0], rgba[1], rgba[2], rgba[3] * opacity);
    }
    return color;
  }

  /**
   * The color property already has opacity applied by _mGetColor. When it resolves to null, the
   * default COLOR is used with the same opacity. The result stays cached until an invalidate.
   */
  public static Color getColor(BoxAttributes attr) {
    if(attr._mColor == null) {
      attr._mColor = _mGetColor(attr, "color");
      if(attr._mColor == null) {
        float opacity = getOpacity(attr);
        attr._mColor = applyOpacity(BoxAttributesConstants.COLOR, opacity);
      }
    }
    return attr._mColor;
  }

  /**
   * Transparent comes back as the shared TRANSPARENT constant. A null result leaves the cache
   * null, so a missing background color is looked up again on each call.
   */
  public static Color getBackgroundColor(BoxAttributes attr) {
    if(attr._mBackgroundColor == null) {
      attr._mBackgroundColor =
          _mGetColor(attr, "background-color");
    }
    return attr._mBackgroundColor;
  }

  /**
   * Overrides the cached color until the next invalidate; null lets the next get read the CSS
   * value again.
   */
  public static void setBackgroundColor(BoxAttributes attr, Color color) {
    attr._mBackgroundColor = color;
  }

  /**
   * An empty string caches "no image" (CSS_CUSTOM, a keyword) so later calls return null without
   * another lookup.
   */
  public static String getBackgroundImage(BoxAttributes attr) {
    if(attr._mBackgroundImage == null) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("background-image");
      if(value.getCssValueType() == OCSSValue.CSS_CUSTOM) {
        attr._mBackgroundImage = ""; // caches "no image"
        return null;
      }
      // Any value that is not a keyword is read as a primitive holding the URL string.
      attr._mBackgroundImage =
          ((OCSSPrimitiveValue)value).getStringValue();
    } else {
      if("".equals(attr._mBackgroundImage)) {
        return null;
      }
    }
    return attr._mBackgroundImage;
  }

  /**
   * An empty string makes getBackgroundImage return null without a lookup; null forces a fresh CSS
   * lookup.
   */
  public static void setBackgroundImage(BoxAttributes attr, String image) {
    attr._mBackgroundImage = image;
  }


  /**
   * Returns the raw cache: an Image once decoded, an empty string once loading was tried and
   * failed, or null when nothing was tried. getBackgroundImageDirect interprets these three
   * states.
   */
  public static Object getBackgroundImageObject(BoxAttributes attr) {
    return attr._mBackgroundImageObject;
  }

  /**
   * A null attr is ignored instead of failing.
   */
  public static void setBackgroundImageObject(BoxAttributes attr, Object object) {
    if(attr == null) return;
    attr._mBackgroundImageObject = object;
  }

  /**
   * Loads the background image at most once per invalidate. A cached object short-circuits;
   * otherwise a ResourceProducer turns the URL from getBackgroundImage into bytes, and ImageIcon
   * decodes them. The producer attached to the CSS value is preferred, and only without it is one
   * requested by URL from the related document. Every failure after a URL is found caches an empty
   * string, so loading is not retried until invalidate clears the field.
   */
  public static Image getBackgroundImageDirect(Box b) {
    BoxAttributes attr = b.getBoxAttributes();

    if(attr._mBackgroundImageObject != null) {
      if(attr._mBackgroundImageObject instanceof Image)
        return (Image)attr._mBackgroundImageObject;
      else
        return null; // already tried to create image
    }
    // A null URL leaves the object cache empty. getBackgroundImage has already cached the no-image
    // state, so repeat calls stay cheap.
    String bgUrl = getBackgroundImage(attr);
    if(bgUrl != null) {
      ResourceProducer rp = null;
      OCSSPrimitiveValue bgValue =
          (OCSSPrimitiveValue)BoxAttrHelper.getCSSValues(b.getBoxAttributes()).
          getCSSProperty("background-image");

      if(bgValue != null && bgValue.getResourceProducer() != null)
        rp = bgValue.getResourceProducer();
      else {
        rp = BoxHelper.getRelatedContent(b).getDocument().
             getResourceProducer(bgUrl);
      }
      if(rp != null) {
        Image img = null;
        byte[] ba = rp.getResourceByteArray();

        if(ba != null) {
          // ImageIcon builds the Image from the raw bytes and waits for it to load.
          ImageIcon icon = new ImageIcon(ba);
          img = icon.getImage();
          attr._mBackgroundImageObject = img;
        } else {
          attr._mBackgroundImageObject = ""; // caches "no image"
        }
        return img;
      } else {
        attr._mBackgroundImageObject = ""; // caches "no image"
      }
    }
    return null;
  }

  /**
   * Caches the repeat keyword as a byte index and always returns through getKeywordValue, so the
   * first call and later calls give the same mapped value.
   */
  public static KeywordValue getBackgroundRepeat(BoxAttributes attr) {
    if(attr._mBackgroundRepeat == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty("background-repeat");
      attr._mBackgroundRepeat =
          attr.getUsedCssProperties().BG_REPEAT_PROPERTY.getByte(kv);
    }

    return attr.getUsedCssProperties().BG_REPEAT_PROPERTY.getKeywordValue(attr._mBackgroundRepeat);
  }

  /**
   * Resolves both coordinates of background-position in one pass and caches them; later calls only
   * do the arithmetic for the requested axis. A percentage is resolved as that share of the box
   * size minus half the image size. Example: 50% is cached as -500, and a box of 200 with an image
   * of 40 gives 500 * 200 / 1000 - 20 = 80.
   */
  public static int getBackgroundXPosition(BoxAttributes boxAttr, int boxWidth,
                                           int imgWidth) {
    if(boxAttr._mBackgroundPositionX == BoxAttributesConstants.INVALID) {
      // The list is read with the x item at index 0 and the y item at index 1.
      OCSSValueList pos =
          (OCSSValueList)boxAttr._mCSSValues.getCSSProperty("background-position");
      OCSSPrimitiveValue val = (OCSSPrimitiveValue)pos.
                               getProperty(0);
      Length w = _mGetLength(boxAttr, val);

      if(w.promile) {
        boxAttr._mBackgroundPositionX = toShort(-w.fValue); // negative marks a percentage
      } else
        boxAttr._mBackgroundPositionX = toShort(w.fValue);
      val = (OCSSPrimitiveValue)pos.getProperty(1);
      w = _mGetLength(boxAttr, val);
      if(w.promile) {
        boxAttr._mBackgroundPositionY = toShort(-w.fValue); // negative marks a percentage
      } else
        boxAttr._mBackgroundPositionY = toShort(w.fValue);
    }
    // percentages are resolved relative to the box size
    if(boxAttr._mBackgroundPositionX < 0) {
      return (int)(-boxAttr._mBackgroundPositionX * boxWidth / PERCENTAGE_FACTOR -
                   (float)imgWidth / 2);
    } else return boxAttr._mBackgroundPositionX;
  }

  /**
   * When y is unresolved, the x method is called only for its caching side effect. The sizes
   * passed to it affect just its discarded return value.
   */
  public static int getBackgroundYPosition(BoxAttributes boxAttr,
                                           int boxHeight, int imgHeight) {
    if(boxAttr._mBackgroundPositionY == BoxAttributesConstants.INVALID)
        getBackgroundXPosition(boxAttr, boxHeight, imgHeight); // also evaluates the y position

    if(boxAttr._mBackgroundPositionY < 0) {
      return (int)(-boxAttr._mBackgroundPositionY * boxHeight / PERCENTAGE_FACTOR -
                   (float)imgHeight / 2);
    } else return boxAttr._mBackgroundPositionY;
  }

  /**
   * Caches white-space as a byte index, with the same first-call and later-call behaviour as
   * getPosition.
   */
  public static KeywordValue getWhiteSpace(BoxAttributes attr) {
    if(attr._mWhiteSpace == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty("white-space");
      attr._mWhiteSpace =
          attr.getUsedCssProperties().WHITE_SPACE_PROPERTY.getByte(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().WHITE_SPACE_PROPERTY.getKeywordValue(attr._mWhiteSpace);
    }
  }

  /**
   * Looks the color up under the name held by BORDER_TOP_COLOR_PROPERTY, with opacity applied. A
   * null result is not remembered, so the lookup repeats; the other three sides follow the same
   * rule.
   */
  public static Color getBorderTopColor(BoxAttributes attr) {
    if(attr._mBorderTopColor == null) {
      attr._mBorderTopColor =
          _mGetColor(attr,
                     attr.getUsedCssProperties().BORDER_TOP_COLOR_PROPERTY.getName());
    }
    return attr._mBorderTopColor;
  }

  public static Color getBorderBottomColor(BoxAttributes attr) {
    if(attr._mBorderBottomColor == null) {
      attr._mBorderBottomColor =
          _mGetColor(attr,
                     attr.getUsedCssProperties().BORDER_BOTTOM_COLOR_PROPERTY.getName());
    }
    return attr._mBorderBottomColor;
  }

  public static Color getBorderLeftColor(BoxAttributes attr) {
    if(attr._mBorderLeftColor == null) {
      attr._mBorderLeftColor =
          _mGetColor(attr, 
                     attr.getUsedCssProperties().BORDER_LEFT_COLOR_PROPERTY.getName());
    }
    return attr._mBorderLeftColor;
  }

  public static Color getBorderRightColor(BoxAttributes attr) {
    if(attr._mBorderRightColor == null) {
      attr._mBorderRightColor =
          _mGetColor(attr, 
                     attr.getUsedCssProperties().BORDER_RIGHT_COLOR_PROPERTY.getName());
    }
    return attr._mBorderRightColor;
  }

  /**
   * Only block attributes carry border spacing; others give 0. The two-item border-spacing list is
   * read once and fills both caches, index 0 into horizontal and index 1 into vertical, which is
   * what getHBorderSpacing relies on.
   */
  public static short getVBorderSpacing(BoxAttributes attr) {
    if(attr.getType() != BoxAttributesConstants.BLOCK_ATTR) return 0;
    BlockBoxAttributes boxAttr = (BlockBoxAttributes)attr;
    if(boxAttr._mVBorderSpacing == BoxAttributesConstants.INVALID) {
      Length w;
      OCSSValueList values =
          (OCSSValueList)boxAttr._mCSSValues.
          getCSSProperty("border-spacing");
      w = _mGetLength(boxAttr,
                      (OCSSPrimitiveValue)values.getProperty(0));
      boxAttr._mHBorderSpacing = w.value;
      w = _mGetLength(attr,
                      (OCSSPrimitiveValue)values.getProperty(1));
      boxAttr._mVBorderSpacing = w.value;
    }
    return boxAttr._mVBorderSpacing;
  }

  /**
   * Returns 0 for attributes that are not block attributes, matching getVBorderSpacing.
   */
  public static short getHBorderSpacing(BoxAttributes attr) {
    if(attr.getType() != BoxAttributesConstants.BLOCK_ATTR) return 0;
    BlockBoxAttributes boxAttr = (BlockBoxAttributes)attr;
    if(boxAttr._mHBorderSpacing == BoxAttributesConstants.INVALID)
        getVBorderSpacing(boxAttr); // this also evaluates the horizontal border spacing
    return boxAttr._mHBorderSpacing;
  }

  /**
   * Caches the style as a short index: the first call returns the looked-up keyword, and later
   * calls map the index back. getBorderTopWidth reads this to force a zero width for a none style;
   * the other sides work the same way.
   */
  public static KeywordValue getBorderTopStyle(BoxAttributes attr) {
    if(attr._mBorderTopStyle == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                                        BORDER_TOP_STYLE_PROPERTY);
      attr._mBorderTopStyle =
          attr.getUsedCssProperties().BORDER_TOP_STYLE_PROPERTY.getShort(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().BORDER_TOP_STYLE_PROPERTY.getKeywordValue(attr._mBorderTopStyle);
    }
  }

  public static KeywordValue getBorderBottomStyle(BoxAttributes attr) {
    if(attr._mBorderBottomStyle == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                                        BORDER_BOTTOM_STYLE_PROPERTY);
      attr._mBorderBottomStyle =
          attr.getUsedCssProperties().BORDER_BOTTOM_STYLE_PROPERTY.getShort(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().BORDER_BOTTOM_STYLE_PROPERTY.getKeywordValue(attr._mBorderBottomStyle);
    }
  }

  public static KeywordValue getBorderLeftStyle(BoxAttributes attr) {
    if(attr._mBorderLeftStyle == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                                        BORDER_LEFT_STYLE_PROPERTY);
      attr._mBorderLeftStyle =
          attr.getUsedCssProperties().BORDER_LEFT_STYLE_PROPERTY.getShort(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().BORDER_LEFT_STYLE_PROPERTY.getKeywordValue(attr._mBorderLeftStyle);
    }
  }

  public static KeywordValue getBorderRightStyle(BoxAttributes attr) {
    if(attr._mBorderRightStyle == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                                        BORDER_RIGHT_STYLE_PROPERTY);
      attr._mBorderRightStyle =
          attr.getUsedCssProperties().BORDER_RIGHT_STYLE_PROPERTY.getShort(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().BORDER_RIGHT_STYLE_PROPERTY.getKeywordValue(attr._mBorderRightStyle);
    }
  }

  /**
   * Fills all four width caches directly, so the none-style check in the width getters is skipped
   * until the next layout invalidate.
   */
  public static void setBorderWidths(BoxAttributes boxAttr, short value) {
    boxAttr._mBorderRightWidth = value;
    boxAttr._mBorderLeftWidth = value;
    boxAttr._mBorderTopWidth = value;
    boxAttr._mBorderBottomWidth = value;
  }

  public static void setBorderTopWidth(BoxAttributes boxAttr, short value) {
    boxAttr._mBorderTopWidth = value;
  }

  /**
   * Asks getSpecifiedCSSProperty instead of the computed lookup the getters use, and reports only
   * whether it returned a value.
   */
  public static boolean isBorderTopWidthSpecified(BoxAttributes attr) {
    OCSSValue value =
      attr._mCSSValues.getSpecifiedCSSProperty("border-top-width");
    return value != null;    
  }


  /**
   * A "none" border style forces width 0 whatever the width property says. Keyword widths (CSS_CUSTOM)
   * map through getBorderWidth, giving 2, 4 and 6 for thin, medium and thick.
   */
  public static short getBorderTopWidth(BoxAttributes attr) {
    if(attr._mBorderTopWidth == BoxAttributesConstants.INVALID) {
      if(getBorderTopStyle(attr) == KeywordConstants.V_NONE) {
        attr._mBorderTopWidth = 0;
      } else {
        OCSSValue value =
            attr._mCSSValues.getCSSProperty("border-top-width");

        if(value.getCssValueType() == OCSSValue.CSS_CUSTOM) {
          attr._mBorderTopWidth = getBorderWidth((KeywordValue)value);
        } else {
          Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
          attr._mBorderTopWidth = w.value;
        }
      }
    }
    return attr._mBorderTopWidth;
  }

  public static void setBorderBottomWidth(BoxAttributes boxAttr, short value) {
    boxAttr._mBorderBottomWidth = value;
  }

  /**
   * Same rules as getBorderTopWidth, using the bottom style and bottom width.
   */
  public static short getBorderBottomWidth(BoxAttributes attr) {
    if(attr._mBorderBottomWidth == BoxAttributesConstants.INVALID) {
      if(getBorderBottomStyle(attr) == KeywordConstants.V_NONE) {
        attr._mBorderBottomWidth = 0;
      } else {
        OCSSValue value =
            attr._mCSSValues.getCSSProperty("border-bottom-width");

        if(value.getCssValueType() == OCSSValue.CSS_CUSTOM) {
          attr._mBorderBottomWidth = getBorderWidth((KeywordValue)value);
        } else {
          Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
          attr._mBorderBottomWidth = w.value;
        }
      }
    }
    return attr._mBorderBottomWidth;
  }

  public static void setBorderLeftWidth(BoxAttributes boxAttr, short value) {
    boxAttr._mBorderLeftWidth = value;
  }

  public static short getBorderLeftWidth(BoxAttributes attr) {
    if(attr._mBorderLeftWidth == BoxAttributesConstants.INVALID) {
      if(getBorderLeftStyle(attr) == KeywordConstants.V_NONE) {
        attr._mBorderLeftWidth = 0;
      } else {
        OCSSValue value =
            attr._mCSSValues.getCSSProperty("border-left-width");
        if(value.getCssValueType() == OCSSValue.CSS_CUSTOM) {
          attr._mBorderLeftWidth = getBorderWidth((KeywordValue)value);
        } else {
          Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
          attr._mBorderLeftWidth = w.value;
        }
      }
    }
    return attr._mBorderLeftWidth;
  }

  public static void setBorderRightWidth(BoxAttributes boxAttr, short value) {
    boxAttr._mBorderRightWidth = value;
  }

  public static short getBorderRightWidth(BoxAttributes attr) {
    if(attr._mBorderRightWidth == BoxAttributesConstants.INVALID) {
      if(getBorderRightStyle(attr) == KeywordConstants.V_NONE) {
        attr._mBorderRightWidth = 0;
      } else {
        OCSSValue value = attr._mCSSValues.
                          getCSSProperty("border-right-width");
        if(value.getCssValueType() == OCSSValue.CSS_CUSTOM) {
          attr._mBorderRightWidth = getBorderWidth((KeywordValue)value);
        } else {
          Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
          attr._mBorderRightWidth = w.value;
        }
      }
    }
    return attr._mBorderRightWidth;
  }

  /**
   * A percentage is stored as promille in _mTop, with bit 0x01 of _mPositionPctFlags set, and is
   * resolved against the containing block height on every call. Auto and fixed lengths come from
   * the cache. Example: 10% is 100 promille, and a block 450 high gives 450 * 100 / 1000 = 45.
   */
  public static short getTop(BoxAttributes attr) {
    if(attr._mTop == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("top");
      if(value == KeywordConstants.V_AUTO) {
        attr._mTop = BoxAttributesConstants.AUTO;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        if(w.promile) {
          attr._mTop = w.value;
          attr._mPositionPctFlags |= 0x01;
        } else {
          attr._mTop = _getTop(w.value, attr);
        }
      }
    }
    if(attr._mTop != BoxAttributesConstants.INVALID && (attr._mPositionPctFlags & 0x01) != 0) {
      if(attr._mContainingBlockHeight != BoxAttributesConstants.INVALID) {
        return _getTop(toShort((float)attr._mContainingBlockHeight * attr._mTop /
                               PERCENTAGE_FACTOR), attr);
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else return attr._mTop;
  }

  /**
   * Bit 0x02 marks a percentage bottom, which is also resolved against the containing block
   * height.
   */
  public static short getBottom(BoxAttributes attr) {
    if(attr._mBottom == BoxAttributesConstants.INVALID) {
      OCSSValue value = attr._mCSSValues.
                        getCSSProperty("bottom");
      if(value == KeywordConstants.V_AUTO) {
        attr._mBottom = BoxAttributesConstants.AUTO;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        if(w.promile) {
          attr._mPositionPctFlags |= 0x02;
          attr._mBottom = w.value;
        } else {
          attr._mBottom = _getBottom(w.value, attr);
        }
      }
    }
    if(attr._mBottom != BoxAttributesConstants.INVALID && (attr._mPositionPctFlags & 0x02) != 0) {
      if(attr._mContainingBlockHeight != BoxAttributesConstants.INVALID) {
        return _getBottom(toShort((float)attr._mContainingBlockHeight * attr._mBottom / 
                                  PERCENTAGE_FACTOR), attr);
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else return attr._mBottom;
  }

  /**
   * Bit 0x04 marks a percentage left. Horizontal offsets resolve against the containing block
   * width: 20% of 600 is 600 * 200 / 1000 = 120.
   */
  public static short getLeft(BoxAttributes attr) {
    if(attr._mLeft == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("left");
      if(value == KeywordConstants.V_AUTO) {
        attr._mLeft = BoxAttributesConstants.AUTO;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        if(w.promile) {
          attr._mPositionPctFlags |= 0x04;
          attr._mLeft = w.value;
        } else {
          attr._mLeft = _getLeft(w.value, attr);
        }
      }
    }
    if(attr._mLeft != BoxAttributesConstants.INVALID && (attr._mPositionPctFlags & 0x04) != 0) {
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
        return _getLeft(toShort((float)attr._mContainingBlockWidth * attr._mLeft / 
                                PERCENTAGE_FACTOR), attr);
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else return attr._mLeft;
  }

  /**
   * Bit 0x08 marks a percentage right, resolved against the containing block width.
   */
  public static short getRight(BoxAttributes attr) {
    if(attr._mRight == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("right");
      if(value == KeywordConstants.V_AUTO) {
        attr._mRight = BoxAttributesConstants.AUTO;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        if(w.promile) {
          attr._mPositionPctFlags |= 0x08;
          attr._mRight = w.value;
        } else {
          attr._mRight = _getRight(w.value, attr);
        }
      }
    }
    if(attr._mRight != BoxAttributesConstants.INVALID && (attr._mPositionPctFlags & 0x08) != 0) {
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
        return _getRight(toShort((float)attr._mContainingBlockWidth * attr._mRight /
                                 PERCENTAGE_FACTOR), attr);
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else return attr._mRight;
  }

  /**
   * An auto z-index takes the nearest value that is not auto up the CSSValues parent chain, or 0
   * when the chain ends. Example: a box with auto under a parent with 3 caches 3.
   */
  public static short getZIndex(BoxAttributes attr) {
    if(attr._mZIndex == BoxAttributesConstants.INVALID) {
      CSSValues cssValues = attr._mCSSValues;
      OCSSValue value =
          cssValues.getCSSProperty("z-index");

      while(value == KeywordConstants.V_AUTO) {
        cssValues = cssValues.getParentCSSValues();
        if(cssValues == null) {
          attr._mZIndex = 0;
          return attr._mZIndex;
        }
        value =
            cssValues.getCSSProperty("z-index");
      }
      // The first value that is not auto is cast to a primitive and its float is rounded through
      // toShort.
      attr._mZIndex = toShort(((OCSSPrimitiveValue)value).getFloatValue());
    }
    return attr._mZIndex;
  }

  /**
   * When "overflow" is a value list (CSS_VALUE_LIST), only "overflow-x" is consulted, so both the X and Y
   * checks read the same keyword.
   */
  public static KeywordValue getOverflow(BoxAttributes attr) {
    KeywordValue kv = null;
    OCSSValue value =
        attr._mCSSValues.getCSSProperty("overflow");
    if(value.getCssValueType() == OCSSValue.CSS_VALUE_LIST) {
      kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty("overflow-x");
    } else {
      kv = (KeywordValue)value;
    }
    return kv;
  }

  public static final boolean isOverflowXVisible(BoxAttributes attr) {
    return getOverflow(attr) == KeywordConstants.V_VISIBLE;
  }

  public static final boolean isOverflowYVisible(BoxAttributes attr) {
    return getOverflow(attr) == KeywordConstants.V_VISIBLE;
  }

  /**
   * The forced flag from setOverflowVisible wins; otherwise both axis checks must read visible.
   */
  public static boolean isOverflowVisible(BoxAttributes attr) {
    return (attr._mOverflowVisible ||
            isOverflowXVisible(attr) && isOverflowYVisible(attr));
  }

  public static void setOverflowVisible(BoxAttributes attr) {
    attr._mOverflowVisible = true;
  }

  public static short getZLevel(BoxAttributes attr) {
    return attr._mZLevel;
  }

  public static void setZLevel(BoxAttributes attr, short zLevel) {
    attr._mZLevel = zLevel;
  }

  /**
   * An explicit box sizing stored here takes precedence over the CSS property in _getBoxSizing,
   * until any invalidate clears it.
   */
  public static void setBoxSizing(BoxAttributes attr, KeywordValue boxSizing) {
    attr._mBoxSizing = boxSizing;
  }

  /**
   * Returns only the explicit override, or null when none was set; the CSS box-sizing value is not
   * consulted.
   */
  public static KeywordValue getBoxSizing(BoxAttributes attr) {
    return attr._mBoxSizing;
  }

  private static OCSSValue _getBoxSizing(BoxAttributes attr) {
    // An explicitly set box sizing takes precedence over the CSS value.
    OCSSValue boxSizing = getBoxSizing(attr);
    if(boxSizing == null)
      boxSizing =
          attr._mCSSValues.getCSSProperty("box-sizing");
    return boxSizing;
  }

  /**
   * Builds the font once, from the family, style and size that Fonts resolves against the same CSS
   * values. Em and ex lengths and line heights all depend on it, and it is cleared only by a
   * layout invalidate.
   */
  public static java.awt.Font getFont(BoxAttributes attr) {
    String name;
    int style;
    float size;

    if(attr._mFont == null) {
      name = Fonts.getFamily(attr._mCSSValues);
      style = Fonts.getStyle(attr._mCSSValues);
      size = Fonts.getInstance().getSize(attr._mCSSValues);
      attr._mFont = Fonts.getFont(name, style, size);
    }
    return attr._mFont;
  }

  /**
   * Integer size of the cached font; em lengths and line heights multiply by it.
   */
  public static int getFontSize(BoxAttributes attr) {
    return getFont(attr).getSize();
  }

  /**
   * Ascent plus descent from the font metrics, without leading.
   */
  public static int getFontHeight(BoxAttributes attr) {
    int ptHeight = getFontAscent(attr) + getFontDescent(attr);

    return ptHeight;
  }

  public static int getFontAscent(BoxAttributes attr) {
    FontMetrics fm = Fonts.getInstance().getFontMetrics(getFont(attr));
    return fm.getAscent();
  }

  public static int getFontDescent(BoxAttributes attr) {
    FontMetrics fm = Fonts.getInstance().getFontMetrics(getFont(attr));
    return fm.getDescent();
  }

  /**
   * Normal uses the size-to-height ratio from Fonts times the font size. A value not specified on
   * this element comes from the parent box, or the visual parent when there is no parent,
   * recursively, and is cached here. A plain number multiplies the font size, and a percentage is
   * divided by 100 first: with a 12 point font, 1.5 and 150% both give 18. Any other length goes
   * through _mGetLength.
   */
  public static short getLineHeight(Box box) {
    BoxAttributes attr = box.getBoxAttributes();
    if(attr._mLineHeight == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("line-height");
      if(value == KeywordConstants.V_NORMAL) {
        attr._mLineHeight =
            toShort(Fonts.getSizeHeightRatio() * getFontSize(attr));
      } else {
        boolean isSpecified =
          attr._mCSSValues.getSpecifiedCSSProperty("line-height") != null;
        // With no parent of either kind, the inherited value is resolved here as if it had been
        // specified.
        if(!isSpecified) {
          // an inherited line height is taken from the parent box
          Box parent = box.getParent() == null ?
            box.getVisualParent() : box.getParent();
          if(parent != null) {
            attr._mLineHeight = getLineHeight(parent);
            return attr._mLineHeight;
          }
        }
        OCSSPrimitiveValue primValue = (OCSSPrimitiveValue)value;
        if(primValue.getPrimitiveType() == OCSSPrimitiveValue.CSS_NUMBER) {
          attr._mLineHeight =
              toShort(primValue.getFloatValue() *
                      getFontSize(attr));
        } else if(primValue.getPrimitiveType() == OCSSPrimitiveValue.CSS_PERCENTAGE) {
          attr._mLineHeight =
              toShort((primValue.getFloatValue() * getFontSize(attr)) /
                      100.0F);
        } else {
          attr._mLineHeight = _mGetLength(attr, (OCSSPrimitiveValue)value).value;
        }
      }
    }
    return attr._mLineHeight;
  }

  /**
   * Caches list-style-position as a byte index, with the same first-call and later-call behaviour
   * as getPosition.
   */
  public static KeywordValue getListStylePosition(BoxAttributes attr) {
    if(attr._mListStylePosition == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty("list-style-position");
      attr._mListStylePosition =
          attr.getUsedCssProperties().LIST_STYLE_POSITION_PROPERTY.getByte(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().LIST_STYLE_POSITION_PROPERTY.getKeywordValue(attr._mListStylePosition);
    }
  }

  /**
   * Uses a short index, unlike the byte index used for list-style-position.
   */
  public static KeywordValue getListStyleType(BoxAttributes attr) {
    if(attr._mListStyleType == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                                        LIST_STYLE_TYPE_PROPERTY);
      attr._mListStyleType =
          attr.getUsedCssProperties().LIST_STYLE_TYPE_PROPERTY.getShort(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().LIST_STYLE_TYPE_PROPERTY.getKeywordValue(attr._mListStyleType);
    }
  }

  /**
   * Margins may carry a -jdev-min-bottom-margin floor. Auto becomes the floor when one exists, and
   * AUTO otherwise. A fixed length is raised to the floor and cached. A percentage is cached as
   * promille with bit 0x01 of _mMarginPadingPctFlag, and is resolved and then floored on every
   * call.
   */
  public static short getMarginBottom(BoxAttributes attr) {
    if(attr._mMarginBottom == BoxAttributesConstants.INVALID) {

      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-bottom-margin");
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("margin-bottom");

      if(value == KeywordConstants.V_AUTO) {
        if(minValue != null) {
          Length w = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          attr._mMarginBottom = w.value;
        } else
          attr._mMarginBottom = BoxAttributesConstants.AUTO;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        attr._mMarginBottom = w.value;
        if(w.promile) {
          attr._mMarginPadingPctFlag |= 0x01;
        } else if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          attr._mMarginBottom = toShort(Math.max(w.value, minW.value));
        }
      }
    }
    // Percentage margins resolve against the containing block width, even for the bottom side.
    // Example: 5% of 800 is 800 * 50 / 1000 = 40, and a floor of 60 returns 60.
    if(attr._mMarginBottom != BoxAttributesConstants.INVALID && (attr._mMarginPadingPctFlag & 0x01) != 0) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-bottom-margin");
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
        short marginBottom = // involves width !
            toShort((float)attr._mContainingBlockWidth *
                    attr._mMarginBottom / PERCENTAGE_FACTOR);
        if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          marginBottom = toShort(Math.max(marginBottom, minW.value));
        }
        return marginBottom;
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mMarginBottom;
  }

  /**
   * Overrides the cached left margin; like setMargins, it leaves the percentage bit as it is.
   */
  public static void setMarginLeft(BoxAttributes attr, short value) {
    attr._mMarginLeft = value;
  }

  /**
   * Same scheme as getMarginBottom, with -jdev-min-left-margin and bit 0x02.
   */
  public static short getMarginLeft(BoxAttributes attr) {
    if(attr._mMarginLeft == BoxAttributesConstants.INVALID) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-left-margin");
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("margin-left");

      if(value == KeywordConstants.V_AUTO) {
        if(minValue != null) {
          Length w = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          attr._mMarginLeft = w.value;
        } else
          attr._mMarginLeft = BoxAttributesConstants.AUTO;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        attr._mMarginLeft = w.value;
        if(w.promile) {
          attr._mMarginPadingPctFlag |= 0x02;
        } else if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          attr._mMarginLeft = toShort(Math.max(w.value, minW.value));
        }
      }
    }
    if(attr._mMarginLeft != BoxAttributesConstants.INVALID && (attr._mMarginPadingPctFlag & 0x02) != 0) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-left-margin");
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
        short marginLeft =
            toShort((float)attr._mContainingBlockWidth *
                    attr._mMarginLeft / PERCENTAGE_FACTOR);
        if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          marginLeft = toShort(Math.max(marginLeft, minW.value));
        }
        return marginLeft;
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mMarginLeft;
  }

  public static void setMarginRight(BoxAttributes attr, short value) {
    attr._mMarginRight = value;
  }

  /**
   * Same scheme as getMarginBottom, with -jdev-min-right-margin and bit 0x04.
   */
  public static short getMarginRight(BoxAttributes attr) {
    if(attr._mMarginRight == BoxAttributesConstants.INVALID) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-right-margin");
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("margin-right");

      if(value == KeywordConstants.V_AUTO) {
        if(minValue != null) {
          Length w = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          attr._mMarginRight = w.value;
        } else
          attr._mMarginRight = BoxAttributesConstants.AUTO;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        attr._mMarginRight = w.value;
        if(w.promile) {
          attr._mMarginPadingPctFlag |= 0x04;
        } else if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          attr._mMarginRight = toShort(Math.max(w.value, minW.value));
        }
      }
    }
    if(attr._mMarginRight != BoxAttributesConstants.INVALID && (attr._mMarginPadingPctFlag & 0x04) != 0) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-right-margin");
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
        short marginRight =
            toShort((float)attr._mContainingBlockWidth *
                    attr._mMarginRight / PERCENTAGE_FACTOR);
        if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          marginRight = toShort(Math.max(marginRight, minW.value));
        }
        return marginRight;
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mMarginRight;
  }

  /**
   * Same scheme as getMarginBottom, with -jdev-min-top-margin and bit 0x08; top percentages also
   * resolve against the width.
   */
  public static short getMarginTop(BoxAttributes attr) {
    if(attr._mMarginTop == BoxAttributesConstants.INVALID) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-top-margin");
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("margin-top");

      if(value == KeywordConstants.V_AUTO) {
        if(minValue != null) {
          Length w = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          attr._mMarginTop = w.value;
        } else
          attr._mMarginTop = BoxAttributesConstants.AUTO;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        attr._mMarginTop = w.value;
        if(w.promile) {
          attr._mMarginPadingPctFlag |= 0x08;
        } else if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          attr._mMarginTop = toShort(Math.max(w.value, minW.value));
        }
      }
    }
    if(attr._mMarginTop != BoxAttributesConstants.INVALID && (attr._mMarginPadingPctFlag & 0x08) != 0) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-top-margin");
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) { // involves width !
        short marginTop =
            toShort((float)attr._mContainingBlockWidth *
                    attr._mMarginTop / PERCENTAGE_FACTOR);
        if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          marginTop = toShort(Math.max(marginTop, minW.value));
        }
        return marginTop;
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mMarginTop;
  }

  /**
   * A missing value and auto both fall back to AUTO_MARKER_OFFSET. Any other value is read as a
   * length and cached, percentages included, without resolution.
   */
  public static short getMarkerOffset(BoxAttributes attr) {
    if(attr._mMarkerOffset == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("marker-offset");
      if(value == null) {
        attr._mMarkerOffset = AUTO_MARKER_OFFSET;
      } else if(value == KeywordConstants.V_AUTO) {
        attr._mMarkerOffset = AUTO_MARKER_OFFSET;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        attr._mMarkerOffset = w.value;
      }
    }
    return attr._mMarkerOffset;
  }

  /**
   * "none" leaves the cache at NONE, which is also what is returned, so callers see "no
   * maximum". Percentages of an auto-height or unknown parent likewise give NONE.
   */
  public static short getMaxHeight(BoxAttributes attr) {
    if(attr._mMaxHeight == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("max-height");
      if(value == KeywordConstants.V_NONE) {
        attr._mMaxHeight = BoxAttributesConstants.NONE;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        attr._mMaxHeight = w.value;
        if(w.promile) {
          attr._mMinMaxPctFlag |= 0x01;
        }
      }
    }
    if(attr._mMaxHeight != BoxAttributesConstants.NONE && (attr._mMinMaxPctFlag & 0x01) != 0) {
      if(attr._mContainingBlockHeight != BoxAttributesConstants.INVALID) {
        if(attr._mContainingBlockHeight == BoxAttributesConstants.AUTO) { // auto height parent
          return BoxAttributesConstants.NONE; // default behavior
        }
        // Example: 80% is 800 promille, and a block 400 high gives 400 * 800 / 1000 = 320.
        return toShort((float)attr._mContainingBlockHeight *
                       attr._mMaxHeight / PERCENTAGE_FACTOR);
      } else {
        return BoxAttributesConstants.NONE;
      }
    } else
      return attr._mMaxHeight;
  }

  /**
   * None caches NONE. A percentage is flagged with bit 0x02 of _mMinMaxPctFlag and resolved
   * against the containing block width on each call, or gives PCT_VALUE while that width is
   * unknown.
   */
  public static short getMaxWidth(BoxAttributes attr) {
    if(attr._mMaxWidth == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("max-width");
      if(value == KeywordConstants.V_NONE) {
        attr._mMaxWidth = BoxAttributesConstants.NONE;
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        attr._mMaxWidth = w.value;
        if(w.promile) {
          attr._mMinMaxPctFlag |= 0x02;
        }
      }
    }
    if(attr._mMaxWidth != BoxAttributesConstants.NONE && (attr._mMinMaxPctFlag & 0x02) != 0) {
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
        return toShort((float)attr._mContainingBlockWidth *
                       attr._mMaxWidth / PERCENTAGE_FACTOR);
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mMaxWidth;
  }

  /**
   * The percentage case returns NONE for an auto-height parent but PCT_VALUE for an unknown one,
   * unlike getMaxHeight.
   */
  public static short getMinHeight(BoxAttributes attr) {
    if(attr._mMinHeight == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("min-height");
      // There is no keyword check here, so the value is taken as a primitive length; bit 0x04
      // marks a percentage.
      Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);

      attr._mMinHeight = w.value;
      if(w.promile) {
        attr._mMinMaxPctFlag |= 0x04;
      }
    }
    if(attr._mMinHeight != BoxAttributesConstants.INVALID && (attr._mMinMaxPctFlag & 0x04) != 0) {
      if(attr._mContainingBlockHeight != BoxAttributesConstants.INVALID) {
        if(attr._mContainingBlockHeight == BoxAttributesConstants.AUTO) { // auto height parent
          return BoxAttributesConstants.NONE; // default behavior
        }
        return toShort((float)attr._mContainingBlockHeight *
                       attr._mMinHeight / PERCENTAGE_FACTOR);
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mMinHeight;
  }

  /**
   * Bit 0x08 marks a percentage minimum width, resolved against the containing block width: 10% of
   * 900 is 90.
   */
  public static short getMinWidth(BoxAttributes attr) {
    if(attr._mMinWidth == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("min-width");
      Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
      attr._mMinWidth = w.value;
      if(w.promile) {
        attr._mMinMaxPctFlag |= 0x08;
      }
    }
    if(attr._mMinWidth != BoxAttributesConstants.INVALID && (attr._mMinMaxPctFlag & 0x08) != 0) {
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
        return toShort((float)attr._mContainingBlockWidth *
                       attr._mMinWidth / PERCENTAGE_FACTOR);
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mMinWidth;
  }

  /**
   * Forces the one-time outline color lookup, so the inverted flag is set before it is read.
   */
  public static boolean isOutlineInverted(BoxAttributes attr) {
    if(!attr._mOutlineColorGet) getOutlineColor(attr);
    return attr._mOutlineInverted;
  }

  /**
   * _mOutlineColorGet makes the lookup run only once per invalidate, even when the result stays
   * null, as it does for invert. A value that is not invert is taken as a primitive color; opacity
   * is not applied here, unlike the other colors.
   */
  public static Color getOutlineColor(BoxAttributes attr) {
    if(attr._mOutlineColor == null &&
       !attr._mOutlineColorGet) {
      attr._mOutlineColorGet = true;
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("outline-color");

      if(value == KeywordConstants.V_INVERT) {
        attr._mOutlineInverted = true;
      } else {
        OCSSPrimitiveValue primValue = (OCSSPrimitiveValue)value;
        attr._mOutlineColor = primValue.getColorValue();
      }
    }
    return attr._mOutlineColor;
  }

  /**
   * A null color switches to inverted painting.
   */
  public static void setOutlineColor(BoxAttributes attr, Color color) {
    attr._mOutlineColor = color;
    if(color == null) {
      attr._mOutlineInverted = true;
    }
  }

  /**
   * Caches outline-style as a short index, with the same first-call and later-call behaviour as
   * getPosition.
   */
  public static KeywordValue getOutlineStyle(BoxAttributes attr) {
    if(attr._mOutlineStyle == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty("outline-style");
      attr._mOutlineStyle =
          attr.getUsedCssProperties().OUTLINE_STYLE_PROPERTY.getShort(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().OUTLINE_STYLE_PROPERTY.getKeywordValue(attr._mOutlineStyle);
    }
  }

  /**
   * Stores the index for the given keyword directly, replacing any cached style.
   */
  public static void setOutlineStyle(BoxAttributes attr, KeywordValue style) {
    attr._mOutlineStyle =
        attr.getUsedCssProperties().OUTLINE_STYLE_PROPERTY.getShort(style);
  }

  /**
   * A missing outline width gives 0, and keywords use the same thin, medium and thick table as
   * borders; other values are lengths. The outline style is not consulted here.
   */
  public static short getOutlineWidth(BoxAttributes attr) {
    if(attr._mOutlineWidth == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("outline-width");
      if(value == null) {
        attr._mOutlineWidth = 0;
      } else if(value.getCssValueType() == OCSSValue.CSS_CUSTOM) {
        attr._mOutlineWidth = getBorderWidth((KeywordValue)value);
      } else {
        Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
        attr._mOutlineWidth = w.value;
      }
    }
    return attr._mOutlineWidth;
  }

  public static void setOutlineWidth(BoxAttributes attr, short width) {
    attr._mOutlineWidth = width;
  }

  /**
   * Paddings cannot be negative: a negative length or percentage becomes a fixed 0, so -5px gives
   * 0. A fixed value is raised to -jdev-min-top-padding when present. A percentage is cached as
   * promille with bit 0x10, and on each call is resolved against the containing block width, then
   * floored.
   */
  public static short getPaddingTop(BoxAttributes attr) {
    if(attr._mPaddingTop == BoxAttributesConstants.INVALID) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-top-padding");
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("padding-top");
      Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);

      // Clearing promile as well stops a zeroed percentage from being flagged and rescaled later.
      if(w.value < 0) {
        w.value = 0;
        w.promile = false;
      }
      attr._mPaddingTop = w.value;
      if(w.promile) {
        attr._mMarginPadingPctFlag |= 0x10;
      } else if(minValue != null) {
        Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
        attr._mPaddingTop = toShort(Math.max(w.value, minW.value));
      }
    }
    if((attr._mMarginPadingPctFlag & 0x10) != 0) {
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
        // involves width !
        short paddingTop =
        toShort((float)attr._mContainingBlockWidth *
                attr._mPaddingTop / PERCENTAGE_FACTOR);
        OCSSValue minValue = attr._mCSSValues.
                             getCSSProperty("-jdev-min-top-padding");
        if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          paddingTop = toShort(Math.max(paddingTop, minW.value));
        }
        return paddingTop;
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mPaddingTop;
  }

  /**
   * Same rules as getPaddingTop, with -jdev-min-bottom-padding and bit 0x20.
   */
  public static short getPaddingBottom(BoxAttributes attr) {
    if(attr._mPaddingBottom == BoxAttributesConstants.INVALID) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-bottom-padding");
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("padding-bottom");
      Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);

      if(w.value < 0) {
        w.value = 0;
        w.promile = false;
      }
      attr._mPaddingBottom = w.value;
      if(w.promile) {
        attr._mMarginPadingPctFlag |= 0x20;
      } else if(minValue != null) {
        Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
        attr._mPaddingBottom = toShort(Math.max(w.value, minW.value));
      }
    }
    if((attr._mMarginPadingPctFlag & 0x20) != 0) {
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) { // involves width !
        // Example: 2% is 20 promille, and against 500 gives 500 * 20 / 1000 = 10.
        short paddingBottom = toShort((float)attr._mContainingBlockWidth *
                                      attr._mPaddingBottom / PERCENTAGE_FACTOR);
        OCSSValue minValue = attr._mCSSValues.
                             getCSSProperty("-jdev-min-bottom-padding");
        if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          paddingBottom = toShort(Math.max(paddingBottom, minW.value));
        }
        return paddingBottom;
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mPaddingBottom;
  }

  /**
   * Same rules as getPaddingTop, with -jdev-min-left-padding and bit 0x40.
   */
  public static short getPaddingLeft(BoxAttributes attr) {
    if(attr._mPaddingLeft == BoxAttributesConstants.INVALID) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-left-padding");
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("padding-left");
      Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);

      if(w.value < 0) {
        w.value = 0;
        w.promile = false;
      }
      attr._mPaddingLeft = w.value;
      if(w.promile) {
        attr._mMarginPadingPctFlag |= 0x40;
      } else if(minValue != null) {
        Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
        attr._mPaddingLeft = toShort(Math.max(w.value, minW.value));
      }
    }
    if((attr._mMarginPadingPctFlag & 0x40) != 0) {
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
        short paddingLeft = toShort((float)attr._mContainingBlockWidth *
                                    attr._mPaddingLeft / PERCENTAGE_FACTOR);
        OCSSValue minValue = attr._mCSSValues.
                             getCSSProperty("-jdev-min-left-padding");
        if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          paddingLeft = toShort(Math.max(paddingLeft, minW.value));
        }
        return paddingLeft;
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mPaddingLeft;
  }

  /**
   * Same rules as getPaddingTop, with -jdev-min-right-padding and bit 0x80.
   */
  public static short getPaddingRight(BoxAttributes attr) {
    if(attr._mPaddingRight == BoxAttributesConstants.INVALID) {
      OCSSValue minValue = attr._mCSSValues.
                           getCSSProperty("-jdev-min-right-padding");
      OCSSValue value =
          attr._mCSSValues.getCSSProperty("padding-right");
      Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
      if(w.value < 0) {
        w.value = 0;
        w.promile = false;
      }
      attr._mPaddingRight = w.value;
      if(w.promile) {
        attr._mMarginPadingPctFlag |= 0x80;
      } else if(minValue != null) {
        Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
        attr._mPaddingRight = toShort(Math.max(w.value, minW.value));
      }
    }
    if((attr._mMarginPadingPctFlag & 0x80) != 0) {
      if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
        short paddingRight = toShort((float)attr._mContainingBlockWidth *
                                     attr._mPaddingRight / PERCENTAGE_FACTOR);
        OCSSValue minValue = attr._mCSSValues.
                             getCSSProperty("-jdev-min-right-padding");
        if(minValue != null) {
          Length minW = _mGetLength(attr, (OCSSPrimitiveValue)minValue);
          paddingRight = toShort(Math.max(paddingRight, minW.value));
        }
        return paddingRight;
      } else {
        return BoxAttributesConstants.PCT_VALUE;
      }
    } else
      return attr._mPaddingRight;
  }

  /**
   * Gives null for attributes that are not block attributes. A keyword is cached as a byte index
   * and returned. A string alignment value is stored in _mTextAlignString and null is returned, so
   * callers then ask getTextAlignString. A missing value defaults to left. Either stored field
   * marks the lookup as done.
   */
  public static KeywordValue getTextAlign(BoxAttributes attr) {
    if(attr.getType() != BoxAttributesConstants.BLOCK_ATTR) return null;
    BlockBoxAttributes boxAttr = (BlockBoxAttributes)attr;
    if(boxAttr._mTextAlign == 0 && boxAttr._mTextAlignString == null) {
      OCSSValue value =
          boxAttr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                             TEXT_ALIGN_PROPERTY);
      if(value != null) {
        if(value.getCssValueType() == OCSSValue.CSS_CUSTOM) {
          boxAttr._mTextAlign =
            attr.getUsedCssProperties().TEXT_ALIGN_PROPERTY.getByte((KeywordValue)value);
          return (KeywordValue)value;
        } else {
          boxAttr._mTextAlignString =
              ((OCSSPrimitiveValue)value).getStringValue();
          return null;
        }
      } else {
        boxAttr._mTextAlign = attr.getUsedCssProperties().TEXT_ALIGN_PROPERTY.getByte(KeywordConstants.V_LEFT);
        return KeywordConstants.V_LEFT;
      }
    } else {
      return attr.getUsedCssProperties().TEXT_ALIGN_PROPERTY.getKeywordValue(boxAttr._mTextAlign);
    }
  }

  /**
   * Filled only after getTextAlign has read a string alignment since the last layout invalidate.
   */
  public static String getTextAlignString(BoxAttributes attr) {
    if(attr.getType() != BoxAttributesConstants.BLOCK_ATTR) return null;
    BlockBoxAttributes boxAttr = (BlockBoxAttributes)attr;
    return boxAttr._mTextAlignString;
  }

  /**
   * Ignored for attributes that are not block attributes; the string alignment field is left as it
   * is.
   */
  public static void setTextAlign(BoxAttributes attr, KeywordValue value) {
    if(attr.getType() != BoxAttributesConstants.BLOCK_ATTR) return;
    BlockBoxAttributes boxAttr = (BlockBoxAttributes)attr;
    boxAttr._mTextAlign = boxAttr.getUsedCssProperties().TEXT_ALIGN_PROPERTY.getByte(value);
  }

  /**
   * A keyword is cached as a byte index, and a length of exactly 0 is treated as baseline. Any
   * other length or percentage is stored in _mVerticalAlignValue and null is returned, so callers
   * read getVerticalAlignValue. A percentage is taken of this box's line height: 50% of 20 gives
   * 10. A missing value means baseline.
   */
  public static KeywordValue getVerticalAlign(Box box) {
    BoxAttributes attr = box.getBoxAttributes();
    if(attr._mVerticalAlign == 0 && attr._mVerticalAlignValue == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                          VERTICAL_ALIGN_PROPERTY);
      if(value != null) {
        if(value.getCssValueType() == OCSSValue.CSS_CUSTOM) {
          attr._mVerticalAlign =
              attr.getUsedCssProperties().VERTICAL_ALIGN_PROPERTY.
              getByte((KeywordValue)value);
          return (KeywordValue)value;
        } else {
          OCSSPrimitiveValue primValue = (OCSSPrimitiveValue)value;
          float pValue = primValue.getFloatValue();
          if(pValue == 0) { // a zero offset is the baseline
            attr._mVerticalAlign = attr.getUsedCssProperties().VERTICAL_ALIGN_PROPERTY.
                              getByte(KeywordConstants.V_BASELINE);
            return KeywordConstants.V_BASELINE;
          } else {
            if(primValue.getPrimitiveType() == OCSSPrimitiveValue.CSS_PERCENTAGE) { // percentage of the line height
              attr._mVerticalAlignValue =
                  toShort(pValue * getLineHeight(box) /
                          100.0F);
            } else {
              attr._mVerticalAlignValue = toShort(pValue);
            }
          }
          return null;
        }
      } else {
        attr._mVerticalAlign = attr.getUsedCssProperties().VERTICAL_ALIGN_PROPERTY.getByte(KeywordConstants.V_BASELINE);
        return attr.getUsedCssProperties().VERTICAL_ALIGN_PROPERTY.getKeywordValue(attr._mVerticalAlign);
      }
    } else {
      return attr.getUsedCssProperties().VERTICAL_ALIGN_PROPERTY.getKeywordValue(attr._mVerticalAlign);
    }
  }

  /**
   * Stays INVALID unless getVerticalAlign has stored a numeric offset since the last layout
   * invalidate.
   */
  public static short getVerticalAlignValue(BoxAttributes attr) {
    return attr._mVerticalAlignValue;
  }

  /**
   * Caches float as a byte index, with the same first-call and later-call behaviour as
   * getPosition.
   */
  public static KeywordValue getFloat(BoxAttributes attr) {
    if(attr._mFloat == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                                        FLOAT_PROPERTY);
      attr._mFloat =
          attr.getUsedCssProperties().FLOAT_PROPERTY.getByte(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().FLOAT_PROPERTY.getKeywordValue(attr._mFloat);
    }
  }

  /**
   * Throws for attributes that are not block attributes instead of returning a default.
   * -jdev-clear replaces the clear value only when clear is none, and the chosen keyword is cached
   * as a byte index.
   */
  public static KeywordValue getClear(BoxAttributes attr) {
    if(attr.getType() != BoxAttributesConstants.BLOCK_ATTR)
      throw new RuntimeException("Trying to get block-level " +
                                 "attribute from non-block attributes.");
    BlockBoxAttributes boxAttr = (BlockBoxAttributes)attr;
    if(boxAttr._mClear == 0) {
      KeywordValue jdevClear =
        (KeywordValue)attr._mCSSValues.getCSSProperty("-jdev-clear");
      KeywordValue kv =
          (KeywordValue)boxAttr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                                           CLEAR_PROPERTY);
      if(kv == KeywordConstants.V_NONE && jdevClear != null)
        kv = jdevClear;
      boxAttr._mClear =
          attr.getUsedCssProperties().CLEAR_PROPERTY.getByte(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().CLEAR_PROPERTY.getKeywordValue(boxAttr._mClear);
    }
  }

  /**
   * Uses the decoration specified on this box. If there is none, it walks up the visual parents
   * while they are in normal flow and takes the first one specified. An inline ancestor ends the
   * walk with none, and so does running out of ancestors. The result is cached as a byte.
   */
  public static byte getTextDecoration(Box box) {
    BoxAttributes attr = box.getBoxAttributes();
    if(attr._mTextDecoration == 0) {
      attr._mTextDecoration = _getTextDecoration(attr);
      if(attr._mTextDecoration == 0) {
        Property textDecorationProp = attr.getUsedCssProperties().TEXT_DECORATION_PROPERTY;
        Box currentBox = box.getVisualParent();
        while(currentBox != null && currentBox.inNormalFlow() &&
              attr._mTextDecoration == 0) {
          switch(currentBox.getType()) {
          case INLINE:
            // an inline ancestor stops the propagation
            attr._mTextDecoration = textDecorationProp.getByte(KeywordConstants.V_NONE);
            break;
          default:
            attr._mTextDecoration =
              _getTextDecoration(currentBox.getBoxAttributes());
          }
          // Advances even after a value is found; the loop test then stops on the non-zero result.
          currentBox = currentBox.getVisualParent();
        }
        if(attr._mTextDecoration == 0) {
          attr._mTextDecoration = textDecorationProp.getByte(KeywordConstants.V_NONE);
        }
      }
    }
    return attr._mTextDecoration;
  }

  /**
   * Reads only the specified value, so a value not given on this element counts as absent and
   * gives 0. A single keyword maps to its byte, and a list ORs the bytes of all its keywords
   * together.
   */
  private static byte _getTextDecoration(BoxAttributes attr) {
    Property textDecorationProp = attr.getUsedCssProperties().TEXT_DECORATION_PROPERTY;
    OCSSValue textDecor =
      attr._mCSSValues.getSpecifiedCSSProperty(textDecorationProp);
    if(textDecor == null) return 0;
    else if(textDecor.getCssValueType() == OCSSValue.CSS_CUSTOM) {
      return textDecorationProp.getByte((KeywordValue)textDecor);
    } else if(textDecor.getCssValueType() == OCSSValue.CSS_VALUE_LIST) {
      OCSSValueList decorList = (OCSSValueList)textDecor;
      byte textDecoration = 0;
      for(int i = 0; i < decorList.getLength(); i++) {
        KeywordValue kv = (KeywordValue)decorList.getProperty(i);
        textDecoration |= textDecorationProp.getByte(kv);
      }
      return textDecoration;
    }
    return 0;
  }

  /**
   * Returns 0 for attributes that are not block attributes. A percentage is resolved against the
   * containing block width, and gives 0 while that width is unknown: 5% is 50 promille, and
   * against 600 gives 30.
   */
  public static short getTextIndent(BoxAttributes attr) {
    if(attr.getType() != BoxAttributesConstants.BLOCK_ATTR) return 0;
    BlockBoxAttributes boxAttr = (BlockBoxAttributes)attr;
    if(boxAttr._mTextIndent == BoxAttributesConstants.INVALID) {
      OCSSValue value =
          attr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                          TEXT_INDENT_PROPERTY);
      Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
      if(w.promile) {
        if(attr._mContainingBlockWidth != BoxAttributesConstants.INVALID) {
          return toShort((float)attr._mContainingBlockWidth * w.value /
                         PERCENTAGE_FACTOR);
        } else {
          return 0;
        }
      } else
        return w.value;
    } else {
      return boxAttr._mTextIndent;
    }
  }

  /**
   * No cache: the keyword is read on each call and cast directly.
   */
  public static KeywordValue getTextTransform(BoxAttributes attr) {
    OCSSValue value =
        attr._mCSSValues.getCSSProperty(attr.getUsedCssProperties().
                                        TEXT_TRANSFORM_PROPERTY);
    return (KeywordValue)value;
  }

  /**
   * Stores the index of the given keyword, so getVisibility returns it without a CSS lookup.
   */
  public static void setVisibility(BoxAttributes attr, KeywordValue value) {
    attr._mVisibility = attr.getUsedCssProperties().VISIBILITY_PROPERTY.getShort(value);
  }

  /**
   * Caches visibility as a short index, with the same first-call and later-call behaviour as
   * getPosition.
   */
  public static KeywordValue getVisibility(BoxAttributes attr) {
    if(attr._mVisibility == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty("visibility");
      attr._mVisibility =
          attr.getUsedCssProperties().VISIBILITY_PROPERTY.getShort(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().VISIBILITY_PROPERTY.getKeywordValue(attr._mVisibility);
    }
  }

  public static short getTableRowMargin(BoxAttributes attr) {
    OCSSValue value =
        attr._mCSSValues.getCSSProperty("-jdev-table-row-margin");
    Length w = _mGetLength(attr, (OCSSPrimitiveValue)value);
    // table row margin should not take percentages into account
    return w.value;
  }

  /**
   * Caches table-layout as a short index, with the same first-call and later-call behaviour as
   * getPosition.
   */
  public static final KeywordValue getTableLayout(BoxAttributes attr) {
    if(attr._mTableLayout == 0) {
      KeywordValue kv =
          (KeywordValue)attr._mCSSValues.getCSSProperty("table-layout");
      attr._mTableLayout =
          attr.getUsedCssProperties().TABLE_LAYOUT_PROPERTY.getShort(kv);
      return kv;
    } else {
      return attr.getUsedCssProperties().TABLE_LAYOUT_PROPERTY.getKeywordValue(attr._mTableLayout);
    }
  }

  /**
   * Applies box sizing vertically: factor -1 for top and bottom subtracts those sides, and 0 for
   * left and right leaves them out.
   */
  private static short _getHeight(short calculatedValue, BoxAttributes attr,
                                  OCSSValue boxSizing) {
    if(boxSizing == null) // unknown box sizing
      boxSizing = _getBoxSizing(attr);
    return _getBoxedLength(calculatedValue, attr, boxSizing, -1, 0, -1, 0);
  }

  /**
   * Resolves box sizing from the override or the CSS property before the horizontal adjustment.
   */
  private static short _getWidth(short calculatedValue, BoxAttributes attr) {
    return _getWidth(calculatedValue, attr, _getBoxSizing(attr));
  }

  /**
   * Horizontal counterpart: -1 for left and right, 0 for top and bottom.
   */
  private static short _getWidth(short calculatedValue, BoxAttributes attr, 
                                 OCSSValue boxSizing) {
    if(boxSizing == null) // unknown box sizing
      boxSizing = _getBoxSizing(attr);
    return _getBoxedLength(calculatedValue, attr, boxSizing, 0, -1, 0, -1);
  }

  /**
   * Identity hook that fixed and resolved top offsets pass through; the value is returned as
   * computed, and the other three offsets have the same hooks.
   */
  private static short _getTop(short calculatedValue, BoxAttributes attr) {
    return calculatedValue;
  }

  private static short _getLeft(short calculatedValue, BoxAttributes attr) {
    return calculatedValue;
  }

  private static short _getBottom(short calculatedValue, BoxAttributes attr) {
    return calculatedValue;
  }

  private static short _getRight(short calculatedValue, BoxAttributes attr) {
    return calculatedValue;
  }

  /**
   * Reads only the CSS property, so an override set by setBoxSizing is not seen here.
   */
  public static boolean isContentBoxSizing(BoxAttributes attr) {
    OCSSValue boxSizing = attr._mCSSValues.
                          getCSSProperty("box-sizing");
    return boxSizing == KeywordConstants.V_CONTENT_BOX;
  }

  /**
   * Resolves the box sizing first, then delegates to the full form.
   */
  private static short _getBoxedLength(short calculatedValue,
                                       BoxAttributes attr, 
                                       int topFactor, int leftFactor, 
                                       int bottomFactor, int rightFactor) 
  {
    OCSSValue boxSizing = _getBoxSizing(attr);
    return _getBoxedLength(calculatedValue, attr, boxSizing,
                           topFactor, leftFactor, 
                           bottomFactor, rightFactor);
  }

  /**
   * Converts a length given for the chosen box into the content size. Content-box returns it
   * unchanged. Otherwise each side with a non-zero factor sums its padding, plus border unless
   * padding-box, plus margin unless border-box, and adds factor times that sum. Example:
   * border-box width 200 with padding 10 and border 2 on both sides gives 200 - 12 - 12 = 176.
   */
  private static short _getBoxedLength(short calculatedValue,
                                       BoxAttributes attr,
                                       OCSSValue boxSizing,
                                       int topFactor, int leftFactor,
                                       int bottomFactor, int rightFactor) {
    if(boxSizing == null) // unknown box sizing
      boxSizing = _getBoxSizing(attr);
    // 0) box-sizing: content-box
    // current content-box:
    if(boxSizing == KeywordConstants.V_CONTENT_BOX) return calculatedValue;
    // not the content-box: a real box!
    // 1+2) vertical factors:
    if(topFactor != 0) {
      // The side getters fill their own caches as a side effect, and percentage sides resolve
      // against the current containing block.
      short adjustment = 0; // collect the boxes adjustments
      // 1+2.1) *padding* = (padding-box | border-box | margin-box) - content-box
      short paddingTop = getPaddingTop(attr);
      // Auto and unresolved percentage sides are skipped, so an unknown
      // containing block never adds those negative markers into the sum.
      if(paddingTop != BoxAttributesConstants.AUTO && paddingTop != BoxAttributesConstants.PCT_VALUE)
        adjustment += paddingTop;
      // Padding-box stops here and border-box stops after the border; every other keyword that is
      // not content-box, margin-box included, also collects the margin.
      if(boxSizing != KeywordConstants.V_PADDING_BOX) {
        // 1+2.2) *border* = (border-box | margin-box) - padding-box
        short borderTop = getBorderTopWidth(attr);
        if(borderTop != BoxAttributesConstants.AUTO && borderTop != BoxAttributesConstants.PCT_VALUE)
          adjustment += borderTop;
        if(boxSizing != KeywordConstants.V_BORDER_BOX) {
          // 1+2.3) *margin* = margin-box - border-box
          short marginTop = getMarginTop(attr);
          if(marginTop != BoxAttributesConstants.AUTO && marginTop != BoxAttributesConstants.PCT_VALUE)
            adjustment += marginTop;
        }
      }
      // negative (top/bottom, left/right) factors shorten the box size,
      // positive factors enlarge the box size:
      calculatedValue =  toShort(calculatedValue + topFactor * adjustment);
    }
    // 3+4) horizontal factors:
    if(leftFactor != 0) {
      short adjustment = 0; // collect the boxes adjustments
      // 3+4.1) *padding* = (padding-box | border-box | margin-box) - content-box
      short paddingLeft = getPaddingLeft(attr);
      if(paddingLeft != BoxAttributesConstants.AUTO && paddingLeft != BoxAttributesConstants.PCT_VALUE)
        adjustment += paddingLeft;
      if(boxSizing != KeywordConstants.V_PADDING_BOX) {
        // 3+4.2) *border* = (border-box | margin-box) - padding-box
        short borderLeft = getBorderLeftWidth(attr);
        if(borderLeft != BoxAttributesConstants.AUTO && borderLeft != BoxAttributesConstants.PCT_VALUE)
          adjustment += borderLeft;
        if(boxSizing != KeywordConstants.V_BORDER_BOX) {
          // 3+4.3) *margin* = margin-box - border-box 
          short marginLeft = getMarginLeft(attr);
          if(marginLeft != BoxAttributesConstants.AUTO && marginLeft != BoxAttributesConstants.PCT_VALUE)
            adjustment += marginLeft;
        }
      }
      // negative (top/bottom, left/right) factors shorten the box size,
      // positive factors enlarge the box size:
      calculatedValue =  toShort(calculatedValue + leftFactor * adjustment);
    }
    if(bottomFactor != 0) {
      short adjustment = 0; // collect the boxes adjustments
      // 1+2.1) *padding* = (padding-box | border-box | margin-box) - content-box
      short paddingBottom = getPaddingBottom(attr);
      if(paddingBottom != BoxAttributesConstants.AUTO && paddingBottom != BoxAttributesConstants.PCT_VALUE)
        adjustment += paddingBottom;
      if(boxSizing != KeywordConstants.V_PADDING_BOX) {
        // 1+2.2) *border* = (border-box | margin-box) - padding-box
        short borderBottom = getBorderBottomWidth(attr);
        if(borderBottom != BoxAttributesConstants.AUTO && borderBottom != BoxAttributesConstants.PCT_VALUE)
          adjustment += borderBottom;
        if(boxSizing != KeywordConstants.V_BORDER_BOX) {
          // 1+2.3) *margin* = margin-box - border-box
          short marginBottom = getMarginBottom(attr);
          if(marginBottom != BoxAttributesConstants.AUTO && marginBottom != BoxAttributesConstants.PCT_VALUE)
            adjustment += marginBottom;
        }
      }
      // negative (top/bottom, left/right) factors shorten the box size,
      // positive factors enlarge the box size:
      calculatedValue =  toShort(calculatedValue + bottomFactor * adjustment);
    }
    if(rightFactor != 0) {
      short adjustment = 0; // collect the boxes adjustments
      // 3+4.1) *padding* = (padding-box | border-box | margin-box) - content-box
      short paddingRight = getPaddingRight(attr);
      if(paddingRight != BoxAttributesConstants.AUTO && paddingRight != BoxAttributesConstants.PCT_VALUE)
        adjustment += paddingRight;
      if(boxSizing != KeywordConstants.V_PADDING_BOX) {
        // 3+4.2) *border* = (border-box | margin-box) - padding-box
        short borderRight = getBorderRightWidth(attr);
        if(borderRight != BoxAttributesConstants.AUTO && borderRight != BoxAttributesConstants.PCT_VALUE)
          adjustment += borderRight;
        if(boxSizing != KeywordConstants.V_BORDER_BOX) {
          // 3+4.3) *margin* = margin-box - border-box 
          short marginRight = getMarginRight(attr);
          if(marginRight != BoxAttributesConstants.AUTO && marginRight != BoxAttributesConstants.PCT_VALUE)
            adjustment += marginRight;
        }
      }
      // negative (top/bottom, left/right) factors shorten the box size,
      // positive factors enlarge the box size:
      calculatedValue =  toShort(calculatedValue + rightFactor * adjustment);
    }
    // Clamps negative results to 0, such as large margins subtracted from a small width.
    return (short)Math.max(calculatedValue, 0);
  }

  /**
   * Converts a primitive value into a fresh Length, and a null value yields 0 with no percentage
   * flag. Percentages are scaled to promille and flagged; em multiplies by the font size and ex by
   * the font's x-height, so both build the font. Other units use the float returned by
   * getFloatValue for the unit type passed. Example: 2em with a 12 point font is 24, and 12.5% is
   * 125.
   */
  private static Length _mGetLength(BoxAttributes attr, OCSSPrimitiveValue primValue) {
    Length width = new Length();

    if(primValue == null) return width;
    if(primValue.getPrimitiveType() == OCSSPrimitiveValue.CSS_PERCENTAGE) { // stored as promile
      width.setValue(primValue.getFloatValue() * PERCENTAGE_RFACTOR);
      width.promile = true;
    } else if(primValue.getPrimitiveType() == OCSSPrimitiveValue.CSS_EMS) {
      width.setValue(primValue.getFloatValue() * getFontSize(attr));
    } else if(primValue.getPrimitiveType() == OCSSPrimitiveValue.CSS_EXS) {
      float xHeight = Fonts.getInstance().getXHeight(getFont(attr));
      width.setValue(primValue.getFloatValue() * xHeight);
    } else {
      width.setValue(primValue.getFloatValue((short)26));
    }
    return width;
  }

  /**
   * Transparent is checked first and returned as the shared constant, without opacity. A missing
   * value gives null, so the caller can choose a fallback. Any other value is read as a primitive
   * color with this box's opacity applied.
   */
  private static Color _mGetColor(BoxAttributes attr, String propertyName) {
    OCSSValue value =
        attr._mCSSValues.getCSSProperty(propertyName);

    if(value == KeywordConstants.V_TRANSPARENT) return BoxAttributesConstants.TRANSPARENT;
    if(value == null) return null;
    OCSSPrimitiveValue primValue = (OCSSPrimitiveValue)value;
    Color color = primValue.getColorValue();
    return applyOpacity(color, getOpacity(attr));
  }

  /**
   * Holds one converted length: fValue unrounded, value rounded to a short, and promile set for a
   * percentage held as promille. Each conversion creates a new one, so callers may change its
   * fields, as the padding getters do.
   */
  private static class Length {
    short value;
    float fValue;
    boolean promile; // is by promile

    /**
     * Keeps both fields in step. Assigning value alone, as the padding clamp does, leaves fValue
     * as it was.
     */
    public void setValue(float value) {
      fValue = value;
      this.value = toShort(value);
    }
  }

  /**
   * Rounds half up with Math.round, and clamps to the short range instead of wrapping: 33.5 gives
   * 34, and 40000 gives 32767.
   */
  private static short toShort(float f) {
    int intValue = java.lang.Math.round(f);

    if(intValue <= java.lang.Short.MIN_VALUE) return java.lang.Short.MIN_VALUE;
    if(intValue >= java.lang.Short.MAX_VALUE) return java.lang.Short.MAX_VALUE;
    return (short)intValue;
  }
}
