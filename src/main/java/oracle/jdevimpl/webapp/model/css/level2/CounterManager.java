package oracle.jdevimpl.webapp.model.css.level2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdevimpl.webapp.model.css.dom.OCounter;

/**
 * Keeps the CSS counters while the boxes of a document are built in document order. Each open
 * element has a scope (enterScope when its box starts, leaveScope when it ends). A counter-reset
 * on an element makes a new instance of the counter in the scope around the element, so it
 * counts on in the element's descendants and its following siblings, and ends with the parent.
 */
public class CounterManager
{
  /**
   * A stack of scopes: index 0 is the document scope, the last is the innermost open element. Each
   * value sits in a one-item array, so find can hand out the instance and callers change it in
   * place.
   */
  private final List<Map<String, int[]>> _mScopes = new ArrayList<Map<String, int[]>>();

  public CounterManager()
  {
    clear();
  }

  /** Drops every counter and scope. */
  public void clear()
  {
    _mScopes.clear();
    _mScopes.add(new HashMap<String, int[]>());
  }

  public void enterScope()
  {
    _mScopes.add(new HashMap<String, int[]>());
  }

  public void leaveScope()
  {
    // The document scope is never removed, so resetCounter and find always have at least one map,
    // even when leaveScope calls outnumber enterScope calls.
    if (_mScopes.size() > 1)
      _mScopes.remove(_mScopes.size() - 1);
  }

  /** A new instance of the counter, for the element whose scope is the innermost one. */
  public void resetCounter(String name, int value)
  {
    // The instance goes into the scope around the element, not its own. With scopes [root, body,
    // ul, li], a reset on li lands in ul's map, so li's following siblings still see it. With only
    // the root scope it lands in the root.
    int outer = Math.max(0, _mScopes.size() - 2);
    _mScopes.get(outer).put(name, new int[] { value });
  }

  /** Adds to the innermost instance of the counter (resetting it to 0 first if there is none). */
  public void incrementCounter(String name, int by)
  {
    int[] c = find(name);
    if (c == null)
    {
      // The new instance is in the enclosing scope, which find still reaches from the innermost
      // one.
      resetCounter(name, 0);
      c = find(name);
    }
    c[0] += by;
  }

  /** Sets the innermost instance of the counter (resetting it first if there is none). */
  public void setCounter(String name, int value)
  {
    int[] c = find(name);
    if (c == null)
      resetCounter(name, value);
    else
      c[0] = value;
  }

  /** The value of the innermost instance, 0 when there is none. */
  public int getCounterValue(String name)
  {
    int[] c = find(name);
    return c == null ? 0 : c[0];
  }

  private int[] find(String name)
  {
    for (int i = _mScopes.size() - 1; i >= 0; i--)
    {
      int[] c = _mScopes.get(i).get(name);
      if (c != null)
        return c;
    }
    return null;
  }

  /**
   * The text of counter(name, style), or of counters(name, separator, style): the values of all
   * instances, outermost first, joined by the separator.
   */
  public String getCounterString(OCounter counter)
  {
    String style = counter.getListStyle();
    if (counter.getSeparator() == null)
      return CounterUtils.format(getCounterValue(counter.getIdentifier()), style);
    StringBuilder sb = new StringBuilder();
    // Walks from index 0, so values come outermost first.
    for (Map<String, int[]> scope : _mScopes)
    {
      int[] c = scope.get(counter.getIdentifier());
      if (c != null)
      {
        if (sb.length() > 0)
          sb.append(counter.getSeparator());
        sb.append(CounterUtils.format(c[0], style));
      }
    }
    return sb.length() == 0 ? CounterUtils.format(0, style) : sb.toString();
  }
}
