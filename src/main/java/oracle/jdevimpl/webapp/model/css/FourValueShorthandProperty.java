package oracle.jdevimpl.webapp.model.css;

import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;

/**
 * A shorthand over four longhands in top, right, bottom, left order taking one to four values
 * (margin, padding, border-width and the like).
 */
public class FourValueShorthandProperty extends ShorthandProperty
{
  public FourValueShorthandProperty(String name, boolean inherited, PropertyImpl[] longhands, KeywordValue[] keywords)
  {
    super(name, inherited, longhands);
  }
}
