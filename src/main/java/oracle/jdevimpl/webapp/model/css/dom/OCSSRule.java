package oracle.jdevimpl.webapp.model.css.dom;

/**
 * A rule of a style sheet. Types follow DOM CSS: 1 style, 2 charset, 3 import, 4 media,
 * 5 font-face, 6 page. The weight is the origin of the rule in the cascade (user agent 0, user
 * 10000, author 20000), set when the rule is put into the cascade.
 */
public abstract class OCSSRule
{
  public static final short UNKNOWN_RULE = 0;
  public static final short STYLE_RULE = 1;
  public static final short CHARSET_RULE = 2;
  public static final short IMPORT_RULE = 3;
  public static final short MEDIA_RULE = 4;
  public static final short FONT_FACE_RULE = 5;
  public static final short PAGE_RULE = 6;

  private final OCSSStyleSheet _mParentStyleSheet;
  private int _mWeight;

  protected OCSSRule(OCSSStyleSheet parentStyleSheet)
  {
    _mParentStyleSheet = parentStyleSheet;
  }

  public abstract short getType();

  public abstract String getCssText();

  public OCSSStyleSheet getParentStyleSheet()
  {
    return _mParentStyleSheet;
  }

  public int getWeight()
  {
    return _mWeight;
  }

  public void setWeight(int weight)
  {
    _mWeight = weight;
  }

  public String toString()
  {
    return getCssText();
  }

  /**
   * Whether a media list ("screen, print"; null or empty for all media) applies to the medium
   * (null or empty for any medium).
   */
  static boolean mediaWorksWith(String mediaList, String medium)
  {
    if (mediaList == null || mediaList.trim().length() == 0 || medium == null || medium.trim().length() == 0)
      return true;
    String wanted = medium.trim();
    for (String m : mediaList.split(","))
    {
      String s = m.trim();
      if (s.equalsIgnoreCase("all") || s.equalsIgnoreCase(wanted))
        return true;
      for (String w : wanted.split(","))
      {
        if (s.equalsIgnoreCase(w.trim()))
          return true;
      }
    }
    return false;
  }
}
