/*
 * Adds two overlay layers to a visual editor: one marks nodes that have issues, filtered by
 * severity, and one offers contextual actions for the selected node. It also installs a tooltip
 * source that reads text from those layers. The static block registers five check-style toggle
 * actions with ShowInDesignerSupport. Each toggle writes one flag into the shared VisualOptions
 * and fires a change event. Every editor's m_OptionsListener then pushes the flags into its layers
 * and relays them out only when something changed. initExtension must run first, because it sets
 * m_Editor, which the layers, listener and tooltip source read.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.bali.share.nls.StringUtils;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.util.ContextualActionProvider;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.javatools.status.Issue;
import oracle.javatools.status.Severity;
import oracle.jdeveloper.layout.designer.layer.ContextualActionsLayer;
import oracle.jdeveloper.layout.designer.layer.LayerManager;
import oracle.jdeveloper.layout.designer.layer.LayerUtils;
import oracle.jdeveloper.webapp.designer.ShowInDesignerSupport;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.resource.VisualEditorArb;
import oracle.jdevimpl.webapp.view.ToolTipSource;

import org.w3c.dom.Node;

public class LayersExtension implements EditorExtension
{

  /**
   * Runs once per class load, so the five actions are registered a single time and shared by every
   * editor that uses this extension.
   */
  static
  {
    ShowInDesignerSupport viewShowSupport = ShowInDesignerSupport.getInstance();
    viewShowSupport.addAction(createShowErrorsAction());
    viewShowSupport.addAction(createShowWarningsAction());
    viewShowSupport.addAction(createShowIncompleteAction());
    viewShowSupport.addAction(createShowAdvisoryAction());
    viewShowSupport.addAction(createContextActionsAction());
  }

  /**
   * m_Editor is assigned before anything else because getLayerManager and the inner layer classes
   * dereference it.
   */
  public void initExtension(Editor editor)
  {
    m_Editor = editor;
    LayerManager layerManager = getLayerManager();
    VisualOptions options = VisualOptions.getOptions();
    // The layers are configured from the current options before they are added, so they start in
    // the right enabled state. The return value is ignored: the first call always reports a change
    // because no baseline exists yet.
    nodeStatusLayer.setOptions(options);
    contextActionsLayer.setEnabled(options.getShowContextActions());
    layerManager.addLayer(nodeStatusLayer);
    layerManager.addLayer(contextActionsLayer);
    // The listener is attached only after both layers are installed, so any change event it
    // handles has layers to relay out.
    options.addChangeListener(m_OptionsListener);
    m_Editor.getViewManager().setToolTipSource(layerToolTipSource);
  }

  private LayerManager getLayerManager()
  {
    return m_Editor.getLayerManager();
  }

  /**
   * The editor argument is unused. Only the options listener is detached; the layers and tooltip
   * source stay on the editor.
   */
  public void releaseExtension(Editor editor)
  {
    VisualOptions.getOptions().removeChangeListener(m_OptionsListener);
  }

  /**
   * The listener merges two change sources and relays out at most once. Example: warnings are
   * turned off while errors stay on. setOptions returns true and the status layer stays enabled,
   * so the layers are relaid out. If the context-actions flag already matches the layer, that
   * branch adds nothing.
   */
  private ChangeListener m_OptionsListener = new ChangeListener()
  {
    public void stateChanged( ChangeEvent e )
    {
      VisualOptions options = VisualOptions.getOptions();
      boolean needUpdate = nodeStatusLayer.setOptions(options);
      if ( options.getShowContextActions() != contextActionsLayer.isEnabled() )
      {
        contextActionsLayer.setEnabled(options.getShowContextActions());
        needUpdate = true;
      }
      
      if ( needUpdate) {  
        getLayerManager().relayoutLayers();
      }
    }

  };

  /**
   * Looks up or creates a command id from a string key. It takes the label and its mnemonic from
   * the same resource string and builds a "Check" toggle. The controller's update copies the
   * option into the check state. Its handleEvent writes the check state back and fires the change
   * that reaches every editor's m_OptionsListener.
   */
  private static IdeAction createShowWarningsAction()
  {
    int SHOW_WARNING_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport.SHOW_WARNING_CMD_ID");
    IdeAction action = EditorKeys.getAction(SHOW_WARNING_CMD_ID, VisualArb.getString(184),
        Integer.valueOf(StringUtils.getMnemonicKeyCode(VisualArb.getString(184))),
        null, -1, null, true, "Check", null);
    action.putValueDirectly("show-hide-cmd-enabled", Boolean.TRUE);
    action.putValueDirectly("toolbar-enabled", Boolean.TRUE);
    action.putValueDirectly("menu-section-id", ShowInDesignerSupport.LAYER_ENABLING_SECTION);
    action.putValueDirectly("show-hide-submenu", VisualEditorArb.getString(0));
    action.addController(new Controller()
    {
      public boolean update(IdeAction action, Context context)
      {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
          action.setState(options.getShowWarnings());
        }
        else
          action.putValueDirectly("show-hide-cmd-enabled", Boolean.FALSE);
        return true;
      }

      public boolean handleEvent(IdeAction action, Context context)
      {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
          options.setShowWarnings(action.getState());
          // Setting the flag alone does not notify listeners; the explicit fire is what makes open
          // editors refresh their layers.
          options.fireChangeEvent();
        }
        return true;
      }
    });
    return action;
  }
  
  /**
   * Follows the same pattern as the warnings toggle, but reads and writes the advisory flag.
   */
  private static IdeAction createShowAdvisoryAction()
  {
    int SHOW_ADVISORY_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport.SHOW_ADVISORY_CMD_ID");
    IdeAction action = EditorKeys.getAction(SHOW_ADVISORY_CMD_ID, VisualArb.getString(185),
        Integer.valueOf(StringUtils.getMnemonicKeyCode(VisualArb.getString(185))),
        null, -1, null, true, "Check", null);
    action.putValueDirectly("show-hide-cmd-enabled", Boolean.TRUE);
    action.putValueDirectly("toolbar-enabled", Boolean.TRUE);
    action.putValueDirectly("menu-section-id", ShowInDesignerSupport.LAYER_ENABLING_SECTION);
    action.putValueDirectly("show-hide-submenu", VisualEditorArb.getString(0));
    action.addController(new Controller()
    {
      public boolean update(IdeAction action, Context context)
      {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
          action.setState(options.getShowAdvisory());
        }
        else
          action.putValueDirectly("show-hide-cmd-enabled", Boolean.FALSE);
        return true;
      }

      public boolean handleEvent(IdeAction action, Context context)
      {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
          options.setShowAdvisory(action.getState());
          options.fireChangeEvent();
        }
        return true;
      }
    });
    return action;
  }

  /**
   * Follows the same pattern as the warnings toggle, but for the incomplete flag.
   */
  private static IdeAction createShowIncompleteAction()
  {
    int SHOW_INCOMPLETE_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport.SHOW_INCOMPLETE_CMD_ID");
    IdeAction action = EditorKeys.getAction(SHOW_INCOMPLETE_CMD_ID, VisualArb.getString(186),
        Integer.valueOf(StringUtils.getMnemonicKeyCode(VisualArb.getString(186))),
        null, -1, null, true, "Check", null);
    action.putValueDirectly("show-hide-cmd-enabled", Boolean.TRUE);
    action.putValueDirectly("toolbar-enabled", Boolean.TRUE);
    action.putValueDirectly("menu-section-id", ShowInDesignerSupport.LAYER_ENABLING_SECTION);
    action.putValueDirectly("show-hide-submenu", VisualEditorArb.getString(0));
    action.addController(new Controller()
    {
      public boolean update(IdeAction action, Context context)
      {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
          action.setState(options.getShowIncomplete());
        }
        else
          action.putValueDirectly("show-hide-cmd-enabled", Boolean.FALSE);
        return true;
      }

      public boolean handleEvent(IdeAction action, Context context)
      {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
          options.setShowIncomplete(action.getState());
          options.fireChangeEvent();
        }
        return true;
      }
    });
    return action;
  }
  
  /**
   * Follows the same pattern as the warnings toggle, but for the errors flag.
   */
  private static IdeAction createShowErrorsAction()
  {
    int SHOW_ERROR_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport.SHOW_ERROR_CMD_ID");
    IdeAction action = EditorKeys.getAction(SHOW_ERROR_CMD_ID, VisualArb.getString(187),
        Integer.valueOf(StringUtils.getMnemonicKeyCode(VisualArb.getString(187))), 
        null, -1, null, true, "Check", null);
    action.putValueDirectly("show-hide-cmd-enabled", Boolean.TRUE);
    action.putValueDirectly("toolbar-enabled", Boolean.TRUE);
    action.putValueDirectly("menu-section-id", ShowInDesignerSupport.LAYER_ENABLING_SECTION);
    action.putValueDirectly("show-hide-submenu", VisualEditorArb.getString(0));
    action.addController(new Controller()
    {
      public boolean update(IdeAction action, Context context)
      {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
          action.setState(options.getShowErrors());
        }
        else
          action.putValueDirectly("show-hide-cmd-enabled", Boolean.FALSE);
        return true;
      }

      public boolean handleEvent(IdeAction action, Context context)
      {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
          options.setShowErrors(action.getState());
          options.fireChangeEvent();
        }
        return true;
      }
    });
    return action;
  }
  
  /**
   * Drives the context-actions layer rather than the status layer. Unlike the four severity
   * toggles, it sets no show-hide-submenu value.
   */
  private static IdeAction createContextActionsAction()
  {
    int SHOW_CONTEXT_ACTION_CMD_ID = Ide.findOrCreateCmdID("ViewShowSupport.SHOW_CONTEXT_ACTION_CMD_ID");
    IdeAction action = EditorKeys.getAction(SHOW_CONTEXT_ACTION_CMD_ID, VisualArb.getString(188),
        Integer.valueOf(StringUtils.getMnemonicKeyCode(VisualArb.getString(188))), 
        null, -1, null, true, "Check", null);
    action.putValueDirectly("toolbar-enabled", Boolean.TRUE);
    action.putValueDirectly("menu-section-id", ShowInDesignerSupport.LAYER_ENABLING_SECTION);
    action.putValueDirectly("show-hide-cmd-enabled", Boolean.TRUE);
    action.addController(new Controller()
    {
      public boolean update(IdeAction action, Context context)
      {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
          action.setState(options.getShowContextActions());
        }
        else
          action.putValueDirectly("show-hide-cmd-enabled", Boolean.FALSE);
        return true;
      }

      public boolean handleEvent(IdeAction action, Context context)
      {
        VisualOptions options = VisualOptions.getOptions();
        if (options != null)
        {
          options.setShowContextActions(action.getState());
          options.fireChangeEvent();
        }
        return true;
      }
    });
    return action;
  }

  private Editor m_Editor;
  private NodeStatusLayer nodeStatusLayer = new NodeStatusLayer();
  private ContextActionsLayer contextActionsLayer = new ContextActionsLayer();
  private LayerToolTipSource layerToolTipSource = new LayerToolTipSource();

  
  /**
   * Static nested class: it reads no editor state and keeps its own options baseline per instance.
   */
  private static class NodeStatusLayer extends oracle.jdeveloper.layout.designer.layer.NodeStatusLayer
  {
    private VisualOptions m_CurrentOptions;

    /**
     * Changes to the design-time issues property count as an issue change as well, so those
     * markers refresh along with the model's own issues.
     */
    @Override
    protected boolean otherIssuesChanged(XmlModelEvent event)
    {
      if (event.containsPropertyChange("LayoutXmlViewDtIssues"))
        return true;
      return super.otherIssuesChanged(event);
    }

    /**
     * The layer is enabled if any of the four severity flags is on. Change is measured against the
     * stored baseline. Example: the baseline has warnings off and the new options have warnings
     * on, so changed is true, the layer is invalidated and true is returned. The baseline comes
     * from copyTo(null) because the toggle handlers mutate the shared instance in place.
     */
    private boolean setOptions(VisualOptions options)
    {
      boolean showStatus = options.getShowErrors()
          || options.getShowIncomplete()
          || options.getShowAdvisory()
          || options.getShowWarnings();
      setEnabled(showStatus);
      boolean changed = m_CurrentOptions == null
          || m_CurrentOptions.getShowErrors() != options.getShowErrors()
          || m_CurrentOptions.getShowIncomplete() != options.getShowIncomplete()
          || m_CurrentOptions.getShowAdvisory() != options.getShowAdvisory()
          || m_CurrentOptions.getShowWarnings() != options.getShowWarnings();
      m_CurrentOptions = (VisualOptions) options.copyTo(null);
      if (changed)
        invalidate();
      return changed;
    }

    /**
     * Before setOptions has ever run, the base class decides. After that, an issue shows only if
     * its severity is one of the four and that severity's flag is on. Example: a WARNING issue
     * with warnings off returns false. Any other severity returns false.
     */
    protected boolean showIssue(Issue issue)
    {
      if (m_CurrentOptions != null)
      {
        if (Severity.ERROR == issue.getSeverity()
          && m_CurrentOptions.getShowErrors() ||

          Severity.WARNING == issue.getSeverity()
          && m_CurrentOptions.getShowWarnings() ||

          Severity.ADVISORY == issue.getSeverity()
          && m_CurrentOptions.getShowAdvisory() ||

          Severity.INCOMPLETE == issue.getSeverity()
          && m_CurrentOptions.getShowIncomplete())
          return true;
        else
          return false;
      }
      else
        return super.showIssue(issue);
    }

    /**
     * Merges the model's issues with the design-time issues of the LayoutXmlView; the cast
     * requires the model to be that type. When either side is empty or null, the other list is
     * returned as is. Only when both are present is a new list built, so the base list is not
     * appended to.
     */
    @Override
    protected List<Issue> getAllIssues()
    {
      List<Issue> issues = super.getAllIssues();
      List<Issue> dtIssues = ((LayoutXmlView)getModel()).getDesignTimeIssues();

      if (issues.isEmpty())
      {
        if (dtIssues == null)
          return Collections.emptyList();
        else
          return dtIssues;
      }
      else
      {
        if (dtIssues != null)
        {
          LinkedList<Issue> allIssues = new LinkedList<Issue>(issues);
          allIssues.addAll(dtIssues);
          return allIssues;
        }
        else
          return issues;
      }
    }

    /**
     * Clicking a node's status marker makes that node the designer selection.
     */
    protected void nodeStatusClicked(Node node)
    {
      XmlDomUtils.setSelection(getLayerManager().getDesignerView(), node);
    }
  }

  /**
   * Inner (non-static) class because getActions reads the enclosing m_Editor.
   */
  private class ContextActionsLayer extends ContextualActionsLayer
                                    implements PropertyChangeListener
  {
    /**
     * Listens for "SubNode" property changes on the designer view, which must be a LayoutXmlView.
     * releaseLayer removes the listener before calling super, the reverse of install order.
     */
    public void installLayer(LayerManager layerManager)
    {
      super.installLayer(layerManager);
      ((LayoutXmlView)layerManager.getDesignerView()).addPropertyChangeListener("SubNode", this);
    }

    public void releaseLayer(LayerManager layerManager)
    {
      ((LayoutXmlView)layerManager.getDesignerView()).removePropertyChangeListener("SubNode", this);
      super.releaseLayer(layerManager);
    }

    /**
     * Picks the one selected node when exactly one is selected. Otherwise it uses the cursor's
     * container node, or null if there is neither. Example: two nodes selected and no cursor gives
     * null.
     */
    protected Node getSelectedNode()
    {
      XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(getModel().getSelection());
      if (!selState.empty && selState.nodes != null && selState.nodes.size() == 1)
        return (Node) selState.nodes.get(0);
      else if (selState.cursor != null)
        return selState.cursor.getContainerNode();
      else
        return null;
    }

    /**
     * Any "SubNode" change discards the active region and recomputes the actions offered.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
      invalidateActiveRegion();
      updateActions();
    }

    /**
     * Copies the base actions into a new list so that appending provider actions does not alter
     * the base result. Providers are consulted only while the editor is enabled and has an XML
     * view.
     */
    protected List<Action> getActions(Node node)
    {
      List<Action> actions = new ArrayList<Action>(super.getActions(node));

      if (m_Editor.isEnabled())
      {
        LayoutXmlView lv = m_Editor.getXmlViewContext().getXmlView();
        if (lv != null)
        {
          for (ContextualActionProvider provider : lv.getContextualActionProviders())
          {
            addActions(provider, node, actions);
          }
        }
      }

      return actions;
    }

  }

  /**
   * Ignores the edit position and asks the layer manager for the tooltip of whichever layer region
   * lies under the pixel point (x, y).
   */
  private class LayerToolTipSource implements ToolTipSource
  {
    public String getToolTipText(EditPosition position, int x, int y)
    {
      return LayerUtils.getRegionToolTipText(getLayerManager(), new Point(x, y));
    }
  }
}
