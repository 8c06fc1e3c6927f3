package oracle.jdevimpl.webapp.model.css.sacext;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionFactory;
import org.w3c.css.sac.PositionalCondition;

/**
 * SAC condition factory with the CSS 3 conditions and the designer's function conditions.
 */
public interface ExtendedConditionFactory extends ConditionFactory
{
  /** [attr^=value] */
  public AttributeCondition createBeginsExactlyAttributeCondition(String localName, String namespaceURI,
                                                                  boolean specified, String value)
    throws CSSException;

  /** [attr$=value] */
  public AttributeCondition createEndsExactlyAttributeCondition(String localName, String namespaceURI,
                                                                boolean specified, String value)
    throws CSSException;

  /** [attr*=value] */
  public AttributeCondition createContainsAttributeCondition(String localName, String namespaceURI,
                                                             boolean specified, String value)
    throws CSSException;

  /**
   * A structural pseudo-class.
   * @param type 1 root, 2 empty, 3 positional, 4 no body, 5 only child
   */
  public PositionalCondition createStructuralCondition(short type, int position, int repeating,
                                                       boolean fromBegining, boolean ofType)
    throws CSSException;

  /** A functional pseudo-class such as :defined-property(width). */
  public Condition createFunctionCondition(String functionName, String[] parameters)
    throws CSSException;

  /** Whether the CSS level of this factory knows the pseudo-class. */
  public boolean isPseudoClass(String name);
}
