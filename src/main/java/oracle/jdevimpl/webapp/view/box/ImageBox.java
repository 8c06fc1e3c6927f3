package oracle.jdevimpl.webapp.view.box;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.ImageHelperListener;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * ImageBox is the box associated with the IMG element.
 */
public class  ImageBox
      extends InLineBox
        implements ImageHelperListener
{
  //~ Static fields/initializers -================================================  

    public static final Class CLAZZ = ImageBox.class;
    /** Default image width */
    public static final int DFLT_WIDTH = 29;
    /** Default image height */
    public static final int DFLT_HEIGHT = 29;
    /** Image displayed when no images are available */
    public static final String MISSING_IMAGE =
        "/oracle/jdevimpl/icons/images/j2ee/image-missing.gif";     
    // displayed when this doc is still being loaded
    private static final String LOADING_IMAGE =
        "/oracle/jdevimpl/icons/images/j2ee/image-loading.gif";

    private static Image                  _mMissingImage = null;
    private static Image                  _mLoadingImage = null;

  //~ Instance fields ------------------------------------------------------------  
  
    // URL of the image
    private URL               _mSrcURL;
    private ResourceProducer  _mResourceProducer;
    // Image to be displayed
    private Image             _mImage;
    
    // Whether any error occured in loading this image
    private boolean           _mErrorLoading;
    // Indicates whether a relayout should be performed on error.
    private boolean           _mRelayoutOnError;
    // whether image preparation was done earlier
    protected boolean         _mPrepareImage;
    // height of the image
    protected short           _mIntrinsicHeight;
    // width of the image
    protected short           _mIntrinsicWidth;
    // whether to use user dimension specified with height and width attribute
    private boolean           _mUseUserDimension;

  //~ Constructors ---------------------------------------------------------------  

    /**
     * Constructor
     */
    public  ImageBox(BoxAttributes boxAttrs,  ONode content,
                     ResourceProducer imgResourceProducer)
    {
        super(boxAttrs, content);
        if (imgResourceProducer != null)
        {
            _mSrcURL = imgResourceProducer.getResourceURL();
        }
        _mResourceProducer = imgResourceProducer;
    }

  //~ Methods --------------------------------------------------------------------  
  
    // Override Box method
    public boolean isReplacedImpl()
    {
        return true;
    }

    /**
     * Destroy
     */
    public void destroy()
    {        
        if (_mSrcURL != null && _mImage != null)
        {
            getDisplayManager().getImageHelper().unload(_mSrcURL);
        }

        _mImage       = null;
        _mSrcURL      = null;
        super.destroy();
    }    
       
    /**
     * preLayoutBox is the first pass of the layout for ANY box.
     * 
     * @inheritDoc
     */
    public void preLayout(LayoutContext defaults)
    {
        if (defaults.isLayoutStopRequested())
        {
            return;
        }

        super.preLayout(defaults);
        if (!shouldDoLayout())
        {
            return;
        }
        
        _mIntrinsicHeight = -1;
        _mIntrinsicWidth = -1;
        // Width is kept only when it is a usable value; AUTO, a negative percentage, or any
        // other negative length all collapse to -1, which means "not given".
        short w = BoxAttrHelper.getWidth(getBoxAttributes());
        if (w == BoxAttributesConstants.AUTO ||
            (w == BoxAttributesConstants.PCT_VALUE && BoxAttrHelper.getPercentageValue(getBoxAttributes(), "width") < 0) ||
            (w != BoxAttributesConstants.PCT_VALUE && w < 0))
        {
            w = -1;
        }                
        short h = BoxAttrHelper.getHeight(getBoxAttributes());
        
        // Same rule as for width: AUTO, a negative percentage, or any other negative value
        // becomes -1.
        if (h == BoxAttributesConstants.AUTO ||
            (h == BoxAttributesConstants.PCT_VALUE && BoxAttrHelper.getPercentageValue(getBoxAttributes(), "height") < 0) ||
            (h != BoxAttributesConstants.PCT_VALUE && h < 0))
        {
            h = -1;
        }

        // User dimensions are used only when both width and height survived the checks above. One
        // given value alone still falls back to the intrinsic size.
        if (w != -1 && h != -1)
        {
            _mUseUserDimension = true;
        }
        else
        {
            _mUseUserDimension = false;
        }

        // Prepare the image only once
        Image img = null;
        // The image is prepared once per source. updateAttribute("src") clears _mPrepareImage so
        // the next preLayout loads the new source. A null result keeps any earlier _mImage.
        if (!_mPrepareImage)
        {
            img          = _prepareImage(defaults.isReloadResources());
            _mPrepareImage = true;
            if (img != null)
            {
                _mImage = img;
            }
        }

        if (!_mUseUserDimension)
        {
            if (_mImage != null)
            {
                // getWidth(null) returns -1 while the size is still unknown, so the intrinsic size
                // can stay -1 until setDimension reports the real size through _checkForReflow.
                _mIntrinsicWidth  = (short) _mImage.getWidth(null);
                _mIntrinsicHeight = (short) _mImage.getHeight(null);
            }
            else
            {
                _mIntrinsicWidth  = DFLT_WIDTH;  // Dimensions of no image.gif
                _mIntrinsicHeight = DFLT_HEIGHT;
            }
        }

        // Set default size
        if (!_mUseUserDimension || BoxAttrHelper.getWidth(getBoxAttributes()) == BoxAttributesConstants.PCT_VALUE)
        {
            // A percentage width (PCT_VALUE) also starts from the intrinsic size, because the
            // percentage can only be resolved later in prepareForLayout against the containing
            // block.
            _setBoxWidthHeight(_mIntrinsicWidth, _mIntrinsicHeight);
        }
        else
        {
            // width and height should specify the size of the image,
            // therefore it is not in line with CSS2
            _setBoxWidthHeight(w, h);
        }

        // width still not available
        _setBoxMinMaxWidth();

        ONode content = getContent();

        if(content!= null)
        {    
            String align= content.getAttributeValue("align");

            // Only "absmiddle", matched without regard to case, sets VERTICAL_ALIGN_ABSMIDDLE. The
            // parent is flagged as well when it wraps the same content node.
            if ((align != null) && (align.trim().length() > 0) &&
                ("absmiddle".compareToIgnoreCase(align) == 0))
            {
                setFlag(VERTICAL_ALIGN_ABSMIDDLE);
                // set parent to show that they contain image box
                if (getParent().getContent() == content)
                {
                  getParent().setFlag(VERTICAL_ALIGN_ABSMIDDLE);
                }          
            }
        }
    }

    /**
     * Nothing is to be drawn while painting Background for an image box
     */
    public void paintBackground(Graphics g, int px, int py,int w, int h)
    {
        // Intentional nop
    }    

    public void paintBorder(Graphics g, int px, int py,int w, int h)
    {
        // Intentional nop
    }
    
    public void paintOutline(Graphics g, int px, int py,int w, int h)
    {        
        // Intentional nop!
    }
        
    /**
     * No runs around the Image box. Just paints it.
     *
     */
    protected void paintContentInner(Graphics g, int px, int py,boolean bPaintSelection)
    {
        if (Debug.DEBUG_VIEWER && Debug.TRACE_RENDERING)
        {
            System.out.println("Paint content: "+this);
        }
        
        // This placeholder is drawn when there is no image, and also after an error even if an
        // image object exists.
        if ((_mImage == null) || (_mErrorLoading))
        {
            // Draw a frame to indicate where the image was going to be drawn,
            // then the placeholder icon inside it (scaled down if the box is too small).
            g.setColor(Color.white);
            g.fillRect(px, py, _mVisibleWidth - 1, _mVisibleHeight - 1);            
            g.setColor(Color.gray);
            g.draw3DRect(px, py, _mVisibleWidth - 1, _mVisibleHeight - 1, false);

            // Load images when it first needs one.
            _createImages();
            
            // The loading icon is shown while an image exists and no error has been reported.
            // Otherwise the missing icon is shown.
            Image icon = !_mErrorLoading && _mImage != null ? _mLoadingImage : _mMissingImage;
            if (icon != null)
            {
                // The icon is drawn at its own size with a 5 pixel inset only when it fits with
                // more than 5 pixels to spare. Otherwise it is stretched to fill the box.
                if (_mVisibleWidth > icon.getWidth(null) + 5 && _mVisibleHeight > icon.getHeight(null) + 5)
                {
                    g.drawImage(icon, px + 5, py + 5, null);
                }
                else
                {
                    g.drawImage(icon, px, py, _mVisibleWidth, _mVisibleHeight, null);
                }
            }
            else
            {
                // Draw line from edge to edge 
                g.setColor(Color.red);
                // If either dimension equals the default size of 29, the cross uses 29x29
                // coordinates instead of the box size.
                if (_mVisibleWidth != DFLT_WIDTH && _mVisibleHeight != DFLT_HEIGHT)
                {
                    g.drawLine(px + 2, py + 2, px + _mVisibleWidth - 3, py + _mVisibleHeight - 3);
                    g.drawLine(px + 2, py + _mVisibleHeight - 3, px + _mVisibleWidth - 3, py + 2);
                }
                else
                {
                    // draw default image
                    g.drawLine(px + 2, py + 2, px + DFLT_WIDTH - 3, py + DFLT_HEIGHT - 3);
                    g.drawLine(px + 2, py + DFLT_HEIGHT - 3, px + DFLT_WIDTH - 3, py + 2);                    
                }
            }
        }
        else
        {
            if (_mImage != null)
            {
                g.drawImage(_mImage, px, py, _mVisibleWidth, _mVisibleHeight, null);
            }            
        }
    }
        
    /** Paints the selection only for non-annonymous Image boxes */
    protected boolean doesPaintSelection()
    {
        boolean selectionPaintCondition = !isAnnonymous();
        return selectionPaintCondition;
    }
    
    // Override ImageHelperListener
    public void setImage(Image img)
    {
        // if destroy() has been called
        if (destroyed())
        {
            return;
        }
        _mImage = img;
    }

    // Override ImageHelperListener
    public void doneLoading()
    {
        // if destroy() has been called
        if (destroyed())
        {
            return;
        }
        // When the display manager waits for images, no repaint or reflow is started from these
        // callbacks.
        if (!getDisplayManager().waitForImages())
        {
            // Only boxes with fixed user dimensions are repainted here. Boxes sized intrinsically
            // get their reflow through setDimension instead.
            if (_mUseUserDimension)
            {
                getDisplayManager().getRenderer().invalidated(this);
            }            
        }
    }

    // Override ImageHelperListener
    public void errorLoading()
    {
        // if destroy() has been called
        if (destroyed())
        {
            return;
        }
        _mErrorLoading = true;
        if (!getDisplayManager().waitForImages())
        {
            // Relayout on error dirties the ancestors and reflows them, so the box can resize, for
            // example to its alt text. Otherwise only this box is repainted at its current size.
            if (_mRelayoutOnError)
            {
                BoxHelper.setAscendantsDirty(this);
                getDisplayManager().reflowDirty(true);                    
            }
            else
            {
                getDisplayManager().getRenderer().invalidated(this);
            }            
        }
    }

    // Override ImageHelperListener
    public void setDimension(int width, int height)
    {
        // if destroy() has been called
        if (destroyed())
        {
            return;
        }
        if (!getDisplayManager().waitForImages())
        {
            _checkForReflow(width, height);
        }
    }
    
    public boolean isErrorLoading()
    {
        return _mErrorLoading;
    }
 
    /** 
     * The image box default behaviour is NOT call relayout on error
     * while loading so it can appear smoothly when it is fully loaded.
     * Set this to true it will change this behaviour which is useful
     * when ALT text is used on images which will resize to the size of
     * alt text if the image can not be loaded.
     */
    public void relayoutOnError(boolean relayout)
    {
        _mRelayoutOnError = relayout;
    }
   
    /**
     * Reflow happens only for intrinsic sizing, only for positive reported sizes, and only when
     * the size actually changed. This avoids endless reflow loops.
     */
    private void  _checkForReflow(int receivedWidth, int receivedHeight)
    {
        // Override box dimensions
        if (!_mUseUserDimension &&        
            receivedWidth >  0 && receivedHeight >  0 &&
            (_mIntrinsicWidth  != receivedWidth || _mIntrinsicHeight != receivedHeight))
        {
            // The cast to short truncates dimensions larger than 32767.
            _mIntrinsicWidth = (short) receivedWidth;
            _mIntrinsicHeight = (short) receivedHeight;
            _setBoxWidthHeight(_mIntrinsicWidth, _mIntrinsicHeight);            
            _setBoxMinMaxWidth();
            BoxHelper.setAscendantsDirty(this);
            getDisplayManager().reflowDirty(true);
        }
    }
    
    /*
     * IMG attributes specify the default, minimum and maximum size.
     */
    public void prepareForLayout(LayoutContext layoutContext, int containingBlockWidth, int containingBlockHeight)
    {
        checkDoLayout(layoutContext);
        if (!shouldDoLayout())
          return;
                
        short minvalue, maxvalue;
        

        // Inside a block parent, the image simply takes the containing block size and skips all
        // attribute handling below.
        if (getParent().getType() == BOX_BLOCK)
        {
            _mVisibleWidth     = containingBlockWidth;
            _mVisibleHeight    = containingBlockHeight;
            return;
        }        

        short ht;
        _mBreaksTotal = 0;
        
        // A percentage height is resolved against the nearest block or table cell
        short p= BoxAttrHelper.getPercentageValue(this.getBoxAttributes(), "height");
        // NONE marks "no percentage". For a percentage height, the height is resolved against
        // the first block or table-cell ancestor whose own height is a fixed value. If that
        // ancestor's height is auto or a percentage, the passed height is kept.
        if (p!= BoxAttributesConstants.NONE)
        {
            Box ncb= getVisualParent();
            while(ncb!= null)
            {
                if ((ncb.getType() == BOX_BLOCK) || (ncb.getType() == BOX_TABLE_CELL))
                {
                    ht = BoxAttrHelper.getHeight(ncb.getBoxAttributes());
                    if (ht != BoxAttributesConstants.AUTO && ht != BoxAttributesConstants.PCT_VALUE)
                    {
                        containingBlockHeight = ht;
                    }                
                    break;
                }
                ncb= ncb.getVisualParent();
            }
        }
                        
        // Set the containing block attributes to know the values of the
        // percentage and other auto directives. Containing block Value is
        // required for the enclosed box.
        BoxAttrHelper.setContainingBlockSize(getBoxAttributes(), containingBlockWidth,
                containingBlockHeight, getDisplayManager());

        // might be also done in prelayout
        short contentwidth = BoxAttrHelper.getWidth(getBoxAttributes());
        short contentheight = BoxAttrHelper.getHeight(getBoxAttributes());
        
        // When only one dimension is given, the other is scaled to keep the aspect ratio. For
        // example, an intrinsic size of 100x50 with width=40 gives height 50*(40/100.0)=20.
        if (contentwidth == BoxAttributesConstants.AUTO || contentwidth < 0)
        {
            _mVisibleWidth = _mIntrinsicWidth;
            if (contentheight == BoxAttributesConstants.AUTO || contentheight < 0)
            {
                _mVisibleHeight = _mIntrinsicHeight;
            }
            else
            {
                // Only height is specified - width relative to height
                _mVisibleHeight = (short)(contentheight);
                // The float division avoids integer truncation of the ratio. If the intrinsic
                // height is 0, the division gives Infinity or NaN before the cast to short.
                _mVisibleWidth = (short)(_mIntrinsicWidth * (_mVisibleHeight / (float)_mIntrinsicHeight)); 
            }
        }
        else
        {
            _mVisibleWidth = (short)(contentwidth);
            
            if (contentheight == BoxAttributesConstants.AUTO || contentheight < 0)
            {
                _mVisibleHeight = (short)(_mIntrinsicHeight * (_mVisibleWidth / (float)_mIntrinsicWidth));
            }
            else
            {
                // width and height are specified - no lock on aspect ratio preserved at all!!!
                _mVisibleHeight = (short)(contentheight);    
            }
            
        }

        // Clamp to BOX minimum and maximum width.
        minvalue = BoxAttrHelper.getMinWidth(getBoxAttributes());
        maxvalue = BoxAttrHelper.getMaxWidth(getBoxAttributes());
        // NONE means no maximum. When min exceeds max, max wins. The minimum is applied after
        // the maximum, so it is always enforced.
        if (maxvalue != BoxAttributesConstants.NONE)
        {
          if (minvalue > maxvalue)           
          {
            minvalue = maxvalue;
          }                
          if (_mVisibleWidth > maxvalue) 
          {
            _mVisibleWidth = maxvalue;
          }
        }
        if (_mVisibleWidth < minvalue) 
        {  
          _mVisibleWidth = minvalue;
        }


        // Clamp to BOX minimum and maximum height.
        minvalue = BoxAttrHelper.getMinHeight(getBoxAttributes());
        maxvalue = BoxAttrHelper.getMaxHeight(getBoxAttributes());
        if (maxvalue != BoxAttributesConstants.NONE)
        {
          if (minvalue > maxvalue)           
          {
            minvalue = maxvalue;
          }                
          if (_mVisibleHeight > maxvalue) 
          {
            _mVisibleHeight = maxvalue;
           }
        }
        if (_mVisibleHeight < minvalue) 
        {  
          _mVisibleHeight = minvalue;
        }

        // This undoes the containing block size set above, so the values do not leak to other
        // boxes.
        BoxAttrHelper.resetParentSize(getBoxAttributes());    
    }
    
    public int updateAttribute(String name)
    {
        int reflowLevel;
        String imageURI;
        // Changing src resets the prepare and error state so the image reloads on the next layout.
        // A floated image gets a wider reflow level (3) than an inline one (1).
        if (name.compareToIgnoreCase("src")==0)
        {
            imageURI   = getContent().getAttributeValue("src");
            _mSrcURL   = _getSourceURL(imageURI);
            _mPrepareImage = false;
            _mErrorLoading = false;
            BoxHelper.setAscendantsDirty(this);
            if (BoxHelper.isFloatedBox(this))
            {
                reflowLevel = 3;
            }
            else
            {
                reflowLevel = 1;
            }                
            
        }
        else if (name.compareToIgnoreCase("align")==0)
        {
            reflowLevel = 3;
        }
        else
        {
            reflowLevel = super.updateAttribute(name);
        }
        
        return reflowLevel;
    }

    private Image _prepareImage(boolean reload)
    {
        // Without a URL, the image is decoded synchronously from the producer's bytes. If there
        // are no bytes, the result is no image.
        if (_mSrcURL == null)
        {
            if (_mResourceProducer != null)
            {
                byte[] b = _mResourceProducer.getResourceByteArray();                
                if (b != null)
                {
                  ImageIcon icon = new ImageIcon(b);
                  _mImage = icon.getImage();
                  return _mImage;
                }
            }
            _mImage = null;
            return null;
        }

        Image image = null;

        // The third argument is true only when the box sizes itself from the image. It then needs
        // dimension callbacks to reflow.
        if (_mUseUserDimension)
        {
            image = getDisplayManager().getImageHelper().load(_mSrcURL, this, false, _mRelayoutOnError, reload);
        }
        else
        {
            image = getDisplayManager().getImageHelper().load(_mSrcURL, this, true, _mRelayoutOnError, reload);
        }
                
        return image;
    }
    
    private URL _getSourceURL(String imageURI)
    {
        URL srcURL;
        // A missing src attribute gives a null URL, so _prepareImage falls back to the resource
        // producer.
        if (imageURI == null)
        {
            return null;
        }
        else
        {
            srcURL = getContent().getDocument().getResourceProducer(imageURI).getResourceURL();
        }
            
        return srcURL;
    }
    
    private void _setBoxWidthHeight(short width, short height)
    {
        _mVisibleWidth = width;
        _mVisibleHeight = height;
    }
    
    private void _setBoxMinMaxWidth()
    {
        _mMinVisibleWidth = _mVisibleWidth;
        _mMaxVisibleWidth = _mVisibleWidth;
    }
    
    private void _createImages()    
    {
        // The placeholder icons are static and loaded lazily on first paint. They are shared by
        // all ImageBox instances. A resource that fails to load is retried on later paints.
        if (_mMissingImage == null)
        {
            ImageIcon imageIcon = _createIcon(MISSING_IMAGE);
                
            if (imageIcon != null)
            {
                _mMissingImage = imageIcon.getImage();
            }
        }
            
        if (_mLoadingImage == null)
        {
            ImageIcon imageIcon = _createIcon(LOADING_IMAGE);
                
            if (imageIcon != null)
            {
                _mLoadingImage = imageIcon.getImage();
            }
        }        
    }            
    
    protected ImageIcon _createIcon(String file) 
    {
        // The resource path is resolved against this class's class loader. A missing resource
        // returns null, and painting then falls back to drawing a red cross.
        URL imgURL = CLAZZ.getResource(file);
        if (imgURL != null) 
        {
            return BoxHelper.createImageIcon(imgURL);
        } 
        return null;
    }
}
