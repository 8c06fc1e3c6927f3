/*
 * Reads textarea sizing and state from attributes, falling back to fixed defaults when a size is
 * missing or unparseable.
 */
package oracle.jdevimpl.webapp.model.content.dom.html;

import oracle.jdevimpl.webapp.model.content.dom.ContainerElement;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;

/**
 * HTML textarea element.
 */
public class OHTMLTextAreaElement extends ContainerElement
{
  /**
   * A missing or non-integer value gives 10. Zero or negative numbers are returned unchanged,
   * unlike the clamping in the select element's size.
   */
  public int getCols()
  {
    String attr = getAttributeValue("cols");

    if (attr != null)
    {
      try
      {
        return Integer.parseInt(attr);
      }
      catch (Exception e)
      {
        // do nothing
      }
    }
    
    // default value
    return 10;
  }
  
  /**
   * Same parsing as getCols, but the fallback is 5 rows.
   */
  public int getRows()
  {
    String attr = getAttributeValue("rows");

    if (attr != null)
    {
      try
      {
        return Integer.parseInt(attr);
      }
      catch (Exception e)
      {
        // do nothing
      }
    }
    
    // default value
    return 5;
  }
  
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
   * True when readonly is present with no value or equals "true" ignoring case. Any other value,
   * such as "readonly", gives false.
   */
  public boolean getReadOnly()
  {
    OAttribute attribute = getAttribute("readonly");

    if (attribute != null)
    {
      String attr = attribute.getValue();
      if (attr == null || attr.compareToIgnoreCase("true") == 0)
        return true;
    }
    return false;
  }
  
}
