// Stand-in for the host IDE's JSP tag libraries (oracle.jdeveloper.jsp.libraries); not the host's code.
package oracle.jdeveloper.jsp.libraries;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.ide.model.Project;
import oracle.jdeveloper.library.JLibrary;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.model.JProjectLibraries;

/**
 * Finds a project's tag libraries: the descriptors (.tld) under its web root's WEB-INF, and those
 * in the META-INF of the jars of WEB-INF/lib and of the project's libraries. One library per URI
 * (the first found); a descriptor is read again when its file changed, keeping the library's
 * settings. Listeners registered for a project are told, every two seconds at most, of the
 * libraries added, removed or whose descriptor changed.
 */
@SuppressWarnings("unchecked")
public final class JspLibraryUtils
{
    private static final Map<String, Object[]> s_read = new HashMap<String, Object[]>();
    private static final Map<String, Object[]> s_jars = new HashMap<String, Object[]>();
    private static final Map<Project, Object[]> s_watched = new WeakHashMap<Project, Object[]>();
    private static Timer s_timer;

    private JspLibraryUtils()
    {
    }

    public static List<JspLibrary> getTldLibraries(Project project)
    {
        Map<String, JspLibrary> byUri = new LinkedHashMap<String, JspLibrary>();
        File root = toFile(J2eeSettings.getInstance(project).getHtmlRootDirectory());
        List<File> jars = new ArrayList<File>();
        if (root != null)
        {
            File webInf = new File(root, "WEB-INF");
            collect(webInf, byUri, jars);
        }
        for (JLibrary lib : JProjectLibraries.getInstance(project).getLibraries())
        {
            if (lib.getClassPath() == null)
                continue;
            for (Object o : lib.getClassPath().asList())
            {
                File f = toFile((URL)o);
                if (f != null && f.isFile() && f.getName().endsWith(".jar"))
                    jars.add(f);
            }
        }
        for (File jar : jars)
            collectJar(jar, byUri);
        return new ArrayList<JspLibrary>(byUri.values());
    }

    /** Tells the listener of the changes of the project's tag libraries from now on. */
    public static void addJspLibraryListener(Project project, JspLibraryListener listener)
    {
        synchronized (s_watched)
        {
            Object[] watch = s_watched.get(project);
            if (watch == null)
            {
                watch = new Object[] { byUri(getTldLibraries(project)), new CopyOnWriteArrayList<JspLibraryListener>() };
                s_watched.put(project, watch);
            }
            ((List<JspLibraryListener>)watch[1]).add(listener);
            if (s_timer == null)
            {
                s_timer = new Timer("JspLibraryWatcher", true);
                s_timer.schedule(new TimerTask()
                {
                    public void run()
                    {
                        checkChanges();
                    }
                }, 2000, 2000);
            }
        }
    }

    public static void removeJspLibraryListener(Project project, JspLibraryListener listener)
    {
        synchronized (s_watched)
        {
            Object[] watch = s_watched.get(project);
            if (watch != null)
                ((List<JspLibraryListener>)watch[1]).remove(listener);
        }
    }

    private static Map<String, JspLibrary> byUri(List<JspLibrary> libraries)
    {
        Map<String, JspLibrary> map = new LinkedHashMap<String, JspLibrary>();
        for (JspLibrary lib : libraries)
            map.put(lib.getURI(), lib);
        return map;
    }

