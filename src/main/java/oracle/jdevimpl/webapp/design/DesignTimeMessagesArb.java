package oracle.jdevimpl.webapp.design;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

/**
 * 
 * Design-time message bundle, with static accessors that delegate to the bundle loaded for the current locale.<br/>
 *
 */
public final class DesignTimeMessagesArb extends oracle.ide.util.ArrayResourceBundle 
{
  /**
   * Loaded once when the class initializes, through this class's own loader so the locale-specific
   * subclasses in the same package are found. The cast assumes every variant found extends
   * ArrayResourceBundle; any other bundle type fails class initialization.
   */
  private static final ArrayResourceBundle resources =
      (ArrayResourceBundle)BundleLoader.getBundle(DesignTimeMessagesArb.class.getName(), DesignTimeMessagesArb.class.getClassLoader());

  /**
   * Returns the bundle loaded for this class.
   */
  public static final ArrayResourceBundle getInstance() {
    // Returns the shared bundle chosen for the locale at class load, not this class's own table,
    // so later locale changes are not picked up.
    return resources;
  }

  // Static accessors delegate to the loaded bundle
  protected Object[] getContents() { return contents; }
  /**
   * Each accessor reads from the loaded locale bundle, so a key must be a valid index into that
   * bundle's table as well as this one.
   */
  public static String getString(int key) { return resources.getStringImpl(key);  }
  public static char getChar(int key) { return resources.getCharImpl(key); }
  /**
   * The entries here are all strings, so an accessor expecting another type depends on how
   * getIntegerImpl converts or rejects them.
   */
  public static Integer getInteger(int key) { return resources.getIntegerImpl(key); }
  
  /**
   * Keys are positions in contents: constant N selects the Nth entry. Keep the numbering
   * contiguous and in step with the array order, or messages shift onto the wrong key.
   */
  public static final int UNABLE_TO_LOAD_CONFIGURATION_CLASS_WRONG_TYPE = 0;
  public static final int UNABLE_TO_LOAD_CONFIGURATION_CLASS       = 1;
  public static final int UNABLE_TO_INITIALIZE_CONFIGURATION_CLASS = 2;
  public static final int INVALID_PARAMETER_IN_QUERY_STRING        = 3;
  public static final int PROBLEM_EXECUTING_PAGE                   = 4;
  public static final int PROBLEM_EXECUTING_PAGE_USING_FALLBACK    = 5;
  public static final int PROBLEM_EXECUTING_PAGE_DISABLE_ALL       = 6;
  public static final int UNABLE_TO_LOAD_CLASS_WRONG_TYPE          = 7;
  public static final int UNABLE_TO_LOAD_CLASS                     = 8;
  public static final int UNABLE_TO_INSTANTIATE_WRAPPED_CLASS      = 9;
  public static final int PROBLEM_IN_WRAPPED_METHOD                = 10;
  public static final int PROBLEM_IN_WRAPPED_CLASS                 = 11;
  public static final int PROBLEM_LOCATING_FACESCONTEXT            = 12;
  public static final int PROBLEM_CONFIGURING_FACES                = 13;
  public static final int FAILED_TO_LOAD_CLASS                     = 14;
  public static final int ERROR_IN_TAG_METHOD                      = 15;
  public static final int ERROR_IN_TAG_BODY                        = 16;
  public static final int ERROR_EXERCISING_TAG                     = 17;
  public static final int COULD_NOT_FIND_TAG_CLASS                 = 18;
  public static final int UNABLE_TO_LOAD_TAG                       = 19;
  public static final int UNABLE_TO_INSTANTIATE_TAG                = 20;
  public static final int COULD_NOT_FIND_FACELET_TAG               = 21;
  public static final int UNKNOWN_FACELET_NAMESPACE                = 22;
  public static final int UNKNOWN_FACELET_NAMESPACE_PREFIX         = 23;
  public static final int UNABLE_TO_SET_PROPERTY                   = 24;
  public static final int UNABLE_TO_EVALUATE_ATTRIBUTE             = 25;
  public static final int UNABLE_TO_SET_ATTRIBUTE                  = 26;
  public static final int UNABLE_TO_SET_REQUIRED_ATTRIBUTE         = 27;
  public static final int UNABLE_TO_EVALUATE_CONVERTER             = 28;
  public static final int UNABLE_TO_EVALUATE                       = 29;
  public static final int UNABLE_TO_EXECUTE_MISSING_ATTRIBUTES     = 30;
  public static final int REQUIRED_ATTRIBUTES_MISSING              = 31;
  /**
   * Wraps one already-formatted text with the warning prefix.
   */
  public static final int WARNING_PREFIX                           = 32;
  /**
   * The three EL fallback entries are plain sample values with no placeholders, so they can be
   * fetched with getString and need no format call.
   */
  public static final int EL_FALLBACK_STRING                       = 33;
  public static final int EL_FALLBACK_NUMBER                       = 34;
  public static final int EL_FALLBACK_CHARACTER                    = 35;
  /**
   * Last index is 36, so contents must hold exactly 37 entries; a new key goes at the end with its
   * text appended in the same position.
   */
  public static final int UNABLE_TO_LOAD_RESOURCE                  = 36;
  

