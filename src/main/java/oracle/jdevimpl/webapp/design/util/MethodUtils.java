package oracle.jdevimpl.webapp.design.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflection helpers of the design-time engine, which reaches classes of the web application
 * (loaded by another class loader) only by reflection. Public methods are found with
 * Class.getMethod and made accessible, so public methods of non-public classes can be called.
 */
public final class MethodUtils
{
  private MethodUtils()
  {
  }

  /**
   * Creates an instance with the public one-argument constructor taking argClass.
   */
  public static Object newInstance(Class<?> clazz, Class<?> argClass, Object argValue)
    throws InstantiationException, IllegalAccessException, NoSuchMethodException,
           InvocationTargetException
  {
    // getConstructor matches only a public constructor whose parameter type is exactly argClass,
    // not a supertype of it.
    Constructor<?> constructor = clazz.getConstructor(argClass);
    constructor.setAccessible(true);
    // An exception thrown by the constructor arrives as the cause of an InvocationTargetException.
    return constructor.newInstance(argValue);
  }

  /**
   * Calls a public static method without arguments.
   */
  public static Object invokeOnClass(Class<?> clazz, String methodName)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    // Empty arrays match only a method that declares no parameters.
    return invokeOnClass(clazz, methodName, new Class[0], new Object[0]);
  }

  /**
   * Calls a public static method with one argument of the given type.
   */
  public static Object invokeOnClass(Class<?> clazz, String methodName, Class<?> argClass,
                                     Object argValue)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return invokeOnClass(clazz, methodName, new Class[] { argClass }, new Object[] { argValue });
  }

  public static Object invokeOnClass(Class<?> clazz, String methodName, Class<?>[] argClasses,
                                     Object[] argValues)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    // Parameter types must match exactly; a primitive parameter needs int.class, not
    // Integer.class. Public static methods inherited from a superclass are found as well.
    Method method = clazz.getMethod(methodName, argClasses);
    method.setAccessible(true);
    // The null target works only for a static method; an instance method found by this name throws
    // NullPointerException here.
    return method.invoke(null, argValues);
  }

  /**
   * Calls a public method without arguments on the object.
   */
  public static Object invokeOnObject(Object object, String methodName)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return invokeOnObject(object, methodName, new Class[0], new Object[0]);
  }

  /**
   * Calls a public method with one argument of the given type on the object.
   */
  public static Object invokeOnObject(Object object, String methodName, Class<?> argClass,
                                      Object argValue)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    return invokeOnObject(object, methodName, new Class[] { argClass }, new Object[] { argValue });
  }

  public static Object invokeOnObject(Object object, String methodName, Class<?>[] argClasses,
                                      Object[] argValues)
    throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    // The lookup uses the object's runtime class, so public methods of that class are found even
    // if the caller's declared type lacks them.
    Method method = object.getClass().getMethod(methodName, argClasses);
    method.setAccessible(true);
    return method.invoke(object, argValues);
  }
}
