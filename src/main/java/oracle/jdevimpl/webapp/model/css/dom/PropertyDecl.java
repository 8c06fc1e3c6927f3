package oracle.jdevimpl.webapp.model.css.dom;

import oracle.jdevimpl.webapp.model.css.Property;

/**
 * One declaration "property: value [!important]".
 */
public class PropertyDecl
{
  public PropertyDecl(Property property, OCSSValue value)
  {
    this(property, value, false);
  }

  public PropertyDecl(Property property, OCSSValue value, boolean important)
  {
  }
}
