/*
 * Defines the CSS level 3 metadata as the CSS 2 metadata plus five more property definitions and
 * extra pseudo-class names. One shared INSTANCE is built under NAMESPACE, and its constructor adds
 * the pseudo-class names after the CSS 2 setup that super performs.
 */
package oracle.jdevimpl.webapp.model.css.level3;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.SimpleProperty;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.level2.CSS2;

/**
 * CSS level 3, as far as the designer supports it: CSS 2 with the overflow-x/-y, text-overflow,
 * word-wrap and box-shadow properties, the structural and UI pseudo-classes, and "::" for
 * pseudo-elements.
 */
public class CSS3 extends CSS2
{
  public static final String NAMESPACE = "http://www.w3.org/TR/css3-roadmap";

  /**
   * Keyword set shared by overflow-x and overflow-y, which both start as visible.
   */
  private static final KeywordValue[] OVERFLOWS = { V_VISIBLE, V_HIDDEN, V_SCROLL, V_AUTO };

  public static final SimpleProperty OVERFLOW_X = new SimpleProperty("overflow-x", false, V_VISIBLE, OVERFLOWS);
  public static final SimpleProperty OVERFLOW_Y = new SimpleProperty("overflow-y", false, V_VISIBLE, OVERFLOWS);
  /**
   * text-overflow takes any value type and no keyword list, so its initial value is the identifier
   * clip rather than a shared keyword.
   */
  public static final SimpleProperty TEXT_OVERFLOW = new SimpleProperty("text-overflow", false, new OCSSPrimitiveValue("clip", OCSSPrimitiveValue.CSS_IDENT), SimpleProperty.T_ANY, null);
  public static final SimpleProperty WORD_WRAP = new SimpleProperty("word-wrap", true, V_NORMAL, SimpleProperty.T_ANY, new KeywordValue[] { V_NORMAL });
  /**
   * Combining T_ANY with T_LIST lets box-shadow hold several values; none is its only keyword and
   * also its initial value.
   */
  public static final SimpleProperty BOX_SHADOW = new SimpleProperty("box-shadow", false, V_NONE, (short)(SimpleProperty.T_ANY | SimpleProperty.T_LIST), new KeywordValue[] { V_NONE });

  public static final CSSMetadata INSTANCE = new CSS3(NAMESPACE);

  /**
   * Protected, so a subclass for a later level can pass its own namespace while keeping these
   * additions.
   */
  protected CSS3(String namespace)
  {
    super(namespace);
    findOrCreatePseudoClass("root");
    findOrCreatePseudoClass("last-child");
    findOrCreatePseudoClass("only-child");
    findOrCreatePseudoClass("empty");
    findOrCreatePseudoClass("target");
    findOrCreatePseudoClass("enabled");
    findOrCreatePseudoClass("disabled");
    findOrCreatePseudoClass("checked");
    findOrCreatePseudoClass("indeterminate");
  }

  public String getName()
  {
    return "CSS Level 3";
  }

  public int getLevel()
  {
    return 3;
  }
}
