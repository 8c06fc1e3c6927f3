package oracle.jdevimpl.webapp.model.css.dom;

/**
 * An import rule whose style sheet is given (already loaded) or loaded from its href.
 */
public class OCSSImportRuleImpl extends OCSSImportRule
{
  public OCSSImportRuleImpl(OCSSStyleSheet parentStyleSheet, OCSSStyleSheet importedStyleSheet)
  {
    super(parentStyleSheet);
  }
}
