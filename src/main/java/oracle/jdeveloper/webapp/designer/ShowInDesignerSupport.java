package oracle.jdeveloper.webapp.designer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.config.ChangeEventSource;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.Menubar;
import oracle.jdevimpl.webapp.common.DynamicMenuListenerManager;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.extensions.EditorExtensionsRegistry;
import oracle.jdevimpl.webapp.editor.extensions.ViewShowSupport;
import oracle.jdevimpl.webapp.util.ChangeEventSourceListener;

/**
 * Encapsulates and facilitates support for Show-In-Designer actions.
 */
public class ShowInDesignerSupport {
  // Property keys used in the ViewShowActions
  public static final String SHOW_HIDE_COMMAND_ENABLED = "show-hide-cmd-enabled";
  public static final String TOOLBAR_ENABLED = "toolbar-enabled";
  public static final String SUBMENU = "show-hide-submenu-component";  
  public static final String SUBMENU_NAME = "show-hide-submenu";
  public static final String SUBMENU_WEIGHT = "show-hide-weight";  

  private static final float DEFAULT_SEGMENT_WEIGHT = 0;
  public static final Float LAYER_ENABLING_SECTION = 2.0f;

  private static ShowInDesignerSupport m_Singleton;

  private ShowInDesignerSupport() {
  }

  public static ShowInDesignerSupport getInstance() {
    if (m_Singleton == null) {
      m_Singleton = new ShowInDesignerSupport();
    }
    return m_Singleton;
  }

  /**
   * Adds a show-hide action.
   * 
   * @param showAction
   *          The action that displays something that may be hidden
   */
  public void addAction(final IdeAction showAction) {
    // The first action added triggers one-time registration of the dynamic menu provider and the
    // ViewShowSupport editor extension; later additions only append to the list.
    if (m_ShowActions.isEmpty()) {
      // Register the provider of the View|Show submenu
      DynamicMenuListenerManager.getInstance().addProvider(m_DynamicMenuItemsProvider);

      // Touch ViewShowSupport's show action.
      Object showActionTool = ViewShowSupport.showAction;

      // Register ViewShowSupport as a web app editor extension.
      EditorExtensionsRegistry.registerWebAppExtension(ViewShowSupport.class.getName());
    }

    m_ShowActions.add(showAction);
  }

  /**
   * Adds a change event source whose change events cause the show
   * actions to be updated against the last active view.
   * 
   * @param preferenceSource the source to listen to
   */
  public void addPreferenceSource(final ChangeEventSource preferenceSource) throws ClassCastException {
    m_OptionsListener.attach(preferenceSource);
  }


  /**
   * Create an iterable set of actions applicable in the given context.
   * 
   * Each action is updated against the context while iterating; only
   * enabled actions (and, for the toolbar, toolbar-enabled ones) are
   * returned.
   * 
   * @param context the context to check the actions against
   * @param forToolbar whether only toolbar-enabled actions are wanted
   * @return the available show actions
   */  
  public Iterable<IdeAction> getAvailableShowActions(final Context context, boolean forToolbar) {
    Iterable<IdeAction> availableShowActions = new IterableActions(context, forToolbar);
    return availableShowActions;
  }

  /**
   * A set of actions whose iterator screens each action for
   * availability.
   */
  private class IterableActions implements Iterable<IdeAction> {

    @SuppressWarnings("synthetic-access")
    IterableActions(final Context context, boolean forToolbar) {
      // Work on copies of the context and the action list.
      this.contextCopy = new Context(context);
      this.forToolbar = forToolbar;

      // The action list is copied so that actions added while an iteration is in progress do not
      // disturb the indices the iterator relies on.
      this.actions = new ArrayList<IdeAction>(getInstance().m_ShowActions);
    }

    public Iterator<IdeAction> iterator() {
      return new ActionIterator();
    }

    class ActionIterator implements Iterator<IdeAction> {
      public ActionIterator() {
        this.prevIndex = -1;
      }

      public boolean hasNext() {
        // hasNext() scans ahead and calls updateAction on each action it passes, so it has side
        // effects and repeats that work when next() is called.
        return getNextAvailableActionIndex((this.prevIndex)) >= 0;
      }

      public IdeAction next() {
        // If no available action remains this index is -1, and the list lookup below throws
        // IndexOutOfBoundsException instead of NoSuchElementException.
        final int currIndex = getNextAvailableActionIndex(this.prevIndex);
        final IdeAction action = actions.get(currIndex);

        this.prevIndex = currIndex;

        return action;
      }

      private int getNextAvailableActionIndex(final int start) {
        // Starts one past the last returned index; prevIndex begins at -1 so the first scan starts
        // at 0.
        for (int index = start + 1; index < actions.size(); ++index) {
          final IdeAction viewShowAction = actions.get(index);

          // Set the action's update context.
          viewShowAction.updateAction(contextCopy);

          // The action must be enabled, and for the toolbar also toolbar-enabled.
          if (Boolean.TRUE.equals(viewShowAction.getValue(SHOW_HIDE_COMMAND_ENABLED))) {
            // Outside the toolbar only the enabled flag matters; for the toolbar both flags must
            // be Boolean.TRUE, so a missing value counts as false.
            if (!forToolbar || (forToolbar && Boolean.TRUE.equals(viewShowAction.getValue(TOOLBAR_ENABLED)))) {
              return index;
            }
          }
        }

        // Fall-through to no available action
        return -1;
      }

