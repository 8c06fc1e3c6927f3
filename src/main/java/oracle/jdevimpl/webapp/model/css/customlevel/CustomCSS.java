/*
 * Describes a designer-only CSS level layered on CSS3: the static fields define extra properties
 * (outline per-side lengths and styles, -jdev- minimum margins and paddings, positioning, cursor,
 * opacity and others), and one instance, INSTANCE, carries them. The private constructor hands a
 * namespace identifier to CSS3, then registers three named colours and a set of pseudo-class
 * names. initProperties first runs the inherited registration and then adds the outline, -jdev-,
 * border-radius, opacity and box-sizing entries. Static fields initialize in textual order, so
 * every property exists before INSTANCE is built.
 */
package oracle.jdevimpl.webapp.model.css.customlevel;

import java.awt.Color;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.FourValueShorthandProperty;
import oracle.jdevimpl.webapp.model.css.PropertyImpl;
import oracle.jdevimpl.webapp.model.css.ShorthandProperty;
import oracle.jdevimpl.webapp.model.css.SimpleProperty;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.level2.BorderSpacingProperty;
import oracle.jdevimpl.webapp.model.css.level2.CursorProperty;
import oracle.jdevimpl.webapp.model.css.level3.CSS3;

/**
 * Because the constructor is private, INSTANCE is the only object of this class that outside code
 * receives.
 */
public class CustomCSS extends CSS3
{
  /**
   * The initial value V_NONE is also one of the allowed keywords, so the default passes the
   * property's own keyword list.
   */
  public static final SimpleProperty OUTLINE_STYLE = new SimpleProperty("outline-style", false, V_NONE, null, new KeywordValue[] { V_NONE, V_HIDDEN, V_DOTTED, V_DOUBLE, V_GROOVE, V_RIDGE, V_INSET, V_OUTSET, V_DASHED, V_SOLID, V_FULL });

  /**
   * OUTLINE_WIDTH and OUTLINE_COLOR come from the CSS3 hierarchy. OUTLINE_STYLE is declared just
   * above so that it is already initialized when this array is built.
   */
  public static final ShorthandProperty OUTLINE = new ShorthandProperty("outline", false, new PropertyImpl[] { OUTLINE_STYLE, OUTLINE_WIDTH, OUTLINE_COLOR });

  /**
   * The four per-side length-style properties share one keyword list and default to V_FULL, which
   * that list includes.
   */
  public static final SimpleProperty OUTLINE_TOP_LENGTH_STYLE = new SimpleProperty("outline-top-length-style", false, V_FULL, null, new KeywordValue[] { V_FULL, V_START, V_END, V_BOTH, V_MIDDLE, V_NONE });
  public static final SimpleProperty OUTLINE_BOTTOM_LENGTH_STYLE = new SimpleProperty("outline-bottom-length-style", false, V_FULL, null, new KeywordValue[] { V_FULL, V_START, V_END, V_BOTH, V_MIDDLE, V_NONE });
  public static final SimpleProperty OUTLINE_LEFT_LENGTH_STYLE = new SimpleProperty("outline-left-length-style", false, V_FULL, null, new KeywordValue[] { V_FULL, V_START, V_END, V_BOTH, V_MIDDLE, V_NONE });
  public static final SimpleProperty OUTLINE_RIGHT_LENGTH_STYLE = new SimpleProperty("outline-right-length-style", false, V_FULL, null, new KeywordValue[] { V_FULL, V_START, V_END, V_BOTH, V_MIDDLE, V_NONE });

  /**
   * The four per-side lengths share an initial value built from the number 100 and unit code 2,
   * and they accept lengths or percentages through T_LENGTH_PERC.
   */
  public static final SimpleProperty OUTLINE_TOP_LENGTH = new SimpleProperty("outline-top-length", false, new OCSSPrimitiveValue(100, (short)2), SimpleProperty.T_LENGTH_PERC, null);
  public static final SimpleProperty OUTLINE_RIGHT_LENGTH = new SimpleProperty("outline-right-length", false, new OCSSPrimitiveValue(100, (short)2), SimpleProperty.T_LENGTH_PERC, null);
  public static final SimpleProperty OUTLINE_BOTTOM_LENGTH = new SimpleProperty("outline-bottom-length", false, new OCSSPrimitiveValue(100, (short)2), SimpleProperty.T_LENGTH_PERC, null);
  public static final SimpleProperty OUTLINE_LEFT_LENGTH = new SimpleProperty("outline-left-length", false, new OCSSPrimitiveValue(100, (short)2), SimpleProperty.T_LENGTH_PERC, null);

  /**
   * The longhands are listed top, right, bottom, left, the side order that CSS four-value
   * shorthands such as margin use; the two shorthands follow the same order.
   */
  public static final FourValueShorthandProperty OUTLINE_LENGTH_STYLE = new FourValueShorthandProperty("outline-length-style", false, new PropertyImpl[] { OUTLINE_TOP_LENGTH_STYLE, OUTLINE_RIGHT_LENGTH_STYLE, OUTLINE_BOTTOM_LENGTH_STYLE, OUTLINE_LEFT_LENGTH_STYLE }, null);
  public static final FourValueShorthandProperty OUTLINE_LENGTH = new FourValueShorthandProperty("outline-length", false, new PropertyImpl[] { OUTLINE_TOP_LENGTH, OUTLINE_RIGHT_LENGTH, OUTLINE_BOTTOM_LENGTH, OUTLINE_LEFT_LENGTH }, null);

