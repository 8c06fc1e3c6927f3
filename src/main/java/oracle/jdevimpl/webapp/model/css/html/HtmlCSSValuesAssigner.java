/*
 * Computes the cascaded CSS values of nodes in a view document by registering style rules, each
 * tagged with an origin weight, in a StyleRulesProcessor and then merging the declarations of
 * every rule that matches a node into a CSSValues object. A one-time lazy setup inserts the user
 * agent sheet at weight 0, the user sheet at 10000, a proxy rule for HTML attributes, the document
 * sheets at 20000 and then a proxy rule for the style attribute, and records the document's node
 * count. createCSSValues reuses a copy of an earlier node's values when the StyleSheetAnalyzer
 * reports a node with the same style, and otherwise builds new values through updateCSSValues.
 * Each result is remembered per node. Between startBatchProcessing and stopBatchProcessing,
 * matching runs through a caching cascading context.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.model.content.MetadataKeyProviderCache;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;
import oracle.jdevimpl.webapp.model.css.CachingSelectorContext;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentSelector;
import oracle.jdevimpl.webapp.model.css.ONodeCascadingContext;
import oracle.jdevimpl.webapp.model.css.dom.DefaultOCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSMediaRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;
import oracle.jdevimpl.webapp.model.css.sacimpl.SacSelectorFactory;
import oracle.jdevimpl.webapp.util.DocumentUtil;

import org.w3c.css.sac.Selector;
import org.w3c.dom.Node;

/**
 * Each instance holds per-document state: the lazily built rule set, the node count and the
 * node-to-values map. The two proxy rules are static, so all instances share them.
 */
