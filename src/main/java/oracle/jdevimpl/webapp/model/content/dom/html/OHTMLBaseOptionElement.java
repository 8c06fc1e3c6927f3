package oracle.jdevimpl.webapp.model.content.dom.html;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ContainerElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * What a select holds: a group of options (the optgroup element itself) or, in the subclass
 * OHTMLOptionElement, one option. Options are counted and indexed flat, across groups.
 */
public class OHTMLBaseOptionElement extends ContainerElement
{
  /**
   * The number of options in this group.
   */
  public int getLength()
  {
    int length = 0;
    int count = getChildCount();
    for (int i = 0; i < count; i++)
    {
      // Children that _option rejects are not counted.
      if (_option(getChildAt(i)) != null)
        length++;
    }
    return length;
  }

  /**
   * The option at the flat index within this group, or null.
   */
  public OHTMLOptionElement getOptionElementAt(int index)
  {
    int count = getChildCount();
    for (int i = 0; i < count; i++)
    {
      OHTMLOptionElement option = _option(getChildAt(i));
      // The post-decrement counts index down once per option; the option reached at zero is
      // returned, and a negative index never matches.
      if (option != null && index-- == 0)
        return option;
    }
    return null;
  }

  /**
   * The first selected option of this group, or null.
   */
  public OHTMLOptionElement getSelectedOptionElement()
  {
    int index = getSelectedIndex();
    return (index < 0) ? null : getOptionElementAt(index);
  }

  /**
   * The flat index of the first selected option within this group, or -1.
   */
  public int getSelectedIndex()
  {
    int index = 0;
    int count = getChildCount();
    for (int i = 0; i < count; i++)
    {
      OHTMLOptionElement option = _option(getChildAt(i));
      if (option == null)
        continue;
      // An option reports 0 when selected; index counts options only, so it is the flat position.
      if (option.getSelectedIndex() == 0)
        return index;
      index++;
    }
    return -1;
  }

  private static OHTMLOptionElement _option(ONode child)
  {
    // Only children with the option element's metadata key are considered; after following flag 2,
    // the node must still be an OHTMLOptionElement.
    if (!HtmlMetadataKeys.OPTION_EL.equals(MetadataUtils.getContentMetadataKey(child)))
      return null;
    // flag 2 marks a node that stands in for its source node
    if (child.getFlag((short)2))
      child = child.getSource();
    return (child instanceof OHTMLOptionElement) ? (OHTMLOptionElement)child : null;
  }
}
