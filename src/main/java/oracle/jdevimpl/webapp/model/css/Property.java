package oracle.jdevimpl.webapp.model.css;

import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.LexicalUnit;

/**
 * A CSS property of a CSS level: its name, whether it is inherited, its initial value, its
 * keywords and how its values are parsed.
 */
public interface Property
{
  /**
   * The property name as the metadata knows it; PropertyImpl also gives it as toString.
   */
  public String getName();

  /**
   * Whether the computed value passes from parent to child when the child does not set the
   * property.
   */
  public boolean isInherited();

  /** The initial value; null where the initial value is taken from elsewhere (border colours). */
  public OCSSValue getInitialValue();

  /** Whether this is a shorthand that stands for other properties. */
  public boolean isShorthand();

  /**
   * The value the text gives for this property.
   * @throws CSSException when the text is no valid value of the property
   */
  public OCSSValue parseValue(String text, CSSMetadata metadata) throws CSSException;

  /**
   * The value the lexical units give for this property.
   * @throws CSSException when the units are no valid value of the property
   */
  public OCSSValue parseValue(LexicalUnit value, CSSMetadata metadata) throws CSSException;

  /** The keywords the property takes (besides inherit); empty when none. */
  public KeywordValue[] getKeywords();

  /** The 1-based index of the keyword among the property's keywords, 0 when it has none such. */
  public short getShort(KeywordValue keyword);

  /** getShort as a byte. */
  public byte getByte(KeywordValue keyword);

  /** The keyword of the 1-based index, null for 0 or an index out of range. */
  public KeywordValue getKeywordValue(int index);
}
