/*
 * Lets the visual editor outline and select elements that call tag files. initExtension registers
 * an inner provider with the editor's position-handle factory. The factory's lookups pass through
 * that provider back to this class, which returns a handle only for nodes whose namespace starts
 * with the tag-directory prefix. Each handle draws the shapes that the view manager reports for
 * its node.
 */
package oracle.jdevimpl.webapp.jsp.tag;

import java.awt.Shape;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.PositionHandleFactory;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.view.plugin.GeneralPathPositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;

import org.w3c.dom.Node;

    /**
     * Visual editor extension that provides position handles for tag file tags.
     *
     */
public class TagFileJspVisualEditorExtension implements EditorExtension
{

    private TagFileShapesProvider m_Provider;

    public TagFileJspVisualEditorExtension() {
    }

    public void initExtension(Editor editor) {
        m_Provider = new TagFileShapesProvider();
        editor.getViewManager().getPositionHandleFactory().addProvider(m_Provider);
    }

    public void releaseExtension(Editor editor) {
        m_Provider = null;
    }

    /**
     * Only positions inside a node match, so a position before or after a tag-file element yields
     * null.
     */
    protected PositionHandle getPositionHandle(ViewManager viewManager, DomPosition position) {
        if (position.isInside() && isTagNode(position.getTargetNode())) {
            return new TagFileHandle(viewManager, position.getTargetNode());
        }
        return null;
    }

    /**
     * Node form of the lookup: it uses the same namespace test but has no position check.
     */
    protected PositionHandle getPositionHandle(ViewManager viewManager, Node node) {
        if (isTagNode(node)) {
            return new TagFileHandle(viewManager, node);
        }
        return null;
    }

    /**
     * Null-safe, since a node without a namespace is not a match; for example, a namespace of
     * urn:jsptagdir:/WEB-INF/tags matches, while one starting with http does not.
     */
    private boolean isTagNode(Node node) {
        String sourceNamespace = node.getNamespaceURI();
        if (sourceNamespace != null && sourceNamespace.startsWith("urn:jsptagdir:")) {
            return true;
        }

        return false;
    }

    /**
     * Provider of the shapes to outline and select
     * tag file tags in the view.
     */
    private class TagFileShapesProvider extends PositionHandleFactory.Provider
    {
        /** 
         * @see oracle.jdevimpl.webapp.editor.PositionHandleFactory.Provider#getPositionHandle(ViewManager, oracle.bali.xml.dom.position.DomPosition)
         */
        public PositionHandle getPositionHandle(ViewManager viewManager, DomPosition position) {
            // Hands the call to the outer instance so that the matching rules for both lookup
            // forms stay in one place.
            return TagFileJspVisualEditorExtension.this.getPositionHandle(viewManager, position);
        }

        /** 
         * @see oracle.jdevimpl.webapp.editor.PositionHandleFactory.Provider#getPositionHandle(ViewManager, org.w3c.dom.Node)
         */
        public PositionHandle getPositionHandle(ViewManager viewManager, Node node) {
            return TagFileJspVisualEditorExtension.this.getPositionHandle(viewManager, node);
        }
    }

    /**
     * Handle whose outline follows the view shapes of one fixed node, which it keeps from
     * construction.
     */
    private static class TagFileHandle extends GeneralPathPositionHandle {

        private final Node m_TagNode;

        TagFileHandle(ViewManager viewManager, Node tagNode) {
            super(viewManager);
            m_TagNode = tagNode;
        }

        /** 
         * @see oracle.jdevimpl.webapp.view.plugin.GeneralPathPositionHandle#calculateShapes()
         */
        protected Shape[] calculateShapes() {
            // Asks the view manager every time it is called and caches nothing here, so the shapes
            // match whatever layout the node has at that moment.
            return getViewManager().getSourceNodeViewShapes(m_TagNode);
        }
    }
}
