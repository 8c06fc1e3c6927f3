// Stand-in for the host IDE's XML metadata (oracle.bali.xml.metadata); not the host's code.
package oracle.bali.xml.metadata;

import org.w3c.dom.Node;

/**
 * The keys of node types that have no name: document, text, comment, and so on.
 */
public final class GlobalNodeTypeKey
{
  public static final XmlKey DOCUMENT_KEY = ImmutableXmlKey.createNodeTypeKey(Node.DOCUMENT_NODE);
  public static final XmlKey DOCUMENT_TYPE_KEY =
    ImmutableXmlKey.createNodeTypeKey(Node.DOCUMENT_TYPE_NODE);
  public static final XmlKey TEXT_KEY = ImmutableXmlKey.createNodeTypeKey(Node.TEXT_NODE);
  public static final XmlKey CDATA_SECTION_KEY =
    ImmutableXmlKey.createNodeTypeKey(Node.CDATA_SECTION_NODE);
  public static final XmlKey COMMENT_KEY = ImmutableXmlKey.createNodeTypeKey(Node.COMMENT_NODE);
  public static final XmlKey PROCESSING_INSTRUCTION_KEY =
    ImmutableXmlKey.createNodeTypeKey(Node.PROCESSING_INSTRUCTION_NODE);
  public static final XmlKey ENTITY_REFERENCE_KEY =
    ImmutableXmlKey.createNodeTypeKey(Node.ENTITY_REFERENCE_NODE);

  private GlobalNodeTypeKey()
  {
  }

  /**
   * The key for the node type, or null for elements and attributes (which are keyed by name).
   */
  public static XmlKey getKey(short nodeType)
  {
    switch (nodeType)
    {
      case Node.DOCUMENT_NODE: return DOCUMENT_KEY;
      case Node.DOCUMENT_TYPE_NODE: return DOCUMENT_TYPE_KEY;
      case Node.TEXT_NODE: return TEXT_KEY;
      case Node.CDATA_SECTION_NODE: return CDATA_SECTION_KEY;
      case Node.COMMENT_NODE: return COMMENT_KEY;
      case Node.PROCESSING_INSTRUCTION_NODE: return PROCESSING_INSTRUCTION_KEY;
      case Node.ENTITY_REFERENCE_NODE: return ENTITY_REFERENCE_KEY;
      default: return null;
    }
  }
}
