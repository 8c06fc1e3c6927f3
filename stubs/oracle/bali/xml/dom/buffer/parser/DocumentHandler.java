// Stand-in for the host IDE's document scanner (oracle.bali.xml.dom.buffer.parser); not the host's code.
package oracle.bali.xml.dom.buffer.parser;

import java.util.List;

import oracle.bali.xml.dom.buffer.locator.SimpleLocator;

/**
 * Receives what a DocumentScanner finds, in document order.
 */
public interface DocumentHandler
{
  void startDocument(SimpleLocator locator);

  void endDocument(SimpleLocator locator);

  /**
   * A document type declaration.
   */
  void documentType(ResolvedName rootElement, String publicId, String systemId,
                    String inlineDTD, SimpleLocator locator);

  /**
   * An element's start tag.
   * @param name the element's name
   * @param namespaceDecls the namespace declarations made on the element
   * @param attributeNames the names of the other attributes, in order
   * @param attributeValues their values, in the same order
   * @param locator the start tag's span
   */
  void startElement(ResolvedName name, NamespaceDeclarations namespaceDecls,
                    List<ResolvedName> attributeNames, List<String> attributeValues,
                    SimpleLocator locator);

  void endElement(ResolvedName name, SimpleLocator locator);

  /**
   * Text (entities already replaced; CDATA sections given as text).
   */
  void characters(String text, SimpleLocator locator);

  void comment(String text, SimpleLocator locator);

  void processingInstruction(String target, String data, SimpleLocator locator);
}
