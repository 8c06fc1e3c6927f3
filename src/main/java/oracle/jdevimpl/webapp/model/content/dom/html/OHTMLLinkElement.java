package oracle.jdevimpl.webapp.model.content.dom.html;

import oracle.jdevimpl.webapp.model.content.dom.LeafElement;

/**
 * The link element, with setters for its rel, type and href attributes.
 */
public class OHTMLLinkElement extends LeafElement
{
  /**
   * Each setter writes the attribute of the same name on this element.
   */
  public void setRel(String rel)
  {
    setAttribute("rel", rel);
  }

  public void setType(String type)
  {
    setAttribute("type", type);
  }

  public void setHref(String href)
  {
    setAttribute("href", href);
  }
}
