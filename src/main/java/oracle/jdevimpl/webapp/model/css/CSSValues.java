package oracle.jdevimpl.webapp.model.css;

/**
 * The CSS values of one node: cascaded, else inherited from the parent values, else initial.
 */
public class CSSValues
{
  public CSSValues(CSSMetadata metadata)
  {
  }

  public CSSValues(CSSValues parentValues)
  {
  }
}
