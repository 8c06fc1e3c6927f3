package oracle.jdevimpl.webapp.common;

/**
 * Registry of the import data callbacks, keyed by model class.
 */
public final class ImportDataCallbackRegistry
{
  private ImportDataCallbackRegistry()
  {
  }
}
