package oracle.jdevimpl.webapp.model.css.level2;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.FourValueShorthandProperty;
import oracle.jdevimpl.webapp.model.css.PropertyImpl;
import oracle.jdevimpl.webapp.model.css.ShorthandProperty;
import oracle.jdevimpl.webapp.model.css.SimpleProperty;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;
import oracle.jdevimpl.webapp.model.css.dom.StringValue;
import oracle.jdevimpl.webapp.parser.css.ParsingUtil;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.LexicalUnit;

/**
 * CSS level 2: the property table of the CSS 2 specification (names, initial values,
 * inheritance, keywords, shorthands), its colour names, pseudo-classes and pseudo-elements, and
 * the few properties the designer adds for its own layout (element-state, block-align,
 * list-type, inline-white-space, counter-set).
 */
public class CSS2 extends CSSMetadata
{
  /**
   * The namespace URI that names this level. Sheets keep it as their CSS version, see
   * getTargetCSSVersion.
   */
  public static final String NAMESPACE = "http://www.w3.org/TR/REC-CSS2";

  public static final PseudoElement FIRST_LINE = new PseudoElement("first-line");
  public static final PseudoElement FIRST_LETTER = new PseudoElement("first-letter");
  public static final PseudoElement BEFORE = new PseudoElement("before");
  public static final PseudoElement AFTER = new PseudoElement("after");

  /**
   * This one 0px value is the initial value of every margin, padding, minimum size and
   * text-indent. Changing it in place would change the initial value of all of them.
   */
  private static final OCSSValue ZERO = px(0);
  private static final OCSSValue ZERO_PERCENT = new OCSSPrimitiveValue(0, OCSSPrimitiveValue.CSS_PERCENTAGE);

  /**
   * Shared by the four border-*-style properties and outline-style, which therefore accept the
   * same keywords.
   */
  private static final KeywordValue[] BORDER_STYLES = { V_NONE, V_HIDDEN, V_DOTTED, V_DASHED, V_SOLID, V_DOUBLE, V_GROOVE, V_RIDGE, V_INSET, V_OUTSET };
  private static final KeywordValue[] BORDER_WIDTHS = { V_THIN, V_MEDIUM, V_THICK };
  /**
   * Shared by list-style-type and the designer's list-type.
   */
  private static final KeywordValue[] LIST_STYLE_TYPES = { V_DISC, V_CIRCLE, V_SQUARE, V_DECIMAL, V_DECIMAL_LEADING_ZERO, V_LOWER_ROMAN, V_UPPER_ROMAN, V_LOWER_GREEK, V_LOWER_ALPHA, V_LOWER_LATIN, V_UPPER_ALPHA, V_UPPER_LATIN, V_HEBREW, V_ARMENIAN, V_GEORGIAN, V_CJK_IDEOGRAPHIC, V_HIRAGANA, V_KATAKANA, V_HIRAGANA_IROHA, V_KATAKANA_IROHA, V_NONE };
  private static final KeywordValue[] WHITE_SPACES = { V_NORMAL, V_PRE, V_NOWRAP, V_PRE_WRAP, V_PRE_LINE };

  // --- background -------------------------------------------------------------------------
  public static final SimpleProperty BACKGROUND_ATTACHMENT = new SimpleProperty("background-attachment", false, V_SCROLL, new KeywordValue[] { V_SCROLL, V_FIXED });
  public static final SimpleProperty BACKGROUND_COLOR = new SimpleProperty("background-color", false, V_TRANSPARENT, SimpleProperty.T_COLOR, new KeywordValue[] { V_TRANSPARENT });
  public static final SimpleProperty BACKGROUND_IMAGE = new SimpleProperty("background-image", false, V_NONE, SimpleProperty.T_URI, new KeywordValue[] { V_NONE });
  public static final SimpleProperty BACKGROUND_POSITION = new BackgroundPositionProperty("background-position");
  public static final SimpleProperty BACKGROUND_REPEAT = new SimpleProperty("background-repeat", false, V_REPEAT, new KeywordValue[] { V_REPEAT, V_REPEAT_X, V_REPEAT_Y, V_NO_REPEAT });
  /**
   * Longhands are given in the order the shorthand's parts are listed.
   */
  public static final ShorthandProperty BACKGROUND = new ShorthandProperty("background", false, new PropertyImpl[] { BACKGROUND_COLOR, BACKGROUND_IMAGE, BACKGROUND_REPEAT, BACKGROUND_ATTACHMENT, BACKGROUND_POSITION });

  // --- borders ----------------------------------------------------------------------------
  public static final SimpleProperty BORDER_COLLAPSE = new SimpleProperty("border-collapse", true, V_SEPARATE, new KeywordValue[] { V_COLLAPSE, V_SEPARATE });
  public static final SimpleProperty BORDER_SPACING = new BorderSpacingProperty("border-spacing", true);

