/*
 * Builds a separate style sheet of design-time rules that make normally hidden HTML constructs
 * visible in the editor: scripts, comments, named anchors, hidden inputs and line breaks.
 * insertInvisibleStyle checks the options, creates the scratch sheet and its selector and
 * condition factories, then calls the add*Rule helpers once for each enabled construct. Each
 * helper builds one declaration (display or content) and a selector that pairs an element name
 * with the "proxy" pseudo-class condition, and appends that rule to the scratch sheet. Finally the
 * scratch sheet is imported into the base sheet for screen media, provided it holds at least one
 * rule.
 */
package oracle.jdevimpl.webapp.editor;

import oracle.jdevimpl.webapp.common.InvisibleElementsOptions;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.css.ActiveProperties;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.ContentSelector;
import oracle.jdevimpl.webapp.model.css.dom.DefaultOCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSImportRuleImpl;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValueList;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;
import oracle.jdevimpl.webapp.model.css.sacext.ExtendedConditionFactory;
import oracle.jdevimpl.webapp.model.css.sacimpl.SacConditionFactory;
import oracle.jdevimpl.webapp.model.css.sacimpl.SacSelectorFactory;
import oracle.jdevimpl.webapp.model.producer.ResourceFileResourceProducer;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.SelectorFactory;
import org.w3c.css.sac.SimpleSelector;
import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * Every member is static; the class holds no state, and each call builds its own scratch sheet.
 */
public class InvisibleElementsUtil {


  /**
   * Adds a style sheet for design time display of invisible elements to the base style sheet,
   * if the showInvisibleElements option is set.
   * @param targetCSSLevel
   * @param options
   * @param baseStyleSheet
   */
  public static synchronized void insertInvisibleStyle(String targetCSSLevel, InvisibleElementsOptions options, OCSSStyleSheet baseStyleSheet)
  {
    // Without a base sheet there is nothing to import into, so the method returns before building
    // anything.
    if(baseStyleSheet == null)
      return;
    if(options == null)
    {
      return;
    }
    // This is the master switch; the per-construct flags below are read only when it is on.
    if(!options.getShowInvisibleHtmlElements())
    {
      return;
    }
    // A new scratch sheet is created on every call and is reached only through the import rule
    // added at the end.
    OCSSStyleSheet invisibleStyleSheet = OCSSStyleSheet.createScratchStyleSheet(
      "Invisible elements style",
      targetCSSLevel);
    // Every element and pseudo-element selector built by the helpers takes this namespace, which
    // is the same string used for the proxy pseudo-class condition.
    invisibleStyleSheet.setTargetNamespace("http://www.oracle.com/ns/jdev/unknown");
    // Both factories are taken from the sheet's target CSS version and passed to every helper, so
    // all selectors and conditions are built for that version.
    SelectorFactory sacSelectorFactory = SacSelectorFactory.getFactory(invisibleStyleSheet.getTargetCSSVersion());
    ExtendedConditionFactory sacConditionFactory = SacConditionFactory.getFactory(invisibleStyleSheet.getTargetCSSVersion());
    // Scripts get three rules: the proxy element is shown inline, an icon is placed before it, and
    // its direct children are hidden, so the icon shows but the script text does not.
    if(options.getShowScripts())
    {
      addDisplayRule(KeywordConstants.V_INLINE, HtmlMetadataKeys.SCRIPT_EL_NAME, invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);
      addImageBeforeRule("/oracle/jdeveloper/palette/images/script.png", HtmlMetadataKeys.SCRIPT_EL_NAME, invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);
      addHideContentRule(HtmlMetadataKeys.SCRIPT_EL_NAME, invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);
    }
    if(options.getShowComments())
    {
      // The element names differ between the two kinds of rule: "#comment" and "jspComment" are
      // made inline, while icons go on "#comment" and "outputComment".
      addDisplayRule(KeywordConstants.V_INLINE, "#comment", invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);
      addDisplayRule(KeywordConstants.V_INLINE, "jspComment", invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);
      addImageBeforeRule("/oracle/jdevimpl/icons/images/j2ee/comment.gif", "#comment", invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);
      addImageBeforeRule("/oracle/jdevimpl/icons/images/j2ee/comment.gif", "outputComment", invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);
    }
    if(options.getShowAnchors())
    {
      // The condition matches elements that carry a name attribute, whatever its value; for the
      // display rule it is ANDed with a structural condition.
      Condition nameAttrCond = sacConditionFactory.createAttributeCondition("name", null, false, null);
      nameAttrCond = sacConditionFactory.createAndCondition(nameAttrCond, sacConditionFactory.createStructuralCondition((short) 2, 0, 0, true, false));
      addDisplayRule(KeywordConstants.V_INLINE, HtmlMetadataKeys.A_EL_NAME, nameAttrCond, invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);

      // A fresh condition is needed here because nameAttrCond was replaced by the combined
      // condition above, so the icon rule tests only the name attribute.
      nameAttrCond = sacConditionFactory.createAttributeCondition("name", null, false, null);
      addImageBeforeRule("/oracle/jdeveloper/palette/images/link.png", HtmlMetadataKeys.A_EL_NAME, nameAttrCond, invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);
    }
    if(options.getShowHiddenControls())
    {
      // The condition matches input elements whose type attribute is exactly "hidden".
      AttributeCondition hiddenTypeAttrCond = sacConditionFactory.createAttributeCondition("type", null, true, "hidden");
      addDisplayRule(KeywordConstants.V_INLINE, HtmlMetadataKeys.INPUT_EL_NAME, hiddenTypeAttrCond, invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);

      hiddenTypeAttrCond = sacConditionFactory.createAttributeCondition("type", null, true, "hidden");
      addImageBeforeRule("/oracle/jdeveloper/palette/images/hidden.png", HtmlMetadataKeys.INPUT_EL_NAME, hiddenTypeAttrCond, invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);
    }
    if(options.getShowLineBreaks())
    {
      // Line breaks get no display rule, only content: the break icon followed by a string holding
      // a newline.
      OCSSValueList contentValue = new OCSSValueList();
      contentValue.add(createURIValue("/oracle/jdeveloper/palette/images/break.png"));
      // the image is followed by a line break
      contentValue.add(new OCSSPrimitiveValue("\n", CSSPrimitiveValue.CSS_STRING));
      addContentBeforeRule(contentValue, HtmlMetadataKeys.BR_EL_NAME, invisibleStyleSheet, sacSelectorFactory, sacConditionFactory);
    }
    // If every per-construct flag is off, the scratch sheet stays empty and the base sheet is left
    // unchanged.
    if(invisibleStyleSheet.getRules().iterator().hasNext())
    {
      OCSSImportRule importRule = new OCSSImportRuleImpl(baseStyleSheet, invisibleStyleSheet);
      // The imported rules apply only to screen media.
      importRule.setMedia("screen");
      baseStyleSheet.addRule(importRule);
    }
  }

