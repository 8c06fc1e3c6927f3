/*
 * Base for chained CSS resolving contexts that pair a style rules processor with a stylesheet
 * analyzer for one node type. initContext initializes the chain base-first and only once per
 * context. It then lets the subclass's initInternal fill its processor, telling it whether it
 * still has to submit the HTML-attribute proxy, so a chain carries that proxy at most once. Two
 * shared static proxy rules, one for inline style and one for HTML attributes, are created lazily
 * and recognized by identity when rules are merged into values.
 */
package oracle.jdevimpl.webapp.model.css.html;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentSelector;
import oracle.jdevimpl.webapp.model.css.dom.DefaultOCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.sacimpl.SacSelectorFactory;

abstract class BaseCSSResolvingContext<NodeType> {

    BaseCSSResolvingContext(BaseCSSResolvingContext<NodeType> baseContext,
                            StyleRulesProcessor2<NodeType> processor,
                            StyleSheetAnalyzer2<NodeType> analyzer,
                            boolean addHtmlAttrProxy) {
        m_BaseResolvingContext = baseContext;
        m_StyleRulesProcessor = processor;
        m_StyleSheetAnalyzer = analyzer;
        m_AddHtmlAttrProxy = addHtmlAttrProxy;
    }

    BaseCSSResolvingContext(StyleRulesProcessor2<NodeType> processor,
                            StyleSheetAnalyzer2<NodeType> analyzer,
                            boolean addHtmlAttrProxy) {
        this(null, processor, analyzer, addHtmlAttrProxy);
    }

    public StyleSheetAnalyzer2<NodeType> getAnalyzer() {
        return m_StyleSheetAnalyzer;
    }

    public StyleRulesProcessor2<NodeType> getProcessor() {
        return m_StyleRulesProcessor;
    }

    /**
     * Repeated calls return at once. With a base context, the base runs first and its proxy state
     * is inherited, so a proxy it already added is not submitted again. Example: the base added it
     * and this context was built with true, so initInternal(true && !true) is called with false
     * and the flag stays true.
     */
    public void initContext() {
        if (m_Initialized)
            return;
        m_Initialized = true;
        if (m_BaseResolvingContext != null) {
            m_BaseResolvingContext.initContext();
            m_HtmlAttrProxyAdded = m_BaseResolvingContext.containsHtmlAttrProxy();
        }
        
        m_HtmlAttrProxyAdded |= initInternal(m_AddHtmlAttrProxy && !m_HtmlAttrProxyAdded);
    }
    
    /**
     * @return True in case htmlAttrProxy is added during init
     * @param addHtmlAttrProxy Say whether the method should submit HTML attrs proxy into processor
     */
    protected abstract boolean initInternal(boolean addHtmlAttrProxy);
    
    public boolean containsHtmlAttrProxy() {
        return m_HtmlAttrProxyAdded;
    }

    private boolean m_Initialized;
    private final BaseCSSResolvingContext<NodeType> m_BaseResolvingContext;
    private final StyleRulesProcessor2<NodeType> m_StyleRulesProcessor;
    private final StyleSheetAnalyzer2<NodeType> m_StyleSheetAnalyzer;
    
    /**
     * Requests the HTML-attribute proxy; initContext honours this only when no base context in the
     * chain already added one.
     */
    final boolean m_AddHtmlAttrProxy;

    //----------------------------------------------------------------------------------
    /**
     * Use this proxy to designate inline style during map population.
     * The selector will be always matched.
     * This rule will be members of a fake style sheet
     */
    static OCSSStyleRule getInlineStyleProxy() {
        // Built once on first use and then shared by every caller. Assigners compare rules against
        // this exact instance, so it must stay the same object.
        if (inlineStyleProxy == null) {
            OCSSStyleDeclaration styleAttrStyle = new DefaultOCSSStyleDeclaration("bogus-css-version");
            OCSSStyleSheet fakeStyleSheet =
                    OCSSStyleSheet.createScratchStyleSheet("Fake", "bogus-css-version");
            
            // This selector matches every node, reports specificity 1000 and is equal only to
            // itself, so hashing and equality never confuse it with a real selector.
            ContentSelector<ONode> inlineSelector = new ContentSelector<ONode>() {
                public short getSelectorType() {
                    return -1;
                }
                public int getSpecificity() {
                    return INLINE_STYLE_SPECIFICITY;
                }
                public Object getElementId() {
                    return null;
                }
                public CSSMetadata.PseudoElement getPseudoElement() {
                    return null;
                }
                public int getDynamicPseudoClasses() {
                    return 0;
                }
                public boolean hasPseudoClass(CSSMetadata.PseudoClass pc) {
                    return false;
                }
                public boolean match(ONode node, CSSValues currentlyMatchedValues, CascadingContext<ONode> context) {
                    return true;
                }
                public String toString() {
                    return "style-attribute";
                }
                protected int getHashCode() {
                    return System.identityHashCode(this);
                }
                protected boolean equalsImpl( ContentSelector selector ) {
                    return selector == this;
                }
            };
            
            inlineStyleProxy = new OCSSStyleRule(fakeStyleSheet, inlineSelector, styleAttrStyle);
            inlineStyleProxy.setWeight(INLINE_STYLE_WEIGHT);
        }

        return inlineStyleProxy;
    }
    
    //----------------------------------------------------------------------------------
    /**
     * Use this proxy to designate HTML attributes during map population.
     * The selector will be always matched.
     */
    static OCSSStyleRule getHtmlAttrProxy() {
        // Created lazily like the inline proxy, but on the universal any-node selector from the
        // SAC selector factory, and given the same weight.
        if (htmlAttrProxy == null) {
            OCSSStyleDeclaration htmlAttrStyle = new DefaultOCSSStyleDeclaration("bogus-css-version");
            OCSSStyleSheet fakeStyleSheet =
                    OCSSStyleSheet.createScratchStyleSheet("Fake", "bogus-css-version");
            ContentSelector universalSelector = (ContentSelector)SacSelectorFactory.INSTANCE.createAnyNodeSelector();
            htmlAttrProxy = new OCSSStyleRule(fakeStyleSheet, universalSelector, htmlAttrStyle);
            htmlAttrProxy.setWeight(INLINE_STYLE_WEIGHT);
        }

        return htmlAttrProxy;
    }

    /**
     * Whether this context or any base in its chain has added the HTML-attribute proxy; it is only
     * meaningful after initContext.
     */
    private boolean m_HtmlAttrProxyAdded = false;
    
//----------------------------------------------------------------------------------
    private static OCSSStyleRule inlineStyleProxy;
    private static OCSSStyleRule htmlAttrProxy;
    
    /**
     * The weight given to both proxy rules.
     */
    private static final int INLINE_STYLE_WEIGHT = 20000;
    private static final int INLINE_STYLE_SPECIFICITY = 1000;
}
