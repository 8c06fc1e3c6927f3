package oracle.jdevimpl.webapp.model.css;

/**
 * Turns the font properties into AWT fonts and metrics.
 */
public class Fonts
{
}
