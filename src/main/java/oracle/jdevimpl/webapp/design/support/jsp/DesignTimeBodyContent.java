package oracle.jdevimpl.webapp.design.support.jsp;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Iterator;
import java.util.Stack;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * 
 * Simple implementation of the javax.servlet.jsp.tagext.BodyContent 
 * class.
 */

public final class DesignTimeBodyContent extends BodyContent {

  /**
   * Growth step for the buffer; also the size clear() resets to, so a cleared body drops any
   * earlier growth.
   */
  private int DEFAULT_BUFFER_SIZE = 8192;
  private char[] _mBuffer;                              // the internal buffer
  protected int _mBufferSize = DEFAULT_BUFFER_SIZE;     // size of the buffer
  /**
   * Count of valid chars in _mBuffer; getString, getReader and writeOut expose only [0,
   * _mNextChar).
   */
  private int _mNextChar;                               // index of next char to write
  private boolean _mClosed;                             // true iff this instance is closed
  private Writer _mWriter;                              // The writer this BodyContent
                                                        // should use if set, otherwise
                                                        // null.
  private int _mBufferSizeSave;                         // Saved buffer size
  /**
   * Start markers held back until a matching end marker arrives; if the pair is adjacent neither
   * is ever written.
   */
  private Stack<String> _mDTMarkers;
  static String _mLineSeparator = System.getProperty("line.separator");

  /**
   * Constructor.
   *
   * @param writer the enclosing writer
   */

  public DesignTimeBodyContent(JspWriter writer) {
    super(writer);
    _mBuffer = new char[_mBufferSize]; // prealloc the buffer
    _mNextChar = 0;                    // start writing at character 0
    _mClosed = false;
    _mDTMarkers = new Stack<String>();
  }

  /**
   * Write a character.
   *
   * @exception IOException if there is an I/O error
   */

  public void write(int c) throws IOException {

    // Every write path checks _mWriter first; when a writer is set, content bypasses the buffer
    // and the marker stack entirely.
    synchronized (lock) {

      if (_mWriter != null) {
        _mWriter.write(c);
      } else {
        ensureOpen();
        // Pending start markers are flushed before any non-marker content so they stay in front of
        // it in the output.
        _writeMarkers();
        // Grows by at least DEFAULT_BUFFER_SIZE, so a single char always fits afterwards.
        if (_mNextChar >= _mBufferSize) {
          // re-alloc the buffer
          reAllocBuff(1);
        }

        _mBuffer[_mNextChar++] = (char)c;
      }
    }
  }

  /**
   * Write a portion of an array of characters.
   *
   * @param buffer array of characters
   * @param offset offset in the buffer to begin writing from
   * @param length number of chars to write
   *
   * @exception IOException if there is an I/O error
   */

  public void write(char[] buffer, int offset, int length) 
       throws IOException {

    synchronized (lock) {

      if (_mWriter != null) {
        _mWriter.write(buffer, offset, length);
      } else {

        ensureOpen();
        _writeMarkers();

        // avoid int overflow
        if ((offset < 0) || (offset > buffer.length) || (length < 0) ||
          ((offset + length) > buffer.length) || ((offset + length) < 0)) {
          throw new IndexOutOfBoundsException();
        } else if (length == 0) {
          return;
        }


        // Grows even when length exactly equals the free space, leaving spare room rather than a
        // full buffer.
        if (length >= (_mBufferSize - _mNextChar)) {
          reAllocBuff(length);
        }

        System.arraycopy(buffer, offset, _mBuffer, _mNextChar, length);
        _mNextChar += length;
      }
    }
  }

  /**
   * Write an array of characters.
   *
   * @param buffer array of  characters.
   *
   * @exception IOException if there is an I/O error
   */

  public void write(char[] buffer) throws IOException {

    // Not under lock itself; the three-argument write takes the lock.
    if (_mWriter != null) {
      _mWriter.write(buffer);
    } else {
      write(buffer, 0, buffer.length);
    }
  }

  /**
   * Write a portion of a string.
   *
   * @param str the string
   * @param offset offset in the string to begin writing from
   * @param length number of chars to write
   *
   * @exception IOException if there is an I/O error
   */

  public void write(String str, int offset, int length) 
      throws IOException {

    synchronized (lock) {

      if (_mWriter != null) {
        _mWriter.write(str, offset, length);
      } else {

        ensureOpen();
        _writeMarkers();

        // Unlike write(String), this overload never treats its text as a marker.
        _write(str, offset, length);
      }
    }
  }

  /**
   * Write a string.
   *
   * @param str the string
   *
   * @exception IOException if there is an I/O error
   */

