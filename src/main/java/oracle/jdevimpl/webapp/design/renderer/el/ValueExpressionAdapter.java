/*
 * Wraps a ValueExpression so that each evaluation runs against a context from
 * ELUtils.adaptELContext and its outcome passes through a ValueAdapter. getValue gathers the
 * problem and null flags the context adapter reports, or forces them on suppression or exception,
 * and hands value and flags to adaptValue. getType does the same through adaptType. The remaining
 * members delegate to the wrapped expression.
 */
package oracle.jdevimpl.webapp.design.renderer.el;

import javax.el.ELContext;
import javax.el.ValueExpression;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;

/**
 * ValueExpressionAdapter wraps a ValueExpression object adapting
 * it with an ValueAdapter when performing EL evaluations.
 *
 */
final class ValueExpressionAdapter extends ValueExpression
{
    public ValueExpressionAdapter(
        ValueExpression valueExpression, 
        ValueAdapter    valueAdapter)
    {
        this.valueExpression = valueExpression;
        this.valueAdapter    = valueAdapter;
    }

    /**
     * When suppressEvaluation is true, the wrapped expression is never evaluated and the adapter
     * sees null with the null flag set. A thrown exception is swallowed: the value becomes null
     * and hadProblem true, while hadNull keeps whatever the context adapter had recorded before
     * the failure.
     */
    public Object getValue(ELContext elContext)
    {
        ELContextAdapter    elContextAdapter = 
            ELUtils.adaptELContext(elContext, this.valueAdapter);
        Object              expressionValue  = null;
        boolean             hadProblem       = false;
        boolean             hadNull          = false;
        
        if (valueAdapter.suppressEvaluation())
        {
            expressionValue = null;
            hadProblem      = false;
            hadNull         = true;
        }
        else
        {
            try
            {
                expressionValue = this.valueExpression.getValue(elContextAdapter);
                hadProblem      = elContextAdapter.hadProblem();
                hadNull         = elContextAdapter.hadNull();
            }
            catch (Throwable t)
            {
                expressionValue = null;
                hadProblem      = true;
                hadNull         = elContextAdapter.hadNull();
            }
        }

        return(_adaptValue(elContextAdapter, expressionValue, hadProblem, hadNull));
    }

    /**
     * Passes hadProblem || hadNull as the problem flag, so a plain null result also reaches the
     * adapter as a problem. The adapter runs under the original context class loader, and the
     * finally block then installs the web app's loader, matching callers such as
     * ELUtils.evaluateValueExpression that run under that loader.
     */
    private Object _adaptValue(
        ELContext       context, 
        Object          expressionValue,
        boolean         hadProblem,
        boolean         hadNull)
    {
        // Expects the context to carry a DesignTimeDocumentContext, as put there by
        // ELUtils.adaptELContext or ELUtils.getELContext.
        DesignTimeDocumentContext docContext =
            (DesignTimeDocumentContext)context.getContext(DesignTimeDocumentContext.class);

        Thread currentThread = Thread.currentThread();

        currentThread.setContextClassLoader(
            docContext.getDesignTimeWebApp().getOriginalContextLoader());
        
        try
        {
            return(this.valueAdapter.adaptValue(context, this.valueExpression, 
                                                expressionValue, 
                                                hadProblem || hadNull));
        }
        finally
        {
            currentThread.
            setContextClassLoader(docContext.getDesignTimeWebApp().getClassLoader());
        }
    }

    public void setValue(ELContext elContext, Object object)
    {
    }

    /**
     * If the wrapped expression throws, the result is false.
     */
    public boolean isReadOnly(ELContext elContext)
    {
        boolean readOnly = true;

        try
        {
            readOnly = this.valueExpression.isReadOnly(elContext);
        }
        catch(Throwable t)
        {
            readOnly = false;
        }

        return(readOnly);
    }

    /**
     * Unlike getValue, only the context adapter's problem flag counts here, not a null result; an
     * exception yields a null type with the error flag set, and adaptType decides the final class.
     */
    public Class<?> getType(ELContext elContext)
    {
        Class<?>         expressionType  = null;
        boolean          evaluationError = false;
        ELContextAdapter elContextAdapter = 
            ELUtils.adaptELContext(elContext, this.valueAdapter);

        try
        {
            expressionType  = this.valueExpression.getType(elContextAdapter);
            evaluationError = elContextAdapter.hadProblem();
        }
        catch (Throwable t)
        {
            expressionType  = null;
            evaluationError = true;
        }
        
        return(this.valueAdapter.adaptType(expressionType, evaluationError));
    }

    public Class<?> getExpectedType()
    {
        return(this.valueExpression.getExpectedType());
    }

    public String getExpressionString()
    {
        return(this.valueExpression.getExpressionString());
    }

    public boolean isLiteralText()
    {
        return(this.valueExpression.isLiteralText());
    }

    /**
     * Delegates to the wrapped expression, so the value adapter plays no part in equality or
     * hashing.
     */
    public boolean equals(Object object)
    {
        return(this.valueExpression.equals(object));
    }

    public int hashCode()
    {
        return(this.valueExpression.hashCode());
    }

    private ValueExpression valueExpression = null;
    private transient ValueAdapter valueAdapter = null;
}
