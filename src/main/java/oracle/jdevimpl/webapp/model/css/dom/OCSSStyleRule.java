package oracle.jdevimpl.webapp.model.css.dom;

import oracle.jdevimpl.webapp.model.css.ContentSelector;

/**
 * "selector, selector { declarations }"
 */
public class OCSSStyleRule extends OCSSRule
{
  public OCSSStyleRule(OCSSStyleSheet parentStyleSheet, ContentSelector selector, OCSSStyleDeclaration style)
  {
    super(parentStyleSheet);
  }

  public short getType()
  {
    return STYLE_RULE;
  }
}
