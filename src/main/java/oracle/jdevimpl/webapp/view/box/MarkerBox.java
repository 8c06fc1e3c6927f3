/*
 * Lays out a marker as an inline box. When it is flagged as a list-item marker, appendBox stores
 * each added box in one of three slots (text, glyph or image parent) instead of linking it as a
 * sibling. The first and last child then point at one slot chosen by priority: image parent, then
 * glyph, then text. preLayout drops the image slot when its image fails to load and, for an
 * explicit width, fixes all three visible widths to that width plus horizontal border and padding.
 * List-item markers paint no background.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

public class MarkerBox extends InLineBox
{
    /**
     * Must be set before children are appended, since appendBox routes into the slots only while
     * this is true.
     */
    private boolean _mListItemMarker = false;
    private TextBox _mTextBox;
    private GlyphBox _mGlyphBox;
	private ImageBox _mImageBox;
	/**
	 * Kept so the box wrapping the image stays referenced; its first child is the ImageBox.
	 */
	private Box _mImageParentBox;
    
    public MarkerBox(BoxAttributes attributes, ONode content)
    {
        super(attributes, content);
    }
    
    public void setListItemMarker(boolean listItemMarker)
    {
        _mListItemMarker = listItemMarker;
    }

    public boolean isListItemMarker()
    {
    	return _mListItemMarker;
    }
    
    public void setPrincipalBlockBox(Box box)
    {    	
    }
    
    public Box appendBox(Box childBox)
    {
        if (_mListItemMarker == false)
        {
            return super.appendBox(childBox);
        }
        else
        {
            // A later box of the same kind replaces the earlier one in its slot.
            if (childBox instanceof GlyphBox)
            {
                _mGlyphBox = (GlyphBox)childBox;
            }
            else if (childBox instanceof TextBox)
            {
                _mTextBox = (TextBox)childBox;
            }
            else
            {
            	// box is imageParentBox, e.g blockbox
            	// store the imageParentBox for referencing to
            	// make sure that the imageParentBox does not
            	// get removed.
            	_mImageParentBox = childBox;
            	// Any box that is neither glyph nor text is taken as an image parent, so its first
            	// child must be an ImageBox or the cast throws.
            	_mImageBox = (ImageBox)childBox.firstChild();          
            	
            	// mark initial layout of imagebox as being only
            	// preliminary, so that further layouts are
            	// triggered if loading the image fails
            	_mImageBox.relayoutOnError(true); 
            }

            // First and last child both point at the single highest-priority slot, so text added
            // after a glyph leaves the glyph in place.
            resetFirstLastChild();
            
            // we don't really keep the linkbox of the
            // marker content.
            childBox._mPrevious        = null;
            childBox._mNext            = null;
            childBox._mVisualPrevious  = null;
            childBox._mVisualNext      = null;

            // lets make sure the markerContent has
            // the right parent
            childBox.setParent(this);
            // Both the logical and the visual parent are set, since the box is reached only
            // through the slots.
            childBox.setVisualParent(this);

            return childBox;
        }
    }

    public Box firstChild()
    {
        if (_mListItemMarker == false)
        {
            return super.firstChild();
        }
        else
        {
        	// Same priority as resetFirstLastChild, read straight from the slots.
        	if (_mImageParentBox != null)
        	{
        		return _mImageParentBox;
        	}
        	else if (_mGlyphBox != null)
            {
                return _mGlyphBox;
            }
            else
            {
                return _mTextBox;
            }
        }
    }

    public Box lastChild()
    {
        if (_mListItemMarker == false)
        {
            return super.lastChild();
        }
        else
        {
        	if (_mImageParentBox != null)
        	{
        		return _mImageParentBox;
        	}
        	else if (_mGlyphBox != null)
            {
                return _mGlyphBox;
            }
            else
            {
                return _mTextBox;
            }
        }
    }
    
    private void resetFirstLastChild()
    {
        if (_mImageParentBox != null)
        {
        	_mFirstChild = _mLastChild = _mImageParentBox;
        }
    	else if (_mGlyphBox != null)
        {
            _mFirstChild = _mLastChild = _mGlyphBox;
        }
        else
        {
            _mFirstChild = _mLastChild = _mTextBox;
        }        
    }
    
	public void preLayout(LayoutContext layoutContext)
	{		
		if (_mListItemMarker == true && _mImageParentBox != null)
		{
			// If the image failed to load, it is either broken or not
			// available. In that case, we make sure that the ListItemMarker
			// box doesn't try to look for the broken image			
			if (_mImageBox.isErrorLoading())
			{	
				// Clearing the slot lets the glyph or text slot become first and last child before
				// the superclass measures.
				_mImageParentBox = null;
				
				resetFirstLastChild();
			}
		}
		
		super.preLayout(layoutContext);		
		
		// When no layout is due, the widths computed by the superclass stand.
		if (!shouldDoLayout())
		{
		    return;
		}
		
		short w = BoxAttrHelper.getWidth(getBoxAttributes());
        if (w != BoxAttributesConstants.AUTO && w != BoxAttributesConstants.PCT_VALUE)
        {
            int border = BoxAttrHelper.getBorderLeftWidth(getBoxAttributes());
            int padding  = BoxAttrHelper.getPaddingLeft(getBoxAttributes());
            // Percentage padding counts as 0 here. For example, width 20 with left border 1 and
            // padding 2, and right border 1 with percentage padding, sets all three widths to 24.
            padding = (padding == BoxAttributesConstants.PCT_VALUE) ? 0 : padding;
            
            int leftBP = border + padding;
            
            border = BoxAttrHelper.getBorderRightWidth(getBoxAttributes());
            padding = BoxAttrHelper.getPaddingRight(getBoxAttributes());
            padding = (padding == BoxAttributesConstants.PCT_VALUE) ? 0 : padding;

            int rightBP = border + padding; 
            
            w += leftBP + rightBP;
            
            _mMaxVisibleWidth = w;
            _mMinVisibleWidth = w;
            _mVisibleWidth = w;
        }
	}
	
	public void prepareForLayout(LayoutContext layoutContext, int containingBlockWidth, int containingBlockHeight)
	{
	    // Decides up front whether layout is needed, so the superclass step is skipped entirely
	    // when it is not.
	    checkDoLayout(layoutContext);
	    
        if (!shouldDoLayout())
        {
            return;
        }	    
	    
		super.prepareForLayout(layoutContext, containingBlockWidth, containingBlockHeight);

	    BoxAttributes attr = getBoxAttributes();
        // The containing block size is set before width, border and padding are read, and it is
        // reset at the end of the method.
        BoxAttrHelper.setContainingBlockSize(attr, containingBlockWidth, containingBlockHeight, getDisplayManager());
        
        // an explicit width is widened by the border and padding
		short w = BoxAttrHelper.getWidth(attr);
		if (w != BoxAttributesConstants.AUTO)
		{
            int leftBP = 
                BoxAttrHelper.getBorderLeftWidth(attr) + BoxAttrHelper.getPaddingLeft(attr);
            int rightBP = 
                BoxAttrHelper.getBorderRightWidth(attr) + BoxAttrHelper.getPaddingRight(attr);	
			
            _mVisibleWidth = w + leftBP + rightBP;
		}
		
		BoxAttrHelper.resetParentSize(attr);
	}

    public void paintBackground( Graphics g, int xOffset, int yOffset, int width, int height )
    {
        // List-item markers skip the background; other markers paint it through the superclass.
        if ( _mListItemMarker )
        {
            return;
        }
        super.paintBackground( g, xOffset, yOffset, width, height );
    }	
}
