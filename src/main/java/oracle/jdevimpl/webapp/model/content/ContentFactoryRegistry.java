package oracle.jdevimpl.webapp.model.content;

import java.util.HashMap;

import javax.ide.util.MetaClass;

/**
 * This class maintains a registry of ContentFactories for namespaces.
 */
public class ContentFactoryRegistry {
  /**
   * Lazy registrations: a class per namespace, created on first lookup.
   */
  private static HashMap<String,MetaClass<ContentFactory>> _mNSToClass = 
    new HashMap<String,MetaClass<ContentFactory>>();
  /**
   * Ready instances; these win over class registrations for the same namespace.
   */
  private static HashMap<String,ContentFactory> _mNSToInstance = 
    new HashMap<String,ContentFactory>();
  
    public ContentFactoryRegistry() {
        super();
    }
  
    /**
     * registers a content factory for a namespace.
     * @param namespaceURI
     * @param factoryClass
     */
    public static void registerContentFactory(String namespaceURI, MetaClass<ContentFactory> factoryClass) {
        _mNSToClass.put(namespaceURI,factoryClass);
    }
    
    /**
     * registers a content factory for a namespace.
     * @param namespaceURI
     * @param contentFactory
     */
    public static void registerContentFactory(String namespaceURI,
                                              ContentFactory contentFactory) {
        _mNSToInstance.put(namespaceURI,contentFactory);
    }
    
    /**
     * Clears factory registration.
     */
    public static void unregisterAll() {
        _mNSToClass.clear();
        _mNSToInstance.clear();
    }
  
    /**
     * Get a registered content factory for a namespace.
     * @param namespaceURI
     * @return The factory, or null if none is registered or it cannot be created.
     */
    public static ContentFactory getContentFactory(String namespaceURI) 
    {
        ContentFactory cFactory = null;
        try {
            // Instance lookup comes first, so an instance registered for a namespace hides any
            // class registered for it.
            cFactory = _mNSToInstance.get(namespaceURI);
            if (cFactory != null) {
                return cFactory;
            }
            MetaClass<ContentFactory> cls = _mNSToClass.get(namespaceURI);
            if (cls != null) {
                // Any failure in creation is swallowed and the method returns null.
                cFactory = (ContentFactory) cls.newInstance();
            }
            // Also stores null when no class is registered, so later lookups see a cached miss.
            _mNSToInstance.put(namespaceURI,cFactory);
        } catch (Exception e) {
        }
        return cFactory;
    }
                
}
