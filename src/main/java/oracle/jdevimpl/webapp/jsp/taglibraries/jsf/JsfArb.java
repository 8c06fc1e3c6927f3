/*
 * Serves the labels and messages of the JSF page support from a fixed table of entries addressed
 * by integer index. Every static accessor delegates to one shared bundle that is loaded when the
 * class initializes.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf;

import java.awt.Image;

import javax.swing.Icon;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

/**
 * Labels and messages of the JSF page support. Entries are looked up by index.
 */
public final class JsfArb extends ArrayResourceBundle
{
  /**
   * Loaded once, through BundleLoader, by this class's name and its class loader; all the static
   * methods below read from this bundle.
   */
  private static final ArrayResourceBundle resources =
    (ArrayResourceBundle)BundleLoader.getBundle(JsfArb.class.getName(),
                                                JsfArb.class.getClassLoader());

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

  /**
   * Entries with placeholders are filled from the arguments in order; for example, entry 52 takes
   * the class as {0} and the bean as {1}.
   */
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
  private static final Object[] contents = new Object[107];
  static
  {
    // Puts an empty string in every slot first, so an index from 0 to 106 with no entry yields ""
    // rather than null.
    java.util.Arrays.fill(contents, "");
    contents[48] = "&Automatically Expose UI Components in a Managed Bean";
    contents[50] = "&New...";
    contents[51] = "&Managed Bean:";
    contents[52] = "The class {0} of managed bean {1} cannot be found in the project.";
    contents[53] = "<default>";
    contents[54] = "Change Component Binding";
    contents[55] = "Turn Off Component Binding";
    contents[56] = "Turn On Component Binding";
    contents[105] = "Component Binding";
    contents[106] = "The managed bean {0} does not exist.";
  }
}
