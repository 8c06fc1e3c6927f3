/*
 * A Swing action that selects a weakly held node in the layout view and shows its content. Once
 * the view context has been collected, firing it does nothing.
 */
package oracle.jdevimpl.webapp.editor.subnodes;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;

import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

class SubNodeAction
  extends AbstractAction {
  public SubNodeAction(String name,
                       WeakReference<LayoutXmlViewContext> xmlContext,
                       WeakReference<Node> subNode) {
    super(name);

    _xmlContext = xmlContext;
    _subNode = subNode;
  }


  public void actionPerformed(ActionEvent ae) {
    LayoutXmlViewContext xmlContext = _xmlContext.get();
    if (xmlContext == null) {
      return;
    }
    LayoutXmlView layoutView = xmlContext.getXmlView();
    if (layoutView == null) {
      return;
    }

    // If the node has been collected, selection is skipped, but showContent is still called with
    // null.
    Node node = (_subNode != null ? _subNode.get() : null);
    if (node != null) {
      XmlDomUtils.setSelection(layoutView, node);
    }

    SubNodeUtils.showContent(node, layoutView);
  }

  private WeakReference<LayoutXmlViewContext> _xmlContext;
  private WeakReference<Node> _subNode;
}
