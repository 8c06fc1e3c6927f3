/*
 * Design-time renderer for Struts tags that falls back when the tag cannot run. When the project
 * has no struts-config.xml, a tag is shown as an icon instead of being run. When the tag's start
 * or end step throws, the element's own markup is emitted instead, split at the children marker:
 * doStartTag writes the part before the children and doEndTag the part after.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.struts;

import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;

import oracle.ide.Context;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLFileSystem;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeElementRenderer;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeJspActionRenderer;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
import oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspTagInfo;

import org.w3c.dom.Node;

public class StrutsActionRenderer extends DesignTimeJspActionRenderer {

  public StrutsActionRenderer() {
  }

  @Override
  public RenderContext createRenderContext(DesignTimeDocumentContext docContext, Node jspNode) {
    // Struts counts as configured only when WEB-INF/struts-config.xml exists under the project's
    // HTML root; otherwise the icon context is built with the node's parent.
    if (_strutsConfigured(docContext.getIdeNodeContext()))
      return super.createRenderContext(docContext, jspNode);
    else
      return createIconRenderContext(docContext,jspNode.getParentNode(),jspNode);
  }

  @Override
  protected int doStartTag(DesignTimeDocumentContext docContext,
                           RendererRenderContext renderContext,
                           HttpServletRequest servletRequest,
                           HttpServletResponse servletResponse,
                           DesignTimeJspTagInfo tagInfo) throws JspException {
    // Returned only after the fallback path, since a successful call returns the superclass result
    // directly.
    int jspTagEVAL = 0;
    try {
      return super.doStartTag(docContext, renderContext, servletRequest, servletResponse, tagInfo);
    } catch (Throwable t) {
      // On failure, render the element's own markup up to its children instead
      Node jspNode = renderContext.getNode();
      Node parent = jspNode.getParentNode();
      // The fallback is skipped when the parent is a namespace-less element named head in any
      // letter case, or when the node itself is named exactly select; a null parent short-circuits
      // before the parent is read.
      if ((parent == null || parent.getNamespaceURI() != null || !"head".equalsIgnoreCase(parent.getNodeName())) && !jspNode.getNodeName().equals("select")) {
        String fragment = new DesignTimeElementRenderer().getFragment(docContext, jspNode);
        // Example: the fragment "<b>x<!-- oracle.DTE.CHILDREN --></b>" gives "<b>x" here and
        // "</b>" in doEndTag; with no marker the whole fragment is written here.
        final int childrenPlaceHolderMarker = fragment.indexOf("<!-- oracle.DTE.CHILDREN -->");
        if (childrenPlaceHolderMarker != -1)
          fragment = fragment.substring(0, childrenPlaceHolderMarker);
        renderMarkup(docContext, renderContext, servletRequest, servletResponse, fragment);
      }
    }
    return jspTagEVAL;
  }

  @Override
  protected int doEndTag(DesignTimeDocumentContext docContext,
                         RendererRenderContext renderContext,
                         HttpServletRequest servletRequest,
                         HttpServletResponse servletResponse,
                         DesignTimeJspTagInfo tagInfo) throws JspException {
    int jspTagEVAL = 0;
    try {
      return super.doEndTag(docContext, renderContext, servletRequest, servletResponse, tagInfo);
    } catch (Throwable t) {
      // On failure, render the element's own markup following its children instead
      Node jspNode = renderContext.getNode();
      Node parent = jspNode.getParentNode();
      if ((parent == null || parent.getNamespaceURI() != null || !"head".equalsIgnoreCase(parent.getNodeName())) && !jspNode.getNodeName().equals("select")) {
        String fragment = new DesignTimeElementRenderer().getFragment(docContext, jspNode);
        final int childrenPlaceHolderMarker = fragment.indexOf("<!-- oracle.DTE.CHILDREN -->");
        // Without a marker doStartTag already wrote the whole fragment, so nothing more is
        // written.
        if (childrenPlaceHolderMarker != -1) {
          fragment = fragment.substring(childrenPlaceHolderMarker + "<!-- oracle.DTE.CHILDREN -->".length());
          renderMarkup(docContext, renderContext, servletRequest, servletResponse, fragment);
        }
      }
    }
    return jspTagEVAL;
  }

  private boolean _strutsConfigured(Context ideContext) {
    URL root = J2eeSettings.getInstance(ideContext.getProject()).getHtmlRootDirectory();
    // The path is built by string concatenation, so it lands inside the root only when the root
    // URL ends with a slash.
    URL strutsConfig = URLFactory.newURL(root + "WEB-INF/struts-config.xml");
    return (URLFileSystem.exists(strutsConfig));
  }
}
