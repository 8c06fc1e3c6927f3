/*
 * Base class for a source of editor toolbar actions. Subclasses supply the actions, say which ones
 * they handle, and run and update them. trackUsage reports a toolbar activation to the IDE usage
 * tracker.
 */
package oracle.jdevimpl.webapp.editor;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.usages.UsageData;
import oracle.ide.usages.UsagesTracker;

import org.w3c.dom.Document;

public abstract class ToolbarItemProvider
{
    public abstract IdeAction[] getIdeActions();

    /**
     * Adds the actions in array order. A null array throws NullPointerException in the loop.
     */
    public void addActions(IdeAction[] actions, Toolbar toolbar)
    {
        for (IdeAction action : actions)
        {
            toolbar.add(action);
        }
    }

    public abstract boolean canHandleAction(IdeAction action);

    public abstract void handleAction(Context context, Editor editor, Document designDoc, IdeAction ideAction,
                                      IdeAction editorAction, DomRange[] domRanges);

    /**
     * Returns null unless a subclass overrides it.
     */
    public DesignMenuProvider getDesignMenuProvider()
    {
        return null;
    }

    /**
     * By default this provider updates exactly the actions it can handle. Override this to
     * separate the two sets.
     */
    public boolean canUpdateAction(IdeAction action)
    {
        return canHandleAction(action);
    }

    public abstract void updateAction(Editor editor, XmlView xmlView, IdeAction ideAction, DomRange[] domRanges,
                                      boolean b);

    public void dispose()
    {
    }
    
    protected static final String USAGE_ACTIVATE_EDITOR_TOOLBAR = "ACTIVATE_EDITOR_TOOLBAR";
    protected static final String USAGE_ACTION_CLICKED = "clicked";
    protected static final String USAGE_ACTION_SELECTED = "selected";
    protected static final String USAGE_ACTION_HIDDEN = "hidden";

    /**
     * Builds one usage record and reports it. The record holds the editor's runtime class name as
     * the extension id, the command name looked up from the action's command id as the property,
     * getUsageValue as the value, and the fixed activation usage type.
     */
    public void trackUsage(WebAppEditor editor, IdeAction ideAction, IdeAction editorAction)
    {
        UsagesTracker tracker = UsagesTracker.getUsagesTracker();
        UsageData data = tracker.createUsageData();
        data.setExtensionId(editor.getClass().getName());
        data.setPropertyId(Ide.findCmdName(ideAction.getCommandId()));
        data.setPropertyValue(getUsageValue(ideAction, editorAction));
        data.setUsageType(USAGE_ACTIVATE_EDITOR_TOOLBAR);
        tracker.report(data);
    }

    /**
     * Hook for subclasses. With this default, every report carries a null property value.
     */
    protected String getUsageValue(IdeAction ideAction, IdeAction editorAction)
    {
        return null;
    }
}
