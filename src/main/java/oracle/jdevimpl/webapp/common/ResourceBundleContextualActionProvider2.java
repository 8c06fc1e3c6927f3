package oracle.jdevimpl.webapp.common;

/**
 * Gives the contextual actions that put a text into a resource bundle.
 */
public class ResourceBundleContextualActionProvider2
{
}
