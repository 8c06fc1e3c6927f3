/*
 * Paints a device-size hint over the designer view after every finished render pass. The area
 * right of and below the reference device's size is washed with translucent white, and the device
 * rectangle gets a dashed black outline. initExtension hooks an inner RendererListener onto the
 * editor's renderer and releaseExtension unhooks that same listener, so the two calls pair on one
 * instance. The size comes from the editor's reference device properties; without a size nothing
 * is drawn.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.Map;

import oracle.jdeveloper.webapp.designer.DeviceRegistry;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.WebAppEditorExtension;
import oracle.jdevimpl.webapp.view.renderer.RendererListener;

public class DeviceSizeHintRenderer implements WebAppEditorExtension
{
  private WebAppEditor              m_Editor;
  private RendererListener          m_SizeHintRenderer;

  public void initExtension(WebAppEditor editor)
  {
    m_Editor = editor;
    m_SizeHintRenderer = new HintRenderer();
    m_Editor.getEditor().getViewManager().getRenderer().addRendererListener(
                                                           m_SizeHintRenderer);
  }

  public void releaseExtension(WebAppEditor editor)
  {
    m_Editor.getEditor().getViewManager().getRenderer().removeRendererListener(
                                                           m_SizeHintRenderer);
  }

  private boolean showingHint()
  {
    return isEnabled() && deviceHasSize();
  }


  /**
    Turns the device-size hint on or off.
   */
  private boolean isEnabled()
  {
    // Returns a constant, so showingHint depends only on deviceHasSize.
    return true;
  }

  /**
   *  <p/>If the device does not have a size, then we will not bother with the
   *  highlight or translucence.</p>
   *
   */
  private boolean deviceHasSize()
  {
    return getDeviceSize()!=null;
  }

  @SuppressWarnings("unchecked")
  private Dimension getDeviceSize()
  {
    Map refDeviceProps = (Map)m_Editor.getEditorAttribute
                                           ("reference_device_properties");
    // Yields null when the properties map has no entry under the size key, which is the case
    // deviceHasSize tests.
    return (Dimension)refDeviceProps.get(DeviceRegistry.KEY_DEVICE_SIZE);
  }

  
  private static final Color  TRANSPARENCY_COLOR;
  
  static
  {
    final int TRANSPARENCY   = 150;  // alpha of 150 out of 255

    // White's RGB is 0xFFFFFFFF; masking with 0x00FFFFFF | (150<<24) keeps the colour bits and
    // sets alpha to 150, about 59% opaque. The true flag makes Color keep that alpha.
    TRANSPARENCY_COLOR = new Color
      (Color.WHITE.getRGB()&(0x00FFFFFF | (TRANSPARENCY<<24)),true);
 }
  
  private static final Stroke BORDER_OUTLINE;

  static 
  { 
    final float SIZE_OF_DASH  = 4;
    final float SPACE_OF_DASH = 4;
    final float WITDTH_OF_BORDER = 1;
        
    // One-unit line whose dash array entries are all 4, so dashes and gaps are each 4 units long.
    BORDER_OUTLINE = new BasicStroke(WITDTH_OF_BORDER,
                                     BasicStroke.CAP_SQUARE,
                                     BasicStroke.JOIN_ROUND,
                                     BasicStroke.JOIN_ROUND,
                                     new float[] {SIZE_OF_DASH,SPACE_OF_DASH,
                                                  SIZE_OF_DASH},
                                     0.0f);
  }
  
  private void displayDeviceSizeHint(Graphics2D g, Dimension deviceSize, Dimension viewSize)
  {
    final int FUDGE_FOR_BORDER=1;
    // Saved here and restored at the end so later painting on the shared renderer Graphics is
    // unaffected.
    Color savedColor = g.getColor();
    Stroke savedStroke = g.getStroke();
    
    // For a 320x480 device in a 1000x800 view, the first fill covers rows 0 to 480 from x 320
    // rightwards and the second covers everything from row 480 down, leaving the device area
    // unwashed.
    g.setColor(TRANSPARENCY_COLOR);    
    g.fillRect(deviceSize.width, 0, viewSize.width, deviceSize.height);  // Area to the right of the device.
    g.fillRect(0, deviceSize.height, viewSize.width, viewSize.height);   // Area below the device.
    g.setColor(Color.BLACK);
    g.setStroke(BORDER_OUTLINE);
    // With the fudge of 1 the outline spans -2 to width-1, e.g. -2 to 319 for a 320-wide device,
    // so the right and bottom edges lie on the device's last pixel while the top and left fall
    // just outside the view.
    g.drawRect(-1-FUDGE_FOR_BORDER, -1-FUDGE_FOR_BORDER, deviceSize.width+FUDGE_FOR_BORDER, deviceSize.height+FUDGE_FOR_BORDER);
    g.setColor(savedColor);
    g.setStroke(savedStroke);

  }

  /**
    Delay repainting the device-size hint until after the rest of the editor is repainted.
   */
  private class HintRenderer extends RendererListener
  {
    @Override
    public void renderingFinished(int status)
    {
      
      // The status argument is ignored; the hint is painted after each finished pass whenever a
      // device size is present.
      if (!showingHint())
      {
        return;
      }
      Graphics2D g = (Graphics2D)  m_Editor.getEditor().getViewManager().
                                        getRenderer().getGraphics();
      Dimension deviceSize = getDeviceSize();
      Dimension viewSize   = m_Editor.getEditor().getViewManager().getViewDimension();
      displayDeviceSizeHint(g, deviceSize, viewSize);
    }
  }
}
