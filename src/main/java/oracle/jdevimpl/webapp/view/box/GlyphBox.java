/*
 * Draws a small disc, square or circle glyph, chosen by a keyword value, as a fixed 12 by 12
 * inline box with no baseline. The layout steps only pin the size to 12 and ignore the available
 * space. Painting draws a 6 by 6 shape, 1 right and 2 down from the box origin, in the box colour
 * with antialiasing on.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

public class GlyphBox extends InLineBox {

    private KeywordValue _mGlyphStyle;

    public GlyphBox (BoxAttributes attributes, ONode content, KeywordValue glyph_style) {
        super(attributes,content);
        _mGlyphStyle = glyph_style;
    }
    
    public boolean hasBaseLine() {
        return false;
    }
    
    /**
     * Only the widths are set here; the height of 12 is set in layout.
     */
    public void preLayout(LayoutContext pLayoutContext) {
        // Glyph assumed to be 12x12.
        _mMaxVisibleWidth  = 12;
        _mMinVisibleWidth  = 12;
        _mVisibleWidth     = 12;
    }
  
  public void prepareForLayout(LayoutContext pLayoutContext,
             int pAvailableWidth,
             int pAvailableHeight) {
    _mVisibleWidth = 12;
  }
  
  public void layout(LayoutContext pLayoutContext,
         int pAvailableWidth,
         int pAvailableHeight) {
      _mVisibleWidth = 12;
      _mVisibleHeight = 12;
  }
    
  /**
   * Assumes the Graphics is a Graphics2D. A keyword other than the three shown draws nothing, and
   * only the rendering hints are put back at the end.
   */
  public void paintContentInner(Graphics pGraphics, int pX, int pY, boolean pSelected) {
      Graphics2D g2 = (Graphics2D) pGraphics;
      RenderingHints oldHints = g2.getRenderingHints();
      g2.setRenderingHints(_pSHints);
      g2.setColor(BoxAttrHelper.getColor(getBoxAttributes()));
      // The style is compared by reference with the keyword constants.
      if (_mGlyphStyle == KeywordConstants.V_DISC)
          g2.fillOval(pX + 1, pY + 2, 6, 6);
      else if (_mGlyphStyle == KeywordConstants.V_SQUARE)
          g2.drawRect(pX + 1, pY + 2, 6, 6);
      else if (_mGlyphStyle == KeywordConstants.V_CIRCLE) {
          g2.drawOval(pX + 1, pY + 2, 6, 6);
      } 
      g2.setRenderingHints(oldHints);
  }

    // Shared rendering hints used while drawing the glyph; the previous
    // hints are restored afterwards.
    private static RenderingHints _pSHints = 
        new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                           RenderingHints.VALUE_ANTIALIAS_ON);
    static {
        _pSHints.put(RenderingHints.KEY_TEXT_ANTIALIASING, 
                     RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }
}