  public void write(String str) throws IOException {

    synchronized (lock) {

      if (_mWriter != null) {
        _mWriter.write(str);
      } else {
  
        ensureOpen();
        // A whole-string write is the only way a marker is recognised; markers split across calls,
        // or sent via char arrays, are written as plain text.
        if (_checkMarker(str))
          return;

        _write(str, 0, str.length());
      }
    }
  }

  /**
   * New size is the old size plus DEFAULT_BUFFER_SIZE, or plus length when length exceeds it. E.g.
   * size 8192, 10000 chars requested: new size 18192.
   */
  private void reAllocBuff(int length) {

    // increase the length of the buffer
    char[] tmp = new char[_mBufferSize];
    // Copies every slot, not just the _mNextChar used ones.
    System.arraycopy(_mBuffer, 0, tmp, 0, _mBuffer.length);

    // Only one growth step is taken, so callers rely on length >= free space to trigger it and on
    // the step covering length.
    if (length <= DEFAULT_BUFFER_SIZE) {
      _mBuffer = new char[ _mBufferSize + DEFAULT_BUFFER_SIZE ];
      _mBufferSize += DEFAULT_BUFFER_SIZE;
    } else {
      // bigger than the default size, allocate exactly what we need.
      _mBuffer = new char[ _mBufferSize + length ];
      _mBufferSize += length;
    }

    System.arraycopy(tmp, 0, _mBuffer, 0, tmp.length);
    tmp = null;
  }

  private void _write(String str, int offset, int length) 
      throws IOException {

    if (length >= (_mBufferSize - _mNextChar)) {
      // re-alloc the buffer
      reAllocBuff(length);
    }

    // offset + length is not range-checked here; String.getChars throws IndexOutOfBoundsException
    // for a bad range.
    str.getChars(offset, offset + length, _mBuffer, _mNextChar);
    _mNextChar += length;
  }

  /**
   * Check for Design Time Renderer/Tag markers.  Markers are 
   * stored in a stack of the same format as they'd be rendered
   * in the template for matching purposes.
   */

  private boolean _checkMarker(String str) 
      throws IOException {

    // if start or end marker store it in the the marker stack
    if (str.startsWith("<?dte ?>")) {
      // Offset 12 is the length of the "<?dte ?>" prefix plus the "<!--" that follows; the kind
      // name begins right after it.
      if ((str.startsWith(" oracle.DTE.BEFORE : ", 12)) ||
          (str.startsWith(" oracle.DTR.BEGIN : ", 12))) {
        // push the start marker on stack for matching
        _mDTMarkers.push(str); 
        return true;
      } else if (((str.startsWith(" oracle.DTR.END : ", 12)) ||
        (str.startsWith(" oracle.DTE.AFTER : ", 12))) &&
        (!_mDTMarkers.isEmpty())) {
        // pop off the top marker
        _mDTMarkers.pop();
        return true;
      }
    }
    // markers do not match, write out dangling markers
    _writeMarkers();
    return false;
  }

  /**
   * Write out any leftover start markers in the markers stack
   * that didn't find a matching end marker.
   */

  private void _writeMarkers() 
      throws IOException {

    if (_mDTMarkers != null) {
      // Stack iteration runs bottom to top, so markers come out in the order they were pushed.
      Iterator<String> markers_iter = _mDTMarkers.iterator();
      while (markers_iter.hasNext()) {
        String str = markers_iter.next();
        _write(str, 0, str.length());
      }
      // Cleared after writing so each held marker is emitted at most once.
      _mDTMarkers.clear();
    }
  }

  /**
   * Write a line separator. The line separator string is defined by the
   * system property line.separator, and is not necessarily a single newline
   * character.
   *
   * @exception IOException if an I/O error occurs
   */

  public void newLine() throws IOException {

    synchronized (lock) {

      if (_mWriter != null) {
        _mWriter.write(_mLineSeparator);
      } else {
        write(_mLineSeparator);
      }
    }
  }


 /**
  * Print a boolean value as the string <code>"true"</code> or
  * <code>"false"</code>.
  *
  * @param     b   The <code>boolean</code> to be printed
  */
  public void print(boolean b) throws IOException {

    if (_mWriter != null) {
      // Strings go through write(String), so they are also checked for markers.
      _mWriter.write(b == true ? "true" : "false");
    } else {
      write(b == true ? "true" : "false");
    }
  }


 /**
  * Print a character.
  *
  * @param     c   The <code>char</code> to be printed
  */
  public void print(char c) throws IOException {

    if (_mWriter != null) {
      _mWriter.write(String.valueOf(c));
    } else {
      write(String.valueOf(c));
    }

  }

