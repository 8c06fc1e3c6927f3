package oracle.jdevimpl.webapp.model.css.html;

/**
 * Parses HTML presentation attribute values into CSS values.
 */
public class ParseUtil
{
  private ParseUtil()
  {
  }
}
