package oracle.jdevimpl.webapp.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registry of the import data callbacks, keyed by model class. The callbacks of a model are
 * those registered for its class and for the classes it extends.
 */
public final class ImportDataCallbackRegistry
{
  private ImportDataCallbackRegistry()
  {
  }

  public static void registerImportDataCallback(Class<? extends XmlModel> modelClass,
                                                ImportDataCallback callback)
  {
    synchronized (_sCallbacks)
    {
      // Keyed by the exact class. Registering the same callback twice makes it be asked twice.
      List<ImportDataCallback> list = _sCallbacks.get(modelClass);
      if (list == null)
      {
        list = new ArrayList<ImportDataCallback>();
        _sCallbacks.put(modelClass, list);
      }
      list.add(callback);
    }
  }

  public static void unregisterImportDataCallback(Class<? extends XmlModel> modelClass,
                                                  ImportDataCallback callback)
  {
    synchronized (_sCallbacks)
    {
      List<ImportDataCallback> list = _sCallbacks.get(modelClass);
      if (list != null)
        list.remove(callback);
    }
  }

  /**
   * @return the callbacks for the model, those of its own class first
   */
  public static List<ImportDataCallback> getImportDataCallbacks(XmlModel model)
  {
    if (model == null)
      return Collections.emptyList();
    // Gathered under the lock into a new list, so callers run the callbacks without holding it.
    List<ImportDataCallback> result = new ArrayList<ImportDataCallback>();
    synchronized (_sCallbacks)
    {
      // Walks superclasses up to Object, not interfaces. For a model of class B extending A, B's
      // callbacks come before A's.
      for (Class c = model.getClass(); c != null; c = c.getSuperclass())
      {
        List<ImportDataCallback> list = _sCallbacks.get(c);
        if (list != null)
          result.addAll(list);
      }
    }
    return result;
  }

  /**
   * @return true if a callback of the model's base model will make the insertion valid
   */
  public static boolean willMakeInsertValid(AbstractModel model, List insertedNodeKeys, Node parentNode)
  {
    // Callbacks are chosen by the base model's class but are given model itself. model must not be
    // null. The first true ends the search, so later callbacks are not asked.
    for (ImportDataCallback callback : getImportDataCallbacks(model.getBaseModel()))
    {
      if (callback.willMakeInsertValid(model, insertedNodeKeys, parentNode))
        return true;
    }
    return false;
  }

  /**
   * @return the position the callbacks of the model's base model move the insertion to, each
   *         from where the one before left it; the location itself when none moves it
   */
  public static DomPosition updateInsertionPosition(AbstractModel model, NodeList nodes,
                                                    DomPosition location)
  {
    for (ImportDataCallback callback : getImportDataCallbacks(model.getBaseModel()))
    {
      // Chained: each callback sees the position the one before returned. E.g. A moves it to p1, B
      // returns null, C gets p1.
      DomPosition moved = callback.updateInsertionPosition(model, nodes, location);
      if (moved != null)
        location = moved;
    }
    return location;
  }

  /**
   * Every access is synchronized on this map.
   */
  private static final Map<Class, List<ImportDataCallback>> _sCallbacks =
    new LinkedHashMap<Class, List<ImportDataCallback>>();
}
