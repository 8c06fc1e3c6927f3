/*
 * Starts inline editing of the node selected in a visual page editor, bound to the F2 key.
 * Enablement is decided first by direct attribute editing; failing that, it depends on
 * resource-bundle editing. The first resource-bundle check registers a callback that later sets
 * the enabled state and flips calledOnce, and later checks run synchronously under the model's
 * read lock. actionPerformed opens one model transaction and takes one path: a bundle-backed
 * attribute, a directly editable attribute, or a text prompt that writes the attribute; with no
 * inline-editable node it edits the selected node's bundle entry. Every prompt goes through
 * getInLineText, which places an InsertTextInJspPanel at the location from getTextLocation. The
 * prompt callbacks do the actual change afterwards, in their own transaction or straight into the
 * bundle, and each bundle callback releases the bundle whether the user cancels or submits.
 */
package oracle.jdevimpl.webapp.editor.jsp.action;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;

import oracle.bali.share.nls.StringUtils;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.util.XmlSelectionAction;
import oracle.ide.Ide;
import oracle.ide.model.Project;
import oracle.ide.resourcebundle.NodeResourceBundle;
import oracle.ide.resourcebundle.ResourceBundleCallback;
import oracle.ide.resourcebundle.ResourceBundleKey;
import oracle.ide.resourcebundle.ResourceBundleKeyChooser;
import oracle.ide.resourcebundle.ResourceBundleManagerDT;
import oracle.ide.util.ResourceUtils;
import oracle.javatools.dialogs.MessageDialog;
import oracle.javatools.resourcebundle.ResourceBundleManager;
import oracle.javatools.resourcebundle.ResourceBundleWrapper;
import oracle.jdevimpl.webapp.WebappArb;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.controls.TextInputPanel;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.view.PartialUpdateSyncTask;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.editor.action.RefreshAction;
import oracle.jdevimpl.webapp.editor.jsp.AttributeInlineEditor;
import oracle.jdevimpl.webapp.editor.jsp.InsertTextInJspPanel;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;
import oracle.jdevimpl.webapp.util.ResourceBundleUtils;
import oracle.jdevimpl.webapp.view.PositionInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Invoke in-line editing of visual properties of the selected node in the
 * {@code JspVisualEditor}.
 *
 * @todo Restrict visibility to subclasses?
 */
public class BeginInlineEditingAction extends XmlSelectionAction
{
    /**
     * Action command identifier handed to the superclass constructor; subclasses built through the
     * same constructor share it.
     */
    public static final String BEGIN_INLINE_EDITING_COMMAND = "begin_inline_editing";

    /**
     * Constructs an inline editing action with the specified mnemonic and display name.
     * @param mnemonicAndDisplayName mnemonic and display name
     */
    public BeginInlineEditingAction(
        String mnemonicAndDisplayName
        )
    {
        // Binds the action to the F2 key and to BEGIN_INLINE_EDITING_COMMAND.
        super(mnemonicAndDisplayName,
              KeyStroke.getKeyStroke("F2"),
              BEGIN_INLINE_EDITING_COMMAND,
              true);
    }
    
    /**
     * Stays false until a resource-bundle callback registered by isEnabledImpl has run once. It
     * then switches isEnabledImpl from registering callbacks to checking the selection directly.
     */
    private boolean calledOnce = false;

