/*
 * Provides the XmlGuiEditor for HTML: it names its toolbar and extends the user stylesheet with an
 * editing stylesheet imported for screen media. The editing stylesheet is loaded from a classpath
 * resource and shared by all instances through a static soft reference. It is reloaded when the
 * garbage collector has cleared the reference, or on every update when CSS debugging is on.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.lang.ref.SoftReference;

import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.model.css.CSSManager;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRuleImpl;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.util.Debug;

/**
 * "HTML" <code>XmlGuiEditor</code>.
 */
public class HtmlXmlGuiEditor extends XmlGuiEditor
{
  /**
   * Shared across instances; the garbage collector may clear it under memory pressure, which
   * triggers a reload in updateUserStyleSheet.
   */
  private static SoftReference<OCSSStyleSheet> _mUserStyle;

  public HtmlXmlGuiEditor(LayoutXmlView layoutXmlView, boolean outsideScrolling)
  {
    super(layoutXmlView, outsideScrolling);
  }

  @Override
  public String getToolbarId()
  {
    return "Designer.Html.Toolbar";
  }

  @Override
  public void updateUserStyleSheet( OCSSStyleSheet baseUserStyle )
  {
    // The base class updates the sheet first; the editing import is appended after that.
    super.updateUserStyleSheet(baseUserStyle);
    
    OCSSStyleSheet userStyle = null;
    if (_mUserStyle != null)
      userStyle = _mUserStyle.get();
    // but enable override for debugging
    if (userStyle == null || Debug.DEBUG_CSS)
    {
      // Loads the resource relative to this class for the target CSS version and caches it in a
      // new soft reference.
      userStyle = CSSManager.loadStyle("HTML editing", getClass(), "/oracle/jdevimpl/webapp/editor/editing.css", getTargetCSSVersion());
      _mUserStyle = new SoftReference<OCSSStyleSheet>(userStyle);
    }
    
    // Appends the editing stylesheet to the base sheet as a screen-media import rule.
    addStyleSheetImport(baseUserStyle, userStyle);
  }

  protected final String getTargetCSSVersion()
  {
    return "http://xmlns.oracle.com/jdev/webapp/css";
  }

  /**
   * Returns false without touching the base sheet when the resource cannot be loaded.
   */
  protected boolean addStyleSheetImportFromResource( OCSSStyleSheet baseStyleSheet, String resourceLocation,
                                                     String importedStyleName )
  {
    OCSSStyleSheet styleToImport = CSSManager.loadStyle(importedStyleName, getClass(), resourceLocation,
                                                        getTargetCSSVersion());

    if (styleToImport == null) return false;

    return addStyleSheetImport(baseStyleSheet, styleToImport);
  }

  /**
   * Creates an import rule owned by the base sheet, limits it to screen media and adds it. Always
   * returns true.
   */
  static protected boolean addStyleSheetImport( OCSSStyleSheet baseStyleSheet, OCSSStyleSheet styleToImport )
  {
    OCSSImportRule importRule = new OCSSImportRuleImpl(baseStyleSheet, styleToImport);
    importRule.setMedia("screen");
    baseStyleSheet.addRule(importRule);
    return true;    
  } 
}
