package oracle.jdevimpl.webapp.css.addin;

import oracle.ide.config.ChangeEventSource;

/**
 * Preferences of the CSS preview: whether a custom preview page is used and where it is.
 */
public class CSSPreferences extends ChangeEventSource
{
}
