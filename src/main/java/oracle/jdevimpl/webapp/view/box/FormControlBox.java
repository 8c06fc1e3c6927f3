/*
 * Lays out and paints an HTML form control as a replaced inline box whose size comes from a
 * FormControl object registered with the display manager. Layout runs in three calls. preLayout
 * styles and hides the control and records widths. prepareForLayout turns available space, CSS
 * width and height, insets and min/max limits into _mVisibleWidth and _mVisibleHeight. layout
 * hands that size to the control and shows it. A button element with child boxes takes a separate
 * path (_mButtonHandling), where the children are laid out and painted inside the control and its
 * size comes from them.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Insets;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.FormControl;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * Replaced inline box that holds one FormControl at a time; setFormControl keeps the display
 * manager's registration in step with that field.
 */
public class FormControlBox extends InLineBox {

    /**
     * Takes over the attributes and content node of pBox. _mButtonControl is fixed here from the
     * content's metadata key and decides whether appendBox accepts children.
     */
    public FormControlBox ( Box pBox, FormControl pFormControl) {
        super(pBox.getBoxAttributes(), pBox.getContent());
        setFormControl(pFormControl);
        // Flags the source box with INLINE_DONT_PAINT_BG once its content is taken over by this box.
        pBox.setFlag(INLINE_DONT_PAINT_BG);
        _mButtonControl = getMetadataKey(getContent()).equals(HtmlMetadataKeys.BUTTON_EL);
    }

    /**
     * This box gets a new BoxAttributes built from pFormBox's CSS values, while the zeroing below
     * is applied to the attribute objects of pFormBox and pBox themselves.
     */
    public FormControlBox (Box pFormBox, Box pBox, FormControl pFormControl) {
        super(new BoxAttributes (pFormBox.getBoxAttributes()._mCSSValues), pFormBox.getContent());
        setFormControl(pFormControl);
        pBox.setFlag(INLINE_DONT_PAINT_BG);
        _mButtonControl = getMetadataKey(getContent()).equals(HtmlMetadataKeys.BUTTON_EL);
        if (_mButtonControl) {
            // reset to zero all margins, paddings and borders.
            BoxAttributes attr = pFormBox.getBoxAttributes();
            attr.setElementState((byte)4);
            BoxAttrHelper.setMargins(attr, (short)0);
            BoxAttrHelper.setPaddings(attr, (short)0);
            BoxAttrHelper.setBorderWidths(attr, (short)0);
            attr = pBox.getBoxAttributes();
            BoxAttrHelper.setMargins(attr, (short)0);
            BoxAttrHelper.setPaddings(attr, (short)0);
            BoxAttrHelper.setBorderWidths(attr, (short)0);
        }
    }
    
    /**
     * Only a button element takes child boxes, through appendBoxInternal; any other control
     * returns null and gets no children.
     */
    public Box appendBox (Box pBox) {
        if (_mButtonControl) return super.appendBoxInternal(pBox);
        else return null;
    }

    public BoxConstants.Type getType() {
        return BoxConstants.BOX_INLINE;
    }

    public boolean isReplacedImpl() {
        return true;
    }

    /**
     * Unregisters the control through setFormControl(null) before the InLineBox teardown runs.
     */
    public void destroy() {
        setFormControl(null);
        super.destroy();
        _mFormControl = null;
    }

    public int getX() {
        return (_mX);
    }

    public int getY() {
        return (_mY);
    }

    /**
     * Break data from InLineBox is exposed only in button handling mode, where child boxes are
     * laid out; otherwise the control is a single unit with no breaks, no forced breaks and a
     * total of 0.
     */
    public int[] getBreaks() {
        if (_mButtonHandling) return super.getBreaks();
        else return null;
    }
    
    public boolean[] getForcedBreaks() {
        if (_mButtonHandling) return super.getForcedBreaks();
        else return null;
    }

    public int getBreaksTotal() {
        if (_mButtonHandling) return super.getBreaksTotal();
        else return 0;
    }
    
