package oracle.jdevimpl.webapp.model.css;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;

/**
 * Turns the font properties of CSS values into AWT fonts (family, style, size in pixels) and
 * gives their metrics. An instance measures with the graphics of its metrics source (the view
 * it draws in), or with an offscreen image when it has none; getInstance gives the instance of
 * the view created last.
 */
public class Fonts
{
  /** Gives the graphics fonts are measured with. */
  public static interface MetricsSource
  {
    public Graphics2D getGraphics();
  }

  /** line-height: normal, as a factor of the font size. */
  private static final float SIZE_HEIGHT_RATIO = 1.2f;

  /**
   * getNewInstance replaces this instance; getInstance creates one only when none exists.
   */
  private static Fonts s_Instance;
  /**
   * The fonts are shared by all instances; access is guarded by locking the map itself.
   */
  private static final Map<String, Font> s_Fonts = new HashMap<String, Font>();
  private static Set<String> s_AvailableFamilies;

  private MetricsSource _mMetricsSource;
  private Graphics2D _mOffscreenGraphics;
  /**
   * The metrics are per instance and hold only for the current metrics source; setMetricsSource
   * clears them.
   */
  private final Map<Font, FontMetrics> _mMetrics = new HashMap<Font, FontMetrics>();

  protected Fonts()
  {
  }

  /** The instance of the view created last (a shared one before any view). */
  public static synchronized Fonts getInstance()
  {
    if (s_Instance == null)
      s_Instance = new Fonts();
    return s_Instance;
  }

  /** A new instance for a view; it becomes the one getInstance gives. */
  public static synchronized Fonts getNewInstance()
  {
    s_Instance = new Fonts();
    return s_Instance;
  }

  public synchronized void setMetricsSource(MetricsSource source)
  {
    _mMetricsSource = source;
    // Cached metrics were measured with the old source's render context and would not match the
    // new one.
    _mMetrics.clear();
  }

  public synchronized FontMetrics getFontMetrics(Font font)
  {
    FontMetrics fm = _mMetrics.get(font);
    if (fm == null)
    {
      // getGraphics never gives null, since it falls back to the offscreen graphics.
      fm = getGraphics().getFontMetrics(font);
      _mMetrics.put(font, fm);
    }
    return fm;
  }

  /** The height of a lower-case x of the font, in pixels. */
  public float getXHeight(Font font)
  {
    FontRenderContext frc = getGraphics().getFontRenderContext();
    double h = font.createGlyphVector(frc, "x").getVisualBounds().getHeight();
    // A font that draws no visible x gives a zero height, so half the font size is used instead,
    // e.g. 7 for a 14 pixel font.
    return h > 0 ? (float)h : font.getSize2D() / 2f;
  }

  /** The font size of the values, in pixels. */
  public float getSize(CSSValues values)
  {
    return values.getFontSizeInPixels();
  }

  private Graphics2D getGraphics()
  {
    // A source whose view has no graphics yet falls back to the offscreen graphics.
    Graphics2D g = _mMetricsSource == null ? null : _mMetricsSource.getGraphics();
    if (g == null)
    {
      if (_mOffscreenGraphics == null)
        _mOffscreenGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
      g = _mOffscreenGraphics;
    }
    return g;
  }

  /**
   * The AWT family of the first font-family entry the system has; generic families map to the
   * logical fonts (serif to Serif, sans-serif to SansSerif, monospace to Monospaced).
   */
  public static String getFamily(CSSValues values)
  {
    OCSSValue family = values.getCSSProperty("font-family");
    if (family instanceof OCSSValueList)
    {
      OCSSValueList list = (OCSSValueList)family;
      for (int i = 0; i < list.getLength(); i++)
      {
        String name = familyName(list.getProperty(i));
        if (name != null)
          return name;
      }
    }
    else if (family != null)
    {
      String name = familyName(family);
      if (name != null)
        return name;
    }
    // Serif is used when there is no font-family or none of its entries is available.
    return Font.SERIF;
  }

  private static String familyName(OCSSValue v)
  {
    // A value that is not primitive is matched by its CSS text.
    String name = v instanceof OCSSPrimitiveValue ? ((OCSSPrimitiveValue)v).getStringValue() : v.getCssText();
    if (name == null)
      return null;
    String lower = name.trim().toLowerCase(Locale.ENGLISH);
    // cursive and fantasy have no logical AWT font, so they map to Serif and SansSerif.
    if (lower.equals("serif") || lower.equals("cursive"))
      return Font.SERIF;
    if (lower.equals("sans-serif") || lower.equals("fantasy"))
      return Font.SANS_SERIF;
    if (lower.equals("monospace"))
      return Font.MONOSPACED;
    for (String available : availableFamilies())
    {
      // The match ignores case and gives the name as the system lists it, not as the style sheet
      // writes it.
      if (available.equalsIgnoreCase(name.trim()))
        return available;
    }
    return null;
  }

  private static synchronized Set<String> availableFamilies()
  {
    // The family list is built once. If listing fails it stays empty, so only generic names match
    // and the rest fall back to Serif.
    if (s_AvailableFamilies == null)
    {
      s_AvailableFamilies = new HashSet<String>();
      try
      {
        s_AvailableFamilies.addAll(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
      }
      catch (RuntimeException e)
      {
        // no fonts to list: the logical fonts serve
      }
    }
    return s_AvailableFamilies;
  }

  /** Font.PLAIN, BOLD and ITALIC as font-weight and font-style give them. */
  public static int getStyle(CSSValues values)
  {
    int style = Font.PLAIN;
    if (isBold(values))
      style |= Font.BOLD;
    OCSSValue fontStyle = values.getCSSProperty("font-style");
    // Keyword values are compared by identity, as shared constants.
    if (fontStyle == KeywordConstants.V_ITALIC || fontStyle == KeywordConstants.V_OBLIQUE)
      style |= Font.ITALIC;
    return style;
  }

  private static boolean isBold(CSSValues values)
  {
    // AWT has plain and bold only: bolder and 600 to 900 are bold
    OCSSValue w = values.getCSSProperty("font-weight");
    return w == KeywordConstants.V_BOLD || w == KeywordConstants.V_BOLDER || w == KeywordConstants.V_600 ||
      w == KeywordConstants.V_700 || w == KeywordConstants.V_800 || w == KeywordConstants.V_900;
  }

  /** The font of the family, style and pixel size (shared instances). */
  public static Font getFont(String name, int style, float size)
  {
    // The key keeps the fractional size, so 13.5 and 14 are different entries, e.g.
    // "Serif/1/13.5".
    String key = name + '/' + style + '/' + size;
    synchronized (s_Fonts)
    {
      Font f = s_Fonts.get(key);
      if (f == null)
      {
        // Font takes only an int size, so the rounded size (at least 1) builds the font and
        // deriveFont restores the exact one. For example, 13.5 builds size 14 and then derives
        // 13.5; 0.3 builds size 1 and then derives 0.3.
        f = new Font(name, style, Math.max(1, Math.round(size))).deriveFont(size);
        s_Fonts.put(key, f);
      }
      return f;
    }
  }

  /** The line height of line-height: normal, as a factor of the font size. */
  public static float getSizeHeightRatio()
  {
    return SIZE_HEIGHT_RATIO;
  }

  /** The absolute sizes of the font element's size attribute, smallest first. */
  public static String[] getAbsoluteSizes()
  {
    // A new array is made on each call, so a caller may change it.
    return new String[] { "1", "2", "3", "4", "5", "6", "7" };
  }
}
