package oracle.jdevimpl.webapp.model.css.dom;

/**
 * A declaration block standing alone or in a style rule, for one CSS level; changes are kept in
 * the block only.
 */
public class DefaultOCSSStyleDeclaration extends AbstractCSSStyleDeclaration
{
  private final String _mCSSVersion;

  public DefaultOCSSStyleDeclaration(String cssVersion)
  {
    this(null, cssVersion);
  }

  public DefaultOCSSStyleDeclaration(OCSSRule parentRule, String cssVersion)
  {
    super(parentRule);
    _mCSSVersion = cssVersion;
  }

  protected String getCSSVersion()
  {
    return _mCSSVersion;
  }

  protected void textChanged(String newText)
  {
  }
}
