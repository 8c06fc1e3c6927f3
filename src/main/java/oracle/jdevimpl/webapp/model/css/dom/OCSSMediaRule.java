package oracle.jdevimpl.webapp.model.css.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "@media list { rules }"
 */
public class OCSSMediaRule extends OCSSRule
{
  private String _mMedia;
  private final List<OCSSRule> _mRules = new ArrayList<OCSSRule>();

  public OCSSMediaRule(OCSSStyleSheet parentStyleSheet)
  {
    this(parentStyleSheet, null);
  }

  public OCSSMediaRule(OCSSStyleSheet parentStyleSheet, String media)
  {
    super(parentStyleSheet);
    _mMedia = media;
  }

  public short getType()
  {
    return MEDIA_RULE;
  }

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

  public Iterable<OCSSRule> getRules()
  {
    return Collections.unmodifiableList(_mRules);
  }

  public void addRule(OCSSRule rule)
  {
    _mRules.add(rule);
  }

  public String getCssText()
  {
    StringBuilder sb = new StringBuilder("@media ").append(_mMedia == null ? "all" : _mMedia).append(" {");
    for (OCSSRule r : _mRules)
      sb.append(' ').append(r.getCssText());
    return sb.append(" }").toString();
  }
}
