/*
 * Checks how a tag from a tag directory behaves in a page and how a tag file itself opens. A
 * project gets a tag file in WEB-INF/tags and a page that uses it through a tagdir taglib. On the
 * event thread the test checks that the tag's rendered markup maps back to the tag and that the
 * tag gets a custom position handle whose shapes match the view's. A plain p element gets no such
 * handle. The page is then closed and the tag file is opened, where the cursor must sit right
 * after its tag directive.
 */
package oracle.jdevimpl.webapp.jsp.tag;

import java.awt.Shape;
import java.util.Arrays;
import java.util.concurrent.Callable;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.AbstractModel;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;

import org.junit.After;
import org.junit.Test;

import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * In a page, a tag of a tag directory shows its tag file's markup (included) and gets a
 * handle outlining it; a tag file opens with the cursor after its tag directive.
 */
public class TagFileEditingTest
{
  /**
   * The tag directive comes first and the title renders inside b, so the rendered b box stands for
   * this tag in the page.
   */
  private static final String TAG_FILE =
    "<%@ tag body-content=\"scriptless\"%><%@ attribute name=\"title\"%><b>${title}</b><jsp:doBody/>";

  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    // Null when the test failed before any editor was opened.
    if (_editor != null)
      PageFixture.close(_editor);
  }

  @Test
  public void tagFileTagsGetHandlesAndTagFilesOpenAtTheirTagDirective() throws Exception
  {
    Project project = DesignTimeFixture.project(
      "WEB-INF/web.xml", "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\"/>",
      "WEB-INF/tags/box.tag", TAG_FILE,
      "page.jsp", "<%@ taglib tagdir=\"/WEB-INF/tags\" prefix=\"my\"%><html><body><p>Before</p>" +
                  "<my:box title=\"Boxed\"/></body></html>");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    // The b element comes from the tag file's markup, yet its box maps back to the my:box tag in
    // the page.
    assertEquals("my:box", PageFixture.boxes(_editor, "b").get(0).getContent().getSourceNode().getNodeName());
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        ViewManager viewManager = _editor.getEditor().getViewManager();
        AbstractModel model = _editor.getXmlContext().getModel();
        // Tags of a tag directory live in the namespace urn:jsptagdir: followed by the directory
        // path, whatever prefix the page uses.
        Node box = model.getDocument().getElementsByTagNameNS("urn:jsptagdir:/WEB-INF/tags", "box").item(0);
        PositionHandle handle = viewManager.getPositionHandleFactory().getCustomPositionHandle(box);
        assertNotNull(handle);
        Shape[] shown = viewManager.getSourceNodeViewShapes(box);
        assertTrue(shown.length > 0);
        // The handle outlines exactly the shapes the view draws for the tag, in the same order.
        assertEquals(Arrays.asList(shown), Arrays.asList(handle.getShapes()));
        Node p = model.getDocument().getElementsByTagName("p").item(0);
        // A plain HTML element gets no custom handle, which shows the handle is specific to the
        // tag-file tag.
        assertNull(viewManager.getPositionHandleFactory().getCustomPositionHandle(p));
        return null;
      }
    });
    // The page is closed before the field is reused, so close() only has the tag file's editor
    // left to close.
    PageFixture.close(_editor);

    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "WEB-INF/tags/box.tag"));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        AbstractModel model = _editor.getXmlContext().getModel();
        // directive.tag in the JSP namespace is the element form of the tag directive <%@ tag %>.
        Node directive = model.getDocument().getElementsByTagNameNS("http://java.sun.com/JSP/Page",
                                                                    "directive.tag").item(0);
        DomPosition cursor = model.getSelection().getCursorLocation();
        // A newly opened tag file puts the cursor right after the directive, where its body
        // begins.
        assertEquals(DomPositionFactory.after(directive), cursor);
        return null;
      }
    });
  }
}
