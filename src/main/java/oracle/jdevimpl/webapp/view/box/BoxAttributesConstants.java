package oracle.jdevimpl.webapp.view.box;

import java.awt.Color;
import java.awt.SystemColor;

public class BoxAttributesConstants {
  public static final Color COLOR = SystemColor.windowText;
  /**
   * All channels, alpha included, are zero; code compares against this instance by reference.
   */
  public static final Color TRANSPARENT = new Color(0,0,0,0);

  // border-border-XXX-width
  public static final short THIN   = 2;
  public static final short MEDIUM = 4;
  public static final short THICK  = 6;

  // line-height
  public static final float NORMAL_LINE_HEIGHT = 1.0f;
  // for initial/invalid value 
  static final short INVALID = -31111;
  // for auto
  public static final short AUTO = -32222;
  // value for none. Not all the properties using -31111 as invalid and none
  public static final short  NONE = -31111;
  // for percentage
  public static final short  PCT_VALUE = -32333;
    
  /**
   * The values that getType returns for the plain and the block attribute classes.
   */
  static final byte COMMON_ATTR = 1;
  static final byte BLOCK_ATTR = 2;  

  /**
   * Used as a sentinel object for an image that could not be loaded; compare it by reference.
   */
  public static final Object ERROR_IMAGE = "ERROR";

}
