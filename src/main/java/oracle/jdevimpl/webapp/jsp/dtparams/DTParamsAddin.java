/*
 * Connects the design-time parameter feature to the IDE when the addin starts, by giving the page
 * properties addin a contributor and the embedded server an extension.
 */
package oracle.jdevimpl.webapp.jsp.dtparams;

import oracle.ide.Addin;
import oracle.ide.AddinManager;
import oracle.jdeveloper.jsp.CollaboratingEmbeddedServerExtensionManager;
import oracle.jdevimpl.webapp.common.pageproperties.PagePropertiesAddin;

public class DTParamsAddin implements Addin {

  public DTParamsAddin() {
  }

  /**
   * The result of getAddin is cast and used at once, so the page properties addin must already be
   * loaded when this runs.
   */
  public void initialize() {
      ((PagePropertiesAddin) AddinManager.getAddinManager().getAddin(PagePropertiesAddin.class)).registerPagePropertiesContributor(new DTParamsPagePropertiesContributor());
      
      // registering DTParam extension with the embedded server
      CollaboratingEmbeddedServerExtensionManager.getCollaboratingEmbeddedServerExtensionManager().registerEmbeddedServerExtension(new DTParamsEmbeddedServerExtension());
  }
  
}
