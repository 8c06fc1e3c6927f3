/*
 * Enumerates the attributes a box keeps, each paired with the CSS property name it is read from
 * when one is given. Constants declared without an argument, such as overflowVisible,
 * backgroundImageObject, zLevel, font and clear, get a null name through the no-argument
 * constructor. getPropertyName is package-visible, so only code in this package reads the mapping.
 */
package oracle.jdevimpl.webapp.view.box;

public enum BoxAttributeNames {
  elementState("element-state"),
  width("width"),
  height("height"),
  overflow("overflow"),
  overflowVisible,
  color("color"),
  backgroundColor("background-color"),
  backgroundImage("background-image"),
  backgroundImageObject,
  backgroundRepeat("background-repeat"),
  backgroundPositionX,
  backgroundPositionY,
  borderTopColor("border-top-color"),
  borderRightColor("border-right-color"),
  borderBottomColor("border-bottom-color"),
  borderLeftColor("border-left-color"),
  borderTopStyle("border-top-style"),
  borderRightStyle("border-right-style"),
  borderBottomStyle("border-bottom-style"),
  borderLeftStyle("border-left-style"),
  borderTopWidth("border-top-width"),
  borderRightWidth("border-right-width"),
  borderBottomWidth("border-bottom-width"),
  borderLeftWidth("border-left-width"),
  borderVerticalSpacing,
  borderHorizontalSpacing,
  position("position"),
  top("top"),
  bottom("bottom"),
  left("left"),
  right("right"),
  zIndex("z-index"),
  zLevel,
  font,
  lineHeight("line-height"),
  listStylePosition("list-style-position"),
  listStyleType("list-style-type"),
  visibility("visibility"),
  markerOffset("marker-offset"),
  maxHeight("max-height"),
  maxWidth("max-width"),
  minHeight("min-height"),
  minWidth("min-width"),
  outlineColor("outline-color"),
  outlineInverted,
  outlineStyle("outline-style"),
  outlineWidth("outline-width"),
  marginBottom("margin-bottom"),
  marginLeft("margin-left"),
  marginRight("margin-right"),
  marginTop("margin-top"),
  paddingBottom("padding-bottom"),
  paddingLeft("padding-left"),
  paddingRight("padding-right"),
  paddingTop("padding-top"),
  textAlign("text-align"),
  textAlignString,
  verticalAlign("vertical-align"),
  verticalAlignLength,
  whiteSpace("white-space"),
  /**
   * Named floating because float is a Java keyword; the mapped property name is still float.
   */
  floating("float"),
  clear,
  textDecoration("text-decoration"),
  tableLayout("table-layout");

  private String propertyName;
  
  private BoxAttributeNames(String name) {
    propertyName = name;
  }
  
  /**
   * Delegates with null, so getPropertyName returns null for every constant declared without a
   * name argument.
   */
  private BoxAttributeNames() {
    this(null);
  }
  
  String getPropertyName() {
    return propertyName;
  }
  
}
