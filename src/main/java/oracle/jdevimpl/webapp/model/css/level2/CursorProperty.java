package oracle.jdevimpl.webapp.model.css.level2;

import oracle.jdevimpl.webapp.model.css.SimpleProperty;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;

/**
 * cursor: [uri ,]* keyword.
 */
public class CursorProperty extends SimpleProperty
{
  public CursorProperty(String name, boolean inherited, OCSSValue initialValue, short types, KeywordValue[] keywords)
  {
    super(name, inherited, initialValue, types, keywords);
  }
}
