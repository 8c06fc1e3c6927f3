/*
 * Single shared factory for the toolbar's text transformations and style helpers; every getter
 * constructs a new object. Helpers that carry a value (alignment, font face or size, foreground or
 * background colour, link target) receive it through setHelperData before they are returned. The
 * shared instance comes from getTransformationManager, and the protected constructor allows
 * subclasses.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Color;

public class TransformationManager {
  /**
   * Created when the class initializes, so getTransformationManager never returns null and needs
   * no locking.
   */
  private static TransformationManager _sTxmManager = new TransformationManager();

  public static TransformationManager getTransformationManager() {
    return _sTxmManager;
  }

  protected TransformationManager() {
  }

  /**
   * Each call returns a new instance; nothing is cached or shared between callers.
   */
  public InlineStyleTransformation getInlineStyleTransformation() {
    return new InlineStyleTransformation();
  }

  public InlineUnStyleTransformation getInlineUnStyleTransformation() {
    return new InlineUnStyleTransformation();
  }

  public UnIndentTransformation getUnIndentTransformation() {
    return new UnIndentTransformation();
  }

  public BlockStyleTransformation getBlockStyleTransformation() {
    return new BlockStyleTransformation();
  }

  public BlockUnStyleTransformation getBlockUnStyleTransformation() {
    return new BlockUnStyleTransformation();
  }

  public FormatTransformation getFormatTransformation() {
    return new FormatTransformation();
  }

  public UnFormatTransformation getUnFormatTransformation() {
    return new UnFormatTransformation();
  }

  public ListTransformation getListTransformation() {
    return new ListTransformation();
  }

  public UnListTransformation getUnListTransformation() {
    return new UnListTransformation();
  }

  public IndentTransformation getIndentTransformation() {
    return new IndentTransformation();
  }

  /**
   * The bold, italic and underline helpers take no helper data.
   */
  public StyleTransformationHelper getBoldHelper() {
    return new BoldHelper();
  }

  public StyleTransformationHelper getItalicHelper() {
    return new ItalicHelper();
  }

  public StyleTransformationHelper getUnderlineHelper() {
    return new UnderlineHelper();
  }

  /**
   * The string is passed to setHelperData as given, with no check here.
   */
  public StyleTransformationHelper getAlignHelper(String align) {
    StyleTransformationHelper helper = new AlignHelper();
    helper.setHelperData(align);
    return helper;
  }

  public StyleTransformationHelper getFontFaceHelper(String face) {
    StyleTransformationHelper helper = new FontFaceHelper();
    helper.setHelperData(face);
    return helper;
  }

  public StyleTransformationHelper getFontSizeHelper(String size) {
    StyleTransformationHelper helper = new FontSizeHelper();
    helper.setHelperData(size);
    return helper;
  }

  /**
   * The colour becomes helper data on a ForeColorHelper; getBgColorHelper does the same with a
   * BackColorHelper.
   */
  public StyleTransformationHelper getFgColorHelper(Color color) {
    StyleTransformationHelper helper = new ForeColorHelper();
    helper.setHelperData(color);
    return helper;
  }

  public StyleTransformationHelper getBgColorHelper(Color color) {
    StyleTransformationHelper helper = new BackColorHelper();
    helper.setHelperData(color);
    return helper;
  }

  public StyleTransformationHelper getLinkHelper(String hrefValue) {
    StyleTransformationHelper helper = new LinkHelper();
    helper.setHelperData(hrefValue);
    return helper;
  }
}
