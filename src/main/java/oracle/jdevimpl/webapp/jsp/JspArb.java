package oracle.jdevimpl.webapp.jsp;

import java.awt.Image;

import javax.swing.Icon;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

/**
 * Labels and icons of the JSP document support and its visual editor. Entries are looked up by index.
 */
public final class JspArb extends ArrayResourceBundle
{
  private static final ArrayResourceBundle resources =
    (ArrayResourceBundle)BundleLoader.getBundle(JspArb.class.getName(),
                                                JspArb.class.getClassLoader());

  public static final ArrayResourceBundle getInstance()
  {
    return resources;
  }

  protected Object[] getContents()
  {
    return contents;
  }

  public static String getString(int id)
  {
    return resources.getStringImpl(id);
  }

  public static char getChar(int id)
  {
    return resources.getCharImpl(id);
  }

  /**
   * The mnemonic is the first letter of the entry.
   */
  public static char getMnemonic(int id)
  {
    // Reads the same char entry as getChar.
    return resources.getCharImpl(id);
  }

  public static Integer getInteger(int id)
  {
    return resources.getIntegerImpl(id);
  }

  public static Icon getIcon(int id)
  {
    return resources.getIconImpl(id);
  }

  public static Image getImage(int id)
  {
    return resources.getImageImpl(id);
  }

  public static String format(int id, Object arg0)
  {
    return resources.formatImpl(id, arg0);
  }

  public static String format(int id, Object arg0, Object arg1)
  {
    return resources.formatImpl(id, arg0, arg1);
  }

  /**
   * Only the entries the code uses are filled; the others are empty.
   */
  private static final Object[] contents = new Object[225];
  static
  {
    // Unused entries hold "" rather than null.
    java.util.Arrays.fill(contents, "");
    contents[11] = "jsp.png";
    contents[12] = "jsp.png";
    contents[18] = "Restart Web Application";
    contents[194] = "Request Parameters";
    contents[222] = "Edit Attribute";
    contents[223] = "Restore Attribute";
    contents[224] = "Expand or collapse the tag";
  }
}