 /**
  * Print an integer as produced by <code>{@link
  * java.lang.String#valueOf(int)}</code>.
  *
  * @param     i   The <code>int</code> to be printed
  */
  public void print(int i) throws IOException {

    if (_mWriter != null) {
      _mWriter.write(String.valueOf(i));
    } else {
      write(String.valueOf(i));
    }
  }

 /**
  * Print a long integer as produced by <code>{@link
  * java.lang.String#valueOf(long)}</code>.
  *
  * @param     l   The <code>long</code> to be printed
  */
  public void print(long l) throws IOException {

    if (_mWriter != null) {
      _mWriter.write(String.valueOf(l));
    } else {
      write(String.valueOf(l));
    }
  }

 /**
  * Print a floating-point number as produced by <code>{@link
  * java.lang.String#valueOf(float)}</code>.
  *
  * @param     f   The <code>float</code> to be printed
  */
  public void print(float f) throws IOException {

    if (_mWriter != null) {
      _mWriter.write(String.valueOf(f));
    } else {
      write(String.valueOf(f));
    }
  }

 /**
  * Print a double-precision floating-point number as produced by
  * <code>{@link java.lang.String#valueOf(double)}</code>.
  *
  * @param     d   The <code>double</code> to be printed
  */
  public void print(double d) throws IOException {

    if (_mWriter != null) {
      _mWriter.write(String.valueOf(d));
    } else {
      write(String.valueOf(d));
    }
  }

 /**
  * Print an array of characters.
  *
  * @param     s   The array of chars to be printed
  *
  * @throws  NullPointerException  If <code>s</code> is <code>null</code>
  */
  public void print(char[] s) throws IOException {

    if (_mWriter != null) {
      _mWriter.write(s);
    } else {
      write(s);
    }
  }

 /**
  * Print a string.  If the argument is <code>null</code> then the string
  * <code>"null"</code> is printed.
  *
  * @param     s   The <code>String</code> to be printed
  */
  public void print(String s) throws IOException {

    // Null becomes the literal "null" before writing, avoiding a NullPointerException from
    // str.length().
    if (s == null) {
      s = "null";
    }

    if (_mWriter != null) {
      _mWriter.write(s);
    } else {
      write(s);
    }
  }

 /**
  * Print an object as produced by the <code>{@link
  * java.lang.String#valueOf(Object)}</code> method.
  *
  * @param     obj   The <code>Object</code> to be printed
  */
  public void print(Object obj) throws IOException {

    if (_mWriter != null) {
      _mWriter.write(String.valueOf(obj));
    } else {
      write(String.valueOf(obj));
    }
  }


 /**
  * Terminate the current line by writing the line separator string.  The
  * line separator string is defined by the system property
  * <code>line.separator</code>, and is not necessarily a single newline
  * character (<code>'\n'</code>).
  */
  public void println() throws IOException {
    newLine();
  }

 /**
  * Print a boolean and then terminate the line.  This method behave as
  * though it invokes <code>{@link #print(boolean)}</code> and then
  * <code>{@link #println()}</code>.
  */
  public void println(boolean x) throws IOException {
    // Holding the lock across both calls keeps the value and its line separator together when
    // threads share this body.
    synchronized (lock) {
      print(x);
      println();
    }
  }

 /**
  * Print a character and then terminate the line.  This method behaves as
  * though it invokes <code>{@link #print(char)}</code> and then
  * <code>{@link #println()}</code>.
  */
  public void println(char x) throws IOException {
    synchronized (lock) {
      print(x);
      println();
    }
  }

 /**
  * Print an integer and then terminate the line.  This method behaves
  * as though it invokes <code>{@link #print(int)}</code> and then
  * <code>{@link #println()}</code>.
  */
  public void println(int x) throws IOException {
    synchronized (lock) {
      print(x);
      println();
    }
  }

 /**
  * Print a long integer and then terminate the line.  This method behaves
  * as though it invokes <code>{@link #print(long)}</code> and then
  * <code>{@link #println()}</code>.
  */
  public void println(long x) throws IOException {
    synchronized (lock) {
      print(x);
      println();
    }
  }

 /**
  * Print a floating-point number and then terminate the line.  This method
  * behaves as though it invokes <code>{@link #print(float)}</code> and then
  * <code>{@link #println()}</code>.
  */
  public void println(float x) throws IOException {
    synchronized (lock) {
      print(x);
      println();
    }
  }

