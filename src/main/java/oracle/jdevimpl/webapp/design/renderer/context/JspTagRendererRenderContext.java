package oracle.jdevimpl.webapp.design.renderer.context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.tagext.JspTag;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeTagRenderer;
import oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspTagInfo;

import org.w3c.dom.Node;

/**
 * Specialized {@link RendererRenderContext} for any JSP
 * Custom Actions (i.e. non-Core JSP Tags).
 *
 */
public final class JspTagRendererRenderContext extends RendererRenderContext
{
    /**
     * The key is derived from the identity hash of the action node, so every context that shares
     * an action node shares one cached tag info in the doc context. Identity hashes are not
     * unique, so two distinct nodes can map to the same key.
     */
    private final String instanceKey;
    private Class tagClass = null;
    
    /**
     * Constructor for JspTagRendererRenderContext.
     * 
     * @param sourceRenderer the renderer to use when rendering to a non-visual representation.
     * @param jspNode the node to be rendered.
     */
    public JspTagRendererRenderContext(DesignTimeTagRenderer sourceRenderer, Node jspNode)
    {
        super(sourceRenderer,jspNode);
        // This constructor reads the actionNode field set by the superclass, while the other uses
        // its actionNode parameter directly.
        this.instanceKey = "DesignTimeJspTagInfo_"+Integer.toString(System.identityHashCode(this.actionNode));
    }

    /**
     * Constructor for JspTagRendererRenderContext.
     * 
     * @param dtr the renderer to use when rendering to a non-visual representation.
     * @param jspNode the node to be rendered.
     * @param type the type of context to be rendered.
     * @param actionRenderer the DesignTimeTagRenderer renderer responsible for generating this context.
     * @param actionNode the node that was responsible for generating this context.
     * @param actionLevel the distance between this context and the context containing the action node.
     */
    public JspTagRendererRenderContext(DesignTimeRenderer dtr,
                                    Node jspNode,
                                    ContextType type,
                                    DesignTimeTagRenderer actionRenderer,
                                    Node actionNode,
                                    int actionLevel)
    {
        super(dtr,jspNode,type,actionRenderer,actionNode,actionLevel);
        this.instanceKey = "DesignTimeJspTagInfo_" + Integer.toString(System.identityHashCode(actionNode));
    }

    /**
     * Get the DesignTimeJspTagInfo cached in the doc context for this context's tag.
     *
     *  @param docContext doc context
     *  @return The DesignTimeJspTagInfo object for the context
     *  @throws IllegalStateException is thrown if this is called outside of render because the 
     *             tag has been released.
     */
    public DesignTimeJspTagInfo getDesignTimeJspTagInfo(DesignTimeDocumentContext docContext)
    {
        DesignTimeJspTagInfo tagInfo = (DesignTimeJspTagInfo)docContext.getAttribute(this.instanceKey);
        // A missing entry is read as the tag having been released after render, so callers must
        // use this only while rendering is in progress.
        if (tagInfo == null)
          throw new IllegalStateException("getDesignTimeJspTagInfo() called outside render(), Tag has been released.");
        return tagInfo;
    }

    /**
     * Renders the current context's node.
     *
     * @param docContext doc context
     * @param servletRequest servletRequest
     * @param servletResponse servletResponse
     * @return FALLBACK if no tag could be determined, else the result of the superclass render
     */
    protected RenderResult renderImpl(DesignTimeDocumentContext docContext, HttpServletRequest servletRequest, HttpServletResponse servletResponse)
    {
        DesignTimeJspTagInfo tagInfo = determineJspTagInfo(docContext);
        // Without a loadable tag class or instance, FALLBACK lets another renderer handle the node
        // instead of the superclass render.
        if (tagInfo == null)
          return RenderResult.FALLBACK;
        return super.renderImpl(docContext, servletRequest, servletResponse);
    }
    
    private DesignTimeJspTagInfo determineJspTagInfo(DesignTimeDocumentContext docContext)
    {
        DesignTimeWebApp designTimeWebApp = docContext.getDesignTimeWebApp();

        DesignTimeJspTagInfo tagInfo = null;

        // A cached class from a class loader other than the webapp's or the doc context's is
        // dropped, so it is reloaded and never instantiated in a stale loader.
        if (this.tagClass != null)
        {
            // always instantiate JspTag with current context class loader (either doc context or webapp)
            ClassLoader acl = this.tagClass.getClassLoader();
            ClassLoader tacl = designTimeWebApp.getClassLoader();
            if (acl != tacl && acl != docContext.getClassLoader())
              this.tagClass = null;
        }
        
        // Only needs to be one instance of DesignTimeJspTagInfo
        // cached in the doc context per tag
        if (this.tagClass != null)
        {
            // A cached tag info is reused only while the class is still valid; on a cache miss a
            // new instance is created below.
            tagInfo = (DesignTimeJspTagInfo)docContext.getAttribute(this.instanceKey);
            if (tagInfo != null)
              return tagInfo;
        }
        else if (this.tagClass == null)
          this.tagClass = docContext.loadTagClass(this.actionNode);

        // create a new tag (since there is no current one)
        if (this.tagClass != null)
        {
          try {
              // Any Throwable from instantiation, including errors, is logged rather than thrown,
              // leaving tagInfo null.
              JspTag jspTag = (JspTag)designTimeWebApp.newInstanceInContext(this.tagClass);
              tagInfo = new DesignTimeJspTagInfo(docContext, jspTag);
          } catch (Throwable te) {
              docContext.logMessage(this.actionNode,
                DesignTimeMessagesArb.format(20,
                                             this.actionNode.getNamespaceURI(),
                                             DomUtils.getLocalName(this.actionNode),
                                             this.tagClass.getName()), te);
          }
          // This runs even when creation failed, so a null is stored under the key and
          // getDesignTimeJspTagInfo then throws for it.
          docContext.setAttribute(this.instanceKey, tagInfo);
        }

        return tagInfo;
    }
}
