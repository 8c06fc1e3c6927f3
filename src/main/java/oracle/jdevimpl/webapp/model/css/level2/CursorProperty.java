package oracle.jdevimpl.webapp.model.css.level2;

import java.util.List;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.SimpleProperty;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.LexicalUnit;

/**
 * cursor: [uri ,]* keyword. The designer shows only the predefined cursors, so the value is the
 * keyword that ends the list; the URIs before it are checked and dropped.
 */
public class CursorProperty extends SimpleProperty
{
  public CursorProperty(String name, boolean inherited, OCSSValue initialValue, Short types, KeywordValue[] keywords)
  {
    super(name, inherited, initialValue, types, keywords);
  }

  /**
   * Commas and URIs are skipped; exactly one other unit must be a known keyword. A second keyword,
   * an unknown or non-identifier unit, or a list with no keyword at all is a syntax error.
   */
  protected OCSSValue parseUnits(List<LexicalUnit> units, CSSMetadata metadata) throws CSSException
  {
    OCSSValue keyword = null;
    for (LexicalUnit u : units)
    {
      short t = u.getLexicalUnitType();
      if (t == LexicalUnit.SAC_OPERATOR_COMMA || t == LexicalUnit.SAC_URI)
        continue;
      if (keyword != null)
        throw syntaxError(toText(units));
      keyword = findKeyword(u.getLexicalUnitType() == LexicalUnit.SAC_IDENT ? u.getStringValue() : null);
      if (keyword == null)
        throw syntaxError(toText(units));
    }
    if (keyword == null)
      throw syntaxError(toText(units));
    return keyword;
  }
}