    /**
     * Returns true at once when direct attribute editing is possible. Otherwise, until calledOnce
     * is set, it registers a callback and returns false, and the real state arrives later through
     * setEnabled from that callback.
     */
    protected boolean isEnabledImpl()
    {
        AbstractModel model = getModel();
        // Without a model, nothing can be edited, and no callback is registered.
        if (model == null)
        {
            return false;
        }

        // Direct text editing takes precedence, and this check runs without taking the read lock.
        if (AttributeInlineEditor.canStartInlineEditing(model))
        {
            return true;
        }

        //
        // If no begin inline text editing detected, check for 
        // begin inline (resource bundle) editing
        //
        
        // The first check goes through a resource bundle callback; once it
        // has reported back, the check is done directly.
        if (calledOnce)
        {
            // The read lock keeps the selection and its node stable while the bundle check runs;
            // the finally block releases it even if the check throws.
            model.acquireReadLock();
            try
            {
                // Only the first selected node counts, so a multiple selection is judged by its
                // first member.
                Node selectedNode = model.getSelection().getFirstSelectedNode();
                boolean rbEditingEnabled = ResourceBundleUtils.canStartInlineEditingResourceBundle(model, selectedNode);
                return rbEditingEnabled;
            }
            finally
            {
                model.releaseReadLock();
            }
        }
        else
        {
            // The callback calls getModel() again each time rather than capturing the local model,
            // so it acts on whatever model the action holds when the bundle is reported.
            ResourceBundleCallback callback = new ResourceBundleCallback()
            {
                public void foundBundle(ResourceBundleWrapper bundle)
                {
                    getModel().acquireReadLock();
                    try
                    {
                        // A null bundle means none was found, so the action is disabled whatever
                        // the selection is.
                        if (bundle == null || !ResourceBundleUtils.canStartInlineEditingResourceBundle(getModel(), getModel().getSelection().getFirstSelectedNode()))
                        {
                            setEnabled(false);
                        }
                        else
                        {
                            setEnabled(true);
                        }
                    }
                    finally
                    {
                        getModel().releaseReadLock();
                    }
                    // Set after the enabled state is written, and even when the bundle was null,
                    // so later calls take the synchronous branch. Until this runs, each call to
                    // isEnabledImpl registers another callback.
                    calledOnce = true;
                }
            };
            
            ResourceBundleUtils.setResourceBundleCallback(model, callback);
        }
        
        // On the callback branch the answer is deferred: false for now, and the callback corrects
        // it through setEnabled.
        return false;
    }


  /**
   * Inline editing update event should also update enablement
   */
    protected boolean needToUpdateEnabled(
        XmlModelEvent event
        )
    {
        // Enablement also depends on the cursor position, so a change to the cursor location must
        // trigger a recheck as well as the superclass's own events.
        return super.needToUpdateEnabled(event) ||
               event.getCursorLocationPropertyChange() != null;
    }


