package oracle.jdevimpl.webapp.design.configurator;

import oracle.jdevimpl.webapp.design.DesignTimeConfigurator;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeJspActionRenderer;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeTagRenderer;
import oracle.jdevimpl.webapp.design.renderer.JspTagRenderImpl;

/**
 * Sets up every document context for plain JSP: custom tags run through the JSP tag render
 * interface with DesignTimeJspActionRenderer as the default action renderer, and the JSP
 * standard actions and directives (the JSP namespace) get the JSP core syntax renderer.
 * Configurators of tag libraries (JSF, JSTL, Struts) registered later add to or replace this.
 */
public class DefaultDesignTimeConfigurator
  implements DesignTimeConfigurator
{
  public static final String JSP_NAMESPACE = "http://java.sun.com/JSP/Page";

  public DefaultDesignTimeConfigurator()
  {
  }

  public void configure(DesignTimeDocumentContext docContext)
  {
    // The default renderer is given as a Class, not an instance.
    docContext.setConfigurationAttribute(DesignTimeTagRenderer.DEFAULT_TAG_RENDERER_ATTRIBUTE,
                                         DesignTimeJspActionRenderer.class);
    docContext.setConfigurationAttribute(DesignTimeTagRenderer.TAG_RENDER_INTERFACE_ATTRIBUTE,
                                         JspTagRenderImpl.TAG_RENDER_INTERFACE);
    // The JSP renderer is named by its class name, unlike the default renderer above.
    // JSP_NAMESPACE is the namespace of JSP actions in XML syntax.
    docContext.addRenderer(JSP_NAMESPACE,
                           "oracle.jdevimpl.webapp.jsp.renderers.JSPCoreSyntaxRenderer");
  }
}
