package oracle.jdevimpl.webapp.model.css.level2;

/**
 * Keeps the CSS counters while the boxes of a document are built.
 */
public class CounterManager
{
  public CounterManager()
  {
  }
}
