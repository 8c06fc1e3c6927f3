/*
 * Holds the HTML template feature's labels, mnemonics and messages in one array indexed by id.
 * Static getters read them through a single shared bundle instance loaded by class name.
 */
package oracle.jdevimpl.webapp.template;

import java.awt.Image;

import javax.swing.Icon;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

/**
 * Labels and messages of the HTML template support. Entries are looked up by index.
 */
public final class TemplateArb extends ArrayResourceBundle
{
  /**
   * Loaded once, when the class is initialized, through the class's own loader. Every static
   * getter reads from this instance.
   */
  private static final ArrayResourceBundle resources =
    (ArrayResourceBundle)BundleLoader.getBundle(TemplateArb.class.getName(),
                                                TemplateArb.class.getClassLoader());

  public static final ArrayResourceBundle getInstance()
  {
    return resources;
  }

  protected Object[] getContents()
  {
    // The bundle resolves each id as an index into this array.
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
  private static final Object[] contents = new Object[72];
  /**
   * Every slot is filled first so that no id gives null. Among the filled ids, a label is followed
   * by a one-letter mnemonic at the next index (0 and 1, 57 and 58, 70 and 71), and 8 and 9 are a
   * title and its message.
   */
  static
  {
    java.util.Arrays.fill(contents, "");
    contents[0] = "Insert Editable Region";
    contents[1] = "E";
    contents[8] = "Insert Editable Region";
    contents[9] = "The editable region could not be inserted at this position.";
    contents[57] = "Apply Template...";
    contents[58] = "A";
    contents[70] = "Template";
    contents[71] = "T";
  }
}
