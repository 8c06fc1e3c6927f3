package oracle.jdevimpl.webapp.design.renderer.el;

import com.sun.el.ExpressionFactoryImpl;

import java.util.List;

import javax.el.ELContext;
import javax.el.ELException;
import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.el.MethodInfo;
import javax.el.ValueExpression;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;

/**
 * Design time utilities for EL expressions
 *
 */
public class ELUtils 
{
    private ELUtils() 
    {
        // empty
    }

    /**
     * Tests if a string is an EL expression.
     * 
     * @param expression expression to test
     * @return <code>true</code>  if expression is an EL expression.
     *         <code>false</code> if expression is not an EL expression.
     */
    public static boolean isEvalExpression(String expression)
    {
        return(isDeferredExpression(expression) ||
               isImmediateExpression(expression));
    }

    /**
     * Tests if a string is a deferred EL expression.
     * 
     * @param expression expression to test
     * @return <code>true</code>  if expression is a deferred EL expression.
     *         <code>false</code> if expression is not a deferred EL expression.
     */
    public static boolean isDeferredExpression(String expression)
    {
        // A null expression is never EL, so callers can pass attribute values unchecked.
        if (null == expression) {
            return false;
        }

        // Only the first "#{" and the first '}' are compared, so "a}#{b}" is not treated as
        // deferred, because its first brace comes before the opener.
        int start    = expression.indexOf("#{");
        int endBrace = expression.indexOf('}');

        return (start != -1) && (start < endBrace);
    }

    /**
     * Tests if a string is an immediate EL expression.
     * 
     * @param expression expression to test
     * @return <code>true</code>  if expression is a immediate EL expression.
     *         <code>false</code> if expression is not a immediate EL expression.
     */
    public static boolean isImmediateExpression(String expression)
    {
        if (null == expression) {
            return false;
        }

        int start    = expression.indexOf("${");
        int endBrace = expression.indexOf('}');

        return (start != -1) && (start < endBrace);
    }

    /**
     * Creates a ValueExpression
     * 
     * @param docContext    DesignTimeDocumentContext
     * @param expression    Text of operation to represent as ValueExpression
     * @param expectedType  Type of ValueExpression to create
     * @return ValueExpression instance
     * @throws ELException
     */
    public static ValueExpression createValueExpression(
        DesignTimeDocumentContext docContext,
        String                    expression, 
        Class<?>                  expectedType
        ) 
        throws ELException
    {
        return(createValueExpression(docContext, 
                                    expression, expectedType, null)
        );
    }

    /**
     * Creates an adapted ValueExpression
     * 
     * @param docContext    DesignTimeDocumentContext
     * @param expression    Text of operation to represent as ValueExpression
     * @param expectedType  Type of ValueExpression to create
     * @param valueAdapter  Value adapter to wrap the ValueExpression result
     * @return ValueExpression instance
     * @throws ELException
     */
    public static ValueExpression createValueExpression(
        DesignTimeDocumentContext docContext,
        String                    expression, 
        Class<?>                  expectedType,
        ValueAdapter              valueAdapter
        ) 
        throws ELException
    {
        DesignTimeWebApp   designTimeWebApp = docContext.getDesignTimeWebApp();
        ELContext          elContext        = getELContext(docContext);
        Thread             currentThread    = Thread.currentThread();
    
        // Expressions are built and resolved with the web app's class loader as the context
        // loader, and the finally block always restores the original loader, even when creation
        // throws.
        currentThread.setContextClassLoader(designTimeWebApp.getClassLoader());
        try
        {
            return(createValueExpression(elContext, 
                                         expression, expectedType, valueAdapter));
        }
        finally
        {
            currentThread.
                setContextClassLoader(designTimeWebApp.getOriginalContextLoader());
        }
    }

