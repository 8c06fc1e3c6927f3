package oracle.jdevimpl.webapp.model.css.html;

import oracle.jdevimpl.webapp.model.css.ContentSelector;

/**
 * Generic analyzer of StyleSheet structure supporting processing of Selectors (from rules etc.), behaving for the <code>NodeType</code> element as identity comparator.
 */
abstract class StyleSheetAnalyzer2<NodeType> {
  /**
   * Records what one selector implies for style reuse; later lookups see only what was recorded.
   */
  public abstract void process(ContentSelector selector);

  /**
   * Passes this analyzer as the one that decides whether styles can be reused.
   */
  public NodeType findPreviousNodeWithSameStyle(NodeType node) {
    return findPreviousNodeWithSameStyle(node, this);
  }

  /**
   * Finds a previous node whose style cannot be distinguished from the given node.
   * Prior to the use, the style sheet should be collected by method process() for all the style rules that need to be supported.
   */
  public abstract NodeType findPreviousNodeWithSameStyle(NodeType node, StyleSheetAnalyzer2<NodeType> analyzer);

  /**
   * Gives information whether styles can be reused for elements with the given element id.
   */
  protected abstract boolean canStylesBeReused(Object elementId);
}
