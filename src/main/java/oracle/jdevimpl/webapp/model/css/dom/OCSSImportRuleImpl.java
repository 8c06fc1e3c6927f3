package oracle.jdevimpl.webapp.model.css.dom;

import oracle.jdevimpl.webapp.model.css.CSSManager;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;

/**
 * An import rule whose style sheet is given, or loaded (on first use) from its href relative to
 * the importing style sheet.
 */
public class OCSSImportRuleImpl extends OCSSImportRule
{
  private final String _mHref;
  private OCSSStyleSheet _mStyleSheet;
  private boolean _mLoaded;

  public OCSSImportRuleImpl(OCSSStyleSheet parentStyleSheet, OCSSStyleSheet importedStyleSheet)
  {
    super(parentStyleSheet);
    _mStyleSheet = importedStyleSheet;
    _mHref = importedStyleSheet == null ? null : importedStyleSheet.getHref();
    _mLoaded = true;
  }

  public OCSSImportRuleImpl(OCSSStyleSheet parentStyleSheet, String href, String media)
  {
    super(parentStyleSheet);
    _mHref = href;
    setMedia(media);
  }

  public String getHref()
  {
    return _mHref;
  }

  public synchronized OCSSStyleSheet getOStyleSheet()
  {
    if (!_mLoaded)
    {
      _mLoaded = true;
      OCSSStyleSheet parent = getParentStyleSheet();
      ResourceProducer base = parent == null ? null : parent.getResourceProducer();
      if (base != null && _mHref != null)
      {
        ResourceProducer rp = base.getDerivedResourceProducer(_mHref);
        if (rp != null)
        {
          _mStyleSheet = CSSManager.loadStyle(_mHref, _mHref, rp, parent.getTargetNamespace(), parent.getTargetCSSVersion());
        }
      }
    }
    return _mStyleSheet;
  }
}
