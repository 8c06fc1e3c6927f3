/*
 * A table footer row group; when rows must be moved into wrappers, the wrappers it builds are also
 * footer groups without a content node.
 */
package oracle.jdevimpl.webapp.view.box;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class TableFooterGroupBox extends TableRowsGroupBox {
  public TableFooterGroupBox(BoxAttributes attributes, ONode content) {
    super(attributes, content);
  }

  public Type getType() {
    return BoxConstants.BOX_TABLE_FOOTER_GROUP;
  }

  /**
   * Handing over the given attributes in a BlockBoxAttributes keeps wrappers block-level.
   */
  protected TableGroupBox createAnnonymousGroupBox(BoxAttributes boxAttributes) {
    return new TableFooterGroupBox(BlockBoxAttributes.copy(boxAttributes), null);
  }
}
