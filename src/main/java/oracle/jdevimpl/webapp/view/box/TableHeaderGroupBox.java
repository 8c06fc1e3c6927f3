/*
 * A table header row group; when rows must be moved into wrappers, the wrappers it builds are also
 * header groups without a content node.
 */
package oracle.jdevimpl.webapp.view.box;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class TableHeaderGroupBox extends TableRowsGroupBox {
  public TableHeaderGroupBox(BoxAttributes attributes, ONode content) {
    super(attributes, content);
  }

  public Type getType() {
    return BoxConstants.BOX_TABLE_HEADER_GROUP;
  }

  protected TableGroupBox createAnnonymousGroupBox(BoxAttributes boxAttributes) {
    return new TableHeaderGroupBox(BlockBoxAttributes.copy(boxAttributes), null);
  }
}
