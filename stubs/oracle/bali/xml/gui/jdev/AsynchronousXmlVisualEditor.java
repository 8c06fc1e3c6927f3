// Stand-in for the host IDE's XML editor GUI framework (oracle.bali.xml.gui); not the host's code.
package oracle.bali.xml.gui.jdev;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import oracle.bali.xml.gui.GuiXmlContextUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.selection.XmlSelectionElement;
import oracle.bali.xml.gui.swing.ComponentXmlGui;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlUsage;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controls.ProgressTrackedTask;
import oracle.ide.editor.Editor;
import oracle.ide.model.DefaultElement;
import oracle.ide.model.Element;
import oracle.jdeveloper.layout.designer.DesignerXmlGui;

import org.w3c.dom.Node;

/**
 * The base of the visual XML editors of the host: an IDE editor on a document whose XML
 * context may only arrive after the editor was opened.
 * <p>
 * The host's lifecycle calls (open, editorShown, activate, deactivate, editorHidden, close) are
 * passed on to openImpl, shownImpl, activateImpl, hiddenImpl and closeImpl with a flag telling
 * whether the XML context is available. If it is not at open, the context is requested through
 * {@link #delayContextSet}, {@link #createXmlContextGetter} and {@link #scheduleTask}; when it
 * arrives, {@link #setDelayedContext} installs it ({@link #handleXmlContextChange}) and calls
 * {@link #contextAvialable}, which replays the callbacks with the flag set.
 * <p>
 * The GUI holds a placeholder until {@link #switchEditorGUI} swaps the real component in (once
 * the open callback has had the context, unless the editor runs in asynchronous mode); around it sit the
 * fixed top and bottom margins and, inside the scroll pane, the scrollable top margin, which
 * the subclasses supply and change through property change events.
 */
