package oracle.jdevimpl.webapp.common;

import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.AbstractModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Callback asked when data is imported (dropped or pasted) into a model: it tells whether an
 * insertion that the content model refuses becomes valid by its doing, and moves an insertion to
 * a better position. Callbacks are registered per model class in
 * {@link ImportDataCallbackRegistry}.
 */
public abstract class ImportDataCallback
{
  /**
   * A subclass takes effect once registered with ImportDataCallbackRegistry for a model class.
   * Returning null from updateInsertionPosition leaves the position to the other callbacks.
   */
  protected ImportDataCallback()
  {
  }

  /**
   * @param model the model the nodes go into
   * @param insertedNodeKeys the keys of the nodes inserted
   * @param parentNode the parent they are inserted into
   * @return true if this callback will move the insertion where it is valid
   */
  public abstract boolean willMakeInsertValid(AbstractModel model, List insertedNodeKeys,
                                              Node parentNode);

  /**
   * @param model the model the nodes go into
   * @param nodes the nodes inserted
   * @param location the position asked for
   * @return the position to insert at instead, or null to keep the one asked for
   */
  public abstract DomPosition updateInsertionPosition(AbstractModel model, NodeList nodes,
                                                      DomPosition location);
}
