package oracle.jdevimpl.webapp.design;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.ide.model.Project;
import oracle.ide.net.JarUtil;
import oracle.ide.net.URLFactory;
import oracle.ide.net.URLPath;
import oracle.ide.resourcebundle.ResourceBundleManagerDT;
import oracle.ide.resourcebundle.ResourceBundleUtils;
import oracle.javatools.resourcebundle.ResourceBundleWrapper;
import oracle.jdeveloper.model.J2eeSettings;
import oracle.jdeveloper.model.PathsConfiguration;
import oracle.jdeveloper.webapp.utils.ProjectRunClassPathClassLoaderUtils;
import oracle.jdevimpl.webapp.design.support.wrappers.ClassExtender;
import oracle.jdevimpl.webapp.design.support.wrappers.PropertiesExtender;
import oracle.jdevimpl.webapp.design.support.wrappers.WrapperUtils;
import oracle.jdevimpl.webapp.design.support.wrappers.WrapperUtilsManager;
import oracle.jdevimpl.webapp.design.util.DesignTimePrefixingClassLoader;
import oracle.jdevimpl.webapp.design.util.MethodUtils;
import oracle.jdevimpl.webapp.util.Debug;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.ConstantUtf8;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.util.ClassLoaderRepository;

/**
 * A class loader used to load classes for web application projects
 * at design time.
 */
public final class DesignTimeWebAppClassLoader extends DesignTimePrefixingClassLoader
{
    DesignTimeWebAppClassLoader( final Project project ) {
        super( DesignTimeWebAppLimiterClassLoader2.INSTANCE,
               getClassesPath( project, ProjectRunClassPathClassLoaderUtils.getExpandedRunClassPath( project )),
               false );

        PathsConfiguration pathsConfiguration = PathsConfiguration.getInstance( project );
        projectSourceUrls = DesignTimeUtil.getURLs( pathsConfiguration.getProjectSourcePath());
        this.project = project;
        // The creating thread's context loader is kept as the IDE loader, to be restored around
        // logging and bundle reads done from code loaded here.
        this.ideClassLoader = Thread.currentThread().getContextClassLoader();
        this.bcelRepository = new WebAppClassLoaderRepository( this );
        // The static counter is not synchronized, so identifiers are unique only if loaders are
        // created on one thread.
        this.identifier = ++m_CreationCount;

        // Create the wrapper utils proxy through this class loader and
        // register it for this class loader.
        final WrapperUtils wrapperUtils = ( WrapperUtils )
        ( Proxy.newProxyInstance( this,
                                  new Class[]{ WrapperUtils.class },
                                  wrapperInvocationHandler ));
        WrapperUtilsManager.setWrapperUtils( this, wrapperUtils );
    }

    /**
     * Returns the run class path without the suppressed entries and with
     * the HTML root directory added.
     * @param project the project
     * @param runClassPath the expanded run class path of the project
     * @return the modified run class path
     */
    private static URLPath getClassesPath( final Project project, final URLPath runClassPath ) {
        // Suppressed entries are removed from the class path passed in, so they apply only to
        // loaders built after registration.
        for (URL urlEntry : m_ClassPathEntriesToSuppress ) {
            //Strip out those entries from the classpath that are supposed to be suppressed.
            runClassPath.remove( urlEntry );
        }
        final J2eeSettings j2eeSettings = J2eeSettings.getInstance( project );
        final URL htmlRoot = j2eeSettings.getHtmlRootDirectory();
        // The HTML root is added last, so class path entries are searched before it.
        runClassPath.add( htmlRoot );        
        return runClassPath;
    }
    
    void release() {
        // Clearing the registration lets WrapperUtilsManager drop this loader's proxy; isAlive is
        // only set here.
        WrapperUtilsManager.setWrapperUtils( this, null );
        isAlive = false;
    }

    Project getProject() {
        return project;
    }

    /**
     * Registers a class that is to be replaced by another class when is loaded
     *
     * @param originalClassName the name of the class to be replaced
     * @param replacementClassName the name of the replacement class
     */
    public void registerClassReplacement(String originalClassName, String replacementClassName) {
        classReplacements.put(originalClassName, replacementClassName);
    }

    /**
     * Registers a class that is to be wrapped when is loaded
     *
     * @param classNameToWrap the name of the class to be wrapped
     * @param instanceOfClassName if != null, the loaded class is only used
     * if it is an instance of this class; otherwise a wrapper is supplied
     * @param classType the type of the class being wrapped, used in error messages
     * @param wrapAlways if true and the class to wrap is loaded by this class loader
     * then always wrap it
     * @param wrapperClassName the name of the wrapper class
     * @param propertyNames optional (can be null) set of property names that wrapper
     * class must support
     */
    public void registerClassWrapper(String classNameToWrap, String instanceOfClassName,
                                     String classType, boolean wrapAlways,
                                     String wrapperClassName, Collection<String> propertyNames) {
        // Do not wrap java.* classes.
        if ( classNameToWrap.startsWith( "java." )) {
            return;
        }
        ClassWrapperInfo classWrapperInfo = classWrapperInfoMap.get(classNameToWrap);
        if ( classWrapperInfo == null ) {
            classWrapperInfo = new ClassWrapperInfo(instanceOfClassName, classType, wrapAlways,
                                                    wrapperClassName, propertyNames);
            classWrapperInfoMap.put(classNameToWrap, classWrapperInfo);
        }
        else if ( classWrapperInfo.wrapperClassName.equals(wrapperClassName) ) {
            if ( propertyNames != null && !propertyNames.isEmpty() ) {
                classWrapperInfo.addPropertyNames(propertyNames);
            }
            if ( wrapAlways ) {
                classWrapperInfo.wrapAlways = true;    
            }
        }
    }

    /**
     * Unregisters a class that has been registered for wrapping
     *
     * @param classNameToWrap the name of the class to unregister
     */
    public void unregisterClassWrapper(String classNameToWrap) {
        classWrapperInfoMap.remove(classNameToWrap);
    }

