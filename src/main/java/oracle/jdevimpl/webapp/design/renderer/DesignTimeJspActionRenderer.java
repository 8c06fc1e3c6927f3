package oracle.jdevimpl.webapp.design.renderer;

import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
import oracle.jdevimpl.webapp.design.renderer.el.ELUtils;
import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.utils.RenderUtils;
import oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspTagInfo;
import oracle.jdevimpl.webapp.jsp.JspMetadataResolver;

/**
 * The default action renderer: runs a JSP custom tag (classic or simple) through the tag render
 * interface of the document, with the tag handler's own doStartTag and doEndTag. Subclasses for
 * particular tag libraries override doStartTag and doEndTag to add to or replace that.
 */
public class DesignTimeJspActionRenderer
  extends DesignTimeTagRenderer
{
  /**
   * The instance shared by all document contexts.
   */
  public static final DesignTimeJspActionRenderer INSTANCE = new DesignTimeJspActionRenderer();

  public DesignTimeJspActionRenderer()
  {
  }

  /**
   * Calls doStartTag on the tag handler.
   */
  protected int doStartTag(DesignTimeDocumentContext docContext,
                           RendererRenderContext renderContext,
                           HttpServletRequest servletRequest,
                           HttpServletResponse servletResponse,
                           DesignTimeJspTagInfo tagInfo)
    throws JspException
  {
    // Subclasses can run their own code before this or instead of it. The handler's result goes
    // back unchanged.
    return tagInfo.doStartTag();
  }

  /**
   * Calls doEndTag on the tag handler.
   */
  protected int doEndTag(DesignTimeDocumentContext docContext,
                         RendererRenderContext renderContext,
                         HttpServletRequest servletRequest,
                         HttpServletResponse servletResponse,
                         DesignTimeJspTagInfo tagInfo)
    throws JspException
  {
    return tagInfo.doEndTag();
  }

  /**
   * Finds the setter of the tag handler for an attribute: "value" is set with a public
   * one-argument setValue. The context is returned even when there is no setter, so a dynamic
   * attribute can still use its property name.
   */
  public static SetObjectPropertyContext getSetObjectPropertyContext(DesignTimeDocumentContext docContext,
                                                                     Method[] methods,
                                                                     XmlKey attrKey)
  {
    // The setter is looked up by the attribute's local name; its prefix is ignored.
    String propertyName = attrKey.getLocalName();
    String setterName = RenderUtils.getSetterName(propertyName);
    // No setter name means no setter, the same as a class without one.
    Method setter = setterName == null ? null : RenderUtils.findMethod(methods, setterName);
    return new SetObjectPropertyContext(propertyName, setter);
  }

  /**
   * Returns the value to set for an attribute, of the setter's parameter type: a ValueExpression
   * or MethodExpression for a deferred attribute, the evaluated expression for an EL value, and
   * otherwise the text converted to the type (a number, boolean or char; the text itself for a
   * String).
   */
  public static Object getObjectProperty(DesignTimeDocumentContext docContext,
                                         RenderContext renderContext,
                                         String attributeValue,
                                         HttpServletRequest servletRequest,
                                         SetObjectPropertyContext setObjectPropertyContext)
    throws Exception
  {
    // A null value is returned as null, even for a primitive setter.
    if (attributeValue == null)
    {
      return null;
    }

    Class<?> paramType = setObjectPropertyContext.getPropertyType();
    if (paramType == null)
    {
      // a dynamic attribute takes the evaluated value as it is
      paramType = Object.class;
    }
    String paramTypeName = paramType.getName();

    // Types are compared by name, so the match holds whichever class loader loaded the setter's
    // parameter type.
    if ("javax.el.ValueExpression".equals(paramTypeName))
    {
      // A deferred value is not evaluated here; it becomes an expression typed from the tag
      // library.
      return ELUtils.createValueExpression(docContext, attributeValue,
                                           _deferredValueType(docContext, renderContext,
                                                              setObjectPropertyContext.getPropertyName()),
                                           setObjectPropertyContext.getDeferredValueAdapter());
    }

    if ("javax.el.MethodExpression".equals(paramTypeName))
    {
      // The method expression always has an Object return type and no parameters.
      return ELUtils.createMethodExpression(docContext, attributeValue, Object.class, new Class[0]);
    }

    // The two expression types are checked first, so a "#{...}" for such a setter is never
    // evaluated here.
    if (ELUtils.isEvalExpression(attributeValue))
    {
      Object value =
        ELUtils.evaluateValueExpression(docContext, attributeValue, paramType,
                                        setObjectPropertyContext.getDeferredValueAdapter());
      // A value of the right type is kept as it is (an Integer for an int setter). Any other value
      // is converted from its text: a Long 5 for an int setter becomes "5" and then 5.
      if (value == null || _box(paramType).isInstance(value))
      {
        return value;
      }
      return RenderUtils.convertParamToType(paramType, value.toString());
    }

    return RenderUtils.convertParamToType(paramType, attributeValue);
  }

  /**
   * The type the tag library gives the attribute's deferred value (so a literal "2" for an int
   * property is coerced to 2), or Object when it names none or the type cannot be loaded.
   */
  private static Class<?> _deferredValueType(DesignTimeDocumentContext docContext,
                                             RenderContext renderContext, String attributeName)
  {
    JspMetadataResolver resolver = DesignTimeUtil.getJspMetadataResolver(docContext);
    String typeName = resolver == null || renderContext == null ? null :
      resolver.getDeferredValueType(getElementKey(renderContext.getActionNode()), attributeName);
    try
    {
      // Throwable is caught, so a type that is missing or fails to load, linkage errors included,
      // gives Object.
      return typeName == null ? Object.class : RenderUtils.getParamTypeClass(docContext, typeName);
    }
    catch (Throwable t)
    {
      return Object.class;
    }
  }

  private static Class<?> _box(Class<?> type)
  {
    // Reference types stay as they are.
    if (!type.isPrimitive())
      return type;
    if (type == int.class)
      return Integer.class;
    if (type == boolean.class)
      return Boolean.class;
    if (type == long.class)
      return Long.class;
    if (type == double.class)
      return Double.class;
    if (type == float.class)
      return Float.class;
    if (type == char.class)
      return Character.class;
    if (type == byte.class)
      return Byte.class;
    if (type == short.class)
      return Short.class;
    // void is the only primitive left.
    return Void.class;
  }

  /**
   * What setting one attribute on a tag handler class needs: the property name, the setter (null
   * when the class has none) and, for each use, the value adapter deferred expressions are
   * wrapped with.
   */
  public static final class SetObjectPropertyContext
  {
    private final String _propertyName;
    private final Method _setterMethod;
    /**
     * This is not final: it is set for each use, and a shared context keeps the last adapter set.
     */
    private ValueAdapter _deferredValueAdapter;

    public SetObjectPropertyContext(String propertyName, Method setterMethod)
    {
      _propertyName = propertyName;
      _setterMethod = setterMethod;
    }

    public String getPropertyName()
    {
      return _propertyName;
    }

    public Method getSetterMethod()
    {
      return _setterMethod;
    }

    /**
     * The type of the setter's parameter, or null when there is no setter.
     */
    public Class<?> getPropertyType()
    {
      // The setter must take at least one parameter; the first one gives the type.
      return _setterMethod == null ? null : _setterMethod.getParameterTypes()[0];
    }

    public void setDeferredValueAdapter(ValueAdapter valueAdapter)
    {
      _deferredValueAdapter = valueAdapter;
    }

    public ValueAdapter getDeferredValueAdapter()
    {
      return _deferredValueAdapter;
    }
  }
}
