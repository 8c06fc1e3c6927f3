/*
 * Matches a node against an ID condition by asking the cascading context for the node's ID and
 * comparing it, ignoring case, with the value given to the constructor. The two match methods
 * serve the internal ONode model and the standard DOM Node.
 */
package oracle.jdevimpl.webapp.model.css.sacimpl;

import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CascadingContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class SacIdCondition extends AbstractSacAttributeCondition {

  SacIdCondition(String value) {
    super(SAC_ID_CONDITION, null, null, true, value);
  }

  @Override
  protected boolean match(ONode node, CascadingContext<ONode> context) {
    String attrValue = null;
    // content types: 1 = element, 0 = document
    if (node.getOContentType() == 1 || node.getOContentType() == 0)
      attrValue = context.getID((OElement) node);

    // A node that is not an element or document, or one with no ID, never matches, so a value of
    // "a" never matches a missing ID.
    if (attrValue == null) {
      return false;
    }

    return getValue().equalsIgnoreCase(attrValue);
  }

  @Override
  protected boolean matchNode(Node node,
                              CascadingContext<Node> context) {
    String attrValue = null;
    if (node.getNodeType() == Node.ELEMENT_NODE)
      attrValue = context.getID((Element)node);

    if (attrValue == null) {
      return false;
    }

    return getValue().equalsIgnoreCase(attrValue);
  }

  @Override
  public int getConditionSpecificity() {
    return 100;
  }


  @Override
  public String toString() {
    return "#" + getValue();
  }

}
