/*
 * Each test copies its pages, opens a fresh editor, and places the caret on the event thread. It
 * then fires a template command with DialogFixture.fireLater, waits for the modal dialog by title,
 * answers it and waits for it to close. Finally it checks the serialized markup. Firing later
 * keeps the test thread free while the modal dialog runs; the 60000 ms timeouts bound every wait
 * on a dialog. The apply test also sets an active project in the copied pages' directory, whose
 * template the dialog offers.
 */
package oracle.jdevimpl.webapp.template;

import java.awt.Component;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTextField;

import oracle.bali.xml.dom.buffer.parser.DocumentParsing;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Ide;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.controller.ContextMenu;
import oracle.ide.editor.EditorManager;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.junit.After;
import org.junit.Test;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The template commands ("ve.webapp.template.inserter", ".apply") run from their actions
 * on a template and on a page opened as the start opens them, with their dialogs answered.
 */
public class TemplateIdeControllerTest
{
  /**
   * Each test assigns its own editor, and close releases it after the test.
   */
  private AbstractWebAppEditor _editor;

  @After
  public void close() throws Exception
  {
    PageFixture.close(_editor);
  }

  @Test(timeout = 60000)
  public void insertsAnEditableRegionAtTheCaretOfATemplate() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("site.dwt"));
    // Offset 2 in "Intro" splits the text into "In" and "tro", which is where the region appears
    // in the markup checked below.
    caretAt(firstText("p"), 2);

    // A direct call would not return until the modal dialog closed, so the action is posted to the
    // event queue instead.
    DialogFixture.fireLater(TemplateIdeController.TEMPLATE_INSERT_ER_CMD_ID, component());
    JDialog dialog = DialogFixture.waitForDialog("Insert Editable Region");
    // The dialog proposes EditRegion1 as the name when the template has no region of that name.
    assertEquals("EditRegion1", DialogFixture.find(dialog, JTextField.class).get(0).getText());
    DialogFixture.press(dialog, "OK");
    DialogFixture.waitClosed(dialog);

    assertTrue(markup(), markup().contains("<p id=\"intro\">In<!-- TemplateBeginEditable name=\"EditRegion1\" -->" +
                                           "&#160;<!-- TemplateEndEditable -->tro</p>"));
    // The caret ends right after the begin comment, inside the new region, so a key typed next
    // lands in the region.
    DomPosition caret = caret();
    assertTrue(caret.isAfter());
    assertEquals(" TemplateBeginEditable name=\"EditRegion1\" ", caret.getTargetNode().getNodeValue());

    // the dialog closed, a key typed goes into the page again
    Robot robot = new Robot();
    // Robot sends a real key event to whichever component has focus, so the check passes only if
    // the editor regained focus; waitForIdle lets the event be handled before the markup is read.
    robot.keyPress(KeyEvent.VK_X);
    robot.keyRelease(KeyEvent.VK_X);
    robot.waitForIdle();
    assertTrue(markup(), markup().contains("\"EditRegion1\" -->x<!--"));
  }

  @Test(timeout = 60000)
  public void appliesATemplateOfTheProjectToAPage() throws Exception
  {
    File page = PageFixture.copyPages("mine.html", "site.dwt");
    // The project file is placed in the same directory as the page and site.dwt, so the template
    // is listed as "/site.dwt" relative to that directory.
    Ide.setActiveProject(new Project(new File(page.getParentFile(), "web.jpr").toURI().toURL()));
    _editor = PageFixture.open(page);
    caretAt(firstText("h2"), 0);

    DialogFixture.fireLater(TemplateIdeController.TEMPLATE_APPLY_CMD_ID, component());
    JDialog dialog = DialogFixture.waitForDialog("Apply Template...");
    // The project's template is already selected when the dialog opens.
    assertEquals("/site.dwt", DialogFixture.find(dialog, JList.class).get(0).getSelectedValue());
    DialogFixture.press(dialog, "OK");
    DialogFixture.waitClosed(dialog);

    String text = markup();
    assertTrue(text, text.contains("<!-- InstanceBegin template=\"/site.dwt\" -->"));
    assertTrue(text, text.contains("<title>Site</title>"));
    // The template's locked parts replace the page's, while the page's h2 moves into the region
    // main; the template's "Sample" content must not appear.
    assertTrue(text, text.contains("<h1>Site</h1><p id=\"intro\">Intro</p>"));
    assertTrue(text, text.contains("<!-- InstanceBeginEditable name=\"main\" --><h2>My content</h2>" +
                                   "<!-- InstanceEndEditable -->"));
    assertFalse(text, text.contains("Sample"));

    // undone and redone, the page's content is in the region again
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call() throws Exception
      {
        // Undo followed by redo runs on the event thread; equal markup afterwards shows that redo
        // restores the applied page fully.
        CommandProcessor.getInstance().undo();
        CommandProcessor.getInstance().redo();
        return null;
      }
    });
    assertEquals(text, markup());
  }

  @Test(timeout = 60000)
  public void anEmptyBlockAtTheCaretBecomesTheRegionWhoseNameMustBeNew() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("site.dwt"));
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlView view = _editor.getLayoutView();
        // The second p of site.dwt is empty, and the caret goes inside it.
        Node empty = view.getDocument().getElementsByTagName("p").item(1);
        XmlDomUtils.setSelection(view, DomPositionFactory.inside(empty));
        return null;
      }
    });

    DialogFixture.fireLater(TemplateIdeController.TEMPLATE_INSERT_ER_CMD_ID, component());
    JDialog dialog = DialogFixture.waitForDialog("Insert Editable Region");
    // "main" is already the name of a region in the template, so this name is refused.
    name(dialog, "main");
    DialogFixture.press(dialog, "OK");
    // The template has a region "main" already: the name is refused and the dialog stays open.
    JDialog error = DialogFixture.waitForDialog("Insert Editable Region", dialog);
    DialogFixture.press(error, "OK");
    DialogFixture.waitClosed(error);
    assertTrue(dialog.isVisible());
    name(dialog, "side");
    DialogFixture.press(dialog, "OK");
    DialogFixture.waitClosed(dialog);

    // The empty p is gone and the region "side" stands in its place, between the intro paragraph
    // and the region main.
    assertTrue(markup(), markup().contains("<p id=\"intro\">Intro</p><!-- TemplateBeginEditable name=\"side\" -->" +
                                           "&#160;<!-- TemplateEndEditable --><!-- TemplateBeginEditable name=\"main\" -->"));
  }

  @Test(timeout = 60000)
  public void insertIsOfferedOnlyOutsideTheRegionsOfATemplate() throws Exception
  {
    _editor = PageFixture.open(PageFixture.copyPages("site.dwt"));
    // The caret is in the intro text, outside any region.
    caretAt(firstText("p"), 1);
    assertTrue(insertOffered());
    // "Sample" lies in the region "main": regions are not nested.
    caretAt((Text)PageFixture.onEdt(new Callable<Node>()
    {
      public Node call()
      {
        // The third p holds "Sample", which lies inside the region main.
        return _editor.getLayoutView().getDocument().getElementsByTagName("p").item(2).getFirstChild();
      }
    }), 1);
    assertFalse(insertOffered());
  }

  /**
   * Shows the editor's context menu (no main menu opened before), opens its Template submenu and
   * reads Insert's state.
   */
  private boolean insertOffered() throws Exception
  {
    return PageFixture.onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        // the Template submenu's action updates (its controller answers) as the menu shows
        assertTrue(TemplateIdeController.TemplateAction.updateAction(_editor.getContext(null)));
        // The context menu is shown for the editor's context, so its items are built for the
        // current caret.
        ContextMenu menu = EditorManager.getEditorManager().getContextMenu();
        menu.show(_editor.getContext(null));
        for (JMenu sub : DialogFixture.find(menu.getGUI(), JMenu.class))
        {
          if ("Template".equals(sub.getText()))
          {
            // Selecting and then deselecting the submenu makes it fire its menu events, as opening
            // it would, before Insert's enabled state is read.
            sub.setSelected(true);
            sub.setSelected(false);
            return TemplateIdeController.InsertERAction.isEnabled();
          }
        }
        // Reached only when the shown menu has no submenu with the text "Template".
        throw new AssertionError("no Template menu");
      }
    });
  }

  private void name(final JDialog dialog, final String name) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // The first text field of the dialog is the region name, set on the event thread.
        DialogFixture.find(dialog, JTextField.class).get(0).setText(name);
        return null;
      }
    });
  }

  private Component component()
  {
    return (Component)_editor.getEditor().getComponent();
  }

  private Text firstText(final String element) throws Exception
  {
    return PageFixture.onEdt(new Callable<Text>()
    {
      public Text call()
      {
        // The first child of the first such element is cast to Text; any other node type fails the
        // cast.
        return (Text)_editor.getLayoutView().getDocument().getElementsByTagName(element).item(0).getFirstChild();
      }
    });
  }

  private void caretAt(final Text text, final int offset) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlDomUtils.setSelection(_editor.getLayoutView(), DomPositionFactory.createTextPosition(text, offset));
        return null;
      }
    });
  }

  private DomPosition caret() throws Exception
  {
    return PageFixture.onEdt(new Callable<DomPosition>()
    {
      public DomPosition call()
      {
        return _editor.getLayoutView().getSelection().getCursorLocation();
      }
    });
  }

  private String markup() throws Exception
  {
    return PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        Document doc = _editor.getLayoutView().getDocument();
        // Serialized on the event thread so that the text reflects every edit handled so far.
        return DocumentParsing.serialize(doc);
      }
    });
  }
}