public abstract class AsynchronousXmlVisualEditor extends Editor
  implements XmlGuiHostedJDevView
{
  protected AsynchronousXmlVisualEditor(XmlUsage usage)
  {
    _usage = usage;
  }

  public XmlUsage getXmlUsage()
  {
    return _usage;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Context
  //////////////////////////////////////////////////////////////////////////////

  public void setContext(Context context)
  {
    super.setContext(context);
    updateContextImpl(context);
  }

  /** The IDE context of the editor changed. */
  protected void updateContextImpl(Context ideContext)
  {
  }

  public JDevXmlContext getCurrentXmlContext()
  {
    return _xmlContext;
  }

  public XmlGui getCurrentXmlGui()
  {
    return (_xmlContext == null) ? null : GuiXmlContextUtils.getGui(_xmlContext, _usage);
  }

  public XmlView getCurrentXmlView()
  {
    return (_xmlContext == null) ? null : _xmlContext.getView(_usage);
  }

  /** The document's model. */
  public XmlModel getCurrentXmlModel()
  {
    return (_xmlContext == null) ? null : _xmlContext.getModel();
  }

  /** The context the XML context is asked for once the editor knows it must wait for it. */
  protected Context delayContextSet(Context ideContext)
  {
    return new Context(ideContext);
  }

  /** A runnable that obtains the XML context of the given IDE context and then installs it. */
  protected Runnable createXmlContextGetter(final Context ideContext)
  {
    return new Runnable()
    {
      public void run()
      {
        ProgressTrackedTask task = new ProgressTrackedTask(new Runnable()
        {
          public void run()
          {
            if (SwingUtilities.isEventDispatchThread())
              setDelayedContext(ideContext);
            else
              SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  setDelayedContext(ideContext);
                }
              });
          }
        });
        scheduleTask(task, ideContext);
      }
    };
  }

  /** Asks for the XML context of the IDE context and runs the task once it exists. */
  protected void scheduleTask(ProgressTrackedTask task, Context ideContext)
  {
    JDevXmlContext.getXmlContext(ideContext);
    task.run();
  }

  /** Installs the XML context that was requested for the given IDE context. */
  public void setDelayedContext(Context ideContext)
  {
    if (!_opened || _xmlContext != null || ideContext == null)
      return;
    JDevXmlContext xmlContext = JDevXmlContext.getXmlContext(ideContext);
    if (xmlContext == null)
      return;
    installXmlContext(xmlContext);
    contextAvialable();
    replaceGuiComponent();
  }

  /** The XML context has arrived: replays open, shown and activate with it. */
  protected void contextAvialable()
  {
    if (isOpened())
      openImpl(true);
    if (isShown())
      shownImpl(true);
    if (isActivated())
      activateImpl(true);
  }

  private void installXmlContext(JDevXmlContext xmlContext)
  {
    JDevXmlContext old = _xmlContext;
    _xmlContext = xmlContext;
    handleXmlContextChange(old, xmlContext);
  }

  /** The editor's XML context changed. */
  protected void handleXmlContextChange(JDevXmlContext oldXmlContext, JDevXmlContext newXmlContext)
  {
  }

  /**
   * Swaps the GUI component in unless asynchronous. Runs once the open callback has had the new
   * context: the swap builds the design toolbar and with it the editor, which takes the reference
   * device that opening with the context sets up.
   */
  private void replaceGuiComponent()
  {
    if (_xmlContext != null && replaceGuiComponentOnContextChange())
    {
      Component c = getXmlGuiComponent();
      if (c != null)
        switchEditorGUI(c);
    }
  }

  /** Whether the GUI component is swapped in as soon as the XML context arrives. */
  protected boolean replaceGuiComponentOnContextChange()
  {
    return true;
  }

  /** Whether the editor builds its GUI asynchronously. */
  protected boolean asyncModeEnabled()
  {
    return false;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Lifecycle
  //////////////////////////////////////////////////////////////////////////////

  public void open()
  {
    _opened = true;
    Context context = getContext();
    JDevXmlContext xmlContext = null;
    if (context != null && JDevXmlContext.hasXmlContextBeenCreated(context))
      xmlContext = JDevXmlContext.getXmlContext(context);
    if (xmlContext != null)
    {
      installXmlContext(xmlContext);
      openImpl(true);
      replaceGuiComponent();
    }
    else
    {
      openImpl(false);
      if (context != null)
      {
        Context delayed = delayContextSet(context);
        final Runnable getter = createXmlContextGetter(delayed);
        SwingUtilities.invokeLater(getter);
      }
    }
  }

  public void editorShown()
  {
    _shown = true;
    shownImpl(isXmlContextAvailable());
  }

  public void activate()
  {
    _activated = true;
    activateImpl(isXmlContextAvailable());
    if (isXmlContextAvailable())
      initializeActiveLayout();
  }

  public void deactivate()
  {
    _activated = false;
    if (_xmlContext != null)
    {
      XmlGui gui = getCurrentXmlGui();
      if (gui != null)
        _xmlContext.releaseActiveGui(gui);
    }
  }

  public void editorHidden()
  {
    _shown = false;
    hiddenImpl(isXmlContextAvailable());
  }

  public void close()
  {
    closeImpl(isXmlContextAvailable());
    _opened = false;
    _shown = false;
    _activated = false;
    _xmlContext = null;
  }

  protected void openImpl(boolean xmlContextAvailable)
  {
  }

  /** Shows the editor's XML GUI. */
  protected void shownImpl(boolean xmlContextAvailable)
  {
    if (xmlContextAvailable)
    {
      XmlGui gui = getCurrentXmlGui();
      if (gui != null)
        gui.shown();
    }
  }

  /** Makes the editor's XML GUI the context's active GUI. */
  protected void activateImpl(boolean xmlContextAvailable)
  {
    if (xmlContextAvailable)
    {
      XmlGui gui = getCurrentXmlGui();
      if (gui != null)
        _xmlContext.acquireActiveGui(gui);
    }
  }

  protected void hiddenImpl(boolean xmlContextAvailable)
  {
    if (xmlContextAvailable)
    {
      XmlGui gui = getCurrentXmlGui();
      if (gui != null)
        gui.hidden();
    }
  }

  /** Releases and disposes the editor's XML GUI. */
  protected void closeImpl(boolean xmlContextAvailable)
  {
    if (xmlContextAvailable && _xmlContext != null)
    {
      XmlGui gui = GuiXmlContextUtils.getGui(_xmlContext, _usage, false);
      if (gui != null)
      {
        _xmlContext.releaseActiveGui(gui);
        if (gui.isShown())
          gui.hidden();
        gui.dispose();
      }
    }
  }

  /** The layout of the active editor has been set up. */
  public void initializeActiveLayout()
  {
  }

  /** The editor's real GUI has been swapped in. */
  protected void editorReady()
  {
  }

  public boolean isOpened()
  {
    return _opened;
  }

  public boolean isShown()
  {
    return _shown;
  }

  public boolean isActivated()
  {
    return _activated;
  }

  private boolean isXmlContextAvailable()
  {
    return _xmlContext != null;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Selection
  //////////////////////////////////////////////////////////////////////////////

  /** The context of an event in the editor: the view's, with the nodes selected in the editor. */
  public Context getContext(java.util.EventObject event)
  {
    Context context = super.getContext(event);
    Element[] selection = getSelectionFromUI();
    context.setSelection(selection);
    context.setElement(selection.length > 0 ? selection[0] : null);
    return context;
  }

  /** The IDE elements for the nodes selected in the editor's view. */
  protected Element[] getSelectionFromUI()
  {
    XmlView view = getCurrentXmlView();
    if (view == null)
      return new Element[0];
    List<Element> elements = new ArrayList<Element>();
    view.acquireReadLock();
    try
    {
      List<Node> nodes = view.getSelection().getSelectedNodesList();
      if (nodes != null)
      {
        for (Node node : nodes)
          elements.add(new SelectionElement(new XmlSelectionElement(_xmlContext, node)));
      }
      if (elements.isEmpty())
        elements.add(new SelectionElement(new XmlSelectionElement(_xmlContext, null)));
    }
    finally
    {
      view.releaseReadLock();
    }
    return elements.toArray(new Element[elements.size()]);
  }

  /** Publishes the editor's selection in its context. */
  protected void updateSelectionImpl(boolean force)
  {
    Context context = getContext();
    if (context != null)
      context.setSelection(getSelectionFromUI());
  }

  private static class SelectionElement extends DefaultElement
  {
    SelectionElement(XmlSelectionElement data)
    {
      _data = data;
    }

    public Object getData()
    {
      return _data;
    }

    private final XmlSelectionElement _data;
  }

  //////////////////////////////////////////////////////////////////////////////
  // GUI
  //////////////////////////////////////////////////////////////////////////////

  public Component getGUI()
  {
    if (_gui == null)
    {
      _gui = new JPanel(new BorderLayout());
      _scrolledPanel = new ScrolledPanel();
      _scrollPane = new JScrollPane();
      // Below a short page the viewport shows the background of the editor's component (the
      // page's); a new background repaints it. Once laid out, the viewport validates the editor's
      // component as it would its own view, which lays out again when the extent has changed.
      _scrollPane.setViewport(new JViewport()
      {
        public Color getBackground()
        {
          return _editorComponent != null? _editorComponent.getBackground(): super.getBackground();
        }

        protected void validateTree()
        {
          super.validateTree();
          if (_editorComponent != null)
            _editorComponent.validate();
        }
      });
      _scrollPane.setViewportView(_scrolledPanel);
      _scrollPane.setBorder(null);
      _gui.add(_scrollPane, BorderLayout.CENTER);
      if (_editorComponent == null)
        _editorComponent = getEditorNotInitializedGUI();
      addPropertyChangeListener(new PropertyChangeListener()
      {
        public void propertyChange(PropertyChangeEvent evt)
        {
          String name = evt.getPropertyName();
          if ("fixed_top_margin".equals(name) || "fixed_bottom_margin".equals(name) ||
              "scrollable_top_margin".equals(name))
            layoutGUI();
        }
      });
      layoutGUI();
    }
    return _gui;
  }

  /** The component of the editor's XML GUI, or null. */
  public Component getXmlGuiComponent()
  {
    XmlGui gui = getCurrentXmlGui();
    if (gui instanceof ComponentXmlGui)
      return ((ComponentXmlGui)gui).getComponent();
    if (gui instanceof DesignerXmlGui)
      return ((DesignerXmlGui)gui).getComponent();
    return null;
  }

  /** The component shown until the editor's GUI is ready. */
  protected Component getEditorNotInitializedGUI()
  {
    if (_notInitializedGUI == null)
    {
      JLabel label = new JLabel(getEditorNotInitializedMessage(), SwingConstants.CENTER);
      label.setOpaque(true);
      label.setBackground(Color.WHITE);
      _notInitializedGUI = label;
    }
    return _notInitializedGUI;
  }

  protected String getEditorNotInitializedMessage()
  {
    return "";
  }

  /** Puts the component in the place of the editor's current one. */
  protected void switchEditorGUI(Component newEditorGUI)
  {
    if (newEditorGUI == null || newEditorGUI == _editorComponent)
      return;
    _editorComponent = newEditorGUI;
    if (_gui != null)
      layoutGUI();
    // swapped in while the editor is active, it takes the keyboard focus
    if (isActivated())
      getDefaultFocusComponent().requestFocusInWindow();
  }

  public Component getFixedTopMargin()
  {
    return null;
  }

  public Component getFixedBottomMargin()
  {
    return null;
  }

  public Component getScrollableTopMargin()
  {
    return null;
  }

  private void layoutGUI()
  {
    if (_gui == null)
      return;
    replace(_gui, BorderLayout.NORTH, getFixedTopMargin());
    replace(_gui, BorderLayout.SOUTH, getFixedBottomMargin());
    replace(_scrolledPanel, BorderLayout.NORTH, getScrollableTopMargin());
    replace(_scrolledPanel, BorderLayout.CENTER, _editorComponent);
    if (_editorComponent != null)
    {
      _editorComponent.removePropertyChangeListener("background", _backgroundListener);
      _editorComponent.addPropertyChangeListener("background", _backgroundListener);
    }
    _gui.revalidate();
    _gui.repaint();
  }

  private static void replace(JPanel panel, String where, Component c)
  {
    Component old = ((BorderLayout)panel.getLayout()).getLayoutComponent(where);
    if (old == c)
      return;
    if (old != null)
      panel.remove(old);
    if (c != null)
    {
      if (c.getParent() != null && c.getParent() != panel)
        c.getParent().remove(c);
      panel.add(c, where);
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Property changes
  //////////////////////////////////////////////////////////////////////////////

  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    _propertyChangeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    _propertyChangeSupport.removePropertyChangeListener(listener);
  }

  protected void firePropertyChangeEvent(String name, Object oldValue, Object newValue)
  {
    _propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
  }

  private final XmlUsage _usage;
  private JDevXmlContext _xmlContext;
  private boolean _opened;
  private boolean _shown;
  private boolean _activated;
  private JPanel _gui;
  private JPanel _scrolledPanel;

  /**
   * The panel the scroll pane shows: the scrollable top margin above the editor's component. It
   * follows the viewport's width where its content is narrower, and its wish for the viewport's
   * size is the viewport's own size, so a component that sizes itself by the enclosing viewport
   * does not ask itself again. Its height is its content's: the design view sets its own height
   * to its document's, and stretched taller it would lay out again on every validation.
   */
  private static final class ScrolledPanel extends JPanel implements Scrollable
  {
    ScrolledPanel()
    {
      super(new BorderLayout());
    }

    public Dimension getPreferredScrollableViewportSize()
    {
      return getParent() instanceof JViewport? getParent().getSize(): new Dimension(0, 0);
    }

    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
    {
      return 16;
    }

    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
    {
      return orientation == SwingConstants.VERTICAL? visibleRect.height: visibleRect.width;
    }

    public boolean getScrollableTracksViewportWidth()
    {
      return getParent() instanceof JViewport && getParent().getWidth() > getPreferredSize().width;
    }

    public boolean getScrollableTracksViewportHeight()
    {
      return false;
    }
  }
  private JScrollPane _scrollPane;
  private final PropertyChangeListener _backgroundListener = new PropertyChangeListener()
  {
    public void propertyChange(PropertyChangeEvent evt)
    {
      _scrollPane.getViewport().repaint();
    }
  };
  private Component _editorComponent;
  private Component _notInitializedGUI;
  private final PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);
}
