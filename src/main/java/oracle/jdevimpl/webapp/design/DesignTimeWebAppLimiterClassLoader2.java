/*
 * A single shared class loader that limits what design-time web app code can load. A class is
 * first sought among the JDK's own classes; any other class is handed to the normal parent chain
 * only if its class file entry is found in one of a few registered locations. The static block
 * registers those locations from the code sources of four known classes, makes a Locator for each,
 * and a per-directory cache narrows which locators are probed. Resources from getResource and
 * getResources are kept only when their archive is a registered location. A class this loader
 * already knows is checked again against its protection domain before it is returned.
 */
package oracle.jdevimpl.webapp.design;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLPath;
import oracle.jdevimpl.webapp.design.classloader.Locator;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.DebuggingInstanceCounter;

public final class DesignTimeWebAppLimiterClassLoader2 extends URLClassLoader
{
    public static final DesignTimeWebAppLimiterClassLoader2 INSTANCE =
                         new DesignTimeWebAppLimiterClassLoader2();
    
    
    
    private DesignTimeWebAppLimiterClassLoader2()
    {
        // With an empty URL array this loader defines nothing from its own path, so
        // super.loadClass ends up delegating to the default parent, the system class loader.
        super(new URL[0]);
    }
    
    
    
    @Override
    protected Class<?> loadClass(String name, boolean resolve)
                       throws ClassNotFoundException
    {
        if (Debug.DEBUG_LIMITING_CLASSLOADER_VERBOSE)
        {
            System.out.println(
              "DesignTimeWebAppLimiterClassLoader.loadClass(" +
              name + ")");
        }
        // A class already recorded for this loader may still come from a location that is not
        // allowed, so it is checked before it is returned; checkProtectionDomain throws
        // ClassNotFoundException if it is refused.
        Class<?> resultingClass = findLoadedClass(name);
        if (resultingClass != null)
        {
            checkProtectionDomain(name, resultingClass); // may throw
            if (resolve)
            {
                resolveClass(resultingClass);
            }
            return resultingClass;
        }
        else
        {
            // Can we find it via the bootstrap class path??
            try
            {
                // JDK classes are always allowed; a ClassNotFoundException here is the normal case
                // for everything else and just falls through to the location check.
                resultingClass = m_BootClassPathClassLoader.loadClass(name);
                if (resolve)
                {
                    resolveClass(resultingClass);
                }
                return resultingClass;
            }
            catch (ClassNotFoundException ignore)
            {
                ignore = null;
            }

            // Is the class file in one of the "good" locations??
            String entryName = name.replace('.', '/') + ".class";
            
            boolean found = false;
            // The entry name is built from the class name, for example com.foo.Bar becomes
            // com/foo/Bar.class, and only locators already known to hold the com/foo/ directory
            // are probed.
            final List<Locator> locatorsContainingDirectory =
                                     getLocatorsContainingDirectory(entryName);
            // The search stops at the first locator that holds the entry; finding it in one
            // locator is enough.
            for (Locator locator : locatorsContainingDirectory)
            {
                if (locator.contains(entryName))
                {
                    found = true;
                    break;
                }
            }
            
            if (!found)
            {
                // A class outside the registered locations is refused even when the parent chain
                // could load it.
                throw new ClassNotFoundException(name);
            }
            else
            {
                // Delegation goes through the standard parent-first path, so the Class returned is
                // whichever one the parent chain resolves for this name.
                return super.loadClass(name, resolve);
            }
        }
    }
    
    
    
    @Override
    public URL getResource(String name)
    {
        // Just delegate to the superclass to find out what it would
        // like to return and then check whether it's ok or not
        final URL resultingResource = super.getResource(name);
        if (Debug.DEBUG_LIMITING_CLASSLOADER_VERBOSE)
        {
            System.out.println(
              "DesignTimeWebAppLimiterClassLoader.getResource(" +
              name + ")");
            System.out.println(
              "   super returned : " + resultingResource);
        }
        // Both cases end in null: super found nothing, or it found a resource outside the
        // registered locations.
        if (resultingResource != null)
        {
            if (isPrivilegedResource(resultingResource))
            {
                return resultingResource; // okay, all is fine
            }
            if (Debug.DEBUG_LIMITING_REFUSALS_CLASSLOADER)
            {
                System.out.println(
                  "**** DesignTimeWebAppLimiterClassLoader: " +
                  "Refused to return resource " + name + " ****");
            }
        }

        // superclass returned nothing (that we care to mention)        
        return null;
    }
    
    
    
    @Override
    public InputStream getResourceAsStream(String name)
    {
        if (Debug.DEBUG_LIMITING_CLASSLOADER_VERBOSE)
        {
            System.out.println(
              "DesignTimeWebAppLimiterClassLoader.getResourceAsStream(" +
              name + ")");
        }
        return super.getResourceAsStream(name);
    }