class HtmlCSSValuesAssigner
    implements CSSValuesAssigner<ONode>
{

    /**
     * Origin weight given to the proxy rules for HTML attributes and inline style,
     * and to the rules of the document style sheets.
     */
    private static final int INLINE_STYLE_WEIGHT = 20000;

    /**
     * The specificity of the selector that matches the inline style.
     */
    private static final int INLINE_STYLE_SPECIFICITY = 1000;

    // -------------------------------------------------------------------------
    // Static graph for HTML attributes
    // -------------------------------------------------------------------------

    private static OCSSStyleRule htmlAttrProxy;

    /**
     * Builds one shared rule with a universal selector and an empty declaration. updateCSSValues
     * compares rules with it by identity to find the point in the cascade where HTML attribute
     * values are applied, so its declaration is never read.
     */
    private static OCSSStyleRule getHtmlAttrProxy()
    {
        if (htmlAttrProxy == null)
        {
            OCSSStyleDeclaration htmlAttrStyle =
                new DefaultOCSSStyleDeclaration("bogus-css-version");
            OCSSStyleSheet fakeStyleSheet =
                OCSSStyleSheet.createScratchStyleSheet("Fake", "bogus-css-version");
            ContentSelector universalSelector =
                (ContentSelector)SacSelectorFactory.INSTANCE.createAnyNodeSelector();
            htmlAttrProxy = new OCSSStyleRule(fakeStyleSheet, universalSelector, htmlAttrStyle);
            // This is the same origin weight that initAssigner gives to the document style sheets.
            htmlAttrProxy.setWeight(INLINE_STYLE_WEIGHT);
        }
        return htmlAttrProxy;
    }


    // -------------------------------------------------------------------------
    // Static graph for Inline Style
    // -------------------------------------------------------------------------

    private static OCSSStyleRule inlineStyleProxy;

    /**
     * Builds one shared rule whose selector matches every node and reports an inline-style
     * specificity of 1000. Like the attribute proxy, it is recognised by identity, and the
     * declarations that get applied come from the node's own style attribute.
     */
    private static OCSSStyleRule getInlineStyleProxy()
    {

        if (inlineStyleProxy == null)
        {
            OCSSStyleDeclaration styleAttrStyle =
                new DefaultOCSSStyleDeclaration("bogus-css-version");
            OCSSStyleSheet fakeStyleSheet =
                OCSSStyleSheet.createScratchStyleSheet("Fake", "bogus-css-version");
            ContentSelector<ONode> thisNodeSelector = new ContentSelector<ONode>()
                {

                    @Override
                    public short getSelectorType()
                    {
                        // The selector types defined by org.w3c.css.sac.Selector are non-negative,
                        // so -1 marks this selector as none of them.
                        return -1;
                    }

                    @Override
                    public int getSpecificity()
                    {
                        return INLINE_STYLE_SPECIFICITY;
                    }

                    @Override
                    public Object getElementId()
                    {
                        // arbitrary
                        return null;
                    }

                    @Override
                    public CSSMetadata.PseudoElement getPseudoElement()
                    {
                        return null;
                    }

                    @Override
                    public int getDynamicPseudoClasses()
                    {
                        return 0;
                    }

                    @Override
                    public boolean hasPseudoClass(CSSMetadata.PseudoClass pseudoClass)
                    {
                        return false;
                    }

                    @Override
                    public boolean match(ONode content, CSSValues currentlyMatchedValues,
                            CascadingContext<ONode> context)
                    {
                        // Matches unconditionally. Whether the node really has inline declarations
                        // is left to mergeInlineStyle, which skips non-elements.
                        return true;
                    }

                    @Override
                    public String toString()
                    {
                        return "style-attribute";
                    }

                    @Override
                    protected int getHashCode()
                    {
                        // always put the "style-attribute" in its own bucket
                        return System.identityHashCode(this);
                    }

                    @Override
                    protected boolean equalsImpl(ContentSelector selector)
                    {
                        // because System.identityHashCode is not 100% unique
                        return selector == this;
                    }

                };
            inlineStyleProxy = new OCSSStyleRule(fakeStyleSheet, thisNodeSelector, styleAttrStyle);
            inlineStyleProxy.setWeight(INLINE_STYLE_WEIGHT);
        }
        return inlineStyleProxy;
    }

    // -------------------------------------------------------------------------
    // html attributes
    // -------------------------------------------------------------------------

    private HtmlAttributeConverter.ConverterState htmlAttrConverterState =
        new HtmlAttributeConverter.ConverterState();

    /**
     * The user agent, user and document sheets can each be null, and the null ones are left out
     * when rules are inserted.
     */
    private OCSSStyleSheet m_UaStyleSheet;
    private OCSSStyleSheet m_UserStyleSheet;
    private OCSSStyleSheet[] m_DocStyleSheets;
    private final OViewDocument document;

    // the size of the document or -1 if docSize was not computed yet
    private int docSize = -1;
    /**
     * Used to create root values when a node has no parent values.
     */
    private final CSSMetadata cssVersion;
    private final String media;
    private final StyleRulesProcessor m_StyleRulesProcessor = new StyleRulesProcessor();
    /**
     * Is given every selector of every inserted style rule so that it can later report a node with
     * the same style as a new one.
     */
    private StyleSheetAnalyzer m_StyleSheetAnalyzer = new StyleSheetAnalyzer();
    /**
     * Starts as a plain ONodeCascadingContext. The batch methods replace it with a caching context
     * and later restore a plain one.
     */
    private CascadingContext<ONode> m_CascadingContext;
    /**
     * Holds the values last created for each node. createCSSValues copies from it, and it is
     * cleared at the start of each batch.
     */
    private final Map<ONode, CSSValues> m_NodeToCSSValuesMap =
        new HashMap<ONode, CSSValues>();

    public HtmlCSSValuesAssigner(OViewDocument document, OCSSStyleSheet uaStyleSheet,
            OCSSStyleSheet userStyleSheet, OCSSStyleSheet[] docStyleSheets,
            String media, CSSMetadata cssVersion)
    {
        this.document = document;
        this.media = media;
        this.cssVersion = cssVersion;
        m_UaStyleSheet = uaStyleSheet;
        m_UserStyleSheet = userStyleSheet;
        m_DocStyleSheets = docStyleSheets;
        m_CascadingContext = new ONodeCascadingContext(
                new CascadingContextHelper(document.getContext()));
    }

    public CSSMetadata getCssVersion()
    {
        return cssVersion;
    }

    /**
     * initAssigner runs first so that the rule processor is filled and docSize holds the node
     * count before the caching context is sized with both.
     */
    public void startBatchProcessing()
    {
        initAssigner();
        MetadataKeyProviderCache.start();
        m_NodeToCSSValuesMap.clear();
        m_CascadingContext = (docSize == -1) ?
            new CachingSelectorContext(
                    new CascadingContextHelper(document.getContext()),
                    m_StyleRulesProcessor.getSize()) :
             new CachingSelectorContext(
                    new CascadingContextHelper(document.getContext()),
                    m_StyleRulesProcessor.getSize(), docSize);
    }

    /**
     * Ends the metadata key cache opened in startBatchProcessing and goes back to an uncached
     * context for single-node requests.
     */
    public void stopBatchProcessing()
    {
        MetadataKeyProviderCache.stop();
        m_CascadingContext = new ONodeCascadingContext(
                new CascadingContextHelper(document.getContext()));
    }

    /**
     * docSize also serves as the "already initialised" flag: once it is 0 or more, later calls
     * return at once. The order of insertion puts the HTML attribute proxy after the user agent
     * and user sheets and before the document sheets, and puts the inline-style proxy after all
     * document rules.
     */
    private void initAssigner()
    {
        if (docSize >= 0)
        {
            return;
        }
        this.getClass().getName();

        if (m_UaStyleSheet != null)
        {
            // The origin weights rise with precedence: user agent 0, user 10000, document sheets
            // and proxies 20000.
            insertStyleSheet(m_UaStyleSheet, 0);
        }
        if (m_UserStyleSheet != null)
        {
            insertStyleSheet(m_UserStyleSheet, 10000);
        }

        // Insert dummy selector to allow for html attributes.
        m_StyleRulesProcessor.addStyleRule(getHtmlAttrProxy());

        if (m_DocStyleSheets != null)
        {
            for (OCSSStyleSheet docStyleSheet : m_DocStyleSheets)
            {
                insertStyleSheet(docStyleSheet, INLINE_STYLE_WEIGHT);
            }
        }

        // Insert dummy selector to allow for style property.
        m_StyleRulesProcessor.addStyleRule(getInlineStyleProxy());

        // A null document gives docSize 0, which still counts as initialised, so the setup runs
        // only once.
        if (document != null)
        {
            docSize = DocumentUtil.getNodeCount(document);
        }
        else
        {
            docSize = 0;
        }
    }

    private void insertStyleSheet(OCSSStyleSheet styleSheet, int originWeight)
    {
        Iterable<OCSSRule> rules = styleSheet.getRules();
        for (OCSSRule rule : rules)
        {
            processRule(rule, originWeight);
        }
    }

    /**
     * The codes follow the DOM CSS rule types: 1 is a style rule, 3 an import rule and 4 a media
     * rule. Any other type gets its weight set and is then ignored. The weight is set even on
     * media and import rules, and their nested rules get the same weight through recursion.
     */
    private void processRule(OCSSRule rule, int originWeight)
    {
        rule.setWeight(originWeight);
        switch (rule.getType())
        {
            case 1: // style rule
                OCSSStyleRule styleRule = (OCSSStyleRule)rule;
                
                for (Selector selector : styleRule.getSelectors())
                {
                    // Every selector of the rule is registered, including selectors in rules
                    // reached through @media or @import.
                    m_StyleSheetAnalyzer.process((ContentSelector)selector);
                }
                m_StyleRulesProcessor.addStyleRule(styleRule);
                break;
            case 4: // media rule
                OCSSMediaRule mediaRule = (OCSSMediaRule)(Object)rule;
                // The whole @media block is dropped when it does not apply to this assigner's
                // medium.
                if (mediaRule.worksWith(media))
                {
                    Iterable<OCSSRule> mediaRules = mediaRule.getRules();
                    for (OCSSRule mediaRuleItem : mediaRules)
                    {
                        processRule(mediaRuleItem, originWeight);
                    }
                }
                break;
            case 3: // import rule
                OCSSImportRule importRule = (OCSSImportRule)rule;
                // An import is skipped when its medium does not apply or its sheet was not loaded,
                // which is when getOStyleSheet returns null.
                if (importRule.worksWith(media)
                    && importRule.getOStyleSheet() != null)
                {
                    insertStyleSheet(importRule.getOStyleSheet(), originWeight);
                }
                break;
        }
    }

    /**
     * Reuse only happens when the analyzer names an earlier node and that node's values are still
     * in the map. The copy is re-parented to this node's parentValues so that inheritance follows
     * this node's own ancestors. If parentValues is null, new root values are built from
     * cssVersion. The values are then filled by updateCSSValues.
     */
    public final CSSValues createCSSValues(ONode node, CSSValues parentValues)
    {
        initAssigner();
        CSSValues cssValues = null;
        // Attempt to reuse CSS values from a node with an identical style,
        // if it exists.
        ONode nodeWithSameCSSValues = (ONode)m_StyleSheetAnalyzer.findPreviousNodeWithSameStyle(node);
        if (nodeWithSameCSSValues != null)
        {
            CSSValues valuesToCopy = m_NodeToCSSValuesMap.get(nodeWithSameCSSValues);
            if (valuesToCopy != null)
            {
                cssValues = valuesToCopy.copy();
                cssValues.setParentCSSValues(parentValues);
            }
        }
        if (cssValues == null)
        {
            if (parentValues == null)
            {
                cssValues = new CSSValues(cssVersion);
            }
            else
            {
                cssValues = new CSSValues(parentValues);
            }
            updateCSSValues(node, cssValues);
        }
        m_NodeToCSSValuesMap.put(node, cssValues);
        return cssValues;
    }


    /**
     * Walks the rules in the order the processor returns them and merges each one that matches
     * into cssValues. A proxy rule is handled in place of merging its empty declaration. A rule
     * whose selector names a pseudo-element writes into that pseudo-element's own sub-values. The
     * dynamic pseudo-class flags of the selector are passed along with the declarations.
     */
    public final void updateCSSValues(ONode node, CSSValues cssValues)
    {
        initAssigner();
        m_StyleRulesProcessor.startMatching(node, m_CascadingContext);
        boolean inlineApplied = false;
        while (m_StyleRulesProcessor.hasMoreRules())
        {
            StyleRulesProcessor.SelectRule selectRule =
                m_StyleRulesProcessor.getNextRule();
            OCSSStyleRule styleRule = selectRule.rule;
            ContentSelector selector = selectRule.selector;
            if (m_CascadingContext.match(node, selector, cssValues))
            {
                // Identity comparisons against the shared proxy instances. These are the only
                // rules that are not merged from their own declaration.
                if (styleRule == getHtmlAttrProxy())
                {
                    // CSS value update: Apply HTML attribute declarations.
                    mergeHtmlAttr(cssValues, node);
                }
                else if (styleRule == getInlineStyleProxy())
                {
                    // CSS value update: Apply inline style declarations.
                    mergeInlineStyle(cssValues, node);
                    inlineApplied = true;
                }
                else
                {
                    CSSValues targetCssValues = cssValues;
                    CSSMetadata.PseudoElement pseudoElement = selector.getPseudoElement();

                    if (pseudoElement != null)
                    {
                        targetCssValues = cssValues.getPseudoElementValues(pseudoElement);
                    }

                    // CSS value update: apply one style rule.
                    mergeStyle(targetCssValues, styleRule.getOStyle(), selector.getDynamicPseudoClasses());
                }
            }
        }
        // If the inline-style proxy was never returned or never matched, the style attribute is
        // still applied after all rules. The flag makes sure it is applied only once.
        if (!inlineApplied)
        {
            // CSS value update: Apply inline style declarations.
            mergeInlineStyle(cssValues, node);
        }
    }

    private void mergeHtmlAttr(CSSValues cssValues, ONode node)
    {
        HtmlAttributeConverter.apply(htmlAttrConverterState, node, cssValues);
    }

    /**
     * Non-element nodes carry no style attribute and are skipped. The element's declarations are
     * merged with copy set to true, so each one passes through PropertyDecl.copy before it is
     * stored.
     */
    private static void mergeInlineStyle(CSSValues cssValues, ONode node)
    {
        if (!ModelQueryUtils.isElementNode(node)) { return; }
        mergeStyle(cssValues, ((OElement)node).getStyleDeclaration(), true,
                getPseudoClass(node));
    }

    /**
     * Always returns 0, so inline declarations are stored with no dynamic pseudo-class flags.
     */
    private static short getPseudoClass(ONode node)
    {
        short pseudoClass = 0;
        return pseudoClass;
    }

    /**
     * Rule declarations from style sheets are stored without copying.
     */
    private static void mergeStyle(CSSValues cssValues,
                            OCSSStyleDeclaration addedDecl,int pseudoFlags)
    {
        mergeStyle(cssValues, addedDecl, false, pseudoFlags);
    }

    /**
     * A null declaration leaves cssValues unchanged. Otherwise every property of the declaration
     * is passed to setCSSProperty with the same pseudoFlags.
     */
    private static void mergeStyle(CSSValues cssValues,
            OCSSStyleDeclaration addedDecl, boolean copy, int pseudoFlags)
    {
        if (addedDecl != null)
        {
            Iterator decls = addedDecl.getDecls();
            while (decls.hasNext())
            {
                PropertyDecl declaration = (PropertyDecl)decls.next();
                if (copy)
                {
                    declaration = declaration.copy();
                }
                cssValues.setCSSProperty(declaration, pseudoFlags);
            }
        }
    }

    /**
     * Answers whether a node can take children for the cascading context, working from the layout
     * view that the document context provides.
     */
    private static class CascadingContextHelper
    implements  ONodeCascadingContext.Helper
    {
        private LayoutXmlViewContext viewContext;

        CascadingContextHelper(LayoutXmlViewContext viewContext)
        {
            this.viewContext = viewContext;
        }

        /**
         * Holds the view's read lock while the metadata resolver is asked about the node's source
         * node. A node without a source node falls back to mayHaveChildren. The finally block
         * releases the lock even when the resolver throws.
         */
        public boolean canAddChild(ONode node)
        {
            viewContext.getXmlView().acquireReadLock();
            try
            {
                Node source = node.getSourceNode();
                if (source != null)
                {
                    return viewContext.getXmlView().getXmlMetadataResolver().canAddChild(source);
                }
                else
                {
                    return node.mayHaveChildren();
                }
            }
            finally
            {
                viewContext.getXmlView().releaseReadLock();
            }
        }
    }
}
