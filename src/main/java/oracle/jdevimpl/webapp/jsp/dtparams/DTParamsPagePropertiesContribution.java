/*
 * Supplies the page-properties tab that edits one page's design-time parameter name/value pairs.
 * The XML context is resolved once, in the constructor, from the IDE context. The first getGui
 * builds the panel and fills it with the manager's pairs for that model. commitChanges writes the
 * panel's pairs back to the manager for the same model.
 */
package oracle.jdevimpl.webapp.jsp.dtparams;

import java.awt.Component;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.jdevimpl.webapp.common.pageproperties.PagePropertiesContribution;
import oracle.jdevimpl.webapp.jsp.JspArb;

public class DTParamsPagePropertiesContribution extends PagePropertiesContribution {
  private DTParamsPanel m_DTParamsPanel;
  private final JDevXmlContext m_JDevXmlContext;
  

  public DTParamsPagePropertiesContribution(Context context) {
      m_JDevXmlContext = JDevXmlContext.getXmlContext(context);
  }

  public String getGuiTitle(boolean forTab) {
      return JspArb.getString(194);
  }

  /**
   * The panel is built only once, so later calls return the same panel with its unsaved edits
   * kept.
   */
  public Component getGui() {
      if(m_DTParamsPanel == null) {
          m_DTParamsPanel = new DTParamsPanel();
          m_DTParamsPanel.setParamValuePairs(DTParamsManager.getDTParamsManager().getDTParamValuePairs(m_JDevXmlContext.getModel()));
      }
      return m_DTParamsPanel;
  }

  public float getGuiTabWeight() {
      return 0.0F;
  }

  public String getHelpID() {
      return "f1_jsfpageproprequestparams_html";
  }

  /**
   * Needs getGui to have run first, since the panel field is set there; any exception from the
   * panel's check reaches the caller.
   */
  public void validate() throws Exception {
      m_DTParamsPanel.chechValidation();
  }

  public void commitChanges() {
      DTParamsManager.getDTParamsManager().setDTParamValuePairs(m_DTParamsPanel.getParamValuePairs(), m_JDevXmlContext.getModel());
  }

}
