package oracle.jdevimpl.webapp.model.css.dom;

/**
 * A rule of a style sheet. Types follow DOM CSS: 1 style, 2 charset, 3 import, 4 media,
 * 5 font-face, 6 page.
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

  private OCSSStyleSheet _parentStyleSheet;
  private int _weight;

  protected OCSSRule(OCSSStyleSheet parentStyleSheet)
  {
    _parentStyleSheet = parentStyleSheet;
  }

  public abstract short getType();

  public OCSSStyleSheet getParentStyleSheet()
  {
    return _parentStyleSheet;
  }

  /** Origin weight (user agent 0, user 10000, author 20000) used to order the cascade. */
  public int getWeight()
  {
    return _weight;
  }

  public void setWeight(int weight)
  {
    _weight = weight;
  }
}
