/*
 * Tests that a JSP page opened by the design-time fixture uses JspEditorAddin.JspDesignExplorer as
 * its structure view, and that this view's traversal places a panelGrid's facets in a folder whose
 * children are named for each facet. The second test renames a facet inside a model transaction,
 * finds the first JTree in the main window, reads its rows and selects one, then checks that the
 * model's selection follows. Each test keeps the editor it opens in a field so the @After method
 * can close it, and tree reads, model edits and selection all run on the event thread through
 * PageFixture.onEdt.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.Callable;

import javax.swing.JTree;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Ide;
import oracle.ide.explorer.ExplorerManager;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;

import org.junit.After;
import org.junit.Test;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Once the add-ins are loaded, JSP pages have the design explorer as their structure
 * view; it shows the page's tree with a component's facets in a folder of slots, each slot named
 * for its facet. The main window shows it beside the editor as a tree that follows the model and
 * selects in the model the node chosen in it.
 */
public class JspStructureViewTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void facetsShowInTheirComponentsSlotsFolder() throws Exception
  {
    _editor = DesignTimeFixture.open(JsfPages.page(
      "<h:panelGrid columns=\"1\"><f:facet name=\"header\"><h:outputText value=\"Top\"/></f:facet>" +
      "<h:outputText value=\"Body\"/><f:facet name=\"footer\"><h:outputText value=\"End\"/></f:facet>" +
      "</h:panelGrid>"));
    assertEquals(JspEditorAddin.JspDesignExplorer.class,
                 ExplorerManager.getExplorerManager().getExplorerClass(_editor.getContext().getNode().getClass()));

    // The view's document and traversal are read on the event thread, and only the finished string
    // is handed back to the test thread.
    String tree = PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        XmlView structure = _editor.getXmlContext().getView(XmlUsage.EXPLORER);
        Node grid = structure.getDocument().getElementsByTagName("h:panelGrid").item(0);
        StringBuilder tree = new StringBuilder();
        _print(structure, structure.getTreeTraversal(), grid, tree);
        return tree.toString();
      }
    });
    // The grid's plain outputText comes before the facets folder even though the header facet
    // comes first in the markup, because the traversal lists facets in the folder after the
    // ordinary children.
    assertEquals("panelGrid(outputText(), panelGrid facets(header(outputText()), footer(outputText())))",
                 tree);
  }

  @Test
  public void theMainWindowShowsTheExplorerFollowingTheModel() throws Exception
  {
    _editor = DesignTimeFixture.open(JsfPages.page(
      "<h:panelGrid columns=\"1\"><f:facet name=\"header\"><h:outputText value=\"Top\"/></f:facet>" +
      "<h:outputText value=\"Body\"/></h:panelGrid>"));
    final JTree tree = PageFixture.onEdt(new Callable<JTree>()
    {
      public JTree call() throws Exception
      {
        XmlModel model = _editor.getXmlContext().getModel();
        // The attribute change runs between startTransaction and commitTransaction, and the tree
        // is expected to show the committed name, so its row reads caption rather than header.
        model.startTransaction("rename");
        ((Element)model.getDocument().getElementsByTagName("f:facet").item(0)).setAttribute("name", "caption");
        model.commitTransaction();
        // The first JTree found depth-first in the content pane is taken as the explorer tree.
        return _tree(Ide.getMainWindow().getContentPane());
      }
    });
    String rows = PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < tree.getRowCount(); i++)
          rows.append(tree.getPathForRow(i).getLastPathComponent()).append(i + 1 < tree.getRowCount() ? ", " : "");
        // Counting back from the last row, n-1 is the facet's outputText, n-2 is caption, n-3 is
        // the facets folder, and n-4 is the grid's own outputText with value Body.
        tree.setSelectionRow(tree.getRowCount() - 4); // the grid's outputText, as a click does
        return rows.toString();
      }
    });
    // Only the tail is checked, so any rows above the grid don't affect the result.
    assertTrue(rows, rows.endsWith("panelGrid, outputText, panelGrid facets, caption, outputText"));
    // The selection made in the JTree must reach the model for the Body outputText to be its first
    // selected node.
    Node selected = _editor.getXmlContext().getModel().getSelection().getFirstSelectedNode();
    assertEquals("Body", ((Element)selected).getAttribute("value"));
  }

  /**
   * Returns the first JTree in component order, searching nested containers depth-first, or null
   * if none is found; it doesn't look inside a JTree it finds.
   */
  private static JTree _tree(Container container)
  {
    for (Component c : container.getComponents())
    {
      JTree tree = c instanceof JTree ? (JTree)c : c instanceof Container ? _tree((Container)c) : null;
      if (tree != null)
        return tree;
    }
    return null;
  }

  /**
   * Prints a node as its short display name with its children in parentheses, so a leaf prints as
   * name(). It recurses through the view's traversal instead of DOM children, so the facets folder
   * appears.
   */
  private static void _print(XmlView view, TreeTraversal traversal, Node node, StringBuilder tree)
  {
    tree.append(view.getXmlMetadataResolver().getShortDisplayName(node)).append('(');
    for (Node child = traversal.getFirstChild(node); child != null; child = traversal.getNextSibling(child))
    {
      _print(view, traversal, child, tree);
      // Commas go only between siblings, so the next sibling is checked again to tell whether this
      // child is the last one.
      if (traversal.getNextSibling(child) != null)
        tree.append(", ");
    }
    tree.append(')');
  }
}