    /**
     * Registers an resource bundle that need to be handled specially by
     * the WebAppClassLoader
     *
     * @param resourceBundleName the name of the resource bundle to handle
     */
    public void registerResourceBundle(String resourceBundleName) {
        resourceBundleSet.add(resourceBundleName);
    }

    void releaseResourceBundlesCache() {
        resourceBundlesCache.clear();
    }

    /**
     * Registers a class to be loaded by locating its class file relative to
     * a sibling class
     *
     * @param className the name of the class to be loaded
     * @param siblingClassName the name of the class relative to which the class file is located
     */
    public static void registerClassToLoad(String className, String siblingClassName) {
        m_ClassNameToSiblingClassName.put(className, siblingClassName);
    }

    /**
     * Registers a class to be loaded directly by name rather than through
     * the project class path.
     *
     * @param className the name of the class to be loaded
     */
    public static void registerClassToLoad(String className) {
        m_ClassNameToSiblingClassName.put(className, className);
    }

    /**
     * Registers a classpath entry to be suppressed
     *
     * @param classPathEntry the classpath entry to suppress
     */
    public static void registerClassPathEntryToSuppress(URL classPathEntry) {
        // Archive paths are stored as jar URLs so they match the run class path entries removed in
        // getClassesPath and the jar URL paths compared in isSuppressed.
        if ( !JarUtil.isJarURL(classPathEntry) &&
             JarUtil.isArchive(classPathEntry.getPath()) ) {
            classPathEntry = URLFactory.newJarURL(classPathEntry, "");
        }
        m_ClassPathEntriesToSuppress.add(classPathEntry);
    }

    /**
     * Registers a resource to be suppressed if it's located next to another resource
     *
     * @param resourceName the name of the resource to be suppressed
     * @param dependentResourceName the name of the resource next to which the
     * resource is suppressed (a class name or a resource name), or null to
     * suppress the resource everywhere
     * @param replacementResource the optional URL of the replacement resource
     */
    public static void registerResourceToSuppress(String resourceName,
                                                  String dependentResourceName,
                                                  URL replacementResource) {
        HashMap<String,URL> resourcesToSuppress = m_ResourcesToSuppress.get(resourceName);
        if ( resourcesToSuppress == null ) {
            resourcesToSuppress = new HashMap<String,URL>(2);
            m_ResourcesToSuppress.put(resourceName, resourcesToSuppress);
        }
        // A null dependent name stores the suppress-everywhere entry; a later call with the same
        // pair overwrites its replacement.
        resourcesToSuppress.put(dependentResourceName, replacementResource);
    }
 
    /**
     * Registers a resource to be suppressed along with optional replacement URL
     *
     * @param baseUrl the dependent URL for the resource to be suppressed
     * @param resourceName the name of the resource to be suppressed
     * @param replacementResource the optional URL of the replacement resource
     */
    public static void registerResourceToSuppress(URL baseUrl, String resourceName, URL replacementResource) {
        HashMap<String,URL> resourceUrlsToSuppress = m_ResourceURLsToSuppress.get(resourceName);
        if ( resourceUrlsToSuppress == null ) {
            resourceUrlsToSuppress = new HashMap<String,URL>(2);
            m_ResourceURLsToSuppress.put(resourceName, resourceUrlsToSuppress);
        } 
        // A null base URL registers the replacement used when the resource is suppressed
        // everywhere.
        if ( baseUrl == null ) {
            resourceUrlsToSuppress.put(null, replacementResource);
        }
        else {
            URL resourceUrl;
            // Inside an archive the resource key is a jar: URL into that archive; otherwise the
            // name is resolved against baseUrl as a directory.
            if ( JarUtil.isJarURL(baseUrl) || 
                 JarUtil.isArchive(baseUrl.getPath()) ) {
                resourceUrl = URLFactory.newJarURL( baseUrl, resourceName );                
            } else {
                resourceUrl = URLFactory.newURL( baseUrl, resourceName );
            }
            // The external form is the key so it compares equal to URLs listed by getResources.
            resourceUrlsToSuppress.put(resourceUrl.toExternalForm(), replacementResource);            
        }    
    }


   /**
    * Return whether the given url is suppressed.
    * @param url - URL to be tested
    * @return true if the url is suppressed; false otherwise.
    */
    public boolean isSuppressed( URL url ) {
       // A null URL is never suppressed.
       if ( url == null ) {
           return false;
       }
       
       String urlpath = url.getPath();
       //Return true if the url lies within a suppressed classpath entry

           for ( URL urlEntry : m_ClassPathEntriesToSuppress ) {
               // This is a plain path prefix test, so an entry /p/lib also matches /p/lib2/x; for
               // jar entries the path is the jar: form built when the entry was registered.
               if ( urlpath.startsWith(urlEntry.getPath() ))
                   return true;
           }

        //For resources on the classpath, check if those resources
        //themselves are marked for suppression
        String resourceName = JarUtil.getJarEntry(url);
        // Only URLs that point into an archive are checked against the resource tables; other URLs
        // not under a suppressed entry are kept.
        if ( resourceName != null ) {
            HashMap<String,URL> resourceUrlsToSuppress = 
                                      findResourceURLsToSuppress(resourceName);
            if ( resourceUrlsToSuppress == null ) {
                return false;
            }
            String resource = url.toExternalForm();

            // With suppress-all, a URL is suppressed unless it has its own non-null replacement;
            // without it, only URLs registered by full form are suppressed.
            if ( resourceUrlsToSuppress.containsKey(null) &&
                 resourceUrlsToSuppress.get( resource ) == null ) {
                return true;
            } else {
                return resourceUrlsToSuppress.containsKey( resource );                
            }
        }
        return false;
    }

    /**
     * Registers a class to be suppressed
     *
     * @param className the name of the class to be suppressed
     */
    public static void registerClassToSuppress(String className) {
        m_ClassesToSuppress.add(className);
    }

    public static boolean isSuppressed( final String className ) {
        if ( m_ClassesToSuppress.contains( className )) {
            return true;
        }
        return false;
    }

