package oracle.jdevimpl.webapp.model.content.dom;

/**
 * Represents a processing instruction.
 */
public interface OProcessingInstruction extends ONode
{
  /**
   * Constant returned by {@link ONode#getName} for OProcessingInstruction
   * nodes.
   * 
   * @see ONode#getName
   */
  String NODE_NAME = "xml-pi";

  /**
   * Returns the instruction's data; an instance never given data returns an empty string.
   */
  String getPIData();

  /**
   * Returns the instruction's target, which is also used as the node name.
   */
  String getTarget();
}
