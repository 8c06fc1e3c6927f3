/*
 * Decides whether a node may reuse the computed style of an earlier node. process records the
 * element ids of selectors that go beyond a bare element name, and canLayerStylesBeReused refuses
 * those ids. The search walks back over preceding nodes and stops at the first element. It accepts
 * a node with the same content type, name, namespace and attributes, provided the analyzer allows
 * reuse for that name.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.ContentSelector;

import org.w3c.css.sac.DescendantSelector;
import org.w3c.css.sac.Selector;

/**
 * StyleSheetAnalyzer2 implementation behaving as identity comparator for the <code>ONode</code> to reuse styles directly (no cascading).
 */
class StyleSheetAnalyzer extends LayeredStyleSheetAnalyzer2<ONode> {
  /**
   * Element ids, gathered by process, whose selectors can depend on more than the element name.
   */
  private Collection elementsWithComplexSelectors = new HashSet();

  StyleSheetAnalyzer() {
    this(null);
  }

  StyleSheetAnalyzer(StyleSheetAnalyzer2<ONode> base) {
    super(base);
  }

  /**
   * Does nothing, so recorded element ids survive a reset.
   */
  public void reset() {
  }

  /**
   * Selectors without an element id are ignored. A bare element selector, or a descendant selector
   * whose subject is a bare element, counts as simple; any other selector records its id.
   */
  @Override
  public void process(ContentSelector selector) {
    Object elID = selector.getElementId();
    if (elID != null) {
      if (selector.getSelectorType() == Selector.SAC_ELEMENT_NODE_SELECTOR) {
        return; // simple selector with element name only
      } else {
        if (selector.getSelectorType() == Selector.SAC_DESCENDANT_SELECTOR) {
          if (((DescendantSelector)selector).getSimpleSelector().getSelectorType() == Selector.SAC_ELEMENT_NODE_SELECTOR) {
            return; // simple dependency with element name only in descendant part
          }
        }
      }
      elementsWithComplexSelectors.add(elID);
    }
  }

  @Override
  public ONode findPreviousNodeWithSameStyle(ONode node, StyleSheetAnalyzer2<ONode> analyzer) {
    // The node is both the start of the walk and the target of the comparison.
    return findPreviousNodeWithSameStyle(node, node, analyzer);
  }

  @Override
  protected boolean canLayerStylesBeReused(Object elID) {
    if (elementsWithComplexSelectors.contains(elID)) {
      return false;
    }
    return true;
  }

  /**
   * Walks back from refNode and gives null on reaching the first element, which is never returned
   * even if it would match.
   */
  private static ONode findPreviousNodeWithSameStyle(ONode refNode, ONode node, StyleSheetAnalyzer2<ONode> analyzer) {
    // Each candidate rescans every node before it, so the walk takes time quadratic in the number
    // of preceding nodes.
    for (ONode prev = refNode.previous(); prev != null; prev = prev.previous()) {
      if (!_followsAnElement(prev)) {
        return null; // the first element (:first-child) is never used for style reuse
      }
      if (equal(prev, node, analyzer)) {
        return prev;
      }
    }
    return null;
  }

  /**
   * True when any earlier node has content type 1.
   */
  private static boolean _followsAnElement(ONode node) {
    for (ONode prev = node.previous(); prev != null; prev = prev.previous())
      if (prev.getOContentType() == 1)
        return true;
    return false;
  }

  /**
   * Cheap checks come first: content type, name, namespace, reuse permission, then attribute
   * count. Attributes are compared only for content type 1. With equal counts and unique names,
   * finding every attribute of the first in the second with an equal value means both carry the
   * same attributes.
   */
  private static boolean equal(ONode first, ONode second, StyleSheetAnalyzer2<ONode> analyzer) {
    if (first.getOContentType() != second.getOContentType()) {
      return false;
    } else {
      if (!first.getName().equals(second.getName())) {
        return false;
      } else {
        if (first.getContentInfo().getNamespaceId() != second.getContentInfo().getNamespaceId()) {
          return false;
        } else {
          Object elID = first.getName().toLowerCase();
          if (!analyzer.canStylesBeReused(elID)) {
            return false;
          } else {
            if (first.getAttributeCount() != second.getAttributeCount()) {
              return false;
            } else {
              if (first.getOContentType() == 1) {
                Iterator firstAttrs = first.getElementAttributes();
                while (true) {
                  if (!firstAttrs.hasNext()) {
                    break;
                  } else {
                    OAttribute firstAttr = (OAttribute)firstAttrs.next();
                    OAttribute secondAttr = second.getAttribute(firstAttr.getName());
                    if (secondAttr == null) {
                      return false;
                    }
                    if (ModelUtil.areDifferent(firstAttr.getValue(), secondAttr.getValue())) {
                      return false;
                    }
                  }
                }
              }

              return true;
            }
          }
        }
      }
    }
  }
}
