package oracle.jdevimpl.webapp.editor.embed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Map;

import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.positions.AbstractExtDomPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.view.plugin.PositionPainterProvider;

import org.w3c.dom.Node;

/**
 * CustomizableComponentPositionPainterProvider.java.
 * Concrete position-painter-provider implementation that provides special decoration for
 * customizable components, i.e. nodes for which a component editor is available.
 *
 * @see oracle.jdevimpl.webapp.view.plugin.PositionPainterProvider
 */
class CustomizableComponentPositionPainterProvider extends PositionPainterProvider {

  //
  // Instance attributes
  //

  private LayoutXmlView m_LayoutXmlView;


  //
  // Constructor
  //

  CustomizableComponentPositionPainterProvider (LayoutXmlView aModel)
  {
    m_LayoutXmlView = aModel;
  }


  //
  // Implementation of inherited abstract methods
  //

  /**
   * Return an ExtDomPositionPainter for the given parameters.
   * This method uses isCustomizableComponent() method to check if a given component
   * supports some customization. If the method returns true then this provider returns
   * node-selection-painter and node-highlight-painter decorator for the given node.
   * 
   * @param aHandle the handle for which the painter is requested
   * @param aPos the handle's position
   * @param aUsage the usage for which the painter is requested
   * @param aDefaultPaintProperties map containing the default paint properties
   */
  public ExtDomPositionPainter getPainter(ExtDomPositionHandle aHandle,
                                          ExtendedDomPosition aPos,
                                          ExtDomPositionUsage aUsage,
                                          Map aDefaultPaintProperties)
  {
    // Only on-node positions of nodes with a component editor get custom painters; every other
    // case, including usages other than SELECTION and HIGHLIGHT, returns null.
    if (aPos.isOn && isCustomizableComponent(aPos.getRelatedDomNode()))
      switch (aUsage) {
        case SELECTION:
          CustomizableComponentSelectionPainter painter1 = new CustomizableComponentSelectionPainter(aHandle);
          // Default properties such as the colour are copied so getColor() in the painter reflects
          // them.
          painter1.copyProperties(aDefaultPaintProperties);
          return painter1;

        case HIGHLIGHT:
          CustomizableComponentPainter painter2 = new CustomizableComponentPainter(aHandle);
          painter2.copyProperties(aDefaultPaintProperties);
          return painter2;
      }

    return null;
  }


  //
  // Private helper methods
  //

  private WebAppMetadataResolver getResolver()
  {
    return m_LayoutXmlView.getWebAppMetadataResolver();
  }


  private boolean isCustomizableComponent(Node       aNode)
  {
    // The resolver is queried under the view's read lock, released even if the lookup throws.
    m_LayoutXmlView.acquireReadLock();
    try {
      return (getResolver().getComponentEditor(aNode) != null);
    } finally {
      m_LayoutXmlView.releaseReadLock();
    }
  }


  //
  // Helper classes
  //

  private static class CustomizableComponentPainter extends AbstractExtDomPositionPainter
  {
    /**
     * Draws a 3-pixel outline in the configured colour, then a 1-pixel white line on top, giving a
     * two-tone border.
     */
    private Color m_InnerColor = Color.white;
    private BasicStroke m_InnerStroke = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL);
    private BasicStroke m_OuterStroke = new BasicStroke(3f);

    public CustomizableComponentPainter(ExtDomPositionHandle aHandle)
    {
      super(aHandle);
    }


    public Rectangle getBounds()
    {
      // The 3-pixel outer stroke is centred on the node edge and reaches 1.5 pixels outside it;
      // the bounds grow by 1 on each side to cover that spill.
      Rectangle nodeBounds = getHandle().getBounds();
      nodeBounds.grow(1, 1);

      return nodeBounds;
    }


    public void paintPosition(Graphics2D  aGraphics)
    {
      Rectangle nodeBounds = getHandle().getBounds();

      aGraphics.setColor(getColor());
      aGraphics.setStroke(m_OuterStroke);
      aGraphics.drawRect(nodeBounds.x, nodeBounds.y, nodeBounds.width, nodeBounds.height);
    
      aGraphics.setColor(m_InnerColor);
      aGraphics.setStroke(m_InnerStroke);
      aGraphics.drawRect(nodeBounds.x, nodeBounds.y, nodeBounds.width, nodeBounds.height);
    
    }

  }


  private static class CustomizableComponentSelectionPainter extends CustomizableComponentPainter
  {
    /**
     * Dash pattern of 11 on, 9 off, starting at phase 0.
     */
    private BasicStroke m_CustomBoundsInnerFgStroke =
      new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0f, new float [] {11, 9}, 0);
    private Color m_CustomBoundsInnerFgColor = VisualOptions.DEFAULT_BOX_HIGHLIGHT_COLOR;

    public CustomizableComponentSelectionPainter(ExtDomPositionHandle aHandle)
    {
      super(aHandle);
    }


    public void paintPosition(Graphics2D  aGraphics)
    {
      // The dashed line is painted last so it lies over the white inner line of the base border.
      super.paintPosition(aGraphics);

      Rectangle nodeBounds = getHandle().getBounds();

      aGraphics.setColor(m_CustomBoundsInnerFgColor);
      aGraphics.setStroke(m_CustomBoundsInnerFgStroke);
      aGraphics.drawRect(nodeBounds.x, nodeBounds.y, nodeBounds.width, nodeBounds.height);
    }
  }

}
