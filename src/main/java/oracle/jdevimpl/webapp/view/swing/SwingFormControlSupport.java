/*
 * Static helpers that read HTML form-control attributes from an ONode and turn them into values
 * for the Swing controls, with defaults for missing or bad input. A boolean attribute (disabled,
 * checked, readonly, multiple, selected) counts as set when it has no value, or when its value
 * equals "true" or the attribute's own name, ignoring case. The select helpers lay the option and
 * optgroup children out as one flat index sequence: a plain option takes one slot, and an optgroup
 * takes as many slots as it has children. getSelectLength, getSelectElementAt and
 * getSelectSelectedIndex all share this numbering. Several select queries return null or 0 once
 * the node has lost its document or parent.
 */
package oracle.jdevimpl.webapp.view.swing;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;

public class SwingFormControlSupport
{
  /**
   * The private constructor keeps this static-only class from being instantiated.
   */
  private SwingFormControlSupport()
  {
    super();
  }

  public static int getTextAreaCols(ONode node)
  {
    // Example: cols="40" gives 40, while "0", "-3" or "abc" all give 10.
    int cols = 10; // non-normative default
    String attr = node.getAttributeValue("cols");
    if (attr != null)
    {
      try
      {
        cols = Integer.parseInt(attr);
        if (cols <= 0) // ignore cols if <= 0
          cols = 10;
      } catch (Exception e)
      { // ignore if cols just ill formed
        cols = 10;
      }
    }
    return cols;
  }

  public static int getTextAreaRows(ONode node)
  {
    // Same rule as getTextAreaCols, with 5 as the fallback; rows="0" or "x" gives 5.
    int rows = 5;
    String attr = node.getAttributeValue("rows");
    if (attr != null)
    {
      try
      {
        rows = Integer.parseInt(attr);
        if (rows <= 0) // ignore rows if <= 0
          rows = 5;
      } catch (Exception e)
      { // ignore if rows just ill formed
        rows = 5;
      }
    }
    return rows;
  }

  public static boolean getFormControlDisabled(ONode node)
  {
    // getAttribute is used instead of getAttributeValue so that a bare attribute with a null value
    // can be told apart from an absent one; disabled="false" yields false.
    OAttribute attribute = node.getAttribute("disabled");
    if (attribute != null)
    {
      String attr = attribute.getValue();
      if (attr == null ||
          (attr.compareToIgnoreCase("true") == 0) ||
          (attr.compareToIgnoreCase("disabled") == 0))
        return true;
    }
    return false;
  }

  public static boolean getInputChecked(ONode node)
  {
    // Follows the same presence-or-matching-value rule as getFormControlDisabled, with "checked"
    // as the accepted name.
    OAttribute attribute = node.getAttribute("checked");
    if (attribute != null)
    {
      String attr = attribute.getValue();
      if (attr == null ||
          (attr.compareToIgnoreCase("true") == 0) ||
          (attr.compareToIgnoreCase("checked") == 0))
        return true;
    }
    return false;
  }

  public static boolean getInputReadonly(ONode node)
  {
    // Follows the same rule again, accepting "readonly".
    OAttribute attribute = node.getAttribute("readonly");
    if (attribute != null)
    {
      String attr = attribute.getValue();
      if (attr == null ||
          (attr.compareToIgnoreCase("true") == 0) ||
          (attr.compareToIgnoreCase("readonly") == 0))
        return true;
    }
    return false;
  }

  public static String getInputSize(ONode node)
  {
    // The value is returned as a string and is not parsed, so a non-numeric size passes through
    // unchanged; only a null or empty value is replaced.
    String size = node.getAttributeValue("size");
    if ((size == null) ||
        (size.length() == 0)) // non-normative default
      size = "20";
    return size;
  }

  /**
   * The order matters: index 0 is the fallback in getInputType, and isInputTypeSubmit and
   * isInputTypeImage read entries 5 and 9.
   */
  private static final String[] _sTypes =
  {
    "text", "password", "checkbox", "radio", "Button", "Submit", "Reset",
    "file", "hidden", "image"
  };

  /**
   * Returns the array's own spelling, so type="SUBMIT" yields "Submit", and an unknown or missing
   * type yields "text".
   */
  public static String getInputType(ONode node)
  {
    String attr = node.getAttributeValue("type");
    if (attr != null)
    {
      for (int i = 0; i < _sTypes.length; i++)
      {
        if (_sTypes[i].equalsIgnoreCase(attr))
          return _sTypes[i];
      }
    }
    return _sTypes[0];
  }
  
  public static boolean isInputTypeImage(String type) {
	  // Compares ignoring case against "image".
	  if (type.equalsIgnoreCase(_sTypes[9]))
	      return true;
	  return false;
  }
  
