package oracle.jdevimpl.webapp.model.css;

import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;

/**
 * A CSS level: its properties, keywords, named colours, pseudo-classes and pseudo-elements.
 */
public abstract class CSSMetadata implements KeywordConstants
{
  private final String _namespace;

  protected CSSMetadata(String namespace)
  {
    _namespace = namespace;
  }

  public String getNamespace()
  {
    return _namespace;
  }

  public abstract String getName();

  /** A pseudo-class known to a CSS level, with its bit flag. */
  public static class PseudoClass
  {
    private final String _name;
    private final int _flag;

    PseudoClass(String name, int flag)
    {
      _name = name;
      _flag = flag;
    }

    public String getName()
    {
      return _name;
    }

    public int getFlag()
    {
      return _flag;
    }
  }

  /** A pseudo-element known to a CSS level. */
  public static class PseudoElement
  {
    private final String _name;

    PseudoElement(String name)
    {
      _name = name;
    }

    public String getName()
    {
      return _name;
    }
  }
}
