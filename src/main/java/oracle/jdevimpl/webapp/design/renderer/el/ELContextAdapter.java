package oracle.jdevimpl.webapp.design.renderer.el;

import java.util.Locale;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.VariableMapper;

/**
 * ELContextAdapter wraps an ELContext so that every value the resolver chain yields passes
 * through a ValueAdapter, and so that problems and nulls met on the way are recorded. Context
 * objects, functions, variables and the locale are those of the wrapped context.
 */
final class ELContextAdapter extends ELContext
{
    private final ELContext         elContext;
    private final ELResolverAdapter elResolverAdapter;

    ELContextAdapter(
        ELContext    elContext,
        ValueAdapter valueAdapter)
    {
        this.elContext         = elContext;
        // The resolver adapter is built once over the wrapped context's resolver, so problems and
        // nulls from every resolution on this context add up in one place.
        this.elResolverAdapter = new ELResolverAdapter(elContext.getELResolver(), valueAdapter);
        // Copies the wrapped context's locale at construction time; a later change to the wrapped
        // locale is not seen unless this copy is null.
        setLocale(elContext.getLocale());
    }

    /**
     * Returns true if a resolver failed, or if a top-level identifier did not resolve.
     */
    boolean hadProblem()
    {
        return elResolverAdapter.hadProblem();
    }

    /**
     * Returns true if a resolver yielded null.
     */
    boolean hadNull()
    {
        return elResolverAdapter.hadNull();
    }

    public ELResolver getELResolver()
    {
        // Handing out the adapter instead of the wrapped resolver is what sends every resolved
        // value through the ValueAdapter.
        return elResolverAdapter;
    }

    public FunctionMapper getFunctionMapper()
    {
        return elContext.getFunctionMapper();
    }

    public VariableMapper getVariableMapper()
    {
        return elContext.getVariableMapper();
    }

    public Object getContext(Class key)
    {
        return elContext.getContext(key);
    }

    public void putContext(Class key, Object contextObject)
    {
        elContext.putContext(key, contextObject);
    }

    public Locale getLocale()
    {
        // A locale set on this adapter wins. Only when it is null does the call fall back to the
        // wrapped context's current locale.
        Locale locale = super.getLocale();
        return locale != null ? locale : elContext.getLocale();
    }
}
