package oracle.jdevimpl.webapp.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses a well-formed XML fragment with one root element into a document. Prefixes that the
 * fragment does not declare are kept as plain names.
 */
public final class XMLFragmentParser
{
  private XMLFragmentParser()
  {
  }

  /**
   * @return the parsed document, or null when the fragment is not well-formed
   */
  public static Document parse(String fragment)
  {
    if (fragment == null)
      return null;
    // The namespace-aware parse comes first. A fragment with an undeclared prefix fails it, and
    // the second parse keeps a name like "p:x" as a plain name.
    Document doc = _parse(fragment, true);
    return (doc != null) ? doc : _parse(fragment, false);
  }

  private static Document _parse(String fragment, boolean namespaceAware)
  {
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(namespaceAware);
      factory.setValidating(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      // DefaultHandler ignores warnings and recoverable errors and throws on fatal ones, so a
      // fatal error ends up in the catch below.
      builder.setErrorHandler(new DefaultHandler());
      return builder.parse(new InputSource(new StringReader(fragment)));
    }
    catch (Exception e)
    {
      // Any failure gives null, the empty string included.
      return null;
    }
  }
}
