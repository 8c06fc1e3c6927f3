/*
 * Drives inline editing of an h:outputText value in the design view. The tag is selected as an
 * element, editing is begun and ended through named actions, and characters and keys are
 * dispatched as events. The page markup and the awaited view text are then checked. The last test
 * sets the project's bundle id, so the text is entered in a dialog field and stored in the
 * properties file under a generated key.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JTextField;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.model.XmlView;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.table.DesignViewInput;
import oracle.jdevimpl.webapp.jsp.taglibraries.WebProjects;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * F2 ("begin-inline-editing") on a selected tag opens its inline attribute (the text it
 * shows) for editing in place; what is typed goes into the attribute and the page re-renders;
 * the Escape key ends the editing with the value it had, "end-inline-editing" with the value typed.
 * In a project with a resource bundle, the text typed goes into the bundle and the attribute
 * refers to its key.
 */
public class InlineAttributeEditingTest
{
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test
  public void f2OpensTheShownTextForEditingAndEscapeRestoresIt() throws Exception
  {
    _editor = DesignTimeFixture.open(JsfPages.page("<p><h:outputText value=\"Hello\"/></p>"));
    assertEquals("Hello", DesignTimeFixture.viewText(_editor));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlView view = DesignViewInput.view(_editor);
        // The whole element is selected, not a text offset, since begin-inline-editing acts on a
        // selected tag.
        XmlDomUtils.setSelection(view, view.getDocument().getElementsByTagName("h:outputText").item(0));
        return null;
      }
    });
    DesignTimeFixture.perform(_editor, "begin-inline-editing");
    assertTrue(_editing());

    // The first character typed replaces the whole value: "Hello" becomes "X".
    _type('X');
    // The markup is checked at once after the key, while the rendered text has to be awaited.
    assertTrue(DesignViewInput.markup(_editor).contains("<h:outputText value=\"X\">"));
    assertEquals("X", DesignTimeFixture.awaitText(_editor, "X"));

    // Escape brings back "Hello", the value held when editing began, both in the markup and in the
    // view.
    DesignViewInput.key(_editor, KeyEvent.VK_ESCAPE, 0);
    assertTrue(DesignViewInput.markup(_editor).contains("<h:outputText value=\"Hello\">"));
    assertEquals("Hello", DesignTimeFixture.awaitText(_editor, "Hello"));

    // typing goes on character after character; "end-inline-editing" keeps the value
    DesignTimeFixture.perform(_editor, "begin-inline-editing");
    // After a fresh begin, the first key again replaces the value and the following keys are
    // appended: A, B, C give "ABC".
    _type('A');
    _type('B');
    _type('C');
    assertTrue(DesignViewInput.markup(_editor).contains("<h:outputText value=\"ABC\">"));
    // end-inline-editing keeps the typed value, as Enter does in the next test.
    DesignTimeFixture.perform(_editor, "end-inline-editing");
    assertFalse(_editing());
    assertEquals("ABC", DesignTimeFixture.awaitText(_editor, "ABC"));
  }

  @Test
  public void backspaceAndDeleteTakeOneCharacterOfTheValueAndEnterKeepsIt() throws Exception
  {
    _editor = DesignTimeFixture.open(JsfPages.page("<p><h:outputText value=\"Welcome\"/></p>"));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlView view = DesignViewInput.view(_editor);
        XmlDomUtils.setSelection(view, view.getDocument().getElementsByTagName("h:outputText").item(0));
        return null;
      }
    });
    DesignTimeFixture.perform(_editor, "begin-inline-editing");
    // Worked trace: "Welcome" is replaced by "Big ", Backspace removes the trailing blank to leave
    // "Big", Left puts the caret between i and g, and Delete removes g, leaving "Bi".
    for (char c : "Big ".toCharArray())
      _type(c);
    DesignViewInput.key(_editor, KeyEvent.VK_BACK_SPACE, 0);
    DesignViewInput.key(_editor, KeyEvent.VK_LEFT, 0);
    DesignViewInput.key(_editor, KeyEvent.VK_DELETE, 0);
    assertTrue(DesignViewInput.markup(_editor), DesignViewInput.markup(_editor).contains("<h:outputText value=\"Bi\">"));
    DesignViewInput.key(_editor, KeyEvent.VK_ENTER, 0);
    assertFalse(_editing());
    assertEquals("Bi", DesignTimeFixture.awaitText(_editor, "Bi"));
  }

  @Test
  public void inAProjectWithABundleF2PutsTheTextTypedIntoTheBundleAndTheAttributeRefersToIt()
    throws Exception
  {
    Project project = WebProjects.jsfProject(
      "<f:view><f:loadBundle basename=\"demo.msgs\" var=\"msgs\"/><p><h:outputText value=\"Hello\"/></p></f:view>",
      "classes");
    WebProjects.addLibrary(project, "JSF", WebProjects.JSF);
    // The bundle id names demo.msgs, the same base name the page's f:loadBundle uses.
    project.getProperties().putString(XMLSourceNode.BUNDLE_ID_SETTING, "demo.msgs");
    _editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    Gui.select(_editor, "h:outputText", 0);
    DesignTimeFixture.perform(_editor, "begin-inline-editing");
    // the value is asked for in a field at the component
    final JTextField field = Gui.find(Gui.awaitWindow(JDialog.class), JTextField.class).get(0);
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        field.setText("Fresh text");
        // postActionEvent fires the field's action listeners as pressing Enter in it would.
        field.postActionEvent();
        return null;
      }
    });
    // The key is made from the text, so "Fresh text" becomes FRESH_TEXT, and the attribute refers
    // to it through the bundle's var, msgs.
    assertTrue(DesignViewInput.markup(_editor),
               DesignViewInput.markup(_editor).contains("<h:outputText value=\"#{msgs.FRESH_TEXT}\">"));
    // The base name demo.msgs maps to demo/msgs.properties under the project's src folder, which
    // is read as UTF-8.
    String bundle = new String(Files.readAllBytes(DesignTimeFixture.file(project, "src/demo/msgs.properties")
                                                                    .toPath()), "UTF-8");
    assertTrue(bundle, bundle.contains("FRESH_TEXT=Fresh text"));
    // the partial re-render loads the bundle again: the new key shows its text
    assertEquals("Fresh text", DesignTimeFixture.awaitText(_editor, "Fresh text"));
  }

  /**
   * Asks on the event thread whether inline editing is running in the design view.
   */
  private boolean _editing() throws Exception
  {
    return PageFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        return AttributeInlineEditor.hasInlineEditingStarted(DesignViewInput.view(_editor));
      }
    });
  }

  private void _type(final char c) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Component view = PageFixture.displayManager(_editor).getRenderComponent();
        // A KEY_TYPED event must carry VK_UNDEFINED as its key code, with the character in
        // keyChar. The event goes straight to the render component, not through keyboard focus.
        view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
                                        KeyEvent.VK_UNDEFINED, c));
        return null;
      }
    });
  }
}
