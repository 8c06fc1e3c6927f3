// Stand-in for the host IDE's resource bundle support (oracle.ide.resourcebundle); not the host's code.
package oracle.ide.resourcebundle;

import oracle.javatools.resourcebundle.ResourceBundleWrapper;

/** Told of the bundle found for a page (null when there is none). */
public interface ResourceBundleCallback
{
    void foundBundle(ResourceBundleWrapper bundle);
}
