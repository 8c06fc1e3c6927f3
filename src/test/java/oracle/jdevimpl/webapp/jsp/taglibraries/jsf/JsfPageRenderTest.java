/*
 * Checks JSF pages rendered at design time through the faces servlet, using WebProjects' MyFaces
 * project with the hello bean and the demo.msgs bundle. The tests cover bundle strings from
 * f:loadBundle and from EL in template text, managed bean values, and boxes that map back to their
 * tags. They also cover a drop outside f:view landing inside it, and a page whose f:view wraps the
 * html element. Further tests cover a panelGrid laid out by its literal columns and a project
 * whose jars and classes come from its WEB-INF/lib and WEB-INF/classes. A last test checks that no
 * SEVERE record is logged while a page with a value binding is opened.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf;

import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.ide.model.Project;
import oracle.javatools.datatransfer.DefaultExtendedTransferable;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.dnd.XmlGuiDropExtensionRegistry;
import oracle.jdevimpl.webapp.editor.table.DesignViewInput;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;
import oracle.jdevimpl.webapp.view.box.Box;

import org.junit.After;
import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A JSF page of a project with a JSF implementation renders through the faces servlet at
 * design time: its f:loadBundle string and its managed bean's value show, the markup written for
 * each component maps back to its tag, and a component dropped outside f:view lands inside it;
 * a page whose f:view is written around html keeps its head and renders.
 * Typed literal attributes take effect (a panelGrid's columns); a project's own WEB-INF/lib and
 * WEB-INF/classes are on the design-time class path.
 */
