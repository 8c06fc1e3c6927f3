/*
 * Builds a resolving context from an ordered list of stylesheet infos. The constructors only store
 * that list with the media and CSS metadata, and initInternal reads them later to feed each
 * sheet's rules, in list order, into the processor and analyzer held by the base context. It may
 * also insert the HTML attribute proxy rule at one point in that sequence.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.List;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;

class CSSResolvingContext<NodeType> extends BaseCSSResolvingContext<NodeType>
{

   private final List<OCSSStyleSheetInfo> m_StyleSheetInfos;
   private final CSSMetadata m_CssVersion;
   private final String m_Media;
   private BaseCSSResolvingContext<NodeType> cntxt;

   /**
    * baseContext may be null, as the second constructor passes it; it goes to the superclass
    * together with the processor, analyzer and proxy flag.
    */
   CSSResolvingContext(BaseCSSResolvingContext<NodeType> baseContext, List<OCSSStyleSheetInfo> styleSheets,
                       StyleRulesProcessor2<NodeType> processor,  StyleSheetAnalyzer2<NodeType> analyzer, 
                       boolean addHtmlAttrProxy,
                       String media, CSSMetadata cssVersion)
   {
      super(baseContext, processor, analyzer, addHtmlAttrProxy);
      m_StyleSheetInfos = styleSheets;
      m_Media = media;
      m_CssVersion = cssVersion;
   }

   CSSResolvingContext(List<OCSSStyleSheetInfo> styleSheets,
                       StyleRulesProcessor2<NodeType> processor,  StyleSheetAnalyzer2<NodeType> analyzer,
                       boolean addHtmlAttrProxy,
                       String media, CSSMetadata cssVersion)
   {
      this(null, styleSheets, processor, analyzer, addHtmlAttrProxy, media, cssVersion);
   }

   @Override
   protected boolean initInternal(boolean addHtmAttrProxy)
   {
      boolean htmlAttrProxyAdded = false;
      // If no sheet in the list has origin weight 20000, the proxy is not added even when
      // requested, and the method returns false.
      for (OCSSStyleSheetInfo styleSheetInfo : m_StyleSheetInfos)
      {
         // the html attribute proxy goes in once, ahead of the first sheet with origin weight 20000
         if(!htmlAttrProxyAdded && addHtmAttrProxy && styleSheetInfo.originWeight==20000){
            htmlAttrProxyAdded = true;   
            getProcessor().addStyleRule(getHtmlAttrProxy());
         }
         // Each sheet uses the same media and CSS metadata, so nested import and media rules are
         // filtered by that one media value.
         CSSValuesAssignerUtils.processStyleSheet(styleSheetInfo, getProcessor(), getAnalyzer(), m_CssVersion, m_Media);
      }
      return htmlAttrProxyAdded;
   }

   /**
    * Only this field changes; the state given to the superclass by the constructor stays as it
    * was.
    */
   void setResuableContext(BaseCSSResolvingContext<NodeType> cntxt)
   {
      this.cntxt = cntxt;
   }

}
