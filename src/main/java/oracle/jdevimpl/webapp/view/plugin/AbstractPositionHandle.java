/*
 * Gives position handles their link to the view: repaints, graphics and the drawing component all
 * come from the ViewManager passed to the constructor, leaving shapes and bounds to subclasses.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import oracle.jdevimpl.webapp.editor.ViewManager;

/**
 * Abstract implementation of the PositionHandle.
 */
public abstract class AbstractPositionHandle implements PositionHandle {

  /**
   * Constructor
   * @param viewManager view manager
   */
  public AbstractPositionHandle(ViewManager viewManager) {
    m_ViewManager = viewManager;
  }


  public void requestRepaint(Rectangle bounds) {
    m_ViewManager.repaint(bounds);
  }


  public Graphics2D getGraphics() {
    // The render component's graphics is used only when the renderer returns none.
    Graphics g = m_ViewManager.getRenderer().getGraphics();
    if (g == null) {
      g = getComponent().getGraphics();
    }
    return (Graphics2D)g;
  }


  public Component getComponent() {
    return m_ViewManager.getRenderComponent();
  }


  protected ViewManager getViewManager() {
    return m_ViewManager;
  }


  private ViewManager m_ViewManager;
}
