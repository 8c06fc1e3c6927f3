package oracle.jdevimpl.webapp.design.renderer.el.valueadapters;

import javax.el.ELContext;
import javax.el.ValueExpression;

import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;

/**
 * ValueAdapter class that provides a standby value within the design time view.
 * The standby value is only used when the wrapped adapter is unable to provide
 * an appropriate value (which it does by returning null).
 * <p>
 */
public final class StandbyValueAdapter
  extends ValueAdapter
{
  /**
   * Constructor.
   * @param wrappedValueAdapter value adapter that is being wrapped
   * @param standbyValueProvider provider for the standby value
   */
  public StandbyValueAdapter(
    ValueAdapter wrappedValueAdapter,
    StandbyValueProvider standbyValueProvider)
  {
    this.wrappedValueAdapter = wrappedValueAdapter;
    this.standbyValueProvider = standbyValueProvider;
  }

  /**
   * Return whether the expression evaluation should be suppressed or not.
   * Delegate to wrapped value adapter.
   * @return true if evaluation should be suppressed
   */
  @Override
  public boolean suppressEvaluation()
  {
    return wrappedValueAdapter.suppressEvaluation();
  }

  /**
   * Adapt an expression value passed in from outside of the expression
   * language.
   * Delegate to wrapped value adapter.
   * @param base object containing the property
   * @param property property for which to get the value
   * @param value the property value
   * @return the value after being adapted
   */
  @Override
  public Object adaptValue(Object base, Object property, Object value)
  {
    return wrappedValueAdapter.adaptValue(base, property, value);
  }

  /**
   * Adapt an expression value.
   * Delegate to wrapped value adapter.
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
    // The wrapped adapter runs first; the standby value replaces only a null result, so a non-null
    // value from a failed evaluation is kept.
    expressionValue = wrappedValueAdapter.adaptValue(
                                            context,
                                            expression,
                                            expressionValue,
                                            evaluationProblem);

    if (expressionValue != null)
    {
      return expressionValue;
    }

    // Called only after the wrapped adapter returned null; the provider may itself return null.
    return standbyValueProvider.getStandbyValue(context);
  }

  /**
   * Adapt the expression type.
   * Delegate to wrapped value adapter.
   * @param expressionType the expression type
   * @param evaluationProblem true if a problem occurred with evaluating the
   *  expression
   * @return the expression type
   */
  @Override
  public Class<?> adaptType(Class<?> expressionType, boolean evaluationProblem)
  {
    return wrappedValueAdapter.adaptType(expressionType, evaluationProblem);
  }

  private final ValueAdapter wrappedValueAdapter;
  private final StandbyValueProvider standbyValueProvider;
}
