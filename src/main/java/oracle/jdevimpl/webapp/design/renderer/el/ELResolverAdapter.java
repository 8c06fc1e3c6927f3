package oracle.jdevimpl.webapp.design.renderer.el;

import java.beans.FeatureDescriptor;
import java.util.Iterator;

import javax.el.ELContext;
import javax.el.ELResolver;

/**
 * ELResolverAdapter provides adaption of ELResolver to shuntle results
 * from the el resolver chain through a ValueAdapter.
 *
 */
final class ELResolverAdapter extends ELResolver
{
    /**
     * The flags are set but never reset, so one instance reports every problem or null seen since
     * it was created.
     */
    private ELResolver      elResolver;
    private ValueAdapter    valueAdapter;
    private boolean         hadProblem = false;
    private boolean         hadNull    = false;

    /**
     * Creates an ELResolverAdapter instance.
     * 
     * @param elResolver    ELResolver to adapt
     * @param valueAdapter  The value adapter that will pass results
     *                      from through resolver chain
     */
    ELResolverAdapter(
        ELResolver elResolver,
        ValueAdapter valueAdapter
        )
    {
        this.elResolver   = elResolver;
        this.valueAdapter = valueAdapter;
    }

    /**
     * Returns if this resolver had a problem
     *
     * @return true - had a problem
     */
    public boolean hadProblem()
    {
        return hadProblem;
    }

    /**
     * Returns if this resolver had a null value
     *
     * @return true - had a null value
     */
    public boolean hadNull()
    {
        return hadNull;
    }

    public Object getValue(
        final ELContext context, 
        final Object base, 
        final Object property)
    {
        Object value = null;
    
        try
        {
            // Any Throwable from the wrapped resolver or the adapter is swallowed and only
            // recorded in hadProblem, so evaluation carries on and returns null instead of
            // failing.
            value = elResolver.getValue(context, base, property);
            if (valueAdapter != null)
            {
                value = valueAdapter.adaptValue(base, property, value);
            }
            // The null check runs after adaptation, so an adapter that turns a value into null
            // also sets hadNull.
            if (value == null)
            {
                hadNull = true;
                // A null base means a top-level identifier did not resolve, which counts as a
                // problem as well as a null; a null property of a resolved base is only a null.
                if (base == null)
                {
                    hadProblem = true;
                }
            }
        }
        catch (Throwable t)
        {
            hadProblem = true;
        }

        return(value);
    }

    /**
     * Only getValue goes through the value adapter and records problems; the other operations pass
     * straight to the wrapped resolver and let its exceptions propagate.
     */
    public Class<?> getType(
        ELContext context, 
        Object base, 
        Object property)
    {
        return(elResolver.getType(context, base, property));
    }

    public void setValue(
        ELContext context, 
        Object base, 
        Object property, 
        Object value)
    {
        elResolver.setValue(context, base, property, value);
    }

    public boolean isReadOnly(
        ELContext context, 
        Object base, 
        Object property)
    {
        return(elResolver.isReadOnly(context, base, property));
    }

    public Iterator<FeatureDescriptor> getFeatureDescriptors(
        ELContext context, 
        Object base)
    {
        return(elResolver.getFeatureDescriptors(context, base));
    }

    public Class<?> getCommonPropertyType(ELContext context, Object base)
    {
        return(elResolver.getCommonPropertyType(context, base));
    }
}
