/*
 * Provider for the bold, italic and underline toggles, plus a Style submenu that groups them. On
 * update it decides, for each toggle, whether every range is visible and already fully in that
 * style, by testing whether the inline style transformation could still apply. It caches the
 * result per command and copies it to the toggle's checked state and to the editor context. On
 * action, a caret only records the toggled state in the editor context. A real selection runs the
 * inline style or unstyle transformation with the matching helper. dispose later detaches
 * components stored under "UserData" on the local actions kept by addActions.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.ide.controls.Toolbar;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorContext;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;

public class BasicStyleToolbarItemProvider extends BaseStyleToolbarItemProvider
{
    /**
     * Cached in-style results per command, written by preUpdate and processUpdate and read by
     * handleUpdate during the same updateAction pass.
     */
    private boolean isInsideBold;
    private boolean isInsideItalic;
    private boolean isInsideUnderline;
    
    
    /**
     * Local actions received by addActions, kept so dispose can detach their components; dispose
     * resets it to null.
     */
    private IdeAction[] _mLActions;
    
    public BasicStyleToolbarItemProvider()
    {
        super();
    }
      
    //******************************** START of ToolbarItemProvider implementation *****************************   
    public IdeAction[] getIdeActions()
    {        
        // Builds a new array on each call. StyleAction comes first but is only the submenu holder,
        // so addActions and buildMenu both skip it.
        IdeAction[] ideActions = new IdeAction[]
          {
              ToolbarIdeCommands.StyleAction,
              ToolbarIdeCommands.boldAction, 
              ToolbarIdeCommands.italicAction, 
              ToolbarIdeCommands.underlineAction
          };
          
        return ideActions;
    }
    
    public void addActions(final IdeAction[] localActions, final Toolbar toolbar)
    {
        _mLActions = localActions;

        for(int i = 0, len = localActions.length; i < len; i++)
        {
            IdeAction lAction = localActions[i];
            // Only the three style toggles become toolbar toggle buttons.
            if(lAction.getCommandId() != ToolbarIdeCommands.STYLE_CMD_ID)
            {
                toolbar.addToggleButton(lAction);
            }
        }
    }
  
    /**
     * Accepts exactly the four command ids listed in getIdeActions.
     */
    public boolean canHandleAction(final IdeAction ideAction)
    {
        final int cmdId = ideAction.getCommandId();
        
        if(      cmdId != ToolbarIdeCommands.BOLD_CMD_ID 
            && cmdId != ToolbarIdeCommands.ITALIC_CMD_ID
            && cmdId != ToolbarIdeCommands.UNDERLINE_CMD_ID
            && cmdId != ToolbarIdeCommands.STYLE_CMD_ID)
        {                
            return false;
        }
        
        return true;
    }
    //******************************** END of ToolbarItemProvider implementation ******************************* 

    //******************************** START of BaseStyleToolbarItemProvider implementation *********************    
    protected boolean canHandleNoSelection()
    {
        return true;
    }		
    
    /**
     * A caret has nothing to transform, so the document is left alone and only the editor context
     * records the new state.
     */
    protected void handleNoSelection(final Context context, final XmlView xmlView, 
                                     final EditorContext editorContext,
                                     final Document doc, final IdeAction ideAction,
                                     final IdeAction localAction, final DomRange[] ranges)
    {	            
        if(ideAction != null)
        {
            final boolean state;
            // Both branches read the local action's state; only the global path inverts it, so a
            // global action whose state is false records true.
            if (ideAction.isLocalAction())
                state = localAction.getState();
            else
                state = !(localAction.getState());
                        
            _setEditorContext(editorContext, ideAction.getCommandId(), state);
        }      
    }
    
    protected boolean canHandleSelection()
    {
        return true;
    }
    
    protected void handleSelection(final Context context, final XmlView xmlView,
                                   final Document doc, final IdeAction ideAction,
                                   final IdeAction localAction, final DomRange[] ranges)
        throws XmlCommitException
    {
        // Picks the helper for the command, sets it up, then runs the inline transformation over
        // all ranges.
        final int cmdId = ideAction.getCommandId();
        
        /* handle the transformation */
        final TransformationManager txmManager = TransformationManager.getTransformationManager();
        
        StyleTransformationHelper transHelper = null;
        if(cmdId == ToolbarIdeCommands.BOLD_CMD_ID)
            transHelper = txmManager.getBoldHelper();
        else if(cmdId == ToolbarIdeCommands.ITALIC_CMD_ID)
            transHelper = txmManager.getItalicHelper();
        else if(cmdId == ToolbarIdeCommands.UNDERLINE_CMD_ID)
            transHelper = txmManager.getUnderlineHelper();        
        // The helper gets the HTML namespace found for this document before the transformation
        // uses it.
        transHelper.setNamespace(XmlDomUtils.getHtmlNamespace(doc, xmlView.getContext()));

        /* a local action's state is used as is, otherwise the state is inverted */
        final boolean style;
        if (ideAction.isLocalAction())
            style = localAction.getState();
        else
            style = !(localAction.getState());
                    
        /* create the transformation */
        final Transformation trans = getInlineTransformation(transHelper, style);
        
        /* handle the actual transformation */
        handleTransformation(trans, xmlView, doc, ranges);
    }
    
  //******************************** END of BaseStyleToolbarItemProvider implementation ***********************

    /**
     * build the Design Menus used by the Provider
     * 
     * @param mgr the MenuManager
     * @param editor the WebAppEditor 
     * @param context the Context
     * 
     * @return an array of the Design Menu Components
     */
    public JComponent[] buildMenu(final MenuManager mgr, final WebAppEditor editor, final Context context) 
    { 
        /* get style submenu */
        final JMenu styleMenu = mgr.createSubMenu(HtmlArb.getString(202),
                                                  HtmlArb.getInteger(203),
                                                  300.0f); 
        
        // A disabled local copy of StyleAction serves only as the submenu's own action.
        final IdeAction styleAction = ToolbarIdeCommands.StyleAction.newLocalAction(editor);
        styleAction.setEnabled(false);

        styleMenu.setAction(styleAction);        
        
        /* add style menu items */
        float weight = 1.0f;
        // Weights 1.0, 1.1 and 1.2 go to bold, italic and underline in getIdeActions order, which
        // keeps that order inside the submenu.
        for (IdeAction action : getIdeActions()) 
        {
            /* don't add the style action */
            if(action.getCommandId() != styleAction.getCommandId())
            {
                mgr.add(mgr.createMenuItem(action.newLocalAction(editor),weight),styleMenu);
                weight+=.1f;
            }
        }

        return new JComponent[]{styleMenu};
    }

    public void dispose()
    {
        // Nothing to do if addActions never ran or dispose already ran.
        if(_mLActions != null)
        {
            for(int i = 0, len = _mLActions.length; i < len; i++)            
            {
                IdeAction lAction = _mLActions[i];
                // Reads the component stored under "UserData" and clears its action so it drops
                // its hold on the action.
                AbstractButton c = (AbstractButton)lAction.getValue("UserData");
                if(c != null)
                  c.setAction(null);
            }
            _mLActions = null;
        }
    }
    
    /* protected methods */
    protected void preUpdate(final IdeAction ideAction)
    {
        // Sets the flag for this command to true before processUpdate recomputes it.
        final int cmdId = ideAction.getCommandId();
        if(cmdId == ToolbarIdeCommands.BOLD_CMD_ID)
            isInsideBold = true;
        else if(cmdId == ToolbarIdeCommands.ITALIC_CMD_ID)
            isInsideItalic = true;
        else if(cmdId == ToolbarIdeCommands.UNDERLINE_CMD_ID)
            isInsideUnderline = true;  
    }
    
    protected void processUpdate(final Editor editor, final XmlView xmlView, 
                                 final IdeAction ideAction, final DomRange[] ranges)
    {   
        /* get transformation helper */
        final TransformationManager txmManager = TransformationManager.getTransformationManager();
        
        StyleTransformationHelper transHelper = null;
        
        final int cmdId = ideAction.getCommandId();
        
        // The Style submenu holder carries no checked state, so nothing is computed for it.
        if(cmdId == ToolbarIdeCommands.STYLE_CMD_ID)
            return;
        
        if(cmdId == ToolbarIdeCommands.BOLD_CMD_ID)
            transHelper = txmManager.getBoldHelper();
        else if(cmdId == ToolbarIdeCommands.ITALIC_CMD_ID)
            transHelper = txmManager.getItalicHelper();
        else if(cmdId == ToolbarIdeCommands.UNDERLINE_CMD_ID)
            transHelper = txmManager.getUnderlineHelper();
        transHelper.setNamespace(XmlDomUtils.getHtmlNamespace(xmlView.getDocument(), xmlView.getContext()));
        
        // Starts true and turns false at the first range that is hidden or could still be styled;
        // the loop stops there. For example, with two ranges where the first is bold and the
        // second is not, the result is false and the button ends unchecked.
        boolean isInside = true;
        
        /* go through the selection and check to see if it can be transformed */
        for(int i = 0; i < ranges.length && isInside; i++)
        {
            DomRange range = ranges[i];
        
            /* is it visible */
            if(isVisible(editor, xmlView, range))
            {
                // The styling direction is tested here: if it can still apply, the range is not
                // yet fully in this style.
                final Transformation trans = getInlineTransformation(transHelper, true);
                
                /* if it can still be styled, it is not already inside the style */
                if(trans.canTransform(xmlView, range))
                    isInside = false;
            }
            else
                isInside = false;
        }  
    
        // The Style command returned earlier, so the final branch stands for underline.
        if(cmdId == ToolbarIdeCommands.BOLD_CMD_ID)
            isInsideBold = isInside;
        else if(cmdId == ToolbarIdeCommands.ITALIC_CMD_ID)
            isInsideItalic = isInside;
        else
            isInsideUnderline = isInside;
    }    

    /**
     * Copies the cached flag for the command into the editor context and the action's checked
     * state.
     */
    protected void handleUpdate(final IdeAction ideAction, final EditorContext context)
    {   
        final int cmdId = ideAction.getCommandId();
        
        // Style Menu
        if(cmdId == ToolbarIdeCommands.STYLE_CMD_ID)
            return;
        
        final boolean propVal;
        if(cmdId == ToolbarIdeCommands.BOLD_CMD_ID) 
            propVal = isInsideBold;
        else if(cmdId == ToolbarIdeCommands.ITALIC_CMD_ID)
            propVal = isInsideItalic;
        else
            propVal = isInsideUnderline;
        
        /* set state and editor context */        
        _setEditorContext(context, cmdId, propVal);
        // Checked state of the toggle mirrors the cached flag.
        ideAction.setState(propVal);
    }
    
    /**
     * Maps the command to the property name in the editor context: Bold, Italic, and Underline for
     * any other id.
     */
    private void _setEditorContext(final EditorContext editorContext, final int cmdId, final boolean propVal)
    {
        String propName = null;
        
        if(cmdId == ToolbarIdeCommands.BOLD_CMD_ID) 
            propName = "Bold";
        else if(cmdId == ToolbarIdeCommands.ITALIC_CMD_ID)
            propName = "Italic";
        else
            propName = "Underline";
        
        editorContext.setState(propName, propVal); 
    }
    
    /**
     * Resets the toggle to unchecked. updateAction calls setEnabled(false) right after this, so
     * the enabled value set here does not survive that call.
     */
    protected void updateToDefault(IdeAction ideAction)
    {
        ideAction.setState(false);
        ideAction.setEnabled(true);
    }

	/**
	 * Reports the direction the action applies as "true" or "false", using the same state rule as
	 * handleSelection.
	 */
	protected String getUsageValue(IdeAction ideAction, IdeAction localAction) {
		boolean style = false;
		/* a local action's state is used as is, otherwise the state is inverted */
		if (ideAction.isLocalAction())
			style = localAction.getState();
		else
			style = !(localAction.getState());
		return Boolean.toString(style);
	}
	
}