      /**
       * Does nothing and throws nothing, so calls to remove() leave the list unchanged.
       */
      public void remove() {
        // Unsupported
      }

      private int prevIndex;
    }

    private final Context contextCopy;
    private final List<IdeAction> actions;
    private final boolean forToolbar;
  }

  /**
   * Collects the View|Show submenu containing the show-hide actions
   * available in the given context.
   * 
   * The submenu is filled each time it is selected and cleared when it
   * is deselected.
   * 
   * @return A list holding the show-hide JMenu, or an empty list if no
   *         action is available.
   */
  private List<JComponent> getViewHideCommands(final Context context) {
    final Iterable<IdeAction> availableShowActions = getAvailableShowActions(context, false);

    // NOTE: iterator().hasNext() is true only if at least one applicable action exists.
    if (!availableShowActions.iterator().hasNext()) {
      return Collections.emptyList();
    }

    // Create the View|Show submenu and fill it when it is selected.
    final JMenu viewHideSubMenu =
             Ide.getMenubar().createSubMenu(VisualArb.getString(78),
                                            VisualArb.getMnemonic(79),                                            
                                            430);
    // The submenu content is built each time it opens and emptied when it closes, so it reflects
    // the actions' state at that moment.
    viewHideSubMenu.addMenuListener(new MenuListener() {
          public void menuSelected(MenuEvent e) {
            // Keep the actions updated with the current context
            updateActions(context); 

            // Builds the menu containing the availableShowActions.
            populateMenu(viewHideSubMenu, availableShowActions);
          }

          public void menuDeselected(MenuEvent e) {
            // Clear all view/hide menu items.
            viewHideSubMenu.removeAll();
          }

          public void menuCanceled(MenuEvent e) {
            // Not applicable
          }
        });

    return Collections.singletonList((JComponent)viewHideSubMenu);
  }

  private void updateActions(final Context context) {
    // Keep the action up to date with the overall context.
    for (final IdeAction action : m_ShowActions) {
      action.updateAction(context);
    }
  }

  private List<IdeAction> m_ShowActions = new ArrayList<IdeAction>();

  // Updates the show actions against the last active view when a
  // preference source changes.
  private ChangeEventSourceListener m_OptionsListener = new ChangeEventSourceListener() {
      @Override
      protected void sourceChanged(ChangeEventSource newValue) {
        // The context comes from the last active view; this assumes such a view exists when a
        // preference source changes.
        Context context = Ide.getMainWindow().getLastActiveView().getContext();
        updateActions(context);
      }
    };

  /**
   * Supplies the View|Show submenu as dynamic menu items.
   */
  private DynamicMenuListenerManager.DynamicMenuItemsProvider m_DynamicMenuItemsProvider = 
    new DynamicMenuListenerManager.DynamicMenuItemsProvider() {
    public Collection gatherDynamicActions(final WebAppEditor editor, final Context context) {
      return getViewHideCommands(context);
    }
  };


  /**
   * Fills the menu with the given actions, placing them into submenus
   * where an action asks for one.
   *  
   * @param menu the menu to fill
   * @param actions the actions to add
   */
  public static void populateMenu(JMenu menu, 
                                  Iterable<IdeAction> actions) {
    Menubar mgr = Ide.getMenubar();
    // Clearing first lets the menu be refilled each time it is shown without leaving duplicate
    // items.
    menu.removeAll();
    
    // Submenus created so far, by group name.
    HashMap<String, JMenu> subMenus = new HashMap<String, JMenu>();
    for (IdeAction viewShowAction : actions) {
      // Get the menu weight for this action
      float sectionId = DEFAULT_SEGMENT_WEIGHT;
      Object menuSectionObj = viewShowAction.getValue("menu-section-id");
      if (menuSectionObj instanceof Float) {
        Float menuSection = (Float)menuSectionObj;
        sectionId = menuSection;
      }
      Object actionSubMenu = viewShowAction.getValue(SUBMENU);
      Object groupNameObj = viewShowAction.getValue(SUBMENU_NAME);
      // An action's own submenu takes precedence over a group name when both are set.
      if (actionSubMenu instanceof JMenu) {
        // The action supplies its own submenu
        JMenu subMenu = (JMenu) actionSubMenu;
        mgr.add(subMenu, menu, sectionId);
      }
      else if (groupNameObj instanceof String) {
        String groupName = (String)groupNameObj;
        JMenu subMenu = subMenus.get(groupName);
        // Actions sharing a group name share one submenu, placed at the section of the first
        // action in that group.
        if (subMenu == null) {
          subMenu = mgr.createSubMenu(groupName, null, sectionId);
          mgr.add(subMenu, menu, sectionId);
          subMenus.put(groupName, subMenu);
        }
        // Position inside a group submenu comes from SUBMENU_WEIGHT and defaults to 0.
        float subSectionId = 0.0f;
        Object subMenuSectionObj = viewShowAction.getValue(SUBMENU_WEIGHT);
        if (subMenuSectionObj instanceof Float) {
          Float menuSection = (Float)subMenuSectionObj;
          subSectionId = menuSection;
        }
        mgr.add(mgr.createMenuItem(viewShowAction, 0), subMenu, subSectionId);
      }
      else { // Just a menu item in view|show
        mgr.add(mgr.createMenuItem(viewShowAction, 0), menu, sectionId);
      }
    }
  }  
}
