package oracle.jdevimpl.webapp.design.renderer.context.decorators;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.util.PerfUtils;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.Node;

/**
 * Standard wrapper markup fragment handler
 */

public class WrapperMarkupONodeProcessor
  implements DesignTimeDocumentContext.ONodeProcessor
{
 /**
   * Create a WrapperMarkupONodeProcessor
   *
   * @param processChildren If the node's children should be processed
   * @param markup Wrapping markup
   */
  public WrapperMarkupONodeProcessor(final boolean processChildren,
                                     final String markup)
  {
    this.processChildren = processChildren;
    this.wrapperMarkup = markup;
    return;
  }

  @Override
  public boolean shouldPredecorate()
  {
    // Predecoration and child processing are exclusive: the processor either wraps
    // already-rendered children or runs before them.
    return !processChildren;
  }

  @Override
  public boolean shouldProcessChildren()
  {
    return processChildren;
  }

  @Override
  public List<ONode> process(final DesignTimeDocumentContext docContext,
                             final Node sourceNode,
                             final OViewDocument jspViewDocument,
                             final List<ONode> siblingONodes)
  {
    final ONode firstNodeToWrap = siblingONodes.get(0);
    final String nodeToWrapName = firstNodeToWrap.getName();
    final ONode parentONode = firstNodeToWrap.getParent();
    final String parentONodeName = parentONode.getName();

    // set to false when the wrapped node is rendered as a column
    boolean insertNodes = true;

    // ensure we do not re-wrap wrappers
    final boolean wrappingAWrapper =
      firstNodeToWrap.getAttribute(NODE_WRAPPER_MARKER) != null;

    // The wrapper markup is adapted to where the node sits, so that wrapping cells or rows still
    // leaves valid table structure.
    String wrapper;
    // if the current node is being rendered as a column, don't insert wrappers
    Node sourceNodeToWrap = firstNodeToWrap.getSourceNode();
    if (sourceNodeToWrap != null && FacesUtils.isColumn(docContext, sourceNodeToWrap))
    {
      // Column nodes get a detached wrapper appended to the document, and the wrapped nodes are
      // left where they are.
      wrapper = wrapperMarkup.replace("<!-- oracle.DTE.CHILDREN -->", "");
      insertNodes = false;
    }
    else if (HtmlMetadataKeys.TR_EL_NAME.equals(parentONodeName))
    {
      wrapper =
        wrapperMarkup.replace("<!-- oracle.DTE.CHILDREN -->", TD_INNER_WRAPPER);

      // When re-wrapping a wrapper, the span moves from the inner cell to the new outer cell,
      // which avoids counting the span twice.
      String colspan = PerfUtils.getNodeAttributeValueNoDefaulting(firstNodeToWrap, "colspan");
      if (wrappingAWrapper)
        firstNodeToWrap.removeAttribute("colspan");
      // A missing colspan counts as 1, matching the HTML default.
      if (colspan == null)
        colspan = "1";

      // For example, a span of "2" gives "<td ora_dte colspan=2>" around an inner table whose row
      // is the insertion point.
      wrapper = MessageFormat.format(TD_OUTER_WRAPPER, colspan, wrapper);
    }
    else if (HtmlMetadataKeys.TR_EL_NAME.equals(nodeToWrapName))
    {
      wrapper =
        wrapperMarkup.replace("<!-- oracle.DTE.CHILDREN -->", TR_INNER_WRAPPER);

      // the wrapping cell spans the total colspan of the row's <td> children
      int colspan = 0;
      final int childCount = firstNodeToWrap.getChildCount();
      for (int i = 0; i < childCount; ++i)
      {
        final ONode child = firstNodeToWrap.getChildAt(i);
        if (HtmlMetadataKeys.TD_EL_NAME.equals(child.getName()))
        {
          final String sColSpan =
            PerfUtils.getNodeAttributeValueNoDefaulting(child, "colspan");

          if (wrappingAWrapper)
            child.removeAttribute("colspan");

          // The sum is over the row's cells: cells with spans 2, (none) and 3 give colspan 6. A
          // colspan that is not a number throws NumberFormatException.
          if (sColSpan == null)
          {
            ++colspan;
          }
          else
            colspan += Integer.parseInt(sColSpan);
        }
      }

      // The count is passed as an Integer. MessageFormat formats numbers by locale, so a span of
      // 1000 or more would get grouping separators.
      wrapper = MessageFormat.format(TR_OUTER_WRAPPER,
                                     Integer.valueOf(colspan),
                                     wrapper);
    }
    else if (sourceNodeToWrap != null &&
             FacesUtils.isFacet(docContext, sourceNodeToWrap.getParentNode()) && wrappingAWrapper)
    {
      // Re-wrapping inside a facet nests the children one table deeper, at the cell marked as the
      // insertion point.
      wrapper =
        wrapperMarkup.replace("<!-- oracle.DTE.CHILDREN -->", STANDARD_WRAPPER);
    }
    else
    {
      wrapper = wrapperMarkup.replace("<!-- oracle.DTE.CHILDREN -->", "");
    }

    final ONode placeHolder =
      jspViewDocument.createNode(null, HtmlMetadataKeys.DIV_EL_NAME);

    DesignTimeUtil.parse(docContext.getIdeNodeContext(),
                         jspViewDocument,
                         placeHolder,
                         wrapper);

    // This marker stops the same node from being wrapped again with the same span handling, and it
    // lets later passes detect it.
    final ONode wrapperRootONode = placeHolder.getChildAt(0);
    wrapperRootONode.setAttribute(NODE_WRAPPER_MARKER, NODE_WRAPPER_MARKER);

    final ArrayList<ONode> wrapperONodes = new ArrayList<ONode>();
    if (insertNodes)
    {
      // If no parsed node carries "dte_insertion", the children go directly into the wrapper root.
      ONode insertionPoint = wrapperRootONode;
  
      // walk the ONodes we just created, collecting all of them and
      // locating the one marked as the insertion point
      final NodeIterator iter =
        jspViewDocument.createNodeIterator(insertionPoint, null);
  
      ONode marker;
      // The iterator starts at the wrapper root, so the root is the first node in the returned
      // list. A later marked node overrides an earlier one.
      while ((marker = iter.nextNode()) != null)
      {
        wrapperONodes.add(marker);
        if (marker.getAttribute("dte_insertion") != null)
          insertionPoint = marker;
      }
  
      //get the index of the first node to wrap
      final int oldNodeIndex = parentONode.indexOf(firstNodeToWrap);
  
      //note: the parent of the other nodes should be the same node
      //and each node should preserve the ordering
  
      //remove the first node from the parent
      parentONode.removeChild(firstNodeToWrap);
  
      //insert the wrapper at that index
      parentONode.insertChildAt(wrapperRootONode, oldNodeIndex);
  
      //move the first sibling into the wrapper
      insertionPoint.appendChildTo(firstNodeToWrap);
  
      //move any additional siblings into the wrapper
      final int len = siblingONodes.size();
      // Each sibling is appended after the previous one, which keeps the original order inside the
      // wrapper.
      for (int i = 1; i < len; ++i)
      {
        final ONode nodeToWrap = siblingONodes.get(i);
        parentONode.removeChild(nodeToWrap);
        insertionPoint.appendChildTo(nodeToWrap);
      }
    }
    else
    {
      // Only the root is returned here, not its descendants.
      wrapperONodes.add(wrapperRootONode);

      // just append the wrapper root, don't insert anything
      jspViewDocument.appendChildTo(wrapperRootONode);
    }

    //return the list of all the wrapper nodes inserted
    return wrapperONodes;
  }

  private final boolean processChildren;
  private final String wrapperMarkup;
  private static final String NODE_WRAPPER_MARKER = "ora_dte_nodewrapper";

  // Used for wrapping <td> and <tr> children properly
  private static String TD_INNER_WRAPPER =
    "<table ora_dte><tr ora_dte dte_insertion/></table>";
  private static String TD_OUTER_WRAPPER =
    "<td ora_dte colspan={0}>{1}</td>";
  private static String TR_INNER_WRAPPER =
    "<table ora_dte dte_insertion/>";
  private static String TR_OUTER_WRAPPER =
    "<tr ora_dte><td ora_dte colspan={0}>{1}</td></tr>";

  // Used when re-wrapping a wrapper whose source node is inside a facet
  private static String STANDARD_WRAPPER =
    "<table ora_dte><tr ora_dte><td ora_dte dte_insertion/></tr></table>";
}
