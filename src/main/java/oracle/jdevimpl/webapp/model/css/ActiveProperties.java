/*
 * Resolves, once per CSS level, the Property objects that the layout and painting code reads, and
 * keeps them in public final fields so readers avoid repeated lookups by name. getActiveProperties
 * maps a null level to the designer's own level. It then returns the cached instance for that
 * level, or builds one under the cache lock. The private constructor fills every field through the
 * level's getPropertyFromName, so a field is null wherever that level has no such property, and
 * readers must allow for that.
 */
package oracle.jdevimpl.webapp.model.css;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * The properties the layout and painting code reads, looked up once per CSS level and kept in
 * fields. A field is null where the level lacks the property.
 */
public class ActiveProperties
{
  /**
   * Every get and put on this map happens inside synchronized (s_Cache) in getActiveProperties,
   * because WeakHashMap is not thread-safe on its own. Entries are keyed by the level object
   * itself.
   */
  private static final Map<CSSMetadata, ActiveProperties> s_Cache = new WeakHashMap<CSSMetadata, ActiveProperties>();

  /** The CSS level the properties belong to. */
  public final CSSMetadata VERSION;

  /**
   * Each field below holds exactly what getPropertyFromName returned for its CSS name. Passing a
   * null field to CSSValues.getCSSProperty(Property) returns null rather than failing.
   */
  public final Property BG_COLOR_PROPERTY;
  public final Property BG_IMAGE_PROPERTY;
  public final Property BG_REPEAT_PROPERTY;
  public final Property BG_POSITION_PROPERTY;
  public final Property BLOCK_ALIGN_PROPERTY;
  public final Property BORDER_TOP_COLOR_PROPERTY;
  public final Property BORDER_TOP_STYLE_PROPERTY;
  public final Property BORDER_TOP_WIDTH_PROPERTY;
  public final Property BORDER_RIGHT_COLOR_PROPERTY;
  public final Property BORDER_RIGHT_STYLE_PROPERTY;
  public final Property BORDER_RIGHT_WIDTH_PROPERTY;
  public final Property BORDER_BOTTOM_COLOR_PROPERTY;
  public final Property BORDER_BOTTOM_STYLE_PROPERTY;
  public final Property BORDER_BOTTOM_WIDTH_PROPERTY;
  public final Property BORDER_LEFT_COLOR_PROPERTY;
  public final Property BORDER_LEFT_STYLE_PROPERTY;
  public final Property BORDER_LEFT_WIDTH_PROPERTY;
  public final Property BORDER_SPACING_PROPERTY;
  public final Property CLEAR_PROPERTY;
  public final Property COLOR_PROPERTY;
  public final Property CONTENT_PROPERTY;
  public final Property COUNTER_INCREMENT_PROPERTY;
  public final Property COUNTER_RESET_PROPERTY;
  public final Property COUNTER_SET_PROPERTY;
  public final Property DISPLAY_PROPERTY;
  public final Property ELEMENT_STATE_PROPERTY;
  public final Property FLOAT_PROPERTY;
  public final Property FONT_FAMILY_PROPERTY;
  public final Property FONT_SIZE_PROPERTY;
  public final Property FONT_STYLE_PROPERTY;
  public final Property FONT_WEIGHT_PROPERTY;
  public final Property HEIGHT_PROPERTY;
  public final Property LINE_HEIGHT_PROPERTY;
  public final Property LIST_STYLE_POSITION_PROPERTY;
  public final Property LIST_STYLE_TYPE_PROPERTY;
  public final Property MARGIN_TOP_PROPERTY;
  public final Property MARGIN_RIGHT_PROPERTY;
  public final Property MARGIN_BOTTOM_PROPERTY;
  public final Property MARGIN_LEFT_PROPERTY;
  public final Property OUTLINE_COLOR_PROPERTY;
  public final Property OUTLINE_STYLE_PROPERTY;
  public final Property OUTLINE_WIDTH_PROPERTY;
  public final Property PADDING_TOP_PROPERTY;
  public final Property PADDING_RIGHT_PROPERTY;
  public final Property PADDING_BOTTOM_PROPERTY;
  public final Property PADDING_LEFT_PROPERTY;
  public final Property POSITION_PROPERTY;
  public final Property TABLE_LAYOUT_PROPERTY;
  public final Property TEXT_ALIGN_PROPERTY;
  public final Property TEXT_DECORATION_PROPERTY;
  public final Property TEXT_INDENT_PROPERTY;
  public final Property TEXT_TRANSFORM_PROPERTY;
  public final Property VERTICAL_ALIGN_PROPERTY;
  public final Property VISIBILITY_PROPERTY;
  public final Property WHITE_SPACE_PROPERTY;
  public final Property WIDTH_PROPERTY;