    /**
     * Everything happens inside one transaction, which is committed only on the branches that set
     * performed; the finally block rolls back all other outcomes. On the text-prompt branch
     * performed stays false, so this transaction is rolled back and the prompt's callback makes
     * the edit in a transaction of its own.
     */
    public void actionPerformed(
        ActionEvent e
        )
    {
        AbstractModel model = getModel();
        VisualOptions options = VisualOptions.getOptions();
        boolean displayTranslatableValue = false;
        // The user-friendly-values option gates both resource-bundle paths; with it off, only
        // direct editing or the text prompt can happen.
        if (options.getShowUserFriendlyValues())
          displayTranslatableValue = true;
        boolean performed = false;

        model.startTransaction("Enable inline editing");
        try
        {     
            // A null result means there is no inline-editable attribute target, and control falls
            // through to resource-bundle editing of the plain selection.
            Node inlineEditableNode = AttributeInlineEditor.getInlineEditableNode(model);
    
            if (inlineEditableNode != null)
            {
                // Both conditions are needed; otherwise none of the branches below runs and the
                // transaction is simply rolled back.
                if ((model.getXmlMetadataResolver() instanceof WebAppMetadataResolver) && 
                    (!ResourceBundleUtils.isPartialEditTranslation(model)))
                {
                    WebAppMetadataResolver resolver =
                        (WebAppMetadataResolver)model.getXmlMetadataResolver();
                    // attr can be null while attrKey is not, when the element lacks the attribute
                    // that metadata marks for inline editing. The prompt branch then adds the
                    // attribute instead of setting it.
                    Attr attr =
                        MetadataUtils.getFirstInlineAttribute(resolver, inlineEditableNode);
                    XmlKey attrKey =
                        MetadataUtils.getFirstInlineAttributeKey(resolver, inlineEditableNode);
                    
                   // Without an attribute key there is nothing to edit, and performed stays false.
                   if (attrKey != null)
                    {                
                          if (attr != null && 
                                       displayTranslatableValue && 
                                        ResourceBundleUtils.canStartInlineEditingAttrNodeResourceBundle(model, attr))
                           {
                                       // The helper returns true once its prompt is shown, so this
                                       // commit closes the outer transaction; the bundle and
                                       // attribute changes happen later inside the helper's
                                       // callback.
                                       performed = inlineEditingActionAttrNodeResourceBundle(model, attr);
                                      if(performed)
                                            model.commitTransaction();
                            }
                            else if (attr != null &&  
                                  AttributeInlineEditor.canOpenForDirectInlineEditing(model, attr))
                            {
                                // If the inline editor fails to open, performed stays false and
                                // the finally block rolls back.
                                boolean opened =
                                    AttributeInlineEditor.openForInlineEditing(model, attr);
                                    if (opened)
                                      {
                                       model.commitTransaction();
                                       performed = true;
                                       }
                            }
                            else
                            {
                                // The current attribute value seeds the prompt, or an empty string
                                // when the attribute does not exist yet.
                                final String attrValue =
                                      (attr != null) ? attr.getNodeValue() : "";
                                // Final copy so that the anonymous callback below can use the
                                // node.
                                final Node   finalInlineEditableNode = inlineEditableNode;
                                // Need to get text input from user.
                                TextInputPanel.InputCallback callback =
                                                new TextInputPanel.InputCallback()
                                {
                                    // Cancelling changes nothing; the outer transaction has
                                    // already been closed by actionPerformed.
                                    public void canceled() {}
                                    public void setText(String value)
                                    {
                                      // Blank or whitespace-only input is ignored, but non-blank
                                      // input is stored untrimmed: "  Hi " is written as "  Hi ".
                                      if (value.trim().length() > 0)
                                        {
                                          boolean ok = false;
    
                                          // The callback needs a transaction of its own, because
                                          // the outer one ends in a rollback on this branch.
                                          model.startTransaction("Enable inline editing");
                                          try
                                          {
                                            // Sets the existing attribute, or creates it in the
                                            // namespace and local name from attrKey; the cast
                                            // assumes the editable node is an Element.
                                            if (attr != null)              // Set attribute
                                              attr.setNodeValue(value);
                                            else                           // Add attribute
                                              ((Element)finalInlineEditableNode).setAttributeNS(
                                                                                    attrKey.getAttributeQName().getNamespace(),
                                                                                    attrKey.getAttributeQName().getName(),
                                                                                    value);
                                            // ok becomes true only after a successful commit; a
                                            // commit failure leaves it false so the finally block
                                            // rolls back.
                                            model.commitTransaction();
                                            ok = true;
                                          }
                                          catch (XmlCommitException e)
                                          {
                                              // cannot update attr value: no change
                                          }
                                          finally
                                          {
                                            if (!ok)
                                              model.rollbackTransaction();
                                          }
                                        }
                                    }
                                };
                                
                                // The prompt is opened with useElTextEditor true and the attribute
                                // value as initial text.
                                getInLineText(model, attr, attrKey, finalInlineEditableNode, true, attrValue, callback);
                            }
                    }
                }
            }
            else
            {
                // Without an inline-editable node, editing a bundle entry is the only remaining
                // path, and it is open only when the user-friendly-values option is on.
                if (displayTranslatableValue)
                {
                 Node selectedNode = model.getSelection().getFirstSelectedNode();
                    if (displayTranslatableValue && selectedNode != null &&
                            ResourceBundleUtils.canStartInlineEditingResourceBundle(model, selectedNode))
                    {
                        // The helper returns false when the key it derives is not in the bundle;
                        // the transaction is then rolled back.
                        performed = inlineEditingActionResourceBundle(model, selectedNode);
                        if(performed)
                           model.commitTransaction();
                    }
                }
                else 
                    performed = false;
            }      
        }
        catch (XmlCommitException xce)
        {
           // A failed commit falls through to the rollback in finally.
           performed = false;
        }
        finally
        {
          // This is the single rollback point for every path that did not commit, including all
          // prompt branches.
          if (!performed)
           model.rollbackTransaction();
        }
    
    }
    
