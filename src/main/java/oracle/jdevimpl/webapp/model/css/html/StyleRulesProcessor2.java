/*
 * Abstract contract for a style-rule processor over a node type: rules are added, matching starts
 * for a node, then rules are pulled one by one.
 */
package oracle.jdevimpl.webapp.model.css.html;

import oracle.jdevimpl.webapp.model.css.CascadingContext;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleRule;

/**
 * Processor of style rules associated with HTML element.
 */
abstract class StyleRulesProcessor2<NodeType> {
  public abstract void addStyleRule(OCSSStyleRule rule);

  public abstract int getSize();

  public abstract void startMatching(NodeType node, CascadingContext<NodeType> context);

  /**
   * Relies on peek returning null once no rule is left.
   */
  public boolean hasMoreRules() {
    return peek() != null;
  }

  public abstract StyleRulesProcessor.SelectRule getNextRule();

  public abstract StyleRulesProcessor.SelectRule peek();

  static final StyleRulesProcessor.StyleRuleList createList() {
    return StyleRulesProcessor.createList();
  }
}
