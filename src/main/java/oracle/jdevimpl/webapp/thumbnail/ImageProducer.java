package oracle.jdevimpl.webapp.thumbnail;

import java.awt.Image;
import java.util.List;

import oracle.jdevimpl.webapp.editor.XmlGuiEditor;

/**
 * Produces images from an XmlGuiEditor's current page.
 */
interface ImageProducer {
  /**
   * Creates images based on the passed XmlGuiEditor
   *
   * @param pageEditor   A non-null, instance of XmlGuiEditor
   * @return the images based on the XmlGuiEditor passed
   */
  public List<Image> createImages(XmlGuiEditor pageEditor);

}
