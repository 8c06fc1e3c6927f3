package oracle.jdevimpl.webapp.model.content;

import javax.ide.util.MetaClass;

import oracle.jdevimpl.webapp.model.content.dom.GenericContentFactory;
import oracle.jdevimpl.webapp.model.content.dom.GenericDocument;

/**
 * Common services needed by GenericDocumentBuilders.
 */
public class DocumentBuilderUtils {
  
  /**
   * Update state based on a prefix mapping found in the 
   * document. If the namespace-uri is not yet registered, it
   * will be now.
   * 
   * @param document
   * @param prefix
   * @param uri
   */
  public static void processStartPrefixMapping(GenericDocument document, 
                                               String prefix, String uri) {
    //NOTE: Unfortunately sometimes prefix mapping info is received
    //      with a null prefix. For these events we cannot do anything.
    if (uri != null && prefix != null) {
      // A null prefix or uri skips everything, including namespace registration.
      NamespaceManager.getInstance().registerNamespace(uri);
      ContentFactory factory = ContentFactoryRegistry.getContentFactory(uri);
      // Only namespaces with no factory yet get one, so an earlier registration is never replaced.
      if (factory == null) {
        // register this uri to a factory:
        // HTML namespaces get the HTML factory, all others the generic one
        if (NamespaceManager.getInstance().isHtmlNamespace
              (uri,document.getGrammarResolver()) ) 
        {
            // The HTML factory is registered by class name and loaded through the document's class
            // loader on first lookup.
            ContentFactoryRegistry.registerContentFactory(uri,
                                                          new MetaClass<ContentFactory>(document.getClass().getClassLoader(),
                                                          "oracle.jdevimpl.webapp.model.content.dom.html.HTMLContentFactory"));
        } 
        else 
        {
            ContentFactoryRegistry.registerContentFactory
                                            (uri,
                                            GenericContentFactory.getInstance());
        }
      }
    }
  }
  
}