    /**
     * A line may break on either side of the control unless the inline white-space is nowrap, and
     * mustBreakBefore and mustBreakAfter never force one.
     */
    protected boolean canBreakBefore() {
        return (getInlineWhiteSpace() != KeywordConstants.V_NOWRAP);
    }
    
    protected boolean canBreakAfter() {
        return (getInlineWhiteSpace() != KeywordConstants.V_NOWRAP);
    }
    
    protected boolean mustBreakAfter() {
        return false;
    }
    
    protected boolean mustBreakBefore() {
        return false;
    }
    
    protected boolean containForcedBreak () {
        if (_mButtonHandling) return super.containForcedBreak();
        else return false;
    }
    
    /**
     * Type changes on input or button, and size or multiple on select, rebuild the control through
     * the display manager; other relevant keys go to the existing control's updateAttribute.
     * Clearing _mPrepareFormControl makes the next _prepareFormControl re-read the control's size.
     * A handled key marks ancestors dirty and returns 1; an unknown key, or one that does not
     * apply to this element, goes to InLineBox.updateAttribute.
     */
    public int updateAttribute(String key) {
        FormControl fControl;
        boolean setDirty = false;
        Object tagMetadataKey = getMetadataKey(getContent());

        // Keys are matched ignoring case, so "TYPE" and "type" take the same branch.
        if (key.compareToIgnoreCase("type") == 0) {
            if (tagMetadataKey.equals(HtmlMetadataKeys.INPUT_EL) || tagMetadataKey.equals(HtmlMetadataKeys.BUTTON_EL)) {
                fControl = getDisplayManager().createFormControl(getContent());
                setFormControl(fControl);
                setDirty = true;   
            }
        } else if (key.compareToIgnoreCase("checked") == 0) {
            if (tagMetadataKey.equals(HtmlMetadataKeys.INPUT_EL)) {
                String typeAttr = getContent().getAttributeValue("type");
                // checked matters only for checkbox and radio inputs; a missing type attribute
                // leaves the change to the superclass.
                if (typeAttr != null && (typeAttr.equalsIgnoreCase("checkbox") || typeAttr.equalsIgnoreCase("radio"))) {
                    _mFormControl.updateAttribute(key);
                    setDirty = true;
                }
            }
        } else if (key.compareToIgnoreCase("value") == 0) {
            if (tagMetadataKey.equals(HtmlMetadataKeys.BUTTON_EL)) {
                _mFormControl.updateAttribute(key);
                _mPrepareFormControl = false;
                setDirty = true;
            }   
            else if (tagMetadataKey.equals(HtmlMetadataKeys.INPUT_EL)) {
                String typeAttr = getContent().getAttributeValue("type");
                if (typeAttr != null) {
                    if (typeAttr.equalsIgnoreCase("text")
                        || typeAttr.equalsIgnoreCase("password")
                        || typeAttr.equalsIgnoreCase("submit") 
                                || typeAttr.equalsIgnoreCase("button")
                                    || typeAttr.equalsIgnoreCase("reset")) {
                            _mFormControl.updateAttribute(key);
                            _mPrepareFormControl = false;
                            setDirty = true;
                    } else if (typeAttr.equalsIgnoreCase("file")) {
                            _mFormControl.updateAttribute(key);
                            setDirty = true;
                    }
                }
            }
        } else if (key.compareToIgnoreCase("size") == 0 || key.compareToIgnoreCase("multiple") == 0) {
            if (tagMetadataKey.equals(HtmlMetadataKeys.SELECT_EL)) {
                fControl = getDisplayManager().createFormControl(getContent());
                setFormControl(fControl);   
                setDirty = true;
            }   
            else if (tagMetadataKey.equals(HtmlMetadataKeys.INPUT_EL)) {
                String typeAttr = getContent().getAttributeValue("type");
                if (typeAttr != null && (typeAttr.equalsIgnoreCase("text") || typeAttr.equalsIgnoreCase("file"))) {
                    _mFormControl.updateAttribute(key);
                    _mPrepareFormControl = false;
                    setDirty = true;
                }
            }
        } else if (key.compareToIgnoreCase("cols") == 0 || key.compareToIgnoreCase("rows") == 0) {
            if (tagMetadataKey.equals(HtmlMetadataKeys.TEXTAREA_EL)) {
                _mFormControl.updateAttribute(key);
                _mPrepareFormControl = false;
                setDirty = true;
            }   
        } else if (key.compareToIgnoreCase("src") == 0) {
            if (tagMetadataKey.equals(HtmlMetadataKeys.INPUT_EL)) {
                String typeAttr = getContent().getAttributeValue("type");   
                if (typeAttr != null && typeAttr.equalsIgnoreCase("image")) {
                    _mFormControl.updateAttribute(key);
                    _mPrepareFormControl = false;
                    setDirty = true;
                }
            }   
        }
        else if (key.compareToIgnoreCase("disabled") == 0) {
            _mFormControl.updateAttribute(key);
            setDirty = true;
        }
        else if (key.compareToIgnoreCase("style") == 0) {
            _mFormControl.applyStyle();
            setDirty = true;
        }
        if (setDirty) {
            BoxHelper.setAscendantsDirty(this);
            return 1;
        } else
            return super.updateAttribute(key);
    }
    
