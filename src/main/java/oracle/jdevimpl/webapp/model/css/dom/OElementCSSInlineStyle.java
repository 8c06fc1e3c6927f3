package oracle.jdevimpl.webapp.model.css.dom;

/**
 * An element that can carry inline style declarations.
 */
public interface OElementCSSInlineStyle
{
  /** The declarations of the "style" attribute. */
  public OCSSStyleDeclaration getStyleDeclaration();

  /** The declarations of the named attribute. */
  public OCSSStyleDeclaration getStyleDeclaration(String attributeName);
}
