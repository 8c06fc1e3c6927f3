/*
 * Replaces the view of a selected element with an embedded Swing editor, for elements where the
 * metadata resolver returns a component editor class. Selection changes in the XML model update
 * the tracked element; sync tasks then release the editor or widen a change root. After each
 * finished layout, a placeholder div is built and swapped in for the element's view node. The
 * wrapping component factory recognises that div and builds a form control around the editor's
 * component. These handlers share the tracked element, the placeholder node, the editor instance
 * and a document change count. They are only live between initExtension and releaseExtension.
 */
package oracle.jdevimpl.webapp.editor.embed;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.ide.view.View;
import oracle.jdeveloper.webapp.metadata.ContextualComponentEditor;
import oracle.jdeveloper.webapp.metadata.InvalidContextException;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.support.ComponentDataSupport;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.model.content.dom.GenericElement;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.Properties;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.ViewDocumentSyncTask;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.events.DocumentAdapter;
import oracle.jdevimpl.webapp.model.events.EditEvent;
import oracle.jdevimpl.webapp.model.events.LoadEvent;
import oracle.jdevimpl.webapp.view.ComponentFactory;
import oracle.jdevimpl.webapp.view.ComponentHandle;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.FormControl;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.layout.LayoutListener;
import oracle.jdevimpl.webapp.view.plugin.PositionPainterProvider;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implementing KeywordConstants brings into scope the CSS keyword values, such as V_BLOCK and
 * V_INLINE, that createEmbededObjectNode compares against.
 */
