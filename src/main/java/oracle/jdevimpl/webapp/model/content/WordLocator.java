package oracle.jdevimpl.webapp.model.content;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Node;

/**
 * Finds the bounds of words around positions in a document's text. A word is a run of letters,
 * digits and underscores; it may run on through the text of inline elements, but never across
 * the edge of a block or past an element without content (an image, a line break).
 */
public final class WordLocator
{
  /** The position is not in text. */
  public static final int NOT_IN_TEXT = 0;
  /** The position is inside a word. */
  public static final int INSIDE_WORD = 1;
  /** The position is between words. */
  public static final int BETWEEN_WORDS = 2;
  /** The position is at the start of a word. */
  public static final int WORD_START = 3;
  /** The position is at the end of a word. */
  public static final int WORD_END = 4;

  private static final TreeTraversal TRAVERSAL = DocumentTreeTraversal.INSTANCE;

  private WordLocator()
  {
  }

  /**
   * Where the position lies relative to the words of its text node: INSIDE_WORD,
   * BETWEEN_WORDS, WORD_START, WORD_END, or NOT_IN_TEXT.
   */
  public static int findWordLocation(DomPosition position)
  {
    CharacterData text = _text(position);
    if (text == null)
      return NOT_IN_TEXT;
    int offset = _offset(position);
    String data = text.getData();
    // Only this text node's characters count, so at offset 0 of text that continues a word from an
    // inline neighbour the answer is WORD_START. E.g. "ab|cd" gives INSIDE_WORD, "ab| cd" gives
    // WORD_END, and empty text gives BETWEEN_WORDS.
    boolean wordBefore = offset > 0 && _isWordChar(data.charAt(offset - 1));
    boolean wordAfter = offset < data.length() && _isWordChar(data.charAt(offset));
    if (wordBefore && wordAfter)
      return INSIDE_WORD;
    if (wordAfter)
      return WORD_START;
    if (wordBefore)
      return WORD_END;
    return BETWEEN_WORDS;
  }

  /**
   * The start of the word the position is in (or at the end of).
   */
  public static DomPosition findWordStart(DomPosition position, WebAppMetadataResolver resolver)
  {
    CharacterData text = _text(position);
    if (text == null)
      return position;
    int offset = _offset(position);
    while (true)
    {
      while (offset > 0 && _isWordChar(text.getData().charAt(offset - 1)))
        offset--;
      // Stopped on a separator inside this node. Only at offset 0 can the word go on into earlier
      // text.
      if (offset > 0)
        break;
      CharacterData previous = _previousText(text);
      // The word carries over only if the earlier text ends in a word character and nothing breaks
      // the run. An empty text node ends the search.
      if (previous == null || previous.getLength() == 0 ||
          !_isWordChar(previous.getData().charAt(previous.getLength() - 1)) ||
          !_inlineAdjacent(resolver, previous, text))
        break;
      text = previous;
      offset = previous.getLength();
    }
    // The result may lie in a different text node from the position.
    return DomPositionFactory.createTextPosition(text, offset);
  }

  /**
   * The end of the word the position is in (or at the start of).
   */
  public static DomPosition findWordEnd(DomPosition position, WebAppMetadataResolver resolver)
  {
    CharacterData text = _text(position);
    if (text == null)
      return position;
    int offset = _offset(position);
    while (true)
    {
      while (offset < text.getLength() && _isWordChar(text.getData().charAt(offset)))
        offset++;
      // Stopped on a separator inside this node. Only at the end can the word go on into later
      // text.
      if (offset < text.getLength())
        break;
      CharacterData next = _nextText(text);
      if (next == null || next.getLength() == 0 || !_isWordChar(next.getData().charAt(0)) ||
          !_inlineAdjacent(resolver, text, next))
        break;
      text = next;
      offset = 0;
    }
    return DomPositionFactory.createTextPosition(text, offset);
  }

  /**
   * The end of the word before the position: back over the characters that are not part of
   * a word, through earlier text if need be. Where no word precedes, the start of the first
   * text reached.
   */
  public static DomPosition findPrevWordEnd(DomPosition position)
  {
    CharacterData text = _text(position);
    if (text == null)
      return position;
    int offset = _offset(position);
    while (true)
    {
      // No resolver is used here, so this walks back across blocks and elements of every kind, and
      // empty text is passed over. With no word before, it ends at offset 0 of the document's
      // first text.
      while (offset > 0 && !_isWordChar(text.getData().charAt(offset - 1)))
        offset--;
      if (offset > 0)
        break;
      CharacterData previous = _previousText(text);
      if (previous == null)
        break;
      text = previous;
      offset = previous.getLength();
    }
    return DomPositionFactory.createTextPosition(text, offset);
  }

