/*
 * Turns HTML form-control nodes into Swing-backed FormControl objects for the "screen" media, and
 * builds scroll-pane handles. isFormControl and createFormControl both go by the node's content
 * metadata key. For input and select elements, createFormControl also reads attributes to choose
 * the concrete control class. init has to run before createPane, because the DisplayManager it
 * stores is passed into each SwingComponentHandle. Each control this factory creates starts with
 * its component hidden.
 */
package oracle.jdevimpl.webapp.view.swing;

import javax.swing.JComponent;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.ComponentFactory;
import oracle.jdevimpl.webapp.view.ComponentHandle;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.FormControl;

public class SwingComponentFactory implements ComponentFactory<JComponent>
{
  @SuppressWarnings("compatibility")
  public String getMedia()
  {
    return MEDIA;
  }

  @SuppressWarnings("compatibility")
  public void init(DisplayManager display)
  {
    // Kept only so createPane can hand it on; it stays null until init is called.
    _mDisplayManager = display;
  }

  @SuppressWarnings("compatibility")
  public boolean isFormControl(ONode node)
  {
    Object metadataKey = getMetadataKey(node);
    // Each comparison calls equals on the constant, so a node with a null key just yields false.
    return HtmlMetadataKeys.INPUT_EL.equals(metadataKey) || 
           HtmlMetadataKeys.BUTTON_EL.equals(metadataKey) ||
           HtmlMetadataKeys.TEXTAREA_EL.equals(metadataKey) || 
           HtmlMetadataKeys.ISINDEX_EL.equals(metadataKey) || 
           HtmlMetadataKeys.SELECT_EL.equals(metadataKey);
  }

  @SuppressWarnings("compatibility")
  public FormControl createFormControl(ONode node)
  {

    FormControl formControl = null;
    // The branches below call equals on this key, so unlike isFormControl the node must have a
    // non-null content metadata key.
    Object tagMetadataKey =  getMetadataKey(node);

    if (tagMetadataKey.equals(HtmlMetadataKeys.INPUT_EL))
    {
      String typeAttr = node.getAttributeValue("type");
      
      // A type that no branch lists, such as "hidden", leaves formControl null, and null is
      // returned.
      if (typeAttr != null) 
      {
        // Type names are matched ignoring case, and image inputs are rendered as buttons.
        if (typeAttr.equalsIgnoreCase("button") || 
            typeAttr.equalsIgnoreCase("submit") ||
            typeAttr.equalsIgnoreCase("reset") ||
            typeAttr.equalsIgnoreCase("image")) {
          formControl = new ButtonFormControl(node);
        }
        else if (typeAttr.equalsIgnoreCase("checkbox")) 
        {
          formControl = new CheckFormControl(node);
        }
        else if (typeAttr.equalsIgnoreCase("radio")) 
        {
          formControl = new RadioFormControl(node); 
        } 
        else if (typeAttr.equalsIgnoreCase("text")) 
        {
          formControl = new TextFormControl(node, false); 
        } 
        else if (typeAttr.equalsIgnoreCase("password")) 
        {
          formControl = new TextFormControl(node, true); 
        } 
        else if (typeAttr.equalsIgnoreCase("file")) 
        {
          formControl = new FileFormControl(node);
        }
      }
      else 
      {
        //If there is no attribute "type" to define, the default value is "text"
        formControl = new TextFormControl(node, false); 
      }
      
    } 
    else if (tagMetadataKey.equals(HtmlMetadataKeys.BUTTON_EL)) 
    {
      formControl = new ButtonTagFormControl(node);
    }
    else if (tagMetadataKey.equals(HtmlMetadataKeys.TEXTAREA_EL)) 
    {
      formControl = new TextAreaFormControl(node); 
    }
    else if (tagMetadataKey.equals(HtmlMetadataKeys.SELECT_EL)) 
    {
      // Example: a multiple select with no size attribute gets -1, which becomes the option count;
      // one option gives a spinner and three give a list. A non-multiple select with size absent
      // or 1 gives a menu, and size 4 gives a list.
      boolean multiple = SwingFormControlSupport.getSelectMultiple(node);
      int size = SwingFormControlSupport.getSelectSize(node);
      // Each optgroup adds its whole child count to this, not just one.
      int childcnt = SwingFormControlSupport.getSelectLength(node);

      if (multiple) 
      {
        if (size <= 0) 
        {
          // Only the multiple case falls back to the child count when size is missing, unparsable
          // or non-positive.
          size = childcnt;
        }
        if (size <= 1) 
        {
          formControl = new SelectSpinnerFormControl(node);
        }
        else 
        {
          formControl = new SelectListFormControl(node); 
        }
      } 
      else
      {
        if (size > 1) 
        {
          formControl = new SelectListFormControl(node);
        } 
        else 
        {
          formControl = new SelectMenuFormControl(node); 
        }
      }
    } 
    else if (tagMetadataKey.equals(HtmlMetadataKeys.ISINDEX_EL)) 
    {
      formControl = new IsIndexFormControl(node);
    }

    // Every control created here starts invisible, so showing it is left to the caller.
    if (formControl != null) formControl.getComponent().setVisible(false);
    
    return formControl;
  }

  @SuppressWarnings("compatibility")
  public ComponentHandle<JComponent> createPane(Scroll xScroll, Scroll yScroll)
  {
    // Uses the DisplayManager saved by init, which is null if init has not run.
    return new SwingComponentHandle(_mDisplayManager, xScroll, yScroll);
  }

  private static final String MEDIA = "screen";

  private static Object getMetadataKey(ONode node)
  {
    return MetadataUtils.getContentMetadataKey(node);
  }
  
  private DisplayManager _mDisplayManager;
}
