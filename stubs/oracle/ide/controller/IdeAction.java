// Stand-in for the host IDE's actions and menus (oracle.ide.controller); not the host's code.
package oracle.ide.controller;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.Icon;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.XmlController;
import oracle.bali.xml.gui.jdev.XmlGuiHostedJDevView;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controls.ToggleAction;
import oracle.ide.editor.Editor;
import oracle.ide.editor.EditorManager;
import oracle.ide.view.View;

/**
 * An IDE command: one shared action per command id, put in the IDE's action map under its
 * command name (the name the id was made for). Performing it hands the event, with the
 * context it happened in, to its controllers in turn until one handles it; updating it asks them
 * in turn until one answers. A local action is a copy bound to one view: its own controllers come
 * first, then the shared action's, and its context is the view's.
 */
public class IdeAction extends ToggleAction
{
    private static final Map<Integer, IdeAction> _actions = new HashMap<Integer, IdeAction>();

    private final int _cmdId;
    private final IdeAction _shared;
    private final View _view;
    private final List<Controller> _controllers = new ArrayList<Controller>();
    private float _menuWeight;

    protected IdeAction(int cmdId, String name, Integer mnemonic, Icon icon)
    {
        super(name);
        _cmdId = cmdId;
        _shared = null;
        _view = null;
        if (mnemonic != null)
        {
            putValue(Action.MNEMONIC_KEY, mnemonic);
        }
        if (icon != null)
        {
            putValue(Action.SMALL_ICON, icon);
        }
        putValue(Action.ACTION_COMMAND_KEY, Ide.findCmdName(cmdId));
    }

    private IdeAction(IdeAction shared, View view)
    {
        _cmdId = shared._cmdId;
        _shared = shared;
        _view = view;
        _menuWeight = shared._menuWeight;
        Object[] keys = shared.getKeys();
        if (keys != null)
        {
            for (Object key : keys)
            {
                putValue((String)key, shared.getValue((String)key));
            }
        }
        setEnabled(shared.isEnabled());
    }

    /** The shared action of that command id, made with that name and mnemonic if there is none. */
    public static IdeAction get(int cmdId, String name, Integer mnemonic)
    {
        return get(cmdId, null, name, null, mnemonic, null, null, null, true);
    }

    /**
     * The shared action of that command id, made if there is none with the name, mnemonic and
     * icon given (the class, category, data and help id only matter to the host's keymap).
     */
    public static IdeAction get(int cmdId, String cmdClass, String name, String category,
                                Integer mnemonic, Icon icon, Object data, String helpId,
                                boolean enabled)
    {
        synchronized (_actions)
        {
            IdeAction action = _actions.get(cmdId);
            if (action == null)
            {
                action = new IdeAction(cmdId, name, mnemonic, icon);
                action.setEnabled(enabled);
                _actions.put(cmdId, action);
                String cmdName = Ide.findCmdName(cmdId);
                if (cmdName != null)
                {
                    Ide.getIdeActionMap().put(cmdName, action);
                }
            }
            return action;
        }
    }

    /** The shared action of that command id, or null. */
    public static IdeAction find(int cmdId)
    {
        synchronized (_actions)
        {
            return _actions.get(cmdId);
        }
    }

    public int getCommandId()
    {
        return _cmdId;
    }

    /** The command name the id was made for. */
    public String getCommand()
    {
        return Ide.findCmdName(_cmdId);
    }

    public float getMenuWeight()
    {
        return _menuWeight;
    }

    public void setMenuWeight(float weight)
    {
        _menuWeight = weight;
    }

    /** Sets a value as is. */
    public void putValueDirectly(String key, Object value)
    {
        putValue(key, value);
    }

    public boolean isLocalAction()
    {
        return _shared != null;
    }

    /** A copy of this action bound to the view. */
    public IdeAction newLocalAction(View view)
    {
        return new IdeAction(_shared != null ? _shared : this, view);
    }

    public void addController(Controller controller)
    {
        synchronized (_controllers)
        {
            if (!_controllers.contains(controller))
            {
                _controllers.add(controller);
            }
        }
    }

    public void removeController(Controller controller)
    {
        synchronized (_controllers)
        {
            _controllers.remove(controller);
        }
    }

    /** Hands the event, in its context, to the controllers until one handles it. */
    public void actionPerformed(ActionEvent e)
    {
        Context context = contextFor(e);
        for (Controller c : controllers())
        {
            if (c.handleEvent(this, context))
            {
                return;
            }
        }
        Controller viewController = viewController(context);
        if (viewController != null)
        {
            viewController.handleEvent(this, context);
        }
    }

    /** Asks the controllers, in turn, to update this action for the context. */
    public boolean updateAction(Context context)
    {
        for (Controller c : controllers())
        {
            if (c.update(this, context))
            {
                return true;
            }
        }
        Controller viewController = viewController(context);
        return viewController != null && viewController.update(this, context);
    }

    /**
     * The controller of the context's view when none of the action's own controllers answers: for
     * a view hosting an XML GUI, the XML controller registered for that GUI's usage.
     */
    private Controller viewController(Context context)
    {
        View view = (context == null) ? null : context.getView();
        if (!(view instanceof XmlGuiHostedJDevView))
        {
            return null;
        }
        XmlGui gui = ((XmlGuiHostedJDevView)view).getCurrentXmlGui();
        XmlView xmlView = (gui == null) ? null : gui.getView();
        if (xmlView == null || xmlView.getUsage() == null)
        {
            return null;
        }
        Controller controller = XmlController.getXmlController(xmlView.getUsage());
        return controllers().contains(controller) ? null : controller;
    }

    private List<Controller> controllers()
    {
        List<Controller> list;
        synchronized (_controllers)
        {
            list = new ArrayList<Controller>(_controllers);
        }
        if (_shared != null)
        {
            for (Controller c : _shared.controllers())
            {
                if (!list.contains(c))
                {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /**
     * The context of an event: the bound view's for a local action, the context menu's for an
     * item of a context menu, else the current editor's.
     */
    private Context contextFor(ActionEvent e)
    {
        Context context = null;
        if (_view != null)
        {
            context = _view.getContext(e);
        }
        if (context == null && e != null)
        {
            ContextMenu menu = ContextMenu.findMenuOf(e.getSource());
            if (menu != null && menu.getContext() != null)
            {
                context = new Context(menu.getContext());
                context.setEvent(e);
            }
        }
        if (context == null)
        {
            Editor editor = EditorManager.getEditorManager().getCurrentEditor();
            context = editor != null ? editor.getContext(e) : new Context();
            if (context == null)
            {
                context = new Context();
            }
            context.setEvent(e);
        }
        return context;
    }
}
