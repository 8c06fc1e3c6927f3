package oracle.jdevimpl.webapp.common.datatransfer;

/**
 * Registry of data transfer plug-in factories, keyed by model class.
 */
public final class DataTransferPluginFactoryRegistry
{
  private DataTransferPluginFactoryRegistry()
  {
  }
}
