package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.ContentCondition;

import org.w3c.css.sac.LangCondition;
import org.w3c.dom.Node;

/**
 * The ":lang(x)" pseudo-class, tested on a node's own "lang" attribute only.
 */
class SacLangCondition extends ContentCondition implements LangCondition {
  private static final String LANG_ATTR = "lang";

  private String lang;

  SacLangCondition(String lang) {
    this.lang = lang;
  }

  @Override
  public final String getLang() {
    return lang;
  }

  @Override
  public final short getConditionType() {
    return SAC_LANG_CONDITION;
  }

  @Override
  public final boolean match(ONode content,
                             CSSValues currentlyMatchedValues,
                             CascadingContext<ONode> context) {
    // Attribute nodes carry no lang of their own and never match.
    if (ModelQueryUtils.isAttributeNode(content)) {
      return false;
    }
    
    ONode node = content;
    // The last argument is false; this condition does not rely on it to inherit a lang from
    // ancestors.
    String attrValue = context.getAttributeValue(node, LANG_ATTR, false);

    // The prefix check is case-sensitive: for lang "fr", "fr" and "fr-CA" match, "french" and "FR"
    // do not.
    if (attrValue != null && attrValue.startsWith(lang)) {
      // If the attribute value starts with lang, it matches only when lang is
      // the whole value or is followed by a dash, so that for lang "fr" the
      // language codes "fr-CA" (Canadian French) and "fr-fr" (France French) match.
      if (attrValue.length() > lang.length() && attrValue.charAt(lang.length()) != '-')
        return false;
      else
        return true;
    }
    return false;
  }

  @Override
  public final boolean match(Node node,
                             CSSValues currentlyMatchedValues,
                             CascadingContext<Node> context) {
    if (node.getNodeType() == Node.ATTRIBUTE_NODE)
      return false;

    String attrValue = context.getAttributeValue(node, LANG_ATTR, false);

    if (attrValue != null && attrValue.startsWith(lang)) {
      // If the attribute value starts with lang, it matches only when lang is
      // the whole value or is followed by a dash, so that for lang "fr" the
      // language codes "fr-CA" (Canadian French) and "fr-fr" (France French) match.
      if (attrValue.length() > lang.length() && attrValue.charAt(lang.length()) != '-')
        return false;
      else
        return true;
    }
    return false;
  }

  @Override
  public final int getConditionSpecificity() {
    // Counts like a pseudo-class in specificity.
    return 10;
  }

  @Override
  public final int getDynamicPseudoClasses() {
    return 0;
  }

  @Override
  protected int getHashCode() {
    return lang.hashCode();
  }

  @Override
  protected final boolean equalsImpl(ContentCondition condition) {
    LangCondition otherCond = (LangCondition)condition;
    return (getLang().equals(otherCond.getLang()));
  }

  @Override
  public String toString() {
    return ":lang(" + getLang() + ")";
  }

}