    /**
     * Derives a bundle key from the selected node, looks up the document's bundle and prompts with
     * the key's current text. The callback writes the new text straight into the bundle and
     * refreshes the view. Returns false only when the key is absent from the bundle.
     */
    private boolean inlineEditingActionResourceBundle(AbstractModel model, final Node selectedNode)
    {
        boolean isFacesPage = FacesUtils.isFacesPage(model);
        final Project project = ((JDevXmlContext)model.getContext()).getProject();
        final ResourceBundleManagerDT rbMgr = (ResourceBundleManagerDT)(Object)ResourceBundleManager.getResourceBundleManager();
        String docBundleId = ((JDevXmlContext)model.getContext()).getIdeDocument().getBundleId();
        final ResourceBundleWrapper rbWrapper = rbMgr.getBundle(project, docBundleId, false);
        
        final String keyStr;
        // On faces pages the key follows the bundle variable in the first child's text. For
        // example, with variable "msgs" and text "msgs.greeting", the prefix "msgs." has length 5,
        // so the key is "greeting". Only the length is stripped; the prefix text itself is not
        // compared.
        if (isFacesPage)
        {
            boolean xliffRB = ResourceBundleUtils.isXliffResourceBundleUsed(model);
            // XLIFF bundles find their variable through getVarFromSet; other bundles find it
            // through faces configuration or a load-bundle declaration.
            if (xliffRB)
            {
                String varValue = ResourceBundleUtils.getVarFromSet(model, rbWrapper.getBundleId());
                String bundlePrefix = varValue + ".";
                final Node childdNode = selectedNode.getFirstChild();
                keyStr = childdNode.getNodeValue().substring(bundlePrefix.length());
                
            }
            else
            {
                String varValue = ResourceBundleUtils.getVarFromFacesConfigOrLoadBundle(model, rbWrapper.getBundleId());
                String bundlePrefix = varValue + ".";
                final Node childdNode = selectedNode.getFirstChild();
                keyStr= childdNode.getNodeValue().substring(bundlePrefix.length());
            }
        }
        else
        {
            // On other pages the key is read from the element's "key" attribute.
            NamedNodeMap nNodeMap = selectedNode.getAttributes();
            Node node = nNodeMap.getNamedItem("key");
            keyStr = node.getNodeValue();
        }
        
        // An unknown key cannot be edited, so the caller rolls back.
        if (!rbWrapper.keySet().contains(keyStr))
            return false;
        
        // The current bundle text becomes the prompt's initial value.
        String value = rbWrapper.getString(keyStr);
        
        // Need to get text input from user.
        TextInputPanel.InputCallback callback =
                        new TextInputPanel.InputCallback()
        {
            public void canceled() 
            {
                // Cancelling must still release the bundle obtained above.
                rbMgr.releaseBundle(rbWrapper);
            }
            
            public void setText(String value)
            {
                try
                {
                    // Input is trimmed, and empty input changes nothing; the finally block
                    // releases the bundle in every case.
                    String inlineText = value.trim();
                    if (inlineText.length() > 0)
                    {
                        // The entry is updated directly in the bundle rather than through the
                        // model transaction, which is why the return value below needs no commit.
                        rbWrapper.updateEntry(keyStr, inlineText.trim(), null);
                        // Need to refresh view
                        model.acquireReadLock();
                        try
                        {
                            // The page itself is unchanged, so the view must be re-synced to show
                            // the new bundle text; this runs under the read lock.
                            refreshVE(model, selectedNode);
                        }
                        finally
                        {
                            model.releaseReadLock();
                        }
                    }
                }
                finally
                {
                    rbMgr.releaseBundle(rbWrapper);
                }
            }
        };
        
        // The prompt gets no attribute and no key, and does not use the EL text editor.
        getInLineText(model, null, null, selectedNode, false, value, callback);
        
        // Return value only used to enable commit if needed which is 
        // not needed here as resource is set directly during callback
        return true;
    }
    
