package oracle.jdevimpl.webapp.editor.toolbar;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;

import oracle.bali.xml.gui.XmlGui;
import oracle.ide.config.ChangeEventSource;
import oracle.ide.controller.Controller;
import oracle.ide.controller.ControllerProvider;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.html.toolbar.ToolbarIdeController;
import oracle.jdevimpl.webapp.util.ChangeEventSourceListener;

public class DesignToolbar extends Toolbar implements ControllerProvider {
  /**
   * The constructor subscribes to the global VisualOptions, so visibility follows the show-toolbar
   * option from creation; dispose is the only place that unsubscribes.
   */
  public DesignToolbar()
  {
    super();

    // install the structure change listener on the Options

    VisualOptions options = VisualOptions.getOptions();
    structureChangeListener.attach(options);

    // set our visibilty
    updateVisibility();

  }


  /**
  * Attaches this toolbar to an editor
  */
  public void attach(WebAppEditor editor, XmlGui xmlGui, String toolBarID)
  {

    // if we currently have an editor/controller
    // unregister any local toolbar actions

    Action[] actions = getActions();

    // Local actions were registered against the previous controller, so they must be detached
    // before that controller is replaced below; getController still returns the old one here.
    for (int i = 0; i < actions.length; i++)
    {
      if (actions[i] instanceof IdeAction && ((IdeAction) actions[i]).isLocalAction())
      {
        ((IdeAction) actions[i]).removeController(getController());
      }
    }
    // clean all children from this toolbar

    removeAll();

    // deinstall any previous controller before replacing it; deinstalling disposes this toolbar,
    // which stops it following the options, so it listens to them again
    if (_mToolbarController != null)
    {
      ToolbarIdeController oldCtrl = _mToolbarController;
      ChangeEventSourceListener optionsListener = structureChangeListener;
      _mToolbarController = null;
      oldCtrl.deinstall(null);
      structureChangeListener = optionsListener;
      structureChangeListener.attach(VisualOptions.getOptions());
    }

    // set up our controller
    _mToolbarController = new ToolbarIdeController(editor, toolBarID, this);

    // and set our visibility

    updateVisibility();
  }


  public void dispose()
  {
    // The field is cleared before deinstall so getController returns null while the controller is
    // torn down and on any later call.
    Controller oldController = getController();
    if (_mToolbarController != null)
    {
      ToolbarIdeController ctrl = _mToolbarController;
      _mToolbarController = null;

      // remove and deinstall the editor

      ctrl.deinstall(null);
    }

    // unregister any local toolbar actions
    Action[] actions = getActions();

    // The controller field is already null at this point, so removeController is passed the
    // controller captured before it was cleared.
    for (int i = 0; i < actions.length; i++)
    {
      if (actions[i] instanceof IdeAction && ((IdeAction) actions[i]).isLocalAction())
      {
        ((IdeAction) actions[i]).removeController(oldController);
      }
    }
    super.dispose();

    // get rid of all kids
    removeAll();

    // unregister the options change listener
    if (null != structureChangeListener)
    {
      VisualOptions options = VisualOptions.getOptions();
      options.removeChangeListener(structureChangeListener);

      structureChangeListener = null;
    }
  }

  protected void addImpl(Component comp, Object constraints, int index)
  {
    // Every child is made non-focusable so toolbar buttons do not take keyboard focus from the
    // editor.
    super.addImpl(comp, constraints, index);

    // now, is this a local action? If so, set up a tooltip.
    comp.setFocusable(false);

    if (comp instanceof AbstractButton)
    {
      Action action = ((AbstractButton) comp).getAction();

      if (action instanceof IdeAction)
      {
        IdeAction ideAction = (IdeAction) action;

        // Only local IdeActions get a tooltip from EditorKeys; other actions keep whatever tooltip
        // they had.
        if (ideAction.isLocalAction())
        {
          ((JComponent) comp).setToolTipText(
            EditorKeys.getTooltip(ideAction));
        }
      }
    }
  }


  /**
  * Returns the controller bound to this toolbar. This is used by the
  * local toolbar actions to gain access to the editor bound to this
  * toolbar. If there's no editor bound to the toolbar currently, null is
  * returned.
  */
  public Controller getController()
  {
    return _mToolbarController;
  }


  /**
  * Returns the controller used by this Toolbar, typed as
  * ToolbarIdeController.
  */
  public ToolbarIdeController getToolbarController()
  {
    return _mToolbarController;
  }


  protected void updateVisibility()
  {
    // we are visible if the option is set

    VisualOptions options = VisualOptions.getOptions();

    // Runs on every options change as well as from the constructor and attach, so it must be safe
    // to call repeatedly.
    if (options.getShowToolbar())
    {
      // we must be set to visible

      setVisible(true);

      // and update the toolbar

      updateToolbar(true);
    }
    else
    {
      // we aren't visble - just make it so and forget about it
      setVisible(false);
    }
  }


  private void updateToolbar(boolean later)
  {
  }

  private ToolbarIdeController _mToolbarController;


/**
 * The ChangeListener on changes to the Options.
 */
  private ChangeEventSourceListener structureChangeListener =
  new ChangeEventSourceListener()
  {
    protected void sourceChanged(ChangeEventSource source)
    {
              DesignToolbar.this.updateVisibility();
    }


  };
}
