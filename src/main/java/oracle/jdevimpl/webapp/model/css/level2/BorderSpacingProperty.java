package oracle.jdevimpl.webapp.model.css.level2;

import oracle.jdevimpl.webapp.model.css.SimpleProperty;

/**
 * border-spacing: one or two lengths.
 */
public class BorderSpacingProperty extends SimpleProperty
{
  public BorderSpacingProperty(String name, boolean inherited)
  {
    super(name, inherited, null, T_LENGTH, null);
  }
}
