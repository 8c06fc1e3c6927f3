/*
 * Creates a new DesignTimeStreamHandler for any URL protocol whose name starts with orajdevdte,
 * and returns null for every other protocol.
 */
package oracle.jdevimpl.webapp.design;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public final class DesignTimeStreamHandlerFactory
  implements URLStreamHandlerFactory
{
  // Implements URLStreamHandlerFactory

  @Override
  public URLStreamHandler createURLStreamHandler(final String protocol)
  {
    if (protocol.startsWith("orajdevdte"))
    {
      return new DesignTimeStreamHandler();
    }

    return null;
  }
}
