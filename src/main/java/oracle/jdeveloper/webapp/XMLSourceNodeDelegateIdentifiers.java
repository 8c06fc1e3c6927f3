package oracle.jdeveloper.webapp;

/**
 * The identifiers of the web document node types. A node's identifier hierarchy (see
 * {@link DelegatingXMLSourceNode#getIdentifierHierarchy}) lists them from the most specific to
 * the most general; editor extensions are registered for one of them.
 */
public final class XMLSourceNodeDelegateIdentifiers
{
  /**
   * Not instantiable. The constants are compared by equals against a node's hierarchy, so they
   * must be spelled as getIdentifiers returns them.
   */
  private XMLSourceNodeDelegateIdentifiers()
  {
  }

  /** Plain HTML pages. */
  public static final String HTML = "HTML";

  /** XHTML pages. */
  public static final String XHTML = "XHTML";

  /** JSP pages and documents. */
  public static final String JSP = "JSP";

  /** Facelets pages. */
  public static final String FACELET = "FACELET";

  /** The identifiers of JSP pages and facelets. */
  public static final String[] JSP_AND_FACELET_IDENTIFIERS = { JSP, FACELET };
}
