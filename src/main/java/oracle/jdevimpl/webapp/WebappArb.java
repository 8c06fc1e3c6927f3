/*
 * Holds the web application add-ins' English texts in an array indexed by the constants below, and
 * loads the class as a resource bundle through which callers read those texts.
 */
package oracle.jdevimpl.webapp;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

/**
 * Resource bundle of the web application add-ins. Only the entries from EDIT_TEXT_RESOURCE_TITLE
 * on are used; the entries before them are empty.
 */
public final class WebappArb
  extends ArrayResourceBundle
{
  public static final int EDIT_TEXT_RESOURCE_TITLE = 91;
  public static final int EDIT_TEXT_RESOURCE_MESSAGE = 92;
  public static final int EDIT_TEXT_RESOURCE_UPDATE = 93;
  public static final int EDIT_TEXT_RESOURCE_CREATE = 94;
  public static final int EDIT_TEXT_RESOURCE_OK = 95;
  public static final int EDIT_TEXT_RESOURCE_CANCEL = 96;

  /**
   * Its length is EDIT_TEXT_RESOURCE_CANCEL + 1, that is 97, so every key constant is a valid
   * index. A key above 96 needs this length raised with it.
   */
  private static final Object[] contents = new Object[EDIT_TEXT_RESOURCE_CANCEL + 1];

  static
  {
    contents[EDIT_TEXT_RESOURCE_TITLE] = "Edit Text Resource";
    contents[EDIT_TEXT_RESOURCE_MESSAGE] =
      "The text comes from a resource that other components may share. &What do you want to do?";
    contents[EDIT_TEXT_RESOURCE_UPDATE] = "&Update the resource, wherever it is used";
    contents[EDIT_TEXT_RESOURCE_CREATE] = "&Create a new resource for this component";
    contents[EDIT_TEXT_RESOURCE_OK] = "OK";
    contents[EDIT_TEXT_RESOURCE_CANCEL] = "Cancel";
  }

  /**
   * Declared after the static block, so the contents array is already filled when the bundle is
   * loaded here.
   */
  private static final ArrayResourceBundle resources =
    (ArrayResourceBundle)BundleLoader.getBundle(WebappArb.class.getName(),
                                                WebappArb.class.getClassLoader());

  public static ArrayResourceBundle getInstance()
  {
    return resources;
  }

  protected Object[] getContents()
  {
    return contents;
  }

  public static String getString(int key)
  {
    // Reads through the loaded bundle rather than the array.
    return resources.getStringImpl(key);
  }
}
