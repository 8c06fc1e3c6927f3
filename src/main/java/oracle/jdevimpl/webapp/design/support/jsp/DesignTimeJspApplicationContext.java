package oracle.jdevimpl.webapp.design.support.jsp;

import java.util.ArrayList;
import java.util.HashMap;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELContextEvent;
import javax.el.ELContextListener;
import javax.el.ELResolver;
import javax.el.ExpressionFactory;
import javax.el.FunctionMapper;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.ResourceBundleELResolver;
import javax.el.ValueExpression;
import javax.el.VariableMapper;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.el.ImplicitObjectELResolver;
import javax.servlet.jsp.el.ScopedAttributeELResolver;

import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.el.ELUtils;

/**
 * Implementation of the JspApplicationContext Interface.
 */

public class DesignTimeJspApplicationContext implements JspApplicationContext {

  /** Listeners to notify upon creating a new ELContext instance */
  private ArrayList<ELContextListener> elCtxListeners;

  /** Lists of resolvers to resolve EL expressions - includes the
    * standard and custom resolvers.
    */
  private ArrayList<ELResolver> elResolvers;

  /**
   * Constructor.
   */

  public DesignTimeJspApplicationContext() {
    elCtxListeners = new ArrayList<ELContextListener>();
    elResolvers = new ArrayList<ELResolver>();
  }

  /**
   * Adds an ELResolver to be used for all EL evaluations for this application.
   *
   * @param elResolver To add to the application
   */

  public void addELResolver(ELResolver elResolver) {
    // Order of addition is the order these resolvers are tried, between implicit objects and the
    // standard resolvers.
    elResolvers.add(elResolver);
  }


  /**
   * Returns the ExpressionFactory singleton instance for this application to use.
   *
   * @return This application's ExpressionFactory
   */

  public ExpressionFactory getExpressionFactory() {
    return ELUtils.getExpressionFactory();
  }

  /**
   * Registers a ELContextListener that will be notified on creation of new ELContexts.
   */

  public void addELContextListener(ELContextListener elContextListener) {
    elCtxListeners.add(elContextListener);
  }

  /**
   * Create a new ELContext instance with a fresh variable mapper and
   * the composite EL resolver, and notify the registered listeners.
   *
   * @return the new ELContext.
   */

  ELContext createELContext() {
    // A fresh variable mapper and resolver chain are built per call, so contexts share only the
    // registered resolvers and listeners.
    DesignTimeELContext cenv = new DesignTimeELContext();
    cenv.setVariableMapper(new DesignTimeVariableMapper());
    cenv.setELResolver(createELResolver());
    notifyELContextListeners(cenv);
    return cenv;
  }


  /**
   * Creates a composite ELResolver that includes the following EL resolvers
   * in order -
   * <ul>
   * <li> Implicit EL objects
   * <li> ELResolvers registered via the JspApplicationContext interface
   * <li> MapELResolver
   * <li> ResourceBundleELResolver
   * <li> ListELResolver
   * <li> ArrayELResolver
   * <li> BeanELResolver
   * <li> ScopedAttributeELResolver
   * </ul>
   *
   * @return the composite ELResolver
   */

  private ELResolver createELResolver() {
    CompositeELResolver r = new CompositeELResolver();
    // CompositeELResolver stops at the first resolver that sets propertyResolved, so implicit
    // objects shadow custom resolvers, which in turn shadow the standard ones.
    r.add( new ImplicitObjectELResolver() );
    for (ELResolver e : elResolvers) {
      r.add(e);
    }
    r.add( new MapELResolver() );
    r.add( new ResourceBundleELResolver());
    r.add( new ListELResolver() );
    r.add( new ArrayELResolver() );
    r.add( new BeanELResolver() );
    // Scoped attributes come last so they are tried only after every other resolver.
    r.add( new ScopedAttributeELResolver() );
    return r;
  }

  /**
   * Notify all listeners of creation of a new ELContext instance.
   *
   * @param elContext Newly created instance
   */
  private void notifyELContextListeners(ELContext elContext) {
    // Listeners run in registration order and only on contexts created after they are added.
    for (ELContextListener elListener : elCtxListeners) {
      try {
        // Each listener gets its own event object.
        elListener.contextCreated(new ELContextEvent(elContext));
      }
      catch (Throwable t) {
        DesignTimeUtil.logMessage(DesignTimeMessagesArb.
          format(10,
          elListener.getClass().getName(), "contextCreated"), t);
      }
    }
  }

  /**
   * Plain holder; the function mapper is never set by createELContext, so it stays null unless a
   * caller sets it.
   */
  static class DesignTimeELContext extends ELContext {
    private ELResolver elResolver;
    private FunctionMapper funcMapper;
    private VariableMapper varMapper;

    public ELResolver getELResolver() {
      return elResolver;
    }
    public void setELResolver(ELResolver elResolver) {
      this.elResolver = elResolver;
    }
    public FunctionMapper getFunctionMapper() {
      return funcMapper;
    }
    public void setFunctionMapper(FunctionMapper funcMapper) {
      this.funcMapper = funcMapper;
    }
    public VariableMapper getVariableMapper() {
      return varMapper;
    }
    public void setVariableMapper(VariableMapper varMapper) {
      this.varMapper = varMapper;
    }
    public String toString() {
      return "ELContext";
    }
  }

  static class DesignTimeVariableMapper extends VariableMapper {

    HashMap<String, ValueExpression> vmapper = new HashMap<String, ValueExpression>();

    public ValueExpression resolveVariable(String variable) {
      ValueExpression expr = vmapper.get(variable);
      return expr;
    }

    /**
     * Returns the previous expression on replacement; removing with a null expression always
     * returns null, even if a value existed.
     */
    public ValueExpression setVariable(String variable, 
                                       ValueExpression expression) {
      ValueExpression ret = null;
      if (expression == null) {
        vmapper.remove(variable);
      } else {
        ret = vmapper.get(variable);
        vmapper.put(variable, expression);
      }
      return ret;
    }

    public String toString() {
      return "VariableMapper";
    }
  }
}
