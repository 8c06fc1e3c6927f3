/*
 * Supplies one 'Hide' toggle action for contextual menus in the web page layout editor, plus
 * static helpers that set or clear a design-time show/hide attribute on DOM nodes.
 * getContextualActions offers the shared IdeAction only for nodes that the WebAppMetadataResolver
 * allows to be hidden. The action's controller copies the layout view's selection under a read
 * lock and lets the first allowed node decide whether the whole selection is hidden or unhidden.
 * It then registers a ShowHideUndoRedoCommand for the change. Hiding writes the value "false"
 * through LayoutXmlView.setDesignTimeAttrs, and unhiding resets that attribute.
 */
package oracle.jdevimpl.webapp.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.jdev.selection.XmlSelectionElement;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.util.ContextualActionProvider;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.Command;
import oracle.ide.controller.CommandProcessor;
import oracle.ide.controller.Controller;
import oracle.ide.controller.IdeAction;
import oracle.ide.model.Element;
import oracle.jdeveloper.model.JspSourceNode;
import oracle.jdevimpl.webapp.common.action.EditorKeys;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.html.HtmlSourceNode;

import org.w3c.dom.Node;

/**
 * Provides the 'Hide' action for the contextual menu
 */
public class ShowHideContextualActionProvider
        implements ContextualActionProvider {
    /**
     * Returns the single shared provider; the constructor is private, so this is the only way to
     * obtain an instance.
     */
    public static final ContextualActionProvider getContextualActionProvider() {
        return _MyInstance;
    }

    /**
     * @see ContextualActionProvider#getContextualActions(oracle.bali.xml.model.XmlContext,
     *      oracle.bali.xml.metadata.XmlKey, org.w3c.dom.Node)
     */
    public List getContextualActions(XmlContext context, XmlKey key, Node node) {
        // The source model's resolver is cast to WebAppMetadataResolver, so a context whose
        // resolver is of another type fails here with ClassCastException.
        WebAppMetadataResolver res =
                (WebAppMetadataResolver)context.getSourceModel().getXmlMetadataResolver();

        if (res.isShowHideAllowed(node, key)) {
            // The same IdeAction object is returned on every call, so this property is rewritten
            // on the shared action each time a menu is built.
            _HIDE_IDE_ACTION.putValueDirectly("show-in-pi", Boolean.FALSE);
            return Collections.singletonList(_HIDE_IDE_ACTION);

        }
        // Nodes the resolver does not allow to be hidden get no contextual actions at all.
        return Collections.EMPTY_LIST;
    }

    /**
     * Hides every allowed node of the view's current selection; the selection is copied under the
     * read lock, and the lock is released before any attribute is written.
     */
    public static final void hideSelectedComponents(LayoutXmlView layoutView) {
        Node nodes[] = null;

        layoutView.acquireReadLock();
        try {
            nodes = layoutView.getSelection().getSelectedNodesArray();
        } finally {
            layoutView.releaseReadLock();
        }
        WebAppMetadataResolver res =
                (WebAppMetadataResolver)layoutView.getXmlMetadataResolver();

        _hideComponents(layoutView, nodes, res);
    }

    public static final void unhideComponents(LayoutXmlView layoutView) {
        // resetAllDesignTimeAttrs takes no node list, so this is not limited to the current
        // selection.
        layoutView.resetAllDesignTimeAttrs();
    }

    /**
     * Builds one map from each allowed node to a single-entry map {show/hide attribute name ->
     * "false"} and passes it to the view in one setDesignTimeAttrs call. For example, a selected
     * table and label that both allow hiding give two entries, and a disallowed node is skipped.
     * The array must be non-null.
     */
    static final void _hideComponents(LayoutXmlView lview, Node[] nodes,
                                      WebAppMetadataResolver res) {
        Map attr = null;
        XmlKey key = null;
        Node node = null;

        Map<Node, Map<String, String>> node2attr =
            new HashMap<Node, Map<String, String>>();

        for (Node current : nodes) {
            node = current;
            // A fresh inner map is created for each node, so no two entries share the same map.
            attr = new HashMap<String, String>();
            key = res.getNodeXmlKey(node);
            if (res.isShowHideAllowed(node, key)) {
                attr.put(res.getShowHideAttributeName(node, key), "false");
                node2attr.put(node, attr);
            }
        }
        // When no node qualified, the view is not called at all.
        if (!node2attr.isEmpty()) {
            lview.setDesignTimeAttrs(node2attr);
        }
    }

    ;

    /**
     * Stores null as the attribute value for each allowed node, passing a null XmlKey to the
     * resolver instead of looking up each node's key; a null or empty array returns at once.
     */
    static final void _showComponents(LayoutXmlView lview, Node[] nodes,
                                      WebAppMetadataResolver res) {

        if (nodes == null || nodes.length == 0)
            return;
        Map attr = null;
        Map<Node, Map<String, String>> node2attr =
            new HashMap<Node, Map<String, String>>();

        for (Node node : nodes) {
            if (res.isShowHideAllowed(node, null)) {
                attr = new HashMap<String, String>();
                attr.put(res.getShowHideAttributeName(node, null), null);
                node2attr.put(node, attr);
            }
        }
        if (!node2attr.isEmpty()) {
            lview.setDesignTimeAttrs(node2attr);
        }
    }

    ;

    /**
     * Unlike the batch helpers, resets the attribute one node at a time through
     * resetDesignTimeAttr, using each node's own XmlKey; a null or empty array returns at once.
     */
    static final void _unhideComponents(LayoutXmlView layoutView,
                                        Node[] nodes,
                                        WebAppMetadataResolver res) {

        if (nodes == null || nodes.length <= 0)
            return;

        for (Node node : nodes) {
            XmlKey key = res.getNodeXmlKey(node);
            if (res.isShowHideAllowed(node, key)) {
                String attrName = res.getShowHideAttributeName(node, key);
                layoutView.resetDesignTimeAttr(node, attrName);
            }
        }

    }

    /**
     * Wraps the nodes in a ShowHideUndoRedoCommand with the hide command id and runs it through
     * the CommandProcessor, so the change enters the undo history. The change has already been
     * applied, and that command's first doit does nothing.
     */
    private static void registerUndoRedoCommand(Context context, Node[] nodes) {
        Command command =
            new ShowHideUndoRedoCommand(DYNAMICUI_HIDE_CMD_ID, VisualArb.getString(25));

        command.setContext(context);
        command.setData(nodes);
        try {
            // Any exception from invoke is swallowed, so the menu handler still returns true.
            CommandProcessor.getInstance().invoke(command);
        } catch (Exception e) {
            // do not throw an exception here
        }
    }

    private ShowHideContextualActionProvider() {
    }

    private static final ContextualActionProvider _MyInstance =
        new ShowHideContextualActionProvider();

    /**
     * Controller attached to the shared hide action: handleEvent performs the toggle, and update
     * sets the menu item's enabled and checked state.
     */
    private static class ShowHideIdeController implements Controller {
        public boolean handleEvent(IdeAction action, Context context) {

            Element element = context.getElement();
            // Only contexts whose element wraps an XmlSelectionElement are handled; anything else
            // returns false.
            if (element == null || element.getData() == null)
                return false;
            if (!(element.getData() instanceof XmlSelectionElement))
                return false;

            JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(context);
            if (xmlContext == null || xmlContext.getActiveView() == null)
                return false;

            // The layout view is fetched by the WEBAPP_LAYOUT_EDITOR id whatever the active view
            // is, and the cast assumes that view is a LayoutXmlView.
            LayoutXmlView lview =
                (LayoutXmlView)xmlContext.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
            WebAppMetadataResolver res =
                (WebAppMetadataResolver)xmlContext.getSourceModel().getXmlMetadataResolver();

            Node nodes[] = null;

            try {
                lview.acquireReadLock();
                nodes = lview.getSelection().getSelectedNodesArray();

            } finally {
                lview.releaseReadLock();
            }
            // An empty selection is still reported as handled.
            if (nodes == null || nodes.length <= 0)
                return true;
            // The first allowed node decides the change, which is applied once to the whole
            // selection, and a single undo command is registered.
            for (Node node : nodes) {
                XmlKey key = res.getNodeXmlKey(node);
                String showHideAttrName =
                    res.getShowHideAttributeName(node, key);
                String attr =
                    lview.getDesignTimeAttrValue(node, showHideAttrName);
                if (res.isShowHideAllowed(node, key)) {
                    try {
                        lview.acquireReadLock();
                        boolean statusChanged = false;
                        // Example: if the first allowed node's attribute is "false", the whole
                        // selection is unhidden, including nodes that were visible. Otherwise the
                        // selection is hidden only when the action's state is true. If neither
                        // holds, nothing changes and no undo command is registered.
                        if (attr != null && attr.equals("false")) {
                            ShowHideContextualActionProvider._unhideComponents(lview,
                                                                               nodes,
                                                                               res);
                            statusChanged = true;
                        } else if (action.getState()) {
                            ShowHideContextualActionProvider._hideComponents(lview,
                                                                             nodes,
                                                                             res);
                            statusChanged = true;
                        }
                        if (statusChanged) {
                            registerUndoRedoCommand(context, nodes);
                        }
                    } finally {
                        lview.releaseReadLock();
                    }
                    break;
                }
            }
            return true;
        }

        /**
         * Enables the action only for an XmlSelectionElement on a JSP or HTML source node, and
         * checks it when a selected allowed node, or any of its ancestors, has the value "false".
         */
        public boolean update(IdeAction action, Context context) {
            // enable/disable the show/hide menu
            // based on whether the selected node is part of the webapp (jsp or html)

            boolean enable = true;
            Element element = context.getElement();
            if (element == null || element.getData() == null ||
                !(element.getData() instanceof XmlSelectionElement) ||
                (!(context.getNode() instanceof JspSourceNode) &&
                 !(context.getNode() instanceof HtmlSourceNode))) {
                enable = false;
            }
            if (enable) {
                JDevXmlContext xmlContext =
                    JDevXmlContext.getXmlContext(context);
                // Returns false without calling setEnabled, which leaves the action's enabled flag
                // unchanged.
                if (xmlContext == null || xmlContext.getActiveView() == null)
                    return false;

                LayoutXmlView lview =
                    (LayoutXmlView)xmlContext.getView(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
                WebAppMetadataResolver res =
                    (WebAppMetadataResolver)xmlContext.getSourceModel().getXmlMetadataResolver();

                Node nodes[] = null;
                try {
                    lview.acquireReadLock();
                    nodes = lview.getSelection().getSelectedNodesArray();

                    if (nodes != null && nodes.length > 0) {
                        for (Node node : nodes) {
                            XmlKey key = res.getNodeXmlKey(node);
                            String showHideAttrName =
                                res.getShowHideAttributeName(node, key);
                            String attr =
                                lview.getDesignTimeAttrValue(node, showHideAttrName);
                            if (res.isShowHideAllowed(node, key)) {
                                // Each allowed node overwrites the state, so with several nodes
                                // selected the last allowed one decides. For example, a hidden
                                // node followed by a visible node with no hidden ancestor leaves
                                // the action unchecked.
                                if (attr != null &&
                                    "false".equals(attr))
                                    action.setState(true);
                                else
                                    action.setState(false);
                                // check if parents are hidden
                                Node pNode = node.getParentNode();
                                // Walks up to the root and stops at the first ancestor with
                                // "false", so a child of a hidden container shows as hidden even
                                // without its own attribute.
                                while (pNode != null) {
                                    XmlKey pKey =
                                        res.getNodeXmlKey(pNode);
                                    String pAttr =
                                        lview.getDesignTimeAttrValue(pNode,
                                                                     res.getShowHideAttributeName(pNode,
                                                                                                  pKey));
                                    if (pAttr != null && "false".equals(pAttr)) {
                                        action.setState(true);
                                        break;
                                    }
                                    pNode = pNode.getParentNode();
                                }

                            }
                        }

                    }

                } finally {
                    lview.releaseReadLock();
                }
            }
            // This line is also reached when enable is false, so the action is disabled in that
            // case.
            action.setEnabled(enable);
            return true;
        }
    }


    ////////////////////////////// MEMBERS ////////////////////////////////

    public static final int DYNAMICUI_HIDE_CMD_ID =
        Ide.findOrCreateCmdID("ve.dynamicui.hide");

    /**
     * One action instance shared by every menu that getContextualActions builds, so state set on
     * it by the controller is seen in all of them.
     */
    private static final IdeAction _HIDE_IDE_ACTION =
        EditorKeys.getAction(DYNAMICUI_HIDE_CMD_ID, VisualArb.getString(25),
                             VisualArb.getInteger(26),
                             VisualArb.getInstance(), -1, null, false,
                             "Check", null);

    static {
        // Static initialisers run in textual order, so this block must stay below the
        // _HIDE_IDE_ACTION declaration, which must itself stay below DYNAMICUI_HIDE_CMD_ID.
        ShowHideContextualActionProvider._HIDE_IDE_ACTION.setMenuWeight(9.0f);
        Controller controller = new ShowHideIdeController();
        _HIDE_IDE_ACTION.addController(controller);
    }
}