  /**
   * Vendor-prefixed designer property whose initial value uses the number 0 with unit code 5. It
   * passes an empty keyword array, where the outline lengths pass null.
   */
  public static final SimpleProperty TABLE_ROW_MARGIN = new SimpleProperty("-jdev-table-row-margin", false, new OCSSPrimitiveValue(0, (short)5), SimpleProperty.T_LENGTH, new KeywordValue[0]);

  /**
   * The minimum-margin properties have no initial value (null) and take lengths only.
   */
  public static final SimpleProperty MIN_LEFT_MARGIN = new SimpleProperty("-jdev-min-left-margin", false, null, SimpleProperty.T_LENGTH, new KeywordValue[0]);
  public static final SimpleProperty MIN_RIGHT_MARGIN = new SimpleProperty("-jdev-min-right-margin", false, null, SimpleProperty.T_LENGTH, new KeywordValue[0]);
  public static final SimpleProperty MIN_TOP_MARGIN = new SimpleProperty("-jdev-min-top-margin", false, null, SimpleProperty.T_LENGTH, new KeywordValue[0]);
  public static final SimpleProperty MIN_BOTTOM_MARGIN = new SimpleProperty("-jdev-min-bottom-margin", false, null, SimpleProperty.T_LENGTH, new KeywordValue[0]);

  public static final SimpleProperty MIN_LEFT_PADDING = new SimpleProperty("-jdev-min-left-padding", false, null, SimpleProperty.T_LENGTH, new KeywordValue[0]);
  /**
   * MIN_RIGHT_PADDING is the only minimum margin or padding property given an initial value, the
   * same 0 with code 5 that TABLE_ROW_MARGIN uses.
   */
  public static final SimpleProperty MIN_RIGHT_PADDING = new SimpleProperty("-jdev-min-right-padding", false, new OCSSPrimitiveValue(0, (short)5), SimpleProperty.T_LENGTH, new KeywordValue[0]);
  public static final SimpleProperty MIN_TOP_PADDING = new SimpleProperty("-jdev-min-top-padding", false, null, SimpleProperty.T_LENGTH, new KeywordValue[0]);
  public static final SimpleProperty MIN_BOTTOM_PADDING = new SimpleProperty("-jdev-min-bottom-padding", false, null, SimpleProperty.T_LENGTH, new KeywordValue[0]);

  /**
   * Two-keyword switch that defaults to V_AUTO; V_KEEP is the only other accepted value.
   */
  public static final SimpleProperty KEEP_VERTICAL_MARGINS = new SimpleProperty("-jdev-keep-vertical-margins", false, V_AUTO, null, new KeywordValue[] { V_AUTO, V_KEEP });

  /**
   * Accepts percentages only, through T_PERCENTAGE, and has no initial value.
   */
  public static final SimpleProperty VIEWPORT_PERCANTAGE_HEIGHT = new SimpleProperty("-jdev-viewport-pct-height", false, null, SimpleProperty.T_PERCENTAGE, new KeywordValue[0]);

  /**
   * Built as a BorderSpacingProperty rather than a plain SimpleProperty, so it uses that class's
   * value handling.
   */
  public static final SimpleProperty BORDER_RADIUS = new BorderSpacingProperty("border-radius", true);

  /**
   * Numeric property whose initial value is built from 1.0 with code 1.
   */
  public static final SimpleProperty OPACITY = new SimpleProperty("opacity", true, new OCSSPrimitiveValue(1.0F, (short)1), SimpleProperty.T_NUMBER, null);
  public static final SimpleProperty BOX_SIZING = new SimpleProperty("box-sizing", false, V_CONTENT_BOX, null, new KeywordValue[] { V_CONTENT_BOX, V_BORDER_BOX, V_PADDING_BOX, V_MARGIN_BOX });

  /**
   * CursorProperty receives the type code 20 and a keyword list that includes the default V_AUTO.
   */
  public static final SimpleProperty CURSOR = new CursorProperty("cursor", true, V_AUTO, (short)20, new KeywordValue[] { V_AUTO, V_CROSSHAIR, V_DEFAULT, V_POINTER, V_MOVE, V_E_RESIZE, V_NE_RESIZE, V_NW_RESIZE, V_W_RESIZE, V_S_RESIZE, V_SE_RESIZE, V_SW_RESIZE, V_N_RESIZE, V_TEXT, V_WAIT, V_HELP, V_COPY, V_ALIAS, V_CONTEXT_MENU, V_CELL, V_GRAB, V_GRABBING, V_SPINNING, V_COUNT_UP, V_COUNT_DOWN, V_COUNT_UP_DOWN, V_HAND });

