package oracle.jdevimpl.webapp.template;

import oracle.bali.xml.model.AbstractModel;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Editable regions of templates. A region is the content between two comments,
 * &lt;!-- TemplateBeginEditable name="NAME" --&gt; and &lt;!-- TemplateEndEditable --&gt;. A page
 * made from a template keeps the regions, as &lt;!-- InstanceBeginEditable name="NAME" --&gt; and
 * &lt;!-- InstanceEndEditable --&gt;, and only their content may be edited.
 */
public final class TemplateUtils
{
  private TemplateUtils()
  {
  }

  public static final String TEMPLATE_BEGIN_EDITABLE = "TemplateBeginEditable";
  public static final String TEMPLATE_END_EDITABLE = "TemplateEndEditable";
  public static final String INSTANCE_BEGIN_EDITABLE = "InstanceBeginEditable";
  public static final String INSTANCE_END_EDITABLE = "InstanceEndEditable";
  public static final String INSTANCE_BEGIN = "InstanceBegin";

  /**
   * The text of the begin comment of a region, " TemplateBeginEditable name="NAME" ".
   */
  public static String generateEditableRegionBeginData(String regionName)
  {
    // _getName reads the value back between the double quotes; for "main" this gives '
    // TemplateBeginEditable name="main" '.
    return " " + TEMPLATE_BEGIN_EDITABLE + " name=\"" + regionName + "\" ";
  }

  /**
   * The text of the end comment of a region. The name is not part of it.
   */
  public static String generateEditableRegionEndData(String regionName)
  {
    // Every end text is the same, so ends are paired with begins by nesting, never by name.
    return " " + TEMPLATE_END_EDITABLE + " ";
  }

  public static boolean isTemplateEditableRegionBegin(String commentData)
  {
    if (commentData == null)
    {
      return false;
    }
    // Trimmed because the comment text keeps the spaces inside the comment markers; the prefix
    // match accepts both the template and the instance form.
    String data = commentData.trim();
    return data.startsWith(TEMPLATE_BEGIN_EDITABLE) || data.startsWith(INSTANCE_BEGIN_EDITABLE);
  }

  public static boolean isTemplateEditableRegionEnd(String commentData)
  {
    if (commentData == null)
    {
      return false;
    }
    String data = commentData.trim();
    return data.startsWith(TEMPLATE_END_EDITABLE) || data.startsWith(INSTANCE_END_EDITABLE);
  }

  public static boolean isTemplateEditableRegionBegin(Node node)
  {
    return node != null && node.getNodeType() == Node.COMMENT_NODE &&
           isTemplateEditableRegionBegin(((Comment)node).getData());
  }

  public static boolean isTemplateEditableRegionEnd(Node node)
  {
    return node != null && node.getNodeType() == Node.COMMENT_NODE &&
           isTemplateEditableRegionEnd(((Comment)node).getData());
  }

  /**
   * The region name of a begin comment's text, or null.
   */
  public static String getEditableRegionName(String commentData)
  {
    if (!isTemplateEditableRegionBegin(commentData))
    {
      return null;
    }
    return _getName(commentData);
  }

  /**
   * The region name of an end comment's text, or null; end comments usually carry no name.
   */
  public static String getEndEditableRegionName(String commentData)
  {
    if (!isTemplateEditableRegionEnd(commentData))
    {
      return null;
    }
    return _getName(commentData);
  }

  private static String _getName(String commentData)
  {
    // The first "name=" anywhere in the text counts. A quoted value runs to the matching quote, or
    // to the end, trimmed, when the quote is unclosed; an unquoted one runs to the first space.
    // For example, name="a b" gives "a b", name=main gives "main", and name="" gives an empty
    // string.
    int nameIndex = commentData.indexOf("name=");
    if (nameIndex < 0)
    {
      return null;
    }
    int start = nameIndex + "name=".length();
    if (start < commentData.length() &&
        (commentData.charAt(start) == '"' || commentData.charAt(start) == '\''))
    {
      char quote = commentData.charAt(start);
      int end = commentData.indexOf(quote, start + 1);
      return end < 0 ? commentData.substring(start + 1).trim() : commentData.substring(start + 1, end);
    }
    String rest = commentData.substring(start).trim();
    int space = rest.indexOf(' ');
    return space < 0 ? rest : rest.substring(0, space);
  }

  /**
   * Returns the begin comment of the region an end comment closes: the nearest unmatched begin
   * comment before it in document order, or null.
   */
  public static Node getEditableRegionStartNode(Node endNode)
  {
    // Walking backwards, depth counts end comments still waiting for their begin. For B1 B2 E2 E1,
    // starting at E1: E2 raises depth to 1, B2 lowers it to 0, and B1 is returned.
    int depth = 0;
    for (Node node = _previous(endNode); node != null; node = _previous(node))
    {
      if (isTemplateEditableRegionEnd(node))
      {
        depth++;
      }
      else if (isTemplateEditableRegionBegin(node))
      {
        if (depth == 0)
        {
          return node;
        }
        depth--;
      }
    }
    return null;
  }

  /**
   * Returns true if the node lies inside an editable region: some begin comment before it in
   * document order is not yet closed by an end comment.
   */
  public static boolean isInsideEditableRegion(AbstractModel model, Node node)
  {
    if (node == null)
    {
      return false;
    }
    // The node itself is not counted. Each end met lowers open; the first begin that lifts it
    // above zero is unclosed. For E B B met backwards, open goes -1, 0, 1, and the result is true.
    int open = 0;
    for (Node n = _previous(node); n != null; n = _previous(n))
    {
      if (isTemplateEditableRegionEnd(n))
      {
        open--;
      }
      else if (isTemplateEditableRegionBegin(n))
      {
        open++;
        if (open > 0)
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns true if the document was made from a template: it holds an instance region comment.
   */
  public static boolean isTemplateBasedDocument(Document document)
  {
    if (document == null)
    {
      return false;
    }
    for (Node node = document.getFirstChild(); node != null; node = _next(node, document))
    {
      if (node.getNodeType() == Node.COMMENT_NODE)
      {
        String data = ((Comment)node).getData().trim();
        // This prefix also matches InstanceBeginEditable, so a page that holds only instance
        // regions counts as well.
        if (data.startsWith(INSTANCE_BEGIN))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The node before this one in document order (the previous sibling's last descendant, or the
   * parent).
   */
  private static Node _previous(Node node)
  {
    // With no previous sibling, the parent comes next, so ancestors are visited too; the walk ends
    // after the document, whose parent is null.
    Node previous = node.getPreviousSibling();
    if (previous == null)
    {
      return node.getParentNode();
    }
    while (previous.getLastChild() != null)
    {
      previous = previous.getLastChild();
    }
    return previous;
  }

  private static Node _next(Node node, Node root)
  {
    if (node.getFirstChild() != null)
    {
      return node.getFirstChild();
    }
    // Climbs to the first ancestor with a next sibling, never past root, so the walk stays under
    // it.
    for (Node n = node; n != null && n != root; n = n.getParentNode())
    {
      if (n.getNextSibling() != null)
      {
        return n.getNextSibling();
      }
    }
    return null;
  }
}