  private static void addDisplayRule(KeywordValue displayTypeValue, String tagName, OCSSStyleSheet styleSheet, SelectorFactory sacSelectorFactory, ExtendedConditionFactory sacConditionFactory)
  {
    // Passing a null condition means the selector tests only the element name and the proxy
    // pseudo-class.
    addDisplayRule(displayTypeValue, tagName, null, styleSheet, sacSelectorFactory, sacConditionFactory);
  }


  /**
   * The resulting selector is tagName:proxy, ANDed with the optional condition; for example,
   * A_EL_NAME with the name-attribute condition matches only proxy anchors that carry a name
   * attribute.
   */
  private static void addDisplayRule(KeywordValue displayTypeValue, String tagName, Condition condition, OCSSStyleSheet styleSheet, SelectorFactory sacSelectorFactory, ExtendedConditionFactory sacConditionFactory)
  {
    String targetCSSVersion = styleSheet.getTargetCSSVersion();
    // The DISPLAY_PROPERTY object comes from the metadata for the sheet's target CSS version, so
    // the declaration uses that version's property definition.
    ActiveProperties activeProperties = ActiveProperties.getActiveProperties(CSSOptions.findMetadata(targetCSSVersion));
    PropertyDecl propDecl = new PropertyDecl(
      activeProperties.DISPLAY_PROPERTY,
      displayTypeValue,
      true);
    DefaultOCSSStyleDeclaration declaration = new DefaultOCSSStyleDeclaration(targetCSSVersion);
    declaration.addDecl(propDecl);
    SimpleSelector elSelector = sacSelectorFactory.createElementSelector(
      styleSheet.getTargetNamespace(),
      tagName);
    Condition proxyContentCond = createProxyContentCondition(sacConditionFactory);
    if(condition != null)
    {
      // The proxy condition is always kept, so a caller's condition can only narrow the match
      // further.
      proxyContentCond = sacConditionFactory.createAndCondition(proxyContentCond, condition);
    }
    ConditionalSelector proxyElSelector = sacSelectorFactory.createConditionalSelector(
      elSelector, proxyContentCond);
    OCSSStyleRule styleRule = new OCSSStyleRule(
      styleSheet, (ContentSelector) proxyElSelector, declaration);
    styleSheet.addRule(styleRule);
  }

  /**
   * Adds display: none to every direct child of the proxy element, giving the selector
   * tagName:proxy > any node.
   */
  private static void addHideContentRule(String tagName, OCSSStyleSheet styleSheet, SelectorFactory sacSelectorFactory, ExtendedConditionFactory sacConditionFactory)
  {
    String targetCSSVersion = styleSheet.getTargetCSSVersion();
    ActiveProperties activeProperties = ActiveProperties.getActiveProperties(CSSOptions.findMetadata(targetCSSVersion));
    PropertyDecl propDecl = new PropertyDecl(
      activeProperties.DISPLAY_PROPERTY,
      KeywordConstants.V_NONE);
    DefaultOCSSStyleDeclaration declaration = new DefaultOCSSStyleDeclaration(targetCSSVersion);
    declaration.addDecl(propDecl);
    ElementSelector elSelector = sacSelectorFactory.createElementSelector(
      styleSheet.getTargetNamespace(),
      tagName);
    AttributeCondition proxyContentCond = createProxyContentCondition(sacConditionFactory);
    ConditionalSelector proxyElSelector =
      sacSelectorFactory.createConditionalSelector(elSelector, proxyContentCond);
    // The any-node selector also matches non-element children, so text content inside the element
    // is hidden as well.
    SimpleSelector allSelector = sacSelectorFactory.createAnyNodeSelector();
    DescendantSelector allChildrenSelector = sacSelectorFactory.createChildSelector(
      proxyElSelector, allSelector);
    OCSSStyleRule styleRule = new OCSSStyleRule(
      styleSheet, (ContentSelector) allChildrenSelector, declaration);
    styleSheet.addRule(styleRule);
  }

