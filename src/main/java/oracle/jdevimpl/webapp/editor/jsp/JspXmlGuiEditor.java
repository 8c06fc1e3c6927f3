/*
 * Visual editor for JSP pages that names its toolbar and adds a JSP preview stylesheet on top of
 * the HTML editor's user styles.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.html.HtmlXmlGuiEditor;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;

/**
 * Visual editor for JSP pages.
 */
public class JspXmlGuiEditor extends HtmlXmlGuiEditor
{
  
  public JspXmlGuiEditor(LayoutXmlView layoutXmlView, boolean outsideScrolling)
  {
    super(layoutXmlView, outsideScrolling);
  }
  
  @Override
  public String getToolbarId()
  {
    return "Designer.Jsp.Toolbar";
  }

  @Override
  public void updateUserStyleSheet(OCSSStyleSheet baseUserStyle)
  {
    // The superclass styles are applied first, then the JSP stylesheet import is added after them.
    super.updateUserStyleSheet(baseUserStyle);
    
    // Add the JSP-specific stylesheet
    addStyleSheetImportFromResource(baseUserStyle, JSP_EDITOR_STYLE, "JSP editing");
  }
  
  private static final String JSP_EDITOR_STYLE = "jspPreview.css";

}
