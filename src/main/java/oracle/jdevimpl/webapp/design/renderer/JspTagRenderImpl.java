package oracle.jdevimpl.webapp.design.renderer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.JspTag;
import javax.servlet.jsp.tagext.SimpleTag;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagAdapter;

import oracle.bali.xml.metadata.XmlKey;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.context.Decorator;
import oracle.jdevimpl.webapp.design.renderer.context.ELExpressionRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.IncludeFileRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.JspTagRendererRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.RendererRenderContext;
import oracle.jdevimpl.webapp.design.renderer.context.decorators.ParametersDecorator;
import oracle.jdevimpl.webapp.design.renderer.el.ELUtils;
import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.UserTextValueAdapter;
import oracle.jdevimpl.webapp.design.support.jsp.DesignTimeJspTagInfo;
import oracle.jdevimpl.webapp.design.util.DebugUtil;
import oracle.jdevimpl.webapp.design.util.DesignTimeWebAppMetadataUtils;
import oracle.jdevimpl.webapp.jsp.libraries.JspLibraryProjectUtils;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class JspTagRenderImpl implements TagRenderInterface {
  public static final TagRenderInterface TAG_RENDER_INTERFACE = new JspTagRenderImpl();
  private static final String DESIGNTIMEJSPTAGINFO_STACK_ATTRIBUTE =
    "DESIGNTIMEJSPTAGINFO_STACK_ATTRIBUTE";

  @Override
  public boolean canRenderTag(DesignTimeDocumentContext docContext, Node sourceNode) {
    // Check if it is a jsp lib tag action that is enabled to run in editor.
    try {
      String namespace = sourceNode.getNamespaceURI();
      String name = sourceNode.getLocalName();
      JspLibrary lib = JspLibraryProjectUtils.findLibraryFromURI(namespace, docContext.getProject());
      if (lib != null && lib.getRunInEditor()) {
        String[] tags = lib.getCustomizedRunInEditorTagNames();
        // A null or empty list means every tag in a run-in-editor library is rendered. Any listed
        // name marks a tag that is excluded at design time.
        if ((tags == null) || (tags.length == 0)) // no customization, return true
          return true;
        for (int i = 0; i < tags.length; i++) {
          if (tags[i].equals(name)) // this tag is explicitly not supported at design time
            return false;
        }

        return true; // it wasn't explicitly disabled
      }
      return false;
    } catch (Throwable t) {
      DebugUtil.logSevereThrowable(docContext, "Error in canRender", t);
      return false;
    }
  }

  /*
   * createTagRendererRenderContext()
   * Return a JSP action specific RenderContext instance
   */
  @Override
  public RendererRenderContext createTagRendererRenderContext(DesignTimeDocumentContext docContext,
                                                              DesignTimeTagRenderer tagRenderer,
                                                              Node sourceNode) {
    return new JspTagRendererRenderContext(tagRenderer, sourceNode);
  }

  /*
   * createAlternateTagRendererRenderContext()
   * Return a JSP action specific RenderContext instance
   */
  @Override
  public RenderContext createAlternateTagRendererRenderContext(DesignTimeDocumentContext docContext,
                                                               DesignTimeRenderer dtr,
                                                               Node sourceNode,
                                                               RenderContext.ContextType contextType,
                                                               DesignTimeTagRenderer tagRenderer,
                                                               Node alternateNode,
                                                               int actionLevel) {
    // actionLevel and alternateNode are passed through unchanged. This class does not use them
    // itself.
    return new JspTagRendererRenderContext(dtr, sourceNode, contextType, tagRenderer, alternateNode,
                                           actionLevel);
  }

  /*
   * isRenderTagAsInclude()
   * A tag that is implemented by a tag file is rendered as an include
   */
  @Override
  public boolean isRenderTagAsInclude(DesignTimeDocumentContext docContext, Node sourceNode) {

    XmlKey xmlKey = docContext.getXmlView().getNodeXmlKey(sourceNode);
    // Only tags whose metadata resolves to a tag file location are rendered as includes. All other
    // tags are executed as tag handlers.
    URL tagFileURL = DesignTimeWebAppMetadataUtils.getTagFileLocation(docContext, xmlKey);
    return (tagFileURL != null); // If it is a tag file then it is an include
  }

  /*
   * createRenderTagAsIncludeRenderContext()
   * Return a tag file include RenderContext instance, or null if there is no tag file
   */
  @Override
  public RenderContext createRenderTagAsIncludeRenderContext(DesignTimeDocumentContext docContext,
                                                             DesignTimeTagRenderer dtr,
                                                             Node sourceNode) {

    RenderContext renderContext = null;
    XmlKey xmlKey = docContext.getXmlView().getNodeXmlKey(sourceNode);
    URL tagFileURL = DesignTimeWebAppMetadataUtils.getTagFileLocation(docContext, xmlKey);

    if (tagFileURL != null) {
      String tagFile = tagFileURL.toExternalForm();
      renderContext = createTagFileRenderContext(docContext, dtr, sourceNode, tagFile);
    }

    return renderContext;
  }

  /*
   * createChildrenTagRenderContexts()
   * For a tag with a tag dependent body, add a child RenderContext that outputs the body as is.
   * Returns true if the children were handled here.
   */
  @Override
  public boolean createChildrenTagRenderContexts(DesignTimeDocumentContext docContext,
                                                 RenderContext renderContext) {
    final Node jspNode = renderContext.getNode();

    // If in the meta-data this tag is specified to have a tag dependent body
    // then the body content is written out unprocessed.
    if (DesignTimeWebAppMetadataUtils.hasTagDependentBody(docContext, jspNode)) {
      CharSequence tagBody = DesignTimeUtil.getTagBodyContent(docContext, jspNode);
      if (tagBody != null) {
        RenderContext tagBodyRenderContext =
          new RenderContext(renderContext.getRenderer(), jspNode) {
          @Override
          protected RenderResult renderImpl(DesignTimeDocumentContext docContext,
                                            HttpServletRequest servletRequest,
                                            HttpServletResponse servletResponse) {
            try {
              PageContext pageContext =
                (PageContext)docContext.getAttribute("DESIGN_TIME_PAGE_CONTEXT");
              // The body is flushed straight away so it comes out in order relative to markup
              // written by sibling render contexts.
              pageContext.getOut().append(tagBody);
              pageContext.getOut().flush();
            } catch (IOException e) {
            }
            return RenderResult.CONTINUE;
          }
        };
        renderContext.addChild(tagBodyRenderContext);
      }
      return true;
    }
    return false;
  }


  /**
   * initializeTag()
   * Instantiate, set the parent, initialize,
   * and set the id (set id because users might have added an 'id' attribute
   * and an 'id' generator will follow and generate its own id. Ordering is important).
   * Push the instantiated tag onto a stack for parent reference
   */
  @Override
  public Object initializeTag(DesignTimeDocumentContext docContext,
                              RendererRenderContext renderContext,
                              HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
    // Both methods must use the main context's stack. Pushing and popping on different contexts
    // would leave the stack unbalanced.
    DesignTimeDocumentContext mainDocContext=docContext.getMainDesignTimeDocumentContext(servletRequest);
    // Get a tag instance based on the tag's class name
    JspTagRendererRenderContext jspTagRendererRenderContext =
      (JspTagRendererRenderContext)renderContext;
    DesignTimeJspTagInfo designTimeJspTagInfo =
      jspTagRendererRenderContext.getDesignTimeJspTagInfo(docContext);
    // The current top of the stack is the parent tag; then push this tag onto the stack
    DesignTimeJspTagInfo parentJspTagInfo =
        (DesignTimeJspTagInfo)mainDocContext.peekAttribute(DESIGNTIMEJSPTAGINFO_STACK_ATTRIBUTE);
    mainDocContext.pushAttribute(DESIGNTIMEJSPTAGINFO_STACK_ATTRIBUTE,
                                 designTimeJspTagInfo); // Top of stack now should correspond to this node

    initializeTag(docContext, jspTagRendererRenderContext, servletRequest, designTimeJspTagInfo,
                  (parentJspTagInfo != null ? parentJspTagInfo.getJspTag() : null));
    return designTimeJspTagInfo;
  }

  /**
   * setAttributeOnTag()
   * call setters if they exists with EL evaluated values
   * @param tag
   * @param attrKey
   * @param attributeValue
   * @param servletRequest
   * @param valueAdapter
   * @return true if a setter method was found and called
   */
  @Override
  public boolean setAttributeOnTag(DesignTimeDocumentContext docContext,
                                   RendererRenderContext renderContext, XmlKey attrKey,
                                   String attributeValue, ValueAdapter valueAdapter,
                                   HttpServletRequest servletRequest, Object tag) {
    DesignTimeJspTagInfo designTimeJspTagInfo = (DesignTimeJspTagInfo)tag;
    JspTag jspTag = designTimeJspTagInfo.getJspTag();
    // First get the SetObjectPropertyContext from a cache

    // Do not cache this context by the attribute local name alone because the setter method
    // name that we are looking for will match the attribute name and different jspTags
    //  could have a different setter for the same attribute local name
    String cacheKey = "SetObjectPropertyContext_" + jspTag.getClass().getName();
    HashMap<String, DesignTimeJspActionRenderer.SetObjectPropertyContext> cache =
      (HashMap<String, DesignTimeJspActionRenderer.SetObjectPropertyContext>)docContext.getAttribute(cacheKey);
    if (cache == null) {
      cache = new HashMap<String, DesignTimeJspActionRenderer.SetObjectPropertyContext>();
      docContext.setAttribute(cacheKey, cache);
    }
    DesignTimeJspActionRenderer.SetObjectPropertyContext setObjectPropertyContext =
      cache.get(attrKey.getLocalName());
    // A lookup result is cached even when no setter was found. The same attribute on the same
    // class is resolved only once per document context.
    if (setObjectPropertyContext == null) {
      // Get information needed to easily do these actions
      Method[] methods = jspTag.getClass().getMethods();
      setObjectPropertyContext =
          DesignTimeJspActionRenderer.getSetObjectPropertyContext(docContext, methods,
                                                                  attrKey);
      cache.put(attrKey.getLocalName(),
                setObjectPropertyContext);
    }
    // The value adapter is set on the shared, cached context before every use. It is not kept
    // across calls.
    setObjectPropertyContext.setDeferredValueAdapter(valueAdapter);
    if (setObjectPropertyContext.getSetterMethod() != null) {
      // We have an attribute setter method so set the property on the action class
      Object value =
        getObjectProperty(docContext, renderContext, attributeValue, servletRequest, setObjectPropertyContext);
      // A null value means the property could not be evaluated or was empty. No setter is called
      // in that case, and the method returns false further down.
      if (value != null) { // If the value is null then don't set it
        try {
          docContext.getDesignTimeWebApp().invokeInContext(setObjectPropertyContext.getSetterMethod(),
                                                           jspTag, value);
          return true;
        } catch (Throwable t) {
          docContext.logMessage(renderContext.getNode(),
                                DesignTimeMessagesArb.format(26,
                                                             setObjectPropertyContext.getPropertyName(),
                                                             renderContext.getQualifiedNodeName(),
                                                             attributeValue));
          return false;
        }
      }
    } else if (designTimeJspTagInfo.isDynamicAttributes() ) {
      Node sourceNode = renderContext.getActionNode();
      // If tld permits by some means, then try to set the attribute as a dynamic attribute
      XmlKey sourceNodeKey = DesignTimeTagRenderer.getElementKey(sourceNode);
      if (DesignTimeWebAppMetadataUtils.hasDynamicAttributes(docContext, sourceNodeKey)) {
          // No setter method, so set the property as a dynamic attribute
            Object value =
              getObjectProperty(docContext, renderContext, attributeValue, servletRequest, setObjectPropertyContext);
            if (value != null) { // If the value is null then don't set it
              try {
                designTimeJspTagInfo.setDynamicAttribute(setObjectPropertyContext.getPropertyName(), value);
                return true;
              } catch (Throwable t) {
                docContext.logMessage(renderContext.getNode(),
                                      DesignTimeMessagesArb.format(26,
                                                                   setObjectPropertyContext.getPropertyName(),
                                                                   renderContext.getQualifiedNodeName(),
                                                                   attributeValue));
                return false;
              }
            } else
              return false; // not set
        }
      }
    return false;
  }

  /**
   * Evaluation and type-conversion failures are logged against the node and returned as null. A
   * bad attribute value then only skips that attribute and does not abort the tag.
   */
  static Object getObjectProperty(DesignTimeDocumentContext docContext,
                                  RenderContext renderContext, String attributeValue,
                                  HttpServletRequest servletRequest,
                                  DesignTimeJspActionRenderer.SetObjectPropertyContext setObjectPropertyContext) {
    // Get the property object, the value is EL evaluated and type converted
    try {
      return DesignTimeJspActionRenderer.getObjectProperty(docContext, renderContext, attributeValue,
                                        servletRequest, setObjectPropertyContext);
    } catch (Throwable t) {
      docContext.logMessage(renderContext.getNode(),
                            DesignTimeMessagesArb.format(25,
                                                         setObjectPropertyContext.getPropertyName(),
                                                         renderContext.getQualifiedNodeName(),
                                                         attributeValue));
      return null;

    }
  }

  /**
   * renderTag()
   * Render the action and its children in a try/catch block
   */
  @Override
  public RenderContext.RenderResult renderTag(DesignTimeDocumentContext docContext,
                                              RendererRenderContext renderContext,
                                              HttpServletRequest servletRequest,
                                              HttpServletResponse servletResponse,
                                              Object tag) {
    DesignTimeJspTagInfo designTimeJspTagInfo = (DesignTimeJspTagInfo)tag;
    // Execute the jsp action tag
    try {
      JspTagRendererRenderContext jspTagRendererRenderContext =
        (JspTagRendererRenderContext)renderContext;
      if (designTimeJspTagInfo.isSimpleTag())
        return executeSimpleTag(docContext, jspTagRendererRenderContext, servletRequest,
                                servletResponse, designTimeJspTagInfo);
      else
        return executeTag(docContext, jspTagRendererRenderContext, servletRequest, servletResponse,
                          designTimeJspTagInfo);
    } catch (Throwable throwable) {
      DebugUtil.logSevereThrowable(docContext, "Error in render", throwable);
      docContext.logMessage(renderContext.getNode(),
                            DesignTimeMessagesArb.format(17,
                                                         renderContext.getQualifiedNodeName(),
                                                         DesignTimeRenderer.getExecutedURI(servletRequest)),
                            throwable);
      return RenderContext.RenderResult.CONTINUE;
    }
  }

  /*
   * releaseTag()
   * Pop the given tag off the parent reference stack
   */
  @Override
  public void releaseTag(DesignTimeDocumentContext docContext, RendererRenderContext renderContext,
                         HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                         Object tag) {
    DesignTimeDocumentContext mainDocContext=docContext.getMainDesignTimeDocumentContext(servletRequest);
    // This pops whatever is on top without checking it against the tag passed in. It relies on
    // initializeTag and releaseTag being called in strictly nested pairs.
    mainDocContext.popAttribute(DESIGNTIMEJSPTAGINFO_STACK_ATTRIBUTE);
  }

  /*
   * renderTemplateText()
   * Renders the template text in the original document
   */
  @Override
  public void renderTemplateText(DesignTimeDocumentContext docContext, RenderContext renderContext,
                                 HttpServletRequest servletRequest,
                                 HttpServletResponse servletResponse, boolean begin) {
    try {
      PageContext pageContext =
        (PageContext)docContext.getAttribute("DESIGN_TIME_PAGE_CONTEXT");
      // Write failures are ignored, so design-time rendering goes on with partial output rather
      // than failing the page.
      pageContext.getOut().print(getTemplateTextFragment(docContext, renderContext, begin));
    } catch (Throwable t) {
    }
  }

  /*
   * renderMarkup()
   * Renders the given DesignTime markup
   */
  @Override
  public void renderMarkup(DesignTimeDocumentContext docContext, RenderContext renderContext,
                           HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                           String dtMarkup) {
    try {
      PageContext pageContext =
        (PageContext)docContext.getAttribute("DESIGN_TIME_PAGE_CONTEXT");
      pageContext.getOut().print(dtMarkup);
    } catch (Throwable t) {
    }
  }

  /*
   * renderMarker()
   * Renders the given marker
   */
  @Override
  public void renderMarker(DesignTimeDocumentContext docContext, RenderContext renderContext,
                           HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                           String marker) {
    try {
      PageContext pageContext =
        (PageContext)docContext.getAttribute("DESIGN_TIME_PAGE_CONTEXT");
      pageContext.getOut().print(marker);
    } catch (Throwable t) {
    }
  }
  /*
   * renderELExpression()
   * Render an EL expression, falling back to the expression text if evaluation fails.
   */
  @Override
  public void renderELExpression(DesignTimeDocumentContext docContext, RenderContext renderContext,
                                 HttpServletRequest servletRequest,
                                 HttpServletResponse servletResponse, String elExpression) {
    String text;
    try {
      // The result is always evaluated as a String. If evaluation fails, the expression source
      // text is shown instead, so the canvas still displays something.
      text =
          ELUtils.evaluateValueExpression(docContext, elExpression, String.class, UserTextValueAdapter.INSTANCE(null)).toString();
    } catch (Throwable t) {
      text = elExpression;
    }
    String fragment = ELExpressionRenderContext.generateELExpressionTag(docContext, renderContext, text);
    renderMarkup(docContext, renderContext, servletRequest, servletResponse, fragment);
  }
  
  /*
   * flushText()
   * Flush page context output
   */
  @Override
  public void flushText(DesignTimeDocumentContext docContext, RenderContext renderContext,
                        HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
    try {
      PageContext pageContext =
        (PageContext)docContext.getAttribute("DESIGN_TIME_PAGE_CONTEXT");
      pageContext.getOut().flush();
    } catch (Throwable t) {
    }
  }

  /**
   * createTagFileRenderContext()
   *
   * @param dtr
   * @param jspNode
   * @param tagFile
   * @return the render context that includes the tag file
   */
  private RenderContext createTagFileRenderContext(DesignTimeDocumentContext docContext,
                                                   DesignTimeTagRenderer dtr, Node jspNode,
                                                   String tagFile) {

    RenderContext tagFileRenderContext = new IncludeFileRenderContext(dtr, jspNode, tagFile);
    // The marker and include decorators are optional; the renderer returns null when none apply.
    // The parameters decorator is always added, even when there are no attributes.
    Decorator markerDecorator = dtr.createMarkerDecorator(docContext, jspNode);
    if (markerDecorator != null) {
      tagFileRenderContext.addDecorator(markerDecorator);
    }
    Decorator includeDecorator = dtr.createIncludeDecorator(docContext, jspNode);
    if (includeDecorator != null) {
      tagFileRenderContext.addDecorator(includeDecorator);
    }
    ParametersDecorator parametersDecorator = new ParametersDecorator();
    NamedNodeMap attrs = jspNode.getAttributes();
    int len = attrs.getLength();
    // Every attribute on the action is passed as a parameter to the included tag file, using its
    // raw, unevaluated value. Attributes with a null name or value are skipped.
    for (int i = 0; i < len; i++) {
      Attr attr = (Attr)attrs.item(i);
      String name = attr.getNodeName();
      String value = attr.getValue();
      if (name != null && value != null) {
        parametersDecorator.addParameter(name, value); // Populate parameter name and value
      }
    }
    tagFileRenderContext.addDecorator(parametersDecorator);

    return tagFileRenderContext;
  }

  /**
   * initializeTag()
   * Set id and parent
   * (note, doing id might conflict with an id generator but that is ok
   *  because the users added one explicitly so they intend it to override the generated one)
   * @param renderContext
   * @param tagInfo
   */
  private void initializeTag(DesignTimeDocumentContext docContext,
                             JspTagRendererRenderContext renderContext,
                             HttpServletRequest servletRequest, DesignTimeJspTagInfo tagInfo,
                             JspTag parentJspTag) {

    // Convert parent JspTag to a Tag, may be null
    Tag parentTag = null;
    // Tag.setParent accepts only a Tag, so a SimpleTag parent is wrapped in a TagAdapter. Any
    // other JspTag, or no parent at all, gives a null parent.
    if (parentJspTag instanceof Tag)
      parentTag = (Tag)parentJspTag;
    else if (parentJspTag instanceof SimpleTag)
      parentTag = new TagAdapter((SimpleTag)parentJspTag);

    // Set the pageContext and the parent
    PageContext pageContext =
      (PageContext)docContext.getAttribute("DESIGN_TIME_PAGE_CONTEXT");
    // The page context and parent are set before the jspId. This order means a user-written 'id'
    // attribute is applied before any generated one, as described above.
    tagInfo.initialize(pageContext, parentTag);

    // Set the jspId
    if (tagInfo.isJspIdConsumer()) {
      String jspId = renderContext.getNodeId(docContext, servletRequest);
      try {
        tagInfo.setJspId(jspId);
      } catch (JspException jspe) {
        docContext.logMessage(renderContext.getNode(),
                              DesignTimeMessagesArb.format(15,
                                                           renderContext.getQualifiedNodeName(),
                                                           "setJspId",
                                                           DesignTimeRenderer.getExecutedURI(servletRequest)),
                              jspe);
      }
    }

  }

  /**
   * executeTag()
   *  @param renderContext
   * @param tagInfo
   */
  private RenderContext.RenderResult executeTag(DesignTimeDocumentContext docContext,
                                                JspTagRendererRenderContext renderContext,
                                                HttpServletRequest servletRequest,
                                                HttpServletResponse servletResponse,
                                                DesignTimeJspTagInfo tagInfo) {

    // Execute the tag, and return the result
    int jspTagEVAL = 0;
    // -1 is outside the Tag return constants used here. It means doStartTag never returned, so it
    // matches neither SKIP_BODY nor EVAL_BODY_BUFFERED.
    int jspTagStartEVAL = -1;
    Throwable throwable = null;
    PageContext pageContext =
      (PageContext)docContext.getAttribute("DESIGN_TIME_PAGE_CONTEXT");
    boolean iterateBody = false;
    boolean doEndTag = false;

    // Call doStartTag()
    try {
      jspTagStartEVAL = doStartTag(docContext, renderContext, servletRequest, servletResponse, tagInfo);
      iterateBody = (jspTagStartEVAL != Tag.SKIP_BODY);
      doEndTag = true;
    } catch (JspException jspe) {
      docContext.logMessage(renderContext.getNode(),
                            DesignTimeMessagesArb.format(15,
                                                         renderContext.getQualifiedNodeName(),
                                                         "doStartTag",
                                                         DesignTimeRenderer.getExecutedURI(servletRequest)),
                            jspe);
    } catch (Throwable th) {
      throwable = th;
    }

    //Set body
    if (jspTagStartEVAL == BodyTag.EVAL_BODY_BUFFERED) {
      final BodyContent bodyContent = pageContext.pushBody();
      if (tagInfo.isBodyTag()) {
        try {
          tagInfo.initBody(bodyContent);
        } catch (JspException jspe) {
          docContext.logMessage(renderContext.getNode(),
                                DesignTimeMessagesArb.format(16, renderContext.getQualifiedNodeName()),
                                jspe);
        }
      }
    }

    // Render the action body as stored in the children render contexts, as these contain the compiled jsp code
    try {
      // Children are rendered inside the tag's own try block. A STOP result returns at once, and
      // the finally block still pops the body, calls doEndTag and releases the tag. In that case
      // the saved throwable is not logged, and the SKIP_PAGE check at the end is not reached.
      do {
        RenderContext.RenderResult renderResult =
          renderContext.renderChildren(docContext, servletRequest, servletResponse);
        // If stop has been called then return immediately
        if (renderResult == RenderContext.RenderResult.STOP) { // Stop processing immediately
          return renderResult;
        }
        // Execute doAfterBody() for iteration tags whose doStartTag asked for the body only
      } while (iterateBody && tagInfo.isIterationTag() &&
               (tagInfo.doAfterBody() == BodyTag.EVAL_BODY_AGAIN));
    } catch (JspException jspe) {
      docContext.logMessage(renderContext.getNode(),
                            DesignTimeMessagesArb.format(15,
                                                         renderContext.getQualifiedNodeName(),
                                                         "doAfterBody",
                                                         DesignTimeRenderer.getExecutedURI(servletRequest)),
                            jspe);
    } catch (Throwable th) {
      // Keep the first exception and log it later
      if (throwable == null)
        throwable = th;
    } finally {
      // The body pushed at the start must be popped here whatever happened during the body loop,
      // or later output would keep going into this tag's BodyContent. The test repeats the push
      // condition so the pushes and pops always balance.
      if (jspTagStartEVAL == BodyTag.EVAL_BODY_BUFFERED) {
        pageContext.popBody();
      }
      // doEndTag runs only when doStartTag returned normally. If doStartTag threw, the end tag is
      // skipped, but release() below still runs.
      if (doEndTag) {
        try {
          jspTagEVAL =
              doEndTag(docContext, renderContext, servletRequest, servletResponse, tagInfo);
        } catch (JspException jspe) {
          docContext.logMessage(renderContext.getNode(),
                                DesignTimeMessagesArb.format(15,
                                                             renderContext.getQualifiedNodeName(),
                                                             "doEndTag",
                                                             DesignTimeRenderer.getExecutedURI(servletRequest)),
                                jspe);
        } catch (Throwable th) {
          // Keep the first exception and log it later
          if (throwable == null)
            throwable = th;
        }
      }
      try {
        tagInfo.release();
      } catch (JspException jspe) {
        docContext.logMessage(renderContext.getNode(),
                              DesignTimeMessagesArb.format(15,
                                                           renderContext.getQualifiedNodeName(),
                                                           "release",
                                                           DesignTimeRenderer.getExecutedURI(servletRequest)),
                              jspe);
      }
    }

    // If there is an embedded exception then log it now
    if (throwable != null) {
      DebugUtil.logSevereThrowable(docContext, "Error in render", throwable);
      docContext.logMessage(renderContext.getNode(),
                            DesignTimeMessagesArb.format(17,
                                                         renderContext.getQualifiedNodeName(),
                                                         DesignTimeRenderer.getExecutedURI(servletRequest)),
                            throwable);
    }

    // If the tag has returned SKIP_PAGE then return a STOP to the render
    return jspTagEVAL == Tag.SKIP_PAGE ? RenderContext.RenderResult.STOP : RenderContext.RenderResult.CONTINUE;

  }

  /*
   * executeSimpleTag()
   */
  private RenderContext.RenderResult executeSimpleTag(DesignTimeDocumentContext docContext,
                                                      JspTagRendererRenderContext renderContext,
                                                      HttpServletRequest servletRequest,
                                                      HttpServletResponse servletResponse,
                                                      DesignTimeJspTagInfo simpleTagInfo) {

    // Children are rendered after doTag has returned, not through a JspFragment. If doTag throws a
    // JspException, the children are not rendered at all.
    try {
      doTag(simpleTagInfo);
      return renderContext.renderChildren(docContext, servletRequest, servletResponse);
    } catch (JspException jspe) {
      docContext.logMessage(renderContext.getNode(),
                            DesignTimeMessagesArb.format(15,
                                                         renderContext.getQualifiedNodeName(),
                                                         "doTag",
                                                         DesignTimeRenderer.getExecutedURI(servletRequest)),
                            jspe);
      return RenderContext.RenderResult.CONTINUE;
    }
  }

  /*
    * doTag()
    * Execute the simple tag
    */
  private void doTag(DesignTimeJspTagInfo simpleTagInfo) throws JspException {
    simpleTagInfo.doTag();
  }

  /*
   * doStartTag()
   * If there is a DesignTimeJspActionRenderer then call doStartTag() on it,
   * otherwise call doStartTag() on the tag
   * @param tagInfo
   * @return
   */
  private int doStartTag(DesignTimeDocumentContext docContext,
                         JspTagRendererRenderContext renderContext,
                         HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                         DesignTimeJspTagInfo tagInfo) throws JspException {

    int ret;
    // If there is an ActionRenderer then call doStartTag on it, otherwise
    // just do a doStartTag() on the jsp Tag
    if (renderContext.getActionRenderer() instanceof DesignTimeJspActionRenderer) {
      DesignTimeJspActionRenderer dtActionRenderer =
        (DesignTimeJspActionRenderer)renderContext.getActionRenderer();
      ret =
          dtActionRenderer.doStartTag(docContext, renderContext, servletRequest, servletResponse, tagInfo);
    } else {
      ret = tagInfo.doStartTag();
    }
    return ret;
  }

  /*
   * doEndTag()
   * If there is a DesignTimeJspActionRenderer then call it, otherwise just do a doEndTag on the jsp Tag
   * @param tagInfo
   * @return
   */
  private int doEndTag(DesignTimeDocumentContext docContext,
                       JspTagRendererRenderContext renderContext,
                       HttpServletRequest servletRequest, HttpServletResponse servletResponse,
                       DesignTimeJspTagInfo tagInfo) throws JspException {
    int ret;
    // If there is an ActionRenderer then call doEndTag on it, otherwise just call
    // doEndTag on the jsp Tag
    if (renderContext.getActionRenderer() instanceof DesignTimeJspActionRenderer) {
      DesignTimeJspActionRenderer dtActionRenderer =
        (DesignTimeJspActionRenderer)renderContext.getActionRenderer();
      ret =
          dtActionRenderer.doEndTag(docContext, renderContext, servletRequest, servletResponse, tagInfo);
    } else {
      ret = tagInfo.doEndTag();
    }
    return ret;
  }


  /**
   * If it is a CDATA section node then just return '' for the end
   * because the text is included in the begin text
   * Each begin render context adds the text, so the text will be output
   * only once.
   * @param docContext
   * @param renderContext
   * @param begin
   * @return String
   */
  protected String getTemplateTextFragment(DesignTimeDocumentContext docContext,
                                           RenderContext renderContext, boolean begin) {
    Node sourceNode = renderContext.getNode();
    if (Node.CDATA_SECTION_NODE == sourceNode.getNodeType()) {
      // A CDATA section writes its full text on the begin pass and nothing on the end pass, so the
      // text appears exactly once.
      return begin ? ((Text)sourceNode).getData() : "";
    }
    if (begin) {
      return getBeforeFragment(docContext, sourceNode);
    } else {
      return getAfterFragment(docContext, sourceNode);
    }
  }

  /**
   * getBeforeFragment()
   * Opens a place holder span that carries the address of the source node.
   * See getAfterFragment().
   * @param docContext
   * @param sourceNode
   * @return
   */
  protected String getBeforeFragment(DesignTimeDocumentContext docContext, Node sourceNode) {
    String id = DesignTimeUtil.getAddress(sourceNode);
    // The node address goes in as an unquoted attribute value. The matching close tag comes from
    // getAfterFragment, so the two must always be used as a pair.
    return "<span template_text_place_holder = " +
               id + ">";
  }

  /**
   * getAfterFragment()
   * @param sourceNode
   * @return
   */
  protected String getAfterFragment(DesignTimeDocumentContext docContext, Node sourceNode) {
    return "</span>";
  }


}
