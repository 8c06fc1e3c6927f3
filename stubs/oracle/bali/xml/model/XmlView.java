// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.metadata.MetadataEvaluator;

import org.w3c.dom.Document;

/**
 * A view of a base model for one usage. Document, locks, transactions and selection are the
 * base model's; the view passes the base model's events on to its own listeners after
 * transformModelEvent (null drops the event). Views are made by the context's view
 * factories; attach calls postAttachmentHook, then postCreationHook.
 */
public class XmlView extends AbstractModel
{
  private XmlModel _baseModel;
  private XmlUsage _usage;
  private final XmlModelListener _baseListener = new XmlModelListener()
  {
    public void listenerAttached(XmlModelEvent event)
    {
    }

    public void listenerDetached(XmlModelEvent event)
    {
    }

    public void modelChanged(XmlModelEvent event)
    {
      handleModelChangeEvent(event);
    }

    public void invalidate(XmlModelEvent event)
    {
      handleModelInvalidateEvent(event);
    }

    public void noChange(XmlModelEvent event)
    {
    }
  };

  public XmlView()
  {
  }

  /**
   * Connects the view to its context and base model. Called once by the context.
   */
  public void attach(XmlContext context, XmlModel baseModel, XmlUsage usage)
  {
    setContext(context);
    _baseModel = baseModel;
    _usage = usage;
    postAttachmentHook();
    baseModel.addModelListener(_baseListener);
    postCreationHook();
  }

  /**
   * Disconnects the view from the base model.
   */
  public void detach()
  {
    if (_baseModel != null)
      _baseModel.removeModelListener(_baseListener);
  }

  public XmlUsage getUsage()
  {
    return _usage;
  }

  public XmlModel getBaseModel()
  {
    return _baseModel;
  }

  public Document getDocument()
  {
    return (_baseModel == null) ? null : _baseModel.getDocument();
  }

  public Selection getSelection()
  {
    return _baseModel.getSelection();
  }

  protected TreeTraversal createTreeTraversal()
  {
    return _baseModel.getTreeTraversal();
  }

  protected MetadataEvaluator createMetadataEvaluator()
  {
    return _baseModel.getXmlMetadataResolver().getMetadataEvaluator();
  }

  /**
   * The base model's resolver, unless a subclass makes its own.
   */
  protected XmlMetadataResolver createXmlMetadataResolver(MetadataEvaluator evaluator)
  {
    return _baseModel.getXmlMetadataResolver();
  }

  //
  // Hooks
  //

  /**
   * Called when the view has been attached to its context and base model.
   */
  protected void postAttachmentHook()
  {
  }

  /**
   * Called after attachment, once the view listens to the base model.
   */
  protected void postCreationHook()
  {
  }

  /**
   * Handles an event of the base model: transforms it and fires the result to this view's
   * listeners.
   */
  protected void handleModelChangeEvent(XmlModelEvent event)
  {
    XmlModelEvent viewEvent = transformModelEvent(event);
    if (viewEvent != null)
      fireModelEvent(viewEvent, false);
  }

  /**
   * Handles the base model's invalidation: passes it on.
   */
  protected void handleModelInvalidateEvent(XmlModelEvent event)
  {
    fireInvalidateEvent(new XmlModelEvent(this, event.getChangeRoot(), event.getChangeFlags(),
                                          event.getPropertyChanges(), event.getSelectionsAdded(),
                                          event.getSelectionsRemoved(),
                                          event.getBaseModelDomChanges(),
                                          event.getNodeChangeDetails()));
  }

  /**
   * The event this view fires for an event of the base model, or null for none.
   */
  protected XmlModelEvent transformModelEvent(XmlModelEvent modelChangeEvent)
  {
    NodeChangeDetails details = modelChangeEvent.getNodeChangeDetails();
    if (details != null && details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
      details = transformNodeChangeDetails(details);
    XmlModelEvent viewEvent =
      new XmlModelEvent(this, modelChangeEvent.getChangeRoot(), modelChangeEvent.getChangeFlags(),
                        modelChangeEvent.getPropertyChanges(),
                        modelChangeEvent.getSelectionsAdded(),
                        modelChangeEvent.getSelectionsRemoved(),
                        modelChangeEvent.getBaseModelDomChanges(), details);
    viewEvent.setInUndoOrRedo(modelChangeEvent.isInUndoOrRedo());
    return transformModelEventHook(viewEvent);
  }

  /**
   * Last chance to change the view's event before it is fired.
   */
  protected XmlModelEvent transformModelEventHook(XmlModelEvent modelChangeEvent)
  {
    modelChangeEvent.prepareForDelivery();
    return modelChangeEvent;
  }

  /**
   * The details as seen by this view.
   */
  protected NodeChangeDetails transformNodeChangeDetails(NodeChangeDetails modelDetails)
  {
    return modelDetails;
  }

  public String toString()
  {
    return getClass().getSimpleName() + "[" + _usage + "]";
  }
}
