package oracle.jdevimpl.webapp.thumbnail;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.Collections;
import java.util.List;

import oracle.ide.Ide;
import oracle.jdeveloper.webapp.designer.PageThumbnail;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.view.DisplayManager;

/**
 * Renders the whole page into one image, optionally scaled down to a thumbnail size.
 */
public  class PageSnapshotProducer implements ImageProducer {
  private final Dimension thumbnailSize;
  private final PageThumbnail.Scaling scaling;

  PageSnapshotProducer(Dimension thumbnailSize, PageThumbnail.Scaling scaling) {
    this.thumbnailSize = thumbnailSize;
    this.scaling = scaling;
  }

  @Override
  public List<Image> createImages(XmlGuiEditor pageEditor) {
    Image image = getPageSnapshot(pageEditor);

    // Empty list when no image could be made, so callers never get a null list.
    return image == null ? Collections.EMPTY_LIST : Collections.singletonList(image);
  }

  private Image getPageSnapshot(XmlGuiEditor pageEditor) {
    Image image = null;

    DisplayManager viewManager = pageEditor.getViewManager();
    
    Dimension docSize = viewManager.getDocumentDimension();
    // A null thumbnail size or one with a non-positive side means the image is kept at full
    // document size.
    boolean fullImage = thumbnailSize == null || thumbnailSize.width <= 0 || thumbnailSize.height <= 0;
    Dimension imgSize = fullImage ? docSize : thumbnailSize;
    
    // No image is made while layout is invalid, and the method then returns null.
    if (viewManager.isLayoutValid()) {
      
      // Create an image of the full page size
      Dimension imgCreationSize = docSize;
      // Try the render component first
      image = viewManager.getRenderComponent().createImage(imgCreationSize.width, imgCreationSize.height);

      if (image == null) {
        // Fall back to the main window
        image = Ide.getMainWindow().createImage(imgCreationSize.width, imgCreationSize.height);
      }
    }

    if (image != null) {
      // Calculate the zoom out to fit the whole page inside the thumbnail size
      double zoomOutX = (double) imgSize.width / docSize.width;
      // FILL scales each axis on its own; by default both axes share the smaller factor. For
      // example, a 1000x2000 document into 100x100 gives 0.1 and 0.05, or 0.05 for both.
      double zoomOutY = (double) imgSize.height / docSize.height;
      if (scaling != PageThumbnail.Scaling.FILL) {
        zoomOutX = zoomOutY = Math.min(zoomOutX, zoomOutY);
      }

      // Fill the Image using the pageEditor
      Graphics2D g = (Graphics2D) image.getGraphics();

      pageEditor.capture(g, null);
        
      if (!fullImage) {
        // Down sample the original image by the zoom factors
        image = image.getScaledInstance((int) Math.round(docSize.width * zoomOutX),
                                        (int) Math.round(docSize.height * zoomOutY),
                                        Image.SCALE_SMOOTH);
      }
    }
    
    return image;
  }
}