    /**
     * A select refreshes its control, marks ancestors dirty and returns 1 without calling the
     * superclass; a textarea does the same refresh but then returns what InLineBox.updateChildren
     * gives.
     */
    public int updateChildren(ONode pNode) {
        Object key = getMetadataKey(getContent());
        if (key.equals(HtmlMetadataKeys.SELECT_EL)) {
            _mFormControl.updateChildren();
            _mPrepareFormControl = false;
            BoxHelper.setAscendantsDirty(this);    
            return 1;
        }
        else if (key.equals(HtmlMetadataKeys.TEXTAREA_EL)) {
            _mFormControl.updateChildren();
            _mPrepareFormControl = false;
            BoxHelper.setAscendantsDirty(this);
        }
        return super.updateChildren(pNode);
    }

    /**
     * Paints on a copy of the Graphics moved to the box origin, so the component draws at its own
     * 0,0. The copy is disposed in finally. The component is painted here only when it is not the
     * active component.
     */
    protected void paintContentInner(Graphics pGraphics, int pX, int pY, boolean pSelected) {
        Graphics lGraphics = pGraphics.create();
        try {
            lGraphics.translate(pX, pY);
            if (!_mFormControl.isActiveComponent()) {     
                if (Debug.DEBUG_VIEWER && Debug.TRACE_RENDERING)
                    System.out.println("Paint content: " +
                            this);
                _mFormControl.getComponent().paint(lGraphics);
            }
            // In button handling mode the copy is clipped to the control's size and moved back, so
            // InLineBox paints the child boxes at pX, pY inside that clip.
            if (_mButtonHandling) {
                lGraphics.clipRect(0, 0, _mFormControl.getWidth(), _mFormControl.getHeight());
                lGraphics.translate(-pX, -pY);
                super.paintContentInner(lGraphics, pX, pY, pSelected);
           }
        }
        finally {
            lGraphics.dispose();
        }
    }

  public void paintContentInner(Graphics pGraphics) {
    // Do nothing.
  }
 
    protected void paintBorder(Graphics pGraphics, int pX, int pY, int pWidth, int pHeight) {
    // Do nothing.
  }
 