  /** The border colours have no initial value of their own: they take the value of color. */
  public static final SimpleProperty BORDER_TOP_COLOR = new SimpleProperty("border-top-color", false, null, SimpleProperty.T_COLOR, new KeywordValue[] { V_TRANSPARENT });
  public static final SimpleProperty BORDER_RIGHT_COLOR = new SimpleProperty("border-right-color", false, null, SimpleProperty.T_COLOR, new KeywordValue[] { V_TRANSPARENT });
  public static final SimpleProperty BORDER_BOTTOM_COLOR = new SimpleProperty("border-bottom-color", false, null, SimpleProperty.T_COLOR, new KeywordValue[] { V_TRANSPARENT });
  public static final SimpleProperty BORDER_LEFT_COLOR = new SimpleProperty("border-left-color", false, null, SimpleProperty.T_COLOR, new KeywordValue[] { V_TRANSPARENT });
  public static final SimpleProperty BORDER_TOP_STYLE = new SimpleProperty("border-top-style", false, V_NONE, BORDER_STYLES);
  public static final SimpleProperty BORDER_RIGHT_STYLE = new SimpleProperty("border-right-style", false, V_NONE, BORDER_STYLES);
  public static final SimpleProperty BORDER_BOTTOM_STYLE = new SimpleProperty("border-bottom-style", false, V_NONE, BORDER_STYLES);
  public static final SimpleProperty BORDER_LEFT_STYLE = new SimpleProperty("border-left-style", false, V_NONE, BORDER_STYLES);
  public static final SimpleProperty BORDER_TOP_WIDTH = new SimpleProperty("border-top-width", false, V_MEDIUM, SimpleProperty.T_LENGTH, BORDER_WIDTHS);
  public static final SimpleProperty BORDER_RIGHT_WIDTH = new SimpleProperty("border-right-width", false, V_MEDIUM, SimpleProperty.T_LENGTH, BORDER_WIDTHS);
  public static final SimpleProperty BORDER_BOTTOM_WIDTH = new SimpleProperty("border-bottom-width", false, V_MEDIUM, SimpleProperty.T_LENGTH, BORDER_WIDTHS);
  public static final SimpleProperty BORDER_LEFT_WIDTH = new SimpleProperty("border-left-width", false, V_MEDIUM, SimpleProperty.T_LENGTH, BORDER_WIDTHS);
  /**
   * Sides in top, right, bottom, left order: the order in which CSS assigns the one to four values
   * of such a shorthand.
   */
  public static final FourValueShorthandProperty BORDER_COLOR = new FourValueShorthandProperty("border-color", false, new PropertyImpl[] { BORDER_TOP_COLOR, BORDER_RIGHT_COLOR, BORDER_BOTTOM_COLOR, BORDER_LEFT_COLOR }, null);
  public static final FourValueShorthandProperty BORDER_STYLE = new FourValueShorthandProperty("border-style", false, new PropertyImpl[] { BORDER_TOP_STYLE, BORDER_RIGHT_STYLE, BORDER_BOTTOM_STYLE, BORDER_LEFT_STYLE }, null);
  public static final FourValueShorthandProperty BORDER_WIDTH = new FourValueShorthandProperty("border-width", false, new PropertyImpl[] { BORDER_TOP_WIDTH, BORDER_RIGHT_WIDTH, BORDER_BOTTOM_WIDTH, BORDER_LEFT_WIDTH }, null);
  public static final ShorthandProperty BORDER_TOP = new ShorthandProperty("border-top", false, new PropertyImpl[] { BORDER_TOP_WIDTH, BORDER_TOP_STYLE, BORDER_TOP_COLOR });
  public static final ShorthandProperty BORDER_RIGHT = new ShorthandProperty("border-right", false, new PropertyImpl[] { BORDER_RIGHT_WIDTH, BORDER_RIGHT_STYLE, BORDER_RIGHT_COLOR });
  public static final ShorthandProperty BORDER_BOTTOM = new ShorthandProperty("border-bottom", false, new PropertyImpl[] { BORDER_BOTTOM_WIDTH, BORDER_BOTTOM_STYLE, BORDER_BOTTOM_COLOR });
  public static final ShorthandProperty BORDER_LEFT = new ShorthandProperty("border-left", false, new PropertyImpl[] { BORDER_LEFT_WIDTH, BORDER_LEFT_STYLE, BORDER_LEFT_COLOR });
  /**
   * Built from the three four-value shorthands rather than from the sides, so one border value
   * sets all four sides.
   */
  public static final ShorthandProperty BORDER = new ShorthandProperty("border", false, new PropertyImpl[] { BORDER_WIDTH, BORDER_STYLE, BORDER_COLOR });

