/*
 * Holds the editor's debugging and behaviour switches as constants, together with one shared
 * logger. Each constant is fixed through flag when the class is initialised, so the property must
 * be set before the class is first used. Only DTE_BACKGROUND_EXECUTION can change at run time. The
 * log methods send a message with a throwable to the logger named oracle.jdevimpl.webapp.
 */
package oracle.jdevimpl.webapp.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The visual editor's debugging switches and its log. Each switch is read once from the system
 * property "oracle.jdevimpl.webapp.debug.NAME" (true or false); switches that change the editor's
 * normal behaviour keep their usual value unless the property is set.
 */
public final class Debug
{
  /**
   * The class is not instantiable; every member is static.
   */
  private Debug()
  {
  }

  /**
   * A missing property gives the default. Otherwise the trimmed text is parsed ignoring case, so "
   * TRUE " gives true, while any other text, such as "yes" or "1", gives false even where the
   * default is true.
   */
  private static boolean flag(String name, boolean defaultValue)
  {
    String value = System.getProperty("oracle.jdevimpl.webapp.debug." + name);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  // Tracing and dumps
  public static final boolean DEBUG_CSS = flag("DEBUG_CSS", false);
  /**
   * Each tracing switch is off unless it is turned on at start, for example with
   * -Doracle.jdevimpl.webapp.debug.DEBUG_VIEWER=true.
   */
  public static final boolean DEBUG_VIEWER = flag("DEBUG_VIEWER", false);
  public static final boolean DEBUG_CONTENT = flag("DEBUG_CONTENT", false);
  public static final boolean DEBUG_VIEW_DUMP = flag("DEBUG_VIEW_DUMP", false);
  public static final boolean DEBUG_VIEW_DUMP_2_SYSOUT = flag("DEBUG_VIEW_DUMP_2_SYSOUT", false);
  public static final boolean DEBUG_GENERATED_DUMP = flag("DEBUG_GENERATED_DUMP", false);
  public static final boolean DEBUG_RENDER_MODEL_DUMP = flag("DEBUG_RENDER_MODEL_DUMP", false);
  public static final boolean DEBUG_FULL_DIAGNOSTIC_DUMP_IN_MESSAGE_LOG =
    flag("DEBUG_FULL_DIAGNOSTIC_DUMP_IN_MESSAGE_LOG", false);
  public static final boolean DEBUG_REPAINT_CALLS = flag("DEBUG_REPAINT_CALLS", false);
  public static final boolean DEBUG_PAINT_CALLS = flag("DEBUG_PAINT_CALLS", false);
  public static final boolean DEBUG_LIMITING_CLASSLOADER_VERBOSE =
    flag("DEBUG_LIMITING_CLASSLOADER_VERBOSE", false);
  public static final boolean DEBUG_LIMITING_REFUSALS_CLASSLOADER =
    flag("DEBUG_LIMITING_REFUSALS_CLASSLOADER", false);
  public static final boolean DEBUG_WEBAPP_CLASSLOADER_GETRESOURCES =
    flag("DEBUG_WEBAPP_CLASSLOADER_GETRESOURCES", false);
  public static final boolean DEBUG_START_WEBAPP = flag("DEBUG_START_WEBAPP", false);
  public static final boolean DEBUG_NEW_CSS_RESOLVER = flag("DEBUG_NEW_CSS_RESOLVER", false);
  public static final boolean DEBUG_FACES_TAG_MAPPER = flag("DEBUG_FACES_TAG_MAPPER", false);
  public static final boolean DEBUG_FACES_MODEL = flag("DEBUG_FACES_MODEL", false);
  public static final boolean SELECTION_TRACE = flag("SELECTION_TRACE", false);
  public static final boolean MOUSE_TRACE = flag("MOUSE_TRACE", false);
  public static final boolean MAPPING_TRACE = flag("MAPPING_TRACE", false);
  public static final boolean DROP_TRACE = flag("DROP_TRACE", false);
  public static final boolean TRACE_RENDERING = flag("TRACE_RENDERING", false);

  // Behaviour switches
  public static final boolean ENABLE_PREDRAGs_CHANGES = flag("ENABLE_PREDRAGs_CHANGES", false);
  /**
   * Like the tracing switches, these default to false; only DTE_BACKGROUND_EXECUTION defaults to
   * true.
   */
  public static final boolean ALLOW_OVERLAY_BLEEDING = flag("ALLOW_OVERLAY_BLEEDING", false);
  public static final boolean DEBUG_ENABLE_LIVE_DND = flag("DEBUG_ENABLE_LIVE_DND", false);
  public static final boolean DEBUG_TURN_OFF_DBL_BUFFERING = flag("DEBUG_TURN_OFF_DBL_BUFFERING", false);
  public static final boolean SHOW_DROP_CARET_ARROW = flag("SHOW_DROP_CARET_ARROW", false);
  public static final boolean ENABLE_QUICK_START = flag("ENABLE_QUICK_START", false);
  public static final boolean DISABLE_EDITOR_STYLE_SHEETS = flag("DISABLE_EDITOR_STYLE_SHEETS", false);
  public static final boolean STOP_VIEW_REBUILD_WHEN_AUTO_RESTART_OFF =
    flag("STOP_VIEW_REBUILD_WHEN_AUTO_RESTART_OFF", false);
  public static final boolean DELAY_DESIGN_TIME_AUTO_RESTART = flag("DELAY_DESIGN_TIME_AUTO_RESTART", false);
  public static final boolean DTE_BACKGROUND_EXECUTION_INCREMENTAL =
    flag("DTE_BACKGROUND_EXECUTION_INCREMENTAL", false);

  /**
   * Whether the design-time engine renders pages on a background thread. Not final: a view
   * document turns it off for the length of a synchronous rebuild.
   */
  public static boolean DTE_BACKGROUND_EXECUTION = flag("DTE_BACKGROUND_EXECUTION", true);

  /**
   * Settings made through java.util.logging for this logger name, such as its level and handlers,
   * govern every message logged here.
   */
  private static final Logger LOGGER = Logger.getLogger("oracle.jdevimpl.webapp");

  public static Logger getLogger()
  {
    return LOGGER;
  }

  public static void logThrowable(Level level, String message, Throwable throwable)
  {
    // The message is recorded only when the logger accepts the level, and the throwable travels
    // with the record.
    LOGGER.log(level, message, throwable);
  }

  public static void logSevereThrowable(String message, Throwable throwable)
  {
    // This is shorthand for logThrowable at Level.SEVERE.
    logThrowable(Level.SEVERE, message, throwable);
  }
}
