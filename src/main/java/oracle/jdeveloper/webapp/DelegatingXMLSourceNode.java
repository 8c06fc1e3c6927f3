package oracle.jdeveloper.webapp;

import java.net.URL;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.ide.Context;

/**
 * An XML source node of a web document. Its identifier hierarchy lists the node's type
 * identifiers ({@link XMLSourceNodeDelegateIdentifiers}) from the most specific to the most
 * general, for example "XHTML", "HTML"; it selects the editor extensions that apply to the node.
 */
public abstract class DelegatingXMLSourceNode extends XMLSourceNode
{
  protected DelegatingXMLSourceNode()
  {
    super();
  }

  protected DelegatingXMLSourceNode(URL url)
  {
    super(url);
  }

  /**
   * @param context the context the node is used in
   * @return the node's identifiers, the most specific first
   */
  public List<String> getIdentifierHierarchy(Context context)
  {
    // A new list wrapped read-only: callers cannot change the hierarchy, and later changes to the
    // array from getIdentifiers do not reach lists already returned. A null array makes
    // Collections.addAll throw.
    List<String> hierarchy = new ArrayList<String>();
    Collections.addAll(hierarchy, getIdentifiers());
    return Collections.unmodifiableList(hierarchy);
  }

  /**
   * @return the node's identifiers, the most specific first
   */
  protected abstract String[] getIdentifiers();
}
