/*
 * Builds component snapshot images from an editor's document by walking the nodes that pass the
 * given filter and asking SnapshotXmlGuiUtils for an image of each. The view's read lock is held
 * for the whole walk and released in a finally block. Without allNodes, only the first accepted
 * node is imaged.
 */
package oracle.jdevimpl.webapp.thumbnail;

import java.awt.Image;
import java.util.LinkedList;
import java.util.List;

import oracle.bali.xml.dom.traversal.NodeFilterTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.jdeveloper.layout.designer.util.SnapshotXmlGuiUtils;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;

class ComponentSnapshotProducer implements ImageProducer {

  private NodeFilter nodeFilter;
  private boolean allNodes;

  ComponentSnapshotProducer(NodeFilter nodeFilter, boolean allNodes) {
    this.nodeFilter = nodeFilter;
    this.allNodes = allNodes;
  }

  @Override
  public List<Image> createImages(XmlGuiEditor pageEditor) {

    List<Image> images = new LinkedList<Image>();

    pageEditor.getView().acquireReadLock();
    try {
      TreeTraversal traversal = new NodeFilterTreeTraversal(-1, 
                                                            nodeFilter);

      Node nextNode = traversal.getNextNode(pageEditor.getView().getDocument());
      while (nextNode != null) {
        Image img = SnapshotXmlGuiUtils.createComponentSnapshot(pageEditor, nextNode);

        // With allNodes, a null snapshot is still added, so the list keeps one entry per visited
        // node. Without it, a null snapshot leaves the list empty.
        if (img != null) {
          images.add(img);
        } else if (allNodes) {
          images.add(img);
        }

        if (allNodes) {
          nextNode = traversal.getNextNode(nextNode);
        } else {
          nextNode = null;
        }
      }

    } finally {
      pageEditor.getView().releaseReadLock();
    }

    return images;
  }

}
