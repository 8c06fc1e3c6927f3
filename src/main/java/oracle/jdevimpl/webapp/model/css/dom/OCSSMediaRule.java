package oracle.jdevimpl.webapp.model.css.dom;

/**
 * "@media list { rules }"
 */
public class OCSSMediaRule extends OCSSRule
{
  public OCSSMediaRule(OCSSStyleSheet parentStyleSheet)
  {
    super(parentStyleSheet);
  }

  public short getType()
  {
    return MEDIA_RULE;
  }
}
