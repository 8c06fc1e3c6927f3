package oracle.jdeveloper.webapp.breadcrumbs;

import java.awt.Component;

import java.awt.FlowLayout;

import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.swing.ComponentXmlGui;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;

import org.w3c.dom.Node;

/**
 * The breadcrumbs bar of the web editors: the path of elements from the document's root to the
 * selected node, shown as "html > body > table > tr > td".
 */
public class WebAppBreadcrumbsGui extends XmlGui implements ComponentXmlGui
{
  /** The usage the breadcrumbs GUI is made for. */
  public static final XmlUsage WEBAPP_BREADCRUMBS_USAGE = new XmlUsage("WEBAPP_BREADCRUMBS");

  public WebAppBreadcrumbsGui(XmlView view)
  {
    super(view);
    // The label starts as a single space rather than empty, so the bar keeps a text line's height
    // before the first update.
    _panel.add(_label);
  }

  public Component getComponent()
  {
    return _panel;
  }

  protected void handleModelChangeEvent(XmlModelEvent event)
  {
    update();
  }

  protected void handleShown()
  {
    update();
  }

  /**
   * Shows the path of the view's first selected node, or of the cursor's node.
   */
  public void update()
  {
    XmlView view = getView();
    if (view == null)
      return;
    Node node;
    // The selection and the parent chain are read under the view's read lock, so the model cannot
    // change while the path is built. The finally block releases the lock even if reading fails.
    view.acquireReadLock();
    try
    {
      node = view.getSelection().getFirstSelectedNode();
      // With nothing selected, the node holding the cursor is used. With neither, the path is
      // empty.
      if (node == null && view.getSelection().getCursorLocation() != null)
        node = view.getSelection().getCursorLocation().getContainerNode();
      _label.setText(getPath(node));
    }
    finally
    {
      view.releaseReadLock();
    }
  }

  /**
   * @return the element names from the root to the node (or to its parent element, for text)
   */
  public static String getPath(Node node)
  {
    LinkedList<String> names = new LinkedList<String>();
    // Only elements are collected, so a text node's path ends at its parent element and document
    // nodes add nothing. addFirst puts the root first.
    for (Node n = node; n != null; n = n.getParentNode())
    {
      if (n.getNodeType() == Node.ELEMENT_NODE)
        names.addFirst(n.getNodeName());
    }
    StringBuilder path = new StringBuilder();
    for (String name : names)
    {
      // For elements html, body and td the result is "html > body > td". A null node gives "".
      if (path.length() > 0)
        path.append(" > ");
      path.append(name);
    }
    return path.toString();
  }

  private final JPanel _panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 1));
  private final JLabel _label = new JLabel(" ");
}
