package oracle.jdevimpl.webapp.design.support.jsp;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * The page-level JspWriter of the design-time page context. Output is kept in a character buffer
 * and written to the response's writer when the buffer fills (with auto flush), on flush, and when
 * the page context is released. The writer is reused across renderings through init and recycle.
 */
public class DesignTimeJspWriter
  extends JspWriter
{
  public DesignTimeJspWriter(int bufferSize, boolean autoFlush, ServletResponse response)
  {
    // The superclass records size and flag; init repeats that with the value clamped and allocates
    // the buffer.
    super(bufferSize, autoFlush);
    init(bufferSize, autoFlush, response);
  }

  /**
   * Prepares the writer for a new rendering into the given response. A buffer size of 0 or less
   * makes the writer unbuffered.
   */
  public void init(int bufferSize, boolean autoFlush, ServletResponse response)
  {
    // A size of 0 or below makes the writer unbuffered; getRemaining then returns 0.
    this.bufferSize = Math.max(bufferSize, 0);
    this.autoFlush = autoFlush;
    _response = response;
    // A buffer of the same size is reused. Its old characters stay in the array but are
    // unreachable once _nextChar is 0.
    if (this.bufferSize > 0 && (_buffer == null || _buffer.length != this.bufferSize))
    {
      _buffer = new char[this.bufferSize];
    }
    _nextChar = 0;
    _flushed = false;
    _closed = false;
    // _out is dropped so the next output fetches the writer of the new response.
    _out = null;
  }

  /**
   * Drops the response and buffered content so the writer holds no references between renderings.
   */
  public void recycle()
  {
    // The buffer array is kept for reuse by the next init.
    _response = null;
    _out = null;
    _nextChar = 0;
    _flushed = false;
    _closed = false;
  }

  /**
   * Writes the buffered characters to the response without flushing the response itself.
   */
  public void flushBuffer()
    throws IOException
  {
    if (_nextChar == 0)
    {
      return;
    }
    // Once any buffered content has reached the response, clear() refuses to run.
    _flushed = true;
    _ensureOut();
    _out.write(_buffer, 0, _nextChar);
    _nextChar = 0;
  }

  private void _ensureOut()
    throws IOException
  {
    if (_out == null)
    {
      if (_response == null)
      {
        throw new IOException("No response to write to");
      }
      // The response's writer is fetched only on first output, so a page that writes nothing never
      // calls getWriter.
      _out = _response.getWriter();
    }
  }

  private void _ensureOpen()
    throws IOException
  {
    if (_closed)
    {
      throw new IOException("Stream closed");
    }
  }

  /**
   * Called when the buffer is full: flushes it with auto flush, otherwise reports an overflow.
   */
  private void _bufferFull()
    throws IOException
  {
    if (autoFlush)
    {
      flushBuffer();
    }
    else
    {
      throw new IOException("JSP buffer overflow");
    }
  }

  //
  // Writer
  //

  public void write(int c)
    throws IOException
  {
    _ensureOpen();
    if (bufferSize == 0)
    {
      _ensureOut();
      _out.write(c);
      return;
    }
    // A full buffer is flushed only when another character arrives. Without auto flush this
    // throws, and the character is not stored.
    if (_nextChar >= bufferSize)
    {
      _bufferFull();
    }
    _buffer[_nextChar++] = (char)c;
  }

  public void write(char[] cbuf, int off, int len)
    throws IOException
  {
    _ensureOpen();
    // The check off + len < 0 catches int overflow of the sum.
    if ((off < 0) || (off > cbuf.length) || (len < 0) || ((off + len) > cbuf.length) || ((off + len) < 0))
    {
      throw new IndexOutOfBoundsException();
    }
    if (len == 0)
    {
      return;
    }
    // With auto flush, a chunk at least as large as the buffer first flushes pending content,
    // which keeps the order, and then bypasses the buffer. Without auto flush it fills the buffer
    // and overflows.
    if (bufferSize == 0 || (len >= bufferSize && autoFlush))
    {
      // Too large for the buffer: flush what is there and write straight through.
      flushBuffer();
      _ensureOut();
      _out.write(cbuf, off, len);
      return;
    }
    int end = off + len;
    while (off < end)
    {
      int count = Math.min(bufferSize - _nextChar, end - off);
      System.arraycopy(cbuf, off, _buffer, _nextChar, count);
      off += count;
      _nextChar += count;
      // A write that exactly fills the buffer leaves it full; the next write then flushes it or
      // overflows.
      if (_nextChar >= bufferSize && off < end)
      {
        _bufferFull();
      }
    }
  }

  public void write(char[] cbuf)
    throws IOException
  {
    write(cbuf, 0, cbuf.length);
  }

  public void write(String s, int off, int len)
    throws IOException
  {
    _ensureOpen();
    if (bufferSize == 0)
    {
      _ensureOut();
      _out.write(s, off, len);
      return;
    }
    int end = off + len;
    while (off < end)
    {
      if (_nextChar >= bufferSize)
      {
        _bufferFull();
      }
      int count = Math.min(bufferSize - _nextChar, end - off);
      s.getChars(off, off + count, _buffer, _nextChar);
      off += count;
      _nextChar += count;
    }
  }

  public void write(String s)
    throws IOException
  {
    if (s == null)
    {
      // A null string is written as "null", as PrintWriter does.
      s = "null";
    }
    write(s, 0, s.length());
  }

  //
  // JspWriter
  //

  public void newLine()
    throws IOException
  {
    // Uses the platform line separator, so the output differs between systems.
    write(_LINE_SEPARATOR);
  }

  public void print(boolean b)
    throws IOException
  {
    write(b ? "true" : "false");
  }

  public void print(char c)
    throws IOException
  {
    write(c);
  }

  public void print(int i)
    throws IOException
  {
    write(String.valueOf(i));
  }

  public void print(long l)
    throws IOException
  {
    write(String.valueOf(l));
  }

  public void print(float f)
    throws IOException
  {
    write(String.valueOf(f));
  }

  public void print(double d)
    throws IOException
  {
    write(String.valueOf(d));
  }

  public void print(char[] s)
    throws IOException
  {
    write(s);
  }

  public void print(String s)
    throws IOException
  {
    write(s == null ? "null" : s);
  }

  public void print(Object obj)
    throws IOException
  {
    write(String.valueOf(obj));
  }

  public void println()
    throws IOException
  {
    newLine();
  }

  public void println(boolean x)
    throws IOException
  {
    print(x);
    println();
  }

  public void println(char x)
    throws IOException
  {
    print(x);
    println();
  }

  public void println(int x)
    throws IOException
  {
    print(x);
    println();
  }

  public void println(long x)
    throws IOException
  {
    print(x);
    println();
  }

  public void println(float x)
    throws IOException
  {
    print(x);
    println();
  }

  public void println(double x)
    throws IOException
  {
    print(x);
    println();
  }

  public void println(char[] x)
    throws IOException
  {
    print(x);
    println();
  }

  public void println(String x)
    throws IOException
  {
    print(x);
    println();
  }

  public void println(Object x)
    throws IOException
  {
    print(x);
    println();
  }

  /**
   * Discards the buffer; once content has been flushed this is an error, as the JSP specification
   * says.
   */
  public void clear()
    throws IOException
  {
    // An unbuffered writer always refuses: clear throws IOException here, while clearBuffer throws
    // IllegalStateException.
    if (bufferSize == 0 || _flushed)
    {
      throw new IOException("Illegal to clear() after the buffer has been flushed");
    }
    _nextChar = 0;
  }

  public void clearBuffer()
    throws IOException
  {
    if (bufferSize == 0)
    {
      throw new IllegalStateException("Illegal to clearBuffer() with an unbuffered writer");
    }
    // Unlike clear, clearBuffer is allowed after a flush.
    _nextChar = 0;
  }

  public void flush()
    throws IOException
  {
    flushBuffer();
    // The response's writer is flushed only if it was ever fetched.
    if (_out != null)
    {
      _out.flush();
    }
  }

  public void close()
    throws IOException
  {
    // Without a response, close does nothing and leaves the writer open. A second close is a
    // no-op.
    if (_closed || _response == null)
    {
      return;
    }
    flush();
    _closed = true;
  }

  public int getRemaining()
  {
    return bufferSize - _nextChar;
  }

  private static final String _LINE_SEPARATOR = System.getProperty("line.separator");

  private ServletResponse _response;
  private Writer _out;
  private char[] _buffer;
  private int _nextChar;
  private boolean _flushed;
  private boolean _closed;
}
