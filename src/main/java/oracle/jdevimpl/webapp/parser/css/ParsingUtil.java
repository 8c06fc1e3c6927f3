package oracle.jdevimpl.webapp.parser.css;

/**
 * Parses CSS value text.
 */
public class ParsingUtil
{
  private ParsingUtil()
  {
  }
}
