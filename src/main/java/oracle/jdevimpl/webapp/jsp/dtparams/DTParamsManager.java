package oracle.jdevimpl.webapp.jsp.dtparams;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlContext;
import oracle.ide.model.Project;
import oracle.javatools.data.HashStructure;
import oracle.javatools.data.ListStructure;

/**
 * Keeps the design-time request parameters of each page: name/value pairs the user gives in the
 * page's properties, which the design-time engine passes to the page as the query string of its
 * request. They are stored in the project, per page URL.
 */
public final class DTParamsManager
{
  /**
   * Key of the project's hash structure holding the parameters of its pages.
   */
  public static final String DATA_KEY = DTParamsManager.class.getName();

  private DTParamsManager()
  {
  }

  /**
   * There is one shared instance. All state lives in the project properties, so the manager itself
   * holds none.
   */
  public static DTParamsManager getDTParamsManager()
  {
    return _INSTANCE;
  }

  /**
   * The parameters of the page of the model, each a {name, value} pair, in the order given.
   */
  public List<String[]> getDTParamValuePairs(AbstractModel model)
  {
    return getDTParamValuePairs(_getProject(model), _getURL(model));
  }

  /**
   * Never returns null. A null project or URL, or a page with nothing stored, gives an empty list.
   */
  public List<String[]> getDTParamValuePairs(Project project, URL pageURL)
  {
    List<String[]> pairs = new ArrayList<String[]>();
    if (project == null || pageURL == null)
    {
      return pairs;
    }
    HashStructure hash = project.getProperties().getHashStructure(DATA_KEY);
    if (hash == null)
    {
      return pairs;
    }
    // Entries are keyed by the URL's external form and stored as "name=value" strings, as
    // setDTParamValuePairs writes them.
    List stored = hash.getAsList(pageURL.toExternalForm());
    if (stored == null)
    {
      return pairs;
    }
    for (Iterator iter = stored.iterator(); iter.hasNext(); )
    {
      // String.valueOf turns a null element into the text "null" rather than failing.
      String entry = String.valueOf(iter.next());
      // Splits at the first '=', so "a=b=c" reads as {"a", "b=c"}. An entry without '=' gets the
      // value "".
      int eq = entry.indexOf('=');
      pairs.add(eq < 0 ? new String[] { entry, "" }
                       : new String[] { entry.substring(0, eq), entry.substring(eq + 1) });
    }
    return pairs;
  }

  /**
   * Replaces the parameters of the page of the model; pairs with an empty name are dropped.
   */
  public void setDTParamValuePairs(List<String[]> pairs, AbstractModel model)
  {
    setDTParamValuePairs(pairs, _getProject(model), _getURL(model));
  }

  public void setDTParamValuePairs(List<String[]> pairs, Project project, URL pageURL)
  {
    if (project == null || pageURL == null)
    {
      return;
    }
    // Unlike reading, writing creates the hash and list structures when the project has none yet.
    HashStructure hash = project.getProperties().getOrCreateHashStructure(DATA_KEY);
    ListStructure stored = hash.getOrCreateListStructure(pageURL.toExternalForm());
    // Cleared first so the call replaces rather than adds. A null or all-blank list leaves the
    // page with no parameters.
    stored.clear();
    if (pairs != null)
    {
      for (String[] pair : pairs)
      {
        // Skips null pairs and names that are empty once trimmed. The name is stored trimmed; the
        // value is stored as given, or as "" when missing.
        if (pair != null && pair.length > 0 && pair[0] != null && pair[0].trim().length() > 0)
        {
          stored.add(pair[0].trim() + "=" + (pair.length > 1 && pair[1] != null ? pair[1] : ""));
        }
      }
    }
  }

  /**
   * The page's parameters as a query string ("a=1&b=x y"), or null when it has none.
   */
  public String getQueryString(Project project, URL pageURL)
  {
    List<String[]> pairs = getDTParamValuePairs(project, pageURL);
    // Returns null, not "", when there are no parameters, so the caller has no query to add.
    if (pairs.isEmpty())
    {
      return null;
    }
    StringBuilder query = new StringBuilder();
    for (String[] pair : pairs)
    {
      if (query.length() > 0)
      {
        query.append('&');
      }
      // Example: {"a", "1"}, {"b", "x&y"} gives "a=1&b=x%26y".
      query.append(_encode(pair[0])).append('=').append(_encode(pair[1]));
    }
    return query.toString();
  }

  /**
   * Escapes only what would split the pair ('%', '&', '+', '='); other characters, spaces
   * included, are passed as they are, as URL decoding leaves them.
   */
  private static String _encode(String s)
  {
    StringBuilder encoded = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        // "50%" becomes "50%25", so a decoder does not read the '%' as the start of an escape.
        case '%': encoded.append("%25"); break;
        case '&': encoded.append("%26"); break;
        // '+' is escaped because form decoding reads a bare '+' as a space.
        case '+': encoded.append("%2B"); break;
        case '=': encoded.append("%3D"); break;
        default: encoded.append(c);
      }
    }
    return encoded.toString();
  }

  private static Project _getProject(AbstractModel model)
  {
    // Without a JDevXmlContext there is no project. The model-based get then returns an empty list
    // and the model-based set does nothing.
    XmlContext context = model == null ? null : model.getContext();
    return context instanceof JDevXmlContext ? ((JDevXmlContext)context).getProject() : null;
  }

  private static URL _getURL(AbstractModel model)
  {
    XmlContext context = model == null ? null : model.getContext();
    if (context instanceof JDevXmlContext)
    {
      // The URL is that of the IDE document node, or null when the context has none.
      XMLSourceNode node = ((JDevXmlContext)context).getIdeDocument();
      return node == null ? null : node.getURL();
    }
    return null;
  }

  private static final DTParamsManager _INSTANCE = new DTParamsManager();
}
