package oracle.jdevimpl.webapp.model.css.dom;

/**
 * A CSS keyword. Every keyword has one canonical instance in KeywordConstants, so keywords are
 * compared with ==.
 */
public class KeywordValue extends OCSSValue
{
  private final String _name;

  public KeywordValue(String name)
  {
    _name = name;
  }

  public short getCssValueType()
  {
    return CSS_CUSTOM;
  }

  public String getCssText()
  {
    return _name;
  }

  public String getName()
  {
    return _name;
  }
}
