/*
 * Builds the markup of an element from its DOM node. Non-element nodes get the icon renderer's
 * fragment. An alternate element from metadata is used as it stands. Otherwise the element's name
 * and attributes are written, with escaped values, around the children place holder.
 */
package oracle.jdevimpl.webapp.design.renderer;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Renders an element as plain markup, without running it: the alternate element its metadata
 * names, or else the element itself with its attributes. The children go where the children
 * place holder marker is.
 */
public class DesignTimeElementRenderer
  extends DesignTimeIconRenderer
{
  public DesignTimeElementRenderer()
  {
  }

  @Override
  public int getRendererType()
  {
    return DESIGN_TIME_ELEMENT_RENDERER;
  }

  @Override
  public String getFragment(DesignTimeDocumentContext docContext, Node sourceNode)
  {
    // Text, comments and other non-element nodes fall back to the icon renderer's fragment.
    if (Node.ELEMENT_NODE != sourceNode.getNodeType())
    {
      return super.getFragment(docContext, sourceNode);
    }

    String alternate = DesignTimeWebAppMetadataUtils.getAlternateElement(docContext, sourceNode);
    // An empty alternate counts as none, so the element itself is written.
    if (alternate != null && alternate.length() > 0)
    {
      return alternate;
    }

    String name = sourceNode.getLocalName();
    // The local name is null for nodes created without namespace support; the node name may then
    // keep its prefix.
    if (name == null)
    {
      name = sourceNode.getNodeName();
    }

    StringBuilder sb = new StringBuilder();
    sb.append('<').append(name);
    NamedNodeMap attributes = sourceNode.getAttributes();
    if (attributes != null)
    {
      for (int i = 0; i < attributes.getLength(); i++)
      {
        Attr attr = (Attr)attributes.item(i);
        String attrName = attr.getName();
        // namespace declarations of the tag library are not markup of the element
        if (attrName.equals("xmlns") || attrName.startsWith("xmlns:"))
        {
          continue;
        }
        // Prefixes are dropped, so "f:id" is written as "id".
        String localName = attr.getLocalName() == null ? attrName : attr.getLocalName();
        sb.append(' ').append(localName).append("=\"")
          .append(_escapeAttribute(attr.getValue())).append('"');
      }
    }
    sb.append('>');
    // The output of the children is put in at this marker, giving e.g. <div
    // class="x">MARKER</div>.
    sb.append(getChildrenPlaceHolderMarker());
    sb.append("</").append(name).append('>');
    return sb.toString();
  }

  /**
   * Escapes only &, < and ", which is enough inside a double-quoted value: a"b&c becomes
   * a&quot;b&amp;c. The value must not be null.
   */
  private static String _escapeAttribute(String value)
  {
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