  // --- positioning and the visual formatting model ----------------------------------------
  public static final SimpleProperty TOP = new SimpleProperty("top", false, V_AUTO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty RIGHT = new SimpleProperty("right", false, V_AUTO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty BOTTOM = new SimpleProperty("bottom", false, V_AUTO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty LEFT = new SimpleProperty("left", false, V_AUTO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty CAPTION_SIDE = new SimpleProperty("caption-side", true, V_TOP, new KeywordValue[] { V_TOP, V_BOTTOM, V_LEFT, V_RIGHT });
  public static final SimpleProperty CLEAR = new SimpleProperty("clear", false, V_NONE, new KeywordValue[] { V_NONE, V_LEFT, V_RIGHT, V_BOTH });
  public static final SimpleProperty CLIP = new SimpleProperty("clip", false, V_AUTO, SimpleProperty.T_ANY, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty DIRECTION = new SimpleProperty("direction", true, V_LTR, new KeywordValue[] { V_LTR, V_RTL });
  public static final SimpleProperty DISPLAY = new SimpleProperty("display", false, V_INLINE, new KeywordValue[] { V_INLINE, V_BLOCK, V_LIST_ITEM, V_RUN_IN, V_INLINE_BLOCK, V_MARKER, V_TABLE, V_INLINE_TABLE, V_TABLE_ROW_GROUP, V_TABLE_HEADER_GROUP, V_TABLE_FOOTER_GROUP, V_TABLE_ROW, V_TABLE_COLUMN_GROUP, V_TABLE_COLUMN, V_TABLE_CELL, V_TABLE_CAPTION, V_NONE, V_EXTERNAL });
  public static final SimpleProperty FLOAT = new SimpleProperty("float", false, V_NONE, new KeywordValue[] { V_LEFT, V_RIGHT, V_NONE });
  public static final SimpleProperty HEIGHT = new SimpleProperty("height", false, V_AUTO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty WIDTH = new SimpleProperty("width", false, V_AUTO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty MAX_HEIGHT = new SimpleProperty("max-height", false, V_NONE, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_NONE });
  public static final SimpleProperty MAX_WIDTH = new SimpleProperty("max-width", false, V_NONE, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_NONE });
  public static final SimpleProperty MIN_HEIGHT = new SimpleProperty("min-height", false, ZERO, SimpleProperty.T_LENGTH_PERC, null);
  public static final SimpleProperty MIN_WIDTH = new SimpleProperty("min-width", false, ZERO, SimpleProperty.T_LENGTH_PERC, null);
  /**
   * The value types are bit flags that OR together; the cast is needed because | on shorts gives
   * an int.
   */
  public static final SimpleProperty LINE_HEIGHT = new SimpleProperty("line-height", true, V_NORMAL, (short)(SimpleProperty.T_LENGTH_PERC | SimpleProperty.T_NUMBER), new KeywordValue[] { V_NORMAL });
  public static final SimpleProperty OVERFLOW = new SimpleProperty("overflow", false, V_VISIBLE, new KeywordValue[] { V_VISIBLE, V_HIDDEN, V_SCROLL, V_AUTO });
  public static final SimpleProperty POSITION = new SimpleProperty("position", false, V_STATIC, new KeywordValue[] { V_STATIC, V_RELATIVE, V_ABSOLUTE, V_FIXED });
  public static final SimpleProperty UNICODE_BIDI = new SimpleProperty("unicode-bidi", false, V_NORMAL, new KeywordValue[] { V_NORMAL, V_EMBED, V_BIDI_OVERRIDE });
  public static final SimpleProperty VERTICAL_ALIGN = new SimpleProperty("vertical-align", false, V_BASELINE, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_BASELINE, V_SUB, V_SUPER, V_TOP, V_TEXT_TOP, V_MIDDLE, V_BOTTOM, V_TEXT_BOTTOM });
  public static final SimpleProperty VISIBILITY = new SimpleProperty("visibility", true, V_VISIBLE, new KeywordValue[] { V_VISIBLE, V_HIDDEN, V_COLLAPSE });
  public static final SimpleProperty Z_INDEX = new SimpleProperty("z-index", false, V_AUTO, SimpleProperty.T_INTEGER, new KeywordValue[] { V_AUTO });

  // --- generated content, lists, quotes ---------------------------------------------------
  public static final SimpleProperty CONTENT = new ContentProperty("content");
  public static final SimpleProperty COUNTER_INCREMENT = new CounterProperty("counter-increment", 1);
  public static final SimpleProperty COUNTER_RESET = new CounterProperty("counter-reset", 0);
  public static final SimpleProperty LIST_STYLE_IMAGE = new SimpleProperty("list-style-image", true, V_NONE, SimpleProperty.T_URI, new KeywordValue[] { V_NONE });
  public static final SimpleProperty LIST_STYLE_POSITION = new SimpleProperty("list-style-position", true, V_OUTSIDE, new KeywordValue[] { V_INSIDE, V_OUTSIDE });
  public static final SimpleProperty LIST_STYLE_TYPE = new SimpleProperty("list-style-type", true, V_DISC, LIST_STYLE_TYPES);
  public static final ShorthandProperty LIST_STYLE = new ShorthandProperty("list-style", true, new PropertyImpl[] { LIST_STYLE_TYPE, LIST_STYLE_POSITION, LIST_STYLE_IMAGE });
  public static final SimpleProperty MARKER_OFFSET = new SimpleProperty("marker-offset", false, V_AUTO, SimpleProperty.T_LENGTH, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty QUOTES = new QuotesProperty("quotes");

  // --- margins and padding ----------------------------------------------------------------
  public static final SimpleProperty MARGIN_TOP = new SimpleProperty("margin-top", false, ZERO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty MARGIN_RIGHT = new SimpleProperty("margin-right", false, ZERO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty MARGIN_BOTTOM = new SimpleProperty("margin-bottom", false, ZERO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty MARGIN_LEFT = new SimpleProperty("margin-left", false, ZERO, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_AUTO });
  public static final FourValueShorthandProperty MARGIN = new FourValueShorthandProperty("margin", false, new PropertyImpl[] { MARGIN_TOP, MARGIN_RIGHT, MARGIN_BOTTOM, MARGIN_LEFT }, null);
  public static final SimpleProperty PADDING_TOP = new SimpleProperty("padding-top", false, ZERO, SimpleProperty.T_LENGTH_PERC, null);
  public static final SimpleProperty PADDING_RIGHT = new SimpleProperty("padding-right", false, ZERO, SimpleProperty.T_LENGTH_PERC, null);
  public static final SimpleProperty PADDING_BOTTOM = new SimpleProperty("padding-bottom", false, ZERO, SimpleProperty.T_LENGTH_PERC, null);
  public static final SimpleProperty PADDING_LEFT = new SimpleProperty("padding-left", false, ZERO, SimpleProperty.T_LENGTH_PERC, null);
  public static final FourValueShorthandProperty PADDING = new FourValueShorthandProperty("padding", false, new PropertyImpl[] { PADDING_TOP, PADDING_RIGHT, PADDING_BOTTOM, PADDING_LEFT }, null);

  // --- outlines ---------------------------------------------------------------------------
  public static final SimpleProperty OUTLINE_COLOR = new SimpleProperty("outline-color", false, V_INVERT, SimpleProperty.T_COLOR, new KeywordValue[] { V_INVERT });
  public static final SimpleProperty OUTLINE_STYLE = new SimpleProperty("outline-style", false, V_NONE, BORDER_STYLES);
  public static final SimpleProperty OUTLINE_WIDTH = new SimpleProperty("outline-width", false, V_MEDIUM, SimpleProperty.T_LENGTH, BORDER_WIDTHS);
  public static final ShorthandProperty OUTLINE = new ShorthandProperty("outline", false, new PropertyImpl[] { OUTLINE_COLOR, OUTLINE_STYLE, OUTLINE_WIDTH });

  // --- colour and fonts -------------------------------------------------------------------
  public static final SimpleProperty COLOR = new SimpleProperty("color", true, new OCSSPrimitiveValue(Color.black), SimpleProperty.T_COLOR, null);
  public static final SimpleProperty FONT_FAMILY = new FontFamilyProperty("font-family");
  public static final SimpleProperty FONT_SIZE = new SimpleProperty("font-size", true, V_MEDIUM, SimpleProperty.T_LENGTH_PERC, new KeywordValue[] { V_XX_SMALL, V_X_SMALL, V_SMALL, V_MEDIUM, V_LARGE, V_X_LARGE, V_XX_LARGE, V_LARGER, V_SMALLER });
  public static final SimpleProperty FONT_SIZE_ADJUST = new SimpleProperty("font-size-adjust", true, V_NONE, SimpleProperty.T_NUMBER, new KeywordValue[] { V_NONE });
  public static final SimpleProperty FONT_STRETCH = new SimpleProperty("font-stretch", true, V_NORMAL, SimpleProperty.T_ANY, new KeywordValue[] { V_NORMAL });
  public static final SimpleProperty FONT_STYLE = new SimpleProperty("font-style", true, V_NORMAL, new KeywordValue[] { V_NORMAL, V_ITALIC, V_OBLIQUE });
  public static final SimpleProperty FONT_VARIANT = new SimpleProperty("font-variant", true, V_NORMAL, new KeywordValue[] { V_NORMAL, V_SMALL_CAPS });
  public static final SimpleProperty FONT_WEIGHT = new SimpleProperty("font-weight", true, V_NORMAL, new KeywordValue[] { V_NORMAL, V_BOLD, V_BOLDER, V_LIGHTER, V_100, V_200, V_300, V_400, V_500, V_600, V_700, V_800, V_900 });
  /**
   * The order here is relied on by FontProperty.parseUnits, which indexes the longhands 0 to 5 as
   * style, variant, weight, size, line-height and family. Reordering this list breaks font
   * parsing.
   */
  public static final ShorthandProperty FONT = new FontProperty("font", new PropertyImpl[] { FONT_STYLE, FONT_VARIANT, FONT_WEIGHT, FONT_SIZE, LINE_HEIGHT, FONT_FAMILY });

  // --- text -------------------------------------------------------------------------------
  public static final SimpleProperty LETTER_SPACING = new SimpleProperty("letter-spacing", true, V_NORMAL, SimpleProperty.T_LENGTH, new KeywordValue[] { V_NORMAL });
  public static final SimpleProperty TEXT_ALIGN = new SimpleProperty("text-align", true, V_LEFT, SimpleProperty.T_STRING, new KeywordValue[] { V_LEFT, V_RIGHT, V_CENTER, V_JUSTIFY });
  public static final SimpleProperty TEXT_DECORATION = new TextDecorationProperty("text-decoration");
  public static final SimpleProperty TEXT_INDENT = new SimpleProperty("text-indent", true, ZERO, SimpleProperty.T_LENGTH_PERC, null);
  public static final SimpleProperty TEXT_SHADOW = new SimpleProperty("text-shadow", false, V_NONE, SimpleProperty.T_ANY, new KeywordValue[] { V_NONE });
  public static final SimpleProperty TEXT_TRANSFORM = new SimpleProperty("text-transform", true, V_NONE, new KeywordValue[] { V_CAPITALIZE, V_UPPERCASE, V_LOWERCASE, V_NONE });
  public static final SimpleProperty WHITE_SPACE = new SimpleProperty("white-space", true, V_NORMAL, WHITE_SPACES);
  public static final SimpleProperty WORD_SPACING = new SimpleProperty("word-spacing", true, V_NORMAL, SimpleProperty.T_LENGTH, new KeywordValue[] { V_NORMAL });

  // --- tables -----------------------------------------------------------------------------
  public static final SimpleProperty EMPTY_CELLS = new SimpleProperty("empty-cells", true, V_SHOW, new KeywordValue[] { V_SHOW, V_HIDE });
  public static final SimpleProperty TABLE_LAYOUT = new SimpleProperty("table-layout", false, V_AUTO, new KeywordValue[] { V_AUTO, V_FIXED });

  // --- user interface ---------------------------------------------------------------------
  public static final SimpleProperty CURSOR = new CursorProperty("cursor", true, V_AUTO, (short)(SimpleProperty.T_URI | SimpleProperty.T_LIST), new KeywordValue[] { V_AUTO, V_CROSSHAIR, V_DEFAULT, V_POINTER, V_MOVE, V_E_RESIZE, V_NE_RESIZE, V_NW_RESIZE, V_N_RESIZE, V_SE_RESIZE, V_SW_RESIZE, V_S_RESIZE, V_W_RESIZE, V_TEXT, V_WAIT, V_HELP });

  // --- paged media and aural style sheets (kept as given) ---------------------------------
  public static final SimpleProperty MARKS = new SimpleProperty("marks", false, V_NONE, SimpleProperty.T_ANY, new KeywordValue[] { V_NONE });
  /**
   * A plain number, not a length.
   */
  public static final SimpleProperty ORPHANS = new SimpleProperty("orphans", true, new OCSSPrimitiveValue(2, OCSSPrimitiveValue.CSS_NUMBER), SimpleProperty.T_INTEGER, null);
  public static final SimpleProperty WIDOWS = new SimpleProperty("widows", true, new OCSSPrimitiveValue(2, OCSSPrimitiveValue.CSS_NUMBER), SimpleProperty.T_INTEGER, null);
  public static final SimpleProperty PAGE = new SimpleProperty("page", true, V_AUTO, SimpleProperty.T_ANY, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty PAGE_BREAK_AFTER = new SimpleProperty("page-break-after", false, V_AUTO, SimpleProperty.T_ANY, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty PAGE_BREAK_BEFORE = new SimpleProperty("page-break-before", false, V_AUTO, SimpleProperty.T_ANY, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty PAGE_BREAK_INSIDE = new SimpleProperty("page-break-inside", true, V_AUTO, SimpleProperty.T_ANY, new KeywordValue[] { V_AUTO });
  public static final SimpleProperty SIZE = new SimpleProperty("size", false, V_AUTO, SimpleProperty.T_ANY, new KeywordValue[] { V_AUTO });
  /**
   * Aural initial values are stored as identifiers, numbers such as "50" included.
   */
  public static final SimpleProperty AZIMUTH = aural("azimuth", true, "center");
  public static final SimpleProperty CUE_AFTER = aural("cue-after", false, "none");
  public static final SimpleProperty CUE_BEFORE = aural("cue-before", false, "none");
  public static final ShorthandProperty CUE = new ShorthandProperty("cue", false, new PropertyImpl[] { CUE_BEFORE, CUE_AFTER });
  public static final SimpleProperty ELEVATION = aural("elevation", true, "level");
  /**
   * A null initial value means the property has none.
   */
  public static final SimpleProperty PAUSE_AFTER = aural("pause-after", false, null);
  public static final SimpleProperty PAUSE_BEFORE = aural("pause-before", false, null);
  public static final ShorthandProperty PAUSE = new ShorthandProperty("pause", false, new PropertyImpl[] { PAUSE_BEFORE, PAUSE_AFTER });
  public static final SimpleProperty PITCH = aural("pitch", true, "medium");
  public static final SimpleProperty PITCH_RANGE = aural("pitch-range", true, "50");
  public static final SimpleProperty PLAY_DURING = aural("play-during", false, "auto");
  public static final SimpleProperty RICHNESS = aural("richness", true, "50");
  public static final SimpleProperty SPEAK = aural("speak", true, "normal");
  public static final SimpleProperty SPEAK_HEADER = aural("speak-header", true, "once");
  public static final SimpleProperty SPEAK_NUMERAL = aural("speak-numeral", true, "continuous");
  public static final SimpleProperty SPEAK_PUNCTUATION = aural("speak-punctuation", true, "none");
  public static final SimpleProperty SPEECH_RATE = aural("speech-rate", true, "medium");
  public static final SimpleProperty STRESS = aural("stress", true, "50");
  public static final SimpleProperty VOICE_FAMILY = aural("voice-family", true, null);
  public static final SimpleProperty VOLUME = aural("volume", true, "medium");

  // --- the designer's own layout properties -----------------------------------------------
  /** Whether the box of an element is replaced (images, form controls) or not. */
  public static final SimpleProperty ELEMENT_STATE = new SimpleProperty("element-state", false, V_NONREPLACED, new KeywordValue[] { V_NONREPLACED, V_REPLACED });
  /** Horizontal alignment of a block in its containing block (the HTML align attribute). */
  public static final SimpleProperty BLOCK_ALIGN = new SimpleProperty("block-align", false, V_NONE, new KeywordValue[] { V_NONE, V_LEFT, V_RIGHT, V_CENTER });
  /** A list-style-type that overrides the one of the counter a marker shows. */
  public static final SimpleProperty LIST_TYPE = new SimpleProperty("list-type", false, null, LIST_STYLE_TYPES);
  /** white-space of inline content where it differs from that of the block. */
  public static final SimpleProperty INLINE_WHITE_SPACE = new SimpleProperty("inline-white-space", true, null, WHITE_SPACES);
  /** Sets counters to a value (the HTML start and value attributes). */
  public static final SimpleProperty COUNTER_SET = new CounterProperty("counter-set", 0);
  public static final SimpleProperty JDEV_CLEAR = new SimpleProperty("-jdev-clear", false, V_NONE, new KeywordValue[] { V_NONE, V_LEFT, V_RIGHT, V_BOTH });

  /**
   * Declared after every property field. Static fields initialise in text order, so any field read
   * while this instance is built is already set.
   */
  public static final CSSMetadata INSTANCE = new CSS2(NAMESPACE);

  protected CSS2(String namespace)
  {
    super(namespace);
    registerColors();
    findOrCreatePseudoClass("first-child");
    findOrCreatePseudoClass("link");
    findOrCreatePseudoClass("visited");
    findOrCreatePseudoClass("hover");
    findOrCreatePseudoClass("active");
    findOrCreatePseudoClass("focus");
    registerPseudoElement(FIRST_LINE);
    registerPseudoElement(FIRST_LETTER);
    registerPseudoElement(BEFORE);
    registerPseudoElement(AFTER);
  }

  public String getName()
  {
    return "CSS Level 2";
  }

  public int getLevel()
  {
    return 2;
  }

  /**
   * Registers the static PropertyImpl fields of this class and of its subclasses down to the
   * class of this instance; a subclass field replaces a property of the same name, so a level
   * redefines a property by declaring a field for it.
   */
  protected void initProperties()
  {
    List<Class<?>> classes = new ArrayList<Class<?>>();
    // Walks from the runtime class up to CSS2, inserting at the front. For a subclass S the list
    // becomes [CSS2, S], so S registers last and its fields replace same-named CSS2 properties.
    for (Class<?> c = getClass(); c != null && CSS2.class.isAssignableFrom(c); c = c.getSuperclass())
      classes.add(0, c);
    for (Class<?> c : classes)
    {
      for (Field f : c.getDeclaredFields())
      {
        // Only static fields typed as PropertyImpl or a subtype count. ZERO, the keyword arrays
        // and the pseudo-elements are skipped.
        if (Modifier.isStatic(f.getModifiers()) && PropertyImpl.class.isAssignableFrom(f.getType()))
        {
          try
          {
            // Needed for fields that are not public.
            f.setAccessible(true);
            PropertyImpl p = (PropertyImpl)f.get(null);
            // A field whose initialiser has not yet run reads null and is skipped.
            if (p != null)
              registerProperty(p);
          }
          catch (IllegalAccessException e)
          {
            // not reachable: the field was made accessible
          }
        }
      }
    }
  }

  /** The 16 colour names of HTML 4 and CSS 2, plus orange of CSS 2.1. */
  private void registerColors()
  {
    registerColor(new Color(0x000000), "black");
    registerColor(new Color(0xc0c0c0), "silver");
    registerColor(new Color(0x808080), "gray");
    registerColor(new Color(0xffffff), "white");
    registerColor(new Color(0x800000), "maroon");
    registerColor(new Color(0xff0000), "red");
    registerColor(new Color(0x800080), "purple");
    registerColor(new Color(0xff00ff), "fuchsia");
    registerColor(new Color(0x008000), "green");
    registerColor(new Color(0x00ff00), "lime");
    registerColor(new Color(0x808000), "olive");
    registerColor(new Color(0xffff00), "yellow");
    registerColor(new Color(0x000080), "navy");
    registerColor(new Color(0x0000ff), "blue");
    registerColor(new Color(0x008080), "teal");
    registerColor(new Color(0x00ffff), "aqua");
    registerColor(new Color(0xffa500), "orange");
  }

  private static OCSSValue px(float f)
  {
    return new OCSSPrimitiveValue(f, OCSSPrimitiveValue.CSS_PX);
  }

  /** An aural or paged property: any value, kept as written. */
  private static SimpleProperty aural(String name, boolean inherited, String initial)
  {
    return new SimpleProperty(name, inherited, initial == null ? null : new OCSSPrimitiveValue(initial, OCSSPrimitiveValue.CSS_IDENT), (short)(SimpleProperty.T_ANY | SimpleProperty.T_LIST), null);
  }

  /** The keyword or string text of a unit, or null. */
  static String text(LexicalUnit lu)
  {
    // Numbers, URIs, functions and operators give null.
    short t = lu.getLexicalUnitType();
    return t == LexicalUnit.SAC_IDENT || t == LexicalUnit.SAC_STRING_VALUE ? lu.getStringValue() : null;
  }

  // =========================================================================================
  // Properties with values of their own shape
  // =========================================================================================

  /**
   * font-family: a comma separated list of names; a name is a string or a run of identifiers.
   * The value is a list of string values (identifiers for unquoted names).
   */
  public static class FontFamilyProperty extends SimpleProperty
  {
    public FontFamilyProperty(String name)
    {
      super(name, true, initialFamilies(), T_LIST, null);
    }

    private static OCSSValue initialFamilies()
    {
      // Written back with commas between the names.
      OCSSValueList list = new OCSSValueList(", ");
      list.add(new StringValue("serif", false));
      return list;
    }

    protected OCSSValue parseUnits(List<LexicalUnit> units, oracle.jdevimpl.webapp.model.css.CSSMetadata metadata) throws CSSException
    {
      OCSSValueList list = new OCSSValueList(", ");
      StringBuilder name = null;
      boolean entry = false; // an entry was given since the last comma
      for (LexicalUnit u : units)
      {
        short t = u.getLexicalUnitType();
        if (t == LexicalUnit.SAC_OPERATOR_COMMA)
        {
          // A comma with no entry before it, at the start or after another comma, is a syntax
          // error.
          if (!entry)
            throw syntaxError(toText(units));
          if (name != null)
            list.add(new StringValue(name.toString(), false));
          name = null;
          entry = false;
        }
        else if (t == LexicalUnit.SAC_STRING_VALUE && !entry)
        {
          list.add(new StringValue(u.getStringValue(), true));
          entry = true;
        }
        else if (t == LexicalUnit.SAC_IDENT && (name != null || !entry))
        {
          if (name == null)
            name = new StringBuilder(u.getStringValue());
          else
            name.append(' ').append(u.getStringValue());
          entry = true;
        }
        else
        {
          throw syntaxError(toText(units));
        }
      }
      // The last name has no comma after it, so it is added here.
      if (name != null)
        list.add(new StringValue(name.toString(), false));
      // An empty value has no family and is rejected.
      if (list.getLength() == 0)
        throw syntaxError(toText(units));
      return list;
    }

    /** Within font: takes the rest of the units. */
    public int parsePart(List<LexicalUnit> units, int start, oracle.jdevimpl.webapp.model.css.CSSMetadata metadata, OCSSValue[] result)
    {
      try
      {
        // Family is the last part of font, so it takes every remaining unit. The return value is
        // the number of units used, and 0 means the font parse fails.
        result[0] = parseUnits(units.subList(start, units.size()), metadata);
        return units.size() - start;
      }
      catch (CSSException e)
      {
        return 0;
      }
    }
  }

  /**
   * background-position: one or two of percentage, length, left, center, right, top, bottom.
   * The value is a list of the horizontal and the vertical position, keywords as percentages.
   */
  public static class BackgroundPositionProperty extends SimpleProperty
  {
    public BackgroundPositionProperty(String name)
    {
      super(name, false, pair(ZERO_PERCENT, ZERO_PERCENT), T_LENGTH_PERC, new KeywordValue[] { V_LEFT, V_CENTER, V_RIGHT, V_TOP, V_BOTTOM });
    }

    protected OCSSValue parseUnits(List<LexicalUnit> units, oracle.jdevimpl.webapp.model.css.CSSMetadata metadata) throws CSSException
    {
      if (units.size() < 1 || units.size() > 2)
        throw syntaxError(toText(units));
      OCSSValue a = parseSingle(units.get(0), metadata);
      // A single value puts center on the other axis: "left" gives [0%, 50%], and "top" gives
      // [50%, 0%] after the swap below.
      OCSSValue b = units.size() > 1 ? parseSingle(units.get(1), metadata) : V_CENTER;
      // "top left", "bottom right": vertical keyword first
      if (a == V_TOP || a == V_BOTTOM || b == V_LEFT || b == V_RIGHT)
      {
        OCSSValue t = a;
        a = b;
        b = t;
      }
      return pair(toPercentage(a), toPercentage(b));
    }

    public int parsePart(List<LexicalUnit> units, int start, oracle.jdevimpl.webapp.model.css.CSSMetadata metadata, OCSSValue[] result)
    {
      // Tries two units first, then one, so within background the position takes as many units as
      // it can parse.
      for (int n = Math.min(2, units.size() - start); n > 0; n--)
      {
        try
        {
          result[0] = parseUnits(units.subList(start, start + n), metadata);
          return n;
        }
        catch (CSSException e)
        {
          // try fewer units
        }
      }
      return 0;
    }

    private static OCSSValue toPercentage(OCSSValue v)
    {
      // Keywords become percentages: left and top 0%, center 50%, right and bottom 100%. Lengths
      // and percentages pass through as given.
      if (v == V_LEFT || v == V_TOP)
        return new OCSSPrimitiveValue(0, OCSSPrimitiveValue.CSS_PERCENTAGE);
      if (v == V_CENTER)
        return new OCSSPrimitiveValue(50, OCSSPrimitiveValue.CSS_PERCENTAGE);
      if (v == V_RIGHT || v == V_BOTTOM)
        return new OCSSPrimitiveValue(100, OCSSPrimitiveValue.CSS_PERCENTAGE);
      return v;
    }

    private static OCSSValueList pair(OCSSValue x, OCSSValue y)
    {
      OCSSValueList list = new OCSSValueList();
      list.add(x);
      list.add(y);
      return list;
    }
  }

  /**
   * content: normal | none | [string | uri | counter | attr(x) | open-quote | close-quote |
   * no-open-quote | no-close-quote]+. The value is a list of the items; normal and none give no
   * value (no generated content).
   */
  public static class ContentProperty extends SimpleProperty
  {
    public ContentProperty(String name)
    {
      super(name, false, null, (short)(T_STRING | T_URI | T_COUNTER | T_LIST), new KeywordValue[] { V_OPEN_QUOTE, V_CLOSE_QUOTE, V_NO_OPEN_QUOTE, V_NO_CLOSE_QUOTE });
    }

    protected OCSSValue parseUnits(List<LexicalUnit> units, oracle.jdevimpl.webapp.model.css.CSSMetadata metadata) throws CSSException
    {
      // normal and none, in any case, give null, the same as the initial value, meaning no
      // generated content.
      if (units.size() == 1 && units.get(0).getLexicalUnitType() == LexicalUnit.SAC_IDENT)
      {
        String s = units.get(0).getStringValue();
        if ("normal".equalsIgnoreCase(s) || "none".equalsIgnoreCase(s))
          return null;
      }
      OCSSValueList list = new OCSSValueList();
      for (LexicalUnit u : units)
        list.add(parseSingle(u, metadata));
      return list;
    }
  }

  /**
   * counter-reset, counter-increment, counter-set: none | [identifier integer?]+. The value is
   * a list of [name, number] lists; the number defaults to 1 for increments, else 0.
   */
  public static class CounterProperty extends SimpleProperty
  {
    private final int _mDefault;

    public CounterProperty(String name, int defaultValue)
    {
      super(name, false, V_NONE, T_LIST, new KeywordValue[] { V_NONE });
      _mDefault = defaultValue;
    }

    protected OCSSValue parseUnits(List<LexicalUnit> units, oracle.jdevimpl.webapp.model.css.CSSMetadata metadata) throws CSSException
    {
      // none is accepted only on its own.
      if (units.size() == 1 && findKeyword(text(units.get(0))) == V_NONE)
        return V_NONE;
      OCSSValueList list = new OCSSValueList();
      OCSSValueList current = null;
      for (LexicalUnit u : units)
      {
        if (u.getLexicalUnitType() == LexicalUnit.SAC_IDENT)
        {
          current = new OCSSValueList();
          current.add(new StringValue(u.getStringValue(), false));
          // Starts at the default, 0 for reset and set and 1 for increment. An integer after the
          // name replaces it: "chapter section 2" on counter-reset gives [[chapter, 0], [section,
          // 2]].
          current.add(new OCSSPrimitiveValue(_mDefault, OCSSPrimitiveValue.CSS_NUMBER));
          list.add(current);
        }
        else if (u.getLexicalUnitType() == LexicalUnit.SAC_INTEGER && current != null && current.getLength() == 2)
        {
          ((OCSSPrimitiveValue)current.getProperty(1)).setFloatValue(OCSSPrimitiveValue.CSS_NUMBER, u.getIntegerValue());
          // Clearing current makes a second integer in a row fail.
          current = null;
        }
        else
        {
          throw syntaxError(toText(units));
        }
      }
      return list;
    }
  }

  /**
   * quotes: none | [string string]+. The value is a list of [open, close] lists.
   */
  public static class QuotesProperty extends SimpleProperty
  {
    public QuotesProperty(String name)
    {
      super(name, true, defaultQuotes(), (short)(T_STRING | T_LIST), new KeywordValue[] { V_NONE });
    }

    private static OCSSValue defaultQuotes()
    {
      OCSSValueList list = new OCSSValueList();
      // Two levels: the first pair is for outer quotations, the second for nested ones.
      list.add(quotePair("\u201c", "\u201d"));
      list.add(quotePair("\u2018", "\u2019"));
      return list;
    }

    private static OCSSValueList quotePair(String open, String close)
    {
      OCSSValueList pair = new OCSSValueList();
      pair.add(new OCSSPrimitiveValue(open, OCSSPrimitiveValue.CSS_STRING));
      pair.add(new OCSSPrimitiveValue(close, OCSSPrimitiveValue.CSS_STRING));
      return pair;
    }

    protected OCSSValue parseUnits(List<LexicalUnit> units, oracle.jdevimpl.webapp.model.css.CSSMetadata metadata) throws CSSException
    {
      if (units.size() == 1 && findKeyword(text(units.get(0))) == V_NONE)
        return V_NONE;
      // Strings come in open and close pairs, so an odd count cannot be split.
      if (units.size() % 2 != 0)
        throw syntaxError(toText(units));
      OCSSValueList list = new OCSSValueList();
      for (int i = 0; i < units.size(); i += 2)
      {
        if (units.get(i).getLexicalUnitType() != LexicalUnit.SAC_STRING_VALUE ||
            units.get(i + 1).getLexicalUnitType() != LexicalUnit.SAC_STRING_VALUE)
          throw syntaxError(toText(units));
        list.add(quotePair(units.get(i).getStringValue(), units.get(i + 1).getStringValue()));
      }
      return list;
    }
  }

  /**
   * text-decoration: none | [underline || overline || line-through || blink]. The keyword
   * indices are bit flags (none 1, underline 2, overline 4, line-through 8, blink 16), so the
   * keywords of a list OR together.
   */
  public static class TextDecorationProperty extends SimpleProperty
  {
    public TextDecorationProperty(String name)
    {
      super(name, false, V_NONE, T_LIST, new KeywordValue[] { V_NONE, V_UNDERLINE, V_OVERLINE, V_LINE_THROUGH, V_BLINK });
    }

    public short getShort(KeywordValue keyword)
    {
      short index = super.getShort(keyword);
      // The 1-based keyword index becomes a single bit, and 0 (no keyword) stays 0. Example:
      // underline, index 2, gives 2; blink, index 5, gives 16.
      return index == 0 ? 0 : (short)(1 << (index - 1));
    }

    public KeywordValue getKeywordValue(int flags)
    {
      KeywordValue[] keywords = getKeywords();
      for (int i = 0; i < keywords.length; i++)
      {
        // Bit i maps to keywords[i], and the lowest set bit wins: flags 6 (underline and overline)
        // give underline.
        if ((flags & (1 << i)) != 0)
          return keywords[i];
      }
      return null;
    }

    protected OCSSValue parseUnits(List<LexicalUnit> units, oracle.jdevimpl.webapp.model.css.CSSMetadata metadata) throws CSSException
    {
      // A single unit is parsed on its own, so none is accepted here.
      if (units.size() == 1)
        return parseSingle(units.get(0), metadata);
      OCSSValueList list = new OCSSValueList();
      for (LexicalUnit u : units)
      {
        OCSSValue v = parseSingle(u, metadata);
        // none cannot be combined with other decorations.
        if (v == V_NONE)
          throw syntaxError(toText(units));
        list.add(v);
      }
      return list;
    }
  }

  /**
   * font: [[font-style || font-variant || font-weight]? font-size [/ line-height]? font-family]
   * | caption | icon | menu | message-box | small-caption | status-bar.
   */
  public static class FontProperty extends ShorthandProperty
  {
    public FontProperty(String name, PropertyImpl[] longhands)
    {
      super(name, true, longhands);
    }

    protected OCSSValue parseUnits(List<LexicalUnit> units, oracle.jdevimpl.webapp.model.css.CSSMetadata metadata) throws CSSException
    {
      // The comment gives the order that CSS2.FONT lists the longhands in.
      PropertyImpl[] lh = getLonghands(); // style, variant, weight, size, line-height, family
      OCSSValue[] values = new OCSSValue[lh.length];
      OCSSValue[] result = new OCSSValue[1];
      int i = 0;
      if (units.size() == 1 && units.get(0).getLexicalUnitType() == LexicalUnit.SAC_IDENT &&
          isSystemFont(units.get(0).getStringValue()))
      {
        // system fonts: the user agent's font for menus, captions and the like
        OCSSValueList family = new OCSSValueList(", ");
        family.add(new StringValue("sans-serif", false));
        values[5] = family;
        // Size and family come from here; the other longhands take their initial values below.
        values[3] = V_SMALL;
      }
      else
      {
        // style, variant and weight in any order, "normal" standing for any of them
        while (i < units.size() && i < 3)
        {
          LexicalUnit u = units.get(i);
          if ("normal".equalsIgnoreCase(text(u)))
          {
            i++;
            continue;
          }
          int taken = 0;
          // The first longhand still free that parses the unit takes it. "bold italic" fills
          // weight, then style, in whichever order they come.
          for (int k = 0; k < 3 && taken == 0; k++)
          {
            if (values[k] == null)
            {
              try
              {
                OCSSValue v = lh[k].parseValue(single(u), metadata);
                values[k] = v;
                taken = 1;
              }
              catch (CSSException e)
              {
                // not this one
              }
            }
          }
          // A unit that no free longhand accepts must be the font size.
          if (taken == 0)
            break;
          i++;
        }
        // A font value needs a size and a family.
        if (i >= units.size())
          throw syntaxError(toText(units));
        values[3] = lh[3].parseValue(single(units.get(i++)), metadata);
        if (i < units.size() && units.get(i).getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH)
        {
          // A slash must be followed by a line height.
          if (++i >= units.size())
            throw syntaxError(toText(units));
          values[4] = lh[4].parseValue(single(units.get(i++)), metadata);
        }
        // The family takes all remaining units.
        if (i >= units.size() || lh[5].parsePart(units, i, metadata, result) == 0)
          throw syntaxError(toText(units));
        values[5] = result[0];
      }
      // Longhands left out of the value are reset to their initial values, not left as they were.
      for (int k = 0; k < values.length; k++)
      {
        if (values[k] == null)
          values[k] = lh[k].getInitialValue();
      }
      return new ShorthandValue(values, toText(units));
    }

    private static boolean isSystemFont(String s)
    {
      return KeywordValue.getKeywordFromName(s) != null &&
        ("caption icon menu message-box small-caption status-bar").contains(s.toLowerCase());
    }

    /** The unit on its own, without the units after it. */
    private static LexicalUnit single(LexicalUnit u)
    {
      // A SAC unit links to the units after it, so only this unit's text is parsed again. If that
      // fails, the original unit is used, followed by its neighbours.
      String text = toText(toList(u).subList(0, 1));
      LexicalUnit lu = ParsingUtil.parsePropertyValue(text);
      return lu != null ? lu : u;
    }
  }
}
