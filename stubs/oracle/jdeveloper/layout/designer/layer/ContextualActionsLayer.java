// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.util.ContextualActionProvider;
import oracle.ide.controller.IdeAction;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.jdeveloper.layout.designer.DesignerXmlGui;
import oracle.jdeveloper.layout.designer.GeometryManager;

import org.w3c.dom.Node;

/**
 * Shows an action button by the selected node when actions apply to it; a click on the button
 * pops up the actions (a check-box item for an action marked "Check").
 */
public class ContextualActionsLayer extends DefaultLayer
{
  public ContextualActionsLayer()
  {
    super("design.contextual-actions", LayerConstants.CONTEXTUAL_ACTIONS_LAYER_INDEX);
    setActive(true);
  }

  /** The node the actions are offered for, or null. */
  protected Node getSelectedNode()
  {
    return null;
  }

  /** The actions the global providers of the layer's context offer for the node. */
  protected List<Action> getActions(Node node)
  {
    List<Action> actions = new ArrayList<Action>();
    XmlView model = getModel();
    if (model != null && model.getContext() != null)
    {
      for (ContextualActionProvider provider : model.getContext().getGlobalContextualActionProviders())
        addActions(provider, node, actions);
    }
    return actions;
  }

  /** Adds the provider's actions for the node to the list. */
  protected void addActions(ContextualActionProvider provider, Node node, List<Action> actions)
  {
    XmlView model = getModel();
    if (provider == null || model == null || node == null)
      return;
    List found = provider.getContextualActions(model.getContext(), model.getNodeXmlKey(node), node);
    if (found == null)
      return;
    for (Object o : found)
    {
      if (o instanceof Action && !actions.contains(o))
        actions.add((Action)o);
    }
  }

  /** Forgets the node the button was placed for. */
  public void invalidateActiveRegion()
  {
    m_Node = null;
    m_Actions = Collections.emptyList();
  }

  /** Finds the actions of the selected node again and lays the layer out. */
  public void updateActions()
  {
    if (getLayerManager() == null)
      return;
    Node node = isEnabled() ? getSelectedNode() : null;
    if (node != m_Node)
    {
      m_Node = node;
      m_Actions = (node == null) ? Collections.<Action>emptyList() : getActions(node);
    }
    getLayerManager().relayoutLayers();
  }

  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    invalidateActiveRegion();
    updateActions();
  }

  public void installLayer(LayerManager layerManager)
  {
    super.installLayer(layerManager);
    m_Button = new ActionsRegion(layerManager);
    // the view may already hold a selection (a page opened again keeps its model's)
    updateActions();
  }

  protected void handleViewChangeWhenShown(XmlModelEvent event)
  {
    if (event.isSelectionChanged() || event.isSelectionOrRangeSelectionChanged() ||
        event.isSelectionCleared() || event.getCursorLocationPropertyChange() != null ||
        event.isDomTreeChanged() || event.isDomDocumentChanged())
    {
      invalidateActiveRegion();
      updateActions();
    }
  }

  protected void viewChangedWhileHidden()
  {
    invalidateActiveRegion();
    updateActions();
  }

  public Area reflowLayer(Area topLayersArea)
  {
    m_Shown = false;
    LayerManager manager = getLayerManager();
    GeometryManager geometry = (manager == null) ? null : manager.getGeometryManager();
    if (m_Button == null || m_Node == null || m_Actions.isEmpty() || geometry == null)
    {
      setBounds(null);
      return null;
    }
    Rectangle nodeBounds = geometry.getNodeBounds(m_Node);
    if (nodeBounds == null)
    {
      setBounds(null);
      return null;
    }
    int x = nodeBounds.x + nodeBounds.width + 2;
    if (x + BUTTON_SIZE > manager.getDesignerSize().width)
      x = Math.max(0, nodeBounds.x + nodeBounds.width - BUTTON_SIZE);
    m_Button.setBounds(x, Math.max(0, nodeBounds.y), BUTTON_SIZE, BUTTON_SIZE);
    m_Shown = true;
    setBounds(m_Button.getBounds());
    return new Area(m_Button.getBounds());
  }

  public LayerMouseRegion[] getActiveRegions()
  {
    return m_Shown ? new LayerMouseRegion[] { m_Button } : super.getActiveRegions();
  }

  private void showActions(MouseEvent e)
  {
    JPopupMenu menu = new JPopupMenu();
    Editor editor = EditorManager.getEditorManager().getCurrentEditor();
    // asked again as the menu opens: an action may since have changed (a disclosure toggled)
    if (m_Node != null)
      m_Actions = getActions(m_Node);
    for (Action action : m_Actions)
    {
      // IDE actions are updated for the editor's context first, as before any menu shows
      if (action instanceof IdeAction && editor != null)
        ((IdeAction)action).updateAction(editor.getContext(e));
      menu.add(Boolean.TRUE.equals(action.getValue("Check")) ? new JCheckBoxMenuItem(action)
                                                             : new JMenuItem(action));
    }
    DesignerXmlGui gui = getLayerManager().getDesignerGui();
    Component c = (gui == null) ? null : gui.getComponent();
    if (c == null && e.getSource() instanceof Component)
      c = (Component)e.getSource();
    if (c != null && c.isShowing())
      menu.show(c, m_Button.x, m_Button.y + m_Button.height);
  }

  private class ActionsRegion extends DefaultLayerRegion
  {
    ActionsRegion(LayerManager layerManager)
    {
      super(layerManager, new ButtonIcon(), (String)null);
    }

    public boolean sendMouseEvents()
    {
      return true;
    }

    public void mousePressed(MouseEvent e)
    {
      super.mousePressed(e);
      e.consume();
    }

    protected boolean invokeActionsOnClick()
    {
      return true;
    }

    protected void invokeActions(MouseEvent event)
    {
      showActions(event);
    }
  }

  /** A small button face with a downward arrow. */
  private static class ButtonIcon implements Icon
  {
    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      g.setColor(new Color(255, 255, 225));
      g.fillRect(x, y, BUTTON_SIZE - 1, BUTTON_SIZE - 1);
      g.setColor(Color.DARK_GRAY);
      g.drawRect(x, y, BUTTON_SIZE - 1, BUTTON_SIZE - 1);
      int cx = x + BUTTON_SIZE / 2;
      int cy = y + BUTTON_SIZE / 2;
      g.fillPolygon(new int[] { cx - 4, cx + 4, cx }, new int[] { cy - 2, cy - 2, cy + 3 }, 3);
    }

    public int getIconWidth()
    {
      return BUTTON_SIZE;
    }

    public int getIconHeight()
    {
      return BUTTON_SIZE;
    }
  }

  private static final int BUTTON_SIZE = 14;

  private ActionsRegion m_Button;
  private Node m_Node;
  private List<Action> m_Actions = Collections.emptyList();
  private boolean m_Shown;
}