 /**
  * Print a double-precision floating-point number and then terminate the
  * line.  This method behaves as though it invokes <code>{@link
  * #print(double)}</code> and then <code>{@link #println()}</code>.
  */
  public void println(double x) throws IOException {
    synchronized (lock) {
      print(x);
      println();
    }
  }

 /**
  * Print an array of characters and then terminate the line.  This method
  * behaves as though it invokes <code>{@link #print(char[])}</code> and
  * then <code>{@link #println()}</code>.
  */
  public void println(char[] x) throws IOException {
    synchronized (lock) {
      print(x);
      println();
    }
  }

 /**
  * Print a String and then terminate the line.  This method behaves as
  * though it invokes <code>{@link #print(String)}</code> and then
  * <code>{@link #println()}</code>.
  */
  public void println(String x) throws IOException {
    synchronized (lock) {
      print(x);
      println();
    }
  }

 /**
  * Print an Object and then terminate the line.  This method behaves as
  * though it invokes <code>{@link #print(Object)}</code> and then
  * <code>{@link #println()}</code>.
  */
  public void println(Object x) throws IOException {
    synchronized (lock) {
      print(x);
      println();
    }
  }

  /**
   * Clears the content of the buffer.
   */

  public void clear() throws IOException {

    synchronized (lock) {
        // Shrinks the buffer back to the default size. Held start markers are kept: they stand
        // after the cleared text (a JSF tag clears its parent's body before its component), and
        // their end markers are still to come.
        _mBuffer = new char[DEFAULT_BUFFER_SIZE];
        _mBufferSize = DEFAULT_BUFFER_SIZE;
        _mNextChar = 0;
    }
  }

  /**
   * Clears the contents of the buffer.
   *
   * @exception IOException if an I/O error occurs
   */

  public void clearBuffer() throws IOException {
    clear();
  }

  /**
   * Closes the body content.
   *
   * @exception IOException If an I/O error occurs
   */

  public void close() throws IOException {

    synchronized (lock) {

      // With a writer set, close is passed on and this body stays open; otherwise the buffer is
      // dropped and later writes throw.
      if (_mWriter != null) {
        _mWriter.close();
      } else {
        _mBuffer = null;
        _mClosed = true;
      }
    }
  }

  /**
   * Return the available size left in the buffer.
   *
   * @return the available size left in the buffer, 0 if a Writer is set.
   */


  public int getRemaining() {
    // Reports 0 while a writer is set, since nothing is buffered.
    return _mWriter == null ? _mBufferSize - _mNextChar : 0;
  }

  /**
   * Return a reader over the content of the buffer.
   *
   * @return reader over the body, or null if a Writer has been set.
   */


  public Reader getReader() {
    // Reader and string cover only the written chars, not the spare capacity.
    return _mWriter == null ? new CharArrayReader(_mBuffer, 0, _mNextChar) :
      null;
  }

  /**
   * Return a string containing the content of the buffer
   *
   * @return a String containing the content of the buffer, 
   *         null if a Writer has been set.
   */

  public String getString() {
    return _mWriter == null ? new String(_mBuffer, 0, _mNextChar) : null;
  }

  /**
   * Write the contents of this BodyContent into a Writer.
   *
   * @param out The writer into which to place the contents of this body 
   * evaluation
   *
   * @exception IOException if an I/O error occurs
   */

  public void writeOut(Writer out) throws IOException {
    // Does nothing while a writer is set; the content has already gone there.
    if (_mWriter == null) {
      out.write(_mBuffer, 0, _mNextChar);
    }
  }

  /**
   * Set the writer to use for storing the body content.
   *
   * If set, the content sent to this BodyContent is immediately sent
   * to the given writer, without being stored in the local
   * buffer.
   *
   * @param writer The writer
   */

  void setWriter(Writer writer) {

    _mWriter = writer;
    // while a writer is set the buffer size is reported as 0; the
    // previous size is restored when the writer is removed
    if (_mWriter != null) {
      // A bufferSize already 0 is not saved, so a second non-null writer does not overwrite the
      // first saved value.
      if (bufferSize != 0) {
        _mBufferSizeSave = bufferSize;
        bufferSize = 0;
      }
    } else {
      bufferSize = _mBufferSizeSave;
      // Removing the writer discards whatever was buffered before it was set, held markers too.
      clearBody();
      _mDTMarkers.clear();
    }
  }

  /**
   * Check to make sure that the stream has not been closed
   */

  private void ensureOpen() throws IOException {
    // Only the buffered path checks this; writes through a set writer go ahead after close.
    if (_mClosed) {
      throw new IOException("Stream closed");
    }
  }
}