    /**
     * Resolves whether the attribute's value refers to a bundle key. If it does and the key
     * exists, the prompt shows the bundle text (data bound); otherwise it shows the raw attribute
     * value. The callback chooses among update, re-point and new-key handlers by the data-bound
     * flag and by how many bundle keys already hold the entered text.
     */
    private boolean inlineEditingActionAttrNodeResourceBundle(AbstractModel model,
                                                     final Attr attrNode)
    {
        final Project project = ((JDevXmlContext)model.getContext()).getProject();
        final ResourceBundleManagerDT rbMgr = (ResourceBundleManagerDT)(Object)ResourceBundleManager.getResourceBundleManager();
        String docBundleId = ((JDevXmlContext)model.getContext()).getIdeDocument().getBundleId();
        final ResourceBundleWrapper rbWrapper = rbMgr.getBundle(project, docBundleId, true);
        
        boolean isXliffRB = ResourceBundleUtils.isXliffResourceBundleUsed(model);
        final String keyStr = ResourceBundleUtils.extractKeyFromJSFComponent(rbWrapper,
                                                                         isXliffRB,
                                                                         model,
                                                                         attrNode.getNodeValue());
        final String orgValue;
        final boolean dataBound;
        // A key can be extracted and still be missing from the bundle; then dataBound is false and
        // orgValue is null.
        if (keyStr != null) // Data bound value
        {
            String bundleValue = null;
            boolean dataBoundValue =  false;
            try
            {
                // Set before the lookup, so it remains true only if getString returns without
                // throwing.
                dataBoundValue = true;
                bundleValue = rbWrapper.getString(keyStr);
            }
            catch (MissingResourceException mrex)
            {
                dataBoundValue =  false;
                bundleValue = null;
            }
            orgValue = bundleValue;
            dataBound = dataBoundValue;
        }
        else
        {
            dataBound = false;
            orgValue = attrNode.getNodeValue();
        }
        // Captured for checkAddBundleEntryJSFComp, which the callback calls when the user submits.
        final String bundleIdValue = rbWrapper.getBundleId();
        
        // Need to get text input from user.
        TextInputPanel.InputCallback callback = 
                                new TextInputPanel.InputCallback()
        {
            public void canceled() {
                rbMgr.releaseBundle(rbWrapper);
            }
            
            public void setText(String value)
            {
                try
                {
                    String inlineText = value.trim();
                    // Blank or unchanged input is ignored, compared after trimming: with orgValue
                    // "Save", the input " Save " trims to "Save" and nothing happens.
                    if (inlineText.length() > 0 && !inlineText.equals(orgValue))
                    {
                        boolean refreshVE = false;
                        boolean succedded = false;
                        model.startTransaction(HtmlArb.getString(181));
                        try
                        {
                            //find matching keys in the resource bundle
                            Set<String> keySet = rbWrapper.findKeysByText(inlineText);
                            // varValue is computed before the branch choice and passed to each
                            // handler that rewrites the attribute to reference a key.
                            String varValue = ResourceBundleUtils.checkAddBundleEntryJSFComp(isXliffRB, model, bundleIdValue);
                            // Branch order matters. Data-bound values ask whether to update or
                            // create; a resolved but missing key gets a new entry under that key;
                            // no text match finds or creates a key; one match reuses it; several
                            // matches open a chooser. For example, if "OK" is stored under the
                            // keys ok and okButton, the size is 2 and the chooser opens.
                            if (dataBound)
                            {
                                EditTextResource editTextResource = new BeginInlineEditingAction.EditTextResource();
                                // If the user declines, neither handler runs, and the commit below
                                // goes through with no change.
                                boolean resultOK = BeginInlineEditingAction.EditTextResource.confirm(editTextResource);
                                if (resultOK)
                                {
                                    if (editTextResource.isUpdateSelected())
                                    {
                                        // Only this branch sets refreshVE, because it changes
                                        // bundle text while the attribute keeps the same key.
                                        handleDataBoundUpdateJSFComp(isXliffRB, rbWrapper, keyStr, inlineText);
                                        refreshVE = true;
                                    }
                                    else
                                    {
                                        handleDataBoundAddNewJSFComp(isXliffRB, attrNode, varValue, project, model, (NodeResourceBundle)rbWrapper, inlineText);
                                    }
                                }
                            }
                            else if (keyStr != null && keySet.size() == 0 && rbWrapper instanceof NodeResourceBundle)
                            {
                                // The attribute already names this key, so the entry is added
                                // under it rather than under a new one.
                                handleNoMatchJSFCompExistingKey(isXliffRB, attrNode, varValue, project, model, (NodeResourceBundle)rbWrapper, keyStr, inlineText);
                                
                            }
                            else if (keySet.size() == 0 && rbWrapper instanceof NodeResourceBundle)
                            {
                                handleNoMatchJSFComp(isXliffRB, attrNode, varValue, project, model, (NodeResourceBundle)rbWrapper, inlineText);
                                
                            }
                            else if (keySet.size() == 1)
                            {
                                // Exactly one key holds the text, so the attribute is pointed at
                                // it without asking.
                                handleSingleMatchJSFComp(isXliffRB, keySet, attrNode, varValue);
                            }
                            else if (keySet.size() > 1 &&  rbWrapper instanceof NodeResourceBundle)
                            {
                                handleMultipleMatchJSFComp(isXliffRB, keySet, attrNode, varValue, project, model, (NodeResourceBundle)rbWrapper, inlineText);
                            }
                            // Commits whichever handler ran; when no branch matches, for example
                            // no text match with a bundle that is not a NodeResourceBundle, it
                            // commits an empty change.
                            model.commitTransaction();
                            succedded = true;
                        }
                        catch (XmlCommitException xce)
                        {
                            succedded = false;
                        }
                        catch (MissingResourceException mre)
                        {
                            // A missing resource raised by a handler is treated like a failed
                            // commit and rolled back.
                            succedded = false;
                        }
                        finally
                        {
                            if (!succedded)
                                model.rollbackTransaction();
                        }
                        
                        // The view is refreshed only after a committed bundle update.
                        if (succedded && refreshVE)
                        {
                            refreshVE(model, attrNode);
                        }
                    }
                }
                finally
                {
                    // The bundle is released on every path once the input has been handled.
                    rbMgr.releaseBundle(rbWrapper);
                }
            }
        };
        
        // The prompt is anchored at the attribute's owner element, and the EL text editor is used
        // only for values that are not data bound.
        getInLineText(model, attrNode, null, attrNode.getOwnerElement(), !dataBound, orgValue, callback);
        // Always true, so actionPerformed commits its outer transaction; the real work is in the
        // callback.
        return true;
    }

