/*
 * Supplies tooltips for foreign-content nodes in the JSP visual editor. Scripting elements and EL
 * expressions show their single text child. Any other foreign node, or one with no such text,
 * falls back to the metadata resolver's long display name, which is read under the model's read
 * lock.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.util.Collection;
import java.util.HashSet;

import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.html.HtmlToolTipSource;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class JspToolTipSource extends HtmlToolTipSource 
{
  /**
   * The editor is stored before calling the superclass, and later lookups of the view context and
   * resolver depend on it.
   */
  @Override
  public void initExtension(Editor editor)
  {
    _editor = editor;
    super.initExtension(editor);
  }
  
  @Override
  protected String createToolTipText(EditPosition position)
  {
    Node sourceNode = position.getNode().getSourceNode();
    if (sourceNode == null)
    {
      return null;
    }
    // Only foreign content gets a tooltip. Nodes without a source node, or nodes the grammar
    // knows, return null.
    if (XmlDomUtils.isForeignContent(sourceNode, _editor.getXmlViewContext().getGrammarProvider()))
    {
      String ns = sourceNode.getNamespaceURI();
      String text = null;
      if (ns != null)
      {
        if (NamespaceManager.getInstance().isJspCoreSyntax(ns))
        {
          if (_sScriptingElements.contains(sourceNode.getLocalName()))
          {
            text = getScriptingTooltip(sourceNode);
          }
        }
        else if (NamespaceManager.getInstance().isELExpression(ns, sourceNode.getLocalName()))
        {
          text = getScriptingTooltip(sourceNode);
        }
      }
      if (!ModelUtil.hasLength(text))
      {
        XmlMetadataResolver resolver = getMetadataResolver();
        try
        {
          // The lock is released in finally, so a failing lookup cannot leave the model
          // read-locked.
          resolver.getModel().acquireReadLock();
          text = resolver.getLongDisplayName(sourceNode);
        }
        finally
        {
          resolver.getModel().releaseReadLock();
        }
      }
      return text;
    }
    return null;
  }
  
  /**
   * Returns text only when the node has exactly one child and that child is a text node. Mixed or
   * empty content returns null and triggers the display-name fallback.
   */
  private String getScriptingTooltip(Node node)
  {
    if ((node.getChildNodes().getLength() == 1) && (node.getFirstChild().getNodeType() == Node.TEXT_NODE))
    {
      return ((Text)node.getFirstChild()).getData();
    }
    return null;
  }
  
  private XmlMetadataResolver getMetadataResolver()
  {
    return _editor.getXmlViewContext().getXmlView().getWebAppMetadataResolver();
  }
  
  /**
   * JSP core local names whose body text serves as the tooltip.
   */
  private static Collection _sScriptingElements;
  static
  {
    _sScriptingElements = new HashSet();
    _sScriptingElements.add("elExpression");
    _sScriptingElements.add("scriptlet");
    _sScriptingElements.add("declaration");
    _sScriptingElements.add("expression");
  }
  private Editor _editor;
}
