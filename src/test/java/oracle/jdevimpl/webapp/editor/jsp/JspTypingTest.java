package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.XmlView;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.EditingFixture;
import oracle.jdevimpl.webapp.editor.table.DesignViewInput;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.After;
import org.junit.Test;

import org.w3c.dom.Text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * In a page of a project with a resource bundle, typed text is asked for in a
 * field at the caret and goes into the page as a JSTL fmt:message of the bundle's key for that
 * text, with an fmt:setBundle of the bundle (in a JSF page, an EL expression of the key on the
 * page's variable for the bundle); the page shows the bundle's text.
 */
public class JspTypingTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void typedTextBecomesAMessageOfTheBundle() throws Exception
  {
    _openWithBundle("<p>One</p>");
    // The field opens holding the key typed, "H", and is then filled with "Hello".
    assertEquals("H", _typeAfterOne('H', "Hello"));

    assertEquals("OneHello", DesignTimeFixture.awaitText(_editor, "OneHello"));
    String markup = DesignViewInput.markup(_editor);
    // The bundle already maps greeting to "Hello", so the typed text reuses that key.
    assertTrue(markup, markup.contains("<p>One<fmt:message key=\"greeting\"></fmt:message></p>"));
    assertTrue(markup, markup.contains("<fmt:setBundle basename=\"demo.Msgs\">"));
    // The fmt taglib directive stays at the start of the page.
    assertTrue(markup, markup.startsWith("<%@ taglib prefix=\"fmt\""));
  }

  @Test
  public void typedTextInAPageThatSetsTheBundleShowsTheBundlesText() throws Exception
  {
    // This page already sets the bundle before the paragraph.
    _openWithBundle("<fmt:setBundle basename=\"demo.Msgs\"/><p>One</p>");
    _typeAfterOne('H', "Hello");

    assertEquals("OneHello", DesignTimeFixture.awaitText(_editor, "OneHello"));
  }

  @Test
  public void typedTextInAJsfPageBecomesAnExpressionOfTheBundle() throws Exception
  {
    Project project = WebProjects.jsfProject(
      "<f:view><f:loadBundle basename=\"demo.msgs\" var=\"msgs\"/><p>One</p></f:view>", "classes");
    WebProjects.addLibrary(project, "JSF", WebProjects.JSF);
    project.getProperties().putString(XMLSourceNode.BUNDLE_ID_SETTING, "demo.msgs");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    _typeAfterOne('B', "Bundle Title");

    String markup = DesignViewInput.markup(_editor);
    // In a JSF page the key becomes an expression on the loadBundle var "msgs", not an
    // fmt:message.
    assertTrue(markup, markup.contains("<p>One${msgs.title}</p>"));
  }

  @Test
  public void backspaceAtTheStartOfAParagraphInsideFViewJoinsItToTheOneBefore() throws Exception
  {
    _editor = DesignTimeFixture.open(JsfPages.page("<p>One</p><p>Two</p>"));
    // The click lands at the very start (fraction 0.0) of the second paragraph.
    EditingFixture.click(_editor, EditingFixture.at(_editor, "p", 1, 0.0), 1);
    EditingFixture.key(_editor, KeyEvent.VK_BACK_SPACE, 0);

    String markup = DesignViewInput.markup(_editor);
    // The two paragraphs join into one and stay inside f:view.
    assertTrue(markup, markup.contains("<f:view><p>OneTwo</p></f:view>"));
  }

  /**
   * Opens a JSP page of that body, with the JSTL fmt taglib, in a project whose bundle demo.Msgs
   * (greeting=Hello) is the project's bundle.
   */
  private void _openWithBundle(String body) throws Exception
  {
    // The basename demo.Msgs matches the file src/demo/Msgs.properties, including case.
    Project project = DesignTimeFixture.project(
      "src/demo/Msgs.properties", "greeting=Hello\n",
      "page.jsp", "<%@ taglib uri=\"http://java.sun.com/jsp/jstl/fmt\" prefix=\"fmt\"%>" +
                  "<html><body>" + body + "</body></html>");
    WebProjects.addLibrary(project, "JSTL", WebProjects.JSTL);
    project.getProperties().putString(XMLSourceNode.BUNDLE_ID_SETTING, "demo.Msgs");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
  }

  /**
   * Types the key after "One" (the page's first paragraph) and the text into the field it opens;
   * gives what the field had at first.
   */
  private String _typeAfterOne(final char key, final String text) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlView view = DesignViewInput.view(_editor);
        Text one = (Text)view.getDocument().getElementsByTagName("p").item(0).getFirstChild();
        // Offset 3 is just after "One", which is three characters long.
        XmlDomUtils.setSelection(view, DomPositionFactory.createTextPosition(one, 3));
        return null;
      }
    });

    // the key opens a modal field, so it is typed from the event queue
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        Component c = PageFixture.displayManager(_editor).getRenderComponent();
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                                     KeyEvent.VK_UNDEFINED, key));
      }
    });
    // The test thread polls for the dialog while the event queue is held by it.
    final JTextField field = _awaitField();
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        // The field's first text is read before it is replaced.
        String typed = field.getText();
        field.setText(text);
        // The action event commits the field as Enter would, which closes the modal dialog.
        field.postActionEvent();
        return typed;
      }
    });
  }

  private static JTextField _awaitField() throws Exception
  {
    // This polls up to 100 times, 50 ms apart, which is about five seconds.
    for (int i = 0; i < 100; i++)
    {
      for (Window window : Window.getWindows())
      {
        if (window instanceof JDialog && window.isShowing())
          return (JTextField)((JDialog)window).getContentPane().getComponent(0);
      }
      Thread.sleep(50);
    }
    // An AssertionError fails the test when no dialog shows in time.
    throw new AssertionError("no text field at the caret");
  }
}