  /**
   * The start of the next word after the position, or null when no word follows.
   */
  public static DomPosition findNextWordStart(DomPosition position, WebAppMetadataResolver resolver)
  {
    CharacterData text = _text(position);
    if (text == null)
    {
      text = _firstTextFrom(position);
      if (text == null)
        return null;
      return _skipSeparatorsForward(text, 0);
    }
    // Between words findWordEnd moves nothing, so the skip starts at the position itself. The skip
    // ignores block edges.
    DomPosition end = findWordEnd(position, resolver);
    text = (CharacterData)end.getTargetNode();
    return _skipSeparatorsForward(text, end.getTextOffset());
  }

  /**
   * The start of the word before the position (or of the word it is in, when it is inside
   * one), or null when no word precedes.
   */
  public static DomPosition findPrevWordStart(DomPosition position, WebAppMetadataResolver resolver)
  {
    CharacterData text = _text(position);
    if (text == null)
      return null;
    DomPosition wordEnd = findPrevWordEnd(position);
    CharacterData endText = (CharacterData)wordEnd.getTargetNode();
    int offset = wordEnd.getTextOffset();
    // No word character before the end means no word precedes, since findPrevWordEnd stopped at
    // the first text.
    if (offset == 0 || !_isWordChar(endText.getData().charAt(offset - 1)))
      return null;
    return findWordStart(wordEnd, resolver);
  }

  private static DomPosition _skipSeparatorsForward(CharacterData text, int offset)
  {
    while (text != null)
    {
      String data = text.getData();
      while (offset < data.length() && !_isWordChar(data.charAt(offset)))
        offset++;
      if (offset < data.length())
        return DomPositionFactory.createTextPosition(text, offset);
      text = _nextText(text);
      offset = 0;
    }
    return null;
  }

  private static boolean _isWordChar(char c)
  {
    return Character.isLetterOrDigit(c) || c == '_';
  }

  /**
   * The text node of a text position, or of the text right next to an element position.
   */
  private static CharacterData _text(DomPosition position)
  {
    // Attribute positions are never text.
    if (position == null || position.hasAttributeQName())
      return null;
    // An element position next to text becomes a text offset where possible.
    DomPosition textPosition = DomPositionFactory.asTextOffsetPositionIfPossible(position);
    Node target = textPosition.getTargetNode();
    if (textPosition.hasTextOffset() && target instanceof CharacterData &&
        target.getNodeType() != Node.COMMENT_NODE)
      return (CharacterData)target;
    return null;
  }

  private static int _offset(DomPosition position)
  {
    DomPosition textPosition = DomPositionFactory.asTextOffsetPositionIfPossible(position);
    // Clamped to the data's length, so an offset past the end reads as the end.
    return Math.min(textPosition.getTextOffset(), ((CharacterData)textPosition.getTargetNode()).getLength());
  }

  private static CharacterData _firstTextFrom(DomPosition position)
  {
    Node node = position.getTargetNode();
    // After a node, its whole subtree is skipped, so text inside it is not found.
    if (position.isAfter())
      node = _afterSubtree(node);
    for (; node != null; node = TRAVERSAL.getNextNode(node))
    {
      if (_isText(node))
        return (CharacterData)node;
    }
    return null;
  }

  private static Node _afterSubtree(Node node)
  {
    // Climbs until some ancestor has a next sibling; gives null at the end of the document.
    for (Node n = node; n != null; n = TRAVERSAL.getParentNode(n))
    {
      Node next = TRAVERSAL.getNextSibling(n);
      if (next != null)
        return next;
    }
    return null;
  }

  private static CharacterData _nextText(Node node)
  {
    for (Node n = TRAVERSAL.getNextNode(node); n != null; n = TRAVERSAL.getNextNode(n))
    {
      if (_isText(n))
        return (CharacterData)n;
    }
    return null;
  }

  private static CharacterData _previousText(Node node)
  {
    for (Node n = TRAVERSAL.getPreviousNode(node); n != null; n = TRAVERSAL.getPreviousNode(n))
    {
      if (_isText(n))
        return (CharacterData)n;
    }
    return null;
  }

  private static boolean _isText(Node node)
  {
    // CDATA counts as text; comments and processing instructions do not.
    return node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE;
  }

  /**
   * Whether the text of first runs on into that of second: no block edge and no element
   * without content between them.
   */
  private static boolean _inlineAdjacent(WebAppMetadataResolver resolver, Node first, Node second)
  {
    Node common = DomUtils.lowestCommonAncestor(first, second);
    // A block ancestor of first below the common ancestor is a block edge. Block ancestors of
    // second are met by the next loop, since they come between first and second in document order.
    for (Node n = first.getParentNode(); n != null && n != common; n = n.getParentNode())
    {
      if (resolver != null && resolver.isBlock(n))
        return false;
    }
    for (Node n = TRAVERSAL.getNextNode(first); n != null && n != second; n = TRAVERSAL.getNextNode(n))
    {
      if (n.getNodeType() == Node.ELEMENT_NODE &&
          (n.getFirstChild() == null || (resolver != null && resolver.isBlock(n))))
        return false;
    }
    return true;
  }
}