  /**
   * Called only from getActiveProperties while the cache lock is held, so the lookups for a level
   * run once per cache entry. metadata is never null here, because the caller substitutes the
   * designer's level first.
   */
  private ActiveProperties(CSSMetadata metadata)
  {
    VERSION = metadata;
    // The names are already trimmed and lower case, so getPropertyFromName matches them on its
    // exact lookup. When a level lacks a name, its second, normalised lookup misses as well and
    // the field stays null.
    BG_COLOR_PROPERTY = metadata.getPropertyFromName("background-color");
    BG_IMAGE_PROPERTY = metadata.getPropertyFromName("background-image");
    BG_REPEAT_PROPERTY = metadata.getPropertyFromName("background-repeat");
    BG_POSITION_PROPERTY = metadata.getPropertyFromName("background-position");
    BLOCK_ALIGN_PROPERTY = metadata.getPropertyFromName("block-align");
    // Borders are fetched per side and per aspect rather than through a shorthand, because
    // CSSValues stores a shorthand declaration as the declarations of its longhands. A border
    // colour with no initial value falls back to color there.
    BORDER_TOP_COLOR_PROPERTY = metadata.getPropertyFromName("border-top-color");
    BORDER_TOP_STYLE_PROPERTY = metadata.getPropertyFromName("border-top-style");
    BORDER_TOP_WIDTH_PROPERTY = metadata.getPropertyFromName("border-top-width");
    BORDER_RIGHT_COLOR_PROPERTY = metadata.getPropertyFromName("border-right-color");
    BORDER_RIGHT_STYLE_PROPERTY = metadata.getPropertyFromName("border-right-style");
    BORDER_RIGHT_WIDTH_PROPERTY = metadata.getPropertyFromName("border-right-width");
    BORDER_BOTTOM_COLOR_PROPERTY = metadata.getPropertyFromName("border-bottom-color");
    BORDER_BOTTOM_STYLE_PROPERTY = metadata.getPropertyFromName("border-bottom-style");
    BORDER_BOTTOM_WIDTH_PROPERTY = metadata.getPropertyFromName("border-bottom-width");
    BORDER_LEFT_COLOR_PROPERTY = metadata.getPropertyFromName("border-left-color");
    BORDER_LEFT_STYLE_PROPERTY = metadata.getPropertyFromName("border-left-style");
    BORDER_LEFT_WIDTH_PROPERTY = metadata.getPropertyFromName("border-left-width");
    BORDER_SPACING_PROPERTY = metadata.getPropertyFromName("border-spacing");
    CLEAR_PROPERTY = metadata.getPropertyFromName("clear");
    COLOR_PROPERTY = metadata.getPropertyFromName("color");
    CONTENT_PROPERTY = metadata.getPropertyFromName("content");
    COUNTER_INCREMENT_PROPERTY = metadata.getPropertyFromName("counter-increment");
    COUNTER_RESET_PROPERTY = metadata.getPropertyFromName("counter-reset");
    COUNTER_SET_PROPERTY = metadata.getPropertyFromName("counter-set");
    DISPLAY_PROPERTY = metadata.getPropertyFromName("display");
    ELEMENT_STATE_PROPERTY = metadata.getPropertyFromName("element-state");
    FLOAT_PROPERTY = metadata.getPropertyFromName("float");
    FONT_FAMILY_PROPERTY = metadata.getPropertyFromName("font-family");
    // Reading this property through CSSValues gives the computed size: em, ex, %, larger and
    // smaller come back in pixels, resolved against the parent's size.
    FONT_SIZE_PROPERTY = metadata.getPropertyFromName("font-size");
    FONT_STYLE_PROPERTY = metadata.getPropertyFromName("font-style");
    FONT_WEIGHT_PROPERTY = metadata.getPropertyFromName("font-weight");
    HEIGHT_PROPERTY = metadata.getPropertyFromName("height");
    LINE_HEIGHT_PROPERTY = metadata.getPropertyFromName("line-height");
    LIST_STYLE_POSITION_PROPERTY = metadata.getPropertyFromName("list-style-position");
    LIST_STYLE_TYPE_PROPERTY = metadata.getPropertyFromName("list-style-type");
    // Margins and paddings are likewise per-side longhands. A shorthand such as margin is expanded
    // by position into these four when a declaration is cascaded.
    MARGIN_TOP_PROPERTY = metadata.getPropertyFromName("margin-top");
    MARGIN_RIGHT_PROPERTY = metadata.getPropertyFromName("margin-right");
    MARGIN_BOTTOM_PROPERTY = metadata.getPropertyFromName("margin-bottom");
    MARGIN_LEFT_PROPERTY = metadata.getPropertyFromName("margin-left");
    OUTLINE_COLOR_PROPERTY = metadata.getPropertyFromName("outline-color");
    OUTLINE_STYLE_PROPERTY = metadata.getPropertyFromName("outline-style");
    OUTLINE_WIDTH_PROPERTY = metadata.getPropertyFromName("outline-width");
    PADDING_TOP_PROPERTY = metadata.getPropertyFromName("padding-top");
    PADDING_RIGHT_PROPERTY = metadata.getPropertyFromName("padding-right");
    PADDING_BOTTOM_PROPERTY = metadata.getPropertyFromName("padding-bottom");
    PADDING_LEFT_PROPERTY = metadata.getPropertyFromName("padding-left");
    POSITION_PROPERTY = metadata.getPropertyFromName("position");
    TABLE_LAYOUT_PROPERTY = metadata.getPropertyFromName("table-layout");
    TEXT_ALIGN_PROPERTY = metadata.getPropertyFromName("text-align");
    TEXT_DECORATION_PROPERTY = metadata.getPropertyFromName("text-decoration");
    TEXT_INDENT_PROPERTY = metadata.getPropertyFromName("text-indent");
    TEXT_TRANSFORM_PROPERTY = metadata.getPropertyFromName("text-transform");
    VERTICAL_ALIGN_PROPERTY = metadata.getPropertyFromName("vertical-align");
    VISIBILITY_PROPERTY = metadata.getPropertyFromName("visibility");
    WHITE_SPACE_PROPERTY = metadata.getPropertyFromName("white-space");
    WIDTH_PROPERTY = metadata.getPropertyFromName("width");
  }

  /** The properties of the CSS level (of the designer's own level when null). */
  public static ActiveProperties getActiveProperties(CSSMetadata metadata)
  {
    // This is the same default that CSSOptions.getEditingMetadata uses, and it keeps a null key
    // out of the cache.
    if (metadata == null)
      metadata = oracle.jdevimpl.webapp.model.css.customlevel.CustomCSS.INSTANCE;
    // get and put sit in one locked block, so two threads asking for the same new level cannot
    // both build an instance and leave callers holding different objects.
    synchronized (s_Cache)
    {
      ActiveProperties ap = s_Cache.get(metadata);
      if (ap == null)
      {
        // For example, the first request for a level builds an instance here; any later request
        // with the same level object finds it at the get above.
        ap = new ActiveProperties(metadata);
        s_Cache.put(metadata, ap);
      }
      // Every field of the returned instance is final, so callers read it after the lock is
      // released without further synchronisation.
      return ap;
    }
  }
}
