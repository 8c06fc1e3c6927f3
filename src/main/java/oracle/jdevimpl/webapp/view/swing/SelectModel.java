/*
 * Adapts a select element node to the list and combo box model interfaces, reading the node on
 * every call instead of copying its options. Each item is an option's label or text; selection set
 * from the view is dropped, and no change events are fired here.
 */
package oracle.jdevimpl.webapp.view.swing;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

class SelectModel extends AbstractListModel implements ComboBoxModel {

  private ONode _mSelectElement;

  SelectModel(
    ONode selectElement) {
    this._mSelectElement = selectElement;
  }

  /**
   * The selected option's label wins; otherwise the first item, or null for an empty select.
   */
  public Object getSelectedItem() {
    ONode node = SwingFormControlSupport.getSelectSelectedElement(_mSelectElement);

    if (node != null) {
      return SwingFormControlSupport.getOptionLabelOrText(node);
    }

    // With no option selected, a menu shows its first option.
    return (getSize() > 0) ? getElementAt(0) : null;
  }

  /**
   * The selection is only ever read from the node, so choices made through the view leave no
   * trace.
   */
  public void setSelectedItem(Object o) {
  }

  public int getSize() {
    return SwingFormControlSupport.getSelectLength(this._mSelectElement);
  }

  /**
   * A missing option at that index yields null instead of throwing.
   */
  public Object getElementAt(int index) {
    String val = null;
    ONode ele = SwingFormControlSupport.getSelectElementAt(this._mSelectElement, index);

    if (ele != null) {
      val = SwingFormControlSupport.getOptionLabelOrText(ele);
    }

    return val;
  }
}
