package oracle.jdevimpl.webapp.model.css;

/**
 * A CSS property of a CSS level.
 */
public interface Property
{
  public String getName();
}