  public static boolean isInputTypeSubmit(String type) {
	  // Compares ignoring case against "Submit", so both "submit" and getInputType's output match.
	  if (type.equalsIgnoreCase(_sTypes[5]))
	      return true;
	  return false;
  }

  public static String getFormControlValue(ONode node)
  {
    // May be null when the attribute is absent; no default is applied.
    String attr = node.getAttributeValue("value");

    return attr;
  }

  private static final String[] _sButtonTypes =
  {
    "submit", "reset", "button"
  };

  /**
   * Returns the lower-case constant; a missing or unknown type yields "submit".
   */
  public static String getButtonType(ONode node)
  {
    String attr = node.getAttributeValue("type");
    if (attr != null)
    {
      for (int i = 0; i < _sButtonTypes.length; i++)
      {
        if (_sButtonTypes[i].equalsIgnoreCase(attr))
          return _sButtonTypes[i];
      }
    }
    return _sButtonTypes[0];
  }

  public static int getSelectSize(ONode node)
  {
    // -1 marks a missing or unparsable size, while a parsed zero or negative value is returned as
    // is; createFormControl treats anything at or below zero as absent for multiple selects.
    int size = -1; // non-normative default
    String attr = node.getAttributeValue("size");
    if (attr != null)
    {
      try
      {
        size = Integer.parseInt(attr);
      } catch (Exception e)
      { // ignore if size just ill formed
      }
    }
    return size;
  }

  public static boolean getSelectMultiple(ONode node)
  {
    OAttribute attribute = node.getAttribute("multiple");
    if (attribute != null)
    {
      String attr = attribute.getValue();
      //todo: check that the attr value is correct
      if (attr == null ||
          (attr.compareToIgnoreCase("true") == 0) ||
          (attr.compareToIgnoreCase("multiple") == 0))
        return true;
    }
    return false;
  }

