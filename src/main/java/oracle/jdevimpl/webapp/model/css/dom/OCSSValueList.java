package oracle.jdevimpl.webapp.model.css.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of CSS values.
 */
public class OCSSValueList extends OCSSValue
{
  private final List<OCSSValue> _values = new ArrayList<OCSSValue>();

  public OCSSValueList()
  {
  }

  public short getCssValueType()
  {
    return CSS_VALUE_LIST;
  }

  public String getCssText()
  {
    return null;
  }
}
