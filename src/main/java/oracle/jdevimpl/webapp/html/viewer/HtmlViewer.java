package oracle.jdevimpl.webapp.html.viewer;

import java.awt.BorderLayout;
import java.awt.Component;

import java.io.IOException;

import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import oracle.ide.Context;
import oracle.ide.editor.Editor;
import oracle.ide.model.Node;

/**
 * Shows a page as a browser would: the page of the context's node, loaded from its URL into a
 * read-only HTML pane. Subclasses load pages that need the design-time server.
 */
public class HtmlViewer extends Editor
{
  /**
   * The pane is made read-only before it is shown; Swing fires hyperlink events only from a
   * non-editable HTML pane.
   */
  public HtmlViewer()
  {
    super();
    _pane.setEditable(false);
    _panel.add(new JScrollPane(_pane), BorderLayout.CENTER);
  }

  public Component getGUI()
  {
    return _panel;
  }

  public void open()
  {
    Context context = getContext();
    // With no context, or a node without a URL, nothing is loaded and the pane keeps what it
    // showed.
    load((context != null) ? context.getNode() : null);
  }

  /**
   * Shows the page again, after {@link #reloadHook()}.
   */
  public void reload()
  {
    // The hook runs before the page is read again, so a subclass can prepare first.
    reloadHook();
    open();
  }

  /**
   * Called before a reload.
   */
  protected void reloadHook()
  {
  }

  /**
   * Loads the node's page.
   */
  protected void load(Node node)
  {
    if (node != null && node.getURL() != null)
    {
      try
      {
        loadPage(node.getURL());
      }
      catch (IOException e)
      {
        // A page that cannot be read shows the error text in its place.
        _pane.setText(e.getLocalizedMessage());
      }
    }
  }

  /**
   * Shows the page at the URL.
   */
  protected void loadPage(URL page)
    throws IOException
  {
    // A page shown again is read again, not taken from the pane's cache.
    _pane.getDocument().putProperty("stream", null);
    // The stream property must be cleared before setPage, or a page with the same URL is not read
    // again.
    _pane.setPage(page);
  }

  private final JEditorPane _pane = new JEditorPane();
  private final JPanel _panel = new JPanel(new BorderLayout());
}
