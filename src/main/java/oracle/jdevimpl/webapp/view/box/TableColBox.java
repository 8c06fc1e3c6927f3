/*
 * A table column box that reads its column span from the content's "span" attribute once, at
 * construction, and keeps it for getSpan.
 */
package oracle.jdevimpl.webapp.view.box;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * A table column box.
 */
public class TableColBox extends Box {

  /**
   * @param attributes
   * @param content
   */
  public TableColBox(BoxAttributes attributes, ONode content) {
    super(attributes, content);
    _mSpan = TableColBox._getSpan(content, "span");
  }

  @Override
  public Type getType() {
    return BOX_TABLE_COLUMN;
  }

  /**
   * @return column span of this box
   */
  int getSpan() {
    return _mSpan;
  }

  /**
   * A null content or absent attribute leaves 0, and unparsable text yields 1 through the catch.
   */
  private static int _getSpan(ONode content, String attribute) {
    int intVal = 0;
    if (content != null) {
      String val =
          content.getAttributeValue(attribute);
      
      try {
        if (val != null) {
          intVal = Integer.parseInt(val);
        }
      } catch (java.lang.NumberFormatException e) {
        intVal = 1; // defaults to 1
      }
    }
    // Zero or negative values such as "0" or "-2" also become 1, so the span is always at least 1.
    if (intVal <= 0) {
      intVal = 1;
    }
    return intVal;
  }
  
  int _mSpan;
}
