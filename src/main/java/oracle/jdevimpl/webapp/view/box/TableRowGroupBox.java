/*
 * A table body row group; when rows must be moved into wrappers, the wrappers it builds are also
 * body row groups without a content node.
 */
package oracle.jdevimpl.webapp.view.box;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class TableRowGroupBox extends TableRowsGroupBox {
  public TableRowGroupBox(BoxAttributes attributes, ONode content) {
    super(attributes, content);
  }

  public Type getType() {
    return BoxConstants.BOX_TABLE_ROW_GROUP;
  }

  protected TableGroupBox createAnnonymousGroupBox(BoxAttributes boxAttributes) {
    return new TableRowGroupBox(BlockBoxAttributes.copy(boxAttributes), null);
  }
}
