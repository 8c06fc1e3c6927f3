/*
 * Lays out, paints and hit-tests a run of text inside an inline box, taking the text either from
 * DOM text content or from a plain char array that carries no DOM node. calculateBreaks runs once,
 * while _mBreaksTotal is -1. It loads the characters into the shared fields _mText, _mOffset and
 * _mCount, collapses white space, applies text-transform, and records the cumulative pixel width
 * at each break. Layout, caret placement, painting and hit testing all read those fields.
 * preLayout and prepareForLayout turn the break widths into the minimum and maximum widths.
 * paintChunk splits a chunk around the current selection, and drawChunkPartWithColor draws
 * characters the box font cannot show in an alternative font.
 */
package oracle.jdevimpl.webapp.view.box;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.util.Arrays;

import javax.swing.text.Segment;

import oracle.bali.ewt.graphics.GraphicUtils;
import oracle.ide.util.Assert;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.Properties;
import oracle.jdevimpl.webapp.model.css.ActiveProperties;
import oracle.jdevimpl.webapp.model.css.Fonts;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.NumberRange;
import oracle.jdevimpl.webapp.view.layout.LayoutContext;

/**
 * An inline box for one run of text; character offsets used by callers are relative to _mOffset in
 * _mText.
 */
public class TextBox
  extends InLineBox {

  // text decoration bits
  private final byte TEXT_NONE;
  /**
   * Each mask is the byte the text-decoration property assigns to its keyword, read once per box
   * so paintTextDecoration can test a combined decoration value bit by bit.
   */
  private final byte TEXT_UNDERLINE;
  private final byte TEXT_OVERLINE;
  private final byte TEXT_LINE_THROUGH;
  private final byte TEXT_BLINK;

  /**
   * Buffer that holds the displayed characters; after calculateBreaks it is the box's own copy, so
   * collapsing and case changes never reach the DOM text.
   */
  private char[] _mText;
  /**
   * Index in _mText of the first character of this box; 0 whenever the text was copied.
   */
  private int _mOffset;
  /**
   * Number of characters belonging to this box, counted from _mOffset.
   */
  private int _mCount;
  /**
   * Non-null only for boxes built from a char array; such boxes break only after '\n' and have no
   * DOM node to consult.
   */
  private StringContent _mStringContent;

  /**
   * Resolves the decoration masks from the used CSS properties before any painting can test them.
   */
  public TextBox(BoxAttributes attributes, OTextContent content) {
    super(attributes, content);
    ActiveProperties activeProperties = attributes.getUsedCssProperties();
    this.TEXT_NONE = activeProperties.TEXT_DECORATION_PROPERTY.getByte(KeywordConstants.V_NONE);
    this.TEXT_UNDERLINE = activeProperties.TEXT_DECORATION_PROPERTY.getByte(KeywordConstants.V_UNDERLINE);
    this.TEXT_OVERLINE = activeProperties.TEXT_DECORATION_PROPERTY.getByte(KeywordConstants.V_OVERLINE);
    this.TEXT_LINE_THROUGH = activeProperties.TEXT_DECORATION_PROPERTY.getByte(KeywordConstants.V_LINE_THROUGH);
    this.TEXT_BLINK = activeProperties.TEXT_DECORATION_PROPERTY.getByte(KeywordConstants.V_BLINK);
  }

  /**
   * Builds a box with no DOM content; getTextContent returns null for it, so every path checks
   * _mStringContent first.
   */
  public TextBox(BoxAttributes attributes, char[] text) {
    this(attributes, (OTextContent) null);
    _setText(text);
  }

  /**
   * Stores the array only on the first call, so a later call cannot replace text that
   * calculateBreaks may already have measured.
   */
  private void _setText(char[] charText) {
    if (this._mStringContent == null) {
      this._mStringContent = new StringContent();
      this._mStringContent.text = charText;
    }
  }

  public boolean hasBaseLine() {
    return true;
  }

  /**
   * Inner text rendering phase.
   * @param selectionPainted - tells whether selection was painted
   */
  protected void paintContentInner(Graphics g, int xOffset, int yOffset,
                                   boolean selectionPainted) {
    // We do our own selection painting here
    if (_mText == null || _mCount == 0)
      return;

    // A trailing '\n' is left out so the line-ending character is not passed to drawChars; an
    // empty box returns above before this index could go negative.
    int length = _mCount;
    if (_mText[_mOffset + length - 1] == '\n')
      length--;
    // Offset 0 is relative to the box; paintChunk adds _mOffset itself.
    paintChunk((Graphics2D) g, _mText, 0, length, xOffset, yOffset, selectionPainted);
    if (Debug.DEBUG_VIEWER && Debug.TRACE_RENDERING)
      System.out.println("Paint content: " + this);
  }

  public void paintBorder(Graphics g, int xOffset, int yOffset, int width, int height) {
  }

  protected void paintRangeContent(Graphics g, int startindex, int endindex, int xOffset, int yOffset,
                                   boolean selectionPainted) {

    // Break numbers map to character offsets: -1 means the text start, and any number past the
    // last break means _mCount. For example, with "ab\ncd" and breaks [3], the range -1..0 covers
    // characters 0..3.
    int start = this.getBrakesCharOffset(startindex);
    int end = this.getBrakesCharOffset(endindex);
    int length = end - start;
    if (length == 0)
      return;
    // Continuing the example, the range length of 3 drops to 2, so only "ab" is drawn and the
    // newline is not.
    if (containForcedBreak() && _mText[_mOffset + start + length - 1] == '\n')
      length--;
    paintChunk((Graphics2D) g, _mText, start, length, xOffset,
               yOffset,
               selectionPainted);
  }


  protected void paintTextDecoration(byte textDecoration, Graphics g,
                                     int startindex, int endindex, int xOffset, int yOffset) {
    // The decoration spans only the width of the given break range, so a split part underlines
    // just its own characters.
    paintTextDecoration(textDecoration, g, this.getWidth(startindex, endindex), xOffset, yOffset);

  }

  protected void paintTextDecoration(byte textDecoration, Graphics g, 
                                     int xOffset, int yOffset) {
    paintTextDecoration(textDecoration, g, this.getWidth(), xOffset, yOffset);
  }
  
  /**
   * Preformatted text may break only before a newline. Other text may break before any non-letter
   * unless white-space is nowrap. String-content boxes always allow it. Empty DOM text allows it
   * only when its content recorded ignored white space before it.
   */
  protected boolean canBreakBefore() {
    if (_mText != null && _mCount > 0) {
      char firstChar = _mText[_mOffset];
      if (isPreformated())
        return firstChar == '\n';
      else
        return getInlineWhiteSpace() != KeywordConstants.V_NOWRAP && !isLetter(firstChar);
    } else if (_mStringContent != null)
      return true;
    else
      return getInlineWhiteSpace() != KeywordConstants.V_NOWRAP && getTextContent().getProperties() != null &&
        getTextContent().getProperties().getProperty(Properties.IGNORED_WS_BEFORE) != null;
  }

  /**
   * Mirrors canBreakBefore on the last character, using the ignored-white-space-after property for
   * empty DOM text.
   */
  protected boolean canBreakAfter() {
    if (_mText != null && _mCount > 0) {
      char lastChar = _mText[_mOffset + _mCount - 1];
      if (isPreformated())
        return lastChar == '\n';
      else
        return getInlineWhiteSpace() != KeywordConstants.V_NOWRAP && !isLetter(lastChar);
    } else if (_mStringContent != null)
      return true;
    else
      return getInlineWhiteSpace() != KeywordConstants.V_NOWRAP && getTextContent().getProperties() != null &&
        getTextContent().getProperties().getProperty(Properties.IGNORED_WS_AFTER) != null;
  }

  /**
   * Needs at least two characters, so a box holding only "\n" never forces a break before itself.
   * Only preformatted text can force one.
   */
  protected boolean mustBreakBefore() {
    if (_mText != null && _mCount > 1) {
      char firstChar = _mText[_mOffset];
      if (isPreformated())
        return firstChar == '\n';
    }
    return false;
  }

  /**
   * A preformatted run ending in '\n' ends its line, which is how pre text gets its line breaks.
   */
  protected boolean mustBreakAfter() {
    if (_mText != null && _mCount > 0) {
      char lastChar = _mText[_mOffset + _mCount - 1];
      if (isPreformated())
        return lastChar == '\n';
    }
    return false;
  }

  /**
   * Hit-tests across the whole text; split parts go through the SplittedBoxPart overload instead.
   */
  public EditPosition getHitInfo(int x, int y) {
    int lastOffset = _mCount;
    int startOffset = 0;
    return getRangeHitInfo(this, x, y, startOffset, lastOffset);
  }

  protected EditPosition getRangeHitInfo(SplittedBoxPart box, int x, int y) {
    Assert.println(Debug.DEBUG_VIEWER && box.isSplittedBox(), "calculating hit info for the splitted text box");
    // Limits the search to the characters this split part displays.
    int startOffset = getBrakesCharOffset(box.getStartBreak());
    int lastOffset = getBrakesCharOffset(box.getEndBreak());

    // When the part is not the last, a white-space character at its end offset is excluded, so a
    // click at the far right lands before the space where the line wrapped.
    if (box.getEndBreak() != box.getTopSplittedBox().getBreaksTotal() &&
        _mText != null && _mText.length > lastOffset &&
        isWhitespace(_mText[lastOffset]))
      lastOffset--;

    return getRangeHitInfo(box, x, y, startOffset, lastOffset);
  }

  /**
   * Returns null outside the box. A position from BoxHelper.getGeneralPositionOn takes priority.
   * If the related content is another node, the position is on that node as a whole.
   */
  private EditPosition getRangeHitInfo(SplittableBox box, int x, int y, int startOffset, int lastOffset) {
    if (x < 0 || y < 0 || x >= box.getWidth() || y >= box.getHeight())
      return null;

    EditPosition on = BoxHelper.getGeneralPositionOn(x, y, this);
    if (on != null)
      return on;

    float relX = 0;
    FontMetrics metrics = getFontMetrics();
    ONode relatedContent = BoxHelper.getRelatedContent(this);
    if (relatedContent != getTextContent())
      return relatedContent.getDocument().createPosition(relatedContent);

    // Walks character widths from the left. The first character whose midpoint lies right of x
    // gets flag 4 at its index. For example, with widths 6 and 8, x=2 gives index 0 and x=5 gives
    // index 1, both with flag 4.
    for (int j = startOffset; j < lastOffset; j++) {
      float dx = metrics.charWidth(_mText[_mOffset + j]);
      if (x < relX + dx / 2)
        return relatedContent.getDocument().createPosition(j, relatedContent, 4);
      relX += dx;

      if (relX - dx / 2 >= x)
        return relatedContent.getDocument().createPosition(j, relatedContent, 8);
    }
    // Past the last character, the position is after the final character (flag 8); empty text
    // yields offset 0.
    if (lastOffset > 0)
      return relatedContent.getDocument().createPosition(lastOffset - 1,
                                                         relatedContent, 8);
    else
      return relatedContent.getDocument().createPosition(0, relatedContent);
  }

  public Shape getPositionShape(EditPosition hit) {
    // Handles only positions inside this box's own text node; positions on a node go to the
    // superclass.
    if (!hit.isOn() && hit.getNode() == getContent()) {
      // Ensures _mText and the break tables exist before offsets are measured.
      calculateBreaks();
      int index = hit.getOffset();
      boolean before = hit.isBefore();

      // An offset beyond the buffer has no caret shape here.
      if (index > _mText.length) {
        if (Debug.DEBUG_VIEWER) {
        }
        return null;
      }
      Shape caretShape = null;
      int startOffset = 0;
      int lastOffset = _mCount;
      float relX = 0;
      float relY = 0;

      // Finds the split part that holds the offset: the first part whose end lies past it, or the
      // last part when the offset equals its end. That part's absolute origin becomes the caret's
      // base.
      if (isSplittedBox()) {
        SplittedBoxPart part = this.getNextSplitted();
        boolean notFirst = false;
        while (part != null) {
          int lastChar = getBrakesCharOffset(part.getEndBreak());
          if (lastChar > index || (part.getNextSplitted() == null && lastChar == index)) {
            Point pos = part.getAbsOrigin(null);
            relX = pos.x;
            relY = pos.y;
            startOffset = getBrakesCharOffset(part.getStartBreak());
            lastOffset = getBrakesCharOffset(part.getEndBreak());

            // Same trailing white-space adjustment as getRangeHitInfo, so caret and hit testing
            // agree on where a wrapped part ends.
            if (part.getEndBreak() != this.getBreaksTotal() &&
                _mText != null && _mText.length > lastOffset &&
                isWhitespace(_mText[lastOffset]))
              lastOffset--;
            break;
          }
          notFirst = true;
          part = part.getNextSplitted();
        }
      } else {
        Point pos = getAbsOrigin(null);
        relX = pos.x;
        relY = pos.y;
      }

      FontMetrics metrics = getFontMetrics();
      // Sums widths from the part's first character up to the offset. For example, with widths 5,
      // 7 and 6 and offset 1, a caret before the character sits at origin+5, and one after it at
      // origin+12.
      for (int j = startOffset; j < index; j++) {
        float dx = metrics.charWidth(_mText[_mOffset + j]);
        relX += dx;
      }
      if (!before && index < lastOffset) {
        relX += (float) metrics.charWidth(_mText[_mOffset + index]);
      }

      // A vertical line inset by one pixel at the top and two at the bottom of the box height.
      caretShape = new Line2D.Float(relX, relY + 1, relX, relY + getHeight() - 2);

      Font font = getFont();
      // Italic fonts tilt the caret around its midpoint, taking the angle from the POSTURE
      // attribute when getItalicAngle reports 0.
      if (font.isItalic()) {
        float angle = font.getItalicAngle();
        Object posture = font.getAttributes().get(TextAttribute.POSTURE);
        if (angle == 0f && posture instanceof Float)
          angle = ((Float) posture).floatValue();
        AffineTransform rotation = AffineTransform.getRotateInstance(angle, relX, relY + 1 + getHeight() / 2);
        caretShape = rotation.createTransformedShape(caretShape);
      }
      return caretShape;
    } else
      return super.getPositionShape(hit);
  }


  public void preLayout(LayoutContext layoutContext) {

    // A requested stop leaves the previous sizes untouched.
    if (layoutContext.isLayoutStopRequested())
      return;
    super.preLayout(layoutContext);

    if (!shouldDoLayout())
      return;

    calculateBreaks();
    // Text without breaks cannot wrap, so its minimum and maximum widths both equal its full
    // width.
    if (getBreaksTotal() == 0)
      this._mMinVisibleWidth = this._mMaxVisibleWidth = this._mVisibleWidth;
    else {
      this._mMinVisibleWidth = 0;
      this._mMaxVisibleWidth = _mVisibleWidth;

      // The minimum width is the widest piece between consecutive breaks, starting at -1 (the
      // index the break helpers use for the text start); the maximum is never allowed below it.
      for (int i = -1; i < getBreaksTotal(); i++) {
        int diff = getWidth(i, i + 1);
        if (diff > this._mMinVisibleWidth)
          this._mMinVisibleWidth = diff;

      }

      if (this._mMinVisibleWidth > _mMaxVisibleWidth)
        _mMaxVisibleWidth = _mMinVisibleWidth;
    }
  }

  public void prepareForLayout(LayoutContext layoutContext,
                               int containingBlockWidth, int containingBlockHeight) {
    // Decides whether this pass must redo layout; the overridden checkDoLayout below may just
    // clear the flag.
    checkDoLayout(layoutContext);

    // we dont need to do anything if doesn't need recalculation
    if (!shouldDoLayout())
      return;
    // Drops the parts of an earlier split and zeroes the margins before breaks are measured again,
    // so stale parts and margins do not feed into the width calculation.
    destroySplittedParts();
    this._mLeftMargin = 0;
    this._mRightMargin = 0;
    this._mTopMargin = 0;
    this._mBottomMargin = 0;
    // Repeats preLayout's width calculation, so both entry points leave the same minimum and
    // maximum widths.
    calculateBreaks();
    if (getBreaksTotal() == 0)
      this._mMinVisibleWidth = this._mMaxVisibleWidth = this._mVisibleWidth;
    else {
      this._mMinVisibleWidth = 0;
      this._mMaxVisibleWidth = _mVisibleWidth;

      for (int i = -1; i < getBreaksTotal(); i++) {
        int diff = getWidth(i, i + 1);
        if (diff > this._mMinVisibleWidth)
          this._mMinVisibleWidth = diff;

      }

      if (this._mMinVisibleWidth > _mMaxVisibleWidth)
        _mMaxVisibleWidth = _mMinVisibleWidth;
    }
  }


  protected FontMetrics getFontMetrics() {
    return BoxHelper.getFontMetrics(this, getFont());
  }

  protected Font getFont() {
    return BoxAttrHelper.getFont(getBoxAttributes());
  }

  protected OTextContent getTextContent() {
    return (OTextContent) getContent();
  }

  /**
   * Built on first use with the box font's style and size, then reused for every later draw.
   */
  private Font _mAltFont = null;

  protected Font getAltFont() {
    if (this._mAltFont == null)
      this._mAltFont = Fonts.getFont("Verdana",
                                     getFont().getStyle(), getFont().getSize2D());
    return this._mAltFont;
  }

  protected FontMetrics getAltFontMetrics(Graphics g) {
    return BoxHelper.getFontMetrics(this, getAltFont());
  }

  protected Color getColor() {
    return BoxAttrHelper.getColor(getBoxAttributes());
  }


  /**
   * Returns the character offset just after a break. For example, with "ab\ncd" and breaks [3],
   * break 0 gives 3, break 1 (past the end) gives 5, and -1 gives 0.
   */
  public int getBrakesCharOffset(int breakNumber) {
    if (breakNumber == -1)
      return 0;
    if (this._mStringContent != null) {
      if (breakNumber >= _mStringContent.breaks.length)
        return _mCount;
      return this._mStringContent.breaks[breakNumber];
    }
    OTextContent tcontent = getTextContent();
    if (breakNumber >= tcontent.getBreakCount())
      return _mCount;
    return tcontent.getBreaks()[breakNumber];
  }


  /**
   * Calculates all breaks and returns the visible width of the text.
   */
  protected int calculateBreaks(int leftBP, int rightBP) {
    // The arguments are not used; the result is always the width of the whole text.
    calculateBreaks();
    return _mVisibleWidth;
  }

  private void calculateBreaks() {
    // Runs only while _mBreaksTotal is -1, so work done here is reused until that marker is reset.
    if (_mBreaksTotal != -1)
      return;
    FontMetrics fontMetrics = getFontMetrics();

    boolean needsLocalCopy = this.needsLocalCopy();
    int[] textBreaks = null;
    // String content: each '\n' is a forced break at the offset after it. For example, "ab\ncd\n"
    // gives two breaks at [3, 6] and sets the forced-break flag.
    if (_mStringContent != null) {
      _mText = this._mStringContent.text;
      this._mCount = _mStringContent.text.length;
      this._mOffset = 0;

      _mBreaksTotal = 0;
      for (int i = 0; i < this._mCount; i++)
        if (_mText[i] == '\n')
          _mBreaksTotal++;

      _mStringContent.breaks = new int[_mBreaksTotal];
      textBreaks = _mStringContent.breaks;

      _mBreaks = new int[_mBreaksTotal];
      _mForcedBreaks = new boolean[_mBreaksTotal];

      if (_mBreaksTotal > 0) {
        int breakIndex = 0;
        for (int i = 0; i < this._mCount; i++)
          if (_mText[i] == '\n')
            this._mStringContent.breaks[breakIndex++] = i + 1;

        _mContainForcedBreak = true;
      } else
        _mContainForcedBreak = false;
    } else {
      // DOM content supplies its own break offsets and forced-break flag; the text is copied here
      // when a local copy is needed, otherwise the content's segment is shared.
      OTextContent tcontent = getTextContent();
      _mBreaksTotal = tcontent.getBreakCount();
      _mBreaks = new int[_mBreaksTotal];
      _mForcedBreaks = new boolean[_mBreaksTotal];
      textBreaks = tcontent.getBreaks();

      _mContainForcedBreak = tcontent.containForcedBreak();

      _mCount = tcontent.getTextLength();

      if (needsLocalCopy) {
        _mText = tcontent.getText().toCharArray();
        _mOffset = 0;
      } else {
        Segment s = tcontent.getCharSegment();
        _mText = s.array;
        _mOffset = s.offset;
      }
    }

    // Collapsing applies only to DOM text that is not preformatted, and it works on the buffer
    // loaded above.
    if (_mStringContent == null && !isPreformated())
      _collapseWhiteSpace();

    boolean firstUp = false;
    boolean up = false;
    boolean down = false;

    // Text-transform rewrites characters, so it runs only on a local copy.
    if (needsLocalCopy) {
      KeywordValue textTransform = BoxAttrHelper.getTextTransform(getBoxAttributes());
      if (textTransform == KeywordConstants.V_UPPERCASE)
        up = true;
      else if (textTransform == KeywordConstants.V_LOWERCASE)
        down = true;
      else if (textTransform == KeywordConstants.V_CAPITALIZE)
        firstUp = true;
    }

    int charIndex = _mOffset;
    int currentWidth = 0;
    // For each break, accumulates character widths up to its offset and stores the running total
    // in _mBreaks[i]. For example, with a=5 and b=6, "ab\ncd" stores 11 at break 0, since '\n'
    // adds no width.
    for (int i = 0; i < _mBreaksTotal; i++) {
      _mForcedBreaks[i] = containForcedBreak();
      int nextBreakPos = textBreaks[i];
      char ch = _mText[charIndex];
      // Capitalize uppercases only the first character of each segment that starts at a break, not
      // every word.
      if (firstUp)
        _mText[charIndex] = Character.toUpperCase(ch);
      int lastChWidth = 0;
      for (; charIndex < nextBreakPos; charIndex++) {
        ch = _mText[charIndex];
        if (needsLocalCopy) {
          ch = getSpecialChar(ch);
          if (up)
            ch = Character.toUpperCase(ch);
          else if (down)
            ch = Character.toLowerCase(ch);
          _mText[charIndex] = ch;
        }
        if (ch == '\n')
          lastChWidth = 0;
        else
          lastChWidth = fontMetrics.charWidth(ch);

        currentWidth += lastChWidth;
      }
      _mBreaks[i] = currentWidth;
      if (isWhitespace(ch)) {
      }
    }
    // The text after the last break (or all of it when there are none) is measured the same way,
    // and only its first character is capitalized.
    if (charIndex < _mOffset + _mCount && firstUp)
      _mText[charIndex] = Character.toUpperCase(_mText[charIndex]);
    for (; charIndex < _mOffset + _mCount; charIndex++) {
      char ch = _mText[charIndex];
      if (needsLocalCopy) {
        ch = getSpecialChar(ch);
        if (up)
          ch = Character.toUpperCase(ch);
        else if (down)
          ch = Character.toLowerCase(ch);
        _mText[charIndex] = ch;
      }
      currentWidth += fontMetrics.charWidth(ch);
    }

    // The total becomes the full visible width; inline white-space handling is applied only after
    // every width is known.
    this._mVisibleWidth = (currentWidth);
    this.updateOnInlineWhiteSpace();
  }

  /**
   * Draws text (textChars[offset..offset+length]) at (xOffset, yOffset) on
   * graphics context g in the box color. Unless selectionPainted is true,
   * the selected part of the text is drawn highlighted.
   */
  private void paintChunk(Graphics2D g,
                          char[] textChars, int offset, int length,
                          int xOffset, int yOffset,
                          boolean selectionPainted
                         ) {
    // Converts the box-relative offset to an index into textChars, the same index range the
    // selection uses.
    offset += _mOffset;
    int limit = offset + length;

    int selectionStart = -1;
    int selectionEnd = -1;

    // When the caller already painted the selection, the text is drawn as if nothing were
    // selected.
    NumberRange selection =
      selectionPainted ? null : testSelection(offset, length);
    if (selection != null) {
      // Clips the selection to this chunk. For example, with chunk 0..10 and selection 3..6, three
      // characters are drawn before the selection, three highlighted and four after.
      selectionStart = Math.max(selection.start, offset);
      selectionEnd = Math.min(selection.end, limit);

      // A selection outside the chunk leaves it drawn in the normal color.
      if (selectionEnd <= offset || selectionStart >= limit) {
        // no overlap ...
        g.setColor(getColor());
        drawChunkPartWithColor(g, textChars, offset, length, xOffset, yOffset, false);
        return;
      } else {
        // paint highlighted selection background
        g.setColor(getDisplayManager().getHighlightBgColor());
        FontMetrics fm = getFontMetrics();
        // The highlight starts at the width of the unselected prefix and spans the width of the
        // selected characters, at full font height.
        int bgXOffset =
          xOffset +
          fm.charsWidth(textChars, offset, selectionStart - offset);
        int bgYOffset = yOffset;
        int bgWidth =
          fm.charsWidth(textChars, selectionStart, selectionEnd - selectionStart);
        int bgHeight = fm.getHeight();
        g.fillRect(bgXOffset, bgYOffset, bgWidth, bgHeight);

        // draw text before the selection
        int beforeSelection = selectionStart - offset;
        int afterSelection = limit - selectionEnd;
        if (beforeSelection > 0) {
          g.setColor(getColor());
          // Each piece returns its advanced x only when another piece follows it, so the next
          // piece starts where the previous one ended.
          xOffset =
             drawChunkPartWithColor(g, textChars, offset, beforeSelection, xOffset, yOffset, true);
        }

        // draw the selection
        g.setColor(getDisplayManager().getHighlightFgColor());
        xOffset =
           drawChunkPartWithColor(g, textChars, selectionStart,
                                  selectionEnd - selectionStart, xOffset, yOffset, afterSelection > 0);

        // draw text after the selection
        if (afterSelection > 0) {
          g.setColor(getColor());
          drawChunkPartWithColor(g, textChars, selectionEnd, afterSelection,  xOffset, yOffset, false);
        }

        return;
      }
    }
    g.setColor(getColor());
    drawChunkPartWithColor(g, textChars, offset, length, xOffset, yOffset, false);
  }

  /**
   * Draws length characters from offset at the box's baseline and returns x after them when
   * returnXOffset is set. Font.canDisplayUpTo yields -1 (or limit) when every character can be
   * shown.
   */
  private int drawChunkPartWithColor(Graphics2D g,
                                      char[] textChars, int offset, int length,
                                      int xOffset, int yOffset, boolean returnXOffset) {
    Font f = getFont();
    FontMetrics fm = getFontMetrics();
    int limit = offset + length;
    int upTo = f.canDisplayUpTo(textChars, offset, limit);
    int deltaY = _mBoxBaseToTop;

    if (upTo == limit || upTo == -1) {

      g.setFont(getFont());

      GraphicUtils.drawChars(g, textChars, offset, length, xOffset, yOffset + deltaY);
      if (returnXOffset)
        xOffset += fm.charsWidth(textChars, offset, length);
    } else {
      // characters the font cannot display are drawn with the alternative font
      Font sf = getAltFont();
      FontMetrics sfm = getAltFontMetrics(g);
      while (upTo != -1 && offset <= limit) {
        int len = upTo - offset;
        if (len > 0) {
          g.setFont(f);
          GraphicUtils.drawChars(g, textChars, offset, len, xOffset, yOffset + deltaY);
          xOffset +=
             fm.charsWidth(textChars, offset, len);
        }

        int startSpec = upTo;
        int num = 1;
        // For example, with limit 10 and upTo 4, characters 0..4 use the box font, then a run
        // starting at 4 is drawn in the alternative font until a displayable character or the
        // limit is reached.
        if (startSpec < limit) {
          while (startSpec + num < limit && !f.canDisplay(textChars[startSpec + num]))
            num++;
          g.setFont(sf);
          GraphicUtils.drawChars(g, textChars, startSpec, num, xOffset, yOffset + sfm.getAscent());
          xOffset += sfm.charsWidth(textChars, startSpec, num);
          offset = startSpec + num;
        }
        upTo = f.canDisplayUpTo(textChars, offset, limit);
      }
    }
    return xOffset;
  }

  /**
   * Each set bit adds one line across width w: underline two pixels above the box's base-to-bottom
   * extent, overline one pixel below the top, and line-through at mid-height. For example, with
   * base-to-top 12 and base-to-bottom 4, underline is at y=14 and line-through at y=8.
   */
  private void paintTextDecoration(byte textDecoration, Graphics g, int w, int xOffset, int yOffset) {
    if ((textDecoration & TEXT_NONE) != 0)
      return;

    int y = 0;
    if ((textDecoration & TEXT_UNDERLINE) != 0) {
      y = _mBoxBaseToTop + _mBoxBaseToBot - 2;
      g.drawLine(xOffset, yOffset + y, xOffset + w, yOffset + y);
    }
    if ((textDecoration & TEXT_OVERLINE) != 0) {
      y = 1;
      g.drawLine(xOffset, yOffset + y, xOffset + w, yOffset + y);
    }
    if ((textDecoration & TEXT_LINE_THROUGH) != 0) {
      y = 1 +
          (_mBoxBaseToTop + _mBoxBaseToBot - 1) / 2;
      g.drawLine(xOffset, yOffset + y, xOffset + w, yOffset + y);
    }
    if ((textDecoration & TEXT_BLINK) != 0) {
    }
  }

  /** The character collapsed white space is drawn as: an invisible one of no width. */
  private static final char COLLAPSED_SPACE = '\u200c';

  /**
   * White-space processing of CSS 2 for white-space normal and nowrap, on the box's copy of the
   * text: a run of white space shows as one space, and none at the start of a line or the end of
   * the block; the other white space characters become invisible and take no width, so offsets
   * into the text stay those of the content.
   */
  private void _collapseWhiteSpace() {
    // Other white-space values, such as pre, keep every character as it is.
    KeywordValue whiteSpace = BoxAttrHelper.getWhiteSpace(getBoxAttributes());
    if (whiteSpace != KeywordConstants.V_NORMAL && whiteSpace != KeywordConstants.V_NOWRAP)
      return;
    // The starting state comes from the preceding text, so a space after text that already ends in
    // white space also collapses. For example, "a  \tb" becomes 'a', ' ', invisible, invisible,
    // 'b'.
    boolean white = _followsWhiteSpace();
    int end = _mOffset + _mCount;
    for (int i = _mOffset; i < end; i++) {
      if (isWhitespace(_mText[i])) {
        _mText[i] = white ? COLLAPSED_SPACE : ' ';
        white = true;
      } else
        white = false;
    }
    // At the end of a block, every trailing space becomes invisible, including the one kept for
    // the run.
    if (_endsBlock())
      for (int i = end - 1; i >= _mOffset && (_mText[i] == ' ' || _mText[i] == COLLAPSED_SPACE); i--)
        _mText[i] = COLLAPSED_SPACE;
  }

  /**
   * Whether the text starts its block's line or follows text that ends in white space.
   */
  private boolean _followsWhiteSpace() {
    // Walks backwards over in-flow boxes, climbing out of non-replaced inline parents. Reaching a
    // block, a replaced box or the root means the text starts a line.
    Box box = this;
    for (;;) {
      Box prev = box.previousBox();
      while (prev != null && !prev.inNormalFlow())
        prev = prev.previousBox();
      if (prev == null) {
        box = box.getParent();
        if (box == null || box.getType() != BOX_INLINE || box.isReplaced())
          return true;
        continue;
      }
      // Descends into the last child of inline containers to find the text that ends right before
      // this box. Any other box, such as a replaced one, counts as non-white.
      while (!(prev instanceof TextBox) && prev.getType() == BOX_INLINE && !prev.isReplaced() &&
             prev.lastChild() != null)
        prev = prev.lastChild();
      if (!(prev instanceof TextBox))
        return false;
      // Reads the previous box's text as given rather than its collapsed buffer, and skips over
      // empty text boxes.
      char[] text = (((TextBox) prev)._mStringContent != null) ? ((TextBox) prev)._mStringContent.text :
                    ((TextBox) prev).getTextContent().getText().toCharArray();
      if (text.length > 0)
        return isWhitespace(text[text.length - 1]);
      box = prev;
    }
  }

  /**
   * Whether nothing follows the text on its line up to the end of its block.
   */
  private boolean _endsBlock() {
    // Any in-flow box after this one, at this level or after any enclosing inline box, means the
    // line continues.
    for (Box box = this; box != null && box.getType() == BOX_INLINE && !box.isReplaced(); box = box.getParent()) {
      for (Box next = box.nextBox(); next != null; next = next.nextBox())
        if (next.inNormalFlow())
          return false;
    }
    return true;
  }

  private boolean isPreformated() {
    // Anonymous boxes, white-space pre and content with forced breaks all keep their white space
    // and break only at newlines.
    return isAnnonymous() || BoxAttrHelper.getWhiteSpace(getBoxAttributes()) == KeywordConstants.V_PRE || getTextContent().containForcedBreak();
  }
  
  private boolean needsLocalCopy() {
    // Returning true makes calculateBreaks copy DOM text before collapsing or transforming it.
    return true;
  }

  protected void paintSelection(Graphics g, int xOffset, int yOffset) {
    // the selection is painted together with the text in paintChunk
  }


  protected boolean doesPaintThisSelection() {
    // Selection painting additionally needs a selection range for this box from the display
    // manager.
    return doesPaintSelection() && getDisplayManager().getSelection(this) != null;
  }

  protected boolean doesPaintSelection() {
    // Anonymous boxes never paint a selection.
    boolean selectionPaintCondition = !isAnnonymous();
    return selectionPaintCondition;
  }

  private NumberRange testSelection(int offset, int length) {
    // Returns the display manager's selected range for this box when selection painting applies;
    // the range is compared in buffer indices by paintChunk.
    if (shouldPaintSelection())
      return this.getDisplayManager().getSelection(this);
    else
      return null;
  }


  public String toString() {
    // String-content boxes have no DOM text, so their characters come from the stored array.
    if (this._mStringContent != null) {
      return "Anonymous TextBox: \"" + Arrays.toString(_mStringContent.text) + "\" X: " + this.getX() +
        " Y: " + this.getY() + " Width: " + this.getWidth() + " Height: " + this.getHeight();
    }
    OTextContent tcontent = getTextContent();
    String text = tcontent.getText();

    return "TextBox: \"" + text + "\" X: " + this.getX() + " Y: " + this.getY() +
      " Width: " + this.getWidth() + " Height: " + this.getHeight();
  }

  public static final boolean isLetter(char ch) {
    return Character.isLetter(ch);
  }

  /**
   * Only space, newline, tab and carriage return count; other characters such as no-break space
   * are treated as text.
   */
  public static final boolean isWhitespace(char ch) {
    return (ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r');
  }

  /**
   * Replaces the listed code points with the characters named in the trailing comments; every
   * other character is returned unchanged.
   */
  public static final char getSpecialChar(char ch) {
    switch (ch) {
    case 149:
    case 65463:
      return ('\u2022'); // bullet
    case 153:
      return ('\u2122'); // TM sign
    case 65429:
      return ('\u25aa'); // small black square
    default:
      return (char) (0xffff & ch); // as is
    }
  }

  /*
    *  Text and break offsets of a text box that has no DOM text content.
    */
  private static class StringContent {
    /**
     * The array passed to the char-array constructor, stored as given; breaks is filled by
     * calculateBreaks with the offset after each '\n'.
     */
    char[] text;
    int[] breaks;
  }


  protected void checkDoLayout(oracle.jdevimpl.webapp.view.layout.LayoutContext layoutContext) {
    // A clean box keeps its layout during resize-only or non-text-children passes. In that case
    // only SHOULD_DO_LAYOUT is cleared instead of redoing layout.
    if (isDirty() || (!layoutContext.isLayoutOnResize() && !layoutContext.isLayoutOnNonTextChildren()))
      super.checkDoLayout(layoutContext);
    else {
      resetFlag(SHOULD_DO_LAYOUT);
    }
  }

  protected void calculateBaseToTopBottom(Box parentBox) {
    super.calculateBaseToTopBottom(parentBox);
  }

  protected void calculateBaseToTopBottomInner(Box parentBox) {
    super.calculateBaseToTopBottomInner(parentBox);
  }

  protected int getAbsHeight() {
    return getHeight();
  }

  protected short getLineHeight() {
    return super.getLineHeight();
  }

  public int getHeight() {
      // The height comes from the font height in the box attributes, so caret lines and hit tests
      // use font height rather than line height.
      return BoxAttrHelper.getFontHeight(getBoxAttributes());
  }

  public int getIntProperty(int propertyId) {
    return super.getIntProperty(propertyId);
  }

  public void layout(LayoutContext layoutContext, int inlineWidth, int inlineHeight) {
    super.layout(layoutContext, inlineWidth, inlineHeight);
  }

}
