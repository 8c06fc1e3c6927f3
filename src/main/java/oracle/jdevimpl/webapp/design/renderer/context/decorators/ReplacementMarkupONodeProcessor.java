package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import java.util.Collections;
import java.util.List;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.Node;

/**
 * Replaces the rendered view nodes of a source node with one node parsed from fixed markup.
 * Children are never processed, so the markup stands in for the whole subtree.
 */
public final class ReplacementMarkupONodeProcessor
  implements DesignTimeDocumentContext.ONodeProcessor
{
  public ReplacementMarkupONodeProcessor(final String markup)
  {
    // The children marker is dropped because the replacement never receives children, so it would
    // only leave an empty comment in the parsed markup.
    replacementMarkup = markup.replace("<!-- oracle.DTE.CHILDREN -->", "");
    return;
  }

  @Override
  public boolean shouldPredecorate()
  {
    return true;
  }

  @Override
  public boolean shouldProcessChildren()
  {
    return false;
  }

  @Override
  public List<ONode> process(final DesignTimeDocumentContext docContext,
                             final Node sourceNode,
                             final OViewDocument jspViewDocument,
                             final List<ONode> siblingONodes)
  {
    //render the replacement markup as normal
    final ONode placeHolder =
      jspViewDocument.createNode(null, HtmlMetadataKeys.DIV_EL_NAME);
    DesignTimeUtil.parse(docContext.getIdeNodeContext(),
                         jspViewDocument,
                         placeHolder,
                         replacementMarkup);
    // Only the first top-level node of the parsed markup is used; any further top-level nodes in
    // the markup are dropped.
    final ONode replacementONode = placeHolder.getChildAt(0);

    final ONode firstNodeToReplace = siblingONodes.get(0);
    final ONode parentONode = firstNodeToReplace.getParent();

    // if the node to be replaced has a style attribute, apply it to the replacement node
    String existingStyle = firstNodeToReplace.getAttributeValue("style");
    // The existing style comes first and the replacement's own style after it, so on a conflicting
    // property the replacement wins. For example "width:10px" and "color:red" give
    // "width:10px;color:red".
    if (existingStyle != null)
    {
      String replacementStyle = replacementONode.getAttributeValue("style");
      if (replacementStyle != null)
        existingStyle = existingStyle + ";" + replacementStyle;
      replacementONode.setAttribute("style", existingStyle);
    }

    // clear out the mapping to remove any old mappings
    final String id = DesignTimeUtil.getAddress(sourceNode);
    // Clearing the old view-node mapping for this source address must happen before the old nodes
    // are swapped out, so nothing still points at nodes that are about to be detached.
    docContext.clearMappedViewNodes(id, jspViewDocument);

    //note: the parent of the other nodes to be replaced should be the same node

    //get the index of the first node to be replaced
    final int oldNodeIndex = parentONode.indexOf(firstNodeToReplace);

    //insert the replacement node at that index
    parentONode.insertChildAt(replacementONode, oldNodeIndex);

    //remove the node to be replaced
    parentONode.removeChild(firstNodeToReplace);

    //remove any additional nodes to be replaced
    final int len = siblingONodes.size();
    // Index 0 was already removed above. All siblings are assumed to share the first node's
    // parent.
    for (int i = 1; i < len; ++i)
    {
      final ONode siblingNode = siblingONodes.get(i);
      parentONode.removeChild(siblingNode);
    }

    //return the replacement node as the parent for
    //nested doc DND providers
    return Collections.singletonList(replacementONode);
  }

  final String replacementMarkup;
}