  /**
   * Searches in document order and returns the first selected option, looking one level into
   * optgroups; children that are neither option nor optgroup are skipped.
   */
  public static ONode getSelectSelectedElement(ONode node)
  {
    if (isNodeDestroyed(node))
    {
      return null;
    }
    ONode selectedElement = null;
    int count = 0;
    if (node.mayHaveChildren())
      count = node.getChildCount();

    for (int i = 0; i < count; i++)
    {
      ONode child = node.getChildAt(i);

      // equals is called on the child's content id, so every child needs a non-null id.
      Object metadataKey = MetadataUtils.getContentId(child);
      if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL) ||
          metadataKey.equals(HtmlMetadataKeys.OPTION_EL))
      {
        if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL))
        {
          selectedElement = getOptionGroupSelectedElement(child);
        }
        else
        {
          selectedElement = getOptionSelectedElement(child);
        }
        if (selectedElement != null)
          return selectedElement;
      }
    }
    // Reaches here with null when no option is selected.
    return selectedElement;
  }

  public static ONode getOptionGroupSelectedElement(ONode node)
  {
    if (isNodeDestroyed(node))
    {
      return null;
    }
    // Only direct option children of the group are checked, and the first selected one wins.
    int count = 0;
    if (node.mayHaveChildren())
      count = node.getChildCount();
    // I have to check if there is a subtag option
    for (int i = 0; i < count; i++)
    {
      ONode child = node.getChildAt(i);
      Object str = MetadataUtils.getContentId(child);
      if (str.equals(HtmlMetadataKeys.OPTION_EL))
      {
        ONode optNode = getOptionSelectedElement(child);
        if (optNode != null)
          return optNode;
      }
    }
    //not found
    return null;
  }

  public static ONode getOptionSelectedElement(ONode node)
  {
    if (getOptionSelected(node))
      return node;
    else
      return null;
  }

  public static boolean getOptionSelected(ONode node)
  {
    OAttribute attribute = node.getAttribute("selected");
    if (attribute != null)
    {
      String attr = attribute.getValue();
      if (attr == null ||
          (attr.compareToIgnoreCase("true") == 0) ||
          (attr.compareToIgnoreCase("selected") == 0))
        return true;
    }
    return false;
  }

  public static String getOptionLabelOrText(ONode node)
  {
    String label = getOptionLabel(node);
    if (label != null && label.length() != 0)
    {
      return label;
    }
    else
    {
      return getOptionText(node);
    }
  }

  public static String getOptionLabel(ONode node)
  {
    return node.getAttributeValue("label");
  }

  public static String getOptionText(ONode node)
  {
    ONode firstChild = null;
    int count = 0;
    if (node.mayHaveChildren())
      count = node.getChildCount();
    // Only the first child is looked at, so text that follows other markup is not found.
    if (count > 0)
      firstChild = node.getChildAt(0);
    // content type 2 is a text content node
    if (firstChild != null && 
       firstChild.getOContentType() == 2)
      return ((OTextContent)firstChild).getText();
    // A single space is returned when there are no children or the first child is not text.
    return " ";
  }

  public static int getSelectLength(ONode node)
  {
    if (isNodeDestroyed(node))
    {
      return 0;
    }
    // Example: option, optgroup with 3 children, option gives 1 + 3 + 1 = 5.
    int length = 0;
    int count = 0;
    if (node.mayHaveChildren())
      count = node.getChildCount();
    for (int i = 0; i < count; i++)
    {
      ONode child = node.getChildAt(i);
      Object metadataKey = MetadataUtils.getContentId(child);
      if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL) ||
          metadataKey.equals(HtmlMetadataKeys.OPTION_EL))
      {
        if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL))
        {
          length += getOptGroupLength(child);
        }
        else
        {
          length += getOptionLength(child);
        }
      }
    }
    return length;
  }

  public static int getOptGroupLength(ONode node)
  {
    // Counts all children, including any that are not options.
    return node.getChildCount();
  }

  public static int getOptionLength(ONode node)
  {
    return 1;
  }

  /**
   * index is an absolute slot. Each option or optgroup is asked for it relative to its own start,
   * and then the index is reduced by that child's length.
   */
  public static ONode getSelectElementAt(ONode node, int index)
  {
    if (index < 0 ||
        index >= getSelectLength(node))
    {
      return null;
    }
    ONode optionElement = null;
    int count = 0;
    if (node.mayHaveChildren())
      count = node.getChildCount();
    for (int i = 0; i < count; i++)
    {
      ONode child = node.getChildAt(i);
      Object metadataKey = MetadataUtils.getContentId(child);
      if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL) ||
          metadataKey.equals(HtmlMetadataKeys.OPTION_EL))
      {
        int length = 0;
        if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL))
        {
          optionElement = getOptGroupElementAt(child, index);
          length = getOptGroupLength(child);
        }
        else
        {
          optionElement = getOptionElementAt(child, index);
          length = getOptionLength(child);
        }
        if (optionElement != null)
          return optionElement;
        // Example with option, optgroup(3), option: index 4 becomes 3 after the first option, then
        // 0 after the group, and the last option matches.
        index -= length;
      }
    }
    return optionElement;
  }

  public static ONode getOptGroupElementAt(ONode node, int index)
  {
    int count = 0;
    if (node.mayHaveChildren()) 
      count = node.getChildCount();
    if (index < 0 ||
        index >= count)
    {
      return null;
    }
    // A non-option child still takes up a slot in the length, but here it yields null.
    ONode child =  node.getChildAt(index);
    Object str = MetadataUtils.getContentId(child);
    if (!str.equals(HtmlMetadataKeys.OPTION_EL))
      return null;
    return child;
  }

  public static ONode getOptionElementAt(ONode node, int index)
  {
    // A plain option holds exactly slot 0.
    if (index == 0)
      return node;
    return null;
  }

  /**
   * Uses the same flat numbering as getSelectElementAt. Example: an unselected option, then an
   * optgroup whose second child is selected, gives offset 1 plus 1, which is 2; -1 means nothing
   * is selected.
   */
  public static int getSelectSelectedIndex(ONode node)
  {
    int index = -1;
    int count = 0;
    if (node.mayHaveChildren())
      count = node.getChildCount();
    
    int offset = 0;
    for (int i = 0; i < count; i++)
    {
      ONode child = node.getChildAt(i);
      Object metadataKey = MetadataUtils.getContentId(child);
      if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL) ||
          metadataKey.equals(HtmlMetadataKeys.OPTION_EL))
      {
        int length = 0;
        if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL))
        {
          index = getOptGroupSelectedIndex(child);
          length = getOptGroupLength(child);
        }
        else
        {
          index = getOptionSelectedIndex(child);
          length = getOptionLength(child);
        }
        if (index != -1)
        {
          // Converts the position inside this child to the flat index by adding the slots taken by
          // earlier children.
          index += offset;
          return index;
        }
        offset += length;
      }
    }
    return index;
  }

  public static int getOptGroupSelectedIndex(ONode node)
  {
    int count = 0;
    if (node.mayHaveChildren()) 
      count = node.getChildCount();
    // I have to check if there is a subcategory option
    for (int i = 0; i < count; i++)
    {
      ONode child = node.getChildAt(i);
      if (MetadataUtils.getContentId(child) ==
         HtmlMetadataKeys.OPTION_EL)
      {
        // Returns the child's position inside the group, counting non-option children too, which
        // matches the slots getOptGroupElementAt uses.
        int index = getOptionSelectedIndex(child);
        if (index != -1)
          return i + index;
      }
    }
    return -1;
  }

  public static int getOptionSelectedIndex(ONode node)
  {
    if (getOptionSelected(node))
      return 0;
    else
      return -1;
  }
  private static boolean isNodeDestroyed(ONode node) 
  {
    // A node counts as detached when it has no document or no parent.
    return node.getDocument() == null || node.getParent() == null;
  }
 
}
