/*
 * Supplies the two toolbar color pickers, foreground and background, and sends their picks either
 * into the editor's state or into a style transformation on the selected ranges. addActions builds
 * one CustomColorChoiceToolButton per action into a two-slot array, and _getColorButton finds the
 * slot by command id. On update, preUpdate clears the cached color text, processUpdate walks the
 * visible ranges to find one shared color or "none", and handleUpdate turns that text into a Color
 * and stores it on the editor context as FgColor or BgColor. With no selection a pick only sets
 * that context state; with a selection it builds a foreground or background helper and applies an
 * inline transformation.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Color;

import javax.swing.Action;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorContext;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;

/**
 * <b>Purpose</b>: Perform actions on Font FG/BG color
 * 
 */
public class ColorToolbarItemProvider
  extends BaseStyleToolbarItemProvider
{  
  /**
   * Foreground comes before background here; _getColorButton takes slot 0 as foreground, so the
   * actions handed to addActions must keep this order.
   */
  public IdeAction[] getIdeActions()
  {
    IdeAction[] ideActions = new IdeAction[]{
        ToolbarIdeCommands.foregroundColorAction, 
        ToolbarIdeCommands.backgroundColorAction,};
    return ideActions;
  }

  public void addActions(IdeAction[] localActions, Toolbar toolbar)
  {
    int len = localActions.length;
    for (int i = 0; i < len; i++)
    {
      IdeAction lAction = localActions[i];
      CustomColorChoiceToolButton colorChoice = 
        new CustomColorChoiceToolButton(lAction);
      // Stores by loop index into the fixed two-slot array, so only two actions fit.
      _mChoices[i] = colorChoice;
      // Background buttons get HtmlArb icon 44 and foreground buttons icon 41.
      int iconID = 44;
      if(lAction.getCommandId() == ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID)
      {
        iconID = 41;
      }
      colorChoice.setIcon(HtmlArb.getIcon(iconID));
      toolbar.add(colorChoice);
    }
  }

  /**
   * Accepts only the foreground and background color command ids.
   */
  public boolean canHandleAction(IdeAction ideAction)
  {
    int cmdId = ideAction.getCommandId();
    if ((cmdId != ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID) && 
        (cmdId != ToolbarIdeCommands.BACKGROUND_COLOR_CMD_ID))
    {
      return false;
    }
    
    return true;
  }

  public void dispose()
  {
    // Checks only slot 0 before looping over both slots; each slot is set to null afterwards, so a
    // second dispose skips the loop.
    if (_mChoices[0] != null)
    {
      for (int i = 0; i < _mChoices.length; i++)
      {
        CustomColorChoiceToolButton cc = _mChoices[i];
        Action action = cc.getAction();
        if (action != null)
        {
          cc.setAction(null);
        }
        cc.dispose();
        _mChoices[i] = null;
      }
    }
  }

  protected boolean canHandleNoSelection()
  {
    return true;
  }

  /**
   * Called when there is no selection, usually we would only need the element
   * under cursor for an operation with no selection
   */
  protected void handleNoSelection(Context context, XmlView xmlView,
      EditorContext editorContext, Document doc, IdeAction ideAction,
      IdeAction localAction, DomRange[] ranges)
  {
    // There are three outcomes: the default entry was picked, so the context gets a null color and
    // the default selection is reset; a real color was picked and is stored; or nothing was picked
    // and the context is left alone.
    boolean setContext = true;
    CustomColorChoiceToolButton cc = _getColorButton(localAction);
    Color colorSelected = null;
    if (!cc.isDefaultSelected())
    {
      colorSelected = cc.getSelectedColor();
      if (colorSelected == null)
      {
        setContext = false;
      }
    }
    else
    {
      // The reset runs later on the event thread with the button's local-change flag set, so it
      // does not fire the action again.
      cc.unSelectDefault();
    }
    
    if (setContext)
    {
      _setEditorContext(editorContext, ideAction.getCommandId(), colorSelected);
    }
  }    

  protected boolean canHandleSelection()
  {
    return true;
  }

  protected void handleSelection(Context context, XmlView xmlView,
      Document doc, IdeAction ideAction, IdeAction localAction,
      DomRange[] ranges)
      throws XmlCommitException
  {
    // The second argument to getInlineTransformation is true only when a real color was picked;
    // with the default entry the helper gets a null color and the flag is false.
    boolean handle = true;
    CustomColorChoiceToolButton cc = _getColorButton(localAction);
    Color color = null;
    if (!cc.isDefaultSelected())
    {
      color = cc.getSelectedColor();
      if (color == null)
      {
        handle = false;
      }
    }
    
    if (handle)
    {
      TransformationManager txmManager = TransformationManager
          .getTransformationManager();
      StyleTransformationHelper transHelper = null;
      if (ideAction.getCommandId() == ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID)
      {
        transHelper = txmManager.getFgColorHelper(color);
      }
      else
      {
        transHelper = txmManager.getBgColorHelper(color);
      }
      // The helper needs the document's HTML namespace before the transformation is built from it.
      transHelper.setNamespace(XmlDomUtils.getHtmlNamespace(doc, xmlView
          .getContext()));
      Transformation trans = getInlineTransformation(transHelper, color != null);
      handleTransformation(trans, xmlView, doc, ranges);
    }
  }

  /**
   * Clears only the cache for the command being updated, so the fold in processUpdate starts from
   * null.
   */
  protected void preUpdate(IdeAction ideAction)
  {
    if (ideAction.getCommandId() == ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID)
    {
      _mFgColor = null;
    }
    else
    {
      _mBgColor = null;
    }
  }

  protected void processUpdate(Editor editor, XmlView xmlView,
      IdeAction ideAction, DomRange[] ranges)
  {
    int cmdId = ideAction.getCommandId();
    String color = null;
    // rangeIndex counts only visible ranges, so the first visible one, index 0, seeds the shared
    // color even if hidden ranges come before it.
    int rangeIndex=-1;
    for (int i = 0; i < ranges.length; i++)
    {
      DomRange range = ranges[i];
      if (isVisible(editor, xmlView, range) && 
          ((color == null) || (color != "none")))
      {
        rangeIndex++;
        if (cmdId == ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID)
        {
          color = _handleFgColor(xmlView, range, rangeIndex);
        }
        else
        {
          color = _handleBgColor(xmlView, range, rangeIndex);
        }
      }
    }
     
    // If no range is visible, color stays null, and handleUpdate then stores a null color.
    if(cmdId == ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID)
    {
      _mFgColor = color;
    }
    else
    {
      _mBgColor = color;
    }
    
  }

  /**
   * Converts the cached text to a Color unless it is null or "none", clears the button's shown
   * color, and writes the color, possibly null, to the editor context.
   */
  protected void handleUpdate(IdeAction ideAction, EditorContext context)
  { 
    Color color = null;
    int cmdId = ideAction.getCommandId();
    if (cmdId == ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID)
    {
      if(_mFgColor != null && _mFgColor != "none")  
      {
        color = TransformationUtil.getColor(_mFgColor);
      }
    }
    else
    {
      if(_mBgColor != null && _mBgColor != "none")
      {
        color = TransformationUtil.getColor(_mBgColor);
      }
    }
        
    // unselect previous color choice.
    CustomColorChoiceToolButton cc = _getColorButton(ideAction);
    cc.setSelectedColor(null);     
    _setEditorContext(context, cmdId, color);
  }  
  
    
  /**
   * Any command other than the foreground one maps to slot 1.
   */
  private CustomColorChoiceToolButton _getColorButton(IdeAction localAction)
  {
    if (localAction.getCommandId() == 
        ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID)
    {
      return _mChoices[0];
    }

    return _mChoices[1];
  }
  
  /**
   * Returns the picked color's toString text, or null when the slot is empty or no color is
   * picked.
   */
  protected String getUsageValue(IdeAction ideAction,
      IdeAction localAction)
  {
    CustomColorChoiceToolButton cc = _getColorButton(localAction);
    if (cc == null)
    {
      return null;
    }
    Color selected = cc.getSelectedColor();
    if (selected == null)
    {
      return null;
    }
    return selected.toString();
  }

  /**
   * Folds one range into the running foreground color. A missing or empty value makes it "none",
   * the first visible range sets it, and a later range whose value differs, ignoring case, makes
   * it "none". For example, "red" then "RED" keeps "red", while "red" then "blue" gives "none".
   */
  private String _handleFgColor(XmlView xmlView, DomRange range, int rangeIndex)
  {
    String colorVal = 
     TransformationUtil.getColor(xmlView, range, true /* FG Color */);
    if (colorVal == null || "".equals(colorVal))
    {
      _mFgColor = "none";
    }
    else
    {
      if (rangeIndex == 0)
      {
        // chance for empty _mFgColor occurs if color is null by default
        // eg; selection input had no FG set and hence default BLACK is 
        // not set in the text selection.
        _mFgColor = colorVal;
      } 
      else if (colorVal.compareToIgnoreCase(_mFgColor) != 0)
      {
        // TODO: Performance Hint:Index range vs. selected and stop execution.
        // look ahead for existing colors in case the colors diff.
        _mFgColor = "none";
      }
    }

    return _mFgColor;
  }

  /**
   * Uses the same folding as _handleFgColor, applied to the background cache.
   */
  private String _handleBgColor(XmlView xmlView, DomRange range, int rangeIndex)
  {
    String colorVal = 
            TransformationUtil.getColor(
                xmlView, range, false /* BG Color */);
    
    if (colorVal == null || "".equals(colorVal))
    {
      _mBgColor = "none";
    }
    else
    {
      if (rangeIndex == 0)
      {
        _mBgColor = colorVal;
      } 
      else if (colorVal.compareToIgnoreCase(_mBgColor) != 0)
      {
          _mBgColor = "none";
      }
    }

    return _mBgColor;
  }
  
  /**
   * Picks the state key from the command id; any id other than the foreground one writes BgColor.
   */
  private void _setEditorContext(EditorContext editorContext, int cmdId, 
      Color colorVal)
  {
    String propName = null;
    if (cmdId == ToolbarIdeCommands.FOREGROUND_COLOR_CMD_ID)
    {
      propName = "FgColor"; // NOI18N
    }
    else
    {
      propName = "BgColor"; // NOI18N
    }
    editorContext.setState(propName, colorVal);
  }
 
  /**
   * Slot 0 holds the foreground button and slot 1 the background button; addActions fills them.
   */
  private CustomColorChoiceToolButton[] _mChoices = new CustomColorChoiceToolButton[2];
  /**
   * Cached foreground text from the last update: null, a color string, or "none" when ranges
   * differ or have no color.
   */
  private String _mFgColor;
  private String _mBgColor;

}
