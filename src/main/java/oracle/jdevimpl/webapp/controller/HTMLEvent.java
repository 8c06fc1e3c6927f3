package oracle.jdevimpl.webapp.controller;

public class HTMLEvent {
  /** Indicates the LOAD event. Fired when u load a `page' or an object */
  public static final int LOAD = 0;

  /** Indicates the UNLOAD event. Fired when u unload a `page' */
  public static final int UNLOAD = 1;

  /** Indicates the ABORT event. Fired when u abort an object. */
  public static final int ABORT = 2;

  /** Indicates the ERROR event. Fired when an error occurs. */
  public static final int ERROR = 3;

  /** Indicates the SELECT event. Fired when an element selection occurs. */
  public static final int SELECT = 4;

  /** Indicates the CHANGE event. Fired when an element changes */
  public static final int CHANGE = 5;

  /** Indicates the SUBMIT event. Fired when a submission occurs. */
  public static final int SUBMIT = 6;

  /** Indicates the RESET event. Fired when an element resets */
  public static final int RESET = 7;

  /** Indicates the FOCUS event. Fired when an element gains the focus */
  public static final int FOCUS = 8;

  /** Indicates the BLUR event. Fired when an element looses the focus */
  public static final int BLUR = 9;

  /** Indicates the RESIZE event. Fired when an object or frame is resized */
  public static final int RESIZE = 10;

  /**
   * Indicates the SCROLL event. Fired when an object or frame is scrolled
   * through user/OS interaction
   */
  public static final int SCROLL = 11;

  /**
   * Holds one instance per type 0 to 11, so the same type always yields the same object, which is
   * then usable as a map key by identity.
   */
  private static final HTMLEvent[] HTMLEVNTS_CACHE = new HTMLEvent[12];
  
  private int _mType;

  private HTMLEvent(int type) {
    _mType = type;
  }

  public static final HTMLEvent getHTMLEventFromHTMLEventType(int type) {
    // Types outside 0 to 11 yield null rather than an event.
    if (type < 0 ||
      type > 11) {
      return null;
    }
    HTMLEvent event = GetCachedHTMLEvent(type);
    if (event == null) {
      event = new HTMLEvent(type);
      HTMLEVNTS_CACHE[type] = event;
    }
    return event;
  }

  private static final HTMLEvent GetCachedHTMLEvent(int type) {
    return HTMLEVNTS_CACHE[type];
  }

  public int getType() {
    return _mType;
  }

  public String toString() {
    return "HTMLEvent Type " + _mType;
  }

}