    public void preLayout(LayoutContext pLayoutContext) {
        
        // If the button is not the real button but a <button></button> element, reset
        // margins, paddings and borders of the first child box (the related InLineBlockBox)
        // and of its first child BoxInLine owner of <button> 's node.
        if (_mButtonControl) {
            Box b = firstChild();
            if (b != null) {
                if (b instanceof InLineBlockBox) {
                    BoxAttributes attr = b.getBoxAttributes();
                    attr.setElementState((byte) 4);
                    BoxAttrHelper.setMargins(attr, (short) 0);
                    BoxAttrHelper.setPaddings(attr, (short) 0);
                    BoxAttrHelper.setBorderWidths(attr, (short) 0);
                    b = b.firstChild();
                    if (b != null) {
                        attr = b.getBoxAttributes();
                        attr.setElementState((byte) 4);
                        BoxAttrHelper.setMargins(attr, (short) 0);
                        BoxAttrHelper.setPaddings(attr, (short) 0);
                        BoxAttrHelper.setBorderWidths(attr, (short) 0);
                    }
                }
            }           
        }
        super.preLayout(pLayoutContext);
        // Stops after super.preLayout when no layout is needed or no control is attached.
        if ( !shouldDoLayout() || (_mFormControl == null) ) return;

        // Apply styling to actual form control which will be
        // rendered (background, etc. colors) and keep it hidden until layout.
        _mFormControl.applyStyle();
        _mFormControl.visible(false); 
        // Button handling is chosen only for a button element that already has a child box.
        // Otherwise the control's own size is cached and used as the intrinsic, minimum, maximum
        // and visible width alike.
        if (_mButtonControl && firstChild() != null) { 
            _mButtonHandling = true;
        }
        else {
            _prepareFormControl();
            _mMaxVisibleWidth = _mMinVisibleWidth = _mVisibleWidth = _mIntrinsicWidth;
        }
        // Insets are read after applyStyle and kept for prepareForLayout and layout.
        _mInsets = _mFormControl.getInsets();
        int w = BoxAttrHelper.getWidth(getBoxAttributes());
        // A width other than the AUTO and PCT_VALUE markers is an explicit width; insets are added
        // on top, so width 100 with insets of 2 each side gives 104.
        if ( (w != BoxAttributesConstants.AUTO ) && ( w != BoxAttributesConstants.PCT_VALUE ) ) {
            w += _mInsets.left + _mInsets.right;
            _mMaxVisibleWidth = _mMinVisibleWidth = _mVisibleWidth = w;
        }
    }

