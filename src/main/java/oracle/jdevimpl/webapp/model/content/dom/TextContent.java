/*
 * Stores a text node's characters as a window of a char buffer that may be larger than the text,
 * and edits that window in place, widening or compacting it only when needed. Each edit first
 * moves the node's edit positions (insertedText and deletedText), then changes the buffer, then
 * fires a TextEvent on the owning document if notification is requested and the node has a
 * document. Line breaks are kept in _mBreaks, either built directly by setLines or recomputed
 * lazily from _mDirty when getBreaks, getBreakCount or containForcedBreak is called.
 */
package oracle.jdevimpl.webapp.model.content.dom;

import java.text.BreakIterator;
import java.util.Iterator;

import javax.swing.text.Segment;

import oracle.jdevimpl.webapp.model.events.TextEvent;
import oracle.jdevimpl.webapp.model.range.PositionImpl;

/**
 * Represents the textual content of elements.
 */
public class TextContent extends GenericNode implements OTextContent
{
  /**
   * Text content.
   */
  private char[] _mCharData;

  /**
   * Start offset in _mCharData for this node.
   */
  private int _mStartOffset;
  /**
   * Number of chars of the text; the text is _mCharData[_mStartOffset .. _mStartOffset +
   * _mLength), so the buffer can hold unused chars before and after it.
   */
  private int _mLength;

  /**
   * True when in <XMP> or <PRE> element.
   * <p/>
   * Valid only when TextContent is not dirty.
   */
  private boolean _mInPre;
  /**
   * Set by every edit; tells _checkInit that _mBreaks, _mBreakCount and _mForcedBreak are stale
   * and must be rebuilt before they are read.
   */
  private boolean _mDirty;

  /**
   * Break offsets relative to the start of the text, each pointing at the first char after a
   * break.
   */
  private int[] _mBreaks;
  private int _mBreakCount;

  /**
   * Valid only when _mInPre is true. Always false when _mInPre is false.
   */
  private boolean _mForcedBreak;

  public TextContent()
  {
    super();
    _mName = NODE_NAME;
  }
  
  /**
   * A TextContent node is always a child of some other node.
   * 
   * @return same as regular getName().
   * 
   * @see ONode#getName
   */
  public String getQualifiedName()
  {
    return getName();
  }

  /**
   * @return always null
   */
  public Iterator getChildren()
  {
    return null;
  }

  /**
   * @return always false
   */
  public boolean mayHaveChildren()
  {
    return false;
  }
  
    public short getOContentType()
    {
        return 2;
    }

  public int getLastOffset()
  {
    return getTextLength();
  }

  public void preAccept(ContentVisitor visitor)
  {
    visitor.preVisit(this);
  }

  public void postAccept(ContentVisitor visitor)
  {
    visitor.postVisit(this);
  }

  public String getText()
  {
    // An empty node may still have a null buffer, so this avoids building a String from it.
    if (_mLength == 0)
    {
      return "";
    }
    return new String(_mCharData, _mStartOffset, _mLength);
  }

  public int getTextLength()
  {
    return _mLength;
  }

  public Segment getCharSegment()
  {
    // The Segment points at the node's own buffer, so later edits here change what it sees.
    return new Segment(_mCharData, _mStartOffset, _mLength);
  }

  public char getCharAt(int offset)
  {
    if (_mLength == 0)
    {
      // Empty text returns the null char instead of reading the buffer; otherwise offset is not
      // range-checked against the text.
      return 0;
    }
    return _mCharData[_mStartOffset + offset];
  }

  public String substringText(int offset, int length)
  {
    // The start offset must name an existing char, so on empty text every call throws.
    if (length < 0 || offset < 0 || offset > _mLength - 1)
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    return new String(_mCharData, _mStartOffset + offset, length);
  }

  public int[] getBreaks()
  {
    _checkInit();
    return _mBreaks;
  }

  public int getBreakCount()
  {
    _checkInit();
    return _mBreakCount;
  }

  public boolean containForcedBreak()
  {
    _checkInit();
    return _mForcedBreak;
  }

