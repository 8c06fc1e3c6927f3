package oracle.jdevimpl.webapp.view.box;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * A table column group box.
 */
public class TableColGroupBox extends Box {

  /**
   * @param attributes
   * @param content
   */
  public TableColGroupBox(BoxAttributes attributes, ONode content) {
    super(attributes, content);
    _mSpan = _getSpan(content, "span");
  }

  @Override
  public Type getType() {
    return BOX_TABLE_COLUMN_GROUP;
  }

  /**
   * TableColGroupBox can contain column boxes only.
   * thus we update the span of the group every time a 
   * new column is added.
   * @param childBox
   * @return the reference to the added box,or null if incompatible
   */
  @Override
  public Box appendBox(Box childBox) {
    // Only column boxes are accepted; any other box is rejected with null and left unattached.
    if (childBox.getType() != BOX_TABLE_COLUMN) {
      return null;
    }
    
    // The group's own span attribute counts only until the first column is added; after that the
    // span is the sum of its columns' spans.
    if (firstChild() == null) {
      _mSpan = 0;
    }

    TableColBox colBox = (TableColBox)childBox;
    _mSpan += colBox.getSpan();

    return super.appendBox(childBox);
  }
  
  /**
   * A missing attribute, non-numeric text or a value of zero or below all give a span of 1.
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
    if (intVal <= 0) {
      intVal = 1;
    }
    return intVal;
  }
  
  private int _mSpan;
}
