/*
 * Paints a CSS box tree into an offscreen image that is kept between paints, then copies that
 * image onto the component's graphics. render picks one of three paths. With no live box tree it
 * shows a placeholder message. With a valid image it repaints only the pending dirty box into the
 * image. Otherwise it redraws the whole page or, for very large pages, a window of it. invalidated
 * records dirty boxes by merging them into their common ancestor and asks for a repaint, which
 * render later consumes. During a paint, boxes call back paintBackground, paintBorder and
 * paintOutline. Steps run as startRender, preRender, painting, postRender, flush and finishRender,
 * and the shared graphics, clip and top rendered box are set only between startRender and
 * finishRender.
 */
package oracle.jdevimpl.webapp.view.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.PaintContext;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.net.URL;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import oracle.bali.xml.share.SwitchableReference;
import oracle.ide.Ide;
import oracle.ide.util.IntHashMap;
import oracle.javatools.icons.OracleIcons;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.model.css.ActiveProperties;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.FormControl;
import oracle.jdevimpl.webapp.view.ImageHelperListener;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.box.BoxAttributes;
import oracle.jdevimpl.webapp.view.box.BoxAttributesConstants;
import oracle.jdevimpl.webapp.view.box.BoxConstants;
import oracle.jdevimpl.webapp.view.box.BoxHelper;
import oracle.jdevimpl.webapp.view.box.SplittableBox;
import oracle.jdevimpl.webapp.view.box.SplittedBoxPart;
import oracle.jdevimpl.webapp.view.box.TableBox;

/**
 * A CSS box tree renderer. In addition to box drawing the class takes care for
 * offscreen image management. All rendering actions should go through the
 * render() method.
 * <p>
 * The reference for offscreen image is kept as a switchable reference in an
 * attempt to decrease the memory consumption in IDE (the reference is made
 * weak while the display is hidden and strong while it is visible). A weakly
 * held image may be collected at any time, so getOffScreenImage() may return
 * null.
 * <p>
 * The maximum image size is limited to five times the screen dimensions because
 * of memory considerations.
 */
public class CSSRenderer implements Renderer {

  /**
   * Bit flags that name one side of a box, passed singly to drawBorderLine. There they choose the
   * trapezoid geometry, where the centred line goes, and which of the two shades a 3D style uses.
   */
  public static final short TOP_SIDE = (short) 0x0001;

  public static final short BOTTOM_SIDE = (short) 0x0002;

  public static final short LEFT_SIDE = (short) 0x0004;

  public static final short RIGHT_SIDE = (short) 0x0008;

  /**
   * Fallback colour for inset, outset, ridge and groove borders that have no colour of their own;
   * see getRenderColor.
   */
  private static final Color DEFAULT_BORDER_COLOR = Color.white;

  /**
   * Replaces the text colour as the fallback border colour of a TableBox, after the box opacity is
   * applied to it.
   */
  private static final Color TABLE_BORDER_COLOR = Color.lightGray;

  /**
   * Top level box which is responsible for the rendering.
   */
  private Box _mTopBox;
  // the render component's background before the page's was given to it
  private Color _mDefaultBackground;

  /**
   * DisplayManager.
   */
  private DisplayManager _mDisplayManager;

  /**
   * Outline renderer.
   *
   * @see #paintOutline(Box, Graphics, int, int, int, int)
   */
  private OutlineRenderer _mOutlineRenderer;

  /**
   * Renderer support.
   */
  private RendererSupport _mRendererSupport = new RendererSupport();

  /**
   * Boolean value which indicates whether the events about the rendering state
   * changes should be distributed to the RendererListener.
   */
  private boolean _mNotificationEnabled = true;

  /**
   * Cached reference to the current rendering graphics.
   */
  private Graphics _mCurrentGraphics;

  /**
   * Current rendering clip.
   */
  private Rectangle _mClip;

  /**
   * Current top box rendered.
   */
  private Box _mCurrentTopRenderedBox;

  /**
   * Maximum image dimension. The offscreen image size is limited to this values
   * in both dimensions.
   */
  private final Dimension m_MaximumSize;

  /**
   * If IDE window is too large we cannot make offscreen image to accomodate
   * entire page without sacrifying memory. The value indicates whether it is
   * the case.
   */
  private boolean m_OversizedPage;

  /**
   * Location of the valid region in terms of absolute canvas coordinates.
   */
  private Rectangle m_ValidOffscreenBounds =  new Rectangle();

  /**
   * The offscreen area.
   */
  private SwitchableReference m_OffScreenImageRef;

  /**
   * A flag indicating whether the offscreen image is up to data.
   */
  private boolean m_SavedGraphicsValid;

  /**
   * Distinguish rendering from out-of-paint() invocation. Needed to solve a
   * problem with repaint requests which are received while CSSRenderer is
   * rendering.
   */
  private boolean m_RenderingInProgress;

  /**
   * Sign that particular portion of the tree was changed in runtime. This is
   * set to true and means that we will need to repaint the current rendering
   * area again for screen to reflect the current document state.
   */
  private boolean m_Invalidated;

  /**
   * Rectangle area of the document which is changed and should be updated.
   */
  private Rectangle m_InvalidArea;

  /**
   * Minimal box which covers all invalid areas.
   */
  private Box m_InvalidBox;

  /**
   * Cached label with the message drawn while no document box tree is
   * available.
   */
  private JLabelFormControl m_DisabledEditorMessage;

  /**
   * Builds the placeholder label, whose text is the looked-up prompt followed by " ...", and fixes
   * the offscreen size cap once for the life of the renderer.
   */
  public CSSRenderer() {
    String prompt = VisualArb.getString(58);
    OracleIcons.getIcon("throbber.gif");

    prompt = prompt + " ...";

    m_DisabledEditorMessage = new JLabelFormControl(prompt);

    // The placeholder code in render reads this gap back when it centres text and icon together,
    // and LEADING puts the text before the icon.
    m_DisabledEditorMessage.getComponent().setIconTextGap(6);
    m_DisabledEditorMessage.getComponent().setHorizontalTextPosition(
        SwingConstants.LEADING);

    // Starts from the usable window area of the local screen. With 1920x1040 bounds, the two lines
    // below give a cap of 9600x5200.
    m_MaximumSize = GraphicsEnvironment.getLocalGraphicsEnvironment()
            .getMaximumWindowBounds().getSize();
    m_MaximumSize.width  = m_MaximumSize.width * 5;
    m_MaximumSize.height = m_MaximumSize.height * 5;
  }

