// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import oracle.bali.xml.model.XmlContext;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlModelListener;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.event.XmlModelAdapter;

/**
 * A GUI over an XML view. It listens to its view and passes the view's events to
 * {@link #handleViewAttached}, {@link #handleModelChangeEvent} and
 * {@link #handleModelInvalidateEvent}; {@link #shown()} and {@link #hidden()} call
 * {@link #handleShown()} and {@link #handleHidden()}.
 * <p>
 * Listeners added through {@link #addModelListener} (also from a subclass constructor) listen to
 * the view until they are removed or the GUI is disposed. The GUI's own handlers only start once
 * the GUI is fully built: its context creates it through
 * {@link GuiXmlContextUtils#createGui}, which starts them after the factory returns, so subclass fields exist when the handlers run.
 */
public abstract class XmlGui
{
  protected XmlGui(XmlView view)
  {
    _view = view;
    if (view != null)
      view.addModelListener(_viewListener);
  }

  public XmlView getView()
  {
    return _view;
  }

  /** The GUI context of the view, or null. */
  public GuiXmlContext getGuiContext()
  {
    XmlContext context = (_view == null) ? null : _view.getContext();
    return (context instanceof GuiXmlContext) ? (GuiXmlContext)context : null;
  }

  /** The view's action of that name, as this GUI offers it. */
  public Action getAction(String name)
  {
    Action action = (_view == null) ? null : _view.getAction(name);
    return translateViewAction(action);
  }

  /** Lets the GUI replace an action of its view; the same action by default. */
  protected Action translateViewAction(Action oldAction)
  {
    return oldAction;
  }

  public void addModelListener(XmlModelListener listener)
  {
    if (_view == null || listener == null)
      return;
    _listeners.add(listener);
    _view.addModelListener(listener);
  }

  public void removeModelListener(XmlModelListener listener)
  {
    if (_view == null || listener == null)
      return;
    if (_listeners.remove(listener))
      _view.removeModelListener(listener);
  }

  public final void shown()
  {
    if (_shown || _disposed)
      return;
    _shown = true;
    handleShown();
  }

  public final void hidden()
  {
    if (!_shown)
      return;
    _shown = false;
    handleHidden();
  }

  public boolean isShown()
  {
    return _shown;
  }

  public boolean isDisposed()
  {
    return _disposed;
  }

  /** Stops listening to the view and removes the listeners added through the GUI. */
  public void dispose()
  {
    if (_disposed)
      return;
    _disposed = true;
    _shown = false;
    if (_view != null)
    {
      for (XmlModelListener l : new ArrayList<XmlModelListener>(_listeners))
        _view.removeModelListener(l);
      _listeners.clear();
      _view.removeModelListener(_viewListener);
    }
  }

  protected void handleShown()
  {
  }

  protected void handleHidden()
  {
  }

  /** The GUI is attached to its view (it now gets the view's events). */
  protected void handleViewAttached(XmlModelEvent event)
  {
  }

  protected void handleModelChangeEvent(XmlModelEvent event)
  {
  }

  /** The view's content was replaced. */
  protected void handleModelInvalidateEvent(XmlModelEvent event)
  {
  }

  /** Starts the GUI's own handlers; runs the attachment handler if it was held back. */
  void created()
  {
    if (_created)
      return;
    _created = true;
    XmlModelEvent attached = _pendingAttachEvent;
    _pendingAttachEvent = null;
    if (attached != null && !_disposed)
      handleViewAttached(attached);
  }

  private final XmlModelListener _viewListener = new XmlModelAdapter()
  {
    public void listenerAttached(XmlModelEvent event)
    {
      if (_created)
        handleViewAttached(event);
      else
        _pendingAttachEvent = event;
    }

    public void modelChanged(XmlModelEvent event)
    {
      if (_created && !_disposed)
        handleModelChangeEvent(event);
    }

    public void invalidate(XmlModelEvent event)
    {
      if (_created && !_disposed)
        handleModelInvalidateEvent(event);
    }
  };

  private final XmlView _view;
  private final List<XmlModelListener> _listeners = new ArrayList<XmlModelListener>();
  private boolean _shown;
  private boolean _disposed;
  private boolean _created;
  private XmlModelEvent _pendingAttachEvent;
}
