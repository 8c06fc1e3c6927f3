/*
 * Presents a DOM CharacterData node as read-only OTextContent, delegating every call to m_Content
 * when set; otherwise the mutators throw UnsupportedOperationException. Without a delegate it
 * caches the text as a char array and computes break offsets on demand. Breaks follow each newline
 * when the text is in pre mode and come from a line BreakIterator otherwise. _clearData drops
 * these caches whenever the pre mode or the text length changes, and _checkInit rebuilds them
 * lazily.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import java.text.BreakIterator;

import javax.swing.text.Segment;

import oracle.jdevimpl.webapp.model.content.dom.ContentVisitor;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.range.PositionImpl;

import org.w3c.dom.CharacterData;

public class OTextContentProxy
  extends ONodeProxy
  implements OTextContent
{
  public OTextContentProxy(OTextContent txt)
  {
    super(txt);
  }

  public OTextContentProxy(CharacterData cd)
  {
    // Only this constructor sets the source character data that the non-delegating branches read,
    // and it marks the break cache as needing a build.
    super(cd);

    _mCharacterData = cd;

    _mDirty = true;
  }

  public String getName()
  {
    return "#text";
  }

  public String getQualifiedName()
  {
    return getName();
  }

  public void setInPre(boolean iam)
  {
    if (m_Content == null)
    {
      // The previous flag is saved on every call, even when the mode does not change; a real
      // change clears the caches because breaks depend on the mode.
      _mOldInPre = _mInPre;
      if (_mInPre != iam)
      {
        _clearData();
      }
      _mInPre = iam;
    }
  }

  public boolean getOldPre()
  {
    return _mOldInPre;
  }

  public boolean getPre()
  {
    return _mInPre;
  }

  public Segment getCharSegment()
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).getCharSegment();
    }

    _updateCharData();

    // The segment wraps the cached array directly, and its length is read from the live character
    // data.
    return new Segment(_mCharData, 0, _mCharacterData.getLength());
  }

  public char getCharAt(int offset)
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).getCharAt(offset);
    }

    // Empty text gives the NUL char without building the cache; an offset past the text throws
    // ArrayIndexOutOfBoundsException.
    if (_mCharacterData.getLength() == 0)
    {
      return 0;
    }

    _updateCharData();

    return _mCharData[offset];
  }

  public int[] getBreaks()
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).getBreaks();
    }

    _checkInit();

    return _mBreaks;
  }

  public int getBreakCount()
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).getBreakCount();
    }

    _checkInit();

    return _mBreakCount;
  }

  public boolean containForcedBreak()
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).containForcedBreak();
    }

    _checkInit();

    return _mForcedBreak;
  }

  public String getText()
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).getText();
    }

    if (_mCharacterData.getLength() == 0)
    {
      return "";
    }

    return _mCharacterData.getData();
  }

  public int getTextLength()
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).getTextLength();
    }

    return _mCharacterData.getLength();
  }

  public void setText(String value, boolean isPre)
  {
    if (m_Content != null)
    {
      ((OTextContent) m_Content).setText(value, isPre);
      return;
    }
    throw new UnsupportedOperationException("setText() is not supported on proxy.");
  }

  public String substringText(int offset, int count)
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).substringText(offset, count);
    }

    return _mCharacterData.substringData(offset, count);
  }
  public void appendText(String text)
  {
    if (m_Content != null)
    {
      ((OTextContent) m_Content).appendText(text);
      return;
    }
    throw new UnsupportedOperationException("appendText() is not supported on proxy.");
  }
  
  public void insertText(int offset, String text)
  {
    if (m_Content != null)
    {
      ((OTextContent) m_Content).insertText(offset, text);
      return;
    }
    throw new UnsupportedOperationException("insertText() is not supported on proxy.");
  }
  
  public void deleteText(int offset,int length)
  {
    if (m_Content != null)
    {
      ((OTextContent) m_Content).deleteText(offset, length);
      return;
    }
    throw new UnsupportedOperationException("deleteText() is not supported on proxy.");
  }

  public OTextContent splitText(int position)
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).splitText(position);
    }
    throw new UnsupportedOperationException("splitText() is not supported on proxy.");
  }
  
  public boolean isPreformatted()
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).isPreformatted();
    }
    
    return _mInPre;
  }

  public void preAccept(ContentVisitor aVisitor)
  {
    aVisitor.preVisit(this);
  }

  public void postAccept(ContentVisitor aVisitor)
  {
    aVisitor.postVisit(this);
  }

  public int getLastOffset()
  {
    if (m_Content != null)
    {
      return ((OTextContent) m_Content).getLastOffset();
    }

    return getTextLength();
  }

  /**
   * Positions before the first one whose offset reaches offset stay as they are. From that one on,
   * each index grows by deltaLength and is marked not on; with deltaLength 2, index 5 becomes 7.
   */
  protected void insertedText(int offset, int deltaLength)
  {
    PositionImpl pos = _mFirstPosition;

    // Adjust inside positions
    while (pos != null)
    {
      if (pos.getOffset() >= offset)
      {
        break;
      }

      pos = pos.getNext();
    }

    while (pos != null)
    {
      pos.updatePosition(this, pos.getIndex() + deltaLength, false);

      pos = pos.getNext();
    }
  }

  protected void deletedText(int offset, int deltaLength)
  {
    PositionImpl pos = _mFirstPosition;

    while (pos != null)
    {
      if (pos.getOffset() >= offset)
      {
        break;
      }

      pos = pos.getNext();
    }

    while (pos != null)
    {
      // The bound is inclusive. With offset 2 and deltaLength 3, indexes 4 and 5 collapse to 2,
      // while 7 moves to 4 in the next loop.
      if (pos.getIndex() > (offset + deltaLength))
      {
        break;
      }

      pos.updatePosition(this, offset, false);

      pos = pos.getNext();
    }

    while (pos != null)
    {
      pos.updatePosition(this, pos.getIndex() - deltaLength, false);

      pos = pos.getNext();
    }
  }

  private void _checkInit()
  {
    // The char data is refreshed first, because a length change there clears the caches and sets
    // _mDirty, which forces the rebuild below.
    _updateCharData();

    if (_mDirty)
    {
      _init();
    }
  }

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
   * A break is the offset just after each '\n', so "ab\ncd\n" gives {3, 6} and sets the
   * forced-break flag. Text with no newline leaves the count at 0 and the break array null.
   */
  private void _initBreaksInPre()
  {
    // Count the number of breaks
    _mBreakCount = 0;

    int length = _mCharacterData.getLength();

    for (int i = 0; i < length; i++)
    {
      if (_mCharData[i] == '\n')
      {
        _mBreakCount++;
      }
    }

    if (_mBreakCount > 0)
    {
      _mForcedBreak = true;
      _mBreaks      = new int[_mBreakCount];

      int currBreak = 0;

      for (int i = 0; i < length; i++)
      {
        if (_mCharData[i] == '\n')
        {
          _mBreaks[currBreak++] = i + 1;
        }
      }
    }
  }

  private void _initBreaksNonPre()
  {
    // A single line iterator is created lazily and shared by all instances.
    if (_sLineBreaker == null)
    {
      _sLineBreaker = BreakIterator.getLineInstance();
    }

    Segment segment = getCharSegment();

    _sLineBreaker.setText(segment);

    _mBreakCount = 0;

    // Makes two passes, first counting and then filling, and skips the break at the end of the
    // text. "hello world" gives {6}, and no forced break is ever set in this mode.
    int end   = segment.count;
    int start = _sLineBreaker.next();

    while (start != BreakIterator.DONE && start != end)
    {
      _mBreakCount++;
      start = _sLineBreaker.next();
    }

    _mBreaks = new int[_mBreakCount];

    _sLineBreaker.setText(segment);

    int i = 0;

    start = _sLineBreaker.next();

    while (start != BreakIterator.DONE && start != end)
    {
      _mBreaks[i++] = start - segment.getBeginIndex();

      start = _sLineBreaker.next();
    }
  }

  private void _updateCharData()
  {
    if (_mCharData != null)
    {
      String tempData = _mCharacterData.getData();

      // A change in the text is detected only by comparing lengths before the array is rebuilt.
      if (tempData.length() != _mCharData.length)
      {
        _clearData();
      }
    }

    if (_mCharData == null)
    {
      _mCharData = _mCharacterData.getData().toCharArray();
    }
  }

  private void _clearData()
  {
    // Leaves everything in its unbuilt state, so the next access rebuilds the char array and the
    // breaks.
    _mDirty            = true;
    _mForcedBreak      = false;
    _mBreaks           = null;
    _mBreakCount       = 0;
    _mCharData         = null;
  }

  public OContent clone(int depth)
  {
    try
    {
      OTextContentProxy retTxt = (OTextContentProxy) clone();

      cloneInner(retTxt, depth);

      return retTxt;
    }
    catch (CloneNotSupportedException cnse)
    {
    }

    return null; //this should be never called
  }

  protected void cloneInner(OTextContentProxy retTxt, int depth)
    throws CloneNotSupportedException
  {
    super.cloneInner(retTxt, depth);

    // The arrays are copied so the clone's caches do not share storage, while the character data
    // reference is shared through Object.clone.
    if (_mCharData != null)
    {
      retTxt._mCharData = new char[_mCharData.length];

      System.arraycopy(_mCharData, 0, retTxt._mCharData, 0,
                       _mCharData.length);
    }

    if (_mBreaks != null)
    {
      retTxt._mBreaks = new int[_mBreaks.length];

      System.arraycopy(_mBreaks, 0, retTxt._mBreaks, 0, _mBreaks.length);
    }
  }

  private CharacterData _mCharacterData;
  private char[]        _mCharData;
  private int[]         _mBreaks;
  private int           _mBreakCount;
  private boolean       _mForcedBreak;
  private boolean       _mInPre;
  private boolean       _mOldInPre;
  /**
   * True when the break data must be rebuilt from the current text.
   */
  private boolean       _mDirty;

  private static BreakIterator _sLineBreaker;
}
