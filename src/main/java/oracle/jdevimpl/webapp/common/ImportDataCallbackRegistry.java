package oracle.jdevimpl.webapp.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.model.XmlModel;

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
    List<ImportDataCallback> result = new ArrayList<ImportDataCallback>();
    synchronized (_sCallbacks)
    {
      for (Class c = model.getClass(); c != null; c = c.getSuperclass())
      {
        List<ImportDataCallback> list = _sCallbacks.get(c);
        if (list != null)
          result.addAll(list);
      }
    }
    return result;
  }

  private static final Map<Class, List<ImportDataCallback>> _sCallbacks =
    new LinkedHashMap<Class, List<ImportDataCallback>>();
}