  /**
   * The existing char array is reused when it is large enough. If notify is
   * true, a TextEvent of type TEXT_SET is sent with the old and new text
   * content.
   *
   * lines are lines with the line feed chars removed (including forced
   * breaks). Any other whitespace in lines[i>0] is part of the line itself.
   *
   * @param lines
   * @param notify
   * @param inPre
   */
  public void setLines(final String[] lines, final boolean notify,
                       final boolean inPre)
  {
    String oldValue = null;
    boolean oldInPre = false;
    if (notify && (getDocument() != null))
    {
      oldValue = getText();
      oldInPre = _mInPre;
    }
    _mInPre = inPre;
    // Breaks are built here directly, so _mDirty is cleared instead of waiting for _init. E.g.
    // lines {"ab","cde"}: length 5; not in pre there is one break at 2, in pre two breaks {2,5}
    // and a forced break.
    _mForcedBreak = (inPre && (lines.length > 1));
    _mBreakCount = (inPre ? lines.length : lines.length - 1);
    _mBreaks = new int[_mBreakCount];
    _mStartOffset = 0;
    // Compute length
    _mLength = 0;
    for (int i = 0; i < lines.length; i++)
    {
      _mLength += lines[i].length();
    }
    if (_mCharData == null || _mCharData.length < _mLength)
    {
      _mCharData = new char[_mLength];
    }
    int offset = 0;
    for (int i = 0; i < lines.length; i++)
    {
      int len = lines[i].length();
      lines[i].getChars(0, len, _mCharData, offset);
      offset += len;
      if (i < _mBreakCount)
      {
        _mBreaks[i] = offset;
      }
    }
    _mDirty = false;
    if (notify && (getDocument() != null))
    {
      getDocument().fireTextEvent(
        new TextEvent((short) 1, getDocument(), this, 0,
                      oldValue, oldInPre, getText(), getText(), _mInPre));
    }
  }

  /**
   * Reuses the existing char array whenever possible. Functionally
   * equivalent to setText(str, true, inPre). A TextEvent of type
   * TEXT_SET is sent with the old and new text content.
   *
   * @param str
   * @param inPre
   */
  public void setText(final String str, final boolean inPre)
  {
    setText(str, true, inPre);
  }

  /**
   * Reuses the existing char array whenever possible. If notify is true, a
   * TextEvent of type TEXT_SET is sent with the old and new text content.
   *
   * @param str
   * @param notify
   * @param inPre
   */
  public void setText(final String str, final boolean notify,
                      final boolean inPre)
  {
    // Positions are collapsed to 0 while the old length is still known; after the text is replaced
    // they could not be mapped.
    deletedText(0, getTextLength());
    String oldValue = null;
    boolean oldInPre = false;
    if (notify && (getDocument() != null))
    {
      oldValue = getText();
      oldInPre = _mInPre;
    }
    _mStartOffset = 0;
    _mLength = str.length();
    final int arrayLength = (_mCharData == null ? 0 : _mCharData.length);
    // The old buffer is reused when it can hold the new text, which may leave stale chars past
    // _mLength; those are never read.
    if (arrayLength >= _mLength)
    {
      if (_mLength > 0)
      {
        str.getChars(0, _mLength, _mCharData, 0);
      }
    }
    else
    {
      _mCharData = str.toCharArray();
    }
    // Breaks are not computed here; marking dirty makes the next break query rebuild them from the
    // new text.
    _mDirty = true;
    _mForcedBreak = false;
    _mInPre = inPre;
    _mBreaks = null;
    _mBreakCount = 0;
    if (notify && (getDocument() != null))
    {
      final String newText = getText();
      getDocument().fireTextEvent(
        new TextEvent((short) 1, getDocument(), this, 0,
                      oldValue, oldInPre, oldValue, newText, newText,
                      _mInPre));
    }
  }

  public void insertText(final int offset, final String arg)
  {
    insertText(offset, arg, true);
  }

  public void insertText(final int offset, final String arg,
                         final boolean notify)
  {
    // Positions are shifted before the buffer changes, so they are moved relative to the old text.
    insertedText(offset, arg.length());
    String oldValue = null;
    boolean oldInPre = false;
    if (notify && (getDocument() != null))
    {
      oldValue = getText();
      oldInPre = _mInPre;
    }
    _mDirty = true;
    if (_mCharData == null)
    {
      _mCharData = arg.toCharArray();
      _mStartOffset = 0;
      _mLength = arg.length();
    }
    else
    {
      final int newLength = arg.length();
      // Not enough room even in the whole buffer: a new array of exactly the new length is built
      // from the head, the inserted string and the tail.
      if (_mCharData.length < _mLength + newLength)
      {
        final char[] tmpArray = new char[_mLength + newLength];
        System.arraycopy(_mCharData, _mStartOffset, tmpArray, 0, offset);
        arg.getChars(0, newLength, tmpArray, offset);
        System.arraycopy(_mCharData, _mStartOffset + offset, tmpArray, offset +
                         newLength, _mLength - offset);
        _mCharData = tmpArray;
        _mStartOffset = 0;
      }
      else
      {
        // The buffer is big enough, but the room after the text is too short, so the text is first
        // moved to index 0. E.g. array length 8, start 3, length 4: inserting one char fits
        // (3+4+1=8), while inserting two compacts first.
        if (_mCharData.length < _mStartOffset + _mLength + newLength)
        {
          System.arraycopy(_mCharData, _mStartOffset, _mCharData, 0, _mLength);
          _mStartOffset = 0;
        }
        // System.arraycopy copies overlapping ranges correctly, so the tail can be shifted right
        // within the same array.
        System.arraycopy(_mCharData, _mStartOffset + offset, _mCharData,
                         _mStartOffset + offset + newLength, _mLength - offset);
        arg.getChars(0, newLength, _mCharData, _mStartOffset + offset);
      }
      _mLength += newLength;
    }
    if (notify && (getDocument() != null))
    {
      getDocument().fireTextEvent(
        new TextEvent((short) 0, getDocument(), this,
                      offset, oldValue, oldInPre, arg, getText(), _mInPre));
    }
  }

