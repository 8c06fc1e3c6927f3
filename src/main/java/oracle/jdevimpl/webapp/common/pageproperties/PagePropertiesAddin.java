/*
 * Keeps the list of page-properties contributors that other extensions register, and hands the
 * dialog code a snapshot array of them. On initialize it adds the single shared menu-items
 * provider to the dynamic menu listener manager, so the Page Properties item can appear in the
 * editor popup.
 */
package oracle.jdevimpl.webapp.common.pageproperties;

import java.util.ArrayList;

import oracle.ide.Addin;
import oracle.jdevimpl.webapp.common.DynamicMenuListenerManager;

public class PagePropertiesAddin implements Addin
{

  /**
   * Allows to register a new contributor contributing to the Page-Properties
   * dialog.
   * 
   * @param p_PagePropertiesContributor the contributor to be added
   */
  public void registerPagePropertiesContributor(PagePropertiesContributor p_PagePropertiesContributor)
  {
    synchronized (m_PagePropertiesContributors)
    {
      m_PagePropertiesContributors.add(p_PagePropertiesContributor);
    }
  }

  PagePropertiesContributor[] getPagePropertiesContributor()
  {
    // The copy is made under the same lock as add, so the caller gets a stable array it can walk
    // while other contributors are being registered.
    synchronized (m_PagePropertiesContributors)
    {
      return (PagePropertiesContributor[])m_PagePropertiesContributors
        .toArray(new PagePropertiesContributor[m_PagePropertiesContributors
          .size()]);
    }
  }

  public void initialize()
  {
    DynamicMenuListenerManager.getInstance().addProvider(
      PagePropertiesDynamicMenuItemsProvider
        .getPagePropertiesDynamicMenuItemsProvider());
  }

  private final ArrayList m_PagePropertiesContributors = new ArrayList();

}
