package oracle.jdevimpl.webapp.common.datatransfer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.bali.xml.model.XmlModel;
import oracle.javatools.datatransfer.AugmentableTransferable;
import oracle.javatools.datatransfer.DataTransferPlugin;
import oracle.javatools.datatransfer.DataTransferPluginFactory;

/**
 * Registry of data transfer plug-in factories, keyed by model class. When data of a model is
 * copied or dragged, the plug-ins of its class and of the classes it extends add their data.
 */
public final class DataTransferPluginFactoryRegistry
{
  private DataTransferPluginFactoryRegistry()
  {
  }

  /**
   * Factories are appended, so one registered twice runs twice. The factories of a class keep
   * their registration order.
   */
  public static void registerDataTransferPluginFactory(Class<? extends XmlModel> modelClass,
                                                       DataTransferPluginFactory factory)
  {
    synchronized (_sFactories)
    {
      List<DataTransferPluginFactory> list = _sFactories.get(modelClass);
      if (list == null)
      {
        list = new ArrayList<DataTransferPluginFactory>();
        _sFactories.put(modelClass, list);
      }
      list.add(factory);
    }
  }

  /**
   * Lets the plug-ins of the model add their data to a transferable.
   */
  public static void augment(XmlModel model, AugmentableTransferable transferable)
  {
    // Plug-ins run in getFactories order. A factory that returns null adds nothing.
    for (DataTransferPluginFactory factory : getFactories(model))
    {
      DataTransferPlugin plugin = factory.createPlugin(transferable);
      if (plugin != null)
        plugin.augment(transferable);
    }
  }

  /**
   * @return the factories for the model, those of its own class first
   */
  public static List<DataTransferPluginFactory> getFactories(XmlModel model)
  {
    List<DataTransferPluginFactory> result = new ArrayList<DataTransferPluginFactory>();
    if (model == null)
      return result;
    synchronized (_sFactories)
    {
      // The walk goes from the model's class up through its superclasses, so factories of the most
      // specific class come first. Only exact class keys match; interfaces are not looked up.
      for (Class c = model.getClass(); c != null; c = c.getSuperclass())
      {
        List<DataTransferPluginFactory> list = _sFactories.get(c);
        if (list != null)
          result.addAll(list);
      }
    }
    // The result is a new list, so callers may change it and augment runs the factories without
    // holding the lock.
    return result;
  }

  private static final Map<Class, List<DataTransferPluginFactory>> _sFactories =
    new LinkedHashMap<Class, List<DataTransferPluginFactory>>();
}
