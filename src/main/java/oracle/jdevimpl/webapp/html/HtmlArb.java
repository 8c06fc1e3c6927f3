package oracle.jdevimpl.webapp.html;

import java.awt.Image;

import javax.swing.Icon;

import oracle.ide.util.ArrayResourceBundle;
import oracle.javatools.util.BundleLoader;

/**
 * Labels, mnemonics, shortcuts and icons of the HTML editor: its toolbar, table, form and preview commands. Entries are looked up by index; the constants below name them.
 */
public final class HtmlArb extends ArrayResourceBundle
{
  private static final ArrayResourceBundle resources =
    (ArrayResourceBundle)BundleLoader.getBundle(HtmlArb.class.getName(),
                                                HtmlArb.class.getClassLoader());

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

  public static String format(int id, Object arg0)
  {
    return resources.formatImpl(id, arg0);
  }

  public static String format(int id, Object arg0, Object arg1)
  {
    return resources.formatImpl(id, arg0, arg1);
  }

  public static String format(int id, Object[] args)
  {
    return resources.formatImpl(id, args);
  }

  private static final Object[] contents = {
  };
}