    /**
     * Intrinsic size is the cached control size or, in button handling mode, the children's summed
     * max widths and tallest height plus insets. An absolutely positioned box takes the available
     * size; any other box uses resolved CSS width and height over the intrinsic size, then applies
     * min/max limits.
     */
    public void prepareForLayout(LayoutContext pLayoutContext, int pAvailableWidth, int pAvailableHeight) {
        checkDoLayout(pLayoutContext);
        if ( !shouldDoLayout() ) return;
        if (_mFormControl == null) return;
        _mBreaksTotal = -1;
        short intrinsicWidth = (short) _mIntrinsicWidth;
        short intrinsicHeight = (short) _mIntrinsicHeight;
        BoxAttributes bAttributes = getBoxAttributes();
        BoxAttrHelper.setContainingBlockSize(bAttributes, pAvailableWidth, pAvailableHeight, getDisplayManager());
        // Each setContainingBlockSize here is paired with resetParentSize after the values that
        // depend on it are read.
        _mTopBP = BoxAttrHelper.getBorderTopWidth(bAttributes) + BoxAttrHelper.getPaddingTop(bAttributes);
        _mBottomBP = BoxAttrHelper.getBorderBottomWidth(bAttributes) + BoxAttrHelper.getPaddingBottom(bAttributes); 
        BoxAttrHelper.resetParentSize(bAttributes);
        if (_mButtonHandling) {
            Box b = firstChild();
            intrinsicHeight = 0;
            intrinsicWidth = 0;
            // Example: two children with max widths 30 and 40 and heights 12 and 16, and insets of
            // 3 on every side, give an intrinsic size of 76 by 22.
            while (b != null) {
                b.prepareForLayout(pLayoutContext, pAvailableWidth, pAvailableHeight);
                intrinsicWidth += b.getMaxWidth();
                intrinsicHeight = (short) Math.max(intrinsicHeight, (short) b.getHeight());
                b = b.nextBox();
            }
            intrinsicWidth += _mInsets.left + _mInsets.right;
            intrinsicHeight += _mInsets.top + _mInsets.bottom;
        }
  
        int outerWidth, outerHeight; // Needed for below logic.
        short containerWidth, containerHeight;
        // An absolutely positioned control takes the whole available width and height and skips
        // CSS sizes and min/max limits.
        if (BoxHelper.isAbsolutePositioned(this, null)) {
            outerWidth=pAvailableWidth;
            outerHeight=pAvailableHeight;
        } else {
            short width = BoxAttrHelper.getWidth(bAttributes);
            // AUTO marks an unknown available width, which is passed on without removing
            // margins.
            if (pAvailableWidth != BoxAttributesConstants.AUTO) {
                int margins = BoxAttrHelper.getMarginLeft(bAttributes) + BoxAttrHelper.getMarginRight(bAttributes);
                pAvailableWidth-=margins;
            }
            BoxAttrHelper.setContainingBlockSize(bAttributes, pAvailableWidth, pAvailableHeight, getDisplayManager());
            containerWidth = BoxAttrHelper.getWidth(bAttributes);
            containerHeight = BoxAttrHelper.getHeight(bAttributes);
            // With PCT_VALUE and non-content box sizing, the left and right border and padding are
            // added back to the resolved width.
            if (width == BoxAttributesConstants.PCT_VALUE) {        
              boolean contentBoxSizing = BoxAttrHelper.isContentBoxSizing(bAttributes);
              if (!contentBoxSizing) {
                int startBP = (short) (BoxAttrHelper.getBorderLeftWidth(bAttributes)+BoxAttrHelper.getPaddingLeft(bAttributes));
                int endBP = (short) (BoxAttrHelper.getBorderRightWidth(bAttributes)+BoxAttrHelper.getPaddingRight(bAttributes));
                containerWidth+=startBP+endBP;
              }
            }
            // Example: a CSS width of 100 with left and right insets of 2 gives outerWidth 104; an
            // AUTO width uses the intrinsic width as it is.
            if (containerWidth==BoxAttributesConstants.AUTO) {
                outerWidth=intrinsicWidth;
            } else {
                outerWidth = containerWidth;
                // Fixed width and height form elements do not include insets.
                outerWidth += _mInsets.left + _mInsets.right;
            }
            if (containerHeight==BoxAttributesConstants.AUTO) {
                outerHeight = intrinsicHeight;
            } else {
                outerHeight = containerHeight;
                // Fixed width and height form elements do not include insets.
                outerHeight += _mInsets.top + _mInsets.bottom;
            }
            // Example: min-width 80, max-width 60 and outerWidth 100 lower the min to 60, clamp
            // the width to 60, and the min check leaves it at 60.
            short minvalue = BoxAttrHelper.getMinWidth(bAttributes);
            short maxvalue = BoxAttrHelper.getMaxWidth(bAttributes);
            // NONE means no max; a min above the max is lowered to the max, and the min is
            // applied last so it wins.
            if (maxvalue!=BoxAttributesConstants.NONE) {
                if (minvalue > maxvalue) minvalue = maxvalue;
                if (outerWidth > maxvalue) {
                    outerWidth = maxvalue;
                }
            }
            if (outerWidth < minvalue) outerWidth = minvalue;
            // Height follows the same min/max rules as width.
            minvalue = BoxAttrHelper.getMinHeight(bAttributes);
            maxvalue = BoxAttrHelper.getMaxHeight(bAttributes);
            if (maxvalue!=BoxAttributesConstants.NONE) {
                if (minvalue > maxvalue) minvalue = maxvalue;
                if (outerHeight > maxvalue) {
                    outerHeight = maxvalue;
                }
            }
            if (outerHeight < minvalue) outerHeight = minvalue;
            BoxAttrHelper.resetParentSize(bAttributes);
    
        }
  
        _mVisibleWidth = outerWidth;
        _mVisibleHeight = outerHeight;
    }
    
