// Stand-in for the host IDE's XML DOM model (oracle.bali.xml.dom); not the host's code.
package oracle.bali.xml.dom;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import oracle.bali.xml.grammar.QualifiedName;

import org.w3c.dom.Node;

/**
 * What a transaction did to the nodes of a document: the nodes added, removed and moved (both
 * removed and added), the nodes whose value or attributes changed, and their prior values.
 */
public class NodeChangeDetails
{
  /** Given instead of details when they are not known. */
  public static final NodeChangeDetails NO_DETAILS_AVAILABLE = new NodeChangeDetails();

  /** The prior value of an attribute that did not exist before the change. */
  public static final String UNSET_VALUE = new String("<unset>");

  private final Set<Node> _added = new LinkedHashSet<Node>();
  private final Set<Node> _removed = new LinkedHashSet<Node>();
  private final Set<Node> _moved = new LinkedHashSet<Node>();
  private final Set<Node> _changed = new LinkedHashSet<Node>();
  private final Map<Node, String> _priorValues = new HashMap<Node, String>();
  private final Map<Node, Map<QualifiedName, String>> _priorAttrs =
    new HashMap<Node, Map<QualifiedName, String>>();

  public NodeChangeDetails()
  {
  }

  public Set<Node> getAddedNodes()
  {
    return Collections.unmodifiableSet(_added);
  }

  public Set<Node> getRemovedNodes()
  {
    return Collections.unmodifiableSet(_removed);
  }

  public Set<Node> getMovedNodes()
  {
    return Collections.unmodifiableSet(_moved);
  }

  public Set<Node> getChangedNodes()
  {
    return Collections.unmodifiableSet(_changed);
  }

  /**
   * The value the character-data node had before the change, or null.
   */
  public String getPriorNodeValue(Node node)
  {
    return _priorValues.get(node);
  }

  /**
   * The attributes of the element that changed, with the values they had before the change
   * (UNSET_VALUE for those that were added). Empty if none changed.
   */
  public Map<QualifiedName, String> getPriorAttributeValues(Node node)
  {
    Map<QualifiedName, String> m = _priorAttrs.get(node);
    return (m == null) ? Collections.<QualifiedName, String>emptyMap() : Collections.unmodifiableMap(m);
  }

  public boolean isEmpty()
  {
    return _added.isEmpty() && _removed.isEmpty() && _changed.isEmpty();
  }

  // Recording, used by the model while a transaction runs.

  public void nodeAdded(Node node)
  {
    _added.add(node);
  }

  public void nodeRemoved(Node node)
  {
    _removed.add(node);
  }

  public void nodeMoved(Node node)
  {
    _moved.add(node);
  }

  /**
   * Records the prior value of a character-data node; only the first prior value is kept.
   */
  public void nodeValueChanged(Node node, String priorValue)
  {
    _changed.add(node);
    if (!_priorValues.containsKey(node))
      _priorValues.put(node, priorValue);
  }

  /**
   * Records the prior value of an attribute of an element (UNSET_VALUE if it was added);
   * only the first prior value is kept.
   */
  public void attributeChanged(Node element, QualifiedName attrName, String priorValue)
  {
    _changed.add(element);
    Map<QualifiedName, String> m = _priorAttrs.get(element);
    if (m == null)
    {
      m = new LinkedHashMap<QualifiedName, String>();
      _priorAttrs.put(element, m);
    }
    if (!m.containsKey(attrName))
      m.put(attrName, priorValue);
  }
}
