// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.net.URL;

import oracle.bali.xml.dom.buffer.parser.DocumentParsing;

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
    event.prepareForDelivery();
    super.fireModelEvent(event, noChange);
  }

  public String toString()
  {
    return getClass().getSimpleName() + "[" + _url + "]";
  }
}
