package oracle.jdevimpl.webapp.model.css.dom;

/**
 * The value of counter(name, style) or counters(name, separator, style).
 */
public class OCounter
{
  public OCounter(String identifier, String listStyle)
  {
  }
}
