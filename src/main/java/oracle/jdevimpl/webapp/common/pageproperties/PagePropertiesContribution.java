package oracle.jdevimpl.webapp.common.pageproperties;

import java.awt.Component;

/**
 * <code>PagePropertiesContribution</code> represents a contributon page to
 * the page-properties dialog.
 */
public abstract class PagePropertiesContribution
{
  /**
   * Retrieves the GUI for this contributon page.
   * 
   * @return the contributon page.
   */
  public abstract Component getGui();

  /**
   * Retrieves the title of GUI for this contributon page.
   * 
   * @param p_Tab if this panel can be shown as a tab or not
   * @return the title.
   */
  public abstract String getGuiTitle(boolean p_Tab);

  /**
   * Retrieves the weight of the GUI to calculate the GUI tab order.
   * 
   * @return the tab-weight.
   */
  public abstract float getGuiTabWeight();

  /**
   * Retrieves the HelpID for this contributon page.
   * 
   * @return the HelpID.
   */
  public abstract String getHelpID();

  /**
   * Called to allow this page to validate its input.
   * 
   * @exception Exception if validation has failed.
   */
  public abstract void validate() throws Exception;

  /**
   * Called to allow the contributor to commit changes made in the GUI to its
   * model.
   */
  public abstract void commitChanges();

}
