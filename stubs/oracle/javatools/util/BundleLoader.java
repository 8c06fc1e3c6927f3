// Stand-in for the host IDE's bundle loader (oracle.javatools.util.BundleLoader); not the host's code.
package oracle.javatools.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Loads resource-bundle classes: the variant for the default locale (Name_xx_YY, then Name_xx)
 * if the class loader has one, else the base class Name, and instantiates it.
 */
public final class BundleLoader
{
    private BundleLoader()
    {
    }

    public static ResourceBundle getBundle(String baseName, ClassLoader loader)
    {
        return getBundle(baseName, Locale.getDefault(), loader);
    }

    public static ResourceBundle getBundle(String baseName, Locale locale, ClassLoader loader)
    {
        if (loader == null)
            loader = ClassLoader.getSystemClassLoader();
        String language = locale != null ? locale.getLanguage() : "";
        String country = locale != null ? locale.getCountry() : "";
        if (language.length() > 0 && country.length() > 0)
        {
            ResourceBundle rb = load(baseName + "_" + language + "_" + country, loader);
            if (rb != null)
                return rb;
        }
        if (language.length() > 0)
        {
            ResourceBundle rb = load(baseName + "_" + language, loader);
            if (rb != null)
                return rb;
        }
        ResourceBundle rb = load(baseName, loader);
        if (rb != null)
            return rb;
        throw new java.util.MissingResourceException("No bundle class " + baseName, baseName, "");
    }

    private static ResourceBundle load(String className, ClassLoader loader)
    {
        Class<?> c;
        try
        {
            c = Class.forName(className, true, loader);
        }
        catch (ClassNotFoundException e)
        {
            return null;
        }
        if (!ResourceBundle.class.isAssignableFrom(c))
            return null;
        try
        {
            java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return (ResourceBundle)ctor.newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot instantiate bundle " + className, e);
        }
    }
}
