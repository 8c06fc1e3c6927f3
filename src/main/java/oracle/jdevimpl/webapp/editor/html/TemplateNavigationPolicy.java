/*
 * A position policy that is registered with the editor's position manager in initExtension and
 * removed in releaseExtension. When a position is reached directly, lands after its target, and
 * that target is a comment node with a parent, the policy returns a position inside that parent
 * instead. In every other case it returns null.
 */
package oracle.jdevimpl.webapp.editor.html;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.view.IllegalPositionException;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;

import org.w3c.dom.Node;

public class TemplateNavigationPolicy extends PositionNavigationPolicy implements EditorExtension {

    public TemplateNavigationPolicy() {
        super();
    }

    public void initExtension(Editor editor) {
        editor.getViewManager().getPositionManager().addPolicy(this);
        _mEditor = editor;
    }
  
    public void releaseExtension(Editor editor) {
        editor.getViewManager().getPositionManager().removePolicy(this);
        _mEditor = null;
    }

    public float getPriority() {
        return super.getPriority();
    }
  
    public PositionInfo getPrefferablePosition(PositionInfo prevPosition, PositionInfo newPosition,
                                             Action action) throws IllegalPositionException {
    
        // A null new position gives null before the action is looked at.
        if (newPosition == null)
            return null;
    
        // Only the DIRECTLY action is handled; every other action falls through to the final null.
        switch (action) {
            case DIRECTLY:
                if (newPosition != null) {
                    // Only view positions that come after their node qualify; positions before it
                    // get null.
                    if (newPosition.getViewPosition().isAfter()) {
                        Node erNode = newPosition.getDomPosition().getTargetNode();
                        if ((erNode.getNodeType() == Node.COMMENT_NODE) && (erNode.getParentNode() != null)) {
                            // The replacement position is inside the comment's parent, and the
                            // editor's position manager turns it into a PositionInfo.
                            DomPosition afterScript = DomPositionFactory.inside(erNode.getParentNode());
                            return getPositionManager().createDocumentPositionInfo(afterScript);
                        }
                    }
                    return null;
                }
                else 
                    return null;
        }
        return null; 
    }

    private PositionManager getPositionManager() {
        return _mEditor.getViewManager().getPositionManager();
    }
  
    /**
     * Null before initExtension and after releaseExtension, so getPositionManager works only while
     * the policy is installed.
     */
    private Editor _mEditor;
}
