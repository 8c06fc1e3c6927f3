/*
 * Hooks the JSTL formatting tags into the design-time engine. initialize registers this add-in's
 * class as a configurator, and configure then maps the setBundle and bundle elements to
 * SetBundleActionRenderer for each document context.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jstl;

import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.ide.Addin;
import oracle.jdevimpl.webapp.design.DesignTimeConfigurator;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;

public class JstlDTEAddin implements Addin,DesignTimeConfigurator {

  public JstlDTEAddin() {
  }

  public void initialize() {
    // The engine is given the class, not this instance.
    DesignTimeEngine.getInstance().registerConfigurator(getClass());
  }


  //---------------------------------------------------------------------------
  //  DesignTimeConfigurator
  //---------------------------------------------------------------------------

  @Override
  public void configure(DesignTimeDocumentContext docContext) {
    // Six mappings cover two element names in three namespace URIs: the JSTL 1.0 fmt and fmt_rt
    // URIs and the later jsp/jstl/fmt URI, so pages using any of them get the renderer. Mappings
    // are keyed on the element, so other fmt tags are left to whatever else handles them.
    docContext.addRenderer(
      ImmutableXmlKey.createElementKey("http://java.sun.com/jstl/fmt", "setBundle"),
      "oracle.jdevimpl.webapp.jsp.taglibraries.jstl.SetBundleActionRenderer");
    docContext.addRenderer(
      ImmutableXmlKey.createElementKey("http://java.sun.com/jstl/fmt_rt", "setBundle"),
      "oracle.jdevimpl.webapp.jsp.taglibraries.jstl.SetBundleActionRenderer");
    docContext.addRenderer(
      ImmutableXmlKey.createElementKey("http://java.sun.com/jsp/jstl/fmt", "setBundle"),
      "oracle.jdevimpl.webapp.jsp.taglibraries.jstl.SetBundleActionRenderer");
    docContext.addRenderer(
      ImmutableXmlKey.createElementKey("http://java.sun.com/jstl/fmt", "bundle"),
      "oracle.jdevimpl.webapp.jsp.taglibraries.jstl.SetBundleActionRenderer");
    docContext.addRenderer(
      ImmutableXmlKey.createElementKey("http://java.sun.com/jstl/fmt_rt", "bundle"),
      "oracle.jdevimpl.webapp.jsp.taglibraries.jstl.SetBundleActionRenderer");
    docContext.addRenderer(
      ImmutableXmlKey.createElementKey("http://java.sun.com/jsp/jstl/fmt", "bundle"),
      "oracle.jdevimpl.webapp.jsp.taglibraries.jstl.SetBundleActionRenderer");

  }

}