    private static void checkChanges()
    {
        List<Object[]> watched = new ArrayList<Object[]>();
        synchronized (s_watched)
        {
            for (Map.Entry<Project, Object[]> e : s_watched.entrySet())
            {
                if (!((List<?>)e.getValue()[1]).isEmpty())
                    watched.add(new Object[] { e.getKey(), e.getValue() });
            }
        }
        for (Object[] w : watched)
        {
            Project project = (Project)w[0];
            Object[] watch = (Object[])w[1];
            Map<String, JspLibrary> before = (Map<String, JspLibrary>)watch[0];
            Map<String, JspLibrary> now = byUri(getTldLibraries(project));
            watch[0] = now;
            List<JspLibraryChangeEvent> events = new ArrayList<JspLibraryChangeEvent>();
            for (JspLibrary lib : now.values())
            {
                JspLibrary old = before.get(lib.getURI());
                if (old == null)
                    events.add(new JspLibraryChangeEvent(project, JspLibraryChangeEvent.LIBRARY_ADDED, lib, null));
                else if (old != lib)
                    events.add(new JspLibraryChangeEvent(project, JspLibraryChangeEvent.DESCRIPTOR_CHANGED, lib, null));
            }
            for (JspLibrary lib : before.values())
            {
                if (!now.containsKey(lib.getURI()))
                    events.add(new JspLibraryChangeEvent(project, JspLibraryChangeEvent.LIBRARY_REMOVED, lib, null));
            }
            for (JspLibraryChangeEvent event : events)
            {
                for (JspLibraryListener l : (List<JspLibraryListener>)watch[1])
                    l.changed(event);
            }
        }
    }

    private static void collect(File dir, Map<String, JspLibrary> byUri, List<File> jars)
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files)
        {
            if (f.isDirectory())
                collect(f, byUri, jars);
            else if (f.getName().endsWith(".tld"))
                add(byUri, library(fileURL(f), f.lastModified()));
            else if (f.getName().endsWith(".jar") && "lib".equals(dir.getName()))
                jars.add(f);
        }
    }

    private static void collectJar(File jar, Map<String, JspLibrary> byUri)
    {
        URL jarURL = fileURL(jar);
        if (jarURL == null)
            return;
        long stamp = jar.lastModified();
        List<URL> tlds;
        synchronized (s_jars)
        {
            Object[] known = s_jars.get(jar.getPath());
            if (known != null && ((Long)known[0]).longValue() == stamp)
                tlds = (List<URL>)known[1];
            else
            {
                tlds = new ArrayList<URL>();
                try (ZipFile zip = new ZipFile(jar))
                {
                    for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); )
                    {
                        ZipEntry e = en.nextElement();
                        if (e.getName().startsWith("META-INF/") && e.getName().endsWith(".tld"))
                            tlds.add(new URL("jar:" + jarURL.toExternalForm() + "!/" + e.getName()));
                    }
                }
                catch (Exception e)
                {
                    // not a readable jar
                }
                s_jars.put(jar.getPath(), new Object[] { Long.valueOf(stamp), tlds });
            }
        }
        for (URL tld : tlds)
            add(byUri, library(tld, stamp));
    }

    private static void add(Map<String, JspLibrary> byUri, JspLibrary lib)
    {
        if (lib != null && lib.getURI() != null && !byUri.containsKey(lib.getURI()))
            byUri.put(lib.getURI(), lib);
    }

    /** The library of the descriptor, read again only when the stamp moved. */
    private static JspLibrary library(URL tld, long stamp)
    {
        if (tld == null)
            return null;
        synchronized (s_read)
        {
            Object[] read = s_read.get(tld.toExternalForm());
            if (read != null && ((Long)read[0]).longValue() == stamp)
                return (JspLibrary)read[1];
            JspLibrary lib;
            try
            {
                lib = JspLibrary.read(tld);
            }
            catch (Exception e)
            {
                return null;
            }
            if (read != null)
            {
                JspLibrary old = (JspLibrary)read[1];
                lib.setRunInEditor(old.getRunInEditor());
                lib.setCustomizedRunInEditorTagNames(old.getCustomizedRunInEditorTagNames());
            }
            s_read.put(tld.toExternalForm(), new Object[] { Long.valueOf(stamp), lib });
            return lib;
        }
    }

    private static URL fileURL(File f)
    {
        try
        {
            return f.toURI().toURL();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static File toFile(URL url)
    {
        try
        {
            return url != null && "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
