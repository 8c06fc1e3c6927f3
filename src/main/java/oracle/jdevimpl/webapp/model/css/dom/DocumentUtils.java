package oracle.jdevimpl.webapp.model.css.dom;

import java.util.Collection;
import java.util.Map;

import oracle.bali.xml.model.XmlContext;
import oracle.jdevimpl.webapp.model.css.CSSValues;

import org.w3c.dom.Node;

/**
 * CSS helpers over source DOM nodes: inline style declarations of elements, class names of style
 * sheets, and the designer's CSS context for a node.
 */
public class DocumentUtils
{
  private DocumentUtils()
  {
  }

  /** CSS information the designer gives for a node of an open page. */
  public static interface CSSContext
  {
    public Collection<String> getUsedClasses();

    public Map<String, CSSValues> resolveClassStyles(Collection<String> classNames);
  }

  /** Gives the CSSContext of a source node. */
  public static interface CSSContextProvider
  {
    public CSSContext getCSSContext(XmlContext xmlContext, Node sourceNode);
  }
}
