/*
 * Supplies the English message table for the design-time messages, as a parallel array whose
 * positions are the integer keys declared below. getContents hands the array to the
 * ArrayResourceBundle base class, which reads entries by index. The keys and text repeat those of
 * DesignTimeMessagesArb, so an entry added or moved here must be matched there to keep both tables
 * in step.
 */
package oracle.jdevimpl.webapp.design;

import oracle.ide.util.ArrayResourceBundle;

/**
 * 
 * A resource bundle implementation class for the English language.<br/>
 *
 */
public final class DesignTimeMessagesArb_en extends ArrayResourceBundle 
{
  // Supplies the message table to the bundle
  protected Object[] getContents() { return contents; }
  
  /**
   * Each key is a position in contents. For example, key 3 selects the fourth entry, "Invalid
   * parameter \"{0}\" in query string.", so every key must equal its entry's index.
   */
  public static final int UNABLE_TO_LOAD_CONFIGURATION_CLASS_WRONG_TYPE = 0;
  public static final int UNABLE_TO_LOAD_CONFIGURATION_CLASS       = 1;
  public static final int UNABLE_TO_INITIALIZE_CONFIGURATION_CLASS = 2;
  public static final int INVALID_PARAMETER_IN_QUERY_STRING        = 3;
  /**
   * Keys 4, 5 and 6 share the same opening sentence and differ only in their trailing clause, so
   * callers choose among them by which recovery step they take.
   */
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
  /**
   * Keys 15 to 31 carry no WARNING prefix. Their placeholders are filled by position: in key 15,
   * {0} and {1} form a name.method() pair and {2} is the third argument.
   */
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
   * Key 32 is the bare pattern "WARNING: {0}", which wraps any single argument in the warning
   * prefix used by the other entries.
   */
  public static final int WARNING_PREFIX                           = 32;
  /**
   * Keys 33 to 35 map to plain literals with no placeholders, so the same text comes back whatever
   * arguments are supplied.
   */
  public static final int EL_FALLBACK_STRING                       = 33;
  public static final int EL_FALLBACK_NUMBER                       = 34;
  public static final int EL_FALLBACK_CHARACTER                    = 35;
  /**
   * Key 36 is the highest key, the last index of the 37-entry array. A new message goes after it
   * with key 37, because inserting one earlier would shift every later key.
   */
  public static final int UNABLE_TO_LOAD_RESOURCE                  = 36;
  

 /**
  * The entry order is the key order, and the same table appears in DesignTimeMessagesArb. A key
  * beyond index 36 has no entry in this array.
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
}
