package oracle.jdevimpl.webapp.design;

import oracle.ide.util.ArrayResourceBundle;

/**
 * Final, so the key-to-text table cannot be altered by subclassing; the only state is the static
 * contents array, shared by every instance.
 */
public final class DesignTimeMessagesArb_ja
  extends ArrayResourceBundle
{
  // Bundle keys

  public static final int UNABLE_TO_LOAD_CONFIGURATION_CLASS_WRONG_TYPE = 0;

  /**
   * Key 1 takes two arguments, {0} and {1}. Key 0 uses the same two and adds a third, {2}, right
   * after them.
   */
  public static final int UNABLE_TO_LOAD_CONFIGURATION_CLASS = 1;

  /**
   * Key 2 takes {0} and {1} in the same positions as key 1.
   */
  public static final int UNABLE_TO_INITIALIZE_CONFIGURATION_CLASS = 2;


  /**
   * Key 3 takes one argument, which its text wraps in double quotes, written as \" inside the
   * literal.
   */
  public static final int INVALID_PARAMETER_IN_QUERY_STRING = 3;


  /**
   * Keys 4 to 6 take no arguments; 5 and 6 repeat the text of 4 and append a further sentence.
   */
  public static final int PROBLEM_EXECUTING_PAGE = 4;

  public static final int PROBLEM_EXECUTING_PAGE_USING_FALLBACK = 5;

  public static final int PROBLEM_EXECUTING_PAGE_DISABLE_ALL = 6;
  
  
  /**
   * Keys 7 and 8 match keys 0 and 1 in their arguments ({0} and {1}, plus {2} for key 7 only) but
   * drop the closing sentence those entries end with.
   */
  public static final int UNABLE_TO_LOAD_CLASS_WRONG_TYPE = 7;

  public static final int UNABLE_TO_LOAD_CLASS = 8;

  /**
   * Key 9 takes one argument, {0}.
   */
  public static final int UNABLE_TO_INSTANTIATE_WRAPPED_CLASS = 9;
  
  
  /**
   * Key 10 takes two arguments, and its text follows {1} directly with (), so {1} should be passed
   * without parentheses of its own or they appear twice.
   */
  public static final int PROBLEM_IN_WRAPPED_METHOD = 10;
  
  /**
   * Key 11 takes one argument, {0}.
   */
  public static final int PROBLEM_IN_WRAPPED_CLASS = 11;

  /**
   * Keys 12 and 13 take no arguments.
   */
  public static final int PROBLEM_LOCATING_FACESCONTEXT = 12;

  public static final int PROBLEM_CONFIGURING_FACES = 13;

  /**
   * Key 14 takes one argument, {0}.
   */
  public static final int FAILED_TO_LOAD_CLASS = 14;
  
  
  /**
   * Key 15 takes three arguments, but its text shows them as {0}, {2}, {1}(). Arguments are
   * matched by index, not by reading order, and {1} again gets its () from the text.
   */
  public static final int ERROR_IN_TAG_METHOD = 15;
  
  /**
   * Key 16 takes one argument, placed at the start of the text.
   */
  public static final int ERROR_IN_TAG_BODY = 16;
  
  /**
   * Key 17 takes two arguments and places {1} before {0} in the text.
   */
  public static final int ERROR_EXERCISING_TAG = 17;
  
  
  /**
   * Keys 18 to 20 share their first two arguments, {0} and {1}; keys 19 and 20 add {2} at the end.
   */
  public static final int COULD_NOT_FIND_TAG_CLASS = 18;

  public static final int UNABLE_TO_LOAD_TAG = 19;
  
  public static final int UNABLE_TO_INSTANTIATE_TAG = 20;
  
  
  /**
   * Keys 21 and 22 each take {0} and {1}, in that order.
   */
  public static final int COULD_NOT_FIND_FACELET_TAG = 21;
  
  public static final int UNKNOWN_FACELET_NAMESPACE = 22;
  
  /**
   * Key 23 takes {0} and {1}.
   */
  public static final int UNKNOWN_FACELET_NAMESPACE_PREFIX = 23;
  
  
  /**
   * Key 24 takes three arguments, and its text appends () to {0}.
   */
  public static final int UNABLE_TO_SET_PROPERTY = 24;
  
  /**
   * Keys 25 to 27 each take three arguments laid out as {1}, {0}, {2}, so indexes 0 and 1 are
   * swapped relative to where they are read.
   */
  public static final int UNABLE_TO_EVALUATE_ATTRIBUTE = 25;
  
  public static final int UNABLE_TO_SET_ATTRIBUTE = 26;
  
  public static final int UNABLE_TO_SET_REQUIRED_ATTRIBUTE = 27;

  /**
   * Key 28 takes two arguments and shows {1} before {0}.
   */
  public static final int UNABLE_TO_EVALUATE_CONVERTER = 28;

  /**
   * Keys 29 and 30 each take {0} and {1} in order.
   */
  public static final int UNABLE_TO_EVALUATE = 29;

  public static final int UNABLE_TO_EXECUTE_MISSING_ATTRIBUTES = 30;
  
  /**
   * Key 31 takes one argument, at the end of the text.
   */
  public static final int REQUIRED_ATTRIBUTES_MISSING = 31;

  /**
   * Key 32 places its single argument {0} after a fixed English prefix, unlike the other message
   * entries, whose text is written entirely in escapes.
   */
  public static final int WARNING_PREFIX = 32;


  /**
   * Keys 33 to 35 hold plain values with no placeholders: a letter string, a digit string that
   * parses as 123, and a single character.
   */
  public static final int EL_FALLBACK_STRING = 33;

  public static final int EL_FALLBACK_NUMBER = 34;

  public static final int EL_FALLBACK_CHARACTER = 35;


  /**
   * Key 36 takes {0} and {1} and is the last entry, so a new key takes the value 37 and needs a
   * comma added after this entry in the array.
   */
  public static final int UNABLE_TO_LOAD_RESOURCE = 36;


  // Overrides

  protected Object[] getContents()
  {
    // Returns the shared static array itself rather than a copy, so writing into the returned
    // array changes the texts for every user of this class.
    return contents;
  }

  /**
   * Positions must line up one-to-one with the key constants, giving 37 entries for keys 0 through
   * 36, each tagged with its index and name.
   */
  private static final Object[] contents =
  {
    /* 0 UNABLE_TO_LOAD_CONFIGURATION_CLASS_WRONG_TYPE */"\u8b66\u544a: {0} {1}\u3092\u30ed\u30fc\u30c9\u3067\u304d\u307e\u305b\u3093\u3002{2}\u3067\u306f\u3042\u308a\u307e\u305b\u3093\u3002\u30d7\u30ed\u30b8\u30a7\u30af\u30c8\u30fb\u30e9\u30a4\u30d6\u30e9\u30ea\u69cb\u6210\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
    /* 1 UNABLE_TO_LOAD_CONFIGURATION_CLASS */"\u8b66\u544a: {0} {1}\u3092\u30ed\u30fc\u30c9\u3067\u304d\u307e\u305b\u3093\u3002\u30d7\u30ed\u30b8\u30a7\u30af\u30c8\u30fb\u30e9\u30a4\u30d6\u30e9\u30ea\u69cb\u6210\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
    /* 2 UNABLE_TO_INITIALIZE_CONFIGURATION_CLASS */"\u8b66\u544a: {0} {1}\u3092\u521d\u671f\u5316\u3067\u304d\u307e\u305b\u3093\u3002\u30d7\u30ed\u30b8\u30a7\u30af\u30c8\u30fb\u30e9\u30a4\u30d6\u30e9\u30ea\u69cb\u6210\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
    /* 3 INVALID_PARAMETER_IN_QUERY_STRING */"\u554f\u5408\u305b\u6587\u5b57\u5217\u306b\u7121\u52b9\u306a\u30d1\u30e9\u30e1\u30fc\u30bf\"{0}\"\u304c\u3042\u308a\u307e\u3059\u3002",
    /* 4 PROBLEM_EXECUTING_PAGE */"\u8b66\u544a: \u30da\u30fc\u30b8\u306e\u5b9f\u884c\u4e2d\u306b\u554f\u984c\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002",
    /* 5 PROBLEM_EXECUTING_PAGE_USING_FALLBACK */"\u8b66\u544a: \u30da\u30fc\u30b8\u306e\u5b9f\u884c\u4e2d\u306b\u554f\u984c\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u30d5\u30a9\u30fc\u30eb\u30d0\u30c3\u30af\u30fb\u30ec\u30f3\u30c0\u30ea\u30f3\u30b0\u3092\u4f7f\u7528\u3057\u3066\u3044\u307e\u3059\u3002",
    /* 6 PROBLEM_EXECUTING_PAGE_DISABLE_ALL */"\u8b66\u544a: \u30da\u30fc\u30b8\u306e\u5b9f\u884c\u4e2d\u306b\u554f\u984c\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002\u6b21\u306e\u30ea\u30bb\u30c3\u30c8\u307e\u3067\u3059\u3079\u3066\u306e\u30b5\u30fc\u30d6\u30ec\u30c3\u30c8\u304a\u3088\u3073\u30d5\u30a3\u30eb\u30bf\u3092\u7121\u52b9\u306b\u3057\u307e\u3059\u3002",
    /* 7 UNABLE_TO_LOAD_CLASS_WRONG_TYPE */"\u8b66\u544a: {0} {1}\u3092\u30ed\u30fc\u30c9\u3067\u304d\u307e\u305b\u3093\u3002{2}\u3067\u306f\u3042\u308a\u307e\u305b\u3093\u3002",
    /* 8 UNABLE_TO_LOAD_CLASS */"\u8b66\u544a: {0} {1}\u3092\u30ed\u30fc\u30c9\u3067\u304d\u307e\u305b\u3093\u3002",
    /* 9 UNABLE_TO_INSTANTIATE_WRAPPED_CLASS */"\u8b66\u544a: {0}\u3092\u30a4\u30f3\u30b9\u30bf\u30f3\u30b9\u5316\u3067\u304d\u307e\u305b\u3093\u3002", 
    /*10 PROBLEM_IN_WRAPPED_METHOD */"\u8b66\u544a:{0}\u3067\u554f\u984c\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002{1}()\u3002",
    /*11 PROBLEM_IN_WRAPPED_CLASS */ "\u8b66\u544a: {0}\u3067\u554f\u984c\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002",
    /*12 PROBLEM_LOCATING_FACESCONTEXT */"\u8b66\u544a: FacesContext\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3002\u30d7\u30ed\u30b8\u30a7\u30af\u30c8\u30fb\u30e9\u30a4\u30d6\u30e9\u30ea\u69cb\u6210\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044\u3002",
    /*13 PROBLEM_CONFIGURING_FACES */"\u8b66\u544a: JavaServer Faces\u306e\u69cb\u6210\u4e2d\u306b\u554f\u984c\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002",
    /*14 FAILED_TO_LOAD_CLASS */"\u8b66\u544a: \u30af\u30e9\u30b9{0}\u306e\u30ed\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002",

    /*15 ERROR_IN_TAG_METHOD */"{0}\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002{2}\u306e\u30b5\u30fc\u30d3\u30b9\u4e2d\u306b{1}()\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002",
    /*16 ERROR_IN_TAG_BODY */"{0}\u30bf\u30b0\u672c\u4f53\u3067\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002",
    /*17 ERROR_EXERCISING_TAG */"{1}\u306e\u30b5\u30fc\u30d3\u30b9\u4e2d\u306b\u30bf\u30b0{0}\u3092\u4f7f\u7528\u3057\u3066\u3044\u308b\u3068\u304d\u306b\u30a8\u30e9\u30fc\u304c\u767a\u751f\u3057\u307e\u3057\u305f\u3002",

    /*18 COULD_NOT_FIND_TAG_CLASS */"\u30bf\u30b0\u30fb\u30af\u30e9\u30b9\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002\u30cd\u30fc\u30e0\u30b9\u30da\u30fc\u30b9: {0}\u3001\u30bf\u30b0: {1}\u3002",
    /*19 UNABLE_TO_LOAD_TAG */"\u30bf\u30b0\u3092\u30ed\u30fc\u30c9\u3067\u304d\u307e\u305b\u3093\u3002\u30cd\u30fc\u30e0\u30b9\u30da\u30fc\u30b9: {0}\u3001\u30bf\u30b0: {1}\u3002\u30bf\u30b0\u30fb\u30af\u30e9\u30b9: {2}\u3002",
    /*20 UNABLE_TO_INSTANTIATE_TAG */"\u30bf\u30b0\u3092\u30a4\u30f3\u30b9\u30bf\u30f3\u30b9\u5316\u3067\u304d\u307e\u305b\u3093\u3002\u30cd\u30fc\u30e0\u30b9\u30da\u30fc\u30b9: {0}\u3001\u30bf\u30b0: {1}\u3002\u30bf\u30b0\u30fb\u30af\u30e9\u30b9: {2}\u3002",
    
    /*21 COULD_NOT_FIND_FACELET_TAG */"\u30bf\u30b0\u30fb\u30e9\u30a4\u30d6\u30e9\u30ea\u306f\u30cd\u30fc\u30e0\u30b9\u30da\u30fc\u30b9: {0}\u3092\u30b5\u30dd\u30fc\u30c8\u3057\u3066\u3044\u307e\u3059\u304c\u3001\u30bf\u30b0\u304c\u540d\u524d: {1}\u306b\u5b9a\u7fa9\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002",
    /*22 UNKNOWN_FACELET_NAMESPACE */"\u30bf\u30b0\u30fb\u30e9\u30a4\u30d6\u30e9\u30ea\u306f\u30cd\u30fc\u30e0\u30b9\u30da\u30fc\u30b9: {0} (\u30bf\u30b0\u540d: {1})\u3092\u30b5\u30dd\u30fc\u30c8\u3057\u3066\u3044\u307e\u305b\u3093\u3002",
    /*23 UNKNOWN_FACELET_NAMESPACE_PREFIX */"{0}\u4e00\u81f4\u3059\u308b\u30cd\u30fc\u30e0\u30b9\u30da\u30fc\u30b9\u304c\u3042\u308a\u307e\u305b\u3093: {1}\u3002",

    /*24 UNABLE_TO_SET_PROPERTY */"\u30d7\u30ed\u30d1\u30c6\u30a3\u3092\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093\u3002{0}()\u306b\u306f\u30bf\u30a4\u30d7{1}\u304c\u5fc5\u8981\u3067\u3001{2}\u3092\u4f7f\u7528\u3057\u3066\u30b3\u30fc\u30eb\u3059\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\u3002",
    /*25 UNABLE_TO_EVALUATE_ATTRIBUTE */"\u30bf\u30b0{1}\u306e\u5c5e\u6027{0}\u3092\u8a55\u4fa1\u3067\u304d\u307e\u305b\u3093\u3002\u5024: {2}\u3002",
    /*26 UNABLE_TO_SET_ATTRIBUTE */"\u30bf\u30b0{1}\u3067\u5c5e\u6027{0}\u3092\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093\u3002\u5024: {2}\u3002",
    /*27 UNABLE_TO_SET_REQUIRED_ATTRIBUTE */"\u30bf\u30b0{1}\u3067\u5fc5\u9808\u5c5e\u6027{0}\u3092\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093\u3002\u5024: {2}\u3002",

    /*28 UNABLE_TO_EVALUATE_CONVERTER */"\u30bf\u30b0{1}\u306e\u30b3\u30f3\u30d0\u30fc\u30bf{0}\u3092\u8a55\u4fa1\u3067\u304d\u307e\u305b\u3093\u3002",
    /*29 UNABLE_TO_EVALUATE */"{0}\u306e\u8a55\u4fa1\u4e2d\u306b\u554f\u984c\u304c\u767a\u751f\u3057\u307e\u3057\u305f: {1}\u3002",
    /*30 UNABLE_TO_EXECUTE_MISSING_ATTRIBUTES */"\u30c7\u30b6\u30a4\u30f3\u30fb\u30d3\u30e5\u30fc\u3067{0}\u3092\u5b9f\u884c\u3067\u304d\u307e\u305b\u3093: {1}\u3002",
    /*31 REQUIRED_ATTRIBUTES_MISSING */"\u5fc5\u9808\u5c5e\u6027\u304c\u306a\u3044\u304b\u3001\u8a2d\u5b9a\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f: {0}",
    /*32 WARNING_PREFIX */"WARNING: {0}",

    /*33 EL_FALLBACK_STRING */"ABC",
    /*34 EL_FALLBACK_NUMBER */"123",
    /*35 EL_FALLBACK_CHARACTER */"A",
    /*36 UNABLE_TO_LOAD_RESOURCE */"\u8b66\u544a: \u30ea\u30bd\u30fc\u30b9{0} ({1})\u3092\u30ed\u30fc\u30c9\u3067\u304d\u307e\u305b\u3093\u3002"

    //Note to translator: Please ensure that any strings starting with EL_FALLBACK should *not* be translated
    //They are used to provide fallback values when EL expressions cannot be evaluated
  };
}