    @Override
    public Enumeration<URL> getResources(String name) throws IOException
    {
        if (Debug.DEBUG_LIMITING_CLASSLOADER_VERBOSE)
        {
            System.out.println(
              "DesignTimeWebAppLimiterClassLoader.getResources(" +
              name + ")");
        }
        
        // The superclass may enumerate several matches; return only those
        // that come from a "good" location
        Enumeration<URL> enumeration = super.getResources(name);
        
        // The count covers every match super returned, not only the accepted ones, and is only
        // used for the debug output.
        int count = 0;
        final ArrayList<URL> resourceUrls = new ArrayList<URL>();
        while (enumeration.hasMoreElements())
        {
            count++;
            final URL resourceUrl = enumeration.nextElement();
            if (isPrivilegedResource(resourceUrl))
            {
                resourceUrls.add(resourceUrl);
            }
        }
        
        if (Debug.DEBUG_LIMITING_CLASSLOADER_VERBOSE)
        {
            System.out.println(
              "   super returned : " + count + " items");
        }
        
        if (resourceUrls.isEmpty())
        {
            // Returning the shared empty enumeration avoids allocating anything when every match
            // was refused.
            return EMPTY_ENUMERATION;
        }
        resourceUrls.trimToSize();
        return Collections.enumeration(resourceUrls);
    }
    
    
    
    
    /**
     * Built over the platform class loader with an empty path, so it can only supply the JDK's
     * classes (java.sql and the other platform modules as well as the bootstrap ones).
     */
    private static final oracle.jdevimpl.webapp.design.classloader.URLClassLoader m_BootClassPathClassLoader =
                                         new oracle.jdevimpl.webapp.design.classloader.URLClassLoader(ClassLoader.getPlatformClassLoader(), new URLPath());
    
    
    /**
     * Holds the external form of each registered code-source URL, recorded before any jar
     * conversion. It serves both to skip duplicates when registering and for the exact-match test
     * in isPrivilegedLocation.
     */
    private static final HashSet<String> m_GoodLocations = new HashSet<String>();
    /**
     * Locators in registration order; getLocatorsContainingDirectory scans this list.
     */
    private static final ArrayList<Locator> m_Locators = new ArrayList<Locator>();
    /**
     * Created lazily and used only so that each refused location is printed once.
     */
    private HashSet<String> m_Refusals; // only created if and when wanted
    /**
     * Maps a directory name with a trailing slash to the locators that contain it, including empty
     * results. Entries are never removed; locations are only added during static initialization,
     * so cached results stay valid.
     */
    private static final HashMap<String, List<Locator>> m_DirectoryToLocatorCache = new HashMap<String, List<Locator>>();
    
    
    private static final EmptyEnumeration EMPTY_ENUMERATION = new EmptyEnumeration();
    
    
    
    /**
     * Static fields are initialized in textual order, so the boot loader, the location set, the
     * locator list and the cache all exist before this block fills them.
     */
    static
    {
        DebuggingInstanceCounter.ignoreInstance(m_BootClassPathClassLoader);
        
        // Go register those few "good" locations we know about...
    
        // the XML parser
        addGoodLocationFromClassName("oracle.xml.parser.v2.XMLParser");
        
        // the servlet API
        addGoodLocationFromClassName("javax.servlet.Servlet");
        
        // the JSP tag extension API
        addGoodLocationFromClassName("javax.servlet.jsp.tagext.JspTag");
        
        // JNDI
        addGoodLocationFromClassName(
          "oracle.javatools.jndi.LocalInitialContextFactory");
    }
    
    
    
    /**
     * Class.forName uses this class's own defining loader. Any failure, such as a missing class or
     * a null code source, is logged and that location is skipped, leaving the loader working with
     * fewer locations.
     */
    private static void addGoodLocationFromClassName(String className)
    {
        try
        {
            final Class<?> clazz = Class.forName(className);
            final URL url = clazz.getProtectionDomain().getCodeSource().getLocation();
            addGoodLocationURL(url);
        }
        catch (Throwable t)
        {
            // If we are missing any of these, we're in trouble!
            Debug.logSevereThrowable(
              "**** FATAL ERROR **** DesignTimeWebAppLimiterClassLoader2 " +
              "failed to locate " + className, t);
        }
    }    
    
    
    
