package oracle.jdevimpl.webapp.model.css;

/**
 * The properties of one CSS level, as fields, for fast access by the layout code.
 */
public class ActiveProperties
{
}
