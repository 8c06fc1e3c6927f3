package oracle.jdevimpl.webapp.model.css.dom;

/**
 * A declaration block standing alone or in a style rule, for one CSS level.
 */
public class DefaultOCSSStyleDeclaration extends AbstractCSSStyleDeclaration
{
  private final String _cssVersion;

  public DefaultOCSSStyleDeclaration(String cssVersion)
  {
    super(null);
    _cssVersion = cssVersion;
  }

  protected String getCSSVersion()
  {
    return _cssVersion;
  }

  protected void textChanged(String newText)
  {
  }
}
