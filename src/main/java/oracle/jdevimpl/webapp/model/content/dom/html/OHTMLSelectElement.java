/*
 * Models an HTML select element for the content DOM. Size, multiple and disabled are read from
 * attributes. Option counts and the current selection come from the direct children. Each
 * option-related method walks the children and keeps only those whose content metadata key is the
 * option or optgroup key. It swaps a flagged child for its source node and then delegates to that
 * child as an OHTMLBaseOptionElement. Index queries treat the options of all children as one flat
 * sequence, adding or subtracting each child's length to move between local and overall positions.
 */
package oracle.jdevimpl.webapp.model.content.dom.html;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ContainerElement;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * HTML select element; option and optgroup children are counted as options.
 */
public class OHTMLSelectElement extends ContainerElement
{
  /**
   * Returns the visible row count, never less than 1. For example "4" gives 4, while "0", "-3",
   * "abc" or a missing attribute all give 1.
   */
  public int getSize()
  {
    String attr = getAttributeValue("size");

    int size = -1;
    if (attr != null)
    {
      try
      {
        // A parse failure leaves size at -1, which the check below turns into 1.
        size = Integer.parseInt(attr);
      }
      catch (Exception e)
      {
        // do nothing; size will default to 1
      }
    }

    // if the size is less than 1 then the user agent
    // is free to default to 1, so that's what we do.
    if (size <= 1) return 1;
    return size;
  }

  public boolean getMultiple()
  {
    OAttribute attribute = getAttribute("multiple");

    if (attribute != null)
    {
      String attr = attribute.getValue();
      // True when the attribute is present with no value or equals "true" in any case. Any other
      // value, such as "multiple", gives false.
      if (attr == null || attr.compareToIgnoreCase("true") == 0)
        return true;
    }
    return false;
  }

  /**
   * Uses the same presence-or-"true" rule as getMultiple.
   */
  public boolean getDisabled()
  {
    OAttribute attribute = getAttribute("disabled");

    if (attribute != null)
    {
      String attr = attribute.getValue();
      if (attr == null || attr.compareToIgnoreCase("true") == 0)
        return true;
    }
    return false;
  }

  /**
   * Sums the lengths reported by the option and optgroup children and ignores every other child
   * kind, so a select with none of them has length 0.
   */
  public int getLength()
  {
    int length = 0;

    int count = getChildCount();
    for (int i=0; i<count; i++)
    {
      ONode child = getChildAt(i);
      Object metadataKey = MetadataUtils.getContentMetadataKey(child);
      if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL)
          || metadataKey.equals(HtmlMetadataKeys.OPTION_EL))
      {
        // flag 2 marks a node that stands in for its source node
        if (child.getFlag((short) 2))
          child = child.getSource();
        length += ((OHTMLBaseOptionElement)child).getLength();
      }
    }

    return length;
  }

  public OHTMLOptionElement getOptionElementAt(
          int index)
  {

    // The bounds check walks all children once to compute the total length, so an index outside
    // 0..length-1 returns null before any lookup.
    if (index < 0 || index >= getLength())
    {
      return null;
    }

    OHTMLOptionElement rv = null;

    int count = getChildCount();
    for (int i=0; i<count; i++)
    {
      ONode child = getChildAt(i);
      Object metadataKey = MetadataUtils.getContentMetadataKey(child);
      if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL)
          || metadataKey.equals(HtmlMetadataKeys.OPTION_EL))
      {
        if (child.getFlag((short) 2))
          child = child.getSource();
        OHTMLBaseOptionElement baseOption = (OHTMLBaseOptionElement)child;
        rv = baseOption.getOptionElementAt(index);
        if (rv != null)
          break;
        else
          index = index - baseOption.getLength();
      }
    }

    return rv;
  }

  /**
   * The first child that reports a selected option wins and later children are not consulted. The
   * result is null when none reports one.
   */
  public OHTMLOptionElement getSelectedOptionElement()
  {
    OHTMLOptionElement selectedOption = null;

    int count = getChildCount();
    for (int i=0; i<count; i++)
    {
      ONode child = getChildAt(i);
      Object metadataKey = MetadataUtils.getContentMetadataKey(child);
      if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL)
          || metadataKey.equals(HtmlMetadataKeys.OPTION_EL))
      {
        if (child.getFlag((short) 2))
          child = child.getSource();
        OHTMLBaseOptionElement baseOption = (OHTMLBaseOptionElement)child;
        selectedOption = baseOption.getSelectedOptionElement();
        if (selectedOption != null)
          break;
      }
    }

    return selectedOption;
  }

  public int getSelectedIndex()
  {
    int index = -1;

    int count = getChildCount();
    int offset = 0;
    for (int i=0; i<count; i++)
    {
      ONode child = getChildAt(i);
      Object metadataKey = MetadataUtils.getContentMetadataKey(child);
      if (metadataKey.equals(HtmlMetadataKeys.OPTGROUP_EL)
          || metadataKey.equals(HtmlMetadataKeys.OPTION_EL))
      {
        if (child.getFlag((short) 2))
          child = child.getSource();
        OHTMLBaseOptionElement baseOption = (OHTMLBaseOptionElement)child;
        index = baseOption.getSelectedIndex();
        if (index != -1)
        {
          // offset holds the summed lengths of earlier children. With lengths 2 and 3, a local
          // index 1 in the second child becomes 3.
          index = index + offset;
          break;
        }
        else
        {
          offset = offset + baseOption.getLength();
        }
      }
    }

    // Stays -1 when no option or optgroup child reports a selection.
    return index;
  }
}