    /**
     * Finds the specified class in the prefixing path. Allows subclasses
     * a chance to intercept the call to findClass(name).
     *
     * @param name the name of the class to find
     * @return the found class, or null if this class loader does not handle the class specially
     * @throws ClassNotFoundException
     */
    protected Class<?> prefixFindClass(String name) throws ClassNotFoundException {
        // The replacement entry is removed before use, so a replacement happens at most once per
        // name; the wrapper entry is dropped too so the name is not also wrapped later.
        String replacementClassName = classReplacements.remove(name);
        if ( replacementClassName != null ) {
            classWrapperInfoMap.remove(name);
            return findReplacementClass(name, replacementClassName);
        } else {
            ClassWrapperInfo classWrapperInfo = classWrapperInfoMap.get(name);
            if ( classWrapperInfo != null ) {
                // Once a class was found loadable and not in need of wrapping, later requests go
                // straight to the real class; the wrapper is only a fallback if that load now
                // fails.
                if ( classWrapperInfo.alreadyChecked ) {
                    try {
                        return superFindClass(name);
                    } catch ( Exception e ) {
                        // fall back to the wrapper class
                    }
                }
                return findWrapperClass(name, classWrapperInfo);
            } else {
                String siblingClassName = m_ClassNameToSiblingClassName.get(name);
                if ( siblingClassName != null ) {
                    // A name mapped to itself is loaded with Class.forName through the loader of
                    // this class, so the design-time helper classes registered in the static block
                    // resolve to the IDE's copies.
                    if ( siblingClassName.equals(name) ) {
                        return Class.forName(name);
                    }
                    else {
                        return findSiblingClass(siblingClassName, name);
                    }
                }
                else if ( resourceBundleSet.contains(name) ) {
                    return findResourceBundle(name);                                    
                }
                else {
                    // Null tells the prefixing loader that this name gets no special handling and
                    // should be found normally.
                    return null;
                }
            }
        }
    }

  private Class<?> findReplacementClass(
          final String classNameToReplace,
          final String replacementClassName)
          throws ClassNotFoundException
  {
      try {
          // The original bytes are redefined under a suffixed name so the replacement class can
          // extend them; for a class a.B the original becomes a.B$$ora_dte_replaced and the
          // replacement is defined as a.B.
          final JavaClass classToReplace = bcelRepository.loadClass(
                  classNameToReplace);
          final String replacedClassName =
                  classNameToReplace + REPLACED_CLASS_NAME_SUFFIX;
          bcelRepository.defineClass(classToReplace, replacedClassName, null);
          final JavaClass replacementClass =
                  bcelRepository.defineJavaClass(replacementClassName);
          final Class<?> replacementClazz = bcelRepository.defineClass(
                  replacementClass,
                  classNameToReplace,
                  new ClassExtender() {
                      public void extendClass(final ClassGen cg) {
                          final String superClassName = cg.getSuperclassName();
                          // Only a replacement that directly extends the class it replaces is
                          // rewired; otherwise its superclass is left as written.
                          if (superClassName.equals(classNameToReplace)) {
                              final ConstantPoolGen cpg = cg.getConstantPool();
                              int classIndex;
                              classIndex = cpg.lookupClass(classNameToReplace);
                              if (classIndex != -1) {
                                  final ConstantClass s =
                                          (ConstantClass)cpg.getConstant(
                                                  classIndex);
                                  final int classNameIndex = s.getNameIndex();
                                  final ConstantUtf8 utf8 = new ConstantUtf8(
                                          replacedClassName.replace('.', '/'));
                                  // Rewriting the UTF8 constant behind the class entry renames
                                  // every reference to the replaced class in the constant pool,
                                  // not only the superclass, so the replacement's own references
                                  // to the original name now point at the suffixed class.
                                  cpg.setConstant(classNameIndex, utf8);
                              }
                              classIndex = cg.getSuperclassNameIndex();
                              // Call setSuperclassNameIndex again to refresh the
                              // cached super class name:
                              cg.setSuperclassNameIndex(classIndex);
                          }
                      }
                  });
          return replacementClazz;
      } catch (ClassNotFoundException cnfe) {
          throw cnfe;
      } catch (Throwable t) {
          throw new ClassNotFoundException(classNameToReplace + " not found.", t);
      }
  }

