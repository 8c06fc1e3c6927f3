package oracle.jdevimpl.webapp.model.css.dom;

/**
 * The canonical instances of the CSS keywords.
 */
public interface KeywordConstants
{
}
