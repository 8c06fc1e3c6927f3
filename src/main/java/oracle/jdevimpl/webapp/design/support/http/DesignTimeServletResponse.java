package oracle.jdevimpl.webapp.design.support.http;

import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;

/**
 * Response of the design-time servlet container. Nothing is sent anywhere: what the servlet writes
 * is captured, as characters through getWriter or as bytes through getOutputStream (one or the
 * other, as the servlet specification requires), and read back with getChars or getBytes.
 */
public class DesignTimeServletResponse
  implements ServletResponse
{
  /**
   * Creates an empty response: buffer size 8192, no content type, encoding or locale set, and a
   * content length of -1, which counts as unset.
   */
  public DesignTimeServletResponse()
  {
  }

  //
  // Captured content
  //

  /**
   * True once the servlet wrote through getOutputStream.
   */
  public boolean isBytes()
  {
    return _bytes != null;
  }

  /**
   * True once the servlet wrote through getWriter.
   */
  public boolean isChars()
  {
    return _chars != null;
  }

  public byte[] getBytes()
    throws IOException
  {
    if (_bytes == null)
    {
      throw new IllegalStateException("The response holds no byte content");
    }
    _outputStream.flush();
    return _bytes.toByteArray();
  }

  public char[] getChars()
  {
    if (_chars == null)
    {
      throw new IllegalStateException("The response holds no character content");
    }
    _writer.flush();
    return _chars.toCharArray();
  }

  /**
   * The length set by setContentLength, or else the number of bytes or characters written so far.
   */
  public int getContentLength()
  {
    // A length set by the servlet wins even when it differs from what was written. Any negative
    // value, including the -1 that reset restores, counts as unset.
    if (_contentLength >= 0)
    {
      return _contentLength;
    }
    if (_bytes != null)
    {
      return _bytes.size();
    }
    if (_chars != null)
    {
      _writer.flush();
      // For writer content this is a count of characters, not encoded bytes.
      return _chars.size();
    }
    return 0;
  }

  //
  // ServletResponse
  //

  public String getCharacterEncoding()
  {
    // ISO-8859-1 is the servlet specification's default when no encoding was set.
    return _characterEncoding == null ? "ISO-8859-1" : _characterEncoding;
  }

  public String getContentType()
  {
    if (_contentType == null)
    {
      return null;
    }
    // The charset is appended only when the stored type carries none. For example, "text/html"
    // with encoding "UTF-8" gives "text/html;charset=UTF-8".
    if (_characterEncoding != null && _contentType.indexOf("charset") < 0)
    {
      return _contentType + ";charset=" + _characterEncoding;
    }
    return _contentType;
  }

  public ServletOutputStream getOutputStream()
    throws IOException
  {
    if (_chars != null)
    {
      throw new IllegalStateException("getWriter has already been called for this response");
    }
    if (_bytes == null)
    {
      // The buffer size is only the initial capacity: the byte array grows without limit, and
      // nothing is ever sent out when it fills.
      _bytes = new ByteArrayOutputStream(_bufferSize);
      _outputStream = new ServletOutputStream()
        {
          public void write(int b)
          {
            // Every write commits the response, so isCommitted turns true on the first byte rather
            // than when a buffer fills.
            _committed = true;
            _bytes.write(b);
          }

          public void write(byte[] b, int off, int len)
          {
            _committed = true;
            _bytes.write(b, off, len);
          }
        };
    }
    return _outputStream;
  }

  public PrintWriter getWriter()
    throws IOException
  {
    if (_bytes != null)
    {
      throw new IllegalStateException("getOutputStream has already been called for this response");
    }
    if (_chars == null)
    {
      // The encoding is checked once, here, so an unknown one fails getWriter. Characters are
      // stored as chars, so the encoding is never applied to them.
      String encoding = getCharacterEncoding();
      if (!Charset.isSupported(encoding))
      {
        throw new UnsupportedEncodingException(encoding);
      }
      _chars = new CharArrayWriter(_bufferSize);
      // PrintWriter routes write(char[]), write(String) and print through these three methods, so
      // every path marks the response committed.
      _writer = new PrintWriter(_chars)
        {
          public void write(int c)
          {
            _committed = true;
            super.write(c);
          }

          public void write(char[] buf, int off, int len)
          {
            _committed = true;
            super.write(buf, off, len);
          }

          public void write(String s, int off, int len)
          {
            _committed = true;
            super.write(s, off, len);
          }
        };
    }
    return _writer;
  }

  public void setCharacterEncoding(String charset)
  {
    // Ignored once the writer is handed out, as the specification says.
    if (_chars == null && charset != null)
    {
      _characterEncoding = charset;
    }
  }

  public void setContentLength(int len)
  {
    _contentLength = len;
  }

  /**
   * A "charset=" parameter of the type also sets the character encoding, until the writer is
   * handed out. "text/html;charset=UTF-8" gives type "text/html" and encoding "UTF-8".
   */
  public void setContentType(String type)
  {
    if (type == null)
    {
      _contentType = null;
      return;
    }
    int semicolon = type.indexOf(';');
    if (semicolon < 0)
    {
      _contentType = type.trim();
      return;
    }
    _contentType = type.substring(0, semicolon).trim();
    // The search is case-insensitive and starts at the semicolon, so only a parameter can supply
    // the charset.
    int charsetIndex = type.toLowerCase(Locale.ENGLISH).indexOf("charset=", semicolon);
    if (charsetIndex >= 0)
    {
      String charset = type.substring(charsetIndex + "charset=".length()).trim();
      int end = charset.indexOf(';');
      if (end >= 0)
      {
        charset = charset.substring(0, end).trim();
      }
      // A quoted value such as "\"UTF-8\"" loses its quotes. A lone quote character is kept as it
      // is.
      if (charset.length() > 1 && charset.startsWith("\"") && charset.endsWith("\""))
      {
        charset = charset.substring(1, charset.length() - 1);
      }
      // This goes through setCharacterEncoding, so it is ignored once the writer exists.
      setCharacterEncoding(charset);
    }
  }

  public void setBufferSize(int size)
  {
    // The size is the initial capacity of the content buffer, so it cannot change once that buffer
    // exists.
    if (_bytes != null || _chars != null)
    {
      throw new IllegalStateException("Content has already been written");
    }
    // Sizes below 32, including negative ones, become 32.
    _bufferSize = Math.max(size, 32);
  }

  public int getBufferSize()
  {
    return _bufferSize;
  }

  public void flushBuffer()
    throws IOException
  {
    if (_writer != null)
    {
      _writer.flush();
    }
    if (_outputStream != null)
    {
      _outputStream.flush();
    }
    // This commits the response even when nothing was written.
    _committed = true;
  }

  /**
   * Drops the content written so far; the response keeps whichever of writer or stream it handed
   * out.
   */
  public void resetBuffer()
  {
    if (_writer != null)
    {
      // Pending writer output is flushed first, so it cannot land in the buffer after the reset.
      _writer.flush();
      _chars.reset();
    }
    if (_bytes != null)
    {
      _bytes.reset();
    }
  }

  public boolean isCommitted()
  {
    return _committed;
  }

  public void reset()
  {
    // Content type, encoding, locale, buffer size and the chosen writer or stream are all kept.
    resetBuffer();
    _contentLength = -1;
    _committed = false;
  }

  public void setLocale(Locale loc)
  {
    _locale = loc;
  }

  public Locale getLocale()
  {
    return _locale == null ? Locale.getDefault() : _locale;
  }

  private String _characterEncoding;
  private String _contentType;
  private int _contentLength = -1;
  private int _bufferSize = 8192;
  private boolean _committed;
  private Locale _locale;

  private ByteArrayOutputStream _bytes;
  private ServletOutputStream _outputStream;
  private CharArrayWriter _chars;
  private PrintWriter _writer;
}
