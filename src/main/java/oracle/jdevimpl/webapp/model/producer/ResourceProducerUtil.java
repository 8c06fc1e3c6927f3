/*
 * Helpers shared by the producers: reading a stream fully into bytes, decoding bytes into text,
 * and taking a resource's time stamp and size. UrlResourceProducer compares two of these stamps to
 * tell whether a resource changed.
 */
package oracle.jdevimpl.webapp.model.producer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import java.net.URL;
import java.net.URLConnection;

import java.nio.charset.Charset;

import oracle.javatools.util.Pair;

/**
 * Reading resources: bytes, text, and the time stamp and size that tell whether they changed.
 */
public final class ResourceProducerUtil
{
  private ResourceProducerUtil()
  {
  }

  /**
   * The resource's last-modified time and size in bytes, (0, -1) when it cannot be reached.
   */
  public static Pair<Long, Integer> getLastModified(URL url)
  {
    if (url == null)
      return new Pair<Long, Integer>(0L, -1);
    try
    {
      // A file URL is checked on the file system without opening a connection. A missing file
      // gives (0, -1), the same result as an unreachable URL.
      if ("file".equals(url.getProtocol()))
      {
        File file = new File(url.toURI());
        return file.exists() ? new Pair<Long, Integer>(file.lastModified(), (int)file.length())
                             : new Pair<Long, Integer>(0L, -1);
      }
      URLConnection connection = url.openConnection();
      try
      {
        return new Pair<Long, Integer>(connection.getLastModified(),
                                       connection.getContentLength());
      }
      finally
      {
        // Getting the input stream and closing it here ends the connection once the header values
        // have been read.
        connection.getInputStream().close();
      }
    }
    catch (Exception e)
    {
      // Any failure, including a file URL that is no valid URI, gives (0, -1) rather than an
      // exception.
      return new Pair<Long, Integer>(0L, -1);
    }
  }

  static byte[] readBytes(InputStream in) throws IOException
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int n; (n = in.read(buffer)) > 0; )
        out.write(buffer, 0, n);
      return out.toByteArray();
    }
    finally
    {
      // The stream is closed even when reading fails, so the caller gives up the stream it passes
      // in.
      in.close();
    }
  }

  /**
   * Decodes a resource's bytes: by its byte-order mark, else by a CSS @charset rule, else as
   * UTF-8.
   */
  static String decode(byte[] bytes)
  {
    if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb &&
        (bytes[2] & 0xff) == 0xbf)
      return new String(bytes, 3, bytes.length - 3, Charset.forName("UTF-8"));
    if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
      return new String(bytes, 2, bytes.length - 2, Charset.forName("UTF-16BE"));
    if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe)
      return new String(bytes, 2, bytes.length - 2, Charset.forName("UTF-16LE"));
    // ISO-8859-1 maps each byte to one char, so offsets in head equal byte offsets. Only the first
    // 100 bytes are looked at.
    String head = new String(bytes, 0, Math.min(bytes.length, 100), Charset.forName("ISO-8859-1"));
    if (head.startsWith("@charset \""))
    {
      // 10 is the length of '@charset "'. For '@charset "ISO-8859-2";' the closing quote is at 20,
      // and substring(10, 20) is the charset name.
      int end = head.indexOf('"', 10);
      if (end > 10)
      {
        try
        {
          // The whole array is decoded, including the @charset rule itself.
          return new String(bytes, Charset.forName(head.substring(10, end)));
        }
        catch (Exception e)
        {
          // unknown charset: read as UTF-8
        }
      }
    }
    return new String(bytes, Charset.forName("UTF-8"));
  }
}
