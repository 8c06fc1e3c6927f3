// Stand-in for the host IDE's XML model (oracle.bali.xml.model); not the host's code.
package oracle.bali.xml.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.grammar.SimpleGrammarProvider;
import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.bali.xml.model.event.XmlContextLifecycleListener;
import oracle.bali.xml.share.TransactionToken;
import oracle.bali.xml.util.ContextualActionProvider;

/**
 * The context of one document's model: the base model, its views (made once per usage by the
 * registered view factories), the grammars, the lifecycle listeners. When a context has its
 * model, runSetupHooks calls the hooks registered with registerSetupHook, which register
 * view factories and the like.
 */
public class XmlContext
{
  /** Action property: the context-menu section (a Float) an action goes into. */
  public static final String CONTEXT_SECTION_ID_ACTION_PROPERTY =
    "XmlContext.CONTEXT_SECTION_ID_ACTION_PROPERTY";
  /** Action property: Boolean.TRUE if the action changes the model. */
  public static final String MUTATES_MODEL = "XmlContext.MUTATES_MODEL";
  /** Action property: Boolean.TRUE if the action is hidden while disabled. */
  public static final String _HIDE_WHEN_DISABLED = "XmlContext._HIDE_WHEN_DISABLED";

  private static final List<XmlContextSetupHook> _sSetupHooks =
    new CopyOnWriteArrayList<XmlContextSetupHook>();

  private XmlModel _model;
  private URL _url;
  private boolean _setUp;
  private boolean _disposed;
  private final List<XmlViewFactory> _viewFactories = new CopyOnWriteArrayList<XmlViewFactory>();
  private final Map<XmlUsage, XmlView> _views = new HashMap<XmlUsage, XmlView>();
  private final List<XmlContextLifecycleListener> _lifecycleListeners =
    new CopyOnWriteArrayList<XmlContextLifecycleListener>();
  private final List<ContextualActionProvider> _globalProviders =
    new CopyOnWriteArrayList<ContextualActionProvider>();
  private GrammarProvider _grammarProvider = new SimpleGrammarProvider();
  private GrammarResolver _grammarResolver;
  private XmlView _activeView;
  private TransactionToken _transactionToken;

  public XmlContext()
  {
  }

  public XmlContext(XmlModel model)
  {
    setModel(model);
  }

  //
  // Setup hooks
  //

  /**
   * Registers a hook called for every context set up from now on.
   */
  public static void registerSetupHook(XmlContextSetupHook hook)
  {
    if (hook != null && !_sSetupHooks.contains(hook))
      _sSetupHooks.add(hook);
  }

  public static void unregisterSetupHook(XmlContextSetupHook hook)
  {
    _sSetupHooks.remove(hook);
  }

  /**
   * Calls the registered setup hooks with this context, once. A subclass calls it when its
   * own state is ready (at the end of its constructor, after setModel).
   */
  public void runSetupHooks()
  {
    if (_setUp)
      return;
    _setUp = true;
    for (XmlContextSetupHook hook : _sSetupHooks)
      hook.setup(this);
  }

  //
  // Model and views
  //

  public XmlModel getModel()
  {
    return _model;
  }

  /**
   * The base model; the same as getModel.
   */
  public XmlModel getSourceModel()
  {
    return _model;
  }

  public void setModel(XmlModel model)
  {
    _model = model;
    if (model != null)
    {
      model.setContext(this);
      if (_url == null)
        _url = model.getURL();
    }
  }

  public URL getURL()
  {
    return _url;
  }

  public void setURL(URL url)
  {
    _url = url;
    if (_model != null && _model.getURL() == null)
      _model.setURL(url);
  }

  public URL getBaseURL()
  {
    return getURL();
  }

  /**
   * Registers a factory for this context's views; later registrations are asked first.
   */
  public void registerViewFactory(XmlViewFactory factory)
  {
    if (factory != null)
      _viewFactories.add(0, factory);
  }

  /**
   * The view for the usage, created through the view factories and attached the first time
   * it is asked for.
   */
  public XmlView getView(XmlUsage usage)
  {
    synchronized (_views)
    {
      XmlView view = _views.get(usage);
      if (view != null)
        return view;
    }
    XmlView view = null;
    for (XmlViewFactory f : _viewFactories)
    {
      view = f.createView(_model, usage);
      if (view != null)
        break;
    }
    if (view == null)
      view = new XmlViewFactory().createView(_model, usage);
    synchronized (_views)
    {
      XmlView existing = _views.get(usage);
      if (existing != null)
        return existing;
      _views.put(usage, view);
    }
    view.attach(this, _model, usage);
    return view;
  }

  /**
   * The view for the usage if it has been created, else null.
   */
  public XmlView getExistingView(XmlUsage usage)
  {
    synchronized (_views)
    {
      return _views.get(usage);
    }
  }

  public List<XmlView> getExistingViews()
  {
    synchronized (_views)
    {
      return new ArrayList<XmlView>(_views.values());
    }
  }

  /**
   * The view the user works in, or null.
   */
  public XmlView getActiveView()
  {
    return _activeView;
  }

  public void setActiveView(XmlView view)
  {
    _activeView = view;
  }

  /**
   * The active view, or the model when no view is active.
   */
  public AbstractModel getActiveAbstractModel()
  {
    return (_activeView != null) ? _activeView : _model;
  }

  //
  // Grammars
  //

  public GrammarProvider getGrammarProvider()
  {
    return _grammarProvider;
  }

  public void setGrammarProvider(GrammarProvider provider)
  {
    _grammarProvider = provider;
    _grammarResolver = null;
  }

  public GrammarResolver getGrammarResolver()
  {
    if (_grammarResolver == null)
      _grammarResolver = new GrammarResolver(getGrammarProvider());
    return _grammarResolver;
  }

  //
  // Contextual actions
  //

  public void registerGlobalContextualActionProvider(ContextualActionProvider provider)
  {
    if (provider != null && !_globalProviders.contains(provider))
      _globalProviders.add(provider);
  }

  public List<ContextualActionProvider> getGlobalContextualActionProviders()
  {
    return Collections.unmodifiableList(_globalProviders);
  }

  //
  // Transaction tokens
  //

  public TransactionToken createTransactionToken()
  {
    return new TransactionToken();
  }

  /**
   * Joins the next transaction to the token's group (for undo).
   */
  public void setTransactionToken(TransactionToken token)
  {
    _transactionToken = token;
  }

  public TransactionToken getTransactionToken()
  {
    return _transactionToken;
  }

  //
  // Lifecycle
  //

  public void addLifecycleListener(XmlContextLifecycleListener listener)
  {
    if (listener != null)
      _lifecycleListeners.add(listener);
  }

  public void removeLifecycleListener(XmlContextLifecycleListener listener)
  {
    _lifecycleListeners.remove(listener);
  }

  public boolean isDisposed()
  {
    return _disposed;
  }

  /**
   * Tells the lifecycle listeners, then detaches the views.
   */
  public void dispose()
  {
    if (_disposed)
      return;
    for (XmlContextLifecycleListener l : _lifecycleListeners)
      l.preContextDisposal(this);
    _disposed = true;
    for (XmlView v : getExistingViews())
      v.detach();
    synchronized (_views)
    {
      _views.clear();
    }
    _activeView = null;
  }

  public String toString()
  {
    return getClass().getSimpleName() + "[" + _url + "]";
  }
}
