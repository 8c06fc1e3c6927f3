package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Insets;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.FormControl;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * Block-level box for a replaced element that contains a form control.
 * 1. the FormControl is attached to the box when it is constructed
 * 2. the FormControl is registered with the DisplayManager when the box
 *    is attached to a view (setDisplayManager())
 * 3. the FormControl is removed from the DisplayManager when the box
 *    is destroyed
 */
public class FormControlBlockBox extends BlockBox {
    //--- [Member data] ---
    private FormControl _mFormControl;

    private Insets _mInsets = new Insets(0, 0, 0, 0);

    private short _mIntrinsicWidth;
    private short _mIntrinsicHeight;

    public FormControlBlockBox(Box elementBox, FormControl formControl) {
      super((BlockBoxAttributes)elementBox.getBoxAttributes(), elementBox.getContent());
      
        setFormControl(formControl);
    }

    public Type getType() { return BOX_BLOCK; }

    @Override
    public boolean isReplacedImpl() {
        return true;
    }

    public void destroy() {
        // Make sure the _formControl has lost any references to the box.
        setFormControl(null);
        super.destroy();
        _mFormControl = null; // get rid of the ref to FormControl
    }

    // returns x + leftInset
    public int getX() {
        // Positions are reported at the content origin, inside the control's insets.
        return _mX + _mInsets.left;
    }

    // returns y + topInset
    public int getY() {
        return _mY + _mInsets.top;
    }

    public int updateAttribute(String attrName) {
        boolean setDirty = false;

        Object tagMetadataKey = getMetadataKey(getContent());
        // Only the prompt attribute of an isindex element is passed to the control. It marks the
        // ancestors dirty and returns 1 without calling the superclass.
        if (attrName.equalsIgnoreCase("prompt") &&
            HtmlMetadataKeys.ISINDEX_EL.equals(tagMetadataKey)) {
            _mFormControl.updateAttribute(attrName);
            setDirty= true;
        }
        if (setDirty) {
            BoxHelper.setAscendantsDirty(this);
            return 1;
        }
        return super.updateAttribute(attrName);
    }

    /**
     * Applies the style to the form control, hides it and reads its
     * preferred size before layout.
     */
    public void preLayout(LayoutContext layoutContext) {
        super.preLayout(layoutContext);

        if (!shouldDoLayout())
            return;
        
        // A box whose control was cleared keeps the superclass pre-layout but skips measuring,
        // since _prepareFormControl needs a control.
        if(_mFormControl == null)
            return;
        
        _mFormControl.applyStyle();
        
        // The control stays hidden from here until layout() gives it its size.
        _mFormControl.visible(false);
        _prepareFormControl();
        
    }

    /**
     * Sizes the box and its form control from the intrinsic size and the
     * containing block size.
     */
    public void layout(LayoutContext layoutContext, int cb_w, int cb_h) { 
        if (!shouldDoLayout())
            return;
        
        // With no control, the box is marked laid out and keeps whatever size it already had.
        if(_mFormControl == null) {
            setDirty(false);
            clearDoLayout();
            return;
        }
        
        int _cleft = _mInsets.left;
        int _cright = _mInsets.right;
        int _ctop = _mInsets.top;
        int _cbottom = _mInsets.bottom;

        short width = _mIntrinsicWidth;
        short height = _mIntrinsicHeight;

        // Handle insets
        width += _cleft + _cright;
        height += _ctop + _cbottom;

        // Calculate the content dimension
        BoxAttrHelper.setContainingBlockSize(getBoxAttributes(), cb_w, cb_h, getDisplayManager());
        short contentwidth = BoxAttrHelper.getWidth(getBoxAttributes());
        short contentheight = BoxAttrHelper.getHeight(getBoxAttributes());

        // Proportionally sized
        if (contentwidth == BoxAttributesConstants.AUTO) {
            _mVisibleWidth = width;
            if (contentheight == BoxAttributesConstants.AUTO) {
                _mVisibleHeight = height;
            }
            else {
                _mVisibleHeight = contentheight;
                _mVisibleWidth = (short) (width * ((float) _mVisibleHeight / height));
            }
        }
        else {
            _mVisibleWidth = contentwidth;
            if (contentheight == BoxAttributesConstants.AUTO) {
                _mVisibleHeight = (short) (height * ((float) _mVisibleWidth / width));
            }
            else {
                _mVisibleHeight = contentheight;
            }
        }

        // Handle 'min-width', 'max-width', etc...
        short minvalue = BoxAttrHelper.getMinWidth(getBoxAttributes());
        short maxvalue = BoxAttrHelper.getMaxWidth(getBoxAttributes());
        if (maxvalue != BoxAttributesConstants.NONE) {
            // When min exceeds max, min is lowered to max, so the max bound wins. For example, min
            // 80 and max 60 give 60 whatever the computed size.
            if (minvalue > maxvalue) {
                minvalue = maxvalue;
            }
            if (_mVisibleWidth > maxvalue) {
                _mVisibleWidth = maxvalue;
            }
        }
        // The min bound applies even when no max is set.
        if (_mVisibleWidth < minvalue) {
            _mVisibleWidth = minvalue;
        }

        minvalue = BoxAttrHelper.getMinHeight(getBoxAttributes());
        maxvalue = BoxAttrHelper.getMaxHeight(getBoxAttributes());
        if (maxvalue != BoxAttributesConstants.NONE) {
            if (minvalue > maxvalue) {
                minvalue = maxvalue;
            }
            if (_mVisibleHeight > maxvalue) {
                _mVisibleHeight = maxvalue;
            }
        }
        if (_mVisibleHeight < minvalue) {
            _mVisibleHeight = minvalue;
        }

        // Undoes the containing block size set above once the dimensions have been read.
        BoxAttrHelper.resetParentSize(getBoxAttributes());

        // resize the FormControl
        _mFormControl.setDimension(_mVisibleWidth, _mVisibleHeight);
        // The control was hidden in preLayout and is shown again only after it has its final size.
        _mFormControl.visible(true);

        setDirty(false);
        clearDoLayout();
    }

