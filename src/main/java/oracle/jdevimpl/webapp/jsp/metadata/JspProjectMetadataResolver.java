package oracle.jdevimpl.webapp.jsp.metadata;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ide.model.Project;
import oracle.jdeveloper.jsp.libraries.JspLibrary;
import oracle.jdevimpl.webapp.jsp.libraries.JspLibraryProjectUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What the tag library descriptors (TLDs) of one project declare beyond their tags, for the
 * design-time engine: the servlet context listeners a tag library brings along.
 */
public class JspProjectMetadataResolver
{
  JspProjectMetadataResolver(Project project, String nodeTypeId)
  {
    _project = project;
    _nodeTypeId = nodeTypeId;
  }

  public Project getProject()
  {
    return _project;
  }

  public String getNodeTypeId()
  {
    return _nodeTypeId;
  }

  /**
   * Returns the class names of the &lt;listener&gt; entries of the tag library with the URI, in
   * TLD order; empty when the project has no such library or its TLD lists none.
   */
  public List<String> getJspTagLibraryListeners(String tagLibUri)
  {
    if (tagLibUri == null)
    {
      return Collections.emptyList();
    }
    synchronized (_listeners)
    {
      List<String> listeners = _listeners.get(tagLibUri);
      if (listeners == null)
      {
        JspLibrary library = JspLibraryProjectUtils.findLibraryFromURI(tagLibUri, _project);
        listeners = library == null ? Collections.<String>emptyList() : readListeners(library.getTldURL());
        _listeners.put(tagLibUri, listeners);
      }
      return listeners;
    }
  }

  /**
   * Forgets what was read, so the TLDs are read again on the next request.
   */
  public void clear()
  {
    synchronized (_listeners)
    {
      _listeners.clear();
    }
  }

  /**
   * Reads the listener-class of every listener element of a TLD.
   */
  static List<String> readListeners(URL tldURL)
  {
    if (tldURL == null)
    {
      return Collections.emptyList();
    }
    List<String> listeners = new ArrayList<String>(1);
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setValidating(false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      InputStream in = tldURL.openStream();
      Document document;
      try
      {
        document = builder.parse(in, tldURL.toExternalForm());
      }
      finally
      {
        in.close();
      }
      NodeList listenerElements = document.getElementsByTagNameNS("*", "listener");
      for (int i = 0; i < listenerElements.getLength(); i++)
      {
        String className = _childText((Element)listenerElements.item(i), "listener-class");
        if (className != null && className.length() > 0)
        {
          listeners.add(className);
        }
      }
    }
    catch (Exception e)
    {
      // an unreadable TLD contributes no listeners
    }
    return listeners;
  }

  private static String _childText(Element element, String localName)
  {
    for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
      {
        String name = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
        if (localName.equals(name))
        {
          return child.getTextContent().trim();
        }
      }
    }
    return null;
  }

  private final Project _project;
  private final String _nodeTypeId;
  private final Map<String, List<String>> _listeners = new HashMap<String, List<String>>();
}