  /**
   * Forgets any saved image validity and any pending dirty region, so the first render after
   * switching trees redraws everything.
   */
  @Override
  public void init(DisplayManager manager,
                   Box            toplevelBox) {
    _mTopBox = toplevelBox;
    _mDisplayManager = manager;

    m_SavedGraphicsValid = false;
    m_InvalidBox         = null;
    m_InvalidArea        = null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void addRendererListener(RendererListener listener) {
    _mRendererSupport.addRendererListener(listener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void removeRendererListener(RendererListener listener) {
    _mRendererSupport.removeRendererListener(listener);
  }

  /**
   * Suppress rendering events.
   */
  public void disableEvents() {
    _mNotificationEnabled = false;
  }

  /**
   * Enable rendering events.
   */
  public void enableEvents() {
    _mNotificationEnabled = true;
  }

  /**
   * A dirty region is pointless here because the whole image will be redrawn. If a paint is
   * running, m_Invalidated stops render from marking its result valid.
   */
  @Override
  public void invalidated() {
    if (m_RenderingInProgress) {
      m_Invalidated = true;
    }

    m_SavedGraphicsValid = false;
    m_InvalidBox         = null;
    m_InvalidArea        = null;

    _mDisplayManager.getComponentHandle().repaint();
  }

  /**
   * Adds one box to the pending dirty region and repaints only its bounds, unless the region grows
   * to the whole page.
   */
  @Override
  public void invalidated(Box box) {
    // A fully obscured box has nothing visible to repaint.
    if (BoxHelper.isFullyObscured(box)) {
      return;
    }

    // A partly visible box is widened to its visible container. If there is none, the whole page
    // is invalidated instead.
    if (!BoxHelper.isFullyVisible(box)) {
      box = BoxHelper.findVisibleContainerBox(box);
      if (box == null) {
        invalidated();
        return;
      }
    }

    if (m_InvalidBox == null) {
      m_InvalidBox = box;
    }
    else {
      // Merging two dirty boxes keeps their nearest common ancestor. If that is missing or is the
      // top box, a full invalidation replaces the partial one.
      m_InvalidBox = BoxHelper.commonAncestor(m_InvalidBox, box);

      if ((m_InvalidBox == null) || (m_InvalidBox == _mTopBox)) {
        invalidated();
        return;
      }
    }

    // The area always comes from the merged box, so it grows as more boxes are added before the
    // next paint.
    m_InvalidArea = m_InvalidBox.getAbsSize(null);

    // Only this rectangle is requested. The pending box stays set until updateOffscreenImage
    // consumes it during the next render.
    _mDisplayManager.getComponentHandle().repaint(m_InvalidArea.x,
                                                  m_InvalidArea.y,
                                                  m_InvalidArea.width,
                                                  m_InvalidArea.height);
  }

  /**
   * Render document box tree.
   */
  @Override
  public void render(Graphics g) {
    // No usable tree, for example before init or after the tree was destroyed. Either the last
    // image is shown again or a centred placeholder message is painted.
    if ((_mTopBox == null) || _mTopBox.destroyed()) {
      startRender(g);
      try {
        // An image from an earlier render, if not yet collected, is shown unchanged rather than
        // the message.
        Image offScreenImage = getOffScreenImage();

        if (offScreenImage != null) {
          flushOffscreenImage(g);
        }
        else {
          Component comp = _mDisplayManager.getRenderComponent();

          // A non-opaque component gets nothing painted in this path.
          if (comp.isOpaque()) {
            Color oldColor = g.getColor();

            g.setColor(comp.getBackground());
            g.fillRect(0, 0, comp.getWidth(), comp.getHeight());

            JLabel disabledEditorLabel = m_DisabledEditorMessage.getComponent();
            // Both the label and the graphics get the same font, two points larger, so the width
            // measured below matches the text that is drawn.
            disabledEditorLabel.setFont(new Font(
                                            g.getFont().getName(),
                                            g.getFont().getStyle(),
                                            g.getFont().getSize() + 2));
            g.setFont(new Font(g.getFont().getName(), g.getFont().getStyle(),
                            g.getFont().getSize() + 2));
            String  prompt = disabledEditorLabel.getText();
            ImageIcon icon = (ImageIcon)disabledEditorLabel.getIcon();
            int promptWidth = g.getFontMetrics().stringWidth(prompt);
            int iconWidth = (icon == null ? 0 : icon.getIconWidth());
            int totalWidth =
              promptWidth + disabledEditorLabel.getIconTextGap() +
              iconWidth;
            // Centres text plus gap plus icon horizontally. For a 400-wide component and
            // totalWidth 120, x = 200 - 60 = 140, and y is the text baseline at mid-height.
            int x = comp.getWidth() / 2 - totalWidth / 2;
            int y = comp.getHeight() / 2;

            g.setColor(comp.getForeground());
            g.drawString(prompt, x, y);

            if (icon != null) {
              // The icon sits at the right end of the measured run, with its bottom edge on the
              // text baseline.
              g.drawImage(icon.getImage(),
                          x + totalWidth - iconWidth, y - icon.getIconHeight(),
                          icon.getImageObserver());
            }

            // Keeps the label's bounds in step with where the message was painted.
            disabledEditorLabel.setLocation(x, y);
            Dimension dim = disabledEditorLabel.getPreferredSize();
            disabledEditorLabel.setSize(dim);

            g.setColor(oldColor);
          }
        }
      }
      finally {
        // This path reports status 1 to listeners, while both tree paths below report 0.
        finishRender(1);
      }
      return;
    }

    // The clip may be null; canUseOffscreenImage treats a null clip as not coverable on oversized
    // pages.
    Rectangle graphicsClip = g.getClipBounds();
    // Fast path: the saved image still covers what is needed, so only the pending dirty box, if
    // any, is repainted into it before it is copied out.
    if (canUseOffscreenImage(graphicsClip)) {
      if (Debug.DEBUG_VIEWER) {
      }

      Graphics osg = getOffscreenGraphics(graphicsClip);

      startRender(osg);
      try {
        updateOffscreenImage(osg);
        flushOffscreenImage(g);
      }
      finally {
        // Switched back to the target graphics before finishRender, so form controls are painted
        // onto the component and not into the image.
        _mCurrentGraphics = g;
        finishRender(0);
        osg.dispose();
      }

      if (Debug.DEBUG_VIEWER) {
      }
    }
    else {
      // Full redraw. The flag lets invalidated() calls made during this paint set m_Invalidated,
      // which is cleared first.
      m_RenderingInProgress = true;
      m_Invalidated         = false;
      // This call may grow the image and decides whether the page counts as oversized, which the
      // branch below depends on.
      Graphics osg = getOffscreenGraphics(graphicsClip);
      Box boxToPaint = null;

      // Normal page: clip to the document size and paint from the top box.
      if (! m_OversizedPage) {
        Dimension d = _mDisplayManager.getDocumentDimension();
        int width  = d.width;
        int height = d.height;

        osg.setClip(0, 0, width, height);
        boxToPaint = _mTopBox;
      }
      else {
        // Oversized page: the clip is a window of at most the maximum size, anchored at the
        // current window origin in document coordinates (the graphics is already translated). Only
        // the smallest box enclosing that window is painted.
        osg.setClip(m_ValidOffscreenBounds.x,
                    m_ValidOffscreenBounds.y,
                    m_MaximumSize.width,
                    m_MaximumSize.height);
        boxToPaint = BoxHelper.findEnclosingBox(_mTopBox,
                                                osg.getClipBounds());
      }

      // startRender reads the clip set above, and preRender fills that clip with the canvas colour
      // before any box paints.
      startRender(osg);
      preRender(osg);

      try {
        updateOffscreenImage(osg, boxToPaint);
        postRender();

        // A change reported during this paint leaves the image marked stale, so the next paint
        // redraws it.
        if (! m_Invalidated) {
          m_SavedGraphicsValid = true;
        }

        flushOffscreenImage(g);
        // Same reason as in the fast path: finishRender must paint form controls on the target
        // graphics.
        _mCurrentGraphics = g;
      }
      finally {
        m_RenderingInProgress = false;

        finishRender(0);
        osg.dispose();
      }
    }
  }

  /**
   * Method associated with the display of the top view component. When
   * component is hidden we switch reference to the offscreen image to weak
   * one - it may be garbage collected under memory pressure.
   */
  public void displayVisibilityChanged(boolean visible) {
    // Before the first image exists there is no reference to switch.
    if (m_OffScreenImageRef != null) {
      m_OffScreenImageRef.setWeak(!visible);
    }
  }

  /**
   * Return reference to the offscreen image. The image may be garbage collected
   * at any time and return null.
   */
  public Image getOffScreenImage() {
    return (m_OffScreenImageRef == null ? null :
            (Image)m_OffScreenImageRef.get());
  }

  /**
   * Decides whether the saved image can be copied out as it is, instead of being redrawn from the
   * top. This requires a valid image that has not been collected and that covers the page or the
   * requested clip.
   */
  private boolean canUseOffscreenImage(Rectangle graphicsClip) {
    if (m_SavedGraphicsValid) {
      Image offScreenImage = getOffScreenImage();

      if (offScreenImage == null) {
        return false;
      }

      // Size is at least 1x1, so an empty page still needs a non-empty image.
      Dimension pageSize = _mDisplayManager.getDocumentDimension();

      pageSize.width  = Math.max(1, pageSize.width);
      pageSize.height = Math.max(1, pageSize.height);

      // For a page below the cap, the image must cover the whole page. A 800x600 page with a
      // 960x720 image passes; a 1000x600 page with the same image does not.
      if ((pageSize.width < m_MaximumSize.width) &&
          (pageSize.height < m_MaximumSize.height)) {
        if ((offScreenImage.getWidth(null) >= pageSize.width) &&
            (offScreenImage.getHeight(null) >= pageSize.height)) {
          return true;
        }

        return false;
      }
      else if (m_OversizedPage) {
        if (graphicsClip == null) {
          return false;
        }

        int imageWidth  = offScreenImage.getWidth(null);
        int imageHeight = offScreenImage.getHeight(null);
        Rectangle imageArea = new Rectangle(m_ValidOffscreenBounds.x,
                                            m_ValidOffscreenBounds.y,
                                            imageWidth,
                                            imageHeight);

        if (imageArea.contains(graphicsClip)) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Consumes the pending dirty box. With nothing pending the image is left untouched and is only
   * copied out by the caller.
   */
  private void updateOffscreenImage(Graphics offScreenGraphics) {
    Box boxToPaint;

    if (m_InvalidBox != null) {
      boxToPaint = m_InvalidBox;

      // The dirty area becomes the current clip, so postRender restricts post-painting and
      // outlines to it, and getGraphicsClipBounds reports it.
      _mClip = m_InvalidArea;

      // Cleared before painting, so invalidations that arrive while painting start a fresh region
      // instead of being lost.
      m_InvalidArea = null;
      m_InvalidBox  = null;
      offScreenGraphics.setClip(_mClip);
      // cleared first (to the canvas, as preRender does): what was painted there before, such as a
      // selection, stays where no box paints a background
      offScreenGraphics.setColor(_mDisplayManager.getRenderComponent().getBackground());
      offScreenGraphics.fillRect(_mClip.x, _mClip.y, _mClip.width, _mClip.height);
      updateOffscreenImage(offScreenGraphics, boxToPaint);
      postRender();
    }
  }

  /**
   * Repaints boxToPaint, first widening it where a split inline box or a text decoration needs
   * more of the tree. It then finds the nearest ancestor whose own background fully covers the
   * area, so that background is painted again underneath.
   */
  private void updateOffscreenImage(Graphics offScreenGraphics,
                                    Box      boxToPaint) {
    // Used only to look up the byte value that marks the "none" text decoration.
    ActiveProperties apv =
      boxToPaint.getBoxAttributes().getUsedCssProperties();

    Box beforeAfterBox = boxToPaint;

    if (boxToPaint instanceof SplittableBox) {
      SplittableBox splittableBoxToPaint = (SplittableBox)boxToPaint;

      // A split box is widened to its nearest block ancestor, so every part of the split is
      // repainted together.
      if (splittableBoxToPaint.isSplittedBox()) {
        while ((boxToPaint.getType() != Box.BOX_BLOCK) &&
               (boxToPaint.getParent() != null)) {
          boxToPaint = boxToPaint.getParent();
        }
      }

      byte TEXT_NONE =
          apv.TEXT_DECORATION_PROPERTY.getByte(KeywordConstants.V_NONE);

      // Walks inline ancestors up to the first block. The first one whose decoration bits lack the
      // "none" bit becomes both the paint root and the background candidate, so its decoration is
      // redrawn whole.
      for (Box tmp = boxToPaint;
           (tmp != null) && (tmp.getType() != Box.BOX_BLOCK);
           tmp = tmp.getParent()) {
        byte textDecoration = BoxAttrHelper.getTextDecoration(tmp);

        if ((textDecoration & TEXT_NONE) == 0) {
          boxToPaint = tmp;
          beforeAfterBox = tmp;
          break;
        }
      }
    }

    boolean foundbgColor = false;

    // Walks up from the candidate. An opaque colour or a loaded background image that is not the
    // error marker ends the search at that box. A translucent colour only notes that a background
    // exists, and if the walk then reaches the root, the root is used.
    for (Box tmp = beforeAfterBox; tmp != null; tmp = tmp.getParent()) {
      if (foundbgColor && tmp.getParent() == null) {
        // fall back to the root box
        beforeAfterBox = tmp;
        break;
      }

      BoxAttributes attr = tmp.getBoxAttributes();
      Color bgColor = BoxAttrHelper.getBackgroundColor(attr);

      if (bgColor != null) {
        if (bgColor.getTransparency() == Transparency.TRANSLUCENT) {
          // this is a potential box for the beforeAfterBox
          foundbgColor = true;
        }
        else if (bgColor.getTransparency() == Transparency.OPAQUE) {
          // perfect
          beforeAfterBox = tmp;
          break;
        }
      }

      Object bgImage = BoxAttrHelper.getBackgroundImageObject(attr);

      if (

        // has a background image
        (bgImage != null) &&
        // and is not an ERROR image
        (!BoxAttributesConstants.ERROR_IMAGE.equals(bgImage))
      ) {
        // perfect
        beforeAfterBox = tmp;
        break;
      }
    }

    // When a separate background box was found, its before-content pass, then the dirty box's
    // content, then its after-content pass are painted. Otherwise the box is painted normally.
    if ((beforeAfterBox != null) && (beforeAfterBox != boxToPaint)) {
      renderBox(offScreenGraphics, boxToPaint, beforeAfterBox, beforeAfterBox);
    }
    else {
      renderBox(offScreenGraphics, boxToPaint);
    }
  }

  /**
   * Return offscreen image, creating a new one when the current image is
   * missing or too small.
   */
  private Image getOffscreenImage(Rectangle graphicsClip) {
    // Also sets m_OversizedPage and the window origin; canUseOffscreenImage and render both depend
    // on these afterwards.
    Image offScreenImage;

    // Clamped to at least 1x1, as in canUseOffscreenImage.
    Dimension pageSize = _mDisplayManager.getDocumentDimension();

    pageSize.width  = Math.max(1, pageSize.width);
    pageSize.height = Math.max(1, pageSize.height);

    Dimension requiredSize = pageSize;

    // Below the cap, 20% headroom lets the page grow a little without a new image. An 800x600 page
    // asks for 960x720, and the window is reset to the document origin.
    if ((pageSize.width < m_MaximumSize.width) &&
        (pageSize.height < m_MaximumSize.height)) {
      requiredSize.width  = (int)(pageSize.width * 1.2);
      requiredSize.height = (int)(pageSize.height * 1.2);
      m_OversizedPage = false;
      m_ValidOffscreenBounds.setBounds(0, 0, 0, 0);
    }
    else {
      // Very large pages are capped at the maximum size and flagged oversized. The flag is
      // cleared again once the page fits within the maximum size.
      requiredSize.width  =
        (int)Math.min(m_MaximumSize.width, pageSize.width * 1.2);
      // With a 9600x5200 cap, a 10000x3000 page asks for min(9600, 12000) x min(5200, 3600) =
      // 9600x3600.
      requiredSize.height =
        (int)Math.min(m_MaximumSize.height, pageSize.height * 1.2);
      m_OversizedPage = true;
    }

    // When the current window does not contain the clip, the window is moved to the clip's origin
    // (or the document origin without a clip). This is what makes the next full paint render that
    // part of the page.
    if (m_OversizedPage && ! canUseOffscreenImage(graphicsClip)) {
      if (graphicsClip != null) {
        m_ValidOffscreenBounds.setLocation(graphicsClip.getLocation());
      }
      else {
        m_ValidOffscreenBounds.setLocation(0, 0);
      }

      m_ValidOffscreenBounds.setSize(0, 0);
    }

    // An existing image large enough is reused, so shrinking a page never allocates a new image.
    offScreenImage = getOffScreenImage();

    // check for validity of the image
    if ((offScreenImage == null) ||
        (offScreenImage.getWidth(null) < requiredSize.width) ||
        (offScreenImage.getHeight(null) < requiredSize.height)) {
      // The component creates the image. The main window is the fallback when the component
      // cannot.
      offScreenImage =
          _mDisplayManager.getRenderComponent().createImage(requiredSize.width,
                                                            requiredSize.height);

      if (offScreenImage == null) {
        // can happen if there is no peer yet; fallback to main window
        offScreenImage =
            Ide.getMainWindow().createImage(requiredSize.width,
                                            requiredSize.height);
      }

      // Only the new image is held from now on.
      m_OffScreenImageRef = new SwitchableReference(offScreenImage);
    }

    return offScreenImage;
  }

  /**
   * Returns graphics that take document coordinates. With the window at x = 3000, document x 3000
   * lands on image column 0. The caller must dispose it.
   */
  private Graphics getOffscreenGraphics(Rectangle graphicsClip) {
    Image offscreen = getOffscreenImage(graphicsClip);

    Graphics osg = offscreen.getGraphics();
    osg.translate(-m_ValidOffscreenBounds.x,
                  -m_ValidOffscreenBounds.y);
    return osg;
  }

  /**
   * Draws the image at the window origin, undoing the translation in getOffscreenGraphics. Nothing
   * is drawn if the image is gone.
   */
  private void flushOffscreenImage(Graphics target) {
    Image offScreenImage = getOffScreenImage();

    if (offScreenImage != null) {
      target.drawImage(offScreenImage,
                       m_ValidOffscreenBounds.x,
                       m_ValidOffscreenBounds.y,
                       null);
    }
  }

  // BEGIN Renderer

  @Override
  public Graphics getGraphics() {
    // Non-null only between startRender and finishRender.
    return _mCurrentGraphics;
  }

  @Override
  public Box getTopRenderedBox() {
    return _mCurrentTopRenderedBox;
  }

  @Override
  public Rectangle getGraphicsClipBounds() {
    // During a partial repaint this is the dirty area, otherwise the clip read at startRender; it
    // is null outside a paint.
    return _mClip;
  }

  /**
   * Fills the box with its background colour, rounded when both border-radius values are positive,
   * then paints any background image on top. A fully transparent colour skips only the fill.
   */
  @Override
  public void paintBackground(Box     b,
                              Graphics g,
                              int      xOffset,
                              int      yOffset,
                              int      boxWidth,
                              int      boxHeight) {
    Color bgColor = BoxAttrHelper.getBackgroundColor(b.getBoxAttributes());

    if (bgColor.getAlpha() != 0) {
      g.setColor(bgColor);

      int hor = 0, ver = 0;
      CSSValues val = BoxAttrHelper.getCSSValues(b.getBoxAttributes());
      // The radius property is read as a list of two primitive values, horizontal first and
      // vertical second. Each is converted to a float and truncated to an int.
      OCSSValueList list = 
          (OCSSValueList)val.getCSSProperty("border-radius");
  
      if (list != null)
      {
        OCSSPrimitiveValue horRadius = (OCSSPrimitiveValue)list.getProperty(0);
        hor = (int)horRadius.getFloatValue((short) 26);
        OCSSPrimitiveValue verRadius = (OCSSPrimitiveValue)list.getProperty(1);
        ver = (int)verRadius.getFloatValue((short) 26);
        // Rounding needs both radii. With 8 and 0 the box is filled square.
        if(hor <= 0 || ver <= 0)
        {
          hor = 0;
          ver = 0;
        }
      }
      if(hor != 0)
      {
        g.fillRoundRect(xOffset, yOffset, boxWidth, boxHeight, hor, ver);
      }
      else
      {
        g.fillRect(xOffset, yOffset, boxWidth, boxHeight);
      }
    }

    paintBackgroundImage(b, g, xOffset, yOffset, boxWidth, boxHeight);
  }

  /**
   * Paints each side as its own line with its own width, colour and style, trimming sides for
   * split box parts. When border-radius is set, a single rounded outline is drawn instead.
   */
  @Override
  public void paintBorder(Box     b,
                          Graphics g,
                          int      xOffset,
                          int      yOffset,
                          int      boxWidth,
                          int      boxHeight) {
    Graphics2D g2 = (Graphics2D)g;

    // skip boxes lying outside the current clip
    Shape clip = g.getClip();

    // A box whose rectangle misses the current clip costs nothing to skip.
    if ((clip != null) && ! clip.intersects(xOffset, yOffset,
                                            boxWidth, boxHeight)) {
      return;
    }

    int topWidth = BoxAttrHelper.getBorderTopWidth(b.getBoxAttributes());
    int bottomWidth = BoxAttrHelper.getBorderBottomWidth(b.getBoxAttributes());
    int leftWidth = BoxAttrHelper.getBorderLeftWidth(b.getBoxAttributes());
    int rightWidth = BoxAttrHelper.getBorderRightWidth(b.getBoxAttributes());
    Color fgColor = BoxAttrHelper.getColor(b.getBoxAttributes());

    // For tables, the fallback colour handed to drawBorderLine is light grey scaled by the table's
    // opacity instead of the text colour.
    if (b instanceof TableBox) {
      float alpha = BoxAttrHelper.getOpacity(b.getBoxAttributes());
      fgColor = BoxAttrHelper.applyOpacity(TABLE_BORDER_COLOR, alpha);
    }

    if (b instanceof SplittedBoxPart) {
      SplittedBoxPart splittedBoxPart = (SplittedBoxPart)b;

      // remove appropriate left/right borders
      switch (splittedBoxPart.getPosition()) {
        case 1 :
          leftWidth = 0;
          break;
        case 2 :
          leftWidth = 0;
          rightWidth = 0;
          break;
        case 3 :
          rightWidth = 0;
          break;
      }
    }
    
    CSSValues val = BoxAttrHelper.getCSSValues(b.getBoxAttributes());
    OCSSValueList list = 
          (OCSSValueList)val.getCSSProperty("border-radius");
    int hor = 0, ver = 0;
    if (list != null)  {
      OCSSPrimitiveValue horRadius = (OCSSPrimitiveValue)list.getProperty(0);
      hor = (int)horRadius.getFloatValue((short) 26);
      OCSSPrimitiveValue verRadius = (OCSSPrimitiveValue)list.getProperty(1);
      ver = (int)verRadius.getFloatValue((short) 26);
      if(hor <= 0 || ver <= 0) {
        hor = 0;
        ver = 0;
      }
    }

    // Rounded case: one round rectangle in the top colour with the top width and round caps and
    // joins. The other sides' widths, colours and styles are not used.
    if(hor != 0)
    {
      g.setColor(BoxAttrHelper.getBorderTopColor(b.getBoxAttributes()));
      BasicStroke stroke = new BasicStroke(topWidth, BasicStroke.CAP_ROUND, 
                                 BasicStroke.JOIN_ROUND);
      g2.setStroke(stroke);
      g.drawRoundRect(xOffset, yOffset, boxWidth, boxHeight, hor, ver);
      return;
    }

    // render borders separately since different color and style
    // might be applied
    if (topWidth > 0) {
      if(hor <= 0)
      {
        drawBorderLine((Graphics2D)g, xOffset + hor, yOffset, boxWidth - 2 * hor, 0,
                   topWidth, false, BoxAttrHelper.getBorderTopColor(b
                                                                    .getBoxAttributes()),
                   BoxAttrHelper.getBorderTopStyle(b.getBoxAttributes()),
                   fgColor, TOP_SIDE, false, leftWidth, rightWidth);
      }
      else
      {
        drawBorderLine((Graphics2D)g, xOffset + hor, yOffset, boxWidth - 2 * hor, 0,
                   topWidth, false, BoxAttrHelper.getBorderTopColor(b
                                                                    .getBoxAttributes()),
                   BoxAttrHelper.getBorderTopStyle(b.getBoxAttributes()),
                   fgColor, TOP_SIDE, true, hor, ver);
      }
    }

    if (bottomWidth > 0) {
      if(hor <= 0)
      {
        // The bottom line starts bottomWidth above the box's bottom edge, so the border stays
        // inside the box.
        drawBorderLine((Graphics2D)g, xOffset + hor, yOffset + boxHeight - bottomWidth,
                   boxWidth - 2 * hor, 0, bottomWidth, false,
                   BoxAttrHelper.getBorderBottomColor(b.getBoxAttributes()),
                   BoxAttrHelper.getBorderBottomStyle(b.getBoxAttributes()),
                   fgColor, BOTTOM_SIDE, false, leftWidth, rightWidth);
      }
      else
      {
        drawBorderLine((Graphics2D)g, xOffset + hor, yOffset + boxHeight - bottomWidth,
                   boxWidth - 2 * hor, 0, bottomWidth, false,
                   BoxAttrHelper.getBorderBottomColor(b.getBoxAttributes()),
                   BoxAttrHelper.getBorderBottomStyle(b.getBoxAttributes()),
                   fgColor, BOTTOM_SIDE, true, hor, ver);
      }
    }

    if (leftWidth > 0) {
      if(hor <= 0)
      {
        drawBorderLine((Graphics2D)g, xOffset, yOffset + ver, 0, boxHeight - 2 * ver,
                   leftWidth, false, BoxAttrHelper
                   .getBorderLeftColor(b.getBoxAttributes()), BoxAttrHelper
                   .getBorderLeftStyle(b.getBoxAttributes()), fgColor, LEFT_SIDE,
                   false, topWidth, bottomWidth);
      }
      else
      {
        drawBorderLine((Graphics2D)g, xOffset, yOffset + ver, 0, boxHeight - 2 * ver,
                   leftWidth, false, BoxAttrHelper
                   .getBorderLeftColor(b.getBoxAttributes()), BoxAttrHelper
                   .getBorderLeftStyle(b.getBoxAttributes()), fgColor, LEFT_SIDE,
                   true, hor, ver);
      }
    }

    if (rightWidth > 0) {
      if(hor <= 0)
      {
        // Like the bottom, the right line starts rightWidth inside the right edge.
        drawBorderLine((Graphics2D)g, xOffset + boxWidth - rightWidth, yOffset + ver, 0,
                   boxHeight - 2 * ver, rightWidth, false,
                   BoxAttrHelper.getBorderRightColor(b.getBoxAttributes()),
                   BoxAttrHelper.getBorderRightStyle(b.getBoxAttributes()),
                   fgColor, RIGHT_SIDE, false, topWidth, bottomWidth);
      }
      else 
      {
        drawBorderLine((Graphics2D)g, xOffset + boxWidth - rightWidth, yOffset + ver, 0,
                   boxHeight - 2 * ver, rightWidth, false,
                   BoxAttrHelper.getBorderRightColor(b.getBoxAttributes()),
                   BoxAttrHelper.getBorderRightStyle(b.getBoxAttributes()),
                   fgColor, RIGHT_SIDE, true, hor, ver);
      }
    }
  }

  /**
   * Hidden and none draw nothing. V_FULL fills the whole box with the outline colour at once. Any
   * other style is queued on the outline renderer and drawn later by paintOutlines, which
   * postRender calls after all boxes are painted.
   */
  @Override
  public void paintOutline(Box     b,
                           Graphics g,
                           int      xOffset,
                           int      yOffset,
                           int      boxWidth,
                           int      boxHeight) {
    KeywordValue style = BoxAttrHelper.getOutlineStyle(b.getBoxAttributes());

    if (
      (style == KeywordConstants.V_HIDDEN) ||
      (style == KeywordConstants.V_NONE)
    ) {
      return;
    }

    if (style == KeywordConstants.V_FULL) {
      Color color = BoxAttrHelper.getOutlineColor(b.getBoxAttributes());

      if (color != null) {
        // The caller's colour is restored, so painting after this box is not affected by the fill.
        Color savedColor = g.getColor();

        g.setColor(color);
        g.fillRect(xOffset, yOffset, boxWidth, boxHeight);
        g.setColor(savedColor);
      }

      return;
    }

    getOutlineRenderer().addBox(b,
                                new Rectangle(xOffset,
                                              yOffset,
                                              boxWidth,
                                              boxHeight));
  }

  @Override
  public void paintOutlines(Graphics g) {
    // Clearing after drawing keeps queued outlines from being drawn twice in the next pass.
    getOutlineRenderer().render(g);
    getOutlineRenderer().clear();
  }

  // END Renderer

  /**
   * Invoked before single render operation.
   */
  private void startRender(Graphics g) {
    // Captures the graphics and its clip for the Renderer getters, and empties the outline queue
    // left by any earlier paint.
    _mCurrentGraphics = g;
    _mClip            = g.getClipBounds();

    if (_mNotificationEnabled) {
      _mRendererSupport.startRendering();
    }

    getOutlineRenderer().clear();
  }

  /**
   * Invoked before the document actual painting.
   */
  private void preRender(Graphics g) {
    // Only the full-redraw path calls this; the partial path clears its dirty area itself.
    Component comp = _mDisplayManager.getRenderComponent();

    if (comp.isOpaque()) {
      // The canvas takes the page's background (CSS 2.1, 14.2); the component keeps it, so the
      // view around the page shows it too.
      if (_mDefaultBackground == null)
        _mDefaultBackground = comp.getBackground();
      // Without a page colour the component goes back to the background it had before the first
      // page colour was applied.
      Color canvas = getCanvasColor();
      comp.setBackground(canvas != null ? canvas : _mDefaultBackground);
      Color oldColor = g.getColor();

      g.setColor(comp.getBackground());
      // Only the clip area is filled, which for oversized pages is the current window.
      g.fillRect(_mClip.x, _mClip.y, _mClip.width, _mClip.height);
      g.setColor(oldColor);
    }
  }

  /**
   * The background colour of the root box, or of its body when the root has none; null when
   * neither has one.
   */
  private Color getCanvasColor() {
    // A colour counts only when its alpha is non-zero. The body is searched among the root's
    // direct children, case-insensitively, and only the first match is checked.
    Color color = BoxAttrHelper.getBackgroundColor(_mTopBox.getBoxAttributes());
    if (color.getAlpha() != 0)
      return color;
    for (Box child = _mTopBox.firstChild(); child != null; child = child.nextBox()) {
      if (child.getContent() != null && "body".equalsIgnoreCase(child.getContent().getName())) {
        color = BoxAttrHelper.getBackgroundColor(child.getBoxAttributes());
        return color.getAlpha() != 0 ? color : null;
      }
    }
    return null;
  }

  /**
   * Invoked after the document is painted but before the offscreen image
   * update.
   */
  private void postRender() {
    // Restores the clip that painting may have changed before the post-paint pass.
    getGraphics().setClip(_mClip);

    // The top rendered box was set by renderBox, so this post-paints the same subtree, at its
    // absolute offset. Outlines follow so they are drawn over all content.
    Box    postPaintBox = getTopRenderedBox();
    Point  boxOffset    = BoxHelper.getOffset(postPaintBox);

    postPaintBox.postPaint(getGraphics(), boxOffset.x, boxOffset.y);
    paintOutlines(getGraphics());

    if (_mNotificationEnabled) {
      _mRendererSupport.finishingRendering();
    }
  }

  /**
   * Invoked after flushing offscreen image content to the rendering device.
   */
  private void finishRender(int status) {
    // Form controls go onto whatever graphics is current. Both tree paths set it to the target
    // graphics just before calling this method.
    _mDisplayManager.getComponentHandle().paintFormControls(getGraphics());

    if (_mNotificationEnabled) {
      _mRendererSupport.endRendering(status);
    }

    // Reset so that the Renderer getters return null outside a paint.
    _mCurrentTopRenderedBox = null;
    _mCurrentGraphics       = null;
    _mClip                  = null;
  }

  /**
   * Records the box for postRender, then paints it at its absolute offset in the tree.
   */
  private void renderBox(Graphics g,
                         Box      box) {
    _mCurrentTopRenderedBox = box;

    Point  pos = BoxHelper.getOffset(box);

    box.paint(g, pos.x, pos.y);
  }

  private void renderBox(Graphics g,
                         Box      boxToPaint,
                         Box      beforeBox,
                         Box      afterBox) {

    // The top rendered box becomes the common ancestor of all three boxes, so postRender covers
    // every box touched by the three passes below.
    _mCurrentTopRenderedBox =
      BoxHelper.commonAncestor(boxToPaint, beforeBox);
    _mCurrentTopRenderedBox =
      BoxHelper.commonAncestor(_mCurrentTopRenderedBox, afterBox);

    Point pos = BoxHelper.getOffset(beforeBox);

    // Order matters: the ancestor's background pass goes first, then the content, then the
    // ancestor's after-content pass on top.
    beforeBox.beforePaintContent(g, pos.x, pos.y);
    pos = BoxHelper.getOffset(boxToPaint);
    boxToPaint.paintContent(g, pos.x, pos.y);
    pos = BoxHelper.getOffset(afterBox);
    afterBox.afterPaintContent(g, pos.x, pos.y);
  }

  // the outline renderer is created on demand
  private OutlineRenderer getOutlineRenderer() {
    // Created on first use and then kept, so queued outlines persist between paintOutline and
    // paintOutlines.
    if (_mOutlineRenderer == null) {
      _mOutlineRenderer = new OutlineRenderer(this);
    }

    return _mOutlineRenderer;
  }

  /**
   * Uses color also as the fallback colour and never rounds, so the last two arguments always act
   * as corner mitre widths.
   */
  protected void drawBorderLine(final Graphics2D g,
                                final int      xStart,
                                final int      yStart,
                                final int      dx,
                                final int      dy,
                                final int      width,
                                final boolean  invertColor,
                                final Color    color,
                                final KeywordValue    style,
                                final short    side, int startAngle, int endAngle) {
    drawBorderLine(g, xStart, yStart, dx, dy, width, invertColor, color, style,
                   color, side, false, startAngle, endAngle);
  }

  /**
   * Draws a box's background image inside the box rectangle, loading it on first use. Afterwards
   * the result, or an error marker, is stored in the box attributes, so later paints do not load
   * again.
   */
  private void paintBackgroundImage(final Box    b,
                                    final Graphics g,
                                    final int      xOffset,
                                    final int      yOffset,
                                    final int      boxWidth,
                                    final int      boxHeight) {
    final BoxAttributes ba = b.getBoxAttributes();
    Object imgObj = BoxAttrHelper.getBackgroundImageObject(ba);

    // Nothing stored means no load has been tried for this box yet.
    if (imgObj == null) {
      // try to load image
      final String bgUrl = BoxAttrHelper.getBackgroundImage(b.getBoxAttributes());

      if (bgUrl != null) {
        ResourceProducer rp = null;
        OCSSPrimitiveValue bgValue = 
            (OCSSPrimitiveValue)BoxAttrHelper.getCSSValues(b.getBoxAttributes()).getCSSProperty("background-image");
        // A resource producer attached to the CSS value wins. Otherwise the URL is resolved
        // through the document the box belongs to.
        if (bgValue != null && bgValue.getResourceProducer() != null) {
          rp = bgValue.getResourceProducer();
        }
        else {
          rp = BoxHelper.getRelatedContent(b).getDocument().getResourceProducer(bgUrl);
        }

        // A loader may hand the image back during load(), in which case it is already in the
        // attributes and is picked up just below.
        final ImageHelperListenerImpl imageL = new ImageHelperListenerImpl(b, rp);

        imageL.load();

        // this is retrieved from the loader above
        imgObj = BoxAttrHelper.getBackgroundImageObject(ba);
      }      
    }

    // Only a loaded Image is drawn; anything else stored here is left unpainted.
    if ((imgObj != null) && (imgObj instanceof Image)) {
      final Image bgImage = (Image)imgObj;

      final int imgWidth = bgImage.getWidth(null);
      final int imgHeight = bgImage.getHeight(null);

      // if something goes wrong with the image dimension
      if ((imgWidth == -1) || (imgHeight == -1)) {
        return;
      }

      int xPos = BoxAttrHelper.getBackgroundXPosition(b.getBoxAttributes(),
                                                      boxWidth,
                                                      imgWidth);
      int yPos = BoxAttrHelper.getBackgroundYPosition(b.getBoxAttributes(),
                                                      boxHeight,
                                                      imgHeight);

      // Keeps the image inside the box where possible. Box 100, image 30, requested 90 gives 70;
      // box 100, image 150 gives 0.
      xPos = Math.max(0, Math.min(boxWidth - imgWidth, xPos));
      yPos = Math.max(0, Math.min(boxHeight - imgHeight, yPos));

      int paintWidth = 0;
      int paintHeight = 0;
      final KeywordValue repeat = BoxAttrHelper.getBackgroundRepeat(b.getBoxAttributes());

      // no-repeat draws one image; repeat-x spans the width and repeat-y the height from that
      // edge; any other value tiles the whole box from its origin.
      if (repeat == KeywordConstants.V_NO_REPEAT) {
        paintWidth = Math.min(imgWidth, boxWidth);
        paintHeight = Math.min(imgHeight, boxHeight);
      }
      else if (repeat == KeywordConstants.V_REPEAT_X) {
        paintWidth = boxWidth;
        paintHeight = Math.min(imgHeight, boxHeight);
        // if it repeats no location makes sense, put it left
        xPos = 0;
      }
      else if (repeat == KeywordConstants.V_REPEAT_Y) {
        paintWidth = Math.min(imgWidth, boxWidth);
        paintHeight = boxHeight;
        // if it repeats no location makes sense, put it top
        yPos = 0;
      }
      else {
        paintWidth = boxWidth;
        paintHeight = boxHeight;
        xPos = 0;
        yPos = 0;
      }

      // A size counts as given only when it is positive, not auto and not a percentage.
      boolean wGiven = false;
      int val = BoxAttrHelper.getWidth(b.getBoxAttributes());

      if ((val != BoxAttributesConstants.AUTO) &&
          (val != BoxAttributesConstants.PCT_VALUE) && (val > 0)) {
        wGiven = true;
      }

      boolean hGiven = false;
      val = BoxAttrHelper.getHeight(b.getBoxAttributes());

      if ((val != BoxAttributesConstants.AUTO) &&
          (val != BoxAttributesConstants.PCT_VALUE) && (val > 0)) {
        hGiven = true;
      }

      int realWidth;
      int realHeight;
      Shape oldClip = g.getClip();
      // Tiles that reach past the box are cut off by this clip.
      g.clipRect(xOffset, yOffset, boxWidth, boxHeight);

      boolean adjust = false;

      // With an explicit width and height and an image larger than the paint area in both
      // directions, the image is scaled down to the paint area instead of being cropped. For
      // example, a 50x40 no-repeat area shows an 80x60 image once at 50x40.
      if (wGiven && hGiven && (imgHeight > paintHeight) &&
          (imgWidth > paintWidth)) {
        adjust = true;
      }

      // Tiles step by the image size. With paintWidth 100 and a 30-wide image, x takes 0, 30, 60
      // and 90, and the last tile is clipped.
      for (int y = yPos; y < (yPos + paintHeight); y += imgHeight) {
        realHeight = adjust ? paintHeight : imgHeight;

        for (int x = xPos; x < (xPos + paintWidth); x += imgWidth) {
          realWidth = adjust ? paintWidth : imgWidth;
          g.drawImage(bgImage,
                      xOffset + x,
                      yOffset + y,
                      realWidth,
                      realHeight,
                      null);
        }
      }

      // The clip narrowed above is put back for whatever paints after the background.
      if (oldClip != null) {
        g.setClip(oldClip);
      }
    }
  }

  /**
   * Scratch array filled with the dash pattern before each new dashed or dotted stroke is built.
   */
  private float _mFloatArray2[];

  private float[] getFloatArray2() {
    if (_mFloatArray2 == null) {
      _mFloatArray2 = new float[2];
    }

    return _mFloatArray2;
  }

  /**
   * Draws one side as a single centred line. Width, style and side choose stroke, colours and
   * trapezoid clip. For a plain call the last two values are the neighbouring widths that mitre
   * the corners; with rounded set they carry the radii.
   */
  private void drawBorderLine(final Graphics2D g,
                              final int      xStart,
                              final int      yStart,
                              int            dx,
                              int            dy,
                              int            width,
                              final boolean  invertColor,
                              final Color    color,
                              final KeywordValue    style,
                              final Color    fgColor,
                              final short    side, 
                              final boolean rounded,
                              int startAngle, int endAngle) {
    if (style == KeywordConstants.V_HIDDEN) {
      return;
    }

    // An explicit colour wins; otherwise getRenderColor picks white for 3D styles and the fallback
    // colour for the rest.
    Color borderColor = getRenderColor(style, color, fgColor);
    Color borderColor2 = null;
    Stroke oldStroke = g.getStroke();
    BasicStroke stroke = null;


    // 3D styles give the side a darker shade and, with borderColor2, a second colour. getDark
    // keeps about three quarters of each channel (200 becomes 150), getDarker half (100) and
    // getDarkest a quarter (50); alpha is kept.
    if (style == KeywordConstants.V_SOLID) {
      stroke = getButtBevelBasicStroke(width);
    }
    else if (style == KeywordConstants.V_INSET) {
      switch (side) {
        case TOP_SIDE:
        case LEFT_SIDE:

          if (color != null) {
            borderColor2 = getDarker(borderColor);
            borderColor = getDarkest(borderColor);
          }
          else {
            borderColor = getDarker(borderColor);
          }

          break;

        case BOTTOM_SIDE:
        case RIGHT_SIDE:

          if (color != null) {
            borderColor2 = borderColor;
            borderColor = getDark(borderColor);
          }
          else {
            borderColor = getDark(borderColor);
          }

          break;
      }

      stroke = new BasicStroke(width);
    }
    else if (style == KeywordConstants.V_OUTSET) {
      switch (side) {
        case TOP_SIDE:
        case LEFT_SIDE:

          if (color != null) {
            borderColor2 = borderColor;
          }

          borderColor = getDark(borderColor);

          break;

        case BOTTOM_SIDE:
        case RIGHT_SIDE:

          if (color != null) {
            borderColor2 = getDarker(borderColor);
            borderColor = getDarkest(borderColor);
          }
          else {
            borderColor = getDarker(borderColor);
          }

          break;
      }

      stroke = getButtBevelBasicStroke(width);
    }
    else if (style == KeywordConstants.V_DOTTED) {
      stroke = getDottedButtBevelBasicStroke(width);
    }
    else if (style == KeywordConstants.V_DASHED) {
      stroke = getDashedButtBevelBasicStroke(width);
    }
    else if (style == KeywordConstants.V_RIDGE) {
      borderColor2 = getDarker(borderColor);
      borderColor = getDark(borderColor);
      stroke = getButtBevelBasicStroke(width);
    }
    else if (style == KeywordConstants.V_GROOVE) {
      if (color == null) {
        borderColor2 = getDark(borderColor);
        borderColor = getDarker(borderColor);
      }
      else {
        borderColor2 = borderColor;
        borderColor = getDarkest(borderColor);
      }

      stroke = getButtBevelBasicStroke(width);
    }

    // If the first colour is fully transparent and the second is missing or also transparent,
    // there is nothing to draw.
    if (borderColor != null && borderColor.getAlpha() == 0) {
      // first invisible is fully transparent
      if (borderColor2 == null) {// nothing left to paint anymore
        return;// bail
      }
      else if (borderColor2.getAlpha() == 0) { // nothing left to paint anymore
        return;// bail
      }

    }

    // With rounding, the last two values are radii, so the mitre insets drop to zero and the clip
    // below becomes a plain rectangle.
    int hor = 0, ver = 0;
    if(rounded) {
      hor = startAngle;
      startAngle = 0;
      ver = endAngle;
      endAngle = 0;
    }
    // The stroke is centred on the line, so the line moves half a width inward. Width 4 at yStart
    // 10 puts the line at 12, covering 10 to 14.
    int centeredLineX = xStart;
    int centeredLineY = yStart;

    switch (side) {
      case TOP_SIDE:
      case BOTTOM_SIDE:
        centeredLineY += (width / 2);
        break;
      case LEFT_SIDE:
      case RIGHT_SIDE:
        centeredLineX += (width / 2);
        break;
    }


    Shape   shape = null;

    // Wide borders are clipped to a trapezoid whose inner edge is shortened by the neighbouring
    // widths, which mitres the corners. The +1 terms include the last pixel column or row.
    if (width > 1) {
      path.reset();
      switch (side) {
        case TOP_SIDE:
          path.moveTo(xStart, yStart);
          path.lineTo(xStart + dx + 1, yStart);
          path.lineTo(xStart + dx - endAngle + 1, yStart + width);
          path.lineTo(xStart + startAngle, yStart + width);
          break;

        case BOTTOM_SIDE:
          path.moveTo(xStart + startAngle, yStart);
          path.lineTo(xStart + dx - endAngle + 1, yStart);
          path.lineTo(xStart + dx + 1, yStart + width + 1);
          path.lineTo(xStart, yStart + width + 1);
          break;

        case LEFT_SIDE:
          path.moveTo(xStart, yStart);
          path.lineTo(xStart, yStart + dy + 1);
          path.lineTo(xStart + width, yStart + dy - endAngle + 1);
          path.lineTo(xStart + width, yStart + startAngle);
          break;

        case RIGHT_SIDE:
          path.moveTo(xStart + width + 1, yStart);
          path.lineTo(xStart + width + 1, yStart + dy + 1);
          path.lineTo(xStart, yStart + dy - endAngle + 1);
          path.lineTo(xStart, yStart + startAngle);
          break;
      }

      // Odd widths round up (3 becomes 4), so the stroke fully covers the trapezoid and the clip
      // trims the excess.
      width += width % 2;
      path.closePath();
      shape = path;
    }
    else if (width == 1) {
      switch (side) {
        case TOP_SIDE:
        case BOTTOM_SIDE:
          // drawLine covers both end points, so a 1-wide line of length dx would be dx+1 pixels
          // long; this keeps it at dx.
          dx--;
          break;
        case LEFT_SIDE:
        case RIGHT_SIDE:
          dy--;
          break;
      }
    }

    switch (side) {

      // This block runs for every side value.
      default:
        // Styles that did not choose a stroke above are drawn as solid lines.
        if (stroke == null) {
          stroke = getButtBevelBasicStroke(width);
        }

        Shape oldClip = null;

        // The trapezoid is intersected with the existing clip and undone after the line is drawn.
        if (shape != null) {
          oldClip = g.getClip();
          g.clip(shape);
        }

        final Composite oldComposite = g.getComposite();

        // Inverting mode paints through InvertColorComposite; a null colour falls back to XOR
        // against the background, which is reset to paint mode at the end.
        if (invertColor) {
          g.setPaintMode();
          g.setColor(borderColor);
          g.setComposite(new InvertColorComposite());
        }
        else if (borderColor == null) {
          g.setXORMode(g.getBackground());
        }
        else {
          if (borderColor2 != null) {
            switch (side) {
              case BOTTOM_SIDE:
              case TOP_SIDE:

                // A line at most one unit thick takes a single colour: the first for the top, the
                // second for the bottom. Otherwise an acyclic gradient whose two points sit one
                // unit apart at the middle splits the line into two solid halves.
                if (dy <= 1) {
                  g.setPaintMode();
                  g.setColor(
                          (side ==
                           TOP_SIDE) ? borderColor :
                          borderColor2);
                }
                else {
                  g.setPaint(
                          CachedGradientPaint.getGradientPaint(
                                  centeredLineX + (dx / 2),
                                  centeredLineY + (dy / 2) - 1,
                                  borderColor, centeredLineX + (dx / 2),
                                  centeredLineY + (dy / 2), borderColor2));
                }

                break;

              case LEFT_SIDE:
              case RIGHT_SIDE:

                // Same choice for vertical sides: left takes the first colour and right the
                // second.
                if (dx <= 1) {
                  g.setPaintMode();

                  if(!invertColor) {
                    g.setColor(
                            (side ==
                             LEFT_SIDE) ? borderColor :
                            borderColor2);
                  }
                }
                else {
                  g.setPaint(
                          CachedGradientPaint.getGradientPaint(
                                  centeredLineX + (dx / 2) -
                                  1, centeredLineY + (dy / 2),
                                  borderColor, centeredLineX + (dx / 2),
                                  centeredLineY + (dy / 2), borderColor2));
                }

                break;
            }
          }
          else {
            g.setPaintMode();
            if(borderColor.getAlpha() == 0) {
              System.err.println("transparent border");
            }
            g.setColor(borderColor);
          }
        }

        g.setStroke(stroke);
        g.drawLine(centeredLineX, centeredLineY, centeredLineX + dx, centeredLineY + dy);
        // Composite, clip and stroke are restored so the caller's graphics state is unchanged for
        // the next side.
        g.setComposite(oldComposite);

        if (oldClip != null) {
          g.setClip(oldClip);
        }

        if (oldStroke != null) {
          g.setStroke(oldStroke);
        }

        if (borderColor == null) {
          g.setPaintMode();
        }

    }
  }

  /**
   * An explicit colour is always returned as it is. Without one, inset, outset, ridge and groove
   * fall back to white and every other style to the fallback colour.
   */
  private final Color getRenderColor(final KeywordValue    style,
                                     final Color    color,
                                     final Color    fgColor) {
    Color   borderColor = color;

    if (borderColor == null) {
      if (style == KeywordConstants.V_SOLID) {
        borderColor = fgColor;
      }
      else if (
        (style == KeywordConstants.V_INSET) ||
        (style == KeywordConstants.V_OUTSET) ||
        (style == KeywordConstants.V_RIDGE) ||
        (style == KeywordConstants.V_GROOVE)
      ) {
        borderColor = DEFAULT_BORDER_COLOR;
      }
      else {
        borderColor = fgColor;
      }
    }

    return borderColor;
  }

  private final Color getDark(final Color color) {
    int rgb = color.getRGB();

    // Shifting right by 2 and masking keeps each channel's top six bits, and multiplying by 3
    // cannot carry into the next channel (63 * 3 = 189), so each channel becomes about three
    // quarters. The top byte keeps alpha.
    rgb = ((rgb >> 2) & 0x3f3f3f) * 3 | (rgb & ~0xffffff);

    return new Color(rgb, true);
  }

  private final Color getDarker(final Color color) {
    int rgb = color.getRGB();

    // Each channel is halved: 0xC8 (200) becomes 0x64 (100).
    rgb = ((rgb >> 1) & 0x7f7f7f) | (rgb & ~0xffffff);

    return new Color(rgb, true);
  }

  private final Color getDarkest(final Color color) {
    int rgb = color.getRGB();

    // Each channel becomes a quarter, without the multiply in getDark.
    rgb = ((rgb >> 2) & 0x3f3f3f) | (rgb & ~0xffffff);

    return new Color(rgb, true);
  }

  /**
   * Strokes are cached per integer width in these maps, so a width is built once per style.
   */
  IntHashMap buttBevelBasicStroke = new IntHashMap();
  IntHashMap dashedButtBevelBasicStroke = new IntHashMap();
  IntHashMap dottedButtBevelBasicStroke = new IntHashMap();

  private final BasicStroke getButtBevelBasicStroke(final int width) {
    BasicStroke stroke =
      (BasicStroke)buttBevelBasicStroke.get(width);

    if (stroke == null) {

      stroke = new BasicStroke(width, BasicStroke.CAP_BUTT,
                               BasicStroke.JOIN_BEVEL);
      buttBevelBasicStroke.put(width, stroke);
    }

    return stroke;
  }

  private final BasicStroke getDashedButtBevelBasicStroke(final int width) {
    BasicStroke stroke =
      (BasicStroke)dashedButtBevelBasicStroke.get(width);

    if (stroke == null) {

      float[] dashed = getFloatArray2();

      // Dashes and gaps are three widths each; width 2 gives 6 on, 6 off.
      dashed[0] = 3 * width;
      dashed[1] = 3 * width;

      stroke = new BasicStroke(width, BasicStroke.CAP_BUTT,
                               BasicStroke.JOIN_BEVEL, 0, dashed, 0);
      dashedButtBevelBasicStroke.put(width, stroke);
    }

    return stroke;
  }

  private final BasicStroke getDottedButtBevelBasicStroke(final int width) {
    BasicStroke stroke =
      (BasicStroke)dottedButtBevelBasicStroke.get(width);

    if (stroke == null) {
      float[] dotted = getFloatArray2();

      // Dots are one width long with four-width gaps; width 2 gives 2 on, 8 off.
      dotted[0] = width;
      dotted[1] = 4 * width;

      stroke = new BasicStroke(width, BasicStroke.CAP_BUTT,
                               BasicStroke.JOIN_BEVEL, 0, dotted, 0);
      dottedButtBevelBasicStroke.put(width, stroke);
    }

    return stroke;
  }

  /**
   * Reset and rebuilt at the start of each wide-border draw; it is the clip only during that call.
   */
  private GeneralPath path = new GeneralPath();

  // helper for background image loading
  private class ImageHelperListenerImpl implements ImageHelperListener {
    /**
     * Set at creation and dropped by doneLoading.
     */
    private Box _mBox;
    private ResourceProducer _mRP;
    /**
     * The last image reported, or null while none has arrived or loading failed.
     */
    private Image _mImage;

    public ImageHelperListenerImpl(final Box    box,
                                   final ResourceProducer rp) {
      _mBox = box;
      _mRP = rp;
    }

    /**
     * When the display waits for images, the box is repainted as soon as each image arrives;
     * otherwise doneLoading repaints once.
     */
    public void setImage(final Image image) {
      // image can be null if the loading fails
      setBackgroundImage(image);

      if (_mDisplayManager.waitForImages()) {
        CSSRenderer.this.invalidated(_mBox);
      }
    }

    /**
     * A null image stores the error marker, which stops paintBackgroundImage from loading again
     * and keeps the box from being drawn as having a background image.
     */
    protected void setBackgroundImage(final Image image) {
      _mImage = image;

      if (_mImage != null) {
        BoxAttrHelper.setBackgroundImageObject(_mBox.getBoxAttributes(),
                                               _mImage);
      }
      else {
        BoxAttrHelper.setBackgroundImageObject(_mBox.getBoxAttributes(),
                                               BoxAttributesConstants.ERROR_IMAGE);
      }
    }

    /**
     * Ends loading: no image becomes the error marker, and the repaint that setImage skipped is
     * done here.
     */
    public void doneLoading() {
      if (_mImage == null) {
        BoxAttrHelper.setBackgroundImageObject(_mBox.getBoxAttributes(),
                                               BoxAttributesConstants.ERROR_IMAGE);
      }

      if ((_mImage != null) && ! _mDisplayManager.waitForImages()) {
        CSSRenderer.this.invalidated(_mBox);
      }

      _mBox = null;
    }

    public void errorLoading() {
      BoxAttrHelper.setBackgroundImageObject(_mBox.getBoxAttributes(),
                                             BoxAttributesConstants.ERROR_IMAGE);
    }

    /**
     * Loaded sizes are read from the image itself in paintBackgroundImage, so reported dimensions
     * are not needed.
     */
    public void setDimension(final int width,
                             final int height) {
    }

    /**
     * Without a producer the box is marked as failed. With a URL, the image helper loads it with
     * this object as listener and an image returned at once is stored. Without a URL, the raw
     * bytes are decoded through ImageIcon, and missing bytes store the error marker.
     */
    private void load() {
      if (_mRP == null) {
        errorLoading();
        return;
      }

      final URL url = _mRP.getResourceURL();

      if (url != null) {
        // try to get the image
        final Image img =
          _mDisplayManager.getImageHelper().load(url, this, false, false);

        if (img != null) {
          setBackgroundImage(img);
        }
      }
      else {
        // no URL available, decode the image from the raw resource bytes
        Image img = null;
        final byte[] b = _mRP.getResourceByteArray();

        if (b != null) {
          final ImageIcon icon = new ImageIcon(b);
          img = icon.getImage();
        }

        setBackgroundImage(img);
      }
    }
  }


  static class CachedGradientPaint extends GradientPaint {
    static HashMap rectToColors = new HashMap();
    PaintContext paintContext;

    /**
     * Returns a new plain GradientPaint on each call.
     */
    static GradientPaint getGradientPaint(int x1, int y1, Color color1,
                                          int x2, int y2, Color color2) {
     return new GradientPaint(x1, y1, color1, x2, y2, color2);
    }

    CachedGradientPaint(int x1, int y1, Color color1,
                        int x2, int y2, Color color2) {
      super(x1, y1, color1, x2, y2, color2);
    }

    public PaintContext createContext(final ColorModel cm,
                                      final Rectangle deviceBounds,
                                      final Rectangle2D userBounds,
                                      final AffineTransform xform,
                                      final RenderingHints hints) {
      // The first context made is returned for all later calls, whatever bounds, transform or
      // hints they pass.
      if(paintContext == null) {
        paintContext = super.createContext(cm, deviceBounds, userBounds, xform, hints);
      }

      return paintContext;
    }
  }

  /**
   * JLabel used to display a message while no document box tree can be
   * rendered.
   */
  private static class JLabelFormControl implements FormControl<JLabel> {

    /**
     * The label holds the placeholder text and icon; render sets its font, position and size each
     * time it draws the message.
     */
    private final JLabel label = new JLabel();

    public JLabelFormControl(String text) {
      label.setText(text);
    }

    public boolean isVisible() {
      // Visible here means the label has been added to a parent container.
      return label.getParent() != null;
    }

    public JLabel getComponent() {
      return label;
    }

    public boolean isActiveComponent() {
      return true;
    }

    public void setDimension(int width,
                             int height) {
      label.setSize(width, height);
    }

    /**
     * Width and height report the preferred size, not the size given by setDimension.
     */
    public int getWidth() {
      return label.getPreferredSize().width;
    }

    public int getHeight() {
      return label.getPreferredSize().height;
    }

    public Insets getInsets() {
      return new Insets(0, 0, 0, 0);
    }

    public BoxConstants.Type getPreferredBoxType() {
      return BoxConstants.BOX_INLINE;
    }

    public void setBox(Box box) {
    }

    /**
     * The placeholder is tied to no box, so setBox ignores its argument and this returns null.
     */
    public Box getBox() {
      return null;
    }

    public void dispose() {
      // Removing the label from its parent makes isVisible report false afterwards.
      if (getComponent().getParent() != null) {
        getComponent().getParent().remove(getComponent());
      }
    }

    public void visible(boolean visible) {
    }

    public void updateAttribute(String attrName) {
    }

    public void updateChildren() {
    }

    public void applyStyle() {
    }
  }
}
