// Stand-in for the host IDE's utilities (oracle.ide.util); not the host's code.
package oracle.ide.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A resource bundle whose entries are looked up by index into getContents(). Strings, chars,
 * integers, icons and images are read from the entries; an icon or image whose file is not found
 * next to the bundle class is a blank placeholder.
 */
public abstract class ArrayResourceBundle extends ResourceBundle
{
    private static final int PLACEHOLDER_SIZE = 16;

    protected abstract Object[] getContents();

    private Object entry(int index)
    {
        return getContents()[index];
    }

    public String getStringImpl(int index)
    {
        Object o = entry(index);
        return o == null ? null : o.toString();
    }

    /** The first character of the entry (0 for an empty one). */
    public char getCharImpl(int index)
    {
        Object o = entry(index);
        if (o instanceof Character)
        {
            return ((Character)o).charValue();
        }
        String s = o == null ? "" : o.toString();
        return s.isEmpty() ? '\0' : s.charAt(0);
    }

    /** The mnemonic of the entry: the character after an ampersand, else its first character. */
    public char getMnemonicImpl(int index)
    {
        Object o = entry(index);
        if (o instanceof Character)
        {
            return ((Character)o).charValue();
        }
        String s = o == null ? "" : o.toString();
        int amp = s.indexOf('&');
        if (amp >= 0 && amp + 1 < s.length())
        {
            return s.charAt(amp + 1);
        }
        return s.isEmpty() ? '\0' : s.charAt(0);
    }

    public Integer getIntegerImpl(int index)
    {
        Object o = entry(index);
        if (o instanceof Integer)
        {
            return (Integer)o;
        }
        if (o instanceof Number)
        {
            return Integer.valueOf(((Number)o).intValue());
        }
        if (o == null)
        {
            return null;
        }
        String s = o.toString().trim();
        // a mnemonic kept as its letter gives the letter's code
        if (s.length() == 1 && !Character.isDigit(s.charAt(0)))
        {
            return Integer.valueOf(s.charAt(0));
        }
        return Integer.valueOf(s);
    }

    public Icon getIconImpl(int index)
    {
        Object o = entry(index);
        if (o instanceof Icon)
        {
            return (Icon)o;
        }
        return new ImageIcon(loadImage(o));
    }

    public Image getImageImpl(int index)
    {
        Object o = entry(index);
        if (o instanceof Image)
        {
            return (Image)o;
        }
        if (o instanceof ImageIcon)
        {
            return ((ImageIcon)o).getImage();
        }
        return loadImage(o);
    }

    public String formatImpl(int index, Object[] args)
    {
        return MessageFormat.format(getStringImpl(index), args);
    }

    public String formatImpl(int index, Object arg0)
    {
        return formatImpl(index, new Object[] { arg0 });
    }

    public String formatImpl(int index, Object arg0, Object arg1)
    {
        return formatImpl(index, new Object[] { arg0, arg1 });
    }

    public String formatImpl(int index, Object arg0, Object arg1, Object arg2)
    {
        return formatImpl(index, new Object[] { arg0, arg1, arg2 });
    }

    /** The image file named by the entry, next to the bundle class; a blank placeholder if none. */
    private Image loadImage(Object name)
    {
        URL url = name == null ? null : getClass().getResource(name.toString());
        if (url != null)
        {
            ImageIcon icon = new ImageIcon(url);
            if (icon.getIconWidth() > 0)
            {
                return icon.getImage();
            }
        }
        return new BufferedImage(PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, BufferedImage.TYPE_INT_ARGB);
    }

    /** The entry whose index is the key. */
    @Override
    protected Object handleGetObject(String key)
    {
        try
        {
            int index = Integer.parseInt(key);
            Object[] contents = getContents();
            return index >= 0 && index < contents.length ? contents[index] : null;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** The indexes of the entries, as strings. */
    @Override
    public Enumeration<String> getKeys()
    {
        final int size = getContents().length;
        return new Enumeration<String>()
        {
            private int _next;

            public boolean hasMoreElements()
            {
                return _next < size;
            }

            public String nextElement()
            {
                if (_next >= size)
                {
                    throw new NoSuchElementException();
                }
                return String.valueOf(_next++);
            }
        };
    }
}
