/*
 * Prompts the user for a text string in a small panel placed at given coordinates relative to a
 * component, optionally offering contextual action links, such as binding to a resource bundle or
 * to data, below the text field. The model-based overload builds, under the model's read lock,
 * either a plain text field or an EL-aware field from the databinding editor GUI, plus the actions
 * of two contextual action providers. The protected overload lays those actions out as a row of
 * hyperlinks split by vertical separators and hands field, links and position to the
 * TextInputPanel base. The simplest overload shows no links and only chooses the caret position.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.swing.binding.SwingDatabindingEditorGui;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.util.ContextualActionProvider2;
import oracle.javatools.controls.HyperlinkButton;
import oracle.jdeveloper.el.inspector.BindToDataContextualActionProvider;
import oracle.jdevimpl.webapp.common.ResourceBundleContextualActionProvider2;
import oracle.jdevimpl.webapp.common.controls.TextInputPanel;

import org.w3c.dom.Node;

/**
 * A panel displayed for accepting text input by the user.  Shows the
 * contextual action links below the text field (eg, to bind to el).
 */
public final class InsertTextInJspPanel
  extends TextInputPanel
{
  /**
   * Builds a panel with no message prefix.
   */
  public InsertTextInJspPanel()
  {
    this(null);
  }

  public InsertTextInJspPanel(
    String    messagePrefix
  )
  {
    super(messagePrefix);
  }

  /**
   * Displays a panel to the user for inserting text.
   *
   * @param   comp          The component the panel is shown relative to.
   * @param   x             The horizontal position of the panel.
   * @param   y             The vertical position of the panel.
   * @param   initialText   Text initially displayed in the inline editor.
   * @param   creation      Whether the caret is placed at the end of the text.
   * @return  The string inputted by the user.
   */
  public final String getInlineText(
    Component comp,
    int      x,
    int             y,
    String          initialText,
    boolean  creation
  )
  {
    // Unless creation is set, -1 is passed through to getText; with creation the caret index
    // equals the text length, so initial text of 5 characters gives 5, after the last character,
    // and initialText must then be non-null.
    int caretPosition = -1;
    if ( creation )
    {
      caretPosition = initialText.length();
    }
    
    return getText(comp, x, y, initialText, caretPosition);
  }
  
  public final void getInlineText(    
    final AbstractModel model,
    final Node textNode,
    final XmlKey textNodeKey,
    final Node ownerNode,
    boolean useElTextEditor,
    final InputCallback inputCallback,
    String             initialText, 
    final Component comp,
    int      x, 
    int             y
  )
  {
    // Without an owner node no actions are built and the plain text field is used, so the panel
    // shows no links.
    Action[] actions = new Action[0];       
    JTextField textField = new JTextField();
  
    if ( ownerNode != null )
    {
      // The read lock covers the GUI lookup and both action providers, which read the model; the
      // finally block releases it even if one of them throws.
      model.acquireReadLock();
      try
      {
        if (useElTextEditor)
        {
          XmlGui elGUI = ((JDevXmlContext)model.getContext()).getGui(XmlUsage.DATABINDING_PROPERTY_EDITOR);
          // The EL-aware field replaces the plain one only when the databinding editor GUI is a
          // SwingDatabindingEditorGui and actually returns a field.
          if ( (Object)elGUI instanceof SwingDatabindingEditorGui )
          {
            JTextField elField = 
              ((SwingDatabindingEditorGui)(Object)elGUI).createTextField(model.getContext(), textNodeKey, textNode, ownerNode, true);
            if ( elField != null )
            {
              textField = elField;
            }
          }
        }
     
        List<Action> actionList = new LinkedList<Action>();  
        // The parameter describes the text node and its key, together with the owner node and its
        // key when an owner is present.
        ContextualActionProvider2.Param param = null;
        if ( ownerNode != null)
        {
          param =  
            ContextualActionProvider2.Param.create(model.getContext(),
                                                  ownerNode,
                                                  model.getNodeXmlKey(ownerNode),
                                                  textNode,
                                                  textNodeKey);
        }
        else
        {
          param = 
              ContextualActionProvider2.Param.createWithoutOwner(
                        model.getContext(),
                        textNode, 
                        textNodeKey);
        }
        
        ResourceBundleContextualActionProvider2 rbCAP = 
          new ResourceBundleContextualActionProvider2();
        BindToDataContextualActionProvider elCAP = 
          new BindToDataContextualActionProvider();
          
        // Resource bundle actions are added before data binding actions, which fixes the
        // left-to-right order of the links.
        actionList.addAll(rbCAP.getContextualActions(param));
        actionList.addAll(elCAP.getContextualActions(param));
        
        actions = actionList.toArray(new Action[actionList.size()]);
      }
      finally
      {
        model.releaseReadLock();
      }
    }
    
    // The caret position -1 is passed through unchanged, as in the non-creation case of the
    // simplest overload.
    getInlineText(inputCallback, 
                  actions,
                  comp, x, y,
                  textField, initialText, -1);   
  }
  
  protected void getInlineText(    
    final InputCallback inputCallback,
    final Action[] actions, 
    final Component comp,
    final int     x,
    final int     y,
    JTextField    textField,
    String        initialText,
    int           caretPosition
  )
  {
    JComponent extraPanel = null;
    // With no actions extraPanel stays null and no link panel is passed to the base.
    if ( actions.length != 0 )
    {
      JPanel linkPanel = new JPanel(new GridBagLayout());
      GridBagConstraints constraints = new GridBagConstraints();
      // gridx advances once per link and once per separator, so with three actions the links land
      // in columns 0, 2 and 4 and the separators in columns 1 and 3.
      constraints.gridx = 0;
      constraints.gridwidth = 1;
      
      for (int i = 0; i < actions.length; i++) 
      {

        Action action = actions[i];
        HyperlinkButton linkButton = new HyperlinkButton(action);
        linkButton.setAction(action);
        linkButton.setEnabled(action.isEnabled());
        
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.CENTER;
          
        // A lone link is anchored at the line start without stretching; with several links each
        // fills its cell horizontally and is centred.
        if (actions.length == 1)
        {
          constraints.anchor = GridBagConstraints.LINE_START;
          constraints.fill = GridBagConstraints.NONE;
        } 
        
        linkPanel.add(linkButton, constraints);

        constraints.gridx++;
        if (i < (actions.length - 1))// draw a separator if not the last link
        {
          
          JSeparator separator = new JSeparator(JSeparator.VERTICAL);
          constraints.fill = GridBagConstraints.VERTICAL;
          // The separator gets 1-pixel top and bottom and 5-pixel side insets, reset to zero right
          // after so the next link has none.
          constraints.insets = new Insets(1, 5, 1, 5);

          linkPanel.add(separator, constraints);
          constraints.insets = new Insets(0, 0, 0, 0);

          constraints.fill = GridBagConstraints.HORIZONTAL;
          constraints.weightx = 0.0;
          constraints.gridx++;
        }
      }
      
      
      extraPanel = linkPanel;      
    }
    // The false flag and the caret position are passed to the base getText unchanged, together
    // with the chosen field and the link panel or null.
    super.getText(inputCallback, textField, extraPanel, comp, x, y, false, initialText, caretPosition);
  } 
}