    /**
     * Tries a partial re-sync of the view document for the given node and reloads the whole view
     * only when the partial sync reports failure.
     */
    private static void refreshVE(AbstractModel model, Node node) {
        XmlGuiEditor editor = AttributeInlineEditor.getWebAppEditor(model);

        if (!PartialUpdateSyncTask.syncViewDocument(node, (DomProxyViewDocument)editor.getViewDocument())) {
          RefreshAction.reloadView(editor.getXmlViewContext());
        }
    }
    
    private static void handleDataBoundUpdateJSFComp(boolean isXliffRB, 
                                                     ResourceBundleWrapper rbWrapper, 
                                                     String key, 
                                                     String inlineText)
    {
        // Rewrites only the text of the existing entry; the attribute keeps referencing the same
        // key.
        rbWrapper.updateEntry(key, inlineText, null);
    }
    
    private static void handleDataBoundAddNewJSFComp(boolean isXliffRB,
                                                     Node attrNode,
                                                     String varValue,
                                                     Project project,
                                                     AbstractModel model,
                                                     NodeResourceBundle nRBundle, 
                                                     String inlineText)
    {
        Component activeComponent = ResourceBundleUtils.getActiveComponent((JDevXmlContext)model.getContext());
        // The chooser is seeded with the new text; a null result means no key was chosen and the
        // attribute is left unchanged.
        ResourceBundleKey rbKey = ResourceBundleKeyChooser.showChooserDialog(project, activeComponent, nRBundle, null, inlineText);
        if (rbKey != null)
            ResourceBundleUtils.setAttributeNodeValue(isXliffRB, attrNode, varValue, rbKey.getKey());
    }
    
    private static void handleSingleMatchJSFComp(boolean isXliffRB,
                                                 Set<String> keySet,
                                                 Node attrNode,
                                                 String varValue)
    {
        // The caller sends only a set of size one, so a single next() yields the only key.
        Iterator<String> iterator = keySet.iterator();
        String key = iterator.next();
        ResourceBundleUtils.setAttributeNodeValue(isXliffRB, attrNode, varValue, key);
    }
    