  /**
   * Each offset accepts a length, a percentage, V_AUTO or V_STATIC_POSITION, and defaults to
   * V_AUTO.
   */
  public static final SimpleProperty BOTTOM = new SimpleProperty("bottom", false, V_AUTO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO, V_STATIC_POSITION });
  public static final SimpleProperty LEFT = new SimpleProperty("left", false, V_AUTO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO, V_STATIC_POSITION });
  public static final SimpleProperty TOP = new SimpleProperty("top", false, V_AUTO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO, V_STATIC_POSITION });
  public static final SimpleProperty RIGHT = new SimpleProperty("right", false, V_AUTO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO, V_STATIC_POSITION });

  /**
   * Typed as T_STRING with no initial value. Its keywords include V_START and V_END beside the
   * physical left and right.
   */
  public static final SimpleProperty TEXT_ALIGN = new SimpleProperty("text-align", true, null, SimpleProperty.T_STRING, new KeywordValue[] { V_LEFT, V_RIGHT, V_CENTER, V_JUSTIFY, V_AUTO, V_START, V_END });

  /**
   * Display name for this level, which is marked internal.
   */
  public String getName()
  {
    return "CSS Level 3 (Designer extension) [INTERNAL]";
  }

  /**
   * Declared after all property fields. If it moved above them, any code that runs during
   * construction would find those fields still null.
   */
  public static final CSSMetadata INSTANCE = new CustomCSS();
  /**
   * Nothing in this class assigns hidden again, so isHidden returns true for INSTANCE.
   */
  private boolean hidden = true;

  public boolean isHidden()
  {
    return this.hidden;
  }

  /**
   * The CSS3 constructor runs first, and after it the colour and pseudo-class registrations. Each
   * colour is an RGB triple paired with a name; for example, lightblue is red 173, green 216, blue
   * 230.
   */
  private CustomCSS()
  {
    super("http://xmlns.oracle.com/jdev/webapp/css");
    registerColor(new Color(173, 216, 230), "lightblue");
    registerColor(new Color(255, 200, 203), "pink");
    registerColor(new Color(144, 238, 144), "lightgreen");

    // Pseudo-class names are passed bare, without a leading colon.
    findOrCreatePseudoClass("last-child");
    findOrCreatePseudoClass("empty");
    findOrCreatePseudoClass("faded");
    findOrCreatePseudoClass("no-body");
    findOrCreatePseudoClass("proxy");
    findOrCreatePseudoClass("generated");
    findOrCreatePseudoClass("top-generated");
    findOrCreatePseudoClass("first-top-generated");
    findOrCreatePseudoClass("last-top-generated");

    findOrCreatePseudoClass("source-subtree");
    findOrCreatePseudoClass("editable-container");

    findOrCreatePseudoClass("composing-text");
    findOrCreatePseudoClass("converted-composed-text");
    findOrCreatePseudoClass("one-pixel-highlight");
    findOrCreatePseudoClass("two-pixel-highlight");
    findOrCreatePseudoClass("dotted-highlight");
    findOrCreatePseudoClass("dashed-highlight");
    findOrCreatePseudoClass("gray-highlight");
  }

  /**
   * Calls super first so the inherited CSS3 properties are registered before this level's
   * additions.
   */
  protected void initProperties()
  {
    super.initProperties();

    registerProperty(OUTLINE_STYLE);
    registerProperty(OUTLINE);
    registerProperty(OUTLINE_BOTTOM_LENGTH);
    registerProperty(OUTLINE_BOTTOM_LENGTH_STYLE);
    registerProperty(OUTLINE_LEFT_LENGTH);
    registerProperty(OUTLINE_LEFT_LENGTH_STYLE);
    registerProperty(OUTLINE_LENGTH);
    registerProperty(OUTLINE_LENGTH_STYLE);
    registerProperty(OUTLINE_RIGHT_LENGTH);
    registerProperty(OUTLINE_RIGHT_LENGTH_STYLE);
    registerProperty(OUTLINE_TOP_LENGTH);
    registerProperty(OUTLINE_TOP_LENGTH_STYLE);
    registerProperty(TABLE_ROW_MARGIN);

    registerProperty(MIN_LEFT_MARGIN);
    registerProperty(MIN_RIGHT_MARGIN);
    registerProperty(MIN_TOP_MARGIN);
    registerProperty(MIN_BOTTOM_MARGIN);

    registerProperty(MIN_LEFT_PADDING);
    registerProperty(MIN_RIGHT_PADDING);
    registerProperty(MIN_TOP_PADDING);
    registerProperty(MIN_BOTTOM_PADDING);

    registerProperty(KEEP_VERTICAL_MARGINS);
    registerProperty(VIEWPORT_PERCANTAGE_HEIGHT);
    registerProperty(BORDER_RADIUS);
    registerProperty(OPACITY);
    registerProperty(BOX_SIZING);
  }

  /**
   * This empty override replaces the inherited hook without calling super, so the inherited
   * implementation does not run for this level.
   */
  protected void initPropertiesInfos()
  {
  }
}
