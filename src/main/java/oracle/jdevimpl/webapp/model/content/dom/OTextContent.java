package oracle.jdevimpl.webapp.model.content.dom;

import javax.swing.text.Segment;

/**
 * Content text.
 */
public interface OTextContent extends ONode
{
  /**
   * Constant returned by {@link #getName} for OTextContent nodes.
   */
  String NODE_NAME = "#text";

  /**
   * The segment shares the node's backing array, so it must be read before the node is edited
   * again.
   */
  Segment getCharSegment();

  char getCharAt(int index);

  /**
   * Break offsets are relative to the start of the text; in preformatted text each one is the
   * offset just after a newline.
   */
  int[] getBreaks();

  int getBreakCount();

  boolean containForcedBreak();

  String getText();

  int getTextLength();

  /**
   * inPre selects how breaks are computed: preformatted text breaks only at newlines, other text
   * at line-break opportunities.
   */
  void setText(String str, boolean inPre);

  /**
   * Gets a substring inside this node.
   * 
   * @param offset
   * @param length
   * 
   * @return a string of length characters starting at offset
   */
  String substringText(int offset, int length);

  /**
   * Appends the given string to the text.
   * 
   * @param str
   */
  void appendText(String str);

  /**
   * Inserts the given string in this text node, starting at offset
   * <code>offset</code>.
   * 
   * @param offset
   * @param str
   */
  void insertText(int offset, String str);

  /**
   * Removes <code>count</code> characters from this text node, starting at 
   * character <code>offset</code>.
   * <br/>
   * If <code>offset + count</code> is greater than the text length, deletes 
   * from the <code>offset</code> to the end.
   * @param offset
   * @param count
   */
  void deleteText(int offset, int count);

  /**
   * Breaks this text node into two text nodes at the specified offset, keeping
   * both in the tree as siblings. After being split, this text node will
   * contain all the content up to the offset point. The new text node, which is
   * returned by this method, will contain all the content at and after the
   * offset point. When the offset is equal to the length of this text node, the
   * new node has no data.
   * 
   * @param offset
   *          where to split
   * 
   * @return the new node
   */
  OTextContent splitText(int offset);

  /**
   * True when the text lies in a preformatted element such as PRE or XMP.
   */
  boolean isPreformatted();
}
