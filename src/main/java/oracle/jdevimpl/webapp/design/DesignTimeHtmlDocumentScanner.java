/*
 * Scans HTML documents at design time, resolving element grammar components against DTD grammars
 * it manages itself. The constructor seeds a grammar provider with the HTML 4 loose DTD from the
 * DTD registry. When a document declares a doctype, processDocumentType loads the grammar for that
 * root element and system ID and puts it in place of any different grammar for the same target
 * namespace. getGrammarComponent resolves elements through that provider and remembers each result
 * per element key, misses included.
 */
package oracle.jdevimpl.webapp.design;

import java.io.IOException;
import java.util.HashMap;

import oracle.bali.xml.dom.buffer.locator.SimpleLocator;
import oracle.bali.xml.dom.buffer.parser.DocumentScannerScope;
import oracle.bali.xml.dom.buffer.parser.NamespaceDeclarations;
import oracle.bali.xml.dom.buffer.parser.ResolvedName;
import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.SimpleGrammarProvider;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.metadata.grammar.GrammarUtils;
import oracle.jdeveloper.xml.dtd.DtdRegistry;
import oracle.jdevimpl.webapp.html.HtmlDocumentScanner;
import oracle.jdevimpl.webapp.util.Debug;

public final class DesignTimeHtmlDocumentScanner extends HtmlDocumentScanner
{
  private final SimpleGrammarProvider _grammarProvider;
  private final GrammarResolver _grammarResolver;
  private final HashMap<XmlKey, GrammarComponent> _grammarComponents =
    new HashMap<XmlKey, GrammarComponent>();
  
  public DesignTimeHtmlDocumentScanner()
  {
    super(null, null);
    _grammarProvider = new SimpleGrammarProvider();
    // A failure to add the default grammar is only logged; the resolver is still built, over a
    // provider that may then hold no grammar.
    try
    {
      Grammar grammar = _getDefaultHtmlGrammar();
      if (grammar != null)
      {
        _grammarProvider.addGrammar(grammar);
      }
    }
    catch (GrammarException ge)
    {
      Debug.logSevereThrowable("Problem encountered constructing GrammarProvider for DesignTimeHtmlDocumentScanner", ge);
    }
    _grammarResolver = new GrammarResolver(_grammarProvider);
  }
  
  protected GrammarResolver getGrammarResolver()
  {
    return _grammarResolver;
  }

  protected GrammarComponent getGrammarComponent(ResolvedName elementName)
  {
    XmlKey xmlKey = ImmutableXmlKey.createElementKey(elementName.getNamespace(), elementName.getLocalName());
    GrammarComponent grammarComp = _grammarComponents.get(xmlKey);
    if (grammarComp == null)
    {
      // A stored null marks an element already known to have no grammar component, so resolution
      // is not repeated for it.
      if (_grammarComponents.containsKey(xmlKey))
      {
        return null;
      }
      GrammarResolver resolver = getGrammarResolver();
      grammarComp = GrammarUtils.getGrammarComponent(resolver, xmlKey);
      // Results, null included, are cached by namespace and local name.
      _grammarComponents.put(xmlKey, grammarComp);
    }
    return grammarComp;
  }
  
  protected void processDocumentType(NamespaceDeclarations namespaceDecls,
                                     DocumentScannerScope proposedScope,
                                     ResolvedName rootElement, String systemID,
                                     String publicID, String inlineDTD,
                                     SimpleLocator locator)
  {
    // The superclass handling runs first; the grammar switch is added on top of it.
    super.processDocumentType(namespaceDecls, proposedScope, rootElement, systemID, publicID, inlineDTD, locator);
    Grammar grammar = _getGrammar(rootElement.getLocalName(), systemID);
    if (grammar != null)
    {
      Grammar existingGrammar = _grammarProvider.getGrammarForNamespace(grammar.getTargetNamespace());
      // One grammar is kept per target namespace; a different existing one is removed, while the
      // same grammar object is left in place before being added again.
      if (existingGrammar != null && existingGrammar != grammar)
      {
        _grammarProvider.removeGrammar(existingGrammar);
      }
      try
      {
        _grammarProvider.addGrammar(grammar);
      }
      catch (GrammarException ge)
      {
        Debug.logSevereThrowable("Problem encountered constructing GrammarProvider for DesignTimeHtmlDocumentScanner", ge);
      }
    }
  }
  
  private Grammar _getDefaultHtmlGrammar()
  {
    return _getGrammar("html", "http://www.w3.org/TR/html4/loose.dtd");
  }

  private Grammar _getGrammar(String name, String namespaceURI)
  {
    try
    {
      // retrieve grammar from the dtd registry.
      Grammar grammar = DtdRegistry.getGrammarDefinition(null, name,
                                                         namespaceURI);
      return grammar;
    }
    catch (IOException ioe)
    {
      // Load failures are logged and turned into null, which callers treat as no grammar.
      Debug.logSevereThrowable("Problem encountered loading GrammarDefinition for " + namespaceURI, ioe);
      return null;
    }
  }

}
