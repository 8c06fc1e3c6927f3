/*
 * Opens one copied page once for the whole class and runs every read and write of its DOM on the
 * event thread through PageFixture.onEdt. Each test first places a caret or selects one node in
 * the layout view. It then calls insert, which looks up the palette item handler registered for
 * the current editor's class and asks it to insert an element key in the body's namespace. Each
 * test then checks fragments of the serialized document. The editor and its document are shared by
 * all tests, so earlier insertions stay in the markup that later tests read.
 */
package oracle.jdevimpl.webapp.palette;

import java.util.concurrent.Callable;

import oracle.bali.xml.addin.palette.XMLPaletteItemHandler;
import oracle.bali.xml.addin.palette.XMLPaletteManager;
import oracle.bali.xml.dom.buffer.parser.DocumentParsing;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A palette item chosen for the HTML editor of a page opened as the start opens it goes
 * to the caret, or in or after the one selected node when that node or its parent may take it;
 * link and style go into the head.
 */
public class WebAppPaletteItemHandlerTest
{
  /**
   * Static so that every test works on the same open editor and document; it is assigned in open
   * and released in close.
   */
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    // blue.png is copied next to the page because the page's img refers to it by src, as the
    // markup checked later shows.
    s_editor = PageFixture.open(PageFixture.copyPages("palette.html", "blue.png"));
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Before
  public void clearSelection() throws Exception
  {
    // Clearing on the event thread before each test keeps a node selected by an earlier test from
    // steering where the next item goes.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call() throws Exception
      {
        s_editor.getLayoutView().getSelection().clear();
        return null;
      }
    });
  }

  @Test
  public void insertsTheItemAtTheCaret() throws Exception
  {
    String markup = PageFixture.onEdt(new Callable<String>()
    {
      public String call() throws Exception
      {
        XmlView view = s_editor.getLayoutView();
        // Offset 5 in "Hello world" falls right after "Hello", so the b lands between "Hello" and
        // " world".
        Text hello = (Text)element("p", 0).getFirstChild();
        XmlDomUtils.setSelection(view, DomPositionFactory.createTextPosition(hello, 5));
        assertTrue(insert("b"));
        // Serializing inside the callable reads the document on the event thread, after the insert
        // has finished.
        return DocumentParsing.serialize(view.getDocument());
      }
    });
    assertTrue(markup, markup.contains("<p id=\"p1\">Hello<b></b> world</p>"));
  }

  @Test
  public void anItemTheCaretsParagraphCannotHoldGoesAfterIt() throws Exception
  {
    String markup = PageFixture.onEdt(new Callable<String>()
    {
      public String call() throws Exception
      {
        XmlView view = s_editor.getLayoutView();
        XmlDomUtils.setSelection(view, DomPositionFactory.createTextPosition((Text)element("p", 0).getFirstChild(), 5));
        // An hr may not sit inside a p, so with the caret at the same offset the item is placed
        // after the paragraph instead.
        assertTrue(insert("hr"));
        return DocumentParsing.serialize(view.getDocument());
      }
    });
    assertTrue(markup, markup.contains("<p id=\"p1\">Hello world</p><hr>"));
  }

  @Test
  public void aSelectedNodeTakesTheItemOrItsParentDoes() throws Exception
  {
    String markup = PageFixture.onEdt(new Callable<String>()
    {
      public String call() throws Exception
      {
        XmlView view = s_editor.getLayoutView();
        // a td may hold an image: it goes inside, at its end
        select(element("td", 0));
        assertTrue(insert("img"));
        // an img holds nothing but its paragraph takes b: it goes after the image
        select(element("img", 0));
        assertTrue(insert("b"));
        // neither the image nor its paragraph may hold a table: nothing is inserted
        select(element("img", 0));
        assertFalse(insert("table"));
        return DocumentParsing.serialize(view.getDocument());
      }
    });
    assertTrue(markup, markup.contains("<td id=\"c1\">A<img></td>"));
    assertTrue(markup, markup.contains("<img height=\"32\" src=\"blue.png\" width=\"48\"><b></b> here</p>"));
    // The page already holds one table, the one around td c1, so a count of 1 shows that the
    // refused insert added none.
    assertEquals(1, count("table"));
  }

  @Test
  public void linkAndStyleItemsAtTheCaretGoIntoTheHead() throws Exception
  {
    String markup = PageFixture.onEdt(new Callable<String>()
    {
      public String call() throws Exception
      {
        XmlView view = s_editor.getLayoutView();
        XmlDomUtils.setSelection(view, DomPositionFactory.createTextPosition((Text)element("p", 0).getFirstChild(), 5));
        assertTrue(insert("link"));
        // The caret is placed again so that style starts from the same text position as link did.
        XmlDomUtils.setSelection(view, DomPositionFactory.createTextPosition((Text)element("p", 0).getFirstChild(), 5));
        assertTrue(insert("style"));
        return DocumentParsing.serialize(view.getDocument());
      }
    });
    assertTrue(markup, markup.contains("<head><title>Palette</title><link><style></style></head>"));
  }

  /** Chooses the palette item of that element for the current editor, as the host's palette does. */
  private static boolean insert(String localName)
  {
    // insert uses the IDE's current editor rather than s_editor, so the page opened in open must
    // be the current editor.
    Editor editor = EditorManager.getEditorManager().getCurrentEditor();
    XMLPaletteItemHandler handler = XMLPaletteManager.getItemHandler(editor.getClass());
    // The namespace is read from the page's body so the key matches the document's own element
    // namespace.
    String namespace = element("body", 0).getNamespaceURI();
    // The handler's boolean is returned unchanged; it is false when nothing was inserted, as the
    // table case expects.
    return handler.insertItem(editor.getContext(null), ImmutableXmlKey.createElementKey(namespace, localName));
  }

  private static void select(Node node)
  {
    XmlView view = s_editor.getLayoutView();
    // Clearing before adding leaves exactly one node selected.
    view.getSelection().clear();
    view.getSelection().add(node);
  }

  private static Node element(String name, int index)
  {
    // Reads the live document in document order; NodeList.item gives null when there is no element
    // at that index.
    return s_editor.getLayoutView().getDocument().getElementsByTagName(name).item(index);
  }

  private static int count(final String name) throws Exception
  {
    // Runs its own onEdt so that it can be called from the test thread after the main callable has
    // returned.
    return PageFixture.onEdt(new Callable<Integer>()
    {
      public Integer call()
      {
        Document doc = s_editor.getLayoutView().getDocument();
        return doc.getElementsByTagName(name).getLength();
      }
    });
  }
}
