package oracle.jdevimpl.webapp.editor.subnodes;

import oracle.jdevimpl.webapp.editor.LayoutXmlView;

import org.w3c.dom.traversal.NodeFilter;

/**
 * Abstract class for filters used in Layout view to ignore nodes.
 * Contains a reference to the current layout view as well.
 *
 */
abstract class LayoutViewNodeFilter
  implements NodeFilter {
  public void setView(LayoutXmlView view) {
    this.view = view;
  }

  public LayoutXmlView getView() {
    return view;
  }

  private LayoutXmlView view;
}
