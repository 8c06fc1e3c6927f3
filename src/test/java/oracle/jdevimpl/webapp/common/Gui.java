package oracle.jdevimpl.webapp.common;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;

import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.MenuToolButton;
import oracle.jdeveloper.layout.designer.layer.DesignerLayer;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

/**
 * Finds what the program shows on screen, as a person looks for it: components in a container,
 * a button by its label, a window that opens, an item of the main window's menus by its command.
 */
public final class Gui
{
  private Gui()
  {
  }

  /** The components of that type in the container, at any depth, in order. */
  public static <T> List<T> find(Container container, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    // The items of a JMenu live in its popup, so getComponents would miss them; getMenuComponents
    // returns them.
    for (Component c : container instanceof JMenu ? ((JMenu)container).getMenuComponents() :
                       container.getComponents())
    {
      if (type.isInstance(c))
        found.add(type.cast(c));
      // Recursion adds a container's descendants straight after the container, before its next
      // sibling.
      if (c instanceof Container)
        found.addAll(find((Container)c, type));
    }
    return found;
  }

  public static AbstractButton button(Container container, String text)
  {
    for (AbstractButton button : find(container, AbstractButton.class))
    {
      // The label must match exactly, case included; the first match in order wins.
      if (text.equals(button.getText()))
        return button;
    }
    throw new AssertionError("no button " + text);
  }

  /** The button or menu item whose action is the IDE command of that name, or null. */
  public static AbstractButton command(Container container, String cmdName)
  {
    for (AbstractButton button : find(container, AbstractButton.class))
    {
      if (button.getAction() instanceof IdeAction &&
          cmdName.equals(((IdeAction)button.getAction()).getCommand()))
        return button;
      if (button instanceof JMenu)
      {
        // a submenu is filled as it opens
        ((JMenu)button).setSelected(true);
        AbstractButton item = command((JMenu)button, cmdName);
        if (item != null)
          return item;
      }
    }
    return null;
  }

  /**
   * Opens the main window's menu of that name (the Editor menu holds what the add-ins give for
   * the current editor) and gives its item of the command. Call on the event thread.
   */
  public static JMenuItem menuItem(String menuName, String cmdName)
  {
    for (JMenu menu : find(Ide.getMainWindow().getJMenuBar(), JMenu.class))
    {
      if (menuName.equals(menu.getText()))
      {
        // Deselecting first makes the next selection a real change, so the menu is refilled for
        // the current editor even if it was already open.
        menu.setSelected(false);
        menu.setSelected(true);
        // The item found in a menu is taken to be a JMenuItem.
        JMenuItem item = (JMenuItem)command(menu, cmdName);
        if (item == null)
          throw new AssertionError("no item " + cmdName + " in the " + menuName + " menu");
        return item;
      }
    }
    throw new AssertionError("no menu " + menuName);
  }