    /**
     * Evalutate an expression to its value
     * 
     * @param docContext    DesignTimeDocumentContext
     * @param expression    Text of operation to represent as ValueExpression
     * @param expectedType  Type of ValueExpression to create
     * @return evaluated value of the expression
     * @throws ELException
     */
    public static Object evaluateValueExpression(
        DesignTimeDocumentContext docContext,
        String                    expression, 
        Class<?>                  expectedType
        ) 
        throws ELException
    {
        return(evaluateValueExpression(docContext, expression, expectedType, null));
    }

    /**
     * Evalutate an expression to its value
     * 
     * @param docContext    DesignTimeDocumentContext
     * @param expression    Text of operation to represent as ValueExpression
     * @param expectedType  Type of ValueExpression to create
     * @param valueAdapter  Value adapter to wrap the ValueExpression result
     * @return evaluated value of the expression
     * @throws ELException
     */
    public static Object evaluateValueExpression(
        DesignTimeDocumentContext docContext,
        String                    expression, 
        Class<?>                  expectedType,
        ValueAdapter              valueAdapter
        ) 
        throws ELException
    {
        DesignTimeWebApp designTimeWebApp = docContext.getDesignTimeWebApp();
        ELContext        elContext        = getELContext(docContext);
        Thread           currentThread    = Thread.currentThread();
    
        currentThread.setContextClassLoader(designTimeWebApp.getClassLoader());
        try
        {
            ValueExpression valueExpression = 
                createValueExpression(elContext, 
                                      expression, expectedType, valueAdapter);

            return(valueExpression.getValue(elContext));
        }
        finally
        {
            currentThread.
                setContextClassLoader(designTimeWebApp.getOriginalContextLoader());
        }
    }

    /**
     * Evalutate a ValueExpression to its value
     * 
     * @param docContext        DesignTimeDocumentContext
     * @param valueExpression   ValueExpression
     * @return ValueExpression result
     * @throws ELException
     */
    public static Object evaluateValueExpression(
        DesignTimeDocumentContext docContext, 
        ValueExpression           valueExpression)
        throws ELException
    {
        DesignTimeWebApp designTimeWebApp = docContext.getDesignTimeWebApp();
        ELContext elContext             = getELContext(docContext);
        Thread    currentThread         = Thread.currentThread();

        currentThread.setContextClassLoader(designTimeWebApp.getClassLoader());
        try
        {
            return(valueExpression.getValue(elContext));
        }
        finally
        {
            currentThread.
                setContextClassLoader(designTimeWebApp.getOriginalContextLoader());
        }
    }

    /**
     * Creates a ValueExpression wrapped with a ValueAdapter
     * 
     * @param elContext     ELContext to use for evaluation
     * @param expression    Text of operation to represent as ValueExpression
     * @param expectedType  Type of ValueExpression to create
     * @param valueAdapter  Value adapter to wrap the ValueExpression result
     * @return ValueExpression instance
     * @throws ELException
     */
    public static ValueExpression createValueExpression(
        ELContext      elContext,
        String         expression, 
        Class<?>       expectedType,
        ValueAdapter   valueAdapter
        ) 
        throws ELException
    {
        try
        {           
            ValueExpression valueExpression = _expressionFactory.
                createValueExpression(elContext, expression, expectedType);

            // Without an adapter, or for literal text that has nothing to resolve, the plain
            // expression is returned unwrapped.
            if (valueAdapter == null)
            {
                return(valueExpression);
            }

            if (valueExpression.isLiteralText())
            {
                return(valueExpression);
            }

            return(new ValueExpressionAdapter(valueExpression, valueAdapter));
        }
        catch(ELException elEx)
        {
            throw(elEx);
        }
    }

