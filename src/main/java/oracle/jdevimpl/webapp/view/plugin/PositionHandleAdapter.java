/*
 * Adapts an ExtDomPositionHandle to PositionHandle. The shape, bounds and shape-array queries go
 * to the wrapped handle, while repaint requests, graphics and the component come from the view
 * manager. invalidateShapes does nothing, so refreshing shapes is left to the wrapped handle.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdevimpl.webapp.editor.ViewManager;

public class PositionHandleAdapter implements PositionHandle
{
  private ExtDomPositionHandle handle;
  private ViewManager viewManager;

  public PositionHandleAdapter(ExtDomPositionHandle handle,
                               ViewManager viewManager)
  {
    super();
    this.handle = handle;
    this.viewManager = viewManager;
  }

  public Rectangle getBounds()
  {
    return this.handle.getBounds();
  }

  public Shape getShape()
  {
    return this.handle.getShape();
  }

  public Shape[] getShapes()
  {
    return this.handle.getShapes();
  }

  public void invalidateShapes()
  {
    // Intentionally a no-op
  }
  
  public void requestRepaint(Rectangle bounding)
  {
    this.viewManager.repaint(bounding);
  }
  
  public Graphics2D getGraphics()
  {
    // The renderer's Graphics is cast, so this throws ClassCastException if it is not a
    // Graphics2D.
    return (Graphics2D)this.viewManager.getRenderer().getGraphics();
  }
  
  public Component getComponent()
  {
    return this.viewManager.getRenderComponent();
  }
}
