package oracle.jdevimpl.webapp.view;

import java.awt.Image;

/**
 * Interface for classes that are interested in knowing when
 * an image being loaded is in flight and the final image
 * when it is out.
 * This is used in the context of the image helper.
 * <p>
 */
public interface ImageHelperListener
{
  /**
   * Message to receive the image being loaded, once it
   * has been loaded.
   * @param image the loaded image
   */
  public void setImage(Image image);
  
  /**
   * Message to tell that image has been loaded.
   */
  public void   doneLoading();
  
  /**
   * Message to tell that an error has occured in loading the
   * image.
   */
  public void  errorLoading();
  
  /**
   * Message to set the dimension of the image
   * @param width of the image loaded.
   * @param height of the image loaded.
   */
  public void   setDimension(int width, int height);
}
