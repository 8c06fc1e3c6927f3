package oracle.jdevimpl.webapp.model.events;

import oracle.jdevimpl.webapp.model.content.dom.OContent;

/**
 * <P>
 * Base class for mutation events sent by the OMutationEvents
 */
public abstract class OMutationEvent extends OEvent
{
  /**
   * The constant indicating a MutationEvent
   */
  public static final String MUTATION_EVENT_TYPE = "MutationEvents";


  /**
   * Until initOMutationEvent runs, the type is MUTATION_EVENT_TYPE.
   */
  protected OMutationEvent(Object source)
  {
    super(source, MUTATION_EVENT_TYPE);
  }


  /**
   * A reference to an ONode in the contents related to the target ONode, e.g., for a ONode insertion this identifies the contents node whose child has been changed,
   * for the removal of an contents node this identifies the contents whose
   * child has been removed.
   * This should be null for character data modified events.
   */
  public OContent getRelatedContent()
  {
    return _mRelatedContent;
  }


  protected void initOMutationEvent(OContent relatedContent)
  {
    _mRelatedContent = relatedContent;
  }


  protected void initOMutationEvent(String eventTypeArg, boolean canBubbleArg, boolean cancelableArg, boolean undoableArg, OContent relatedContent)
  {
    // The related content is set first, then the base flags; neither step reads the other, so the
    // order is free.
    initOMutationEvent(relatedContent);
    initOEvent(eventTypeArg, canBubbleArg, cancelableArg, undoableArg);
  }
  
  
  private OContent _mRelatedContent;
}
