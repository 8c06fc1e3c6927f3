package oracle.jdevimpl.webapp.design.renderer.el.valueadapters;

import javax.el.ELContext;
import javax.el.ValueExpression;

import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;

/**
 * Value adapter which provides a default null implementation of expression
 * evaluation value adaptation.
 * <p>
 */
public final class NullExpressionValueAdapter extends ValueAdapter
{
  /**
   * Shared stateless instance; the class is final and holds no fields, so one instance serves
   * every caller.
   */
  public static final ValueAdapter INSTANCE = new NullExpressionValueAdapter();

  protected NullExpressionValueAdapter()
  {
    super();
  }

  /**
   * Adapt the result of an expression evaluation.
   * @param context ELContext of the evaluating expression
   * @param expression the expression being evaluation
   * @param expressionValue the result of evaluating the expression
   * @param evaluationProblem true if a problem occurred with evaluating the
   *  expression
   * @return null if there was an evaluation problem, otherwise the
   *  expression value
   */
  @Override
  public Object adaptValue(
    ELContext       context, 
    ValueExpression expression, 
    Object          expressionValue, 
    boolean         evaluationProblem)
  {
    if (evaluationProblem)
    {
      return null;
    }

    return expressionValue;
  }

  /**
   * Adapt the expression type for null expressions, default to Object.class.
   * @param expressionType the expression type
   * @param evaluationProblem true if a problem occurred with evaluating the
   *    expression
   * @return the expression type
   */
  @Override
  public Class<?> adaptType(Class<?> expressionType, boolean evaluationProblem)
  {
    // Never returns null, so callers can always use the type; a missing type becomes Object.class.
    return (expressionType != null) ? expressionType : Object.class;
  }
}