  /**
   * With no control, layout only clears the dirty and layout flags. In button handling mode
   * InLineBox lays out the children first, and the visible height is rebuilt from them plus the
   * top and bottom insets.
   */
  public void layout(LayoutContext pLayoutContext, int pAvailableWidth, int pAvailableHeight) {
      if ( !shouldDoLayout() ) return;
      if (_mFormControl == null) {
        setDirty(false);
        clearDoLayout();
        return;
      }
    
    if (_mButtonHandling) {
        // Starts from 0 before super.layout, and the insets are added after it returns.
        _mVisibleHeight = 0;
        Box b = firstChild();
        if (b != null && b instanceof InLineBlockBox && b.firstChild() != null) {
            Box bc = b.firstChild();    
        // Updates min-height of BoxInLine owner of <button></button>'s content
            int minht, pad;
            BoxAttributes ba = getBoxAttributes();              
            BoxAttrHelper.setContainingBlockSize(ba, pAvailableWidth, pAvailableHeight, this.getDisplayManager());
            pad = BoxAttrHelper.getPaddingTop(ba);
            pad += BoxAttrHelper.getPaddingBottom(ba);
            BoxAttrHelper.resetParentSize(ba);
            ba = bc.getBoxAttributes();
            // Example: a min-height of 30 on the inner child, with padding of 4 top and 6 bottom
            // on this box, becomes 20. A negative result is held at 0, and AUTO or percentage
            // min-heights are left alone.
            minht = BoxAttrHelper.getMinHeight(ba);
            if (minht != BoxAttributesConstants.AUTO && minht != BoxAttributesConstants.PCT_VALUE) {
                minht -= pad;
                if (minht < 0) minht = 0;
                ba._mMinHeight = (short) minht;             
            }
        }
        super.layout(pLayoutContext, pAvailableWidth, pAvailableHeight);
        BoxAttrHelper.setVisibility(getParent().getBoxAttributes(), KeywordConstants.V_HIDDEN);
        _mVisibleHeight += _mInsets.top + _mInsets.bottom;
    }
      
      // BEWARE: _mVisibleHeight could have been reset by super.layout ... so everything
      // must come after super.layout();
      _mFormControl.getComponent().doLayout();
      _mFormControl.setDimension(_mVisibleWidth, _mVisibleHeight);
      _mFormControl.visible(true);
      setDirty(false);
      clearDoLayout();
  }
    
  /**
   * Registers the current control with the new display manager; a null manager or a null control
   * registers nothing.
   */
  public void setDisplayManager(DisplayManager pDisplayManager) {
        super.setDisplayManager(pDisplayManager);
        if (pDisplayManager != null && _mFormControl != null) {
            pDisplayManager.addFormControl(_mFormControl);
        }
  }

    /**
     * The old control is removed from the display manager when one is set. The new one is bound to
     * this box, hidden until layout and registered. Passing null, as destroy does, only
     * unregisters. Clearing _mPrepareFormControl makes the next _prepareFormControl read the new
     * control's size.
     */
    private void setFormControl(FormControl pFormControl) {
        DisplayManager dspManager = getDisplayManager();

        if (dspManager != null) {
            if (_mFormControl != null) {
                dspManager.deleteFormControl(_mFormControl);
            }
        }
        _mFormControl = pFormControl;
        if (_mFormControl != null) {
            _mFormControl.setBox(this);
            _mFormControl.visible(false);
            if (dspManager != null) {
                dspManager.addFormControl(_mFormControl);
            }
        }
        _mPrepareFormControl = false;
    }

    /**
     * Caches the control's width and height once, and later calls reuse them until an attribute
     * update, a child update or a control swap clears _mPrepareFormControl.
     */
    private void _prepareFormControl() {
        if (!_mPrepareFormControl) {
          _mIntrinsicWidth = (short) _mFormControl.getWidth();
          _mIntrinsicHeight = (short) _mFormControl.getHeight();
          _mPrepareFormControl = true;
        }
    }
    
    private static Object getMetadataKey(ONode node) {
        return MetadataUtils.getContentMetadataKey(node);
    }

    private FormControl _mFormControl;
    /**
     * Set in preLayout for a button element with children; it switches breaks, painting and sizing
     * to the child-box path and is not set back to false in this class.
     */
    private boolean _mButtonHandling;
    /**
     * Starts at zero, so insets read before preLayout add nothing.
     */
    private Insets _mInsets = new Insets(0, 0, 0, 0);
    /**
     * True while _mIntrinsicWidth and _mIntrinsicHeight hold the attached control's size.
     */
    private boolean _mPrepareFormControl;
    private short _mIntrinsicWidth;
    private short _mIntrinsicHeight;
    /**
     * True when the content node is a button element; set once in the constructor.
     */
    private final boolean _mButtonControl;
}
