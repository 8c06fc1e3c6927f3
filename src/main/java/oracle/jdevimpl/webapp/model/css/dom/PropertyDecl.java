package oracle.jdevimpl.webapp.model.css.dom;

import oracle.jdevimpl.webapp.model.css.Property;

/**
 * One declaration "property: value [!important]". A null value stands for the property's
 * initial value. Declarations are equal when property, value and priority are.
 */
public class PropertyDecl
{
  private final Property _mProperty;
  private OCSSValue _mValue;
  private boolean _mImportant;

  public PropertyDecl(Property property, OCSSValue value)
  {
    this(property, value, false);
  }

  public PropertyDecl(Property property, OCSSValue value, boolean important)
  {
    _mProperty = property;
    _mValue = value;
    _mImportant = important;
  }

  public Property getProperty()
  {
    return _mProperty;
  }

  public String getName()
  {
    return _mProperty == null ? null : _mProperty.getName();
  }

  public OCSSValue getValue()
  {
    return _mValue;
  }

  public void setValue(OCSSValue value)
  {
    _mValue = value;
  }

  public boolean isImportant()
  {
    return _mImportant;
  }

  public void setImportant(boolean important)
  {
    _mImportant = important;
  }

  /** "important" or "". */
  public String getPriority()
  {
    // Without the "!", the form a DOM priority takes.
    return _mImportant ? "important" : "";
  }

  /** A declaration whose value can be changed without changing this one. */
  public PropertyDecl copy()
  {
    // The property is shared and only the value is copied, so editing the copy's value leaves this
    // declaration's value alone. Keyword values come back as themselves.
    return new PropertyDecl(_mProperty, _mValue == null ? null : _mValue.copy(), _mImportant);
  }

  /** "name: value" with " !important" when important; "" without a property. */
  public String toString()
  {
    if (_mProperty == null)
      return "";
    StringBuilder sb = new StringBuilder(_mProperty.getName()).append(": ");
    sb.append(_mValue == null ? "normal" : _mValue.getCssText());
    if (_mImportant)
      sb.append(" !important");
    return sb.toString();
  }

  public boolean equals(Object o)
  {
    if (o == this)
      return true;
    if (!(o instanceof PropertyDecl))
      return false;
    PropertyDecl d = (PropertyDecl)o;
    // Properties are compared by reference, not by name.
    return d._mImportant == _mImportant && d._mProperty == _mProperty &&
      (_mValue == null ? d._mValue == null : _mValue.equals(d._mValue));
  }

  public int hashCode()
  {
    // The priority is left out of the hash, so declarations that differ only in !important share a
    // hash, which equals allows.
    return (_mProperty == null ? 0 : _mProperty.getName().hashCode()) * 31 + (_mValue == null ? 0 : _mValue.hashCode());
  }
}
