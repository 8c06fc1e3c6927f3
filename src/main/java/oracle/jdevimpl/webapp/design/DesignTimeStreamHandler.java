package oracle.jdevimpl.webapp.design;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of the "orajdevdte" protocol: the design-time web application's class loader hands out
 * its file resources under this protocol. The URL is read as the "file:" URL with the same host,
 * port and path, without caching, so a page always sees the current file.
 */
public final class DesignTimeStreamHandler
  extends URLStreamHandler
{
  public DesignTimeStreamHandler()
  {
  }

  @Override
  protected URLConnection openConnection(URL url)
    throws IOException
  {
    // getFile() keeps the query part. The host and port are carried over unchanged.
    URL fileURL = new URL("file", url.getHost(), url.getPort(), url.getFile());
    URLConnection connection = fileURL.openConnection();
    // A cached connection could hand back contents from before the file was last edited.
    connection.setUseCaches(false);
    return connection;
  }
}
