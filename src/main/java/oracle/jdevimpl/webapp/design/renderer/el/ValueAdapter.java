package oracle.jdevimpl.webapp.design.renderer.el;

import java.io.Serializable;

import javax.el.ELContext;
import javax.el.ValueExpression;

/**
 * ValueAdapter is used to adapt the value or the
 * type of an object obtained from an component's EL expressions.
 */
public abstract class ValueAdapter implements Serializable
{
    /**
     * Returns true if evaluation should be suppressed
     * by the value adapter. In this case, the expression
     * value is treated as null.
     * @return boolean
     */
    public boolean suppressEvaluation() {
        return(false);
    }
    
    /**
     * Adapt value result for static resolvers
     * 
     * @param base      base object
     * @param property  property of element
     * @param value     value of object to adapt to
     * @return the object/value to use for the ValueExpression adaption chain
     */
    public Object adaptValue(
        Object base, 
        Object property, 
        Object value)
    {
        // By default the per-resolver value passes through unchanged, so ELResolverAdapter records
        // nulls exactly as the resolvers produce them.
        return(value);
    }

    /**
     * Adapt value result of ValueExpression evaluation
     * 
     * @param elContext         ELContext instance
     * @param valueExpression   ValueExpression
     * @param expressionValue   Evaluated object from ValueExpression
     * @param evaluationProblem Flag indicating if any resolver in an ELContext
     *                          had a problem.
     * @return Value to use in component
     */
	public abstract Object adaptValue(
	        ELContext   elContext,
	        ValueExpression   valueExpression,
	        Object            expressionValue,
	        boolean           evaluationProblem);

	/**
	 * Adapt type of the object returned from the ValueExpression
	 * 
	 * @param expressionType   Expression Type of ValueExpression
	 * @param evaluationProblem Flag indicating if any resolver in an ELContext
     *                          had a problem.
	 * @return Value to use in component
	 */
    public Class<?> adaptType(
        Class<?>     expressionType,
        boolean      evaluationProblem
	)
    {
        // evaluationProblem reflects resolver problems or a thrown exception during getType, not
        // null results.
        return(expressionType);
    }
}