 /**
  * Placeholders {0}, {1}, {2} are filled in argument order by the format methods. For example,
  * format(FAILED_TO_LOAD_CLASS, "a.B") gives "WARNING: Failed to load class a.B.".
  */
 private static final Object[] contents = {
  "WARNING: Unable to load {0} {1}. Not a {2}. Check project libraries configuration.",
  "WARNING: Unable to load {0} {1}. Check project libraries configuration.",
  "WARNING: Unable to initialize {0} {1}. Check project libraries configuration.",
  "Invalid parameter \"{0}\" in query string.",
  "WARNING: A problem was encountered executing the page.",
  "WARNING: A problem was encountered executing the page.  Using fallback rendering.",
  "WARNING: A problem was encountered executing the page.  Disabling all servlets and filters until next reset.",
  "WARNING: Unable to load {0} {1}. Not a {2}.",
  "WARNING: Unable to load {0} {1}.",
  "WARNING: Unable to instantiate {0}.",
  "WARNING: A problem occurred in {0}.{1}().",
  "WARNING: A problem occurred in {0}.",
  "WARNING: Unable to locate FacesContext.  Check project libraries configuration.",
  "WARNING: A problem occurred configuring JavaServer Faces.",
  "WARNING: Failed to load class {0}.",
  "Error in {0}.{1}() while servicing {2}.",
  "Error in {0} tag body.",
  "Error exercising tag {0} while servicing {1}.",
  "Could not find tag class. Namespace: {0}, Tag: {1}.",
  "Unable to load tag. Namespace: {0}, Tag: {1}. Tag class: {2}.",
  "Unable to instantiate tag. Namespace: {0}, Tag: {1}. Tag class: {2}.",
  "Tag Library supports namespace: {0}, but no tag was defined for name: {1}.",
  "Tag Library does not support namespace: {0} (tag name: {1}).", 
  "{0} No Namespace matched for: {1}.", 
  "Unable to set property. {0}() expected type {1}, called with {2}.",
  "Unable to evaluate attribute {0} on tag {1}.  Value: {2}.",
  "Unable to set attribute {0} on tag {1}.  Value: {2}.",
  "Unable to set required attribute {0} on tag {1}.  Value: {2}.",
  "Unable to evaluate converter {0} on tag {1}.", 
  "Problem evaluating {0} : {1}.",
  "Unable to execute {0} in Design view : {1}.",
  "Required attributes were missing or could not be set: {0}",
  "WARNING: {0}",
  "ABC",
  "123",
  "A",
  "WARNING: Unable to load resource {0} ({1})."
  };
  
  /**
   * Formats the message with the specified key for the current locale.<br/>
   * @param msgkey a key value referencing a message resource entry<br/>
   * @param param1 contains the substitution parameters for the formatted message<br/>
   * @return the formatted message<br/>
   */
  public static String format (int msgkey, Object[] param1) {
      // The array form suits messages with more than three placeholders. Extra elements are
      // ignored, and placeholders without an argument are left unfilled.
      return resources.formatImpl (msgkey, param1);
  }

  /**
   * Formats the message with the specified key for the current locale.<br/>
   * @param msgkey a key value referencing a message resource entry<br/>
   * @param param1 the substitution parameter for the formatted message<br/>
   * @return the formatted message<br/>
   */
  public static String format (int msgkey, Object param1) {
      // Suits one-placeholder entries such as WARNING_PREFIX or FAILED_TO_LOAD_CLASS.
      return resources.formatImpl (msgkey, param1);
  }

  /**
   * Formats the message with the specified key for the current locale.<br/>
   * @param msgkey a key value referencing a message resource entry<br/>
   * @param param1 the first substitution parameter for the formatted message<br/>
   * @param param2 the second substitution parameter for the formatted message<br/>
   * @return the formatted message<br/>
   */
  public static String format (int msgkey, Object param1, Object param2) {
      // Suits two-placeholder entries, for example ERROR_EXERCISING_TAG with the tag and then what
      // was being serviced.
      return resources.formatImpl (msgkey, param1, param2);
  }

  /**
   * Formats the message with the specified key for the current locale.<br/>
   * @param msgkey a key value referencing a message resource entry<br/>
   * @param param1 the first substitution parameter for the formatted message<br/>
   * @param param2 the second substitution parameter for the formatted message<br/>
   * @param param3 the third substitution parameter for the formatted message<br/>
   * @return the formatted message<br/>
   */
  public static String format (int msgkey, Object param1, Object param2, Object param3) {
      // Suits three-placeholder entries, such as UNABLE_TO_SET_ATTRIBUTE with attribute, tag and
      // value in that order.
      return resources.formatImpl (msgkey, param1, param2, param3);
  }
}
