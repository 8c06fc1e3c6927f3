/*
 * Turns matched style rules into computed CSS values for nodes of one format, leaving the merging
 * of HTML attributes and inline style to subclasses. The resolving context supplies two helpers:
 * the analyzer finds earlier nodes with identical style, and the processor yields candidate rules
 * for a node in cascade order. Values computed for each node are kept in a map, so a later node
 * with the same style gets a copy instead of a fresh resolution. startBatchProcessing clears that
 * map and switches to a batch cascading context, and stopBatchProcessing switches back.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdevimpl.webapp.model.content.MetadataKeyProviderCache;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentSelector;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleRule;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;

/**
 Parts used in different format specific assigners 
 */
public abstract class BaseHtmlCSSValuesAssigner<NodeType>
    implements CSSValuesAssigner<NodeType> {

    public BaseHtmlCSSValuesAssigner(BaseCSSResolvingContext<NodeType> resolvingContext, CSSMetadata cssVersion) {
        m_CssVersion = cssVersion;
        m_CSSResolvingContext = resolvingContext;
    }
    
    public CSSMetadata getCssVersion() {
        return m_CssVersion;
    }

    /**
     * Runs lazy initialization first, then starts the metadata key cache and installs a batch-mode
     * cascading context. Pair each call with stopBatchProcessing, which stops the cache.
     */
    public void startBatchProcessing() {
        _initAssigner();
        MetadataKeyProviderCache.start();
        m_NodeToCSSValuesMap.clear();
        m_CascadingContext = createCascadingContext(true);
    }

    public void stopBatchProcessing() {
        MetadataKeyProviderCache.stop();
        m_CascadingContext = createCascadingContext(false);
    }
    
    protected abstract CascadingContext<NodeType> createCascadingContext(boolean batchProcessing);

    /**
     * Makes sure a non-batch cascading context exists on every call, but runs initAssigner, and
     * with it the resolving context's init, only the first time.
     */
    private void _initAssigner() {
        if(m_CascadingContext == null)
            m_CascadingContext = createCascadingContext(false);
        if (m_Initialized)
            return;
        getClass().getName();
        m_Initialized = true;
        initAssigner();
    }
    
    protected void initAssigner() {
        m_CSSResolvingContext.initContext();
    }

    /**
     * Copies the values of a previous node with the same style when available,
     * otherwise resolves them from the matching rules.
     * @param node
     * @param parentValues
     * @return
     */
    final public CSSValues createCSSValues(NodeType node,
                                         CSSValues parentValues) {
        _initAssigner();
        CSSValues cssValues = null;
        NodeType nodeWithSameCSSValues =
            m_CSSResolvingContext.getAnalyzer().findPreviousNodeWithSameStyle(node);
        // A previous node with the same style is reused only if its values were recorded since the
        // last batch start. The copy is then re-parented to this node's parent values.
        if (nodeWithSameCSSValues != null) {
            CSSValues valuesToCopy = m_NodeToCSSValuesMap.get(nodeWithSameCSSValues);
            if (valuesToCopy != null) {
                cssValues = valuesToCopy.copy();
                cssValues.setParentCSSValues(parentValues);
            }
        }
        if (cssValues == null) {
            // Without a parent, the values start from the CSS metadata alone; otherwise they are
            // created from the parent values before any rules are merged in.
            if (parentValues == null)
                cssValues = new CSSValues(m_CssVersion);
            else 
                cssValues = new CSSValues(parentValues);
            updateCSSValues(node, cssValues);
        }
        // Recorded so that later nodes with the same style can copy these values.
        m_NodeToCSSValuesMap.put(node, cssValues);
        return cssValues;
    }

    final public void updateCSSValues(NodeType node,
                                      CSSValues cssValues) {
        _initAssigner();
        m_CSSResolvingContext.getProcessor().startMatching(node, m_CascadingContext);
        boolean inlineApplied = false;
        while(m_CSSResolvingContext.getProcessor().hasMoreRules()) {
            StyleRulesProcessor.SelectRule selectRule = m_CSSResolvingContext.getProcessor().getNextRule();
            OCSSStyleRule styleRule = selectRule.rule;
            ContentSelector selector = selectRule.selector;
            // The processor only yields candidate rules. The cascading context does the real match
            // test against this node and the values merged so far.
            if(!m_CascadingContext.match(node, selector, cssValues))
                continue;
            // Proxy rules are recognized by identity and routed to the subclass merges instead of
            // having their own declarations merged.
            if (styleRule == BaseCSSResolvingContext.getHtmlAttrProxy()) {
                mergeHtmlAttr(cssValues, node);
            } else if (styleRule == BaseCSSResolvingContext.getInlineStyleProxy()) {
                mergeInlineStyle(cssValues, node);
                inlineApplied = true;
            } else {
                CSSValues targetCssValues = cssValues;
                CSSMetadata.PseudoElement pseudoElement = selector.getPseudoElement();
                // Rules aimed at a pseudo-element write into that pseudo-element's own values. The
                // selector's dynamic pseudo-class flags travel with every property.
                if(pseudoElement != null) {
                    targetCssValues = cssValues.getPseudoElementValues(pseudoElement);
                }
                mergeStyle(targetCssValues, styleRule.getOStyle(), selector.getDynamicPseudoClasses());
            }
        }
        // Inline style is merged even when the processor never yielded the inline proxy, and in
        // that case it comes after every rule already merged.
        if(!inlineApplied)
            mergeInlineStyle(cssValues, node);
    }
    
    protected abstract void mergeHtmlAttr(CSSValues cssValues, NodeType node);
    protected abstract void mergeInlineStyle(CSSValues cssValues, NodeType node);
    
    protected static void mergeStyle(CSSValues cssValues,
                                      OCSSStyleDeclaration addedDecl,
                                      int pseudoFlags) {
        mergeStyle(cssValues, addedDecl, false, pseudoFlags);
    }
    
    protected static void mergeStyle(CSSValues cssValues,
                                      OCSSStyleDeclaration addedDecl, boolean copy,
                                      int pseudoFlags) {
        if (addedDecl != null)  {
            for (Iterator decls = addedDecl.getDecls(); decls.hasNext();) {
                PropertyDecl decl = (PropertyDecl)decls.next();
                // With copy set, each declaration is copied before it is stored, so the values do
                // not hold the declaration's own property objects.
                if(copy)
                    decl = decl.copy();
                cssValues.setCSSProperty(decl, pseudoFlags);
            }
        }
    }
    
    private final CSSMetadata m_CssVersion;
    protected final BaseCSSResolvingContext<NodeType> m_CSSResolvingContext;
    private boolean m_Initialized;
    private CascadingContext<NodeType> m_CascadingContext;
    private final Map<NodeType, CSSValues> m_NodeToCSSValuesMap = new HashMap<NodeType, CSSValues>();
}
