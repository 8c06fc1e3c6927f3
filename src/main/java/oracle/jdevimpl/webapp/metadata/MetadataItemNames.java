package oracle.jdevimpl.webapp.metadata;

/**
 * The names of the visual editor's own metadata items (asked of a MetadataEvaluator with a node's
 * key).
 */
public final class MetadataItemNames
{
  /**
   * Holds only constant names and is never instantiated. The strings are the item names asked of
   * the evaluator, so renaming one changes which metadata item is read.
   */
  private MetadataItemNames()
  {
  }

  /** The value shown for an attribute that has none. */
  public static final String FALLBACK_ATTRIBUTE_VALUE = "fallback-attribute-value";

  /** The value shown instead of an attribute's own value (e.g. for an EL expression). */
  public static final String ALTERNATE_ATTRIBUTE_VALUE = "alternate-attribute-value";

  /** The table handler (a class name or instance) for elements that lay out as tables. */
  public static final String TABLE_HANDLER = "table-handler";

  /** Whether a component shows one of several states (dynamic UI). */
  public static final String DYNAMICUI_ENABLED = "dynamic-ui-enabled";

  /** The attribute of a dynamic-UI node that names the displayed child. */
  public static final String DYNAMICUI_ACTION_NODE_ATTR_NAME = "dynamic-ui-action-node-attr-name";

  /** The attribute of a dynamic-UI node's parent that names the displayed child. */
  public static final String DYNAMICUI_ACTION_PARENTNODE_ATTR_NAME =
    "dynamic-ui-action-parentnode-attr-name";

  /** The id of the control that discloses a dynamic-UI state. */
  public static final String DYNAMICUI_ACTION_DISCLOSURE_CONTROL_ID =
    "dynamic-ui-action-disclosure-control-id";
}
