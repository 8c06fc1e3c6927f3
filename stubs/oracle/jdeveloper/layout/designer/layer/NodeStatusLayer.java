// Stand-in for the host IDE's layout designer (oracle.jdeveloper.layout); not the host's code.
package oracle.jdeveloper.layout.designer.layer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.message.XmlModelMessage;
import oracle.javatools.status.Issue;
import oracle.javatools.status.Severity;

import org.w3c.dom.Node;

/**
 * Shows a status marker by each node that has issues: coloured by the most serious issue, with
 * the issues as its tool tip; a click on it goes to {@link #nodeStatusClicked}.
 */
public class NodeStatusLayer extends IconLayer
{
  public NodeStatusLayer()
  {
    super("design.node-status", LayerConstants.NODE_STATUS_LAYER_INDEX);
  }

  /** The issues to show; the base layer knows of none. */
  protected List<Issue> getAllIssues()
  {
    return Collections.emptyList();
  }

  protected boolean showIssue(Issue issue)
  {
    return true;
  }

  /** Whether the event changes issues that are not the model's own. */
  protected boolean otherIssuesChanged(XmlModelEvent event)
  {
    return false;
  }

  protected void nodeStatusClicked(Node node)
  {
  }

  public void invalidate()
  {
    m_Valid = false;
    super.invalidate();
  }

  protected void handleViewChangeWhenShown(XmlModelEvent event)
  {
    if (event.isDomDocumentChanged() || event.isDomTreeChanged() || otherIssuesChanged(event))
      invalidate();
  }

  protected Iterator<Node> getPotentialNodesWithIcons()
  {
    if (!m_Valid)
      collectIssues();
    return m_Issues.keySet().iterator();
  }

  protected DefaultLayerRegion getRegionForNode(Node node)
  {
    return m_Regions.get(node);
  }

  private void collectIssues()
  {
    m_Valid = true;
    m_Issues.clear();
    m_Regions.clear();
    List<Issue> issues = getAllIssues();
    if (issues == null)
      return;
    for (Issue issue : issues)
    {
      if (!(issue instanceof XmlModelMessage) || !showIssue(issue))
        continue;
      Node node = ((XmlModelMessage)issue).getRelatedNode();
      if (node == null)
        continue;
      Issue worst = m_Issues.get(node);
      if (worst == null || rank(issue.getSeverity()) < rank(worst.getSeverity()))
        m_Issues.put(node, issue);
      StatusRegion region = m_Regions.get(node);
      if (region == null)
      {
        region = new StatusRegion(node);
        m_Regions.put(node, region);
      }
      region.addIssue(issue);
    }
    for (Map.Entry<Node, StatusRegion> entry : m_Regions.entrySet())
    {
      entry.getValue().setIcon(new StatusIcon(m_Issues.get(entry.getKey()).getSeverity()));
    }
  }

  private static int rank(Severity severity)
  {
    return (severity == null) ? Integer.MAX_VALUE : severity.ordinal();
  }

  private class StatusRegion extends DefaultLayerRegion
  {
    StatusRegion(Node node)
    {
      super(NodeStatusLayer.this.getLayerManager(), (String)null);
      m_Node = node;
      setSize(ICON_SIZE, ICON_SIZE);
    }

    void addIssue(Issue issue)
    {
      String text = issue.getShortDescription();
      if (text == null)
        return;
      String tip = getToolTipText();
      setToolTipText((tip == null) ? text : tip + "\n" + text);
    }

    public boolean sendMouseEvents()
    {
      return true;
    }

    protected boolean invokeActionsOnClick()
    {
      return true;
    }

    protected void invokeActions(MouseEvent event)
    {
      nodeStatusClicked(m_Node);
    }

    private final Node m_Node;
  }

  /** A round marker in the colour of a severity. */
  private static class StatusIcon implements Icon
  {
    StatusIcon(Severity severity)
    {
      m_Severity = severity;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
      Color color;
      if (m_Severity == Severity.ERROR)
        color = Color.RED;
      else if (m_Severity == Severity.WARNING)
        color = Color.ORANGE;
      else if (m_Severity == Severity.INCOMPLETE)
        color = Color.MAGENTA;
      else
        color = Color.BLUE;
      g.setColor(color);
      g.fillOval(x, y, ICON_SIZE - 1, ICON_SIZE - 1);
      g.setColor(Color.WHITE);
      g.drawOval(x, y, ICON_SIZE - 1, ICON_SIZE - 1);
    }

    public int getIconWidth()
    {
      return ICON_SIZE;
    }

    public int getIconHeight()
    {
      return ICON_SIZE;
    }

    private final Severity m_Severity;
  }

  private static final int ICON_SIZE = 10;

  private boolean m_Valid;
  private final Map<Node, Issue> m_Issues = new LinkedHashMap<Node, Issue>();
  private final Map<Node, StatusRegion> m_Regions = new IdentityHashMap<Node, StatusRegion>();
}
