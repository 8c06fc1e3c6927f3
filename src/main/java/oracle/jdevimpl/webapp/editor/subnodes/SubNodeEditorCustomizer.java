/*
 * Chooses the view node that the layout editor shows as its root for the current sub node. Returns
 * null when there is no sub node or it has no view nodes.
 */
package oracle.jdevimpl.webapp.editor.subnodes;

import java.util.HashMap;
import java.util.List;

import oracle.jdevimpl.webapp.editor.EditorCustomizer;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.Node;

/**
 * Editor Customizer to get the root panel for the editor.
 */
public class SubNodeEditorCustomizer extends EditorCustomizer
{
  public ONode getLayoutRoot(LayoutXmlView layoutView, OViewDocument viewDocument)
  {
    ONode nodeToShow = null;

    SubNodeInfo sInfo = layoutView.getSubNodeInfo();
    if ( sInfo != null && sInfo.getSubNode() != null ) 
    {
      Node node = sInfo.getSubNode();

      // The lookup yields either a single ONode or a List of them; null means the sub node has no
      // view representation.
      Object obj  = viewDocument.getViewNodesFromSourceNode(node);
      if ( obj != null )
      {
        if ( obj instanceof ONode )
        {
          nodeToShow = (ONode)obj;
        }   
        else // obj instanceof List
        {
            // When several view nodes exist, a container-edit node recorded in the document
            // properties wins, but only if it is still attached and belongs to this document.
            // Otherwise the first list entry is used; for example, list [A, B] with a detached
            // mapped node C gives A.
            HashMap<Node, ONode> containerEditMaps = 
                (HashMap)viewDocument.getProperties().getProperty("ora_jdev_af_container_edit_onode");
            
            //  if the containerEditMaps hashmap contains the node
            //  then a container edit view node exists for it
            if (containerEditMaps != null && containerEditMaps.containsKey(node))
            {
                ONode cnode = containerEditMaps.get(node);

                if ( cnode.getParent() != null && 
                     cnode.getDocument()!= null    &&
                     cnode.getDocument() == viewDocument)
                {
                    nodeToShow = (ONode)cnode;
                }
            }
            if (nodeToShow == null)
            {
                nodeToShow = (ONode) ((List) obj).get(0);
            }
        }
      }
    }

    return nodeToShow;
  }
}
