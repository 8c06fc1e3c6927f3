/*
 * Supplies the HTML editor's alignment toolbar button and Align submenu and turns their commands
 * into alignment transformations. Left, center and right appear on the menu button and as submenu
 * items. The plain align action is filtered out of both and serves only as the disabled submenu
 * action. A click picks an alignment helper from TransformationManager, sets its HTML namespace
 * and passes a block transformation to handleTransformation. Updates share mAlign: preUpdate
 * clears it, processUpdate builds it from the visible ranges, and handleUpdate reads it to check
 * one local action. addActions must run before handleUpdate or updateToDefault, which index
 * mLocalActions.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.ide.controls.MenuToolButton;
import oracle.ide.controls.Toolbar;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorContext;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;

public class AlignToolbarItemProvider extends BaseStyleToolbarItemProvider   
{
  public IdeAction[] getIdeActions()
  {
    IdeAction[] actions = {ToolbarIdeCommands.alignLeftAction, 
                           ToolbarIdeCommands.alignCenterAction, 
                           ToolbarIdeCommands.alignRightAction,
                           ToolbarIdeCommands.AlignAction
                           };
    return actions;
      
  }
  
  public void addActions(IdeAction[] actions, Toolbar toolbar)
  {
    List<IdeAction>  actionsList = new ArrayList<IdeAction>(actions.length);
    for( IdeAction action : actions)
    {
      // The plain align action is left off the button, so the array holds left, center and right
      // in that order, and handleUpdate relies on it as indexes 0, 1 and 2.
      if(action.getCommandId() == ToolbarIdeCommands.ALIGN_CMD_ID)
      {
        continue;
      }
      else
      {
        actionsList.add(action);
      }
    }
    actions = actionsList.toArray( new IdeAction[actionsList.size()]);
    mButton = toolbar.addMenuButton(actions);
    // Kept so that handleUpdate, updateToDefault and dispose can reach the button's local actions.
    mLocalActions = actions;
  }
  
  public boolean canHandleAction(IdeAction action)
  {
    int cmdId = action.getCommandId();
    
    if( cmdId  == ToolbarIdeCommands.ALIGN_LEFT_CMD_ID ||
      cmdId  == ToolbarIdeCommands.ALIGN_CENTER_CMD_ID ||
      cmdId  == ToolbarIdeCommands.ALIGN_RIGHT_CMD_ID ||
      cmdId  == ToolbarIdeCommands.ALIGN_CMD_ID) //align
    {
      return true;
    }
    
    return false;
  }
  
  protected boolean canHandleSelection()
  {
    return true;
  }

  protected void handleSelection(Context context, XmlView xmlView, Document doc,
                                 IdeAction globalAction, IdeAction localAction,
                                 DomRange[] ranges)
    throws XmlCommitException
  {
    TransformationManager txmManager = TransformationManager.getTransformationManager();
    StyleTransformationHelper transHelper = null;
    
    int cmdId = globalAction.getCommandId();    
    
    // The plain align action makes no change to the document.
    if( cmdId == ToolbarIdeCommands.ALIGN_CMD_ID) //align
    {
      return;
    }
    
    if( cmdId == ToolbarIdeCommands.ALIGN_LEFT_CMD_ID)
    {
      transHelper = txmManager.getAlignHelper("left");
    }
    else if( cmdId == ToolbarIdeCommands.ALIGN_CENTER_CMD_ID)
    {
      transHelper = txmManager.getAlignHelper("center");
    }
    else
    {
      // canHandleAction admits only four ids and align returned above, so this branch means right
      // alignment.
      transHelper = txmManager.getAlignHelper("right");
    }
  
    // The helper builds every element key from this namespace, so it must be set before the
    // transformation is built.
    transHelper.setNamespace( XmlDomUtils.getHtmlNamespace(doc, xmlView.getContext()));
    
    boolean style = false;
    
    if(globalAction.isLocalAction())
    {
      style = localAction.getState();
    }
    else
    {
      style = !localAction.getState();
    }
    
    Transformation trans = getBlockTransformation( transHelper, style );

    // call callback for styling
    handleTransformation(trans, xmlView, doc, ranges);      
  }

  protected void preUpdate(IdeAction action)
  {
    int cmdId = action.getCommandId();    
    
    // Only the left action triggers the reset, the scan below and the state update. The group is
    // therefore evaluated once per update rather than once per action.
    if( cmdId == ToolbarIdeCommands.ALIGN_LEFT_CMD_ID)
    {
      mAlign = null;
    }
  }
    
  protected void processUpdate(Editor editor, XmlView xmlView, 
                               IdeAction action,
                               DomRange[] ranges)
    {
    int cmdId = action.getCommandId();    

    
    if( cmdId == ToolbarIdeCommands.ALIGN_LEFT_CMD_ID)
    {
      // Starting at -1 makes the first visible range count 0, which seeds mAlign. Hidden ranges
      // are skipped and are not counted.
      int validCount = -1;
      for( int i = 0; i < ranges.length; i++)
      {
        DomRange range = ranges[i];
        
        if( !isVisible(editor, xmlView, range))
        {
          continue;
        }
        
        // Once a visible range is unaligned or mismatched, later ranges cannot change the result.
        if( mAlign != null && mAlign == "none")
        {
          // the style is none so exit the loop
          break;
        }
        
        validCount++;
        
        String align = TransformationUtil.getAlign( xmlView, range );
      
        // set the align value to none and return 
        if( align == null || align == "none")
        {
          // Example: ranges aligned left, left give validCount 0 then 1 and leave mAlign "left".
          // Left then right ends as "none", and so does a null align on any visible range.
          mAlign = "none";
        }
        else if( validCount == 0)
        {
          // this is the first style
          mAlign = align;
        }
        else if( align.compareToIgnoreCase(mAlign) != 0)
        {
          // there is a mismatch
          mAlign = "none";
        }
      }
    }
    }

  protected void handleUpdate(IdeAction action, EditorContext context)
  {
    if( action.getCommandId() == ToolbarIdeCommands.ALIGN_LEFT_CMD_ID)
    {
      String twAttVal = null;
      // Left is the default choice. When alignment is unknown or mixed, the left item is checked
      // and the Align state is null.
      action = mLocalActions[0];
    
      if( mAlign != null && mAlign != "none")
      {
        if( mAlign.compareToIgnoreCase("center") == 0)
        {
          action = mLocalActions[1];
          twAttVal = "center";
        }
        else if( mAlign.compareToIgnoreCase("right") == 0)
        {
          action = mLocalActions[2];
          twAttVal = "right";
        }
        else if( mAlign.compareToIgnoreCase("left") == 0)
        {
          twAttVal = "left";
        }
      }
    
      // set the style value
      context.setState("Align", twAttVal);
    
      action.setState(true);
      
      // Every action other than the chosen one is cleared.
      for( int i = 0; i < mLocalActions.length; i++)
      {
        if( action != mLocalActions[i])
        {
          mLocalActions[i].setState(false);
        }
      }
    }
  }

  /**
   * Enables and checks the given action, then unchecks the first local action; mLocalActions must
   * already have been filled by addActions.
   */
  protected void updateToDefault(IdeAction action)
  {
    action.setEnabled( true );
    // set the style value to true - for default
    action.setState(true);
    mLocalActions[0].setState(false);
  }
  
  /**
   * The submenu is driven by a disabled align action. The three alignment items follow at
   * positions 1.0, 1.1 and 1.2, in getIdeActions order.
   */
  public JComponent[] buildMenu(MenuManager mgr, WebAppEditor editor, Context context)
  {
    JMenu alignMenu = mgr.createSubMenu(HtmlArb.getString(204), 
                                        HtmlArb.getInteger(205), 310.0F);

    IdeAction alignAction = ToolbarIdeCommands.AlignAction.newLocalAction(editor);
    alignAction.setEnabled(false);
    alignMenu.setAction(alignAction);

    float menuPosition = 1.0F;

    for (IdeAction tAction : getIdeActions())
    {
      if (tAction.getCommandId() != ToolbarIdeCommands.ALIGN_CMD_ID)
      {
        JMenuItem tMenuItem = mgr.createMenuItem(tAction.newLocalAction(editor), menuPosition);
        mgr.add(tMenuItem, alignMenu);
        
        menuPosition += .1F;
      }
    }

    return new JComponent[] {alignMenu};
  }
  
  public void dispose()
  {
    if( mButton != null)
    {
      // clear all the actions from the local actions ...
      // clean up tool button items
      mLocalActions = null;
      
      // Cleanup runs only while the button is set, and the button is cleared at the end, so a
      // second dispose call does nothing.
      JPopupMenu pmenu = mButton.getPopupMenu();
      
      if(pmenu != null)
      { 
        // detach the actions from the menu items before removing them
        int count = pmenu.getComponentCount();
        for( int i = 0; i < count; i++)
        {
          Component c = pmenu.getComponent(i);
          if( c instanceof JMenuItem)
          {
            ((JMenuItem)c).setAction(null);
          }
        }
            
        pmenu.removeAll();
  }
  
      mButton = null;
  }
  }
  
  /**
   * Every alignment action reports the same usage value.
   */
  protected String getUsageValue( IdeAction globalAction, IdeAction localAction)
  {
    return "selected";
  }
  
  /**
   * Left, center and right local actions in that order; null after dispose.
   */
  private IdeAction[] mLocalActions;
  private MenuToolButton mButton;
  /**
   * Alignment found across the selection: null before a scan, the common value, or "none" when
   * ranges differ or one is unaligned.
   */
  private String mAlign;
}