  public void deleteText(int offset, int count)
  {
    deleteText(offset, count, true);
  }

  public void deleteText(int offset, int count, final boolean notify)
  {
    deletedText(offset, count);
    // Negative counts and offsets at or past the end change nothing and fire no event.
    if (count < 0 || offset >= _mLength)
    {
      return;
    }
    // A count that runs past the end is cut to the rest of the text. E.g. length 5, offset 3,
    // count 10 deletes 2 chars.
    if (count > _mLength - offset)
    {
      count = _mLength - offset;
    }
    String oldValue = null;
    String deletedPart = null;
    if (notify && (getDocument() != null))
    {
      oldValue = getText();
      deletedPart = new String(_mCharData, _mStartOffset + offset, count);
    }
    _mDirty = true;
    // Deleting from the front only moves the window start, with no copying.
    if (offset == 0)
    {
      _mStartOffset += count;
    }
    else
    {
      System.arraycopy(_mCharData, _mStartOffset + offset + count,
                       _mCharData, _mStartOffset + offset, _mLength - offset -
                       count);
    }
    _mLength -= count;
    if (notify && (getDocument() != null))
    {
      getDocument().fireTextEvent(
        new TextEvent((short) 2, getDocument(), this,
                      offset, oldValue, _mInPre, deletedPart, getText(),
                      _mInPre));
    }
  }

  public void appendText(final String arg)
  {
    appendText(arg, true);
  }

  public void appendText(final String arg, final boolean notify)
  {
    // An empty node may have no buffer yet, so it goes through setText, which can allocate one;
    // otherwise this is an insert at the end.
    if (getTextLength() == 0)
    {
      setText(arg, notify, _mInPre);
    }
    else
    {
      insertText(getTextLength(), arg, notify);
    }
  }

  /**
   * Splits the content at the given offset point. Inserts the
   * new text content as a sibling node in the parent.
   * A TextEvent is sent for the part removed from this node.
   */
  public OTextContent splitText(final int offset)
  {
    if (offset < 0 || offset > _mLength)
    {
      throw new ArrayIndexOutOfBoundsException();
    }
    final boolean inPre = _mInPre;
    final String newText = new String(_mCharData, _mStartOffset + offset,
                                      _mLength - offset);
    String oldValue = null;
    boolean oldInPre = false;
    if (getDocument() != null)
    {
      oldValue = getText();
      oldInPre = _mInPre;
    }
    // This node keeps the first offset chars by shrinking the window; the tail was copied into
    // newText above.
    _mLength = offset;
    _mDirty = true;
    _mForcedBreak = false;
    _mInPre = inPre;
    _mBreaks = null;
    _mBreakCount = 0;
    if (getDocument() != null)
    {
      getDocument().fireTextEvent(
        new TextEvent((short) 2, getDocument(), this,
                      offset, oldValue, oldInPre, newText, getText(), _mInPre));
    }
    // The clone's buffer is dropped so setText gives the new node its own array holding only the
    // tail, without sending an event.
    final TextContent newTextNode = (TextContent)clone(0);
    newTextNode._mCharData = null;
    newTextNode._mBreaks = null;
    newTextNode.setText(newText, false, inPre);
    // Needs a parent; the new node is put directly after this one.
    final int index = getParent().indexOf(this);
    _mParent.insertChildAt(newTextNode, index + 1);
    return newTextNode;
  }

  public boolean isPreformatted()
  {
    return _mInPre;
  }