    private Class<?> findWrapperClass(String classNameToWrap, ClassWrapperInfo classWrapperInfo)
                 throws ClassNotFoundException
    {
        try {
            // A suppressed class is never loaded from the project; it gets a wrapper only when
            // wrapAlways is set, and otherwise is reported as not found.
            if ( isSuppressed( classNameToWrap ) ) {
                if ( classWrapperInfo.wrapAlways ) {
                   return defineWrapperClass( classNameToWrap, null, classWrapperInfo );
                } else {
                   throw new ClassNotFoundException(classNameToWrap);                      
                }
            }
            // Reached only when the earlier direct load in prefixFindClass failed, so the real
            // class is not retried here.
            if ( classWrapperInfo.alreadyChecked ) {
                return defineWrapperClass(classNameToWrap, null, classWrapperInfo);
            }

            JavaClass classToWrap = null;

            // Check if class can be loaded already
            try {
                classToWrap = bcelRepository.loadClass(classNameToWrap);
                if ( classWrapperInfo.instanceOfClassName != null ) {
                    JavaClass instanceOfClass = bcelRepository.loadClass(classWrapperInfo.instanceOfClassName);
                    // A class that loads but does not extend or implement the required type is
                    // treated like an unloadable class and gets a wrapper with no wrapped
                    // instance.
                    if ( !classToWrap.instanceOf(instanceOfClass) ) {
                        // Non-compliant tool-generated class
                        DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(
                                7,
                                classWrapperInfo.classType, classNameToWrap,
                                classWrapperInfo.instanceOfClassName));
                        classToWrap = null;
                    }
                }
            }
            catch ( Throwable t ) {
                // This class cannot be loaded for some reason - log the cause and
                // provide a wrapper for the class
                DesignTimeUtil.logMessage(DesignTimeMessagesArb.format(
                        8,
                        classWrapperInfo.classType, classNameToWrap), project, t);
               classToWrap = null;
            }

            if ( classToWrap != null ) {
                // Check if this class always needs to be wrapped
                if ( classWrapperInfo.wrapAlways ) {
                    // With wrapAlways the real class is defined under the wrapped suffix so the
                    // wrapper can take over its original name and delegate to it.
                    final Class<?> clazzToWrap = bcelRepository.defineClass(
                            classToWrap, classNameToWrap + WRAPPED_CLASS_NAME_SUFFIX, null);
                    return defineWrapperClass(classNameToWrap, clazzToWrap, classWrapperInfo);
                }
                else {
                    // Returning null lets normal loading define the real class; the flag makes
                    // prefixFindClass try that class first next time.
                    classWrapperInfo.alreadyChecked = true;
                    // no need to wrap this class
                    return null;
                }
            }
            else {
                // supply wrapper for this class
                return defineWrapperClass(classNameToWrap, null, classWrapperInfo);
            }
        }
        catch (ClassNotFoundException cnfe) {
            throw cnfe;
        }
        catch (Throwable t) {
            throw new ClassNotFoundException(classNameToWrap + " not found.", t);
        }
    }

    private Class<?> defineWrapperClass( String classNameToWrap,
                                         Class<?> classToWrap,
                                         ClassWrapperInfo classWrapperInfo )
            throws ClassNotFoundException, IOException, ClassFormatError {
        JavaClass wrapperClass = bcelRepository.defineJavaClass(
                        classWrapperInfo.wrapperClassName);
        ClassExtender wrapperClassExtender = null;
        if ( classWrapperInfo.wrapperClassPropertyNames != null ) {
            wrapperClassExtender =
                new PropertiesExtender(classWrapperInfo.wrapperClassPropertyNames);
        }
        Class<?> wrapperClazz = bcelRepository.defineClass(
                wrapperClass, classNameToWrap, wrapperClassExtender);
        // classToWrap is null when no real class is available, in which case
        // instantiateWrappedClass returns null for this wrapper.
        wrapperInvocationHandler.addWrappedClass(classNameToWrap, classToWrap);
        return(wrapperClazz);
                
    }

  private Class<?> findSiblingClass(
          final String relativeToClassName, final String name)
          throws ClassNotFoundException
  {
      final Class<?> ref;
      if (relativeToClassName != null) {
          ref = Class.forName(relativeToClassName);
      } else {
          ref = DesignTimeWebAppClassLoader.class;
      }
      // A leading slash makes Class.getResource resolve from the root instead of relative to the
      // package of ref.
      final String fileName = '/' + name.replace('.', '/') + ".class";
      final URL classURL = ref.getResource(fileName);
      if (classURL == null) {
          return null;
      }
      // The bytes are defined by this loader even though they were found next to another class, so
      // the class gets this loader's view of its dependencies.
      return (super.defineClass(name, classURL));
  }

  private Class findResourceBundle(String bundleId)
          throws ClassNotFoundException
  {
      try {
          // Both classes are registered to load by name, so each bundle id shares the same
          // DesignTimeResourceBundle class; setInterface replaces the interface on it with a proxy
          // for this bundle id.
          Class resourceBundleClazz = loadClass(DESIGN_TIME_RESOURCE_BUNDLE_CLASS);
          Class bundleInterfaceClazz = loadClass(DESIGN_TIME_RESOURCE_BUNDLE_INTERFACE);

          Object bundleInterface = Proxy.newProxyInstance(
                  bundleInterfaceClazz.getClassLoader(),
                  new Class[] {bundleInterfaceClazz},
                  new ResourceBundleInterfaceInvocationHandler(bundleId));

          MethodUtils.invokeOnClass(resourceBundleClazz, "setInterface",
                                                bundleInterfaceClazz, bundleInterface);

          return resourceBundleClazz;
      } catch (Throwable t) {
          // Any failure, including from reflection, is reported only as the bundle id not being
          // found; the cause is not kept.
          throw new ClassNotFoundException(bundleId);
      }
  }

   /**
    * Finds the resource with the specified name, also trying the name without
    * a leading slash and the project source path. File URLs are returned with
    * the <code>orajdevdte</code> protocol.
    *
    * @param name the name of the resource to find
    * @return the URL for the resource or <code>null</code> if not found
    */
   public URL getResource(String name) {
       URL result = super.getResource(name);

       // Class loaders take resource names without a leading slash, so "/a/b.xml" is retried as
       // "a/b.xml" before searching the project source path.
       if ( result == null && name.startsWith("/") ) {
           result = super.getResource(name.substring(1));
       }
       
       if ( result == null ) {
           result = DesignTimeUtil.getResourceFromNode(name, projectSourceUrls);
       }
       // File URLs are switched to the orajdevdte protocol keeping host, port and file, so for
       // file:/p/x.css the result is orajdevdte:/p/x.css; if that protocol cannot be built the
       // file URL is returned.
       if ( (result != null) && (result.getProtocol().equals("file")) ) {
           try {
               result = new URL("orajdevdte", result.getHost(),
                                        result.getPort(), result.getFile());
           }
           catch ( MalformedURLException e ) {
               // keep the file URL
           }
       }
       return (result);
   }

   public Enumeration<URL> getResources(String resourceName) throws IOException {
       // The branch taken when the debug flag is off yields the same results as the logging branch
       // below, without the log messages.
       if ( !Debug.DEBUG_WEBAPP_CLASSLOADER_GETRESOURCES ) {
         HashMap<String,URL> resourceUrlsToSuppress = 
                              findResourceURLsToSuppress(resourceName);

         if (resourceUrlsToSuppress == null) {
             return super.getResources(resourceName);
         }
         boolean suppressAll = resourceUrlsToSuppress.containsKey(null);
         // Filtering is needed when only some URLs are suppressed, or when a suppress-all entry
         // comes with URL-specific replacements as well.
         if ( !suppressAll ||
             (resourceUrlsToSuppress.size() > 1) ) {
             Enumeration<URL> enumeration = super.getResources(resourceName);
             ArrayList<URL> resourceUrls = new ArrayList<URL>();
             while (enumeration.hasMoreElements()) {
                 URL resourceUrl = enumeration.nextElement();
                 String resource = resourceUrl.toExternalForm();
                 // A matched URL is swapped for its replacement, or dropped when the replacement
                 // is null; under suppress-all unmatched URLs are dropped too.
                 if (resourceUrlsToSuppress.containsKey(resource)) {
                     resourceUrl = resourceUrlsToSuppress.get(resource);
                     if (resourceUrl != null) {
                         resourceUrls.add(resourceUrl);
                     }
                 } else if (!suppressAll) {
                     // Keep the resource
                     resourceUrls.add(resourceUrl);
                 }
             }
             // The suppress-all replacement, if any, comes after the URL-specific replacements.
             if (suppressAll) {
                 URL resourceUrl = resourceUrlsToSuppress.get(null);
                 if (resourceUrl != null) {
                     resourceUrls.add(resourceUrl);
                 }
             }
             return Collections.enumeration(resourceUrls);
         }

         // Only the suppress-all entry exists here, so no URL from the class path survives.
         if (suppressAll) {
             URL resourceUrl = resourceUrlsToSuppress.get(null);
             if (resourceUrl != null) {
                 return Collections.enumeration(Collections.singletonList(resourceUrl));
             }
         }
         return EMPTY_RESOURCE_ENUMERATION;
       }
       else {
           URL replacementResource = null;
           boolean suppressAll;
           boolean suppressSome;
          HashMap<String,URL> resourceUrlsToSuppress = 
                                      findResourceURLsToSuppress(resourceName);

           if (resourceUrlsToSuppress == null) {
               //No resources to suppress or replace with replacements
               Enumeration<URL> enumeration = super.getResources(resourceName);
               ArrayList<URL> resourceUrls = new ArrayList<URL>();
               while (enumeration.hasMoreElements()) {
                   URL resourceUrl = enumeration.nextElement();
                   String resource = resourceUrl.toExternalForm();
                   DesignTimeUtil.logMessage( "*****  getResources( " + resourceName + " ) " +
                                              "found : " + resource );
                   resourceUrls.add(resourceUrl);
               }
               return Collections.enumeration(resourceUrls);
           } else {
               // The null checks are redundant in this branch since the map was already found
               // non-null.
               suppressAll = (resourceUrlsToSuppress != null) &&
               resourceUrlsToSuppress.containsKey(null);
               suppressSome = (resourceUrlsToSuppress != null) &&
               (suppressAll ?
                 (resourceUrlsToSuppress.size() > 1)
               : true);
           }
           if ( suppressSome ) {
               //Either some or all of the resources are going to be suppressed
               Enumeration<URL> enumeration = super.getResources(resourceName);
               ArrayList<URL> resourceUrls = new ArrayList<URL>();
               while (enumeration.hasMoreElements()) {
                   URL resourceUrl = enumeration.nextElement();
                   String resource = resourceUrl.toExternalForm();
                   if (resourceUrlsToSuppress.containsKey(resource)) {
                       //Suppress resources to suppress and replace with any desired replacement
                       replacementResource = resourceUrlsToSuppress.get(resource);
                       if (replacementResource != null) {
                           DesignTimeUtil.logMessage("*****  getResources( " + resourceName + " ) " +
                                                     "suppressed : " + resource + ", replaced with : " +
                                                     replacementResource);
                           resourceUrls.add(replacementResource);
                       }
                       else {
                           DesignTimeUtil.logMessage("*****  getResources( " + resourceName + " ) " +
                                                      "suppressed : " + resource);
                       }
                   } else if (!suppressAll) {
                       // Not replacing all resources and not suppressing this one - keep it.
                       DesignTimeUtil.logMessage( "*****  getResources( " + resourceName + " ) " +
                                                  "found : " + resource );
                       resourceUrls.add(resourceUrl);
                   }
               }
               if (suppressAll) {
                   //We have to suppress all and just replace with suppress ALL replacement
                   replacementResource = resourceUrlsToSuppress.get(null);
                   if (replacementResource != null) {
                       resourceUrls.add(replacementResource);
                       DesignTimeUtil.logMessage("*****  getResources( " + resourceName + " ) " +
                                                 "replaced with : " + replacementResource);
                   }
               }
               return Collections.enumeration(resourceUrls);
          }
          else {
               if (suppressAll) {
                   replacementResource = resourceUrlsToSuppress.get(null);
                   if (replacementResource != null) {
                       DesignTimeUtil.logMessage("*****  getResources( " + resourceName + " ) " +
                                                 "suppressed ALL, replaced with : " + replacementResource);
                       return Collections.enumeration(Collections.singletonList(replacementResource));
                   }
                   else {
                       DesignTimeUtil.logMessage("*****  getResources( " + resourceName + " ) " +
                                                 "suppressed ALL");
                       return EMPTY_RESOURCE_ENUMERATION;
                   }
              }
              else {
                   return EMPTY_RESOURCE_ENUMERATION;
              }
          }
       }
   }

   /**
    * Merges both registration tables into a fresh map keyed by full external URL form, with the
    * null key meaning suppress everywhere; returns null when nothing is registered, and the
    * registered maps are never changed.
    */
   private HashMap<String, URL> findResourceURLsToSuppress(String resourceName) {
       HashMap<String, URL> allResourceURLsToSuppress = null;
       HashMap<String,URL> resourceURLsToSuppress = m_ResourceURLsToSuppress.get(resourceName);
       HashMap<String,URL> resourcesToSuppress = m_ResourcesToSuppress.get(resourceName);

       if (resourceURLsToSuppress != null) {
           allResourceURLsToSuppress = new HashMap<String, URL>(resourceURLsToSuppress);
       }
       if (resourcesToSuppress != null) {
           for (Map.Entry<String,URL> entry : resourcesToSuppress.entrySet()) {
               String dependentResourceName = entry.getKey();
               if (dependentResourceName == null) {
                   if (allResourceURLsToSuppress == null) {
                       allResourceURLsToSuppress = new HashMap<String, URL>();
                   }
                   allResourceURLsToSuppress.put(null, entry.getValue());
               } else {
                   try {
                       // Find the dependent resource
                       if (!dependentResourceName.startsWith("/")) {
                           // Convert a dot-based (class) name to a slash-based resource name
                           dependentResourceName =
                           dependentResourceName.replace('.', '/') + ".class";
                       }
                       // Lookup goes through the parent loader's getResource, bypassing the slash
                       // retry and orajdevdte rewrite of getResource here, so the computed key
                       // matches URLs listed by getResources.
                       URL dependentResourceUrl = superGetResource(dependentResourceName);
                       URL resourceUrl;
                       if (JarUtil.isJarURL(dependentResourceUrl)) {
                           resourceUrl = URLFactory.newJarURL(
                                   JarUtil.getJarFileURL(dependentResourceUrl), resourceName);
                       } else {
                           String dependentResource = dependentResourceUrl.getPath();
                           // For a directory URL the dependent name is cut off its path to get the
                           // root; with /p/classes/a/b/C.class and a/b/C.class the root is
                           // /p/classes/.
                           dependentResource = dependentResource.substring(
                                   0, dependentResource.indexOf(dependentResourceName));
                           resourceUrl = URLFactory.newURL(dependentResource, resourceName);
                       }
                       if (allResourceURLsToSuppress == null) {
                           allResourceURLsToSuppress = new HashMap<String, URL>();
                       }
                       allResourceURLsToSuppress.put(resourceUrl.toExternalForm(), entry.getValue());
                   } catch (Throwable t) {
                       // the dependent resource could not be resolved; skip it
                   }
               }
           }
       }
       return allResourceURLsToSuppress;
   }

    private final static List<URL> EMPTY_RESOURCE_LIST = Collections.emptyList();
    private final static Enumeration<URL> EMPTY_RESOURCE_ENUMERATION =
            Collections.enumeration(EMPTY_RESOURCE_LIST);

    URL superGetResource(String resourceName) {
        return super.getResource( resourceName );
    }


  private class WrapperInvocationHandler implements InvocationHandler {

      private HashMap<String, Class> wrappedClassMap = new HashMap<String, Class>();

      public WrapperInvocationHandler() {
          super();
      }

      public void addWrappedClass(String wrappedClassName, Class wrappedClass) {
          wrappedClassMap.put(wrappedClassName, wrappedClass);
      }

      public Object invoke(final Object proxy, final java.lang.reflect.Method method,
                           final Object[] args) {

          final String methodName = method.getName();

          // logMethodProblem arguments are the instance or a class name, the method name or null,
          // and the throwable; the suffix is stripped so messages show the user's class name.
          if ( "logMethodProblem".equals(methodName) ) {
              Object wrappedInstance = args[0];
              String wrappedMethod = (String)args[1];
              Throwable th = (Throwable)args[2];

              String className = wrappedInstance instanceof String ?
                                 (String)wrappedInstance :
                                 wrappedInstance.getClass().getName();
              if ( className.endsWith(WRAPPED_CLASS_NAME_SUFFIX) ) {
                 className = className.substring(0,
                                                 className.length() - WRAPPED_CLASS_NAME_SUFFIX.length());
              }

              if ( wrappedMethod == null ) {
                  // can't load class
                  logMessage(DesignTimeMessagesArb.format(11,
                                                          className), th);
              }
              else {
                  // exception during method
                   logMessage(DesignTimeMessagesArb.format(10,
                                                           className, wrappedMethod), th);

              }
          }
          else if ( "instantiateWrappedClass".equals(methodName) ) {
              Class wrapperClass = (Class)args[0];
              String wrappedClassName = wrapperClass.getName();
              Class wrappedClass = wrappedClassMap.get(wrappedClassName);
              if ( wrappedClass == null ) {
                  // No class was registered to be wrapped.
                  return null;
              }

              try {
                  // With three arguments the wrapped class is first built through a one-parameter
                  // constructor, falling back to its no-arg constructor when none matches.
                  if ( args.length == 3 ) {
                      Class constructorParamType = (Class)args[1];
                      Object constructorParam = args[2];
                      // Use the passed constructor parameter
                      try {
                          // Any failure to construct is logged and yields null, like an unknown
                          // wrapper.
                          return wrappedClass.getConstructor(constructorParamType)
                                      .newInstance(constructorParam);
                      }
                      catch ( NoSuchMethodException nsme ) {
                          // We can't instantiate this class with the specified
                          // constructor parameter - maybe there is a no-arg constructor
                          // we can use instead.
                      }
                  }
                  // Attempt to instantiate wrapped class without passing any parameter
                  return wrappedClass.newInstance();
              }
              catch (Throwable t) {
                  // log the exception
                  logMessage(DesignTimeMessagesArb.format(
                          9,
                          wrappedClassName), t);
              }
          }
          return null;
      }

      private void logMessage(String message, final Throwable th) {

          // Restore the original names of wrapped classes in the stack trace
          // and drop the stack trace elements of wrapper classes

         StackTraceElement[] stackTrace = th.getStackTrace();
         ArrayList<StackTraceElement> newStackTrace = 
                          new ArrayList<StackTraceElement>( stackTrace.length );
         // Frames of suffixed classes get the user's name back, and frames of registered names,
         // which are the wrapper classes defined under those names, are dropped.
         for (StackTraceElement stackTraceElement : stackTrace) {
             String className = stackTraceElement.getClassName();
             if ( className.endsWith(WRAPPED_CLASS_NAME_SUFFIX) ) {
                 // Change the wrapped class name to the original name
                 className = className.substring(0, 
                                                 className.length() - WRAPPED_CLASS_NAME_SUFFIX.length());
                 stackTraceElement = new StackTraceElement(className,
                                                           stackTraceElement.getMethodName(),
                                                           stackTraceElement.getFileName(),
                                                           stackTraceElement.getLineNumber());
             }
             else if ( classWrapperInfoMap.containsKey(className) ) {
               // skip wrapper class
               continue;
             }
             newStackTrace.add(stackTraceElement);
         }
         
         stackTrace = newStackTrace.toArray(new StackTraceElement[newStackTrace.size()]);
         th.setStackTrace(stackTrace);

          final Thread currentThread = Thread.currentThread();
          // The IDE loader is made current while logging, and the context loader is then always
          // set to this loader rather than to the previous one.
          currentThread.setContextClassLoader(ideClassLoader);
          try {
              DesignTimeUtil.logMessage(message, project, th);
          }
          finally {
              currentThread.setContextClassLoader(DesignTimeWebAppClassLoader.this);
          }
      }
  }

  private final WrapperInvocationHandler wrapperInvocationHandler =
          new WrapperInvocationHandler();

  private final static String DESIGN_TIME_RESOURCE_BUNDLE_CLASS =
          "oracle.jdevimpl.webapp.design.renderer.rb.DesignTimeResourceBundle";
  private final static String DESIGN_TIME_RESOURCE_BUNDLE_INTERFACE =
          "oracle.jdevimpl.webapp.design.renderer.rb.ResourceBundleInterface";
  private final static String DESIGN_TIME_WRAPPERUTILS_CLASS =
          "oracle.jdevimpl.webapp.design.support.wrappers.WrapperUtils";
  private final static String DESIGN_TIME_WRAPPERUTILSMANAGER_CLASS =
          "oracle.jdevimpl.webapp.design.support.wrappers.WrapperUtilsManager";

    private final class ResourceBundleInterfaceInvocationHandler implements InvocationHandler {

     private final String bundleId;

     public ResourceBundleInterfaceInvocationHandler(String bundleId) {
         this.bundleId = bundleId;
     }

     public Object invoke(final Object proxy, final java.lang.reflect.Method method,
                          final Object[] args) {

         // The bundle is read once per id and cached until releaseResourceBundlesCache; getObject
         // returns null for an unknown key.
         HashMap<String, String> resourceBundleCache = getCachedResourceBundle(bundleId);

         if ( "getObject".equals(method.getName()) ) {
             return resourceBundleCache.get(args[0]);
         }

         assert "getKeys".equals(method.getName());

         Set<String> keys = resourceBundleCache.keySet();
         if ( keys != null ) {
             return Collections.enumeration(keys);
         }
         else {
             return Collections.enumeration(Collections.emptyList());
         }
     }

      private HashMap<String, String> getCachedResourceBundle(
              final String bundleId )
      {
          HashMap<String, String> resourceBundleCache = resourceBundlesCache.get(bundleId);
          if ( resourceBundleCache == null ) {
              resourceBundleCache = new HashMap<String, String>();
              // The empty map is cached before reading, so a failed read leaves an empty bundle
              // for this id instead of retrying on each call.
              resourceBundlesCache.put(bundleId, resourceBundleCache);
              /*
               * Read the resource bundle properties with the IDE class loader
               * as context class loader, releasing the bundle wrappers afterwards.
               */
              final Thread t = Thread.currentThread();
              final ClassLoader saveClassLoader = t.getContextClassLoader();
              t.setContextClassLoader( ideClassLoader );
              try {
                ResourceBundleManagerDT bundleManager = (ResourceBundleManagerDT) ResourceBundleManagerDT.getResourceBundleManager();
                ResourceBundleWrapper bundleWrapper = bundleManager.getBundle(project, bundleId, false);
              if (bundleWrapper != null) {
                try {
                  // Check if we have the right bundle
                  if (!bundleId.equals(
                       ResourceBundleUtils.getBundleId(bundleWrapper))) {
                    // release the wrong one
                    bundleManager.releaseBundle( bundleWrapper );
                    bundleWrapper = null;
               
                    // Get the right bundle wrapper
                    final List<URL> bundleUrls = ResourceBundleUtils.findExistingBundles( 
                                                     project, bundleId);
                    if ( bundleUrls != null ) {
                      final URL bundleUrl = bundleUrls.get( 0 );
                      bundleWrapper = bundleManager.getBundle( bundleUrl, bundleId );
                    }
                  }
                  if (bundleWrapper != null) {
                    // Place the translated string keys into the cache
                    Set<String> keys = bundleWrapper.keySet();
                    if (keys != null) {
                      for (String key : keys) {
                        String value = bundleWrapper.getString(key);
                        resourceBundleCache.put(key, value);
                      }
                    }
                  }
                }
                finally {
                  // Every bundle taken from the manager is released once, including the
                  // replacement fetched above.
                  if ( bundleWrapper != null ) {
                    bundleManager.releaseBundle( bundleWrapper );
                  }
                }
              }
              } finally {
                t.setContextClassLoader( saveClassLoader );
              }
          }
          return resourceBundleCache;
      }
  }

 private class WebAppClassLoaderRepository extends ClassLoaderRepository {
     WebAppClassLoaderRepository( final DesignTimeWebAppClassLoader classLoader ) {
       super( classLoader );
     }
     public JavaClass loadClass(String className)
                        throws ClassNotFoundException {
       // Classes already parsed are served from the repository cache.
       JavaClass javaClass = findClass(className);
       if (javaClass != null) {
         return (javaClass);
       }
       InputStream is = null;
       try {
         String fileName = className.replace('.', '/') + ".class";
         // The project path is searched first, then the loader of this IDE class.
         URL classResource = superGetResource( fileName );
         if ( classResource == null ) {
            classResource = this.getClass().getResource( '/' + fileName );
            if ( classResource == null ) {
               throw new ClassNotFoundException(className + " not found.");
            }
         }
         is = classResource.openStream();
         if (is == null) {
           throw new ClassNotFoundException(className + " not found.");
         }
         ClassParser parser = new ClassParser(is, className);
         javaClass = parser.parse();
         // Cache the parsed class
         storeClass(javaClass);
         return (javaClass);
       } catch (IOException e) {
         throw new ClassNotFoundException(e.toString());
       }
     }

     // Parses the class file found next to this class.
     private JavaClass defineJavaClass(final String className) throws IOException {
         String fileName = '/' + className.replace('.', '/') + ".class";
         final URL classResource =
            DesignTimeWebAppClassLoader.WebAppClassLoaderRepository.this.getClass().
                                          getResource( fileName );
         InputStream is = classResource.openStream();
         // The stream is not closed here.
         ClassParser parser = new ClassParser(is, className);
         return (parser.parse());
     }

     private Class<?> defineClass(JavaClass javaClass,
                               String newClassName,
                               ClassExtender classExtender)
                throws IOException, ClassFormatError {
        // Without a new name or extender the parsed class is defined unchanged.
        if ( newClassName != null || classExtender != null ) {
            ClassGen classGen = new ClassGen(javaClass);
            final ConstantPoolGen cpg = classGen.getConstantPool();
            if ( classExtender != null ) {
                classExtender.extendClass(classGen);
            }
            final String className = classGen.getClassName();
            final int classIndex = cpg.lookupClass(className);
            if ( classIndex != -1 ) {
                final ConstantClass s =
                        (ConstantClass)cpg.getConstant(classIndex);
                final int classNameIndex = s.getNameIndex();
                // Renaming the class entry's UTF8 constant also retargets any self-references in
                // the class to the new name, so a new name is required whenever this block runs.
                final ConstantUtf8 utf8 = new ConstantUtf8(
                        newClassName.replace('.', '/'));
                cpg.setConstant(classNameIndex, utf8);
            }
            // Call setClassNameIndex again to refresh the cached class name
            final int classNameIndex = classGen.getClassNameIndex();
            classGen.setClassNameIndex(classNameIndex);
            JavaClass newJavaClass = classGen.getJavaClass();
            javaClass = newJavaClass; //Set to modified java class
        }
       
        final ByteArrayOutputStream os = new ByteArrayOutputStream();

        //Write the JavaClass to a byte array output stream, which will later be defined
        javaClass.dump(os);
        final byte[] classBytes = os.toByteArray();
  
        // The class is defined under the rewritten name read back from the modified JavaClass.
        return(DesignTimeWebAppClassLoader.this.defineClass(javaClass.getClassName(), classBytes));
    }

     public void dumpClass(ClassGen cg) {
         System.out.println( "ClassName: " + cg.getClassName() );
         System.out.println( "ClassNameIndex: " + cg.getClassNameIndex() );
         System.out.println( "Super ClassName: " + cg.getSuperclassName() );
         System.out.println( "Super ClassNameIndex: " + cg.getSuperclassNameIndex() );
         Method[] methods = cg.getMethods();
         for ( Method method : methods ) {
             System.out.println( method );
             Code code = method.getCode();
             if ( code != null ) {
                 System.out.println( code );
             }
         }
         System.out.println( "ConstantPool:" );
         System.out.println( cg.getConstantPool() );
     }  
  }
    

    // map of class names to class names of replacement class.
    private HashMap<String, String> classReplacements =
            new HashMap<String, String>();