    private static void handleMultipleMatchJSFComp(boolean isXliffRB,
                                                   Set<String> keySet,
                                                   Node attrNode,
                                                   String varValue, 
                                                   Project project,
                                                   AbstractModel model,
                                                   NodeResourceBundle nRBundle,
                                                   String inlineText)
    {
        Component activeComponent = ResourceBundleUtils.getActiveComponent((JDevXmlContext)model.getContext());
        // With several keys holding the same text, the user decides which key the attribute should
        // reference.
        ResourceBundleKey rbKey = ResourceBundleKeyChooser.showChooserDialog(project, activeComponent, nRBundle, null, inlineText);
        if (rbKey != null)
            ResourceBundleUtils.setAttributeNodeValue(isXliffRB, attrNode, varValue, rbKey.getKey());
    }

    
    private static void handleNoMatchJSFCompExistingKey(boolean isXliffRB,
                                                       Node attrNode,
                                                       String varValue,
                                                       Project project,
                                                       AbstractModel model,
                                                       NodeResourceBundle nRBundle,
                                                       String key,
                                                       String inlineText)
    {
        boolean alwaysPromptForDescription = oracle.ide.resourcebundle.ResourceBundleUtils.alwaysPromptForDescription(project);
        // The attribute already refers to this key, so adding the entry is enough. Only when the
        // project asks for descriptions does a chooser open, and its result may point the
        // attribute elsewhere.
        boolean success = nRBundle.addEntry(key, inlineText, null);
        if (success)
        {
            // If the 'promptForDescription' option is set, then allow the user
            // to add a description.
            if (alwaysPromptForDescription)
            {
                Component activeComponent = ResourceBundleUtils.getActiveComponent((JDevXmlContext)model.getContext());
                ResourceBundleKey rbKey = ResourceBundleKeyChooser.showChooserDialog(project, activeComponent, nRBundle, null, inlineText);
                if (rbKey != null)
                    ResourceBundleUtils.setAttributeNodeValue(isXliffRB, attrNode, varValue, rbKey.getKey());
            }
        }
    }
    
    
    private static void handleNoMatchJSFComp(boolean isXliffRB,
                                             Node attrNode,
                                             String varValue,
                                             Project project,
                                             AbstractModel model,
                                             NodeResourceBundle nRBundle,
                                             String inlineText)
    {
        boolean alwaysPromptForDescription = oracle.ide.resourcebundle.ResourceBundleUtils.alwaysPromptForDescription(project);
        final ResourceBundleKey rbKey;
        final Component activeComponent;
        // Without the description option, a key is found or created silently; with it, the chooser
        // dialog is shown. Either way a non-null key is written into the attribute.
        if (!alwaysPromptForDescription)
        {
            // If alwaysPromptForDescription is not set then find or create
            // the key here and don't prompt user
            activeComponent = ResourceBundleUtils.getActiveComponent((JDevXmlContext)model.getContext());
            rbKey = ResourceBundleKeyChooser.findOrCreateKey(project, activeComponent, ((NodeResourceBundle)nRBundle).getBundleId(), null, inlineText);
        }
        else
        {
            // If alwaysPromptForDescription is set then prompt user for
            // description
            activeComponent = ResourceBundleUtils.getActiveComponent((JDevXmlContext)model.getContext());
            rbKey = ResourceBundleKeyChooser.showChooserDialog(project, activeComponent, nRBundle, null, inlineText);
        }
        
        if (rbKey != null)
            ResourceBundleUtils.setAttributeNodeValue(isXliffRB, attrNode, varValue, rbKey.getKey());
    }

    /**
     * Derives the prompt position from getTextLocation and, when no key is given, the key of the
     * node. It then hands everything to an InsertTextInJspPanel parented on the editor component.
     */
    private static void getInLineText(AbstractModel model,
                                      Node node,
                                      XmlKey nodeKey,
                                      Node ownerElement,
                                      boolean useElTextEditor,
                                      String initialText,
                                      TextInputPanel.InputCallback callback)
    {
      XmlGuiEditor  editor = AttributeInlineEditor.getWebAppEditor(model);
      InsertTextInJspPanel  txtPanel = new InsertTextInJspPanel();
  
  
      // When no location is found, the prompt opens at the origin (0,0) of the editor component.
      Rectangle r = getTextLocation(model);
      int x = r.x;
      int y = r.y;

      // A key is looked up only when none was passed and a node exists; with both null the panel
      // gets no key.
      if (nodeKey == null)
        if (node != null)
          nodeKey = model.getNodeXmlKey(node);
      
      txtPanel.getInlineText(model, node, nodeKey, ownerElement, useElTextEditor, callback, initialText, editor.getComponent(), x,y);
    }