    /**
     * Paints the form control's component when it is not the active
     * component, then lets the BlockBox paint.
     */
    protected void paintContentInner(Graphics g, int org_x, int org_y, boolean selectionPainted) {
        // The active component draws itself, so it is painted here only when it is not active,
        // into a translated copy of the graphics.
        if (_mFormControl != null && !_mFormControl.isActiveComponent()) {
            if (Debug.DEBUG_VIEWER && Debug.TRACE_RENDERING) {
                System.out.println("Paint content: " + this);
            }
            Graphics scratch = g.create();
            scratch.translate(org_x, org_y);
            _mFormControl.getComponent().paint(scratch);
            }
        // Ask the BlockBox to paint regardless
        super.paintContentInner(g, org_x, org_y, selectionPainted);    
        }

    /**
     * Override to add extra resource of this box. In this case,
     * the _formControl.
     */
    public void setDisplayManager(DisplayManager manager) {
        super.setDisplayManager(manager);
        // Registration happens only once the box has a manager; a control set before that point is
        // added here.
        if (manager != null) {
            if (_mFormControl != null) {
                manager.addFormControl(_mFormControl);
            }
        }
    }

    /**
     * Replaces the FormControl, removing the old one from the
     * DisplayManager and registering the new one.
     */
    private void setFormControl(FormControl formControl) {
        DisplayManager manager = getDisplayManager();
        // The old control is deleted before the field is replaced, so the manager never holds a
        // control that no box owns.
        if (manager != null) { // need to delete before it get replaced
            if (_mFormControl != null)
                manager.deleteFormControl(_mFormControl);
        }

        _mFormControl = formControl;
        if (_mFormControl != null) {
            _mFormControl.setBox(this);
            // A new control starts hidden and is shown only by layout().
            _mFormControl.visible(false);

            if (manager != null) {
                manager.addFormControl(_mFormControl);
            }
        }

    }

    private void _prepareFormControl() {
        // The preferred size is narrowed to short, matching the visible size fields.
        _mIntrinsicWidth = (short) _mFormControl.getComponent().getPreferredSize().getWidth();
        _mIntrinsicHeight = (short) _mFormControl.getComponent().getPreferredSize().getHeight();
        _mVisibleWidth = _mIntrinsicWidth;
        _mVisibleHeight = _mIntrinsicHeight;
        _mMinVisibleWidth = _mIntrinsicWidth;
        _mMaxVisibleWidth = _mIntrinsicWidth;

        _mInsets = _mFormControl.getInsets();
        // Only the left and right insets are added here; layout() adds all four insets to its own
        // copy of the intrinsic size.
        int lr = _mInsets.left + _mInsets.right;
        _mMinVisibleWidth += lr;
        _mMaxVisibleWidth += lr;
        _mVisibleWidth += lr;
    }

    /**
     * get metadata key for a element
     */
    private static Object getMetadataKey(ONode node) {
        return MetadataUtils.getContentMetadataKey(node);
    }
}
