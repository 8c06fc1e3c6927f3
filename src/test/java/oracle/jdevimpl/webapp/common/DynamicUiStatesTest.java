/*
 * Checks the design-time handling of a two-tag state library: a switch tag that includes its body
 * and a case tag that writes its title, both registered with the design-time class loader and
 * described by a generated TLD. Each test opens a page through openStatesPage, which also sets
 * metadata items on the view's evaluator on the event thread and refreshes the view. The tests
 * then select elements and pick items from the contextual action button through Gui. Results are
 * read as the rendered view text, from the base model's DOM, or from the layout view's design-time
 * attribute values.
 */
package oracle.jdevimpl.webapp.common;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.concurrent.Callable;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.SimpleTagSupport;
import javax.servlet.jsp.tagext.TagSupport;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.MetadataEvaluator;
import oracle.bali.xml.metadata.XmlKey;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppClassLoader;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.metadata.MetadataItemNames;

import org.junit.After;
import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A component that shows one of several states (s:switch over its s:case children, as a
 * component library's metadata describes it) offers its states as actions; the chosen one is
 * displayed, at design time only; inserting a state, and surrounding a paragraph with a switch,
 * change the page's source.
 */
public class DynamicUiStatesTest
{
  /** s:switch shows its body. */
  public static class SwitchTag extends TagSupport
  {
    /**
     * EVAL_BODY_INCLUDE has the container evaluate the body straight into the output, so the cases
     * render in place inside the switch.
     */
    public int doStartTag()
    {
      return EVAL_BODY_INCLUDE;
    }
  }

  /** s:case writes its title; its body renders only while it is shown. */
  public static class CaseTag extends SimpleTagSupport
  {
    /**
     * Set by the container from the title attribute before doTag runs.
     */
    private String _title;

    public void setShown(String shown)
    {
    }

    public void setTitle(String title)
    {
      _title = title;
    }

    public void doTag() throws JspException, IOException
    {
      // Writes for example <i>First:</i>, which the expected view texts read as First: before each
      // case.
      getJspContext().getOut().write("<i>" + _title + ":</i>");
    }
  }

  /**
   * Namespace URI of the tag library, used both as the TLD's uri and in every metadata key, so the
   * two must stay equal.
   */
  static final String NS = "http://example.com/states";

  /**
   * Set by each test and closed after it by close().
   */
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void theChosenStateIsDisplayedAndInsertAndSurroundChangeTheSource() throws Exception
  {
    // The first case is marked shown, so its body ONE is displayed while the second case shows
    // only its title: First:ONESecond: followed by the paragraph's LOOSE.
    _editor = openStatesPage("<s:switch><s:case title=\"First\" shown=\"true\">ONE</s:case>" +
                             "<s:case title=\"Second\">TWO</s:case></s:switch><p>LOOSE</p>");
    assertEquals("First:ONESecond:LOOSE", DesignTimeFixture.viewText(_editor));

    Gui.select(_editor, "s:case", 0);
    // Choosing the listed state displays Second instead: ONE disappears and TWO appears, yet only
    // the design-time state changes, since the source's first case keeps shown="true".
    Gui.chooseContextAction(_editor, "dynamicui.selectstate.cmd.0");
    assertEquals("First:Second:TWOLOOSE", DesignTimeFixture.awaitText(_editor, "First:Second:TWOLOOSE"));
    assertEquals("the source keeps its state", "true", _attribute("s:case", 0, "shown"));
    // the shown state is selected now; its action button offers the other one
    Gui.chooseContextAction(_editor, "dynamicui.selectstate.cmd.0");
    // Choosing again brings the display back to the first case.
    assertEquals("First:ONESecond:LOOSE", DesignTimeFixture.awaitText(_editor, "First:ONESecond:LOOSE"));

    Gui.select(_editor, "s:case", 0);
    // Insert is offered because the case key has allowInsertAsSibling set in openStatesPage; one
    // new case takes the count from 2 to 3.
    Gui.chooseContextAction(_editor, "dynamicui.insert.cmd");
    assertEquals(3, _count("s:case"));

    Gui.select(_editor, "p", 0);
    // The paragraph's key was given surround-with-parents naming the switch key, so surround wraps
    // it in a new s:switch; with the existing one that makes 2 switches in the namespace.
    Gui.chooseContextAction(_editor, "dynamicui.surround.cmd0");
    assertEquals(2, _document().getElementsByTagNameNS(NS, "switch").getLength());
    assertEquals("the paragraph is in the new switch", "switch",
                 _document().getElementsByTagName("p").item(0).getParentNode().getLocalName());
  }

  /** With no state shown, the first one is displayed, though text stands before it. */
  @Test
  public void theFirstStateIsDisplayedWhenNoneIsShown() throws Exception
  {
    // No case has shown set, and a newline text node stands before the first case; the first case
    // is still the one displayed, and the newline appears at the start of the view text.
    _editor = openStatesPage("<s:switch>\n<s:case title=\"First\">ONE</s:case>" +
                             "<s:case title=\"Second\">TWO</s:case></s:switch><p>LOOSE</p>");
    assertEquals("\nFirst:ONESecond:LOOSE", DesignTimeFixture.viewText(_editor));
  }

  /** A disclosure chosen twice is taken back: the action button asks its actions again. */
  @Test
  public void aDisclosureChosenTwiceIsTakenBack() throws Exception
  {
    // A case alone, outside any switch, so the switch's metadata does not reach it; the case key
    // gets its own dynamic UI items below.
    _editor = openStatesPage("<s:case title=\"Alone\" shown=\"true\">ONE</s:case>");
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        MetadataEvaluator metadata =
          _editor.getLayoutView().getWebAppMetadataResolver().getMetadataEvaluator();
        XmlKey caseKey = ImmutableXmlKey.createElementKey(NS, "case");
        // Enabling dynamic UI on the case and pointing its action at the shown attribute is what
        // puts the disclose command in its menu.
        metadata.setMetadataItem(caseKey, MetadataItemNames.DYNAMICUI_ENABLED, Boolean.TRUE);
        metadata.setMetadataItem(caseKey, MetadataItemNames.DYNAMICUI_ACTION_NODE_ATTR_NAME, "shown");
        return null;
      }
    });
    Gui.select(_editor, "s:case", 0);
    // The first disclose turns the design-time shown value from the source's true to false; the
    // second brings it back to true.
    Gui.chooseContextAction(_editor, "dynamicui.disclose.cmd");
    assertEquals("false", _shown());
    Gui.chooseContextAction(_editor, "dynamicui.disclose.cmd");
    assertEquals("true", _shown());
  }

  /** The design-time value of the case's shown attribute. */
  private String _shown() throws Exception
  {
    // Reads the layout view's design-time value rather than the DOM attribute, so it follows the
    // disclose actions, which leave the source text alone.
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        return _editor.getLayoutView().getDesignTimeAttrValue(
          _document().getElementsByTagName("s:case").item(0), "shown");
      }
    });
  }

  /**
   * Opens a page of a new project whose tag library s holds s:switch and s:case, gives the
   * page's model the metadata the library's add-in ships for them and refreshes the view.
   */
  private static AbstractWebAppEditor openStatesPage(String body) throws Exception
  {
    // Lets the design-time class loader load these nested test classes when the page's tags are
    // executed.
    DesignTimeWebAppClassLoader.registerClassToLoad(SwitchTag.class.getName());
    DesignTimeWebAppClassLoader.registerClassToLoad(CaseTag.class.getName());
    // The TLD gives shown an rtexprvalue and title none; the page imports the library under prefix
    // s and wraps the given body in html and body.
    Project project = DesignTimeFixture.project(
      "WEB-INF/s.tld", "<?xml version=\"1.0\"?>\n" +
      "<taglib xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.1\">\n" +
      "  <tlib-version>1.0</tlib-version><short-name>s</short-name><uri>" + NS + "</uri>\n" +
      "  <tag><name>switch</name><tag-class>" + SwitchTag.class.getName() + "</tag-class>\n" +
      "    <body-content>JSP</body-content></tag>\n" +
      "  <tag><name>case</name><tag-class>" + CaseTag.class.getName() + "</tag-class>\n" +
      "    <body-content>JSP</body-content>\n" +
      "    <attribute><name>shown</name><rtexprvalue>true</rtexprvalue></attribute>\n" +
      "    <attribute><name>title</name></attribute></tag>\n" +
      "</taglib>\n",
      "page.jsp", "<%@ taglib prefix=\"s\" uri=\"" + NS + "\"%><html><body>" + body + "</body></html>");
    // Metadata is set only after opening, because it goes onto this editor's own layout view
    // evaluator.
    final AbstractWebAppEditor editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        MetadataEvaluator metadata =
          editor.getLayoutView().getWebAppMetadataResolver().getMetadataEvaluator();
        XmlKey switchKey = ImmutableXmlKey.createElementKey(NS, "switch");
        XmlKey caseKey = ImmutableXmlKey.createElementKey(NS, "case");
        // The switch: dynamic UI enabled, its states are case children, the shown attribute marks
        // the active state exclusively, and each state's label comes from title.
        metadata.setMetadataItem(switchKey, MetadataItemNames.DYNAMICUI_ENABLED, Boolean.TRUE);
        metadata.setMetadataItem(switchKey, _webapp("dynamic-ui-child"),
                                 QualifiedName.getQualifiedName(NS, "case"));
        metadata.setMetadataItem(switchKey, MetadataItemNames.DYNAMICUI_ACTION_NODE_ATTR_NAME, "shown");
        metadata.setMetadataItem(switchKey, _webapp("dynamicUIAction_NodeAttributeExclusive"), Boolean.TRUE);
        metadata.setMetadataItem(switchKey, _webapp("dynamicUIListing_NodeLabelAttributeName"), "title");
        // The case: allowInsertAsSibling, which the insert step relies on, and
        // may-skip-subtree-execution.
        metadata.setMetadataItem(caseKey, _webapp("allowInsertAsSibling"), Boolean.TRUE);
        metadata.setMetadataItem(caseKey, _webapp("may-skip-subtree-execution"), Boolean.TRUE);
        // The paragraph's key comes from the resolver for the first p element, so it matches the
        // key the view uses for that element.
        XmlKey paragraphKey = editor.getLayoutView().getWebAppMetadataResolver().getNodeXmlKey(
          editor.getLayoutView().getDocument().getElementsByTagName("p").item(0));
        metadata.setMetadataItem(paragraphKey, _webapp("surround-with-parents"),
                                 Collections.singletonList(switchKey));
        return null;
      }
    });
    // Refreshes so the view renders with the metadata just set, then blocks until rendering has
    // finished.
    DesignTimeFixture.perform(editor, "ToolbarIdeCommands.REFRESH_CMD_ID");
    Thread.sleep(500);
    DesignTimeFixture.waitForRender(editor);
    return editor;
  }

  private int _count(final String element) throws Exception
  {
    // Looks elements up by their prefixed tag name, for example s:case, on the event thread.
    return PageFixture.onEdt(new Callable<Integer>()
    {
      public Integer call()
      {
        return _document().getElementsByTagName(element).getLength();
      }
    });
  }

  private Document _document()
  {
    // The base model's DOM, where source edits such as insert and surround show up.
    return _editor.getLayoutView().getBaseModel().getDocument();
  }

  private String _attribute(final String element, final int index, final String name) throws Exception
  {
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        // The attribute as written in the source; getAttribute gives an empty string when the
        // attribute is absent.
        return ((Element)_document().getElementsByTagName(element).item(index)).getAttribute(name);
      }
    });
  }

  private static QualifiedName _webapp(String name)
  {
    // Names a metadata item in the webapp metadata namespace, for items with no constant in
    // MetadataItemNames.
    return QualifiedName.getQualifiedName(WebAppMetadataResolver.WEBAPP_METADATA_NS, name);
  }
}
