/*
 * Extends the common box attributes with block-only fields for border spacing, text indent, text
 * alignment and clear, and reports the block type code.
 */
package oracle.jdevimpl.webapp.view.box;

import oracle.jdevimpl.webapp.model.css.CSSValues;

public class BlockBoxAttributes extends BoxAttributes 
{
  /**
   * Passes the source's CSSValues reference on, so the copy and the source share it, while the
   * block-only fields start from their defaults.
   */
  public static BlockBoxAttributes copy(BoxAttributes attr) 
  {
    return new BlockBoxAttributes(attr._mCSSValues);
  }

  public BlockBoxAttributes(CSSValues cssValues) 
  {
    super(cssValues);
  }

  public BlockBoxAttributes(BoxAttributes parentAttr) 
  {
    super(parentAttr);
  }

  public byte getType() 
  {
    return BoxAttributesConstants.BLOCK_ATTR;
  }

  short _mVBorderSpacing = BoxAttributesConstants.INVALID;
  short _mHBorderSpacing = BoxAttributesConstants.INVALID;
  short _mTextIndent = BoxAttributesConstants.INVALID;
  byte _mTextAlign;
  String _mTextAlignString = null;
  byte _mClear;
}
