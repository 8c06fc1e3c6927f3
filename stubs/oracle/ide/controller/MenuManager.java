// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.bali.share.nls.StringUtils;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;

/**
 * Makes menu items for IDE actions and places them in menus, ordered by section and weight (kept
 * as client properties of the items).
 */
public class MenuManager
{
    private static final String SECTION = "ide.menu.section";
    private static final String WEIGHT = "ide.menu.weight";
    private static final Map<String, JMenu> _menus = new HashMap<String, JMenu>();

    /** The menu of that id, made (under that name) on the main menu bar on first request. */
    public static JMenu getJMenu(String id)
    {
        synchronized (_menus)
        {
            JMenu menu = _menus.get(id);
            if (menu == null)
            {
                menu = new JMenu(id);
                final JMenu opened = menu;
                // the IDE updates a menu's actions as it opens, so check items show their state
                menu.addMenuListener(new MenuListener()
                {
                    public void menuSelected(MenuEvent e)
                    {
                        Editor editor = EditorManager.getEditorManager().getCurrentEditor();
                        updateActions(opened, editor == null ? new Context() : editor.getContext());
                    }

                    public void menuDeselected(MenuEvent e)
                    {
                    }

                    public void menuCanceled(MenuEvent e)
                    {
                    }
                });
                _menus.put(id, menu);
                Ide.getMenubar().getJMenuBar().add(menu);
            }
            return menu;
        }
    }

    /**
     * A menu item for the action; a check-box item when the action is a toggle (its "Check" or
     * "Radio" value is true).
     */
    public JMenuItem createMenuItem(IdeAction action)
    {
        return createMenuItem(action, action.getMenuWeight());
    }

    public JMenuItem createMenuItem(IdeAction action, float weight)
    {
        boolean check = Boolean.TRUE.equals(action.getValue("Check"))
            || Boolean.TRUE.equals(action.getValue("Radio"));
        JMenuItem item = check ? new JCheckBoxMenuItem(action) : new JMenuItem(action);
        item.putClientProperty(WEIGHT, Float.valueOf(weight));
        return item;
    }

    /** A submenu; a label's '&' marks its mnemonic where none is given. */
    public JMenu createSubMenu(String label, Integer mnemonic)
    {
        JMenu menu = new JMenu(StringUtils.stripMnemonic(label));
        if (mnemonic == null && StringUtils.getMnemonicIndex(label) >= 0)
        {
            mnemonic = Integer.valueOf(StringUtils.getMnemonicKeyCode(label));
        }
        if (mnemonic != null)
        {
            menu.setMnemonic(mnemonic.intValue());
        }
        return menu;
    }

    public JMenu createSubMenu(String label, Integer mnemonic, float weight)
    {
        JMenu menu = createSubMenu(label, mnemonic);
        menu.putClientProperty(WEIGHT, Float.valueOf(weight));
        return menu;
    }

    /** Adds the item to the menu at its weight, in the menu's first section. */
    public void add(JMenuItem item, JMenu menu)
    {
        insert(menu, item, sectionOf(item));
    }

    /** Adds the item to the menu at its weight, in the section given. */
    public void add(JMenuItem item, JMenu menu, float section)
    {
        insert(menu, item, section);
    }

    /**
     * Asks the IDE actions of the menu's items, and of its submenus' items, to update for the
     * context, as the IDE does before it shows a menu.
     */
    public static void updateActions(MenuElement menu, Context context)
    {
        for (MenuElement element : menu.getSubElements())
        {
            Component c = element.getComponent();
            if (c instanceof AbstractButton && ((AbstractButton)c).getAction() instanceof IdeAction)
            {
                try
                {
                    ((IdeAction)((AbstractButton)c).getAction()).updateAction(context);
                }
                catch (RuntimeException e)
                {
                    // A failing controller must not keep the menu from showing.
                    e.printStackTrace();
                }
            }
            updateActions(element, context);
        }
    }

    /** Orders the items of the menu by section, then weight. */
    public void sortContainer(JMenu menu)
    {
        Component[] items = menu.getMenuComponents();
        menu.removeAll();
        for (Component c : items)
        {
            if (c instanceof JComponent)
            {
                insert(menu, (JComponent)c, sectionOf((JComponent)c));
            }
        }
    }

    /** Inserts the item into the container's children before the first one that sorts after it. */
    static void insert(JComponent container, JComponent item, float section)
    {
        item.putClientProperty(SECTION, Float.valueOf(section));
        float weight = weightOf(item);
        // an item added again moves to its place
        if (container instanceof JMenu)
        {
            ((JMenu)container).remove(item);
        }
        else
        {
            container.remove(item);
        }
        Component[] children = container instanceof JMenu ? ((JMenu)container).getMenuComponents()
                                                          : container.getComponents();
        int index = children.length;
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] instanceof JComponent)
            {
                JComponent c = (JComponent)children[i];
                float s = sectionOf(c);
                if (s > section || (s == section && weightOf(c) > weight))
                {
                    index = i;
                    break;
                }
            }
        }
        container.add(item, index);
    }

    private static float sectionOf(JComponent c)
    {
        Object s = c.getClientProperty(SECTION);
        return s instanceof Float ? ((Float)s).floatValue() : 0f;
    }

    private static float weightOf(JComponent c)
    {
        Object w = c.getClientProperty(WEIGHT);
        return w instanceof Float ? ((Float)w).floatValue() : 0f;
    }
}
