package oracle.jdevimpl.webapp.model.content.dom.html;

/**
 * The option element: a group of one, selected when it carries the selected attribute.
 */
public class OHTMLOptionElement extends OHTMLBaseOptionElement
{
  /**
   * A group of one, so only flat index 0 resolves, to the option itself.
   */
  public int getLength()
  {
    return 1;
  }

  public OHTMLOptionElement getOptionElementAt(int index)
  {
    return (index == 0) ? this : null;
  }

  public int getSelectedIndex()
  {
    return getSelected() ? 0 : -1;
  }

  /**
   * Whether the option carries the selected attribute (any value but "false").
   */
  public boolean getSelected()
  {
    if (getAttribute("selected") == null)
      return false;
    // A null value or any value but "false" (any case) counts as selected.
    String value = getAttributeValue("selected");
    return value == null || !value.equalsIgnoreCase("false");
  }
}
