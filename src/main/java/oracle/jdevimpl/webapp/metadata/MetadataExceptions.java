package oracle.jdevimpl.webapp.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Where the fixer of malformed HTML departs from the HTML grammar. Keys are upper-case element
 * names (or "ANY" for every element); values list upper-case element names separated by "|".
 */
public final class MetadataExceptions
{
  private MetadataExceptions()
  {
  }

  /**
   * Parent name to the children it may hold beyond what the grammar allows ("ANY" as a value:
   * every child). A table may hold its rows directly, as XHTML allows.
   */
  public static final Map<String, String> parserMetadataExceptions = new HashMap<String, String>();

  /**
   * Ancestor name to the children for which no missing containers are inserted. Forms and scripts
   * that sit between the parts of a table are left where they are.
   */
  public static final Map<String, String> parserMetadataNegations = new HashMap<String, String>();

  /**
   * Child name to the parents the fixer looks through when it searches the ancestor a child
   * belongs to ("ANY" as a key: for every child). Table parts look through a form around them.
   */
  public static final Map<String, String> fixerMetadataExceptions = new HashMap<String, String>();

  /**
   * Element name to the attributes (a map of name to value) set on an element of that name that
   * the fixer inserts. None are set.
   */
  public static final Map<String, Map<String, String>> fixerMetadataExceptionsAttributes =
    new HashMap<String, Map<String, String>>();

  /**
   * Filled once while the class is loaded, so every reader sees all the entries below.
   */
  static
  {
    parserMetadataExceptions.put("TABLE", "TR");

    // TABLE itself is a key here but TD and TH are not, so a form or script directly inside a cell
    // gets no such exemption.
    for (String tablePart : new String[] { "TABLE", "THEAD", "TBODY", "TFOOT", "TR" })
      parserMetadataNegations.put(tablePart, "FORM|SCRIPT");

    // Cells are keys here too. TABLE is not, so the search for a table's own parent does not look
    // through a form.
    for (String tablePart : new String[] { "THEAD", "TBODY", "TFOOT", "TR", "TD", "TH" })
      fixerMetadataExceptions.put(tablePart, "FORM");
  }
}
