/*
 * Checks where XmlGuiDropExtensionRegistry places a palette drop on a JSF page. The page has a p
 * before f:view, two outputText components inside it, and a p after it. Four drops are computed on
 * the event thread and compared with DomPositions built from the page's nodes. An outputText
 * dropped before the view moves to the view's start, one dropped after the view moves to its end,
 * and one dropped inside the view stays where it was dropped. A loadBundle, which is not a UI
 * component, stays in the p it was dropped in.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf;

import java.awt.Point;
import java.util.concurrent.Callable;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.javatools.datatransfer.DefaultExtendedTransferable;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.dnd.XmlGuiDropExtensionRegistry;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;

import org.junit.After;
import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;

/**
 * Where a drop on a JSF page lands: a UI component dropped before f:view goes to its start, one
 * dropped after it to its end; one dropped inside stays, and so does anything that is not a UI
 * component.
 */
public class JsfInsertCallbackTest
{
  /**
   * The taglib URIs serve as the element namespaces of the f and h tags in the page's DOM.
   */
  private static final String CORE = "http://java.sun.com/jsf/core";
  private static final String HTML = "http://java.sun.com/jsf/html";

  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    if (_editor != null)
      PageFixture.close(_editor);
  }

  @Test
  public void uiComponentsDroppedOutsideTheViewGoToItsNearestEnd() throws Exception
  {
    _editor = DesignTimeFixture.open(WebProjects.jsfPage(
      "<p>Before</p><f:view><h:outputText value=\"a\"/><h:outputText value=\"b\"/></f:view><p>After</p>"));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // The page's editor is an XmlGui, which the drop registry needs.
        XmlGui gui = (XmlGui)_editor.getEditor();
        Document page = gui.getView().getBaseModel().getDocument();
        Node before = page.getElementsByTagName("p").item(0);
        Node after = page.getElementsByTagName("p").item(1);
        Node view = page.getElementsByTagNameNS(CORE, "view").item(0);

        // A drop inside the first p, which comes before f:view, lands before the view's first
        // outputText.
        assertEquals(DomPositionFactory.before(view.getFirstChild()),
                     _drop(gui, HTML, "outputText", DomPositionFactory.inside(before)));
        // A drop inside the last p, which comes after f:view, lands after the view's last
        // outputText.
        assertEquals(DomPositionFactory.after(view.getLastChild()),
                     _drop(gui, HTML, "outputText", DomPositionFactory.inside(after)));
        // A location that is already inside the view comes back unchanged.
        assertEquals(DomPositionFactory.after(view.getFirstChild()),
                     _drop(gui, HTML, "outputText", DomPositionFactory.after(view.getFirstChild())));
        // f:loadBundle is a core tag and not a UI component, so it keeps the location it was
        // dropped at, outside the view.
        assertEquals(DomPositionFactory.inside(before),
                     _drop(gui, CORE, "loadBundle", DomPositionFactory.inside(before)));
        return null;
      }
    });
  }

  /** Where a palette item of that tag dropped at the location lands. */
  private static DomPosition _drop(XmlGui gui, String namespace, String tag, DomPosition location)
  {
    // The item carries only an element key of the given namespace and tag under the XML key
    // flavor, as a palette item does.
    DefaultExtendedTransferable item = new DefaultExtendedTransferable();
    item.augment(XmlTransferUtils.FLAVOR_XMLKEY, ImmutableXmlKey.createElementKey(namespace, tag), 1.0f, null);
    return XmlGuiDropExtensionRegistry.getPrefferedDropLocation(gui, new Point(5, 5), location, item);
  }
}