  private void _checkInit()
  {
    if (_mDirty)
    {
      _init();
    }
  }
  /**
   * One line BreakIterator shared by all TextContent instances, created on first use.
   */
  private static BreakIterator _sLineBreaker;

  private void _init()
  {
    if (_mInPre)
    {
      _initBreaksInPre();
    }
    else
    {
      _initBreaksNonPre();
    }
    _mDirty = false;
  }

  /**
   * Called by _init().
   */
  private void _initBreaksInPre()
  {
    _mBreakCount = 0;
    _mForcedBreak = false;
    _mBreaks = null;
    // Breaks in preformatted text are only the newline chars. E.g. "a\nbc\n" gives breaks {2,5}
    // and a forced break.
    final int endOffset = _mStartOffset + _mLength;
    for (int i = _mStartOffset; i < endOffset; ++i)
    {
      if (_mCharData[i] == '\n')
      {
        ++_mBreakCount;
      }
    }
    if (_mBreakCount > 0)
    {
      _mForcedBreak = true;
      _mBreaks = new int[_mBreakCount];
      int breakIndex = 0;
      for (int i = _mStartOffset; i < endOffset; ++i)
      {
        if (_mCharData[i] == '\n')
        {
          _mBreaks[breakIndex++] = i + 1 - _mStartOffset;
        }
      }
    }
  }

  /**
   * Called by _init().
   */
  private void _initBreaksNonPre()
  {
    if (_sLineBreaker == null)
    {
      _sLineBreaker = BreakIterator.getLineInstance();
    }
    final Segment text = getCharSegment();
    // Counts breaks in a first pass to size the array, then resets the iterator and fills it in a
    // second pass.
    _sLineBreaker.setText(text);
    _mBreakCount = 0;
    // break positions are absolute indexes into the segment's array
    final int length = text.getEndIndex();
    // The break at the very end of the text is not stored.
    for (int aBreak = _sLineBreaker.next(); ((aBreak != BreakIterator.DONE) &&
                                             (aBreak != length)); aBreak = _sLineBreaker.next())
    {
      _mBreakCount++;
    }
    _mBreaks = new int[_mBreakCount];
    _sLineBreaker.setText(text);
    int index = 0;
    for (int aBreak = _sLineBreaker.next(); ((aBreak != BreakIterator.DONE) &&
                                             (aBreak != length)); aBreak = _sLineBreaker.next())
    {
      // Break positions are indexes into the whole buffer, so the segment's begin index is
      // subtracted to make them relative to the text.
      _mBreaks[index++] = aBreak - text.getBeginIndex();
    }
  }

  protected void insertedText(final int offset, final int length)
  {
    PositionImpl curr = _mFirstPosition;
    // Skips positions before the insertion point; every position from the first one at or after it
    // is moved right by length.
    while ((curr != null) && (curr.getOffset() < offset))
    {
      curr = curr.getNext();
    }
    while (curr != null)
    {
      curr.updatePosition(this, curr.getIndex() + length, false);
      curr = curr.getNext();
    }
  }

  protected void deletedText(final int offset, final int length)
  {
    PositionImpl curr = _mFirstPosition;
    while ((curr != null) && (curr.getOffset() < offset))
    {
      curr = curr.getNext();
    }
    final int end = offset + length;
    // Positions inside the deleted range collapse to its start, and positions after it move left
    // by length. E.g. offset 2, length 3: a position at 4 goes to 2 and one at 7 goes to 4.
    while ((curr != null) && (curr.getIndex() <= end))
    {
      curr.updatePosition(this, offset, false);
      curr = curr.getNext();
    }
    while (curr != null)
    {
      curr.updatePosition(this, curr.getIndex() - length, false);
      curr = curr.getNext();
    }
  }
  
  public OContent clone(int depth)
  {
      try
      { 
          // The shallow clone still shares the arrays; cloneInner gives it its own copies so edits
          // to either node do not change the other.
          TextContent clone = (TextContent)clone(); // shallow clone
          cloneInner(clone, depth);
          return clone;
      }
      catch (CloneNotSupportedException notCloneable)
      { 
          return null;
      }
  }
  
  protected void cloneInner(TextContent clone, int depth)
  {
      if (_mCharData!=null)
      {         
          clone._mCharData = new char [_mCharData.length];
          System.arraycopy(_mCharData, 0, clone._mCharData, 0, _mCharData.length);
      }
      if (_mBreaks!=null)
      {         
          clone._mBreaks = new int [_mBreaks.length];
          System.arraycopy(_mBreaks, 0, clone._mBreaks, 0, _mBreaks.length);
      }
      super.cloneInner(clone, depth);
  }
  
}
