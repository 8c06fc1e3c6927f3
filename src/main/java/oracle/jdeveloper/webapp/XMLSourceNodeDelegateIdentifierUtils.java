package oracle.jdeveloper.webapp;

import java.util.List;

import oracle.ide.Context;
import oracle.ide.model.Node;

/**
 * Tells whether a node is of one of the given node types, by its identifier hierarchy.
 */
public final class XMLSourceNodeDelegateIdentifierUtils
{
  private XMLSourceNodeDelegateIdentifierUtils()
  {
  }

  /**
   * @return true if the node is a web document node whose identifier hierarchy holds the
   *   identifier
   */
  public static boolean isNode(Node node, Context context, String identifier)
  {
    // The single identifier is wrapped in a one-element array, so both forms share the same test.
    return isNode(node, context, new String[] { identifier });
  }

  /**
   * @return true if the node is a web document node whose identifier hierarchy holds one of the
   *   identifiers
   */
  public static boolean isNode(Node node, Context context, String[] identifiers)
  {
    // Any node that is not a DelegatingXMLSourceNode, or a null array, never matches.
    if (!(node instanceof DelegatingXMLSourceNode) || identifiers == null)
      return false;
    List<String> hierarchy = ((DelegatingXMLSourceNode)node).getIdentifierHierarchy(context);
    // One matching identifier is enough, so the array's order does not matter. An empty array
    // gives false.
    for (String identifier : identifiers)
    {
      if (hierarchy.contains(identifier))
        return true;
    }
    return false;
  }
}