    /**
     * Uses the cursor's view shape when there is a cursor, otherwise the source shape of the
     * single selected node. In every other case, including a cursor with no shape, it returns an
     * empty rectangle at (0,0).
     */
    private static Rectangle getTextLocation(AbstractModel model)
      {
        XmlDomUtils.SelectionState  selState = XmlDomUtils.analyzeSelection(model.getSelection());
        ViewManager                 viewManager = AttributeInlineEditor.getWebAppEditor(model).getViewManager();
      
        // If we have a cursor
        if (selState.cursor != null)
        {
            PositionInfo  viewInfo = 
              viewManager.getPositionManager().createDocumentPositionInfo(selState.cursor);
            
            if (viewInfo != null)
            {
              Shape       shape = viewManager.getShape(viewInfo.getViewPosition());
              Rectangle   bounds = shape == null ? null : shape.getBounds();                    
              
              // The position info is destroyed as soon as its shape has been read, before any
              // return.
              viewInfo.destroy();
              if (bounds != null)
              {
                Point pos = bounds.getLocation();
  
                bounds.setLocation(pos);
                return bounds;
              }
            }
            
            
        }
        else if (selState.nodes != null && selState.nodes.size() == 1)
        {
          // If we have representative of the selection
          Node    selectedNode = (Node)selState.nodes.iterator().next();
          // This path is taken only when exactly one node is selected; zero or several selected
          // nodes fall through to the empty rectangle.
          Shape   shape = viewManager.getSourceNodeShape(selectedNode);
          Rectangle bounds = shape == null ? null : shape.getBounds();
          
          if (bounds != null)
            return bounds;
        }
  
        return new Rectangle();
      }
    
    /**
     * Panel asking whether to update the existing resource bundle entry
     * or to create a new one.
     */
    private static class EditTextResource extends JPanel
    {
        /**
         * The layout stacks the label and the two radio buttons in one column.
         */
        private GridBagLayout gridBagLayout1 = new GridBagLayout();
        private JRadioButton m_UpdateJRadioButton = new JRadioButton();
        private JRadioButton m_CreateJRadioButton = new JRadioButton();
        
        /**
         * Builds the question label and the update/create choice, with update selected by default.
         */
        public EditTextResource()
        {
            setLayout(gridBagLayout1);
            
            JLabel label = new JLabel();
            label.setText(StringUtils.stripMnemonic(WebappArb.getString(92)));
            
            add(label, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            
            m_UpdateJRadioButton = new JRadioButton();
            ResourceUtils.resButton(m_UpdateJRadioButton, WebappArb.getString(93));
            // Update is the default, so confirming without touching the buttons updates the
            // existing entry.
            m_UpdateJRadioButton.setSelected(true);
            
            m_CreateJRadioButton = new JRadioButton();
            ResourceUtils.resButton(m_CreateJRadioButton, WebappArb.getString(94));
            
            // The button group makes the two choices mutually exclusive, so isUpdateSelected
            // returning false means create was chosen.
            ButtonGroup group = new ButtonGroup();
            group.add(m_UpdateJRadioButton);
            group.add(m_CreateJRadioButton);
            
            add(m_UpdateJRadioButton, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            add(m_CreateJRadioButton, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
        }
        
        public boolean isUpdateSelected()
        {
            return m_UpdateJRadioButton.isSelected();
        }
        
        /**
         * Shows the panel in a confirm dialog over the main window; false means the user declined,
         * and the caller then makes no change.
         */
        public static boolean confirm(EditTextResource editTextResource)
        {
            String helptopic = null;
            boolean resultOK = MessageDialog.confirm(Ide.getMainWindow(), editTextResource,  
                                                     WebappArb.getString(91),  
                                                     helptopic, false, WebappArb.getString(95), WebappArb.getString(96));
            return resultOK;
        }
    }
    
}