    /**
     * The external form is added to m_GoodLocations before the locator is built. If building the
     * locator throws, the location still counts as privileged for resources, but no locator exists
     * for class lookups.
     */
    private static void addGoodLocationURL(URL goodLocation)
    {
        try
        {
            if (m_GoodLocations.add(goodLocation.toExternalForm()))
            {
                // An archive location is turned into a jar URL so that its Locator reads entries
                // inside the archive rather than the file itself.
                if (JarUtil.isArchive(goodLocation.getPath()))
                {
                    goodLocation = URLFactory.newJarURL(goodLocation, null);
                }
                
                // create locator
                m_Locators.add(oracle.jdevimpl.webapp.design.classloader.URLClassLoader.getURLLocator(goodLocation));
            }
        }
        catch (Throwable t)
        {
            // If we are missing any of these, we're in trouble!
            Debug.logSevereThrowable(
              "**** FATAL ERROR **** DesignTimeWebAppLimiterClassLoader2 " +
              "failed to load " + goodLocation, t);
        }
    }
    
    
    
    private boolean isPrivilegedLocation(URL location)
    {
        // The match is on the exact external form, so two spellings of the same file are treated
        // as different locations.
        if (m_GoodLocations.contains(location.toExternalForm()))
        {
            return true;
        }
        if (Debug.DEBUG_LIMITING_REFUSALS_CLASSLOADER)
        {
            if (m_Refusals == null)
            {
                m_Refusals = new HashSet<String>();
            }
            if (m_Refusals.add(location.toExternalForm()))
            {
                System.out.println(
                  "**** DesignTimeWebAppLimiterClassLoader: " +
                  "Refused to load from " + location + " ****");
            }
        }
        return false;
    }
    
    
    
    /**
     * The class passes when its protection domain, code source or location is null; only a known
     * location outside the registered set causes a refusal.
     */
    private void checkProtectionDomain(String name, Class resultingClass)
                 throws ClassNotFoundException
    {
        final ProtectionDomain protectionDomain = resultingClass.getProtectionDomain();
        if (protectionDomain != null)
        {        
            final CodeSource codeSource = protectionDomain.getCodeSource();
            if (codeSource != null) // boot classes do not have a code source
            {
                final URL location = codeSource.getLocation();
                if (location != null)
                {
                    if (Debug.DEBUG_LIMITING_CLASSLOADER_VERBOSE)
                    {
                        System.out.println("  location = " + location);
                    }
                    if (!isPrivilegedLocation(location))
                    {
                        if (Debug.DEBUG_LIMITING_REFUSALS_CLASSLOADER)
                        {
                            System.out.println(
                              "**** DesignTimeWebAppLimiterClassLoader: " +
                              "Refused to return class " + name + " ****");
                        }
                        throw new ClassNotFoundException(name);
                    }
                }
            }
        }
    }
    
    
    
    private boolean isPrivilegedResource(URL resourceUrl)
    {
        // Only URLs with the code-source protocol can be accepted; every other protocol is
        // refused. For a path such as /lib/servlet.jar!/javax/servlet/Servlet.class, only
        // /lib/servlet.jar is turned into a file URL and checked.
        if ("code-source".equals(resourceUrl.getProtocol()))
        {
            // the path is of the form <archive>!<entry>; only the archive part is checked
            String path = resourceUrl.getPath();
            int poundIndex = path.indexOf('!');
            // A code-source URL with no '!' separator has no archive part and is refused.
            if (poundIndex != -1)
            {
                path = path.substring(0, poundIndex);
                URL jarFile = URLFactory.newFileURL(path);
                if (isPrivilegedLocation(jarFile))
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    


    private static List<Locator> getLocatorsContainingDirectory(String entryName)
    {
        // For com/foo/Bar.class the directory is com/foo/. A name without a slash, or whose only
        // slash is at index 0, maps to "./".
        int lastSlashIndex = entryName.lastIndexOf('/');
        String directory;
        if (lastSlashIndex > 0)
        {
            directory = entryName.substring(0, lastSlashIndex + 1);
        }
        else
        {
            directory = "./";
        }
        
        List<Locator> locatorsContainingDirectory =
                           m_DirectoryToLocatorCache.get(directory);
        if (locatorsContainingDirectory == null)
        {
            // The list is allocated only when a match is found. A directory that no locator holds
            // is cached as the shared empty list, so later misses skip the scan.
            List<Locator> locators = null;
            for (Locator locator : m_Locators)
            {
                if (locator.containsDirectory(directory))
                {
                    if (locators == null)
                    {
                        locators = new ArrayList<Locator>(2);
                    }
                    locators.add(locator);
                }
            }
            if (locators != null)
            {
                locatorsContainingDirectory = locators;
            }
            else
            {
                locatorsContainingDirectory = Collections.emptyList();
            }
            m_DirectoryToLocatorCache.put(directory, locatorsContainingDirectory);
        }
        return locatorsContainingDirectory;
    }
    
    
    
    /**
     * Returned by getResources when nothing is accepted. nextElement throws
     * UnsupportedOperationException, so callers must check hasMoreElements first.
     */
    private static final class EmptyEnumeration implements Enumeration<URL>
    {
        public boolean hasMoreElements()
        {
            return false;
        }
        
        public URL nextElement()
        {
            throw new UnsupportedOperationException();
        }
    }
}
