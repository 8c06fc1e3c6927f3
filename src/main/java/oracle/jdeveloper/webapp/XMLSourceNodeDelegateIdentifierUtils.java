package oracle.jdeveloper.webapp;

/**
 * Tells whether a node is of one of the given node types, by its identifier hierarchy.
 */
public final class XMLSourceNodeDelegateIdentifierUtils
{
  private XMLSourceNodeDelegateIdentifierUtils()
  {
  }
}
