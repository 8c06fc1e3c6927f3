package oracle.jdevimpl.webapp.model.css.dom;

/**
 * "@import url(...) media;"
 */
public abstract class OCSSImportRule extends OCSSRule
{
  protected OCSSImportRule(OCSSStyleSheet parentStyleSheet)
  {
    super(parentStyleSheet);
  }

  public short getType()
  {
    return IMPORT_RULE;
  }
}
