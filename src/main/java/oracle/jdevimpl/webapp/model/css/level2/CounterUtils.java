package oracle.jdevimpl.webapp.model.css.level2;

/**
 * Formats counter values in the list-style-type styles.
 */
public class CounterUtils
{
  private CounterUtils()
  {
  }
}
