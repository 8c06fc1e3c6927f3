package oracle.jdevimpl.webapp.model.css.dom;

/**
 * Gives a style sheet on demand.
 */
public interface OCSSStyleSheetSource
{
  /**
   * The interface does not promise the same sheet instance on every call.
   */
  public OCSSStyleSheet getStyleSheet();
}
