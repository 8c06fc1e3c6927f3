/*
 * Checks the design view's refresh commands in the running IDE: the reload button and F5 on an
 * HTML page, and the drop-down of reload actions on a JSP page. One HTML editor is opened for the
 * whole class and held in the static s_editor, so both of its checks run against the same page. A
 * rebuild is detected by identity: htmlNode reads the view document's first child on the event
 * thread, and awaitRebuildOf polls until another node object stands there, then waits for layout.
 * The JSP test opens its own editor from a DesignTimeFixture project and closes it in a finally
 * block.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import oracle.ide.controller.IdeAction;
import oracle.ide.controls.ActionMenuToolButton;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.common.Gui;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The reload button the Page section of the design toolbar gets, and F5 in the design
 * view, rebuild the view document from the page. A JSP page's reload button drops down the
 * reload actions of all providers from its arrow.
 */
public class RefreshViewTest
{
  /**
   * Set once by open() and closed by close(); every test here reads the same editor.
   */
  private static AbstractWebAppEditor s_editor;

  @BeforeClass
  public static void open() throws Exception
  {
    s_editor = PageFixture.open(PageFixture.copyPages("sample.html", "blue.png"));
  }

  @AfterClass
  public static void close() throws Exception
  {
    PageFixture.close(s_editor);
  }

  @Test
  public void reloadButtonAndF5RebuildTheViewDocument() throws Exception
  {
    // Captured before the click, so the rebuild can be recognised by a new node object in the same
    // place.
    ONode before = htmlNode();
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // Only the toolbar's direct children are searched, matched by the command of each button's
        // IdeAction.
        AbstractButton reload = button((Container)s_editor.getToolbar(), "ToolbarIdeCommands.REFRESH_CMD_ID");
        assertNotNull("the reload button is on the design toolbar", reload);
        reload.doClick();
        return null;
      }
    });
    // The returned node becomes the baseline for the F5 check, which must see a second, further
    // rebuild.
    ONode rebuilt = awaitRebuildOf(before);
    // Four td boxes after the rebuild show that the table was laid out again from the page.
    assertEquals(4, PageFixture.boxes(s_editor, "td").size());

    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        JComponent view = PageFixture.displayManager(s_editor).getRenderComponent();
        // Dispatched straight to the render component, so the F5 press does not depend on where
        // keyboard focus is.
        view.dispatchEvent(new KeyEvent(view, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
                                        KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED));
        return null;
      }
    });
    awaitRebuildOf(rebuilt);
    assertEquals(2, PageFixture.boxes(s_editor, "p").size());
  }

  @Test
  public void aJspPageGetsADropDownOfRefreshThenRestart() throws Exception
  {
    Project project = DesignTimeFixture.project("page.jsp", "<html><body><p>A</p></body></html>");
    final AbstractWebAppEditor jsp = DesignTimeFixture.open(DesignTimeFixture.file(project, "page.jsp"));
    try
    {
      List<String> commands = PageFixture.onEdt(new Callable<List<String>>()
      {
        public List<String> call()
        {
          List<String> commands = new ArrayList<String>();
          // The first ActionMenuToolButton found on the toolbar is taken as the reload button.
          ActionMenuToolButton reload =
            Gui.find((Container)jsp.getToolbar(), ActionMenuToolButton.class).get(0);
          // Each popup menu component is expected to be a button whose action is an IdeAction; the
          // list keeps the menu's order.
          for (Component item : reload.getPopupMenu().getComponents())
            commands.add(((IdeAction)((AbstractButton)item).getAction()).getCommand());
          return commands;
        }
      });
      // the providers' actions by their menu weights
      assertEquals("[ToolbarIdeCommands.REFRESH_CMD_ID, restart-web-app]", commands.toString());

      // a click on the button's arrow opens that menu
      assertTrue(PageFixture.onEdt(new Callable<Boolean>()
      {
        public Boolean call()
        {
          ActionMenuToolButton reload =
            Gui.find((Container)jsp.getToolbar(), ActionMenuToolButton.class).get(0);
          // The press lands 3 pixels in from the right edge at half the height, where the button's
          // arrow is expected.
          int x = reload.getWidth() - 3, y = reload.getHeight() / 2;
          // A press with button 1 down followed by a release with no modifiers makes one click on
          // the arrow.
          for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
            reload.dispatchEvent(new MouseEvent(reload, id, System.currentTimeMillis(),
                                                id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
                                                x, y, 1, false, MouseEvent.BUTTON1));
          return reload.getPopupMenu().isVisible();
        }
      }));
    }
    finally
    {
      PageFixture.close(jsp);
    }
  }

  private static ONode htmlNode() throws Exception
  {
    return PageFixture.onEdt(new Callable<ONode>()
    {
      public ONode call()
      {
        // The view document's first child; its identity is what marks a rebuild.
        return s_editor.getEditor().getViewDocument().getChildAt(0);
      }
    });
  }

  /** Waits until the view document holds other nodes than that one and is laid out again. */
  private static ONode awaitRebuildOf(ONode old) throws Exception
  {
    // The wait gives up after 10000 ms and throws an AssertionError; it checks every 50 ms.
    long end = System.currentTimeMillis() + 10000;
    ONode now;
    // Compared with ==, because a rebuild yields a new node object even when the page's markup is
    // the same.
    while ((now = htmlNode()) == old)
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("the view document was not rebuilt");
      Thread.sleep(50);
    }
    // A new node only shows that the document was replaced, so the wait for its layout comes
    // before callers count boxes.
    PageFixture.waitForLayout(s_editor);
    return now;
  }

  /**
   * Returns the first direct child button whose IdeAction has that command, or null; nested
   * containers are not searched.
   */
  private static AbstractButton button(Container container, String cmdName)
  {
    for (Component c : container.getComponents())
    {
      if (c instanceof AbstractButton && ((AbstractButton)c).getAction() instanceof IdeAction &&
          cmdName.equals(((IdeAction)((AbstractButton)c).getAction()).getCommand()))
        return (AbstractButton)c;
    }
    return null;
  }
}
