package oracle.jdevimpl.webapp.model.producer;

import java.io.IOException;
import java.io.InputStream;

import java.net.URL;

import oracle.javatools.util.Pair;

/**
 * The resource at a URL. Remembers the time stamp and size of what it read, so it can tell when
 * the resource changed.
 */
public class UrlResourceProducer implements ResourceProducer
{
  private URL _mURL;
  private Pair<Long, Integer> _mReadStamp;

  /**
   * @param url the resource's URL; null for a resource that has none (e.g. text of the page)
   */
  public UrlResourceProducer(URL url)
  {
    _mURL = url;
  }

  public URL getResourceURL()
  {
    return _mURL;
  }

  /**
   * A stream of the resource's bytes; the caller closes it.
   */
  protected InputStream getResourceStream() throws IOException
  {
    URL url = getResourceURL();
    if (url == null)
      throw new IOException("The resource has no URL");
    // The stamp is taken before the stream opens and is kept only once opening succeeds, so a
    // failed read leaves the previous stamp. A change after the stamp was taken shows up as
    // expired on the next check.
    Pair<Long, Integer> stamp = ResourceProducerUtil.getLastModified(url);
    InputStream in = url.openStream();
    _mReadStamp = stamp;
    return in;
  }

  public byte[] getResourceByteArray()
  {
    try
    {
      return ResourceProducerUtil.readBytes(getResourceStream());
    }
    catch (IOException e)
    {
      return null;
    }
  }

  public String getResourceText()
  {
    byte[] bytes = getResourceByteArray();
    return (bytes == null) ? null : ResourceProducerUtil.decode(bytes);
  }

  public ResourceProducer getDerivedResourceProducer(String relativePath)
  {
    return new DerivedUrlResourceProducer(getResourceURL(), relativePath);
  }

  public boolean canExpire()
  {
    // Without a URL there is nothing to check again.
    return getResourceURL() != null;
  }

  public boolean isExpired()
  {
    // A resource never read cannot have changed since it was read.
    if (_mReadStamp == null || !canExpire())
      return false;
    return !_mReadStamp.equals(ResourceProducerUtil.getLastModified(getResourceURL()));
  }

  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    // The exact class must match, so a DerivedUrlResourceProducer never equals a plain
    // UrlResourceProducer for the same URL.
    if (other == null || other.getClass() != getClass())
      return false;
    URL url = getResourceURL();
    URL otherURL = ((UrlResourceProducer)other).getResourceURL();
    // External forms are compared instead of using URL.equals, which can look up host names.
    return (url == null) ? otherURL == null
                         : otherURL != null && url.toExternalForm().equals(otherURL.toExternalForm());
  }

  public int hashCode()
  {
    URL url = getResourceURL();
    return (url == null) ? 0 : url.toExternalForm().hashCode();
  }

  public String toString()
  {
    return getClass().getSimpleName() + "[" + getResourceURL() + "]";
  }
}
