package oracle.jdevimpl.webapp.design.renderer.el.valueadapters;

import javax.el.ELContext;
import javax.el.ValueExpression;

import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;

/**
 * Value adapter that falls back to the expression string when no value is
 * available.
 * <p>
 */
public final class StringExpressionValueAdapter
  extends ValueAdapter
{
  public static final ValueAdapter INSTANCE = new StringExpressionValueAdapter();

  protected StringExpressionValueAdapter()
  {
    super();
  }

  /**
   * Adapt a string expression value.
   * @param context ELContext of the evaluating expression
   * @param expression the expression being evaluation
   * @param expressionValue the result of evaluating the expression
   * @param evaluationProblem true if a problem occurred with evaluating the
   *  expression
   * @return the value after being adapted
   */
  @Override
  public Object adaptValue(
    ELContext       context,
    ValueExpression expression,
    Object          expressionValue,
    boolean         evaluationProblem)
  {
    // return the value of the expression
    // if we have one. Otherwise, return
    // the expression.
    if (expressionValue != null && !evaluationProblem)
    {
      // A value from a failed evaluation is not trusted even when non-null.
      return expressionValue;
    }

    // The raw expression text stands in for the value, which keeps the result a String as
    // adaptType promises.
    return expression.getExpressionString();
  }

  /**
   * Return the String type for the given values.
   * @param expressionType the expression type
   * @param evaluationProblem true if a problem occurred with evaluating the
   *  expression
   * @return String.class
   */
  @Override
  public Class<?> adaptType(Class<?> expressionType, boolean evaluationProblem)
  {
    return String.class;
  }
}