  private static void addImageBeforeRule(String imageURI, String tagName, OCSSStyleSheet styleSheet, SelectorFactory sacSelectorFactory, ExtendedConditionFactory sacConditionFactory)
  {
    addImageBeforeRule(imageURI, tagName, null, styleSheet, sacSelectorFactory, sacConditionFactory);
  }

  /**
   * The single image URI is wrapped in a value list, because the content property is given a list
   * of values.
   */
  private static void addImageBeforeRule(String imageURI, String tagName, Condition condition, OCSSStyleSheet styleSheet, SelectorFactory sacSelectorFactory, ExtendedConditionFactory sacConditionFactory)
  {
    OCSSValueList valueList = new OCSSValueList();
    valueList.add(createURIValue(imageURI));
    addContentBeforeRule(valueList, tagName, condition, styleSheet, sacSelectorFactory, sacConditionFactory);
  }

  private static void addContentBeforeRule(OCSSValue contentValue, String tagName, OCSSStyleSheet styleSheet, SelectorFactory sacSelectorFactory, ExtendedConditionFactory sacConditionFactory)
  {
    addContentBeforeRule(contentValue, tagName, null, styleSheet, sacSelectorFactory, sacConditionFactory);
  }

  /**
   * Sets the content property on the before pseudo-element of tagName:proxy, which is built as a
   * child selector of the proxy element selector and the pseudo-element selector.
   */
  private static void addContentBeforeRule(OCSSValue contentValue, String tagName, Condition condition, OCSSStyleSheet styleSheet, SelectorFactory sacSelectorFactory, ExtendedConditionFactory sacConditionFactory)
  {
    String targetCSSVersion = styleSheet.getTargetCSSVersion();
    // The version is read again from the sheet; it is the same value as targetCSSVersion.
    ActiveProperties activeProperties = ActiveProperties.getActiveProperties(
      CSSOptions.findMetadata(styleSheet.getTargetCSSVersion()));
    PropertyDecl propDecl = new PropertyDecl(
      activeProperties.CONTENT_PROPERTY,
      contentValue);
    DefaultOCSSStyleDeclaration declaration = new DefaultOCSSStyleDeclaration(targetCSSVersion);
    declaration.addDecl(propDecl);
    SimpleSelector elSelector = sacSelectorFactory.createElementSelector(
      styleSheet.getTargetNamespace(),
      tagName);
    Condition proxyContentCond = createProxyContentCondition(sacConditionFactory);
    if(condition != null)
    {
      proxyContentCond = sacConditionFactory.createAndCondition(proxyContentCond, condition);
    }
    ConditionalSelector proxyElSelector = sacSelectorFactory.createConditionalSelector(
      elSelector, proxyContentCond);
    // The pseudo-element named "before" is created in the sheet's target namespace, the same
    // namespace as the element selector.
    ElementSelector beforePseudoSelector =
      sacSelectorFactory.createPseudoElementSelector(
        styleSheet.getTargetNamespace(), "before");
    ContentSelector contentSelector = (ContentSelector) sacSelectorFactory.createChildSelector(
      proxyElSelector, beforePseudoSelector);
    OCSSStyleRule styleRule = new OCSSStyleRule(
      styleSheet, contentSelector, declaration);
    styleSheet.addRule(styleRule);
  }

  private static OCSSValue createURIValue(String resourceLocation)
  {
    // The path is stored as a CSS URI primitive, and the producer set on the next line is what
    // will resolve it.
    OCSSPrimitiveValue v = new OCSSPrimitiveValue(resourceLocation, CSSPrimitiveValue.CSS_URI);
    // The resource producer is built from the OCSSPrimitiveValue class, so the URI is resolved
    // through ResourceFileResourceProducer instead of relative to an edited document.
    v.setBaseResourceProducer(
      new ResourceFileResourceProducer(OCSSPrimitiveValue.class, ""));
    return v;
  }

  private static AttributeCondition createProxyContentCondition(ExtendedConditionFactory sacConditionFactory)
  {
    // Every rule built here includes this condition, so none of them matches an element that lacks
    // the proxy pseudo-class.
    return sacConditionFactory.createPseudoClassCondition(
      "http://www.oracle.com/ns/jdev/unknown", "proxy");
  }

}
