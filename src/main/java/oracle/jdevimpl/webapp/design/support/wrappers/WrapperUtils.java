package oracle.jdevimpl.webapp.design.support.wrappers;

/**
 * Utilities for handling wrapper instatiation and error logging.
 */
public interface WrapperUtils {
  /**
   * Instatiates the wrapped class for the specified wrapper class.
   *
   * @param wrapperClass the wrapper class.
   * @return the instatiated wrapped object or null if the wrapped class
   *     could not be instatiated.
   */
  public Object instantiateWrappedClass(
    Class wrapperClass);

  /**
   * Instatiates the wrapped class for the specified wrapper class
   *
   * @param wrapperClass the wrapper class.
   * @return the instatiated wrapped object or null if the wrapped class
   *     could not be instatiated.
   */
  public Object instantiateWrappedClass(
    Class wrapperClass,
    Class oldBaseClass,
    Object oldobject);
  /**
   * Logs any method problems.
   *
   * @param object the object for which the method was called.
   * @param methodName the name of the method.
   * @param t the error or exception that occured during the call.
   */
  public void logMethodProblem(
    Object object,
    String methodName,
    Throwable t);

}
