package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import oracle.bali.xml.model.XmlView;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.MenuToolButton;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;
import oracle.jdevimpl.webapp.editor.toolbar.DesignToolbar;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Drives the design toolbar of an editor opened as the start opens it: the selection is set in the
 * editor's layout view, the toolbar's own component for a command is used as the user would, and
 * the page's markup is read back.
 */
final class ToolbarFixture
{
  private ToolbarFixture()
  {
  }

  static AbstractWebAppEditor open(String page) throws Exception
  {
    return PageFixture.open(PageFixture.copyPages(page));
  }

  static XmlView view(AbstractWebAppEditor editor)
  {
    return editor.getLayoutView();
  }

  /** The element with that id attribute. */
  static Element byId(AbstractWebAppEditor editor, String id)
  {
    // "*" gives every element in document order, so the first element with a repeated id wins and
    // the cast to Element holds.
    NodeList all = view(editor).getDocument().getElementsByTagName("*");
    for (int i = 0; i < all.getLength(); i++)
    {
      if (id.equals(((Element)all.item(i)).getAttribute("id")))
        return (Element)all.item(i);
    }
    // The test fails here, naming the id, rather than getting a null back.
    throw new AssertionError("no element " + id);
  }

  /** Selects the characters from..to of the element's first text child. */
  static void select(final AbstractWebAppEditor editor, final String id, final int from, final int to)
    throws Exception
  {
    // The selection is set on the event thread, after whatever is already queued there has run.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // Offsets count inside the first child, so the element must start with its text.
        Node text = byId(editor, id).getFirstChild();
        XmlDomUtils.setSelection(view(editor), XmlDomUtils.createDomPosition(text, from),
                                 XmlDomUtils.createDomPosition(text, to));
        return null;
      }
    });
  }

  /** Selects from an offset in the first text of one element to one in the first text of another. */
  static void select(final AbstractWebAppEditor editor, final String fromId, final int from,
                     final String toId, final int to) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlDomUtils.setSelection(view(editor),
                                 XmlDomUtils.createDomPosition(byId(editor, fromId).getFirstChild(), from),
                                 XmlDomUtils.createDomPosition(byId(editor, toId).getFirstChild(), to));
        return null;
      }
    });
  }

  /** Puts the caret at the offset of the element's first text child. */
  static void caret(final AbstractWebAppEditor editor, final String id, final int offset) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        XmlDomUtils.setSelection(view(editor),
                                 XmlDomUtils.createDomPosition(byId(editor, id).getFirstChild(), offset));
        return null;
      }
    });
  }

  /** Selects from one offset to another in the first text of the index-th tag element in an element. */
  static void selectIn(final AbstractWebAppEditor editor, final String id, final String tag, final int index,
                       final int from, final int to) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        // Elements are counted among all descendants in document order, not only children. An
        // index past the end gives a null item, and then a NullPointerException.
        Node text = byId(editor, id).getElementsByTagName(tag).item(index).getFirstChild();
        XmlDomUtils.setSelection(view(editor), XmlDomUtils.createDomPosition(text, from),
                                 XmlDomUtils.createDomPosition(text, to));
        return null;
      }
    });
  }

  /** Puts the caret at the offset of the first text of the index-th tag element in an element. */
  static void caretIn(final AbstractWebAppEditor editor, final String id, final String tag, final int index,
                      final int offset) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        Node text = byId(editor, id).getElementsByTagName(tag).item(index).getFirstChild();
        XmlDomUtils.setSelection(view(editor), XmlDomUtils.createDomPosition(text, offset));
        return null;
      }
    });
  }

  /** Whether the toolbar's button of the command shows as selected. */
  static boolean isSelected(final AbstractWebAppEditor editor, final int cmdId) throws Exception
  {
    return onEdt(new Callable<Boolean>()
    {
      public Boolean call()
      {
        // This holds only for a button; a combo box command fails the cast.
        return ((AbstractButton)component(editor, cmdId)).isSelected();
      }
    });
  }

  /** The toolbar component whose action has the command id (a drop-down button's menu item too). */
  static Component component(AbstractWebAppEditor editor, int cmdId)
  {
    DesignToolbar toolbar = (DesignToolbar)editor.getToolbar();
    // Top-level components are tried first. A drop-down's items are searched only when the
    // drop-down itself does not match, and the first match is returned.
    for (Component c : toolbar.getComponents())
    {
      if (isFor(c, cmdId))
        return c;
      if (c instanceof MenuToolButton)
      {
        for (Component item : ((MenuToolButton)c).getPopupMenu().getComponents())
        {
          if (isFor(item, cmdId))
            return item;
        }
      }
    }
    throw new AssertionError("no toolbar item for " + IdeAction.find(cmdId));
  }

  private static boolean isFor(Component c, int cmdId)
  {
    Object action = null;
    // Only buttons and combo boxes carry an action here; any other component never matches.
    if (c instanceof AbstractButton)
      action = ((AbstractButton)c).getAction();
    else if (c instanceof JComboBox)
      action = ((JComboBox)c).getAction();
    return action instanceof IdeAction && ((IdeAction)action).getCommandId() == cmdId;
  }

  /** Clicks the toolbar button (or drop-down item) of the command, after pending updates ran. */
  static void click(final AbstractWebAppEditor editor, final int cmdId) throws Exception
  {
    // The queued toolbar updates from the last selection run before the click, so the button's
    // state is current.
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        ((AbstractButton)component(editor, cmdId)).doClick();
        return null;
      }
    });
  }

  /**
   * Clicks the toolbar button of a command that asks the user in a dialog, and answers the dialog
   * as the user would: types the text into its field and presses its first button (OK).
   */
  static void clickAndAnswer(final AbstractWebAppEditor editor, final int cmdId, final String answer)
    throws Exception
  {
    // Queued rather than run through onEdt, so the test does not wait on a click that opens a
    // dialog. The loop below answers the dialog in separate calls.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        ((AbstractButton)component(editor, cmdId)).doClick();
      }
    });
    // The loop polls every 50 ms for up to 10 seconds, about 200 looks.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end)
    {
      boolean answered = onEdt(new Callable<Boolean>()
      {
        public Boolean call()
        {
          for (Window w : Window.getWindows())
          {
            // The first showing dialog is answered, whichever command opened it.
            if (w instanceof JDialog && w.isShowing())
            {
              // find searches depth first, so these are the first text field and first button in
              // that order. A dialog without a text field fails with a NullPointerException.
              JTextField field = find(w, JTextField.class);
              field.setText(answer);
              find(w, JButton.class).doClick();
              return true;
            }
          }
          return false;
        }
      });
      if (answered)
      {
        // This empty call returns only after the events the answer queued have run.
        onEdt(new Callable<Object>()
        {
          public Object call()
          {
            return null;
          }
        });
        return;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no dialog came up");
  }

  /**
   * The component itself comes before its children, and the search goes depth first. It returns
   * null when nothing matches.
   */
  private static <T extends Component> T find(Component c, Class<T> type)
  {
    if (type.isInstance(c))
      return type.cast(c);
    if (c instanceof Container)
    {
      for (Component child : ((Container)c).getComponents())
      {
        T found = find(child, type);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /**
   * Opens the main window's menu of the current editor (the Design menu) as the user does, and
   * clicks the item of the command, in the menu or one of its submenus.
   */
  static void clickInDesignMenu(final int cmdId) throws Exception
  {
    onEdt(new Callable<Object>()
    {
      public Object call()
      {
        JMenuBar bar = Ide.getMenubar().getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++)
        {
          JMenu menu = bar.getMenu(i);
          // The menu is found by its text, "Editor".
          if (menu != null && "Editor".equals(menu.getText()))
          {
            // The menu is selected while its items are read, as opening it would do, and
            // deselected before the item is clicked.
            menu.setSelected(true);
            AbstractButton item = menuItem(menu, cmdId);
            menu.setSelected(false);
            if (item == null)
              throw new AssertionError("no Design menu item for " + IdeAction.find(cmdId));
            item.doClick();
            return null;
          }
        }
        throw new AssertionError("no Design menu");
      }
    });
  }

  /**
   * Each submenu is searched as soon as it is met, so the first match in depth-first order wins.
   * It returns null when nothing matches.
   */
  private static AbstractButton menuItem(JMenu menu, int cmdId)
  {
    for (Component c : menu.getMenuComponents())
    {
      if (isFor(c, cmdId))
        return (AbstractButton)c;
      if (c instanceof JMenu)
      {
        AbstractButton item = menuItem((JMenu)c, cmdId);
        if (item != null)
          return item;
      }
    }
    return null;
  }

  /** Chooses the entry at the index in the command's combo box, as picking it from the list does. */
  static void choose(final AbstractWebAppEditor editor, final int cmdId, final int index) throws Exception
  {
    PageFixture.onEdt(new Callable<Object>()
    {
      public Object call()
      {
        ((JComboBox)component(editor, cmdId)).setSelectedIndex(index);
        return null;
      }
    });
  }

  /** Runs what is queued on the event thread, then the call there. */
  static <T> T onEdt(Callable<T> call) throws Exception
  {
    return PageFixture.onEdt(call);
  }

  /** The markup of the page's body content, with runs of white space made one blank. */
  static String body(final AbstractWebAppEditor editor) throws Exception
  {
    String text = PageFixture.onEdt(new Callable<String>()
    {
      public String call()
      {
        return view(editor).getBaseModel().getText();
      }
    });
    // For "<body class='x'>a\n  b</body>" this returns "a b".
    int start = text.indexOf('>', text.indexOf("<body")) + 1;
    return text.substring(start, text.indexOf("</body>")).replaceAll("\\s+", " ").trim();
  }
}
