/*
 * After each layout pass, copies an explicit inline CSS width from each displayed facet's first
 * element child onto the facet node itself, so the facet keeps up with its content's width. The
 * LayoutListener added in initExtension starts the scan. The scan reads the facet map from the
 * view document's "ora_jdev_faces_facets" property under the view's read lock and collects each
 * width that differs as a Change. The writes are then deferred through executeAfterEdit into one
 * "setWidth" edit. initExtension must run before any layout, since the scan uses the stored
 * editor.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.view;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.view.layout.LayoutListener;

import org.w3c.dom.Node;

/**
 * This editor extension implementation synchronizes facet width CSS style property with its content's width.
 */
public class FacetEditorExtension implements EditorExtension {
  private Editor _mEditor;
  
  private LayoutListener layoutListener = new LayoutListener() {
    public void layoutFinished(boolean interrupted) {
      _processFacets();
    }

    public void layoutStarted() {
    }
  };
  
  public void initExtension(Editor editor) {
    editor.getViewManager().getLayout().addLayoutListener(layoutListener);
    _mEditor = editor;
  }

  public void releaseExtension(Editor editor) {
    // The listener is removed before the editor is cleared, so a later layout cannot run the scan
    // with a null editor.
    editor.getViewManager().getLayout().removeLayoutListener(layoutListener);
    _mEditor = null;
  }
  
  private void _processFacets() {
    OViewDocument viewDoc = _mEditor.getViewDocument();
    LayoutXmlView view = viewDoc.getContext().getXmlView();
    HashMap<Node,ONode> facetsMap =  (HashMap<Node,ONode>)viewDoc.getProperties().getProperty("ora_jdev_faces_facets");
    // With no facet map, or an empty one, there is nothing to synchronize, and no lock is taken.
    if (facetsMap==null || facetsMap.isEmpty()) {
      return;
    }
    List<Change> changes = new LinkedList<Change>();
    ViewManager viewManager = _mEditor.getViewManager();
    view.acquireReadLock();
    try {
      Iterator<Node> iter = facetsMap.keySet().iterator();
      while(iter.hasNext()) {
        Node fNode = iter.next();
        // Facets whose source node is not currently displayed are skipped, so no width is read
        // from them or written to them.
        if (viewManager.isSourceNodeDisplayed(fNode)) {
          ONode fONode = (ONode)facetsMap.get(fNode);
          ONode child = null;
          Iterator<ONode> chIter = fONode.getChildren();
          while(chIter.hasNext()) {
            ONode ch = chIter.next();
            // first element child
            if (ch.getOContentType() == 1) {
              child = ch;
              break;
            }
          }
          if (child!=null) {
            String wvalue = ModelUtil.getNodeInlineCSSProperty(child, "width");
            // Missing, empty or "auto" child widths are never copied. For example, a child width
            // of "200px" on a facet with "150px", or with no width, yields a change; a facet
            // already at "200px" yields none.
            if (wvalue!=null && wvalue.length()>0 && !"auto".equals(wvalue)) {
              String wv = ModelUtil.getNodeInlineCSSProperty(fONode, "width");
              boolean setWidth = true;
              if (wv!=null && wv.length()>0) {
                if (wv.equals(wvalue)) {
                  setWidth = false;
                }
              }
              if (setWidth) {
                Change change = new Change();
                change.node = fONode;
                change.width = wvalue;
                changes.add(change);
              }
            }
          }
        }
      }
      // Changes are only collected while the read lock is held; the writes happen later in a
      // separate edit.
      _updateViewDoc(changes, viewDoc);
    } finally {
      view.releaseReadLock();
    }
  }
  
  /**
   * One pending write: the facet model node and the width string taken from its child.
   */
  private static class Change {
    ONode node;
    String width;
  }

  /**
   * Returns at once when nothing differs. Otherwise each change sets the width and also
   * box-sizing: border-box, so the facet's padding and border fall within the copied width.
   */
  private void _updateViewDoc(final List<Change> changes, final OViewDocument viewDoc) {
    if (changes.isEmpty()) {
      return;
    }
    Runnable task = new Runnable() {
      public void run() {
        viewDoc.beginEdit("setWidth");
        try {
          for (Change change : changes) {
            ModelUtil.setNodeInlineCSSProperty(change.node, "width", change.width);
            ModelUtil.setNodeInlineCSSProperty(change.node, "style", "box-sizing", "border-box", true);
          }
        } finally {
          viewDoc.endEdit();
        }
      }
    };
    viewDoc.executeAfterEdit(task);
  }
}