public class JsfPageRenderTest
{
  /**
   * Opened by each test and closed after it by close() when set.
   */
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    // Null when the test failed before any editor was opened.
    if (_editor != null)
      PageFixture.close(_editor);
  }

  @Test
  public void jsfPageRendersBundleStringsBeansAndComponentsAndTakesDropsInsideItsView() throws Exception
  {
    _editor = DesignTimeFixture.open(WebProjects.jsfPage(
      "<p>Outside</p><f:view><f:loadBundle basename=\"demo.msgs\" var=\"m\"/>" +
      "<h1><h:outputText value=\"#{m.title}\"/></h1><h:form><h:outputText value=\"#{hello.greeting}\"/>" +
      "</h:form></f:view>"));

    // Expected text is the p text, then the bundle's title, then the greeting that faces-config
    // sets as the managed property, with no separators between them.
    assertEquals("OutsideBundle TitleHi there", DesignTimeFixture.viewText(_editor).trim());
    // The rendered form element's box maps back to its h:form tag.
    Box form = PageFixture.boxes(_editor, "form").get(0);
    assertEquals("h:form", form.getContent().getSourceNode().getNodeName());

    final XmlGui gui = (XmlGui)_editor.getEditor();
    Document page = gui.getView().getBaseModel().getDocument();
    final Node outside = page.getElementsByTagName("p").item(0);
    // The drop location is computed on the event thread, as the editor's GUI needs.
    DomPosition dropped = PageFixture.onEdt(new Callable<DomPosition>()
    {
      public DomPosition call()
      {
        DefaultExtendedTransferable outputText = new DefaultExtendedTransferable();
        outputText.augment(XmlTransferUtils.FLAVOR_XMLKEY,
                           ImmutableXmlKey.createElementKey("http://java.sun.com/jsf/html", "outputText"),
                           1.0f, null);
        return XmlGuiDropExtensionRegistry.getPrefferedDropLocation(
          gui, new Point(5, 5), DomPositionFactory.inside(outside), outputText);
      }
    });
    // The drop was made inside the p outside the view, yet it lands in f:view.
    assertEquals("f:view", dropped.getContainerNode().getNodeName());
  }

  @Test
  public void aPageWhoseViewIsWrittenAroundHtmlKeepsItsHeadAndRenders() throws Exception
  {
    // The project is built with an empty body, and the page is then overwritten with markup where
    // f:view wraps the html element instead of sitting inside body.
    File page = WebProjects.jsfPage("");
    DesignTimeFixture.write(page, "<%@ page contentType=\"text/html;charset=UTF-8\"%>\n" +
      "<%@ taglib uri=\"http://java.sun.com/jsf/core\" prefix=\"f\"%>\n" +
      "<%@ taglib uri=\"http://java.sun.com/jsf/html\" prefix=\"h\"%>\n<f:view>\n<html><head>" +
      "<title>JSF page</title></head><body><p><h:outputText value=\"#{hello.greeting}\"/></p></body></html>\n</f:view>\n");
    _editor = DesignTimeFixture.open(page);

    assertEquals("Hi there", DesignTimeFixture.viewText(_editor).trim());
    String markup = DesignViewInput.markup(_editor);
    // The design markup must still hold the directives, then f:view, then the html head and title
    // in order, so the head survives the wrapping.
    assertTrue(markup, markup.contains("%><f:view>\n<html><head><title>JSF page</title></head><body><p>"));
  }

  @Test
  public void aBundleStringWrittenAsELInTheTextShows() throws Exception
  {
    // The bundle string comes from EL written in template text, not from an outputText.
    _editor = DesignTimeFixture.open(WebProjects.jsfPage(
      "<f:loadBundle basename=\"demo.msgs\" var=\"m\"/><p>One${m.title}</p>"));

    String text = DesignTimeFixture.viewText(_editor);
    // Compared by prefix so that the check is about this text and not about what follows it.
    assertTrue(text, text.trim().startsWith("OneBundle Title"));
  }

  @Test
  public void panelGridLaysItsChildrenOutInTheColumnsItsLiteralAttributeGives() throws Exception
  {
    // Four children in two columns give 2 rows of 2 cells each.
    _editor = DesignTimeFixture.open(WebProjects.jsfPage(
      "<f:view><h:panelGrid columns=\"2\" border=\"1\">\n<h:outputText value=\"a\"/>\n" +
      "<h:outputText value=\"b\"/>\n<h:outputText value=\"c\"/>\n<h:outputText value=\"d\"/>\n" +
      "</h:panelGrid></f:view>"));

    List<Box> rows = PageFixture.boxes(_editor, "tr");
    assertEquals(2, rows.size());
    assertEquals(4, PageFixture.boxes(_editor, "td").size());
    // The literal border value reaches the generated table unchanged.
    assertEquals("1", PageFixture.boxes(_editor, "table").get(0).getContent().getAttributeValue("border"));
  }

  @Test
  public void aJsfProjectRunsWithTheJarsOfItsWebInfLibAndTheClassesOfItsWebInfClasses() throws Exception
  {
    // The bean is compiled into WEB-INF/classes and no library is added; the JSF jars are copied
    // into WEB-INF/lib, so those two folders are the only source of the implementation and the
    // bean.
    Project project = WebProjects.jsfProject(
      "<f:view><p><h:outputText value=\"#{hello.greeting}\"/></p></f:view>", "WEB-INF/classes");
    WebProjects.copyToWebInfLib(project, WebProjects.JSF);
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));

    // The greeting shows only if the faces servlet and the demo.Hello bean load from those two
    // folders.
    assertEquals("Hi there", DesignTimeFixture.viewText(_editor).trim());
  }

  @Test
  public void theViewStateOfAPageWithValueBindingsIsSavedWithoutError() throws Exception
  {
    // Collects the messages of SEVERE records published while the page opens.
    final List<String> severe = new ArrayList<String>();
    Handler handler = new Handler()
    {
      public void publish(LogRecord record)
      {
        // Only SEVERE records are kept; lower levels are ignored.
        if (record.getLevel() == Level.SEVERE)
          severe.add(record.getMessage());
      }

      public void flush()
      {
      }

      public void close()
      {
      }
    };
    // Added to the root logger, so it receives records from every logger that passes its records
    // up to the root.
    Logger.getLogger("").addHandler(handler);
    try
    {
      _editor = DesignTimeFixture.open(WebProjects.jsfPage(
        "<f:view><h:form><h:inputText value=\"#{hello.greeting}\"/></h:form></f:view>"));
    }
    finally
    {
      // Removed in finally so that the handler does not outlive this test even if opening fails.
      Logger.getLogger("").removeHandler(handler);
    }
    // An empty list means no SEVERE record was logged while the page with the inputText value
    // binding was opened and rendered.
    assertEquals("[]", severe.toString());
  }
}
