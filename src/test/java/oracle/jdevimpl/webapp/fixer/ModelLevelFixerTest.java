/*
 * Opens the copied malformed page and checks the same list items from two sides. In the view's
 * boxes, both items sit under one list whose content node carries the flag the test asserts. The
 * model's document holds no list at all, and the paragraph after the items keeps the body as its
 * parent.
 */
package oracle.jdevimpl.webapp.fixer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.Test;

/**
 * List items written without their list get one list, added in the design view only.
 */
public class ModelLevelFixerTest
{
  @Test
  public void looseListItemsShareOneListAddedInTheViewOnly() throws Exception
  {
    AbstractWebAppEditor editor = PageFixture.open(PageFixture.copyPages("malformed.html"));
    try
    {
      List<Box> lists = PageFixture.boxes(editor, "ul");
      assertEquals(1, lists.size());
      List<Box> items = PageFixture.boxes(editor, "li");
      assertEquals(2, items.size());
      for (Box item : items)
      {
        ONode parent = item.getContent().getParent();
        assertEquals("ul", parent.getName());
        assertTrue("the list is the fixer's", parent.getFlag((short)3));
      }
      // The count comes from the editor's model, not from the view, so any list found here would
      // mean the page's text had been changed.
      assertEquals("the page itself is unchanged", 0,
                   editor.getXmlContext().getModel().getDocument().getElementsByTagName("ul").getLength());
      assertTrue("the paragraph after the items stays outside the list",
                 PageFixture.boxes(editor, "p").get(0).getContent().getParent().getName().equals("body"));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }
}