    /**
     * Creates a MethodExpression
     * 
     * @param docContext           DesignTimeDocumentContext
     * @param expression           Text of operation to represent as MethodExpression
     * @param expectedReturnType   Return type of MethodExpression to create
     * @param expectedParamTypes   Method parameter types
     * @return MethodExpression instance
     * @throws ELException
     */
    public static MethodExpression createMethodExpression(
        DesignTimeDocumentContext  docContext,
        String                     expression, 
        Class<?>                   expectedReturnType,
        Class<?>[]                 expectedParamTypes
        ) 
        throws ELException
    {
        DesignTimeWebApp designTimeWebApp = docContext.getDesignTimeWebApp();
        ELContext        elContext        = getELContext(docContext);
        Thread           currentThread    = Thread.currentThread();

        currentThread.setContextClassLoader(designTimeWebApp.getClassLoader());
        try
        {
            return(_expressionFactory.createMethodExpression(
                elContext, expression, expectedReturnType, expectedParamTypes));
        }
        finally
        {
            currentThread.
                setContextClassLoader(designTimeWebApp.getOriginalContextLoader());
        }
    }
    
    /**
     * Evaluate a MethodExpression returning a MethodInfo
     * 
     * @param docContext            DesignTimeDocumentContext
     * @param methodExpression      MethodExpression instance
     * @return MethodInfo of the method expression
     * @throws ELException
     */
    public static MethodInfo evaluateMethodExpression(
        DesignTimeDocumentContext  docContext,
        MethodExpression           methodExpression
        ) 
        throws ELException
    {
        DesignTimeWebApp designTimeWebApp = docContext.getDesignTimeWebApp();
        ELContext        elContext        = getELContext(docContext);
        Thread           currentThread    = Thread.currentThread();

        currentThread.setContextClassLoader(designTimeWebApp.getClassLoader());
        try
        {
            return(methodExpression.getMethodInfo(elContext));
        }
        finally
        {
            currentThread.
                setContextClassLoader(designTimeWebApp.getOriginalContextLoader());
        }
    }

    /**
     * One factory is shared by every document and thread.
     */
    private final static ExpressionFactory _expressionFactory = 
        new ExpressionFactoryImpl();

    public static ExpressionFactory getExpressionFactory()
    {
        return(_expressionFactory);
    }

    /**
     * The provider list is read once, when the class loads, so providers registered with the
     * engine later are not seen.
     */
    private final static List<ELContextProvider> elContextProviders = 
        DesignTimeEngine.getInstance().getELContextProviders();

    private static final String EL_CONTEXT = ELContext.class.getName();

    private static ELContext getELContext(DesignTimeDocumentContext docContext)
    {
        // The ELContext is cached as a document attribute, keyed by the ELContext class name, so
        // each document keeps a single context.
        ELContext elContext = 
            (ELContext)docContext.getAttribute(EL_CONTEXT);

        if (elContext == null) {
            // The first provider that returns a non-null context wins, and that context is linked
            // back to the document so adapters can find it. If no provider answers, null is
            // returned and nothing is cached.
            for (ELContextProvider elContextProvider : elContextProviders) {
                elContext = elContextProvider.getELContext(docContext);
                if ( elContext != null ) {
                    docContext.setAttribute(EL_CONTEXT, elContext);
                    elContext.putContext(DesignTimeDocumentContext.class, 
                                         docContext);
                    break;
                }
            }
        }
        
        return(elContext);
    }

    /**
     * Wraps an ELContext with an ELContextAdapter.
     * 
     * @param elContext     ELContext to wrap
     * @param valueAdapter  Adapter of values
     * @return ELContextAdapter instance
     */
    static ELContextAdapter adaptELContext(
        ELContext     elContext,
        ValueAdapter  valueAdapter
        )
    {
        // The document is recovered from the first provider that recognizes the context. If none
        // does, the context stays without a document, and code that later reads it, such as
        // ValueExpressionAdapter._adaptValue, gets null.
        if (elContext.getContext(DesignTimeDocumentContext.class) == null) {
            for (ELContextProvider elContextProvider : elContextProviders) {
                DesignTimeDocumentContext docContext = 
                    elContextProvider.getDocContext(elContext);
                
                if (docContext != null) {
                    elContext.putContext(DesignTimeDocumentContext.class, 
                                         docContext);
                    break;
                }
            }
        }

        // return adapted elContext even if no docContext was found
        return(new ELContextAdapter(elContext, valueAdapter));
    }
}
