package oracle.jdevimpl.webapp.model.css.html;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;
import oracle.jdevimpl.webapp.model.css.ContentSelector;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSMediaRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;

import org.w3c.css.sac.Selector;

class CSSValuesAssignerUtils
{

   /**
    * Processes the OCSSStyleSheetInfo.styleSheet rules.
    * the processing covers the handling of Import and Media 
    * rules also.
    * OCSSStyleSheetInfo.originWeight is set as the weight of every
    * processed rule.
    * @param styleSheetInfo the sheet to be processed
    * @param processor the processor to hold the processed rules
    * @param analyzer tha analyzer
    * @param cssVersion css version
    * @param media media type
    */
   static void processStyleSheet(OCSSStyleSheetInfo styleSheetInfo, StyleRulesProcessor2 processor,
                                 StyleSheetAnalyzer2 analyzer,  CSSMetadata cssVersion, String media){
      processStyleSheet(styleSheetInfo.styleSheet, styleSheetInfo.originWeight, processor, analyzer, cssVersion, media);
   }

   /**
    * Processes the stylesheet rules.
    * The processing covers the handling of Import and Media 
    * rules also.
    * originWeight is set as the weight of every processed rule.
    */
   static void processStyleSheet(OCSSStyleSheet styleSheet, int originWeight, StyleRulesProcessor2 processor,                                
                                 StyleSheetAnalyzer2 analyzer, CSSMetadata cssVersion, String media){
      Iterable<OCSSRule> rules = styleSheet.getRules();
      for (OCSSRule rule : rules){
        processRule(rule, originWeight, processor, analyzer, cssVersion, media);
      }
   }

   /**
    * Sets the origin weight on the rule before dispatching, so nested media and import rules
    * inherit their parent sheet's weight.
    */
   static void processRule(OCSSRule rule, int originWeight, StyleRulesProcessor2 processor,
                           StyleSheetAnalyzer2 analyzer, CSSMetadata cssVersion,
                           String media){
      rule.setWeight(originWeight);
      // Type 1 is a style rule, 3 an import rule and 4 a media rule; any other type only gets its
      // weight set and is otherwise skipped.
      switch (rule.getType()){
          // style rule
          case 1:{
              OCSSStyleRule styleRule = (OCSSStyleRule)rule;
              for (Selector s : styleRule.getSelectors())
              {
                 // Every selector is cast to ContentSelector, so a selector of another type throws
                 // ClassCastException here.
                 analyzer.process((ContentSelector) s);
              }
              processor.addStyleRule(styleRule);
              break;
          }
          // import rule
          case 3:{
             OCSSImportRule importRule = (OCSSImportRule)rule;
             // An import is followed only when it applies to the media and its sheet has been
             // resolved; a null sheet is skipped quietly.
             if (importRule.worksWith(media) && importRule.getOStyleSheet() != null){
                // Recursing with the same weight means imported rules carry the importing sheet's
                // origin weight, not one of their own.
                processStyleSheet(importRule.getOStyleSheet(), originWeight, processor, analyzer, cssVersion, media);
             }
          } break;
          // media rule
          case 4:{
             OCSSMediaRule mediaRule = (OCSSMediaRule)(Object)rule;
             if (mediaRule.worksWith(media)){
                Iterable<OCSSRule> mediaRules = mediaRule.getRules();
                for (OCSSRule mediaRuleItem : mediaRules){
                   // Media rules may nest, so each child goes back through processRule rather than
                   // straight to the processor.
                   processRule(mediaRuleItem, originWeight, processor, analyzer, cssVersion, media);
                }
             }
          } break;
       }   
   }
}
