/*
 * Computes CSS values for the ONode elements of a view document. It extends the base cascade with
 * HTML presentational attributes and inline style declarations. initAssigner resets the attribute
 * converter state and records the document's node count. createCascadingContext then uses that
 * count to size a caching context in batched mode.
 */
package oracle.jdevimpl.webapp.model.css.html;

import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CachingSelectorContext;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ONodeCascadingContext;
import oracle.jdevimpl.webapp.util.DocumentUtil;

import org.w3c.dom.Node;

/**
 * HTML specific subclass of CSSValuesAssigner. Supports HTML elements attributes and inline styles
 */
class ONodeHtmlCSSValuesAssigner  extends BaseHtmlCSSValuesAssigner<ONode> {
  private final OViewDocument m_Document;
  /**
   * Stays -1 until initAssigner runs, and while -1 the batched context is built without a node
   * count.
   */
  private int m_DocSize = -1;
  private HtmlAttributeConverter.ConverterState htmlAttrConverterState;

  public ONodeHtmlCSSValuesAssigner(BaseCSSResolvingContext<ONode> resolvingContext,
                     OViewDocument document, CSSMetadata cssVersion) {
   
    super(resolvingContext, cssVersion);
    m_Document = document;
  }

  protected void initAssigner() {
    super.initAssigner();
    // A fresh converter state is made for each assignment run, so no state carries over between
    // runs.
    htmlAttrConverterState = new HtmlAttributeConverter.ConverterState();
    m_DocSize = DocumentUtil.getNodeCount(m_Document);
  }
  
  /**
   * Batched runs get a CachingSelectorContext sized by the processor's rule count and, once it is
   * known, the node count; non-batched runs get an uncached ONodeCascadingContext.
   */
  protected CascadingContext<ONode> createCascadingContext(boolean batched) {
    if (batched) {
      return m_DocSize == -1 ? new CachingSelectorContext(new CascadingContextHelper(m_Document.getContext()), 
                                                          m_CSSResolvingContext.getProcessor().getSize())
                : new CachingSelectorContext(new CascadingContextHelper(m_Document.getContext()), 
                                             m_CSSResolvingContext.getProcessor().getSize(), m_DocSize);                                                
    }
    else {
      return new ONodeCascadingContext(new CascadingContextHelper(m_Document.getContext()));
    }
  }

  protected void mergeHtmlAttr(CSSValues cssValues, ONode node) {
      HtmlAttributeConverter.apply(htmlAttrConverterState, node, cssValues);
  }
  
  protected void mergeInlineStyle(CSSValues cssValues, ONode node) {
    // 1 = element content
    if (node.getOContentType() == 1) {
      mergeStyle(cssValues, ((OElement)node).getStyleDeclaration(), 
                 true, getPseudoClass(node));
    }
  }
  
  
  /**
   * Always returns 0, so inline styles merge with no pseudo-class.
   */
  private static short getPseudoClass(ONode node) {
    // pseudo classes are not resolved, always none
    return 0;
  }

  private static class CascadingContextHelper implements ONodeCascadingContext.Helper {
    private LayoutXmlViewContext viewContext;
    
    CascadingContextHelper(LayoutXmlViewContext viewContext) {
      this.viewContext = viewContext;
    }
    
    /**
     * Holds the view's read lock around the metadata query and releases it in finally even if the
     * query throws. Without a source node it falls back to the node's own mayHaveChildren.
     */
    public boolean canAddChild(ONode node) {
      viewContext.getXmlView().acquireReadLock();
      try {
        Node source = node.getSourceNode();
        if (source != null) {
          return viewContext.getXmlView().getXmlMetadataResolver().canAddChild(source);
        }
        else {
          return node.mayHaveChildren();
        }
      }
      finally {
        viewContext.getXmlView().releaseReadLock();
      }
    }
  }
}
