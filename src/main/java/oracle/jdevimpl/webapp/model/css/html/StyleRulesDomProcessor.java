/*
 * Declares an empty class with no fields or methods.
 */
package oracle.jdevimpl.webapp.model.css.html;

public class StyleRulesDomProcessor {

}
