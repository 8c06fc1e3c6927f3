/*
 * Holds one CSS style rule: the selectors, copied into the rule, and the declaration block they
 * share. The rule renders itself back to CSS text by joining each selector's toString with ", "
 * and wrapping the declarations' text in braces.
 */
package oracle.jdevimpl.webapp.model.css.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.jdevimpl.webapp.model.css.ContentSelector;

import org.w3c.css.sac.Selector;

/**
 * "selector, selector { declarations }". The selectors are those the model.css.sacimpl
 * factories build (ContentSelector).
 */
public class OCSSStyleRule extends OCSSRule
{
  private final List<Selector> _mSelectors;
  private final OCSSStyleDeclaration _mStyle;

  public OCSSStyleRule(OCSSStyleSheet parentStyleSheet, ContentSelector selector, OCSSStyleDeclaration style)
  {
    this(parentStyleSheet, Collections.<Selector>singletonList(selector), style);
  }

  public OCSSStyleRule(OCSSStyleSheet parentStyleSheet, List<Selector> selectors, OCSSStyleDeclaration style)
  {
    super(parentStyleSheet);
    // The caller's list is copied, so later changes to it do not reach the rule; getSelectors
    // hands out only a read-only view of this copy.
    _mSelectors = new ArrayList<Selector>(selectors);
    _mStyle = style;
  }

  public short getType()
  {
    return STYLE_RULE;
  }

  public List<Selector> getSelectors()
  {
    return Collections.unmodifiableList(_mSelectors);
  }

  public String getSelectorText()
  {
    StringBuilder sb = new StringBuilder();
    for (Selector s : _mSelectors)
    {
      if (sb.length() > 0)
        sb.append(", ");
      sb.append(s);
    }
    return sb.toString();
  }

  /** The declarations of the rule. */
  public OCSSStyleDeclaration getOStyle()
  {
    return _mStyle;
  }

  public String getCssText()
  {
    // A null style still writes the braces, so selector "p" with no declarations gives "p {  }".
    return getSelectorText() + " { " + (_mStyle == null ? "" : _mStyle.getCssText()) + " }";
  }
}