// wrapping details of a registered class
    private static class ClassWrapperInfo {

        final String instanceOfClassName;
        final String classType;
        boolean wrapAlways;
        final String wrapperClassName;
        HashSet<String> wrapperClassPropertyNames;
        boolean alreadyChecked;

        ClassWrapperInfo(String instanceOfClassName, String classType,
                         boolean wrapAlways, String wrapperClassName,
                         Collection<String> propertyNames) {
            this.alreadyChecked = false;
            this.instanceOfClassName = instanceOfClassName;
            this.classType = classType;
            this.wrapAlways = wrapAlways;
            this.wrapperClassName = wrapperClassName;
            if (propertyNames != null) {
                this.wrapperClassPropertyNames = new HashSet<String>();
                this.wrapperClassPropertyNames.addAll(propertyNames);
            }
        }

        void addPropertyNames(Collection<String> propertyNames) {
            if (wrapperClassPropertyNames == null) {
                wrapperClassPropertyNames = new HashSet<String>();
            }
            wrapperClassPropertyNames.addAll(propertyNames);
        }
    }

    // map of class names to class wrapper info
    private HashMap<String, ClassWrapperInfo> classWrapperInfoMap =
            new HashMap<String, ClassWrapperInfo>();

    /**
     * Suffixes are appended to user class names to keep the renamed copies distinct; stack traces
     * strip the wrapped suffix back off.
     */
    private static final String WRAPPED_CLASS_NAME_SUFFIX = "$$ora_dte_wrapped";

    private static final String REPLACED_CLASS_NAME_SUFFIX = "$$ora_dte_replaced";

    // set of resource bundle ids that are handled by this class loader.
    private HashSet<String> resourceBundleSet = new HashSet<String>();

    // map of class names to their "siblings"
    private static HashMap<String, String> m_ClassNameToSiblingClassName =
            new HashMap<String, String>();

    // list of suppressed classpath entries
    private static ArrayList<URL> m_ClassPathEntriesToSuppress =
            new ArrayList<URL>();

    // suppressed resources
    private static HashMap<String, HashMap<String, URL>> m_ResourcesToSuppress =
            new HashMap<String, HashMap<String, URL>>();

    // suppressed resource URLs
    private static HashMap<String, HashMap<String, URL>> m_ResourceURLsToSuppress =
            new HashMap<String, HashMap<String, URL>>();

    // suppressed classes
    private static HashSet<String> m_ClassesToSuppress = new HashSet<String>();

    // Classes that are loaded directly by name rather than from the project class path.
    static {
        registerClassToLoad(DESIGN_TIME_WRAPPERUTILS_CLASS);
        registerClassToLoad(DESIGN_TIME_WRAPPERUTILSMANAGER_CLASS);
        registerClassToLoad(DESIGN_TIME_RESOURCE_BUNDLE_CLASS);
        registerClassToLoad(DESIGN_TIME_RESOURCE_BUNDLE_INTERFACE);
    }

    /**
     * Count the number of times this class has been instantiated
     */
    private static int m_CreationCount = 0;

    private final URL[] projectSourceUrls;
    private final Project project;
    private final ClassLoader ideClassLoader;
    private final WebAppClassLoaderRepository bcelRepository;
    private final HashMap<String,HashMap<String,String>> resourceBundlesCache =
           new HashMap<String,HashMap<String,String>>();
    private final int identifier;

    boolean isAlive = true;
}
