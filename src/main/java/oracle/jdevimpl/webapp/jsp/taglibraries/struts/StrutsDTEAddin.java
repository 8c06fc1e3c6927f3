/*
 * Registers Struts design-time support once at startup, then supplies renderer mappings for each
 * document. initialize tells the engine to execute the Struts ActionServlet, registers the Struts
 * path provider and web-app configurator by class name, and registers this class as a document
 * configurator. configure then maps every Struts tag namespace to StrutsActionRenderer.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.struts;

import javax.ide.util.MetaClass;

import oracle.ide.Addin;
import oracle.jdeveloper.webapp.design.view.VisualEditorPathProvider;
import oracle.jdevimpl.webapp.design.DesignTimeConfigurator;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;

public class StrutsDTEAddin implements Addin, DesignTimeConfigurator {
  public void initialize() {
    DesignTimeEngine designTimeEngine = DesignTimeEngine.getInstance();

    // The servlet name comes from StrutsUtils, so it matches the one
    // StrutsVisualEditorPathProvider returns.
    designTimeEngine.executeServletByClassName(StrutsUtils.STRUTS_SERVLET_CLASS_NAME);
    designTimeEngine.registerVisualEditorPathProvider(
        new MetaClass<VisualEditorPathProvider>(
            getClass().getClassLoader(),
            "oracle.jdevimpl.webapp.jsp.taglibraries.struts.StrutsVisualEditorPathProvider"));
    designTimeEngine.registerDesignTimeWebAppConfigurator(
        new MetaClass(
            getClass().getClassLoader(),
            "oracle.jdevimpl.webapp.jsp.taglibraries.struts.StrutsDesignTimeWebAppConfigurator"));
    designTimeEngine.registerConfigurator(this.getClass());
  }

  @Override
  public void configure(DesignTimeDocumentContext docContext) {
    final String strutsActionRenderer = "oracle.jdevimpl.webapp.jsp.taglibraries.struts.StrutsActionRenderer";

    // Mappings cover whole namespaces, so every tag in each listed URI goes through the one
    // renderer.
    for (int i = 0; i < m_StrutsNamespaces.length; ++i)
      docContext.addRenderer(m_StrutsNamespaces[i], strutsActionRenderer);
  }

  /**
   * Twelve current and older Struts taglib URIs. StrutsUtils.isStrutsPage reads this same array,
   * so adding a URI changes both page detection and rendering.
   */
  static final String[] m_StrutsNamespaces = {
    // http://struts.apache.org/ namespaces
      "http://struts.apache.org/tags-html",
    "http://struts.apache.org/tags-bean",
    "http://struts.apache.org/tags-logic",
    "http://struts.apache.org/tags-tiles",
    "http://struts.apache.org/tags-nested",
    // http://jakarta.apache.org/struts/ namespaces
    "http://jakarta.apache.org/struts/tags-html",
    "http://jakarta.apache.org/struts/tags-bean",
    "http://jakarta.apache.org/struts/tags-logic",
    "http://jakarta.apache.org/struts/tags-template",
    "http://jakarta.apache.org/struts/tags-tiles",
    "http://jakarta.apache.org/struts/tags-nested",
    "http://jakarta.apache.org/struts/tags-html-1.0"
  };
}
