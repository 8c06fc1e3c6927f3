/*
 * Handles text typed in the JSP visual editor by turning it into a resource-bundle reference
 * rather than literal markup. canInsertText decides from the visual options, the project and the
 * page type whether this is allowed. commitText can prompt for the text, then finds or creates a
 * bundle key. It inserts an EL expression on Faces pages or a JSTL message element on other pages,
 * and adds whatever bundle declaration the page still lacks. getInsertionNodeKeys reports which
 * element type such an insertion produces. The text controller is registered as a primary
 * controller with the editor's command manager.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.ide.Context;
import oracle.ide.model.Project;
import oracle.ide.resourcebundle.ResourceBundleKey;
import oracle.ide.resourcebundle.ResourceBundleKeyChooser;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdeveloper.jsp.utils.JSPTagUtils;
import oracle.jdeveloper.webapp.utils.WebDocumentUtil;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.html.AbstractTextEditController;
import oracle.jdevimpl.webapp.editor.html.TextEditController;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.util.ResourceBundleUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class JspTextEditingController extends TextEditController
{
  @Override
  public void initExtension(Editor editor)
  {
    init(editor);
  }

  @Override
  public void releaseExtension(Editor editor)
  {
    release(editor);
  }
    
  /**
   * Registration and removal go through the command manager of the same editor, so each controller
   * added here must be removed the same way.
   */
  @Override
  protected void registerTextEditController(AbstractTextEditController textController) 
  {
    getEditor().getController().getCommandManager().addPrimaryController(textController);
  }

  @Override
  protected void removeEditController(AbstractTextEditController textController) 
  {
    getEditor().getController().getCommandManager().removePrimaryController(textController);
  }

  /**
   * Does nothing, so commands that cannot run are dropped without any message.
   */
  @Override
  protected void reportUnableToDoCommand(int cmdId) 
  {
  }  
  
  /**
   * Every condition must pass: the superclass allows it, a project exists, user-friendly values
   * are shown, and inline resource-bundle editing is enabled. The page must also support EL and
   * must not pair an XLIFF bundle with a non-Faces page. Example: an XLIFF bundle on a plain JSP
   * page returns false even with all options on.
   */
  @Override
  protected boolean canInsertText() 
  {
    if (!super.canInsertText())
      return false;
    if (getProject() == null)
      return false;
    VisualOptions options = VisualOptions.getOptions();
    boolean displayTranslatableValue = false;
    if (options.getShowUserFriendlyValues())
    {
      displayTranslatableValue = true;
    }
    boolean enableResourceBundle = displayTranslatableValue && 
                          ResourceBundleUtils.isInLineEditingEnabled(getModel());
    boolean insertResourcBundleReference = false;
    if (enableResourceBundle)
    {
      // by default ok if we are allowed to work with
      // handle jsp case - jsp is supported by default...
      insertResourcBundleReference = true;
      AbstractModel model = getModel();
      if (ResourceBundleUtils.isXliffResourceBundleUsed(model) && !FacesUtils.isFacesPage(model))
      {
        // XLIFF bundles can only be referenced from Faces pages
        insertResourcBundleReference = false;
      }
      else 
      if (!ResourceBundleUtils.isELSupported(model))
      {
        insertResourcBundleReference = false;
      }
    }
    return insertResourcBundleReference;
  }
  
  /**
   * When asIs is false, a lone space is rejected and the user is prompted at the text location.
   * The result is trimmed, and empty input returns false. If no key is found or created, nothing
   * is inserted but true is still returned.
   */
  @Override
  protected boolean commitText(String text, DomPosition insertPos, boolean asIs) throws XmlCommitException 
  {
    AbstractModel model = getModel();
    if (!asIs)
    {
      if (text.equals(" "))
      { //NOPMD
        return false;
      }      
      Rectangle r = getTextLocation();
      InsertTextInJspPanel txtPanel = new InsertTextInJspPanel();
      text = txtPanel.getInlineText(getViewManager().getRenderComponent(), r.x, r.y, text, true).trim();
      if (text.length() <= 0)
        return false;
    }
    Project project = getProject();
    String docBundleId = ((JDevXmlContext)model.getContext()).getIdeDocument().getBundleId();
    ResourceBundleKey key =  
      ResourceBundleKeyChooser.findOrCreateKey(project, this.getViewManager().getRenderComponent(), 
                                                   docBundleId, null, text);
      
    if (key != null)
    {
      boolean isFacesPage = FacesUtils.isFacesPage(getMetadataResolver(), getModel());
      // Faces pages get an elExpression element whose text is "bundle.key". Example: var "msgs"
      // with key "greeting" gives "msgs.greeting". Non-Facelet pages use the page's JSP namespace
      // and add the JSTL Core library to the project first, while Facelets use the Facelets core
      // namespace.
      if (isFacesPage)
      {
        Element element = null;
        if (!ResourceBundleUtils.isFaceletPage(model))
        {
          JspLibrary jstlLibrary = JSPTagUtils.getJspLibrary("JSTL Core", project);
          JSPTagUtils.updateProjectWithTagLibrary(jstlLibrary, project);
          String defaultNS = "http://java.sun.com/JSP/Page";
          String jspNamespace = WebDocumentUtil.findJspNamespace(model, defaultNS);
          element = model.getDocument().createElementNS(jspNamespace, "elExpression");            
        }
        else
        {
          String faceletNamespace = NamespaceManager.getInstance().getFaceletsCoreSyntax();
          element = model.getDocument().createElementNS(faceletNamespace, "elExpression");      
        }
        // need to add the bundle to the file
        boolean xliffRB = ResourceBundleUtils.isXliffResourceBundleUsed(model);
        // For XLIFF bundles the variable comes from an existing set tag, or else the project's
        // default bundle name is used. A set tag is inserted after the element when none is found.
        if(xliffRB)
        {
          String varValue = ResourceBundleUtils.getVarFromSet(model, key.getBundleId());
          String bundle = ResourceBundleUtils.getDefaultBundleName(project);            
          if (varValue != null)
          {
            bundle = varValue;
          }
          Text elText = model.getDocument().createTextNode(bundle + "." + key.getKey());
          element.appendChild(elText);
          model.insertNode(element, insertPos);
          // insert a <c:set tag
          if (varValue == null)
          {
            varValue = ResourceBundleUtils.insertSetTag(model, key.getBundleId());
          }            
        }
        else
        {
          // For other bundles the variable comes from faces-config or a load-bundle tag. If it is
          // missing and faces-config supports bundles, the bundle is registered there and the
          // variable is read back. A load-bundle tag is inserted only if that still yields
          // nothing.
          String varValue = ResourceBundleUtils.getVarFromFacesConfigOrLoadBundle(model, 
                                                key.getBundleId());
          // insert the bundle into the faces-config file.
          Context ideContext = ((JDevXmlContext)model.getContext()).createContext();
          if (varValue == null)
          {
            if (oracle.jdevimpl.webapp.jsp.taglibraries.jsf.FacesUtils.supportsResourceBundleInFacesconfig(model.getContext()))
            {
              if (ResourceBundleUtils.insertResourceBundleInFacesConfig(ideContext, key.getBundleId()))
              {
                varValue = ResourceBundleUtils.getVarFromFacesConfig(ideContext,
                                                 key.getBundleId());
              }
            }
          }
          String bundle = ResourceBundleUtils.getDefaultBundleName(project);            
          if (varValue != null)
          {
            bundle = varValue;
          }
          Text elText = model.getDocument().createTextNode(bundle + "." + key.getKey());
          element.appendChild(elText);
          model.insertNode(element, insertPos);
          // need to insert the bundle into the file
          if (varValue == null)
          {
            varValue = ResourceBundleUtils.insertLoadBundleTag(model, key.getBundleId());
          }          
        }
        return true;
      }
      else
      { 
        // Non-Faces pages get a JSTL Format message element carrying the key. A setBundle tag is
        // added only if the page has none in that namespace.
        JspLibrary jstlLibrary = JSPTagUtils.getJspLibrary("JSTL Format", project);
        Element element = model.getDocument().createElementNS(jstlLibrary.getURI(), "message");
        element.setAttributeNS(null, "key", key.getKey());
        model.insertNode(element, insertPos);
        
        // check to make sure that there is a set bundle on the model, if not, insert a set bundle tag
        Iterator nIt = WebDocumentUtil.findNodes(model, "setBundle", jstlLibrary.getURI());
        if (!nIt.hasNext())
        {
          ResourceBundleUtils.insertSetBundleTag(model, key.getBundleId());
        } 
      }
    }
    return true;
  }
  
  /**
   * Faces pages yield the elExpression key, but only if the grammar defines it; otherwise the list
   * is empty. Other pages always yield the JSTL Format message key.
   */
  @Override
  protected List<XmlKey> getInsertionNodeKeys()
  { 
    boolean isFacesPage = FacesUtils.isFacesPage(getMetadataResolver(), getModel());
    if (isFacesPage)
    {
      String jspNamespace = WebDocumentUtil.findJspNamespace(getModel(), "http://java.sun.com/JSP/Page");
      XmlKey elExpressionKey = ImmutableXmlKey.createElementKey(jspNamespace, "elExpression");
      if (getModel().getBaseModel().getGrammarComponent(elExpressionKey) != null)
      {
        return Collections.singletonList(elExpressionKey);
      }
      else
        return Collections.emptyList();
    }
    else
    {
      JspLibrary jstlLibrary = JSPTagUtils.getJspLibrary("JSTL Format", getProject());
      XmlKey messageKey = ImmutableXmlKey.createElementKey(jstlLibrary.getURI(), "message");
      return Collections.singletonList(messageKey);  
    }
  }
  
  protected Project getProject()
  {
    return ((JDevXmlContext)getModel().getContext()).getProject();
  }
}
