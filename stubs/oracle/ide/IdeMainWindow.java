// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.ide.controller.DynamicMenuListener;
import oracle.ide.controller.MenuManager;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.explorer.ExplorerManager;
import oracle.ide.explorer.ExplorerWindow;
import oracle.ide.model.Node;
import oracle.ide.view.View;

/**
 * The main window: a frame with the menu bar, a content area for the active view, beside it the
 * structure explorer registered for the active view's node, and a status line. Its "Editor" menu
 * shows what the dynamic menu listeners give for the current editor.
 */
public class IdeMainWindow extends JFrame
{
    public static final String ACTION_CATEGORY_TOOLS = "Tools";

    private final List<DynamicMenuListener> _dynamicMenuListeners = new ArrayList<DynamicMenuListener>();
    private View _lastActiveView;
    private ExplorerWindow _explorer;
    private final JMenu _dynamicMenu = new JMenu("Editor");

    public IdeMainWindow()
    {
        super("Design editor");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setJMenuBar(Ide.getMenubar().getJMenuBar());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(Ide.getStatusBar(), BorderLayout.SOUTH);
        setSize(1024, 768);
        _dynamicMenu.addMenuListener(new MenuListener()
        {
            public void menuSelected(MenuEvent e)
            {
                fillDynamicMenu(true);
            }

            public void menuDeselected(MenuEvent e)
            {
            }

            public void menuCanceled(MenuEvent e)
            {
            }
        });
        Ide.getMenubar().getJMenuBar().add(_dynamicMenu);
        bindHostKeys();
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowOpened(WindowEvent e)
            {
                Ide.fireMainWindowOpened();
            }

            @Override
            public void windowClosing(WindowEvent e)
            {
                Ide.fireMainWindowClosing();
            }
        });
    }

    /**
     * The host's key bindings of its edit commands, anywhere in the window: each key runs the IDE
     * action of its command (from the IDE action map, once an add-in has made it).
     */
    private void bindHostKeys()
    {
        int ctrl = InputEvent.CTRL_DOWN_MASK;
        Object[][] keys = {
            { KeyStroke.getKeyStroke(KeyEvent.VK_Z, ctrl), "undo" },
            { KeyStroke.getKeyStroke(KeyEvent.VK_Y, ctrl), "redo" },
            { KeyStroke.getKeyStroke(KeyEvent.VK_X, ctrl), "cut" },
            { KeyStroke.getKeyStroke(KeyEvent.VK_C, ctrl), "copy" },
            { KeyStroke.getKeyStroke(KeyEvent.VK_V, ctrl), "paste" },
            { KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete" },
            { KeyStroke.getKeyStroke(KeyEvent.VK_A, ctrl), "select-all" } };
        InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        for (Object[] key : keys)
        {
            final String cmd = (String)key[1];
            inputMap.put((KeyStroke)key[0], cmd);
            getRootPane().getActionMap().put(cmd, new AbstractAction(cmd)
            {
                public void actionPerformed(ActionEvent e)
                {
                    Action action = Ide.getIdeActionMap().get(cmd);
                    if (action != null)
                    {
                        action.actionPerformed(e);
                    }
                }

                public boolean isEnabled()
                {
                    return Ide.getIdeActionMap().get(cmd) != null;
                }
            });
        }
    }

    /**
     * Fills the Editor menu with what the dynamic menu listeners give for the current editor (as
     * an editor is activated, and again as the menu opens, when its actions are also updated).
     */
    private void fillDynamicMenu(boolean update)
    {
        JMenu menu = _dynamicMenu;
        menu.removeAll();
        Editor editor = EditorManager.getEditorManager().getCurrentEditor();
        if (editor == null)
        {
            return;
        }
        Context context = new Context(editor.getContext());
        context.setView(editor);
        for (DynamicMenuListener l : getDynamicMenuListeners())
        {
            JComponent[] items = l.gatherDynamicActions(context);
            if (items != null)
            {
                for (JComponent item : items)
                {
                    menu.add(item);
                }
            }
        }
        if (update)
        {
            MenuManager.updateActions(menu, context);
        }
    }

    /** The view last activated in this window. */
    public View getLastActiveView()
    {
        return _lastActiveView;
    }

    public void setLastActiveView(View view)
    {
        _lastActiveView = view;
        fillDynamicMenu(false);
        showExplorer(view);
    }

    /**
     * Shows beside the view the structure explorer registered for its node, on the view's
     * context, as the host's Structure window does; none if no explorer is registered for it.
     */
    private void showExplorer(View view)
    {
        Node node = view.getContext() == null ? null : view.getContext().getNode();
        Class<?> explorerClass =
            node == null ? null : ExplorerManager.getExplorerManager().getExplorerClass(node.getClass());
        if (_explorer != null && _explorer.getClass() == explorerClass && _explorer.getContext().getNode() == node)
        {
            return;
        }
        if (_explorer != null)
        {
            getContentPane().remove(_explorer.getGUI());
            _explorer.close();
            _explorer = null;
        }
        if (explorerClass != null)
        {
            try
            {
                _explorer = (ExplorerWindow)explorerClass.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException("Explorer not made: " + explorerClass.getName(), e);
            }
            _explorer.setContext(new Context(view.getContext()));
            _explorer.getGUI().setPreferredSize(new Dimension(240, 0));
            getContentPane().add(_explorer.getGUI(), BorderLayout.WEST);
        }
        getContentPane().validate();
    }

    public void addDynamicMenuListener(DynamicMenuListener l)
    {
        _dynamicMenuListeners.add(l);
    }

    public void removeDynamicMenuListener(DynamicMenuListener l)
    {
        _dynamicMenuListeners.remove(l);
    }

    public List<DynamicMenuListener> getDynamicMenuListeners()
    {
        return new ArrayList<DynamicMenuListener>(_dynamicMenuListeners);
    }

    /** An off-screen image; one the window cannot make yet (not shown) is made in memory. */
    @Override
    public Image createImage(int width, int height)
    {
        Image image = super.createImage(width, height);
        // Unlike JFrame, whose createImage gives null while the frame is not displayable, this
        // makes an in-memory ARGB image then. The size check is needed because BufferedImage
        // throws on a width or height of 0 or less.
        if (image == null && width > 0 && height > 0)
        {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        return image;
    }
}
