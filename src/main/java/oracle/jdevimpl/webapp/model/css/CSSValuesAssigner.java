package oracle.jdevimpl.webapp.model.css;

/**
 * Computes the CSS values of the nodes of one document through the cascade.
 */
public interface CSSValuesAssigner<NodeType>
{
  /** The values of node, inheriting from parentValues (null for the root). */
  public CSSValues createCSSValues(NodeType node, CSSValues parentValues);

  /** Applies the rules matching node to cssValues. */
  public void updateCSSValues(NodeType node, CSSValues cssValues);

  /** Starts a run of createCSSValues calls over a whole tree; caches may be kept until stop. */
  public void startBatchProcessing();

  /**
   * Ends the run startBatchProcessing began; the caches kept for that run may be dropped after
   * this call.
   */
  public void stopBatchProcessing();

  /**
   * The metadata of the CSS level the values are computed with.
   */
  public CSSMetadata getCssVersion();
}
