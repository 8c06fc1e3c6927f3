// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.bali.xml.dom.buffer.parser.DocumentParsing;
import oracle.bali.xml.dom.util.DomUtils;

import org.w3c.dom.Document;

/**
 * The base model of a document: it holds the parsed DOM, its lock, transactions and
 * selection, and fires the events of committed transactions. Views are built over it.
 */
public class XmlModel extends AbstractModel
{
  private final DomModel _domModel = new DomModel(this);
  private final Selection _selection = new Selection(this);
  private Document _document;
  private URL _url;
  private boolean _readOnly;
  private int _docChangeCount;
  private Set<String> _namespaces;
  private final List<SetChangeListener> _namespaceListeners =
    new CopyOnWriteArrayList<SetChangeListener>();

  public XmlModel()
  {
    setDocument(DocumentParsing.createEmptyDocument());
  }

  public XmlModel(Document document)
  {
    setDocument(document);
  }

  DomModel domModel()
  {
    return _domModel;
  }

  public XmlModel getBaseModel()
  {
    return this;
  }

  public Document getDocument()
  {
    return _document;
  }

  public Selection getSelection()
  {
    return _selection;
  }

  /**
   * The URL the document was read from, or null.
   */
  public URL getURL()
  {
    return _url;
  }

  public void setURL(URL url)
  {
    _url = url;
  }

  public void setReadOnly(boolean readOnly)
  {
    _readOnly = readOnly;
  }

  boolean isReadOnlyImpl()
  {
    return _readOnly;
  }

  /**
   * Replaces the document. Listeners get one event flagged as a document change, and the
   * selection is cleared.
   */
  public void setDocument(Document document)
  {
    if (document == null)
      throw new IllegalArgumentException("null document");
    _domModel.startTransaction(new TransactionOptions(null, true));
    boolean done = false;
    try
    {
      Document old = _document;
      _document = document;
      _domModel.documentReplaced(old, document);
      _selection.clear();
      _selection.setCursorLocation(null);
      _selection.setDropLocation(null);
      if (old != null)
        _domModel.documentRewritten();
      _domModel.commitTransaction();
      done = true;
    }
    catch (XmlCommitException e)
    {
      throw new IllegalStateException(e);
    }
    finally
    {
      if (!done)
        _domModel.rollbackTransaction();
    }
  }

  /**
   * Parses the text and makes it the document: HTML through the tolerant HTML parser, other
   * text as XML (falling back to the HTML parser when it is not well formed).
   */
  public void setText(String text)
  {
    setDocument(parseText(text));
  }

  /**
   * The document written out as text (HTML syntax for documents parsed as HTML).
   */
  public String getText()
  {
    acquireReadLock();
    try
    {
      return DocumentParsing.serialize(_document);
    }
    finally
    {
      releaseReadLock();
    }
  }

  /**
   * Parses text into a document the way this model reads its files.
   */
  protected Document parseText(String text)
  {
    return DocumentParsing.parse(text, isHtml(text));
  }

  /**
   * True if the text is read as HTML: by the URL's extension, else when it does not start
   * like an XML document.
   */
  protected boolean isHtml(String text)
  {
    String path = (_url == null) ? "" : _url.getPath().toLowerCase();
    if (path.endsWith(".html") || path.endsWith(".htm"))
      return true;
    if (path.endsWith(".jspx") || path.endsWith(".xml") || path.endsWith(".xhtml") ||
        path.endsWith(".tagx"))
      return false;
    return !DocumentParsing.looksLikeXml(text);
  }

  /**
   * Tells listeners that the content must be read again (e.g. after the text was edited
   * outside the model).
   */
  public void invalidate()
  {
    fireInvalidateEvent(new XmlModelEvent(this));
  }

  protected void fireModelEvent(XmlModelEvent event, boolean noChange)
  {
    if (event.isDomTreeChanged() || event.isDomDocumentChanged())
    {
      _docChangeCount++;
      _checkNamespaces();
    }
    event.prepareForDelivery();
    super.fireModelEvent(event, noChange);
  }

  /**
   * The number of committed transactions that changed the document.
   */
  public int getDocChangeCount()
  {
    return _docChangeCount;
  }

  /**
   * Adds a listener told when the set of namespaces used in the document changes.
   */
  public void addNamespacesChangeListener(SetChangeListener listener)
  {
    if (_namespaces == null)
      _namespaces = DomUtils.getNamespacesInSubtree(_document);
    _namespaceListeners.add(listener);
  }

  public void removeNamespacesChangeListener(SetChangeListener listener)
  {
    _namespaceListeners.remove(listener);
  }

  private void _checkNamespaces()
  {
    if (_namespaceListeners.isEmpty())
      return;
    Set<String> now = DomUtils.getNamespacesInSubtree(_document);
    Set<String> before = (_namespaces == null) ? Collections.<String>emptySet() : _namespaces;
    _namespaces = now;
    if (now.equals(before))
      return;
    Set<String> added = new HashSet<String>(now);
    added.removeAll(before);
    Set<String> removed = new HashSet<String>(before);
    removed.removeAll(now);
    SetChangeEvent e = new SetChangeEvent(this, added, removed);
    for (SetChangeListener l : _namespaceListeners)
      l.setChanged(e);
  }

  public String toString()
  {
    return getClass().getSimpleName() + "[" + _url + "]";
  }
}
