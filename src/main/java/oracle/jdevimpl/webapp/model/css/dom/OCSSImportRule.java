package oracle.jdevimpl.webapp.model.css.dom;

/**
 * "@import url(...) media;"
 */
public abstract class OCSSImportRule extends OCSSRule
{
  private String _mMedia;

  protected OCSSImportRule(OCSSStyleSheet parentStyleSheet)
  {
    super(parentStyleSheet);
  }

  public short getType()
  {
    return IMPORT_RULE;
  }

  /** The imported style sheet; null when it cannot be loaded. */
  public abstract OCSSStyleSheet getOStyleSheet();

  public abstract String getHref();

  /** The media list, null or "" for all media. */
  public String getMedia()
  {
    return _mMedia;
  }

  public void setMedia(String media)
  {
    _mMedia = media;
  }

  public boolean worksWith(String medium)
  {
    return mediaWorksWith(_mMedia, medium);
  }

  public String getCssText()
  {
    return "@import url(" + getHref() + ")" + (_mMedia == null || _mMedia.length() == 0 ? "" : " " + _mMedia) + ";";
  }
}
