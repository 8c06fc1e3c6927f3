/*
 * Builds the CSS value assigner for an HTML node by stacking resolving contexts in cascade order:
 * the user-agent sheet (weight 0), the user sheet (10000), an HTML-attribute layer, the document's
 * sheets (20000), and finally an inline-style layer. Each context takes the previous one as its
 * base, and its processor and analyzer chain to the base's. User-agent contexts are cached
 * statically per CSS level namespace. Linked document sheets are cached per instance by namespace
 * pair and ResourceProducer, and entries whose producer reports expired are pruned when that cache
 * is fetched or when release() runs.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.javatools.util.WeakCache;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.CSSManager;
import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;
import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.util.Debug;

public class HtmlCSSManager2 extends CSSManager<ONode>
{
  /**
   * Outer key is the CSS level namespace concatenated with a linked sheet's target namespace; each
   * inner map holds one cached context per ResourceProducer.
   */
  private final Map<String, Map<ResourceProducer, BaseCSSResolvingContext<ONode>>> m_StyleSheetCache;
  
  /**
   * Lets a subclass supply its own cache map, for example one shared between managers.
   */
  protected HtmlCSSManager2(Map<String, Map<ResourceProducer, BaseCSSResolvingContext<ONode>>> styleSheetCache)
  {
    m_StyleSheetCache = styleSheetCache;
  }

  public HtmlCSSManager2()
  {
    this(new HashMap<String, Map<ResourceProducer, BaseCSSResolvingContext<ONode>>>());
  }

  @Override
  @SuppressWarnings( "deprecation" )
  public CSSValuesAssigner<ONode> getCSSValuesAssigner(ONode content, String media)
  {
    // List order is cascade order; the loop below stacks contexts in exactly this sequence.
    List<OCSSStyleSheetInfo> styles = new LinkedList<OCSSStyleSheetInfo>();
    
    // User-agent stylesheet first
    styles.add(new OCSSStyleSheetInfo(getUserAgentStyle(), 0));
      
    // User-specified stylesheet next
    styles.add(new OCSSStyleSheetInfo(getUserStyle(), 10000));

    // Add document styles
    OViewDocument doc = (OViewDocument) content.getDocument();
    DocumentStylesManager styleManager = doc.getStylesManager();
    // The manager is given the CSS level namespace and the media before getValidStyles is queried,
    // so the query runs with these settings.
    styleManager.setTargetCSSVersion(getUsedCSSLevel().getNamespace());
    styleManager.setMedia(media);
    Iterable<OCSSStyleSheet> docStyles = styleManager.getValidStyles();
    for (OCSSStyleSheet docStyle : docStyles)
    {
      styles.add(new OCSSStyleSheetInfo(docStyle, 20000));
    }

    // Construct the initial resolving context
    BaseCSSResolvingContext<ONode> baseResolvingContext = null;
    // Ensures the HTML-attribute layer is inserted once, just before the first document sheet;
    // with UA, user, A, B the stack becomes UA, user, attributes, A, B.
    boolean processedDocumentStyle = false;
    for (OCSSStyleSheetInfo styleInfo : styles)
    {
      if (!processedDocumentStyle && styleInfo.originWeight == 20000)
      {
        // Add HTML attribute values before adding documents styles
        baseResolvingContext = createHtmlAttrResolvingContext(baseResolvingContext, media);
        processedDocumentStyle = true;
      }

      // Returns base unchanged for a null or disabled sheet, so such entries add no layer.
      baseResolvingContext = createResolvingContext(baseResolvingContext, styleInfo, media);
    }
    
    // If there were no document styles, add HTML attr resolver anyway
    if (!processedDocumentStyle)
    {
      // With no document sheets, the attribute layer goes directly on top of the user layer.
      baseResolvingContext = createHtmlAttrResolvingContext(baseResolvingContext, media);
    }
    
    // Add inline style values
    baseResolvingContext = createInlineStyleResolvingContext(baseResolvingContext, media);
    
    return new ONodeHtmlCSSValuesAssigner(baseResolvingContext, doc, getUsedCSSLevel());
  }

  @Override
  public void reset(boolean documenStateOnly)
  {
    super.reset(documenStateOnly);
  }

  public void release()
  {
    // Prunes expired producers from every per-namespace cache, not only the one most recently
    // fetched.
    releaseExpiredResources();
  }
  
  protected BaseCSSResolvingContext<ONode> createResolvingContext(
    BaseCSSResolvingContext<ONode> base, 
    OCSSStyleSheetInfo styleInfo,
    String media)
  {
    // Null or disabled sheets fall through to return the base unchanged.
    if (styleInfo.styleSheet != null &&
       !styleInfo.styleSheet.getDisabled())
    {
      // When a cached context exists, its processor and analyzer are wrapped in delegating objects
      // that chain to this base, so the cached context itself is never given a new base and can
      // serve other stacks.
      BaseCSSResolvingContext<ONode> reusableContext  = getReusableContext(styleInfo, media);
      if (reusableContext != null)
      {
        StyleRulesProcessor2<ONode> baseProcessor = base == null ? null : base.getProcessor();
        StyleRulesProcessor2<ONode> processor = new DelegatingStyleRulesProcessor2<ONode>(baseProcessor, reusableContext.getProcessor());

        StyleSheetAnalyzer2<ONode> baseAnalyzer = base == null ? null : base.getAnalyzer();
        StyleSheetAnalyzer2<ONode> analyzer = new DelegatingStyleSheetAnalyzer<ONode>(baseAnalyzer, reusableContext.getAnalyzer());

        reusableContext.initContext();

        // The sheet list is empty because the rules come from the reusable context rather than
        // from styleInfo.
        List<OCSSStyleSheetInfo> styleInfoList = Collections.emptyList();
        CSSResolvingContext<ONode> resolvingContext = new CSSResolvingContext<ONode>(base, styleInfoList, processor, analyzer, false, media, getUsedCSSLevel());
        resolvingContext.setResuableContext(reusableContext);
        return resolvingContext;
      }

      // No cached context: fresh processor and analyzer chained to the base, with the sheet passed
      // as a one-element list.
      StyleRulesProcessor2<ONode> processor = createStyleRulesProcessor(base);
      StyleSheetAnalyzer2<ONode> analyzer = createStyleSheetAnalyzer(base);
      return new CSSResolvingContext<ONode>(base, Collections.singletonList(styleInfo), processor, analyzer, false, media, getUsedCSSLevel());
    }

    return base;
  }

  protected BaseCSSResolvingContext<ONode> getReusableContext(OCSSStyleSheetInfo styleInfo, String media)
  {
    // Dispatches on origin weight; any weight other than 0, 10000 or 20000 yields null, which
    // forces a fresh context.
    if (styleInfo.originWeight == 0)
    {
      // User agent
      return getReusableUserAgentContext(styleInfo, media, getUsedCSSLevel());
    }
    else if (styleInfo.originWeight == 10000)
    {
      // User
      return getReusableUserContext(styleInfo, media, getUsedCSSLevel());
    }
    else if (styleInfo.originWeight == 20000)
    {
      return getReusableDocumentContext(styleInfo, media, getUsedCSSLevel());
    }

    return null;
  }

  
  protected BaseCSSResolvingContext<ONode> createHtmlAttrResolvingContext(BaseCSSResolvingContext<ONode> base, String media)
  {
    // Precondition: at least one context must already exist beneath this layer.
    assert (base != null);
        
    // The base analyzer is shared as is; this layer adds only a processor rule.
    StyleSheetAnalyzer2<ONode> analyzer = base.getAnalyzer();

    StyleRulesProcessor2<ONode> processor = createStyleRulesProcessor(base);
    // The attribute proxy is the single rule of this layer, letting presentational HTML attributes
    // take part in the cascade at this position.
    processor.addStyleRule(BaseCSSResolvingContext.<ONode>getHtmlAttrProxy());

    List<OCSSStyleSheetInfo> styleInfoList = Collections.emptyList();
    CSSResolvingContext<ONode> resolvingContext = new CSSResolvingContext<ONode>(base, styleInfoList, processor, analyzer, false, media, getUsedCSSLevel());
    return resolvingContext;
  }

  protected BaseCSSResolvingContext<ONode> createInlineStyleResolvingContext(
    BaseCSSResolvingContext<ONode> base, 
    String media)
  {
    assert (base != null);

    StyleSheetAnalyzer2<ONode> analyzer = base.getAnalyzer();

    StyleRulesProcessor2<ONode> processor = createStyleRulesProcessor(base);
    // The inline-style proxy is added last in getCSSValuesAssigner, so it sits above every
    // stylesheet layer.
    processor.addStyleRule(BaseCSSResolvingContext.<ONode>getInlineStyleProxy());

    List<OCSSStyleSheetInfo> styleInfoList = Collections.emptyList();
    CSSResolvingContext<ONode> resolvingContext = new CSSResolvingContext<ONode>(base, styleInfoList, processor, analyzer, false, media, getUsedCSSLevel());
    return resolvingContext;
  }
  
  protected StyleRulesProcessor2<ONode> createStyleRulesProcessor(BaseCSSResolvingContext<ONode> baseResolvingContext)
  {
    // A null base yields a root processor with no parent.
    return new BaseStyleRulesProcessor2<ONode>(baseResolvingContext == null ? null : baseResolvingContext.getProcessor());
  }

  protected StyleSheetAnalyzer2<ONode> createStyleSheetAnalyzer(BaseCSSResolvingContext<ONode> baseResolvingContext)
  {
    return new StyleSheetAnalyzer(baseResolvingContext == null ? null : baseResolvingContext.getAnalyzer());
  }
  
  protected StyleRulesProcessor2<ONode> createStyleRulesProcessor(CSSResolvingContext<ONode> baseResolvingContext, StyleRulesProcessor2<ONode> layer)
  {
    // Overload that layers a supplied processor over the base's processor instead of creating a
    // fresh one.
    return new DelegatingStyleRulesProcessor2<ONode>(baseResolvingContext == null ? null : baseResolvingContext.getProcessor(), layer);
  }

  protected StyleSheetAnalyzer2<ONode> createStyleSheetAnalyzer(CSSResolvingContext<ONode> baseResolvingContext, StyleSheetAnalyzer2<ONode> layer)
  {
    return new DelegatingStyleSheetAnalyzer<ONode>(layer, baseResolvingContext == null ? null : baseResolvingContext.getAnalyzer());
  }

  /**
   * Static, so every manager shares user-agent contexts; the key is the CSS level namespace only.
   */
  private static WeakCache<String, BaseCSSResolvingContext<ONode>> s_UserAgentStyles = new WeakCache<String, BaseCSSResolvingContext<ONode>>();
  private static BaseCSSResolvingContext<ONode> getReusableUserAgentContext(OCSSStyleSheetInfo uaStyleSheet, String media, CSSMetadata cssMetadata)
  {
    BaseCSSResolvingContext<ONode> context = s_UserAgentStyles.get(cssMetadata.getNamespace());
    // Debug.DEBUG_CSS forces a rebuild on every call, replacing the cached entry.
    if (context == null || Debug.DEBUG_CSS)
    {
      StyleSheetAnalyzer2<ONode> analyzer = new StyleSheetAnalyzer();
      StyleRulesProcessor2<ONode> processor = new BaseStyleRulesProcessor2<ONode>();
      // Built with the media and sheet of the first caller; since media is not part of the key,
      // later calls with other media receive this same context.
      context = new CSSResolvingContext<ONode>(Collections.singletonList(uaStyleSheet), processor, analyzer, false, media, cssMetadata);
      s_UserAgentStyles.put(cssMetadata.getNamespace(), context);
    }

    return context;
  }

  /**
   * Always returns null, so the user sheet always gets a freshly built context.
   */
  private static BaseCSSResolvingContext<ONode> getReusableUserContext(OCSSStyleSheetInfo userStyleSheet, String media, CSSMetadata cssMetadata)
  {
    // User style contexts are not reused
    return null;
  }

  @SuppressWarnings({"unchecked", "List", "RawTypeCanBeGeneric"})
  private BaseCSSResolvingContext<ONode> getReusableDocumentContext(OCSSStyleSheetInfo docStyleSheet, String media, CSSMetadata cssMetadata)
  {
    OCSSStyleSheet styleSheet = docStyleSheet.styleSheet;

    // Only linked sheets are cached; embedded document sheets return null and are rebuilt each
    // time.
    if (styleSheet instanceof LinkedStyleSheet)
    {
      LinkedStyleSheet linkedStyleSheet = (LinkedStyleSheet) styleSheet;
      ResourceProducer styleResource = linkedStyleSheet.getResourceProducer();

      // Two sheets sharing a producer but targeting different namespaces therefore land in
      // separate inner maps.
      String hashKey = cssMetadata.getNamespace() + linkedStyleSheet.getTargetNamespace();
      // Fetching the map also prunes its expired producers.
      Map<ResourceProducer, BaseCSSResolvingContext<ONode>> cache = getStyleCache(hashKey);
      BaseCSSResolvingContext<ONode> context = (BaseCSSResolvingContext<ONode>) cache.get(styleResource);
      // Outside debug mode a hit is returned immediately; otherwise the context is rebuilt.
      if (!Debug.DEBUG_CSS && context != null)
        return context;

      StyleSheetAnalyzer2<ONode> analyzer = new StyleSheetAnalyzer();
      StyleRulesProcessor2<ONode> processor = new BaseStyleRulesProcessor2<ONode>();

      // Instantiate a new StyleSheet based on the ResourceProducer
      // Without the passing of a ResourceProducer, the StyleSheet
      // is not associated with a ResourceProducer.
      if (styleResource != null)
      {
        // Reloads the sheet from the producer using the linked sheet's title, href and both
        // namespaces, so the cached context does not use the document's own sheet object.
        OCSSStyleSheet styleSheetCopy = loadStyle(
          linkedStyleSheet.getTitle(),
          linkedStyleSheet.getHref(),
          styleResource,
          linkedStyleSheet.getTargetNamespace(),
          cssMetadata.getNamespace());
          
        // If loading yields null, context keeps its earlier value, which is null unless debug mode
        // forced a rebuild over an existing entry.
        if (styleSheetCopy != null)
        {
          linkedStyleSheet.setResourceProducer(styleResource);
          OCSSStyleSheetInfo styleSheetInfo =
            new OCSSStyleSheetInfo(styleSheetCopy, docStyleSheet.originWeight);
          context = new CSSResolvingContext<ONode>(Collections.singletonList(styleSheetInfo), processor, analyzer, false, media, cssMetadata);
        }
        
        // Stored even when null, so a failed load is retried on the next lookup because a null
        // value counts as a miss.
        cache.put(styleResource, context);
      }

      // With a null producer nothing is cached and the looked-up value, usually null, is returned.
      return context;
    }

    return null;
  }

  @SuppressWarnings({"unchecked", "RawTypeCanBeGeneric"})
  private Map<ResourceProducer, BaseCSSResolvingContext<ONode>> getStyleCache(String key)
  {
    // Maps are created lazily per key; an existing map is pruned on every fetch.
    Map<ResourceProducer, BaseCSSResolvingContext<ONode>> styleCache = m_StyleSheetCache.get(key);
    if (styleCache == null)
    {
      // A weak-key map drops an entry once its ResourceProducer is no longer strongly reachable,
      // in addition to the explicit expiry pruning.
      styleCache = new WeakHashMap<ResourceProducer, BaseCSSResolvingContext<ONode>> ();
      m_StyleSheetCache.put(key, styleCache);
    }
    else
    {
      releaseExpiredResources(styleCache);
    }

    return styleCache;
  }

  @SuppressWarnings({"unchecked", "RawTypeCanBeGeneric"})
  protected void releaseExpiredResources()
  {
    for (String key : m_StyleSheetCache.keySet())
    {
      Map<ResourceProducer, BaseCSSResolvingContext<ONode>> styleCache = m_StyleSheetCache.get(key);
      if (styleCache != null)
      {
        releaseExpiredResources(styleCache);
      }
    }
  }

  protected static void releaseExpiredResources(Map<ResourceProducer, BaseCSSResolvingContext<ONode>> styleCache)
  {
    // Expired producers are collected first and removed afterwards, because removing while
    // iterating the key set would throw ConcurrentModificationException.
    LinkedList<ResourceProducer> expired = new LinkedList<ResourceProducer>();
    for (ResourceProducer rp : styleCache.keySet())
    {
      if (rp.isExpired())
        expired.add(rp);
    }

    for (ResourceProducer rp : expired)
    {
      styleCache.remove(rp);
    }
  }
}