  /** The number of pixels of that colour the main window shows. Call on the event thread. */
  public static int pixels(Color colour)
  {
    Window window = Ide.getMainWindow();
    BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(),
                                            BufferedImage.TYPE_INT_RGB);
    window.paint(image.getGraphics());
    int count = 0;
    for (int y = 0; y < image.getHeight(); y++)
    {
      for (int x = 0; x < image.getWidth(); x++)
      {
        // Alpha is masked off on both sides, so only the RGB components decide whether a pixel
        // matches.
        if ((image.getRGB(x, y) & 0xffffff) == (colour.getRGB() & 0xffffff))
          count++;
      }
    }
    return count;
  }

  /**
   * Waits (up to 10 s) until the condition, asked on the event thread, holds; fails with the
   * description otherwise.
   */
  public static void await(String description, Callable<Boolean> condition) throws Exception
  {
    // 200 tries about 50 ms apart is about 10 s, plus the time each check takes on the event
    // thread.
    for (int i = 0; i < 200; i++)
    {
      if (PageFixture.onEdt(condition))
        return;
      Thread.sleep(50);
    }
    throw new AssertionError(description);
  }

  /** Waits (up to 10 s) for a message box (an option pane's dialog) and gives its pane. */
  public static JOptionPane awaitMessage() throws InterruptedException
  {
    for (int i = 0; i < 200; i++)
    {
      for (Window window : Window.getWindows())
      {
        // Only dialogs on screen are searched, and the first option pane found is returned.
        if (window instanceof JDialog && window.isShowing())
        {
          List<JOptionPane> panes = find((JDialog)window, JOptionPane.class);
          if (!panes.isEmpty())
            return panes.get(0);
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no message showed");
  }

  /** Waits (up to 10 s) for a window of that type to show and gives it. */
  public static <T extends Window> T awaitWindow(Class<T> type) throws InterruptedException
  {
    for (int i = 0; i < 200; i++)
    {
      for (Window window : Window.getWindows())
      {
        if (type.isInstance(window) && window.isShowing())
          return type.cast(window);
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no " + type.getSimpleName() + " showed");
  }

  /**
   * Waits for the action button by the selected component, clicks it and clicks the item of the
   * command in the menu it opens.
   */
  public static void chooseContextAction(final AbstractWebAppEditor editor, final String cmdName)
    throws Exception
  {
    await("an action button by the selection", new Callable<Boolean>()
    {
      public Boolean call()
      {
        // The button appears only after the selection's layers have been laid out, so it is polled
        // for.
        return actionButton(editor) != null;
      }
    });
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // The command must be in the menu; otherwise the null button fails here.
        command(contextActions(editor), cmdName).doClick();
        return null;
      }
    });
  }

  /** The action button placed by the selected component, or null. */
  private static LayerMouseRegion actionButton(AbstractWebAppEditor editor)
  {
    for (DesignerLayer layer : ((XmlGuiEditor)editor.getEditor()).getLayerManager().getLayers())
    {
      if ("design.contextual-actions".equals(layer.getId()) && layer.getActiveRegions().length > 0)
        return layer.getActiveRegions()[0];
    }
    return null;
  }

  /**
   * Clicks the action button the design view shows by the selected component and gives the menu
   * it opens. Call on the event thread.
   */
  public static JPopupMenu contextActions(AbstractWebAppEditor editor)
  {
    LayerMouseRegion button = actionButton(editor);
    if (button == null)
      throw new AssertionError("no action button by the selection");
    // menus still open are closed first, as a click elsewhere does
    MenuSelectionManager.defaultManager().clearSelectedPath();
    JComponent view = PageFixture.displayManager(editor).getRenderComponent();
    Rectangle r = button.getBounds();
    // Press, release and click at the centre of the region, as a real click sends them. The click
    // event carries no button mask because the button has already been released.
    for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
    {
      view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
                                        id == MouseEvent.MOUSE_CLICKED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
                                        r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1));
    }
    // The opened popup is found in the selected menu path that the click leaves behind.
    for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath())
    {
      if (element instanceof JPopupMenu)
        return (JPopupMenu)element;
    }
    throw new AssertionError("the action button opened no menu");
  }

  /**
   * Opens the menus of the editor's design toolbar in turn and gives the first item of the
   * command. Call on the event thread.
   */
  public static AbstractButton showMenu(AbstractWebAppEditor editor, String cmdName)
  {
    for (MenuToolButton button : find((Container)editor.getToolbar(), MenuToolButton.class))
    {
      // the drop-down arrow: the menu opens without the button's own action running
      button.getPopupMenu().show(button, 0, button.getHeight());
      AbstractButton item = command(button.getPopupMenu(), cmdName);
      if (item != null)
        return item;
    }
    throw new AssertionError("no " + cmdName + " in the toolbar's menus");
  }

  /**
   * Selects the page's element of that name at that index, as a click on it does, and lets the
   * layers placed by the selection lay out.
   */
  public static void select(final AbstractWebAppEditor editor, final String name, final int index)
    throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // The element is looked up in the layout view's document, so the same name and index pick
        // the same element that _document queries by tag name.
        XmlDomUtils.setSelection(editor.getLayoutView(),
                                 editor.getLayoutView().getDocument().getElementsByTagName(name).item(index));
        return null;
      }
    });
    // The pause gives the selection's layers time to post their layout work.
    Thread.sleep(200);
    // what the selection posted to the event thread has run once this returns
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        return null;
      }
    });
  }
}
