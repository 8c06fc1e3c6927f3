// Stand-in for the host IDE's XML structure explorer (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev;

import java.awt.Component;
import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.bali.xml.model.view.AbstractSlotsFolderView;
import oracle.ide.Context;
import oracle.ide.explorer.ExplorerWindow;

import org.w3c.dom.Node;

/**
 * The structure explorer of an XML document: the tree of its XML context's explorer view
 * ({@link XmlUsage#EXPLORER}) as a Swing tree, each node labelled and iconed by the view's
 * metadata. The tree is built again when the view's DOM changes; the model's selected node is
 * selected in the tree, and a node chosen in the tree becomes the model's selection.
 */
public class XmlExplorer extends ExplorerWindow
{
  public XmlExplorer()
  {
    _tree.setRootVisible(false);
    _tree.setShowsRootHandles(true);
    _tree.setCellRenderer(new DefaultTreeCellRenderer()
    {
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                    boolean expanded, boolean leaf, int row,
                                                    boolean hasFocus)
      {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        Object entry = ((DefaultMutableTreeNode)value).getUserObject();
        if (entry instanceof Entry && ((Entry)entry)._icon != null)
          setIcon(((Entry)entry)._icon);
        return this;
      }
    });
    _tree.addTreeSelectionListener(new TreeSelectionListener()
    {
      public void valueChanged(TreeSelectionEvent e)
      {
        if (!_syncing && _view != null && e.getNewLeadSelectionPath() != null)
          _select(((Entry)((DefaultMutableTreeNode)e.getNewLeadSelectionPath().getLastPathComponent()).getUserObject())._node);
      }
    });
  }

  /** Shows the explorer view of the context's document. */
  public void setContext(Context context)
  {
    super.setContext(context);
    close();
    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
    _view = (xmlContext == null) ? null : xmlContext.getView(XmlUsage.EXPLORER);
    if (_view != null)
    {
      _view.addModelListener(_listener);
      _rebuild();
    }
  }

  public Component getGUI()
  {
    return _scroller;
  }

  /** Stops following the view. */
  public void close()
  {
    if (_view != null)
      _view.removeModelListener(_listener);
    _view = null;
  }

  /** Builds the tree again from the view's DOM, all expanded, with the model's selection. */
  private void _rebuild()
  {
    DefaultMutableTreeNode root;
    _view.acquireReadLock();
    try
    {
      root = _entry(_view.getTreeTraversal(), _view.getXmlMetadataResolver(), _view.getDocument());
    }
    finally
    {
      _view.releaseReadLock();
    }
    ((DefaultTreeModel)_tree.getModel()).setRoot(root);
    for (int i = 0; i < _tree.getRowCount(); i++)
      _tree.expandRow(i);
    _showSelection();
  }

  private DefaultMutableTreeNode _entry(TreeTraversal traversal, XmlMetadataResolver resolver, Node node)
  {
    boolean document = node.getNodeType() == Node.DOCUMENT_NODE;
    DefaultMutableTreeNode entry =
      new DefaultMutableTreeNode(new Entry(node, document ? "" : resolver.getShortDisplayName(node),
                                           document ? null : resolver.getSmallIcon(node)));
    for (Node child = traversal.getFirstChild(node); child != null; child = traversal.getNextSibling(child))
      entry.add(_entry(traversal, resolver, child));
    return entry;
  }

  /** Selects the model's first selected node in the tree, or nothing; the model is not told. */
  private void _showSelection()
  {
    _syncing = true;
    try
    {
      _selectInTree();
    }
    finally
    {
      _syncing = false;
    }
  }

  private void _selectInTree()
  {
    Node selected = _view.getSelection().getFirstSelectedNode();
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)_tree.getModel().getRoot();
    if (root != null && selected != null)
    {
      for (Enumeration<?> e = root.breadthFirstEnumeration(); e.hasMoreElements(); )
      {
        DefaultMutableTreeNode entry = (DefaultMutableTreeNode)e.nextElement();
        if (((Entry)entry.getUserObject())._node == selected)
        {
          TreePath path = new TreePath(entry.getPath());
          _tree.setSelectionPath(path);
          _tree.scrollPathToVisible(path);
          return;
        }
      }
    }
    _tree.clearSelection();
  }

  /** Makes the node chosen in the tree the model's selection (a folder of the view is no node of the model). */
  private void _select(Node node)
  {
    if (_view instanceof AbstractSlotsFolderView && ((AbstractSlotsFolderView)_view).isSlotsFolderNode(node))
      return;
    _view.getSelection().set(node);
  }

  private final XmlModelAdapter _listener = new XmlModelAdapter()
  {
    public void modelChanged(final XmlModelEvent event)
    {
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          if (_view == null)
            return;
          if (event.isDomTreeChanged() || event.isDomDocumentChanged())
          {
            _rebuild();
          }
          else if (event.isSelectionChanged())
          {
            _showSelection();
          }
        }
      });
    }

    public void invalidate(XmlModelEvent event)
    {
      modelChanged(event);
    }
  };

  /** A node of the tree: a node of the view with its label and icon. */
  private static final class Entry
  {
    private final Node _node;
    private final String _label;
    private final Icon _icon;

    Entry(Node node, String label, Icon icon)
    {
      _node = node;
      _label = label;
      _icon = icon;
    }

    public String toString()
    {
      return _label;
    }
  }

  private final JTree _tree = new JTree(new DefaultTreeModel(null));
  private final JScrollPane _scroller = new JScrollPane(_tree);
  private XmlView _view;
  private boolean _syncing;
}
