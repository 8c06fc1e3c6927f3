package oracle.jdevimpl.webapp.model.producer;

import java.io.IOException;
import java.io.InputStream;

import java.net.URL;

/**
 * A resource of the add-in itself, found next to a class (like Class.getResource). It never
 * changes while the editor runs.
 */
public class ResourceFileResourceProducer implements ResourceProducer
{
  private final Class<?> _mClass;
  private final String _mPath;

  /**
   * @param cls the class the path is relative to
   * @param path the resource's path relative to the class's package ("" for the package itself)
   */
  public ResourceFileResourceProducer(Class<?> cls, String path)
  {
    _mClass = cls;
    // A null path becomes "", so equals and hashCode need no null checks.
    _mPath = (path == null) ? "" : path;
  }

  public URL getResourceURL()
  {
    return _mClass.getResource(_mPath);
  }

  /**
   * A stream of the resource's bytes; the caller closes it.
   */
  protected InputStream getResourceStream() throws IOException
  {
    InputStream in = _mClass.getResourceAsStream(_mPath);
    if (in == null)
      throw new IOException("No resource " + _mPath + " next to " + _mClass.getName());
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

  /**
   * A resource next to this one: the relative path is taken from this resource's folder.
   */
  public ResourceProducer getDerivedResourceProducer(String relativePath)
  {
    // A colon at index 2 or later is read as a URL scheme ("http:", "file:"). One at index 0 or 1,
    // as in "c:", is not.
    if (relativePath.indexOf(':') > 1)
      return new UrlResourceProducer(_url(relativePath));
    // A leading "/" is already taken from the root of the class path, so the path is used as is.
    if (relativePath.startsWith("/"))
      return new ResourceFileResourceProducer(_mClass, relativePath);
    // Made absolute first, so ".." can leave the class's package.
    String base = _mPath;
    if (!base.startsWith("/"))
    {
      String name = _mClass.getName();
      int dot = name.lastIndexOf('.');
      // For example, class a.b.C with path "img/x.png" gives "/a/b/img/x.png". A class in the
      // default package gives "/img/x.png".
      base = "/" + ((dot < 0) ? "" : name.substring(0, dot).replace('.', '/') + "/") + base;
    }
    // The folder keeps its trailing slash: "/a/b/img/x.png" gives "/a/b/img/".
    String folder = base.substring(0, base.lastIndexOf('/') + 1);
    // For example, "../css/s.css" from "/a/b/img/" becomes "/a/b/css/s.css".
    return new ResourceFileResourceProducer(_mClass, _normalize(folder + relativePath));
  }

  public boolean canExpire()
  {
    return false;
  }

  public boolean isExpired()
  {
    return false;
  }

  public boolean equals(Object other)
  {
    if (!(other instanceof ResourceFileResourceProducer))
      return false;
    ResourceFileResourceProducer producer = (ResourceFileResourceProducer)other;
    // The class is compared by identity, and together with the path this matches hashCode.
    return producer._mClass == _mClass && producer._mPath.equals(_mPath);
  }

  public int hashCode()
  {
    return _mClass.hashCode() * 31 + _mPath.hashCode();
  }

  public String toString()
  {
    return "ResourceFileResourceProducer[" + _mClass.getName() + ", " + _mPath + "]";
  }

  /**
   * MalformedURLException is an IOException, so a bad spec gives null.
   */
  private static URL _url(String spec)
  {
    try
    {
      return new URL(spec);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Removes "./" and "segment/../" from a relative path.
   */
  private static String _normalize(String path)
  {
    // A ".." with nothing before it to drop, or after another "..", is kept. Empty segments are
    // dropped except the last, so a trailing "/" survives. For example, "/a/b/../c/./d" becomes
    // "/a/c/d", and "/a/" stays "/a/".
    java.util.LinkedList<String> parts = new java.util.LinkedList<String>();
    String[] segments = path.split("/", -1);
    for (int i = 0; i < segments.length; i++)
    {
      String segment = segments[i];
      if (segment.equals("."))
        continue;
      if (segment.equals("..") && !parts.isEmpty() && !parts.getLast().equals(".."))
        parts.removeLast();
      else if (segment.length() > 0 || i == segments.length - 1)
        parts.add(segment);
    }
    // The leading empty segment was dropped above, so the leading slash is restored from the
    // input.
    StringBuilder out = new StringBuilder(path.startsWith("/") ? "/" : "");
    for (int i = 0; i < parts.size(); i++)
      out.append(i == 0 ? "" : "/").append(parts.get(i));
    return out.toString();
  }
}
