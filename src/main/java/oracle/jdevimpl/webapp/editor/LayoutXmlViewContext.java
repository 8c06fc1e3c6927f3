package oracle.jdevimpl.webapp.editor;

import java.net.URL;

import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.event.XmlContextLifecycleListener;
import oracle.jdevimpl.webapp.IdeHelper;
import oracle.jdevimpl.webapp.common.WebAppXmlContext;
import oracle.jdevimpl.webapp.model.producer.DerivedUrlResourceProducer;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.model.producer.ResourceProducerFactory;
import oracle.jdevimpl.webapp.model.xml.TreeTraversalNodeFilterNodeIterator;

import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Gives access to the common properties of the layout designer context.
 */
public class LayoutXmlViewContext implements ResourceProducerFactory
{
  public LayoutXmlViewContext(LayoutXmlView xmlView)
  {
    _mXmlView = xmlView;
    // The flag is set before the context is disposed, so isDisposed() turns true while the context
    // can still be reached. The listener is never removed.
    _mXmlView.getContext().addLifecycleListener(new XmlContextLifecycleListener()
    {
      public void preContextDisposal(XmlContext context)
      {
        _mDisposed = true;
      }
    });
  }

  /**
   * Returns the {@link WebAppXmlContext} that the layout XML view belongs to.
   * 
   * @return the {@link WebAppXmlContext} that the layout XML view belongs to
   */
  public WebAppXmlContext getXmlContext()
  {
    return getXmlView().getWebAppContext();
  }

  /**
   * Returns the layout's {@link LayoutXmlView}.
   * 
   * @return the layout's {@link LayoutXmlView}
   */
  public LayoutXmlView getXmlView()
  {
    return _mXmlView;
  }

  /**
   * Returns <code>true</code> if and only if the <code>WebAppEditor</code>'s
   * layout presentation has been created.
   * 
   * @return <code>true</code> if and only if the <code>WebAppEditor</code>'s
   *         layout presentation has been created
   */
  public boolean isGuiCreated()
  {
    // Passing false checks for the GUI without creating it.
    return getXmlContext().getGui(WebAppEditor.WEBAPP_LAYOUT_EDITOR, false) != null;
  }

  /**
   * Returns the presentation of this <code>WebAppEditor</code>'s layout
   * editor creating it if not already created.
   * 
   * @return the presentation of this <code>WebAppEditor</code>'s layout
   *         editor
   */
  public XmlGuiEditor getGui()
  {
    // This creates the GUI if it does not exist yet. Use isGuiCreated() or getGui(false) to avoid
    // that.
    return getGui(true);
  }

  /**
   * Returns the presentation of this <code>WebAppEditor</code>'s layout
   * editor creating it if not already created (if create is <code>true</code>).
   * 
   * @return the presentation of this <code>WebAppEditor</code>'s layout
   *         editor
   */
  public XmlGuiEditor getGui(boolean create)
  {
    // The registered GUI is cast to XmlGuiEditor. Any other type throws ClassCastException.
    return (XmlGuiEditor)getXmlContext().getGui(WebAppEditor.WEBAPP_LAYOUT_EDITOR, create);
  }

  /**
   * Returns the XML editor's grammar provider.
   * 
   * @return The XML editor's grammar provider.
   */
  public GrammarProvider getGrammarProvider()
  {
    return getXmlContext().getGrammarProvider();
  }

  /**
   * Returns the URL of the file to which this <code>WebAppEditor</code>
   * corresponds.
   * 
   * @return the URL of the file to which this <code>WebAppEditor</code>
   *         corresponds
   */
  public URL getURL()
  {
    return getXmlContext().getIdeDocument().getURL();
  }

  /**
   * Returns the base URL for resolving relative paths in the XML document.
   * 
   * @return the base URL for resolving relative paths in the XML document
   */
  public URL getBaseURL()
  {
    return IdeHelper.getRealBaseURL(getURL());
  }

  /**
   * Returns a source object representing a resource relative to the active
   * XML document.
   * 
   * @param path A path relative to the base URL of the XML document.
   * @return A source object representing a resource relative to the active
   *         XML document.
   */
  public ResourceProducer getResourceProducer(String path)
  {
    // The path is resolved against getURL(), not getBaseURL().
    return new DerivedUrlResourceProducer(getURL(), path);
  }

  /**
   * Delegates to metadata resolver.
   */
  public boolean mayHaveChildren(Node node)
  {
    // Delegates to getXmlMetadataResolver.
    AbstractModel model = getXmlView().getBaseModel();

    // Acquire a read lock on this model to query its metadata.
    model.acquireReadLock();

    try
    {
      return model.getXmlMetadataResolver().allowsChildren(node);
    }
    finally
    {
      model.releaseReadLock();
    }
  }

  /**
   * Returns a node iterator over the view's tree traversal.
   * 
   * @param root the root node of the iteration
   * @param filter the filter applied to the iterated nodes
   * @return a node iterator over the view's tree traversal
   */
  public NodeIterator createNodeIterator(Node root, NodeFilter filter)
  {
    return new TreeTraversalNodeFilterNodeIterator(getXmlView().getTreeTraversal(),
                                                   root, 
                                                   filter);
  }

  /**
   *  Returns <code>true</code> if and only if the document currently being
   *  edited is read-only.
   * @return <code>true</code> if and only if the document currently being
   *         edited is read-only
   */
  public boolean isIdeDocumentReadOnly()
  {
    // Here the view itself is the locked model.
    AbstractModel model = getXmlView();
    model.acquireReadLock();

    try
    {
      return model.isReadOnly();
    }
    finally
    {
      model.releaseReadLock();
    }
  }

  /**
   * Returns <code>true</code> if this context has been disposed.
   * 
   * @return <code>true</code> if this context has been disposed
   */
  public boolean isDisposed()
  {
    return _mDisposed;
  }
  /**
   * The {@link LayoutXmlView}.
   */
  private final LayoutXmlView _mXmlView;
  
  // flag to check if the handle is still valid to use
  private boolean _mDisposed = false;
}