public class EmbeddedObjectsSupportExtension implements EditorExtension,
                                                        KeywordConstants {
    public EmbeddedObjectsSupportExtension() {
    }

    @Override
    public void initExtension(Editor editor) {
        // This must be assigned first, because getModel(), used just below to build the painter
        // provider, reads m_Editor.
        m_Editor = editor.getXmlViewContext().getGui();

        // Replace component factory
        m_ComponentFactory = new EmbeddedObjectsComponentFactory((ComponentFactory<? extends JComponent>)((DisplayManager)editor.getViewManager()).getComponentFactory());

        ((DisplayManager)editor.getViewManager()).setComponentFactory(m_ComponentFactory);
        editor.getViewManager().getLayout().addLayoutListener(m_LayoutListener);

        // Create our own PositionPainterProvider that handles painting of the ComponentEditor
        m_PainterProvider =
                new CustomizableComponentPositionPainterProvider(getModel());

        editor.getViewManager().getPositionManager().addPainterProvider(m_PainterProvider);

        // Listen to view document syncing
        m_ViewDoc = (DomProxyViewDocument)editor.getViewDocument();
        // The document listener drops the editor when a load begins or when the placeholder node
        // leaves the document after an edit.
        m_ViewDoc.addDocumentListener(m_ViewDocumentListener);
        // The sync task lets handleSyncViewDocument adjust change roots and the editor state
        // before the view document is resynchronised.
        m_ViewDoc.getSyncTasksManager().registerViewDocumentSyncTask(m_ViewDocumentSyncTask);

        // Listen to model changes
        m_Editor.addModelListener(m_XmlViewListener);
    }

    @Override
    public void releaseExtension(Editor editor) {
        // Listeners come off before the fields are nulled, so no callback arrives to find m_Editor
        // or m_ViewDoc missing halfway through.
        m_Editor.removeModelListener(m_XmlViewListener);
        m_ViewDoc.getSyncTasksManager().unregisterViewDocumentSyncTask(m_ViewDocumentSyncTask);
        m_ViewDoc.removeDocumentListener(m_ViewDocumentListener);
        // A render result that completes after this point sees m_ViewDoc as null in doneRender and
        // is discarded.
        m_ViewDoc = null;
        editor.getViewManager().getPositionManager().removePainterProvider(m_PainterProvider);
        editor.getViewManager().getLayout().removeLayoutListener(m_LayoutListener);

        // handleModelChanged checks for this null, but most other helpers dereference m_Editor
        // through getModel() and must not run after release.
        m_Editor = null;
    }

    /**
     * Reaches the resolver through the current model, so it is only usable while m_Editor is set.
     */
    private WebAppMetadataResolver getResolver() {
        return getModel().getWebAppMetadataResolver();
    }

    private LayoutXmlView getModel() {
        return m_Editor.getXmlViewContext().getXmlView();
    }

    /**
     * An element counts as customizable when the resolver returns a non-null editor class for it;
     * the read lock is held for the query and released in finally, even if the resolver throws.
     */
    private boolean isCustomizableComponent(
        Node node) {
        getModel().acquireReadLock();
        try {
            return getResolver().getComponentEditor(node) != null;
        } finally {
            getModel().releaseReadLock();
        }
    }

    /**
     * Reacts only to selection events while m_Editor reports not shown. When the nearest
     * customizable ancestor of the selection changes by identity, the method records it together
     * with the current document change count and invalidates the view document so it is rebuilt.
     */
    protected void handleModelChanged(XmlModelEvent event) {
        if (m_Editor != null && !m_Editor.isShown() &&
            (event.isSelectionOrRangeSelectionChanged() ||
             event.isSelectionCleared())) {
            Element customizableComponent = getCustomizableComponent();

            if (m_CustomizableComponent != customizableComponent) {
                m_CustomizableComponent = customizableComponent;
                m_CustomizableComponentInitialChangeCount =
                        event.getModel().getBaseModel().getDocChangeCount();
                m_Editor.invalidateViewDocument();
            }
        }
    }

    /**
     * There are three cases: an editor is shown for the same element, an editor is shown but the
     * element changed, or no editor is shown. Each case either hands the event to the editor,
     * widens the change root to cover the affected element, restores the original view node, or
     * refreshes the shown content. Events other than DOM and selection changes fall straight
     * through to false.
     */
    protected boolean handleSyncViewDocument(XmlModelEvent event,
                                             DomProxyViewDocument viewDocument) {
        if (event.isDomTreeChanged() || event.isSelectionCleared() ||
            event.isSelectionOrRangeSelectionChanged()) {
            ContextualComponentEditor componentEditor = getDisplayedComponentEditor();
            Element newCustomizableComponent = getCustomizableComponent();
            // The comparison is by identity, so selecting a different element with the same
            // content still counts as a change.
            boolean customizableComponentChanged = newCustomizableComponent != m_CustomizableComponent;
            int changeCount = event.getModel().getBaseModel().getDocChangeCount();
            // Suppose the element was selected at change count 12. If the count is still 12 now,
            // nothing was edited since then, so the original view node can simply be swapped back
            // in.
            boolean editorMadeNoChanges =
                m_CustomizableComponentInitialChangeCount == changeCount;

            if (componentEditor != null) {
                // With the same element still selected, the live editor gets the first chance to
                // absorb the event, for example a change it made itself.
                if (!customizableComponentChanged) {
                    // Offer the event to the custom component editor
                    boolean eventHandled =
                        m_ComponentEditor.handleModelChange(event);
                    if (eventHandled) {
                        // Event was handled, close any containing view transaction
                        return true;
                    }
                    // Event not handled
                    // Update change root so it includes the component

                    if (event.isDomTreeChanged()) {
                        Node changeRoot = event.getChangeRoot();

                        // If the change root does not already cover the element, it is raised to
                        // their lowest common ancestor, so that the resync regenerates the
                        // element's view and the placeholder disappears.
                        if (changeRoot == null ||
                            !DomUtils.isDescendant(m_CustomizableComponent,
                                                   changeRoot)) {
                            changeRoot =
                                    DomUtils.lowestCommonAncestor(changeRoot,
                                                                  m_CustomizableComponent);
                            event.setChangeRoot(changeRoot,
                                                31);
                        }
                        
                        // The editor and its node are dropped so that the next finished layout
                        // builds a fresh placeholder for the regenerated view.
                        releaseComponentEditor(true);
                    }
                    // Don't keep the transaction open
                    return false;
                }

                // Customizable component changed

                Element currentCustomizableComponent = m_CustomizableComponent;
                // The previous element is kept in a local because the change root below must still
                // refer to it, while the fields move on to the new selection.
                m_CustomizableComponent = newCustomizableComponent;
                m_CustomizableComponentInitialChangeCount = changeCount;

                if (event.isDomTreeChanged()) {
                    // Reset the current component editor
                    // Include the old component into the dom tree sync
                    Node changeRoot = event.getChangeRoot();

                    if (changeRoot == null ||
                        !DomUtils.isDescendant(currentCustomizableComponent,
                                               changeRoot)) {
                        changeRoot =
                                DomUtils.lowestCommonAncestor(changeRoot, currentCustomizableComponent);
                        event.setChangeRoot(changeRoot,
                                            31);
                    }

                    // The old editor is released after widening the root, so the regenerated
                    // subtree replaces its placeholder.
                    releaseComponentEditor(true);
                    // Cannot continue with display actions after a dom tree change
                    return false;
                }

                // The view for the previous element was never edited. The stored original node is
                // swapped back in, which avoids regenerating that part of the view.
                if (editorMadeNoChanges) {
                    // Selection has changed and we have a view for an old component
                    // that was not edited
                    ONode originalNode =
                        (ONode)m_ComponentEditorNode.getProperties().getProperty(ORIGINAL_NODE_PROPERTY);
                    // The original node is swapped out when editing begins, so swap it back in
                    if (originalNode != null) {
                        // releaseComponentEditor(true) clears m_ComponentEditorNode, so the node
                        // is saved here first for the swap that follows.
                        OElement oldComponentEditorNode =
                            m_ComponentEditorNode;
                        // Existing view with editor is changing, transfer back
                        // node to original
                        releaseComponentEditor(true);
                        // The swap opens its own edit (true) and remaps the source element to its
                        // original view node.
                        swapNodes(viewDocument,
                                  currentCustomizableComponent,
                                  oldComponentEditorNode,
                                  originalNode,
                                  true);                        
                        // Close any open transaction
                        return true;                    
                    }
                }
               
                // Set change root to old component
                event.setChangeRoot(currentCustomizableComponent,
                                    31);
                // This is the fallback when the element changed: the old element's subtree is
                // marked for resync, and the editor is released so its placeholder is replaced by
                // a regenerated view.
                releaseComponentEditor(true);
                return false;
            }

            // No component editor

            m_CustomizableComponent = newCustomizableComponent;
            // With no live editor, the new selection and its starting change count are recorded so
            // that the next finished layout can inject a placeholder.
            m_CustomizableComponentInitialChangeCount = changeCount;

            // A null element means no selected node or ancestor is customizable, so nothing more
            // is needed.
            if (m_CustomizableComponent != null) {
                // Update so new component gets viewed immediately

                if (event.isDomTreeChanged()) {
                    Node changeRoot = event.getChangeRoot();

                    // The same widening is applied as above, so the newly selected element is part
                    // of the regenerated subtree.
                    if (changeRoot == null ||
                        !DomUtils.isDescendant(m_CustomizableComponent,
                                               changeRoot)) {
                        changeRoot =
                                DomUtils.lowestCommonAncestor(changeRoot, m_CustomizableComponent);
                        event.setChangeRoot(changeRoot,
                                            31);
                    }
                } else {
                    // A pure selection change brings no resync, so the shown content is refreshed
                    // directly to trigger a layout and, after it, the injection.
                    m_Editor.updateShownContent(true);
                }
            }
        }
        // Only events of other kinds reach this point directly; the handled branches above have
        // already returned false or true.
        return false;
    }

    /**
     * Reloading the view document invalidates any placeholder node, so the editor is released at
     * the start of the load.
     */
    protected void handleLoadPerformed(LoadEvent evt) {
        if (evt.isBeginLoad()) {
            releaseComponentEditor(true);
        }
    }

    protected void handleEditPerformed(EditEvent editEvent) {
        // A placeholder with no document after an edit has ended has been removed from the view;
        // the editor bound to it is released so that a new one can be attached later.
        if (editEvent.isEndEdit() && m_ComponentEditorNode != null && m_ComponentEditorNode.getDocument() == null) {
            // Editor node has been removed
            // Remove our "attachment" to the current component editor
            releaseComponentEditor(true);
        }
    }

    /**
     * This is where injection starts. After an uninterrupted layout, with an element selected and
     * no live editor, a placeholder is obtained and queued for insertion.
     */
    protected void handleLayoutFinished(boolean interrupted) {
        if (!interrupted && m_CustomizableComponent != null) {
            if (!hasComponentEditor()) {
                // If m_ComponentEditorNode is still set but detached, the same node is returned
                // rather than rebuilt.
                OElement componentEditorNode = createEmbededObjectNode();
                injectEmbeddedObjectNode(componentEditorNode);
            }
        }
    }

    protected void handleLayoutStarted() {
        // Nothing to do when a layout starts
    }

    private void clearSecondarySelection() {
        // When we have no Component Editor, the secondary selection should be cleared
        View view = m_Editor.getOwningJDevView();

        // Only a WebAppEditor owning view exposes a secondary selection; any other owning view is
        // left untouched.
        if (view instanceof WebAppEditor) {
            ((WebAppEditor)view).setSecondarySelection(null);
        }
    }

    /**
     * Finds the nearest customizable ancestor of the selection, or null if there is none. A caret
     * is resolved to its container node. A node selection is folded pairwise by lowest common
     * ancestor: nodes A, B and C give lca(lca(A, B), C).
     */
    private Element getCustomizableComponent() {
        LayoutXmlView model = getModel();
        XmlDomUtils.SelectionState selState =
            XmlDomUtils.analyzeSelection(model.getSelection());
        Node selectedNode = null;

        if (selState.cursor != null) {
            selectedNode =
                    selState.cursor.getContainerNode(model.getTreeTraversal());
        } else if (selState.nodes != null) {
            for (Iterator<Node> it = selState.nodes.iterator(); it.hasNext(); ) {
                if (selectedNode == null) {
                    selectedNode = it.next();
                } else {
                    selectedNode =
                            DomUtils.lowestCommonAncestor(model.getTreeTraversal(),
                                                          selectedNode,
                                                          it.next());
                }
            }
        }

        // Walk up to the nearest customizable component
        if (selectedNode != null) {
            // The loop walks parents until a node has a component editor or the root is passed, in
            // which case the result becomes null.
            for (; selectedNode != null &&
                 !isCustomizableComponent(selectedNode);
                 selectedNode = selectedNode.getParentNode()) {
                // no-op
            }
        }

        return (Element)selectedNode;
    }

    /**
     * Builds the placeholder div only when an element is selected, no placeholder exists yet, and
     * the element is displayed with exactly one visible element view node. The div copies that
     * node's component data, float, position, a simplified display value and its laid-out size.
     * Otherwise the existing m_ComponentEditorNode, possibly null, is returned.
     */
    private OElement createEmbededObjectNode() {
        OViewDocument viewDoc = m_Editor.getViewDocument();

        if (m_CustomizableComponent != null && m_ComponentEditorNode == null &&
            m_Editor.getViewManager().isSourceNodeDisplayed(m_CustomizableComponent)) {
            OElement singleNode =
                getSingleElement(viewDoc.getViewNodesFromSourceNode(m_CustomizableComponent),
                                 m_Editor.getViewManager());

            if (singleNode != null) {
                GenericElement componentEditorNode =
                    (GenericElement)viewDoc.createNode(singleNode.getContentInfo().getNamespaceUri(),
                                                       "div");

                // Binding the div to the source element keeps it associated with that element even
                // though it is not generated from it.
                componentEditorNode.setForeignSourceDomNode(m_CustomizableComponent);

                componentEditorNode.setFlag((short) 4);
                // Transfer component data to new node
                componentEditorNode.getProperties().setProperty(Properties.COMPONENT_DATA,
                                                                singleNode.getProperties().getProperty(Properties.COMPONENT_DATA));

                // Try to give the node some display qualities
                Box box = m_Editor.getViewManager().findBox(singleNode);
                // Block display is the default whenever no layout box is found for the view node.
                String display = V_BLOCK.getCssText();

                if (box != null) {
                    CSSValues resolvedCSS =
                        BoxAttrHelper.getCSSValues(box.getBoxAttributes());

                    componentEditorNode.getStyleDeclaration().setProperty("float",
                                                                          resolvedCSS.getCSSProperty("float").getCssText(),
                                                                          null);
                    componentEditorNode.getStyleDeclaration().setProperty("position",
                                                                          resolvedCSS.getCSSProperty("position").getCssText(),
                                                                          null);

                    OCSSValue displayType =
                        resolvedCSS.getCSSProperty("display");

                    // Display values collapse to three: inline, inline-table and run-in map to
                    // inline, inline-block stays inline-block, and every other value maps to
                    // block.
                    if (displayType == V_INLINE || displayType == V_INLINE_TABLE ||
                        displayType == V_RUN_IN) {
                        display = V_INLINE.getCssText();
                    } else if (displayType == V_INLINE_BLOCK) {
                        display = V_INLINE_BLOCK.getCssText();
                    } else if (displayType == V_BLOCK ||
                               displayType == V_LIST_ITEM ||
                               displayType == V_TABLE ||
                               displayType == V_TABLE_ROW ||
                               displayType == V_TABLE_HEADER_GROUP ||
                               displayType == V_TABLE_ROW_GROUP ||
                               displayType == V_TABLE_FOOTER_GROUP ||
                               displayType == V_TABLE_CELL) {
                        display = V_BLOCK.getCssText();
                    } else {
                        display = V_BLOCK.getCssText();
                    }
                }

                componentEditorNode.getStyleDeclaration().setProperty("display",
                                                                      display,
                                                                      null);

                // Set the size of the new node to be the same as that of the source node
                Rectangle bounds =
                    m_Editor.getViewManager().getLayoutBounds(singleNode);

                // The placeholder copies the laid-out size: a 200 by 40 box gives width "200px"
                // and height "40px". Without bounds, no explicit size is set.
                if (bounds != null) {
                    componentEditorNode.getStyleDeclaration()
                        .setProperty("width",
                                     bounds.width + "px",
                                     null);
                    componentEditorNode.getStyleDeclaration()
                        .setProperty("height",
                                     bounds.height + "px",
                                     null);
                }
                // This is assigned only on success, so a failed attempt leaves the field null and
                // the next layout can retry.
                m_ComponentEditorNode = componentEditorNode;
            }
        }        
        return m_ComponentEditorNode;
    }

    /**
     * The node is accepted only when its content type code equals 1 and it has a parent, since
     * swapNodes needs that parent to replace it in place.
     */
    private static OElement getSingleElement(Object generatedNodes,
                                             ViewManager viewManager) {
        ONode singleNode = getSingleNode(generatedNodes, viewManager);

        if (singleNode != null &&
            singleNode.getOContentType() == 1 &&
            singleNode.getParent() != null) {
            return (OElement)singleNode;
        }
        return null;
    }

    /**
     * The generated view nodes arrive either as a single ONode or as a List. For a list, the
     * result is its only element or its only displayed element. For example, [hidden a, displayed
     * b] gives b. Two displayed nodes, none displayed, an empty list or any other type all give
     * null.
     */
    private static ONode getSingleNode(Object generatedNodes,
                                       ViewManager viewManager) {
        if (generatedNodes instanceof ONode) {
            // Optimize case
            return (ONode)generatedNodes;
        }

        if (generatedNodes instanceof List) {
            List<ONode> list = (List<ONode>)generatedNodes;

            if (list.size() == 1) {
                // Common case - a single generated node
                return list.get(0);
            }

            // We want to return a node that is representing the source node in the view
            ONode visibleNode = null;

            for (ONode node: list) {
                // Selecting only the displayed box makes sure that the
                // component is showing content (or is empty) and not
                // content embedded into another object (like a <textarea>).
                // If multiple visible we do not know which to chose and thus we 
                // have to return null.
                if (viewManager.isDisplayed(node)) {
                    if (visibleNode != null) {
                        return null;
                    }
                    visibleNode = node;
                }
            }
            return visibleNode;
        }
        // Not a List
        return null;
    }

    /**
     * Inject the <code>componentEditorNode</code> into the view
     * document once the current edit has finished.
     * @param componentEditorNode the node hosting the component editor
     */
    private void injectEmbeddedObjectNode(OElement componentEditorNode) {
        // Replacing the node has to be done outside any edit
        final OViewDocument viewDoc = m_Editor.getViewDocument();
        // This final copy lets the anonymous Runnable capture the node.
        final OElement componentEditorNode2 = componentEditorNode;
        // The task runs after the current edit finishes, inside its own edit. It re-checks the
        // state, because the selection may have changed in the meantime.
        Runnable task =
            new Runnable() {
                public void run() {
                    viewDoc.beginEdit("Insert editors");
                    try {
                        if (m_CustomizableComponent != null &&
                            componentEditorNode2 != null) {
                            // A parent means the node is already in the view, so a second queued
                            // task cannot insert it twice.
                            if (componentEditorNode2.getParent() == null) {                            
                                m_ComponentEditorNode =
                                        componentEditorNode2;
                                OElement singleNode =
                                    getSingleElement(viewDoc.getViewNodesFromSourceNode(m_CustomizableComponent),
                                                     m_Editor.getViewManager());
                                // Nothing is swapped when the element no longer maps to a single
                                // visible element, but m_ComponentEditorNode has already been set
                                // above.
                                if (singleNode != null) {
                                    // Swap the view node and remember the original one
                                    swapNodes(viewDoc,
                                              m_CustomizableComponent,
                                              singleNode,
                                              m_ComponentEditorNode,
                                              false);
                                    // Remembering the replaced node lets handleSyncViewDocument
                                    // swap it back in when the selection leaves an unedited
                                    // element.
                                    m_ComponentEditorNode.getProperties().setProperty(ORIGINAL_NODE_PROPERTY,
                                                                                      singleNode);
                                }
                            }
                        }
                    }finally{
                        // endEdit runs in finally so that a failure inside the swap cannot leave
                        // the view document stuck in an edit.
                        viewDoc.endEdit();
                    }
                }
            };
        viewDoc.executeAfterEdit(task);
    }

    /**
     * Replaces oldNode with newNode at the same child index and remaps the source node to newNode.
     * oldNode must have a parent. Callers that are already inside an edit pass false, so no nested
     * edit is opened.
     */
    private static void swapNodes(OViewDocument viewDoc, Node source, ONode oldNode, ONode newNode, boolean startTransaction) {
        if (startTransaction) {
            viewDoc.beginEdit("replace nodes");
        }
        try {
            ONode parent = oldNode.getParent();
            // The index is taken before removal so that the new node lands exactly where the old
            // one was.
            int index = parent.indexOf(oldNode);
            
            parent.removeChildAt(index);
            parent.insertChildAt(newNode, index);
            // Change the actual mapping between the source node and the view doc
            viewDoc.mapSourceNodeToViewNode(source,
                                            newNode);
        } finally {
            if (startTransaction) {
                viewDoc.endEdit();
            }
        }
    }

    /**
     * Returns null when nothing is selected, when the newly selected element has no view nodes
     * yet, or when the editor's placeholder is gone from the document.
     */
    private ContextualComponentEditor getDisplayedComponentEditor() {
        if (m_CustomizableComponent == null) {
            return null;
        }
        if (m_ViewDoc.getViewNodesFromSourceNode(m_CustomizableComponent) ==
            null) {
            // New component selected but not yet displayed
            return null;
        }
        // Only return the editor if its node is still part of the document
        if (hasComponentEditor()) {
            return m_ComponentEditor;
        }
        return null;
    }

    /**
     * Returns whether the extension is currently active in the view.
     * @return true if a component editor exists and its node is in the document
     */
    private boolean hasComponentEditor() {
        // We may still be configured as the editor but the
        // editor's node is no longer part of the document
        if (m_ComponentEditorNode != null) {
            // A detached placeholder has no document. In that case the editor instance is not
            // counted as live, even if it still exists.
            ODocument doc = m_ComponentEditorNode.getDocument();
            if (doc != null) {
                return m_ComponentEditor != null;
            }
        }
        return false;
    }

    /**
     * Creates the editor lazily through the class's no-argument constructor and gives it a context
     * built from the node's source element and component data. An existing instance is reused. If
     * setContext throws InvalidContextException, the instance is dropped and null is returned.
     */
    private Component getCustomContentEditor(ONode node,
                                             ComponentEditorContextImpl.EditorCallback callback) {
        if (m_ComponentEditor == null) {
            Class activeComponentEditorClass =
                getResolver().getComponentEditor(node.getSourceNode());

            if (activeComponentEditorClass != null) {
                try {
                    m_ComponentEditor =
                            (ContextualComponentEditor)activeComponentEditorClass.newInstance();

                    // The component data is an empty list unless the node property holds a List,
                    // which is then exposed read-only to the editor context.
                    List<Object> compData = Collections.emptyList();
                    Object data =
                        node.getProperties().getProperty(Properties.COMPONENT_DATA);

                    if (data instanceof List) {
                        compData =
                                Collections.unmodifiableList((List<Object>)data);
                    }

                    ComponentEditorContextImpl editorContext =
                        new ComponentEditorContextImpl(m_Editor, callback,
                                                       (Element)node.getSourceNode(),
                                                       compData);

                    m_ComponentEditor.setContext(editorContext);
                } catch (InstantiationException e) {
                } catch (IllegalAccessException e) {
                } catch (InvalidContextException e) {
                    m_ComponentEditor = null;
                }
            }
        }
        if (m_ComponentEditor == null) {
            return null;
        }
        return m_ComponentEditor.getComponentEditor();
    }

    /**
     * The editor is released, and the secondary selection cleared, only if an instance exists. The
     * node is forgotten only on request, and each call in this class passes true.
     */
    private void releaseComponentEditor(boolean resetEditorNode) {
        if (resetEditorNode) {
            m_ComponentEditorNode = null;
        }
        if (m_ComponentEditor != null) {
            m_ComponentEditor.releaseEditor();
            clearSecondarySelection();
        }
        m_ComponentEditor = null;
    }

    /**
     * Closing works by clearing the model selection; the resulting selection-cleared event then
     * passes through handleSyncViewDocument, which releases the editor.
     */
    private void closeEditor() {
        XmlDomUtils.clearSelection(getModel());
    }

    /**
     * Asks the design time engine to re-render the component and returns whatever renderComponent
     * reports. Data captured from the servlet request is applied to the placeholder node and
     * passed to the editor context. This happens on the event dispatch thread, and only if the
     * same element, node and editor are still current.
     */
    private boolean requestNewComponentData(final Node componentNode,
                                            final ONode componentEditorNode,
                                            final ComponentEditorContextImpl componentEditorContext,
                                            final ContextualComponentEditor componentEditor) {
        DesignTimeEngine dte = DesignTimeEngine.getInstance();
        dte.getDesignTimeDocumentContext(m_ViewDoc, true);

        // A one-element array lets the anonymous renderer store the request's result for
        // doneRender, which runs later.
        final Object[] componentDataMaps = new Object[1];

        DesignTimeEngine.ViewRenderer viewRenderer =
            new DesignTimeEngine.ViewRenderer() {
                public void doneRequest(HttpServletRequest servletRequest,
                                        HttpServletResponse servletResponse) {
                    Map<String, List<Object>> componentData =
                        ComponentDataSupport.getComponentData(servletRequest);
                    
                    // A missing map becomes an empty one, so doneRender always finds a map to
                    // apply.
                    if (componentData == null) {
                        componentData = Collections.emptyMap();
                    }
                    componentDataMaps[0] = componentData;
                }

                public void doneRender(DesignTimeEngine.ViewRenderer.Status completionStatus) {
                    if (completionStatus == DesignTimeEngine.ViewRenderer.Status.RENDERED) {
                        // Rendering may finish on another thread, so the call re-posts itself onto
                        // the Swing thread before touching any view state.
                        if (!SwingUtilities.isEventDispatchThread()) {
                            // If we are not on the UI thread, queue up the
                            // event and handle it in the UI thread
                            SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        doneRender(completionStatus);
                                    }
                            });
                            return;
                        }
                        // The captured arguments are compared by identity with the current fields.
                        // Any mismatch, or a released view document, means the result belongs to
                        // an outdated selection and is dropped.
                        if (m_ViewDoc == null ||
                            (m_CustomizableComponent != componentNode ||
                             m_ComponentEditorNode != componentEditorNode ||
                             m_ComponentEditor != componentEditor)) {
                            // Document have been released or component have been (re)selected
                            // Discard result
                            return;
                        }

                        Map<String, List<Object>> componentDataMap =
                            (Map)componentDataMaps[0];
                        // Reconfigure original node
                        ComponentDataSupport.setComponentDataInView(m_ComponentEditorNode,
                                                                    componentDataMap);
                        // Get COMPONENT_DATA from original node in the view
                        List<Object> propData =
                            (List)componentEditorNode.getProperties().getProperty(Properties.COMPONENT_DATA);
                        // The editor always receives a list, empty when the node holds no
                        // component data.
                        if (propData == null) {
                            propData = Collections.emptyList();
                        }
                        newComponentDataReady(propData, componentEditorContext,
                                              componentEditor);
                    }
                }
            };

        return dte.renderComponent(m_ViewDoc, componentNode, viewRenderer);
    }

    /**
     * Hands the refreshed data to the editor's context, which passes it on to the given editor.
     */
    private void newComponentDataReady(List<Object> propData,
                                       ComponentEditorContextImpl componentEditorContext,
                                       ContextualComponentEditor componentEditor) {
        componentEditorContext.componentDataChanged(propData,
                                                    componentEditor);
    }

    /**
     * Delegates everything to the wrapped factory except form controls for the current placeholder
     * node, which are built around the custom editor component.
     */
    private class EmbeddedObjectsComponentFactory
            implements ComponentFactory<JComponent> {
        private final ComponentFactory<? extends JComponent> base;

        EmbeddedObjectsComponentFactory(ComponentFactory<? extends JComponent> base) {
            this.base = base;
        }

        public void init(DisplayManager dm) {
            base.init(dm);
        }

        public String getMedia() {
            return base.getMedia();
        }

        public ComponentHandle<? extends JComponent> createPane(Scroll xScroll,
                                                                Scroll yScroll) {
            return base.createPane(xScroll, yScroll);
        }

        public boolean isFormControl(ONode node) {
            // The placeholder counts as a form control, which is what makes the view host a Swing
            // component in its place.
            return base.isFormControl(node) || isEmbeddedContentEditor(node);
        }

        /**
         * A new form control and callback are created on each call. The callback routes size
         * updates to this form control and routes close and data requests back to the extension.
         */
        public FormControl<? extends JComponent> createFormControl(ONode node) {
            if (isEmbeddedContentEditor(node)) {
                // should be a new one each time
                ComponentEditorFormControl formControl =
                    new ComponentEditorFormControl();
                Callback callback =
                    new Callback(formControl.getCallback());

                JComponent component =
                    getEmbeddedContentEditor(m_ComponentEditorNode, callback);

                // m_ComponentEditor was set or reused by getEmbeddedContentEditor just above, so
                // the form control receives the same editor that supplied the component.
                formControl.init(EmbeddedObjectsSupportExtension.this.m_ComponentEditorNode,
                                 component,
                                 EmbeddedObjectsSupportExtension.this.m_ComponentEditor);
                return formControl;
            }
            return base.createFormControl(node);
        }

        private boolean isEmbeddedContentEditor(ONode node) {
            // Identity with the current placeholder is the only test, so a detached earlier
            // placeholder no longer matches.
            return node == m_ComponentEditorNode;
        }

        /**
         * When no editor component is available, a label naming the element is shown instead.
         * Either way, the component is wrapped in a transparent, borderless scroll pane with the
         * default cursor and context menu handling.
         */
        private JComponent getEmbeddedContentEditor(ONode node,
                                                    ComponentEditorContextImpl.EditorCallback callback) {
            Component editorComponent =
                getCustomContentEditor(node, callback);
            if (editorComponent == null) {
                editorComponent =
                        new JLabel("Component Editor missing for " + node.getSourceNode().getNodeName());
            }
            // Ensure there is no missing context menu when not showing the component editor
            editorComponent.addMouseListener(new PopupInvoker());

            JScrollPane scrollPane = new JScrollPane(editorComponent);
            // Both the viewport and the pane are made non-opaque so the page content behind them
            // shows through.
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setOpaque(false);
            scrollPane.setBorder(null);

            JComponent comp = scrollPane;

            // Ensure there is no missing context menu when not showing the component editor
            comp.addMouseListener(new PopupInvoker());
            // Make sure we don't get a move cursor over the component editor
            comp.setCursor(Cursor.getDefaultCursor());
            return comp;
        }

        /**
         * Simple Context Menu invoker for the Component Editor
         * and its scroll pane
         */
        private class PopupInvoker extends MouseAdapter {
            /**
             * The popup trigger is tested on press and on release, because platforms differ in
             * which of the two reports it.
             */
            @Override
            public void mousePressed(MouseEvent e) {
                checkPopupTrigger(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                checkPopupTrigger(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
            }

            /**
             * Consuming the event marks it as handled, so another listener seeing the same event
             * does not open a second menu.
             */
            private void checkPopupTrigger(MouseEvent e) {
                if (e.isPopupTrigger() && !e.isConsumed()) {
                    e.consume();
                    JDevXmlContext.showContextMenu(m_Editor, e);
                }
            }
        }
    }

    /**
     * Joins one form control's callback with the extension. Closing and data requests use the
     * extension's fields as they are at the time of the call.
     */
    private class Callback extends ComponentEditorContextImpl.EditorCallback {
        private ComponentEditorContextImpl.EditorCallback formControlCallback;

        private Callback(ComponentEditorContextImpl.EditorCallback formControlCallback) {
            this.formControlCallback = formControlCallback;
        }

        @Override
        public void closeEditor() {
            EmbeddedObjectsSupportExtension.this.closeEditor();
        }

        @Override
        public void updateEditorSize(Dimension size) {
            formControlCallback.updateEditorSize(size);
        }

        @Override
        public boolean requestNewComponentData(ComponentEditorContextImpl context) {
            // The current element, placeholder and editor are passed along, so doneRender can
            // later detect that any of them has changed.
            return EmbeddedObjectsSupportExtension.this.requestNewComponentData(m_CustomizableComponent,
                                                                                m_ComponentEditorNode,
                                                                                context,
                                                                                m_ComponentEditor);
        }
    };


    /**
     * This field is null outside the init/release window, which is what doneRender tests to
     * discard late results.
     */
    private DomProxyViewDocument m_ViewDoc;
    private PositionPainterProvider m_PainterProvider;
    private EmbeddedObjectsComponentFactory m_ComponentFactory;

    /**
     * handleModelChanged checks this field for null; the other helpers assume it is set.
     */
    private XmlGuiEditor m_Editor;
    /**
     * Entity that has been previously selected
     * A value of null signifies nothing selected or multiple components selected
     */
    private Element m_CustomizableComponent;
    /**
     * Keeps the value of the change count when a new customizable component
     * was selected.
     * Used to detect if the selection changed away from a component that was not
     * edited.
     */
    private int m_CustomizableComponentInitialChangeCount = -1;

    /**
     * The view node hosting the custom content editor that is injected into
     * the view when a single component that supports custom editing is
     * selected and the layout has finished
     */
    private OElement m_ComponentEditorNode;
    /**
     * The editor created by getCustomContentEditor, paired with m_ComponentEditorNode. It is
     * nulled by releaseComponentEditor or when setContext fails.
     */
    private ContextualComponentEditor m_ComponentEditor;

    /**
     * Name of the node property that holds the original view
     * node replaced by the editor node.
     */
    private static final String ORIGINAL_NODE_PROPERTY = "original-node";

    /**
     * Routes view-document sync requests to handleSyncViewDocument and reports a fixed rank of
     * 1000.
     */
    private ViewDocumentSyncTask m_ViewDocumentSyncTask =
        new ViewDocumentSyncTask() {
            public boolean syncViewDocument(XmlModelEvent event,
                                            DomProxyViewDocument viewDocument) {
                return handleSyncViewDocument(event, viewDocument);
            }

            @Override
            public float getSuitibilityRank() {
                return 1000;
            }
        };


    /**
     * Listener that sync component editors with model changes
     */
    private XmlModelAdapter m_XmlViewListener = new XmlModelAdapter() {
            // Every model event is forwarded; handleModelChanged filters for selection events
            // itself.
            public void modelChanged(XmlModelEvent event) {
                handleModelChanged(event);
            }
        };

    /**
     * View document listener for load and edit events
     */
    private DocumentAdapter m_ViewDocumentListener =
        new DocumentAdapter() {            
            // Only the start of a load matters to handleLoadPerformed.
            public void loadPerformed(LoadEvent evt) {
                handleLoadPerformed(evt);
            }

            @Override
            public void editPerformed(EditEvent editEvent) {
                handleEditPerformed(editEvent);
            }
        };

    /**
     * Only layoutFinished does real work; the start hook is empty.
     */
    private LayoutListener m_LayoutListener =
        new LayoutListener() {
            public void layoutFinished(boolean interrupted) {
                handleLayoutFinished(interrupted);
            }

            public void layoutStarted() {
                handleLayoutStarted();
            }
        };
}
