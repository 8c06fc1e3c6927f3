package oracle.jdevimpl.webapp.util;

/**
 * Resource bundles in pages: whether text may be edited through a bundle, and the tags and
 * settings that make a bundle's strings available to a page.
 */
public final class ResourceBundleUtils
{
  private ResourceBundleUtils()
  {
  }
}
