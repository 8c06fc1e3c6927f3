/*
 * Provides a Swing surface on which a document view is painted and through which user input
 * reaches it. A lazily built ScrollableClient hands painting to the DisplayManager's renderer and
 * passes key, mouse, wheel and focus events to the registered InputListeners; it is placed in the
 * handle's own ScrollContainer or, when outside scrolling is used without any scroll setting,
 * straight into an enclosing scroll pane. As a LayoutListener the handle saves the scroll position
 * in layoutStarted and, after an uninterrupted layout, sizes the client to the document dimension
 * and restores that position. Size changes seen in validate and doLayout go back to the
 * DisplayManager as reflows. Form controls become child components that are painted only when
 * paintFormControls is called.
 */
package oracle.jdevimpl.webapp.view.swing;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.FocusEvent;
import java.awt.event.InputMethodEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.font.TextHitInfo;
import java.awt.im.InputContext;
import java.awt.im.InputMethodRequests;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.RepaintManager;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

import oracle.bali.ewt.plaf.UIUtils;
import oracle.bali.ewt.text.MultiLineLabel;
import oracle.bali.ewt.text.WordWrapper;
import oracle.bali.share.nls.LocaleUtils;
import oracle.ide.natives.accessibility.HighContrast;
import oracle.javatools.util.PlatformUtils;
import oracle.jdevimpl.webapp.controller.HTMLEvent;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.ComponentFactory;
import oracle.jdevimpl.webapp.view.ComponentHandle;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.FormControl;
import oracle.jdevimpl.webapp.view.InputListener;
import oracle.jdevimpl.webapp.view.InputMethodHandler;
import oracle.jdevimpl.webapp.view.Scroller;
import oracle.jdevimpl.webapp.view.layout.LayoutListener;

/**
 * The ComponentHandle implementation that uses Swing components to do rendering.
 */
public class SwingComponentHandle implements ComponentHandle<JComponent>, LayoutListener {
    static {
        // the following will be used to paint the border between
        // the client component and its surroundings
        Color c = UIManager.getColor("Panel.background");
        // The look and feel may define no Panel.background, in which case the system window-border
        // colour is used.
        if(c == null) {
            _BORDER_COLOR = SystemColor.windowBorder;
        } else {
            // Darkens each channel to 92 percent, truncated; for example a channel of 238 gives
            // (int) 218.96 = 218.
            _BORDER_COLOR = new Color( (int) (c.getRed() * 0.92),
                                       (int) (c.getGreen() * 0.92),
                                       (int) (c.getBlue() * 0.92) );
        }
    }
    
//----------------------------------------------------------------------
//  Constants
//----------------------------------------------------------------------

    public static Color _BORDER_COLOR;

    /**
     * Read once, when the class is initialized, from the system property ve.im.dbg; when true,
     * every input method event is printed by dumpText before normal processing.
     */
    static private final boolean DEBUG_INPUT_METHODS = Boolean.getBoolean("ve.im.dbg");

//----------------------------------------------------------------------
//  Data
//----------------------------------------------------------------------

    private static Color BG_COLOR;
    /**
     * Both colours are chosen once, when the class is initialized, so they follow the
     * high-contrast setting in force at that moment only.
     */
    private static Color FG_COLOR;

    static {
        // set the background
        if (HighContrast.isHighContrastModeEnabled()) {
            BG_COLOR = SystemColor.window;
        } else {
            BG_COLOR = Color.white;
        } // end if.

        // set the foreground
        if (HighContrast.isHighContrastModeEnabled()) {
            FG_COLOR = SystemColor.windowText;
        } else {
            FG_COLOR = Color.black;
        } // end if.
    } // end static block.


    /**
     * Set to null by release(); reflowOnSizeChange checks for that and does no reflow afterwards.
     */
    private DisplayManager _mDisplayManager;
    /**
     * Fixed in the constructor; decides whether getMainComponent returns the handle's own scroll
     * pane or the bare client, and whether getScrollPane searches ancestors.
     */
    private boolean m_UseOwnScrollPane;
    /**
     * Created on the first call to getMainComponent or getScrollPane, and only when
     * m_UseOwnScrollPane is true.
     */
    private JScrollPane m_OwnScrollPane;
          
    /**
     * Created on the first call to getClientComponent; every method reaches the client through
     * that accessor.
     */
    private ScrollableClient _mScrollableClient;
    private SwingScroller _mSwingScroller;
    /**
     * Holds the explicit view size given to setDimension and is installed as the scroll pane's
     * viewport border only while the client is displayable (addNotify/removeNotify).
     */
    private ViewportBorder m_ViewportBorder;

    private ComponentFactory.Scroll _mXScroll;
    private ComponentFactory.Scroll _mYScroll;

    /**
     * Non-null from layoutStarted until postLayout clears it; while set, ScrollableClient.reshape
     * pins the client to this position so a layout does not scroll the view.
     */
    private Point _mPreLayoutLocation;

    /**
     * Raw list kept free of duplicates by addInputListener; events reach listeners in the order
     * they were added.
     */
    private List _mInputListeners = new ArrayList();

    private InputMethodHandler _mInputMethodHandler;

    /**
     * One input context per handle; the client returns it from getInputContext, and endComposition
     * acts on it.
     */
    private InputContext _mInputContext = InputContext.getInstance();

    /**
     * Maps each inactive control to the wrapper added to the client, so a second add is ignored
     * and positionComponents can move the wrappers.
     */
    private Map<FormControl<? extends JComponent>, ComponentWrapper> _mFormControls = new HashMap<FormControl<? extends JComponent>, ComponentWrapper>();
    // since the active components must be unique, we need to keep the set
    private Set<FormControl<? extends JComponent>> _mActiveFormControls = new HashSet<FormControl<? extends JComponent>>();

//----------------------------------------------------------------------
//  Constructor
//----------------------------------------------------------------------

    public SwingComponentHandle(DisplayManager manager, ComponentFactory.Scroll xScroll, ComponentFactory.Scroll yScroll) {
        _mDisplayManager = manager;
        // Example: a manager with outside scrolling and both axes SCROLL_NO gives false, so the
        // client goes directly into the outer scroll pane; any other combination gives true.
        m_UseOwnScrollPane = !manager.isOutsideScrolling() || xScroll != ComponentFactory.SCROLL_NO || yScroll != ComponentFactory.SCROLL_NO;
        _mXScroll = xScroll;
        _mYScroll = yScroll;
        _mSwingScroller = new SwingScroller(this);
        m_ViewportBorder = new ViewportBorder();
        // The handle hears every layout start and end; release() removes this registration.
        manager.getLayout().addLayoutListener(this);
    }
    
    /**
     * Removes all children first, then unregisters from the layout; the null check makes a second
     * call do nothing further, and after it no size change causes a reflow.
     */
    public void release() {
        clear();
        if (_mDisplayManager != null) {
          _mDisplayManager.getLayout().removeLayoutListener(this);
          _mDisplayManager = null;
        }
    }

//----------------------------------------------------------------------
//  Public Methods
//----------------------------------------------------------------------

    public JComponent getMainComponent() {
        // Built once; both scroll-bar policies follow the scroll settings, so a handle that uses
        // its own pane only because outside scrolling is off gets NEVER on both axes.
        if(m_UseOwnScrollPane && m_OwnScrollPane == null) {
            m_OwnScrollPane = new ScrollContainer();
            m_OwnScrollPane.setBackground(BG_COLOR);
            m_OwnScrollPane.setForeground(FG_COLOR);
            m_OwnScrollPane.setOpaque(true);
            m_OwnScrollPane.setBorder(null);
            // set scroll bar policies
            switch(_mXScroll) {
                case YES:
                    m_OwnScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
                    break;
                case NO:
                    m_OwnScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                    break;
                case AUTO:
                    m_OwnScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    break;
            }
            switch(_mYScroll) {
                case YES:
                    m_OwnScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
                    break;
                case NO:
                    m_OwnScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
                    break;
                case AUTO:
                    m_OwnScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                    break;
            }
            // The client becomes the viewport's view, which is what getScrollPane and the size
            // methods rely on.
            m_OwnScrollPane.setViewportView(getClientComponent());
        }
        // Without an own pane the bare client is returned, to be placed inside a scroll pane
        // supplied elsewhere.
        if(!m_UseOwnScrollPane) {
            return getRenderComponent();
        }
        return m_OwnScrollPane;
    }

    public JComponent getRenderComponent() {
      return getClientComponent();
    }

    private RenderingHints hints = null;
    
    private static final boolean FIXED_3265974 = false;

    public Graphics getGraphics(){

        Graphics graphics = getClientComponent().getGraphics();
        
        // A client that cannot yet render (for instance not yet added to a displayed hierarchy)
        // has no graphics, and null is passed straight back.
        if (graphics == null) {
            return null;
        }
            
        if (hints != null) {
          ((Graphics2D)graphics).setRenderingHints(hints);
        }
        return graphics;
    }

    public Dimension getDimension() {
      return getDimension(false);
    }

    public Dimension getDimension(boolean visibleOnly) {
        // An explicit size from setDimension wins outright for the full-size query; the
        // visible-only query skips it and goes to the viewport extent when there is a scroll pane.
        Dimension setSize = m_ViewportBorder.getViewDimension();
        if (!visibleOnly) {
            if (setSize != null) {
                return setSize;
            }
        }
        Dimension clientSize = getClientComponent().getSize();
        Dimension size = setSize != null ? setSize : clientSize;
        JScrollPane scrollPane = getScrollPane();

        if (scrollPane != null) {
            if (visibleOnly) {
                // The extent is the part of the view currently shown by the viewport, not the
                // whole document.
                return scrollPane.getViewport().getExtentSize();
            } else {
                // An invalid viewport may report a stale extent, so the size set on or held by the
                // client is used while it is valid, and the viewport's extent as a last resort (the
                // scroll pane's size counts its scroll bars).
                if (scrollPane.getViewport().isValid()) {
                    return scrollPane.getViewport().getExtentSize();
                } else {
                    if(getClientComponent().isValid()){
                        return size;
                    }
                    return scrollPane.getViewport().getExtentSize();
                }
            }
        }
        // With no scroll pane the explicit size is returned if set, otherwise the client's current
        // bounds size.
        return size;
    }

    public Dimension getViewDimension() {
        // Same priority as in getDimension(false) but without any validity checks;
        // ScrollableClient.validate compares this value with the previous one to decide on a
        // reflow.
        Dimension setSize = m_ViewportBorder.getViewDimension();
        if(setSize != null) {
            return setSize;
        }
        JScrollPane scrollPane = getScrollPane();
        if(scrollPane != null) { 
            return scrollPane.getViewport().getExtentSize();
        }
        return getClientComponent().getSize();
    }

    /**
     * Passing null clears the explicit size; a size with a width or height of zero or less is
     * stored but getViewDimension treats it as unset.
     */
    public void setDimension( Dimension dim ){
        // we set the viewport size explicitly
        m_ViewportBorder.setViewDimension(dim);
        // Clearing the preferred size makes getPreferredSize fall through to the explicit view
        // size instead of the document dimension.
        getClientComponent().setPreferredSize(null);
        if(getScrollPane() != null) {
            // Invalidating the client and validating the scroll pane makes the new size visible to
            // the client's validate, which reflows when it differs.
            getClientComponent().invalidate();
            getScrollPane().validate();
        }
    }
    
    public void add(FormControl<? extends JComponent> formControl) {
        // Active controls go straight into the client, where positionComponents places them; the
        // set returns false for a repeat add, so a control is added once.
        if (formControl.isActiveComponent()) {
            // activate the component, if it is not yet active,
            // and add to the set
            if(_mActiveFormControls.add(formControl)) {
                getClientComponent().add(formControl.getComponent());
            }
        } else {
            // add the component inside a transparent container
            if(!_mFormControls.containsKey(formControl)) {
                InactiveComponentWrapper wrapper = new InactiveComponentWrapper(formControl.getComponent());
                _mFormControls.put(formControl, wrapper);
                getClientComponent().add(wrapper);
            }
        }
    }
    
    /**
     * dispose is called only when the control was tracked, so removing the same control twice
     * disposes it once.
     */
    public void remove(FormControl<? extends JComponent> formControl) {
        if (formControl.isActiveComponent()) {
            // if removed, then dispose
            if(_mActiveFormControls.remove(formControl)) {
                formControl.dispose();
            }
        } else {
            // dispose only if the control was present
            if(_mFormControls.remove(formControl) != null) {
                formControl.dispose();
            }
        }
    }

    /**
     * Needed because the client's own paintChildren does nothing; this is the only shown path that
     * paints the children.
     */
    public void paintFormControls( Graphics g ){
        getClientComponent().paintFormControls( g );
    }

    public void reflow(){
        reflowImplAll();
    }

    public void repaint() {
        getClientComponent().repaint();
    }

    public void repaint(int x, int y, int w, int h) {
        getClientComponent().repaint( x, y, w, h );
    }

    /**
     * Drops every child, wrappers included, and forgets both tracking sets without disposing any
     * control.
     */
    public void clear() {
        getClientComponent().removeAll();
        _mActiveFormControls.clear();
        _mFormControls.clear();
    }

    public void setCursor(Cursor cursor) {
        // Compares references, so setting the same cursor object again does nothing.
        if (cursor != getClientComponent().getCursor()){
            getClientComponent().setCursor( cursor );
        }
    }

    public Scroller getScroller() {
        return _mSwingScroller;
    }
  /**
   * Subclasses can maintain a DragGestureListener and the drag actions used when
   * creating the DragGestureRecognizer
   **/
  DragIdentifier dragIdentifier = new DragIdentifier(this); 
  /**
   * Kept so removeDragGestureListener can tell whether the listener passed in is the current one.
   */
  DragGestureListener dragGestureListener;
  int dragActions;
  protected DragGestureRecognizer dragRecognizer;
  
  
  /**
   * Uses the default DragSource to create a recognizer on the client component for the given
   * actions and listener, and records all three in the fields.
   */
  public void addDragGestureListener(int actions, DragGestureListener dgl)  throws TooManyListenersException {
    
    dragGestureListener = dgl;
    dragActions = actions;

    DragSource dragSource = DragSource.getDefaultDragSource();

    dragRecognizer = dragSource. createDefaultDragGestureRecognizer (getRenderComponent(), actions, dgl);    
  }

  /**
   * The listener field is cleared only for the matching listener, but the recognizer is detached
   * from its component and dropped whichever listener is passed.
   */
  public void removeDragGestureListener(DragGestureListener dgl) {
    if (dragGestureListener == dgl) {
      dragGestureListener = null;  
    }
    if (dragRecognizer != null) {
      dragRecognizer.setComponent(null);
      dragRecognizer = null;
    }

  }
    
    public void addInputListener(InputListener listener) {
        if(!_mInputListeners.contains(listener)) {
            _mInputListeners.add(listener);
        }
    }
    
    public void removeInputListener(InputListener listener) {
        _mInputListeners.remove(listener);
    }

    /**
     * Returning early on the same handler avoids registering it twice; otherwise the old handler
     * is unregistered and the new one registered on the client, or at client creation if the
     * client does not exist yet.
     */
    public void setInputMethodHandler(InputMethodHandler handler) {
        if(_mInputMethodHandler == handler) {
            return;
        }
        if(_mInputMethodHandler != null && _mScrollableClient != null) {
            _mScrollableClient.removeInputMethodListener(_mInputMethodHandler);
        }
        _mInputMethodHandler = handler;
        if(_mInputMethodHandler != null && _mScrollableClient != null) {
            _mScrollableClient.addInputMethodListener(_mInputMethodHandler);
        }
    }

    /**
     * Does nothing until the client exists; the context returned is the handle's _mInputContext.
     */
    public void endComposition() {
        if (_mScrollableClient != null && _mScrollableClient.getInputContext() != null)
            _mScrollableClient.getInputContext().endComposition();
    }

    public void dispatchHTMLEvent(FormControl formControl, int htmlEventType){

        // Unknown event types map to null and are not dispatched to any listener.
        HTMLEvent htmlEvent = HTMLEvent.getHTMLEventFromHTMLEventType(htmlEventType);
        if ( htmlEvent != null ) {
            for (int i = 0, size = _mInputListeners.size(); i < size; i++) {
                InputListener listener = (InputListener)_mInputListeners.get(i);
                listener.htmlEvent(htmlEvent, formControl);
            }
        }
    }

    public void dispatchKeyEvent(KeyEvent keyEvent){
      // Goes straight to the listeners, without the non-Windows key-character adjustment made in
      // fireKeyEvent.
      fireKeyEventDirectly(keyEvent);
    }
    
    public void layoutFinished(boolean interrupted) {
        // An interrupted layout leaves _mPreLayoutLocation set, so the next layoutStarted keeps
        // the older saved position instead of reading a new one.
        if(!interrupted) {
            postLayout();
        }
    }

    public void layoutStarted() {
        if(_mPreLayoutLocation == null) {
            // get the location prior to layout
            _mPreLayoutLocation = getScroller().getScrollPosition(null);
        }
        // Recording the size the layout runs at means the client's validate after the layout
        // reflows only if the viewport has really changed since.
        JScrollPane scrollPane = getScrollPane();
        if(scrollPane != null) {
          // the size this layout runs at, so validate re-lays out when the viewport differs
          _mPrevViewportSize = getDimension(false);
        }
    }

//----------------------------------------------------------------------
//  Protected Methods
//----------------------------------------------------------------------

    protected void positionComponents() {
        // move all inactive components off-screen
        for(ComponentWrapper wrapper : _mFormControls.values()) {
            // Moves each inactive wrapper to (-500,-500), above and to the left of the client's
            // own origin.
            wrapper.setLocation( -500, -500 );
        }

        // place the active components at their boxes' positions
        Point pt = new Point();
        // The Point is reused for every control; controls without a box stay wherever they were.
        for(FormControl<? extends JComponent> fControl : _mActiveFormControls) {
            if (fControl.getBox() != null) {
                  // get the absolute position
                pt = fControl.getBox().getAbsOrigin(pt);
                fControl.getComponent().setLocation(pt);                    
            }
        }
    } // end positionComponents().

    // Returns the JScrollPane which contains the client component: either our
    // own scroll pane or the nearest enclosing one, if any.
    protected JScrollPane getScrollPane() {
        // With an own pane it is created on demand; otherwise the nearest enclosing JScrollPane is
        // searched for, and null comes back when there is none, for example before the client is
        // added anywhere.
        if(m_UseOwnScrollPane) {
            if(m_OwnScrollPane == null) {
                getMainComponent();
            }
            return m_OwnScrollPane;
        }
        for(Component comp = getClientComponent().getParent() ; comp != null ; comp = comp.getParent()) {
            if(comp instanceof JScrollPane) {
                return (JScrollPane) comp;
            }
        }
        return null;
    }

//----------------------------------------------------------------------
//  Private Methods
//----------------------------------------------------------------------

    private ScrollableClient getClientComponent() {
        if(_mScrollableClient == null) {
            _mScrollableClient = new ScrollableClient();
            // With its own pane the client sets no colours; an unset background or foreground in
            // AWT is taken from the parent, here the viewport.
            if(!m_UseOwnScrollPane) {
                _mScrollableClient.setBackground(BG_COLOR);
                _mScrollableClient.setForeground(FG_COLOR);
            }
            _mScrollableClient.setOpaque(true);
            // A handler set before the client existed is registered here.
            if(_mInputMethodHandler != null) {
                _mScrollableClient.addInputMethodListener(_mInputMethodHandler);
            }
        }
        return _mScrollableClient;
    }
    
    protected DisplayManager getDisplayManager() {
        return _mDisplayManager;
    }
    
    private void reflowImplAll(){
        // all we have to do is to call the DisplayManager
        // which will do the right thing for reflow
        _mDisplayManager.reflowAll(false);
    }

    private void reflowImplResize(){
        // all we have to do is to call the DisplayManager
        // which will do the right thing for reflow
        _mDisplayManager.reflowResize(true);
    }

    /**
     * Last size used for a reflow decision; (0,0) at start makes the first reflow a full one, and
     * (-1,-1) after removeNotify marks the first size after re-adding.
     */
    private Dimension _mPrevSize = new Dimension();
    /**
     * Last viewport size seen by validate, or the one recorded by layoutStarted.
     */
    private Dimension _mPrevViewportSize = new Dimension();
    
    private void postLayout() {

      // ignore layouts that produced an empty document dimension
      Dimension docDim = _mDisplayManager.getDocumentDimension();
      // An empty document returns before clearing _mPreLayoutLocation, so the client stays pinned
      // until a layout with a non-empty result.
      if(docDim.width == 0 || docDim.height == 0) {
          return;
      }

        positionComponents();

        // Taken and cleared before any resizing, so the reshape calls caused below are no longer
        // pinned by ScrollableClient.reshape.
        Point savedPosition = _mPreLayoutLocation;
        _mPreLayoutLocation = null;

        // set block just before reflow to avoid cycle
        _mPrevSize = docDim;

        final JScrollPane scrollPane = getScrollPane();
        if(scrollPane != null ) {
            // get the document dimension
            getClientComponent().setPreferredSize( docDim );
            // set the view size explicitly so that scrolling follows the document size
            scrollPane.getViewport().setViewSize(docDim);
            if(savedPosition != null) {
              // restore view position, as, if not put on top, layout will cause scroll
              // to top
              scrollPane.getViewport().setViewPosition(savedPosition);
            }
        } else {
            // Outside any scroll pane the client's bounds are set to the document size directly.
            getClientComponent().setSize(docDim);
        }


        // If the mouse is over a input component, we need to fire a mouse
        // event such that tool tip pops up.
        if(lastMouseEvent != null) {
            if (SwingUtilities.isEventDispatchThread()) {
                final MouseEvent evt = new MouseEvent( lastMouseEvent.getComponent(),
                                                       MouseEvent.MOUSE_MOVED,
                                                       EventQueue.getMostRecentEventTime(),
                                                       lastMouseEvent.getModifiersEx(),
                                                       lastMouseEvent.getX(),
                                                       lastMouseEvent.getY(),
                                                       0,
                                                       lastMouseEvent.isPopupTrigger() );
                lastMouseEvent = null;
                // fire the event later on the event queue
                SwingUtilities.invokeLater( new Runnable() {
                    public void run() {
                        fireMouseMotionEvent(evt);
                    }
                } );
            }
            else {
                // Off the event thread the pending event is simply dropped.
                lastMouseEvent = null;
            }
        } // end if.
    } // end postLayout().

    private void fireKeyEvent(KeyEvent keyEvent) {
      if(isUnix() &&
        keyEvent.getID() == KeyEvent.KEY_TYPED &&
        keyEvent.getKeyChar() == '\uFFBF' ) {
        keyEvent.setKeyChar(KeyEvent.CHAR_UNDEFINED);
      }
      fireKeyEventDirectly(keyEvent);
    } // end fireKeyEvent().

    private void fireKeyEventDirectly(KeyEvent keyEvent){
        // Every listener gets the event even if an earlier one consumed it; the caller checks
        // isConsumed only after all of them.
        for (int i = 0, size = _mInputListeners.size(); i < size; i++) {
            InputListener listener = (InputListener)_mInputListeners.get(i);
            listener.keyPress( keyEvent );
        }
    }

    private void fireMouseClickEvent(MouseEvent mouseEvent){
        // Kept for the whole dispatch so a layout finished by a listener can re-send the pointer
        // position; cleared afterwards.
        lastMouseEvent = mouseEvent;
        for (int i = 0, size = _mInputListeners.size(); i < size; i++) {
            InputListener listener = (InputListener)_mInputListeners.get(i);
            listener.mouseClick(mouseEvent);
        }
        lastMouseEvent = null;
    }
  
    private void fireMouseMotionEvent(MouseEvent mouseEvent){
        lastMouseEvent = mouseEvent;
        for (int i = 0, size = _mInputListeners.size(); i < size; i++) {
            InputListener listener = (InputListener)_mInputListeners.get(i);
            listener.mouseMotion(mouseEvent);
        }
        lastMouseEvent = null;
    }

    private MouseEvent lastMouseEvent = null;

    private void fireFocusEvent(int id){
        for (int i = 0, size = _mInputListeners.size(); i < size; i++) {
            InputListener listener = (InputListener)_mInputListeners.get(i);
            // Any id other than FOCUS_GAINED is reported as a loss; processFocusEvent passes only
            // GAINED and LOST.
            if (id == FocusEvent.FOCUS_GAINED) {
                listener.focusGain();
            } else {
                listener.focusLose();
            }
        }
    }

    /**
     * The component that is drawn on and that receives input: it renders through the
     * DisplayManager, hands its events to the handle's listeners, and turns size changes into
     * reflows.
     */
    public class ScrollableClient extends JComponent implements Scrollable, Autoscroll, Accessible {

        public ScrollableClient() {
            setEnabled( true );
            // Enabling the event masks makes the process*Event overrides below receive events even
            // when no AWT listener is attached.
            enableEvents( AWTEvent.KEY_EVENT_MASK
                          | AWTEvent.MOUSE_EVENT_MASK
                          | AWTEvent.MOUSE_MOTION_EVENT_MASK
                          | AWTEvent.FOCUS_EVENT_MASK
                          | AWTEvent.INPUT_METHOD_EVENT_MASK
                          | AWTEvent.MOUSE_WHEEL_EVENT_MASK );
            setRequestFocusEnabled(true);

            // enable autoscroll
            setAutoscrolls(true);

            // swallow all ctrl+tab or ctrl+shift+tab
            setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                                  Collections.EMPTY_SET);
            setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                                  Collections.EMPTY_SET);
            
            // Double buffering is turned off on the shared RepaintManager when any of these debug
            // flags is set, which affects every component using that manager.
            if(Debug.DEBUG_TURN_OFF_DBL_BUFFERING ||
               Debug.DEBUG_PAINT_CALLS ||
               Debug.DEBUG_REPAINT_CALLS) {
                // we need to turn off double-buffering to see the client components
                // being painted one by one.
                RepaintManager.currentManager(this).setDoubleBufferingEnabled(false);
            }
        }

        public JToolTip createToolTip() {
          return new ToolTip();
        }

        /**
         * The text comes from the display manager for the mouse point in client coordinates; null
         * means no tool tip.
         */
        public String getToolTipText(MouseEvent me) {
          Point p = me.getPoint();
          String text = _mDisplayManager.getToolTipText(p.x, p.y);
          if(text != null && Debug.DEBUG_VIEWER) {
              System.out.println("Tooltip text: " + text);
          }
          return text;
        }

        public boolean isValidateRoot() {
            // A revalidate of the client therefore continues up to an enclosing validate root,
            // such as a scroll pane, which then lays out the viewport too.
            return false;
        }

        private Dimension _sizeBeforeRemove;

        /**
         * The size copy is taken before _mPrevSize is marked with -1, so reflowOnSizeChange can
         * skip the reflow when the client comes back at the same size.
         */
        public void removeNotify() {
            if(getScrollPane() != null) {
                getScrollPane().setViewportBorder(null);
            }
            super.removeNotify();
            _sizeBeforeRemove = new Dimension(_mPrevSize);
            _mPrevSize.width = -1;
            _mPrevSize.height = -1;
        }

        public void addNotify() {
            super.addNotify();
            if(getScrollPane() != null) {
                // Re-attaches the border that removeNotify detached, so the explicit view size
                // shows again.
                getScrollPane().setViewportBorder(m_ViewportBorder);
            }
        }

        public void validate() {
            // Example: a viewport that grows from 800x600 to 1000x600 reflows once; an equal size
            // only validates.
            Dimension size = getViewDimension();
            if(!size.equals(_mPrevViewportSize)) {
                _mPrevViewportSize = size;
                reflowOnSizeChange(size);
            }
            super.validate();
        }

        public void reshape(int x, int y, int w, int h) {
            // While a layout runs, the position is forced to the negated saved scroll position;
            // saved (0,300) gives x 0, y -300, which inside a viewport shows the same part. Width
            // and height pass through.
            if(_mPreLayoutLocation != null) {
                x = -_mPreLayoutLocation.x;
                y = -_mPreLayoutLocation.y;
            }
            super.reshape(x, y, w, h);
        }

        public void doLayout() {
            // Checks the client's own size before laying out the children.
            reflowOnSizeChange(getSize());
            super.doLayout();
        }

        private void reflowOnSizeChange(int width, int height) {
            reflowOnSizeChange(new Dimension(width, height));
        }

        private void reflowOnSizeChange(Dimension newSize) {
            // Trace: _mPrevSize (0,0) and new 800x600 gives a full reflow; then 1000x600 gives a
            // resize reflow; after removal, re-adding at the remembered size only restores
            // _mPrevSize, while another size gives a resize reflow because -1 is not 0.
            boolean reflow = false;
            // Empty or negative sizes never cause a reflow, nor does any size once the handle is
            // released (its editor closed).
            if(newSize.width > 0 && newSize.height > 0 && _mDisplayManager != null) {
                // reflow only if the size changes
                if( _mPrevSize.width == -1 && _mPrevSize.height == -1) {
                    // first one after removal
                    if(_sizeBeforeRemove != null && _sizeBeforeRemove.equals(newSize)) {
                        _mPrevSize = newSize;
                    } else {
                        reflow = true;
                    }
                } else if (!newSize.equals(_mPrevSize)) {
                    reflow = true;
                }
            }
            if(reflow) {
                // Only the untouched initial (0,0) means no layout has happened yet, so that case
                // needs the full reflow.
                boolean all = (_mPrevSize.width == 0 && _mPrevSize.height == 0);
                _mPrevSize = newSize;
                // set the preferred size to null, to avoid cycle in the document layout
                // when computing the size
                setPreferredSize(null);
                if(all) {
                    reflowImplAll();
                } else {
                    reflowImplResize();
                }
            }
        }

        private void printSizes(String where) {
          System.out.println(where);
          if(getScrollPane() != null) {
            System.out.println(" ScrollPanel " + getScrollPane().getSize());
            System.out.println(" Viewport " + getScrollPane().getViewport().getSize());
            System.out.println(" ViewportView " + getScrollPane().getViewport().getViewSize());
          }
          System.out.println(" Scrollable " + ScrollableClient.this.getSize());
          System.out.println(" ScrollablePreffered " + ScrollableClient.this.getPreferredSize());
          if(_mDisplayManager.getTopBox() != null) {
              int w = _mDisplayManager.getTopBox().getWidth();
              int h = _mDisplayManager.getTopBox().getHeight();
              System.out.println(" Document (" + w + ", " + h + ")");
          }
        }

        public Dimension getSize() {
            return super.getSize();
        }

        // once a preferred size has been set, use the document dimension if it
        // is known
        public Dimension getPreferredSize() {
            // A set preferred size whose width and height are not -1 yields the live document
            // dimension when that is positive; otherwise the explicit view size, then the
            // viewport's preferred size, then the default.
            if(isPreferredSizeSet()) {
                Dimension prefSize = super.getPreferredSize();
                if (prefSize != null && prefSize.width != -1 && prefSize.height != -1) {
                    Dimension docDim = _mDisplayManager.getDocumentDimension();
                    if(docDim.width > 0 && docDim.height > 0) {
                        return docDim;
                    }
                }
            }
            Dimension setSize = m_ViewportBorder.getViewDimension();
            if(setSize != null) {
                return setSize;
            }
            if(getScrollPane() != null) {
                // When the client is the viewport's view, the viewport's layout asks this
                // Scrollable for getPreferredScrollableViewportSize, which returns the viewport's
                // current size, not this method again.
                return getScrollPane().getViewport().getPreferredSize();
            }
            return super.getPreferredSize();
        }

        public void paintFormControls( Graphics g ){
            // make sure that clip, translate and any other manipulation of the graphics
            // context is isolated in this method, as the final one is needed by the
            // calling method. Otherwise clip is the intersection of the first and last
            // clip
            Graphics g1 = g.create();
            // Calls the superclass version because this class's own paintChildren is empty.
            super.paintChildren( g1 );
        }

        /**
         * Empty so normal painting draws only the document; children appear only through
         * paintFormControls.
         */
        protected void paintChildren( Graphics g ){
            // make sure the child components are not painted during regular
            // paint call. Will be called explicitly after VE content rendering.
        }
        
        
        protected void paintComponent(Graphics g) {
            Graphics cg = g.create();
            try {
                // The work uses a copy of the graphics that is disposed in finally, so the
                // renderer's changes do not reach the caller's context.
                Rectangle clipBounds = cg.getClipBounds();
                // Paint only if this is inside the clip and not outside
                if(clipBounds != null) {
                    Rectangle bounds = getVisibleRect();
                    // Rendering is skipped when the clip lies wholly outside the visible part of
                    // the client.
                    if(bounds.intersects(clipBounds)) {
                        _mDisplayManager.getRenderer().render(cg);
                    }
                } else {
                    _mDisplayManager.getRenderer().render(cg);
                }
                if(Debug.DEBUG_PAINT_CALLS) {
                    flash(cg, Color.red, 0, 0, getWidth(), getHeight(), 250, 1);
                }
            } catch(Exception e) {
                // whichever it is, let's just not paint it
                return;
            }finally {
                cg.dispose();
            }
        }

      
        public void repaint(long tm, int x, int y, int width, int height) {
                super.repaint(tm, x, y, width, height);
                if(Debug.DEBUG_REPAINT_CALLS) {
                    Graphics g = getGraphics();
                    if(g != null) {
                        flash(g, Color.blue, x, y, width, height, 250, 1);
                        System.out.println("Repaint clip: " + x + "," + y + "," + width + "," + height);
                    }
                }
            }
            
        private void flash(Graphics g, Color color, int x, int y, int width, int height, int delay, int count) {
            // Each XOR fill is done twice, so the second restores the pixels; the busy wait blocks
            // the calling thread for delay milliseconds per count.
            g.setXORMode(color);
            for(int i = 0 ; i < count ; i++) {
                g.fillRect(x, y, width, height);
                Toolkit.getDefaultToolkit().sync();
                long t = System.currentTimeMillis();
                while(System.currentTimeMillis() - t < delay) {
                    ;
                }
                g.fillRect(x, y, width, height);
                Toolkit.getDefaultToolkit().sync();
            }
            g.setPaintMode();
        }

        protected void processKeyEvent( KeyEvent e ){
          // Listeners see the key first; normal Swing key handling runs only when none consumed
          // it.
          fireKeyEvent( e );
          if( !e.isConsumed()){
              super.processKeyEvent( e );
          }
        }

        protected void processMouseEvent( MouseEvent e ){
            switch( e.getID() ){
                case MouseEvent.MOUSE_PRESSED:
                case MouseEvent.MOUSE_CLICKED:
                    // Pressing or clicking gives the client focus so later keys reach the
                    // listeners.
                    if(!hasFocus()) {
                        requestFocus();
                    }
                    break;
            }
            fireMouseClickEvent(e);
            if( !e.isConsumed()){
                super.processMouseEvent( e );
            }
        }

        protected void processMouseMotionEvent( MouseEvent e){
            fireMouseMotionEvent(e);
            if( !e.isConsumed()){
                super.processMouseMotionEvent( e );
            }
        }
        
        protected void processMouseWheelEvent(MouseWheelEvent e){

            // Wheel events reach listeners through mouseMotion; only when none consumed it does
            // the scroll pane scroll.
            fireMouseMotionEvent(e);
            if( !e.isConsumed()){
                dispatchMouseWheelToScrollPane(e);
                // after scrolling, generate a mouse moved event based on the
                // current mouse position, so listeners see the new state of
                // the document
                Point newMousePosition = getMousePosition(true);
                if(newMousePosition != null) {
                    MouseEvent mouseMoved = new MouseEvent(this,
                                                           MouseEvent.MOUSE_MOVED,
                                                           e.getWhen(),
                                                           e.getModifiers(),
                                                           newMousePosition.x,
                                                           newMousePosition.y,
                                                           e.getClickCount(),
                                                           e.isPopupTrigger(),
                                                           e.getButton());
                    fireMouseMotionEvent(mouseMoved);
                }
            }
        }

        // dispatch a mouse wheel event to the parent JScrollPane to facilitate
        // scrolling
        private boolean dispatchMouseWheelToScrollPane(MouseWheelEvent e) {
            // Converts the event point to scroll pane coordinates by adding this component's
            // offset and each ancestor's offset up to the pane; a client at (0,-300) turns y 20
            // into -280 before the viewport's own offset is added.
            int newX = e.getX() + getX();
            int newY = e.getY() + getY();
            Container ancestor;
            // The tree lock keeps the hierarchy from changing while the ancestor chain is walked.
            synchronized(getTreeLock()) {
                JScrollPane scrollPane = getScrollPane();
                if ( scrollPane != null ) {
                    ancestor = getParent();
                    while ( (ancestor != null) && (ancestor != scrollPane) ) {
                        newX += ancestor.getX();
                        newY += ancestor.getY();
                        ancestor = ancestor.getParent();
                    }
                    // If the walk reaches the top without meeting the pane, nothing is dispatched;
                    // true is returned in every case.
                    if (ancestor == scrollPane) {
                        MouseWheelEvent newMWE;
                        newMWE = new MouseWheelEvent(
                            scrollPane, e.getID(), e.getWhen(), e.getModifiers(),
                            newX, newY, e.getClickCount(), e.isPopupTrigger(),
                            e.getScrollType(), e.getScrollAmount(),
                            e.getWheelRotation());
                        scrollPane.dispatchEvent(newMWE);
                    }
                }
            }
            return true;
        }

        protected void processFocusEvent(FocusEvent e){
            switch( e.getID() ){
                case FocusEvent.FOCUS_GAINED :
                case FocusEvent.FOCUS_LOST :
                    fireFocusEvent(e.getID());
                    break;
            }
            super.processFocusEvent( e );
        }

        // dumps the input method event state when input method debugging is on
        protected void processInputMethodEvent( InputMethodEvent e ){

            if (DEBUG_INPUT_METHODS) {
                dumpText(e);
            }
          super.processInputMethodEvent(e);
        } // end processInputMethodEvent().

        public InputMethodRequests getInputMethodRequests() {
            // May be null, in which case the client offers no input method requests.
            return _mInputMethodHandler;
        }
        
        public InputContext getInputContext() {
            return _mInputContext;
        }
        
        public Dimension getPreferredScrollableViewportSize(){
            JScrollPane scrollPane = getScrollPane();
            // The viewport's current size is returned so the viewport keeps whatever size it
            // already has.
            if(scrollPane != null) {
                return scrollPane.getViewport().getSize();
            }
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement( Rectangle visibleRect, int orientation, int direction ){
            // A fixed 10 pixels per scroll unit on both axes.
            return 10;
        }

        public int getScrollableBlockIncrement( Rectangle visibleRect, int orientation, int direction ){
          // Block steps come from the shared SwingScroller, based on the visible width or height.
          if ( orientation == SwingConstants.HORIZONTAL ) {
            return _mSwingScroller.getHorBlockIncrement(visibleRect.width);
          } else {
            return _mSwingScroller.getVerBlockIncrement(visibleRect.height);
          }            
        }

        public boolean getScrollableTracksViewportWidth(){
            // False on both axes, so the viewport keeps the client at its preferred size and
            // scrolls instead of stretching it.
            return false;
        }

        public boolean getScrollableTracksViewportHeight(){
            return false;
        }

//----------------------------------------------------------------------
//  Autoscroller
//----------------------------------------------------------------------

        final int DELTA = 20;
        /**
         * Each inset reaches 20 pixels inside the visible rectangle; visible (100,200,400,300) in
         * a 1000x900 client gives top 220, left 120, bottom 420, right 520.
         */
        public Insets getAutoscrollInsets() {
            Rectangle r = getVisibleRect();
            return new Insets( r.y + DELTA, r.x + DELTA,
                               getHeight() - (r.y + r.height) + DELTA,
                               getWidth() - (r.x + r.width) + DELTA);
        }

        public void autoscroll(Point cursorLocn) {
            // scroll towards the edge the cursor is near
            Rectangle r = getVisibleRect();
            // Checked in the order left, up, right, down, and only one direction per call, so a
            // cursor near the top-left corner scrolls left only.
            if(r.x + DELTA > cursorLocn.x) {
                _mSwingScroller.scrollLeft();
            } else if(r.y + DELTA > cursorLocn.y) {
                _mSwingScroller.scrollUp();
            } else if(r.x + r.width - DELTA < cursorLocn.x) {
                _mSwingScroller.scrollRight();
            } else if(r.y + r.height - DELTA < cursorLocn.y) {
                _mSwingScroller.scrollDown();
            }
        } // end autoscroll().

//==============================================================================
//= Interface javax.accessibility.Accessible Public Method(s)                  =
//==============================================================================

        public AccessibleContext getAccessibleContext() {
          // Built on the first request and reused afterwards.
          if ( accessibleContext == null ) {
            accessibleContext = new AccessibleEditorPanel();
          } // end if.
          return accessibleContext;
        } // end getAccessibleContext().


        //--------------------------------------------------------------------------
        // Helpers
        //--------------------------------------------------------------------------

        protected class AccessibleEditorPanel extends AccessibleJComponent {
          protected AccessibleEditorPanel() {
            super();
          } // end AccessibleEditorPanel().

          /**
           * Reports the client to assistive technology as a panel.
           */
          public AccessibleRole getAccessibleRole() {
            return AccessibleRole.PANEL;
          } // end getAccessibleRole().
        } // end AccessibleEditorPanel.

        protected String paramString() {

            // Off the event thread, avoid super.paramString() and just
            // return the name and bounds as integers.
            if ( !SwingUtilities.isEventDispatchThread() ) {
                String thisName = getName();
                String str = ( (thisName != null) ? thisName : "") + ","
                    + getX() + "," + getY() + "," + getWidth() + "x" + getHeight();
                return str;
            }
            else {
                return super.paramString();
            }
        } // end paramString().  

    } // end ScrollableClient.
    
    /**
     * The scroll pane owned by the handle; it passes tool tip text and focus requests on to the
     * client and has no key bindings of its own.
     */
    private class ScrollContainer extends JScrollPane {
        public ScrollContainer() {
            setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                                  Collections.EMPTY_SET);
            setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                                  Collections.EMPTY_SET);

            // most of the actions from ScrollPane binded to the component
            // cause the client component to be scrolled. For now, we'll de-register
            // all the actions that exist on the scroll pane, and keep the listeners
            // on ScrollableClient to brodcast focus lost and gained
            setInputMap(WHEN_FOCUSED, null);
            setInputMap(WHEN_IN_FOCUSED_WINDOW, null);
            setInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null);
        }

        public void setToolTipText(String text) {
          // see also ScrollableClient.getToolTipText()
          getClientComponent().setToolTipText(text);
        }

        // keep the scroll pane focus traversable and managing focus
        public @Deprecated boolean isFocusTraversable() {
            return true;
        }

        public @Deprecated boolean isManagingFocus() {
            return true;
        }

        public void requestFocus() {
            // Focus requests on the pane go to the client, where the focus listeners are notified.
            getClientComponent().requestFocus();
        }

    }
                       
    // A shortcut to find out if we are running in Unix
    protected static boolean isUnix() {
        // Any platform for which PlatformUtils.isWindows() is false counts here.
        return !PlatformUtils.isWindows();
    }

    /**
     * Prints each character as its integer code in angle brackets, with each attribute run inside
     * square brackets, so a two-character run prints as [<n><m>]; then the committed count and the
     * visible caret.
     */
    private static void dumpText(InputMethodEvent e) {
        System.out.println("------------------------------------------------------------------------" );
        System.out.println("----------------- Dump InputMethodEvent state --------------------------" );

        char   ch;
        AttributedCharacterIterator text = e.getText();
        if ( text == null ) {
            System.out.println("Text is null.");
        } else {
            int runLimit = 0;
            int runStart = -1;
            System.out.print("Text :");
            for( ch=text.first(); ch!=CharacterIterator.DONE; ch=text.next() ) {
                // runStart of -1 means the current index begins a new run, so the run bounds are
                // read again.
                if( runStart == -1 ) {
                    runLimit = text.getRunLimit();
                    runStart = text.getRunStart();
                }
                if( text.getIndex() == runStart) {
                    System.out.print("[");
                }
                System.out.print("<"+((int)ch)+">");
                // The closing bracket goes after the last character of the run, and runStart
                // resets for the next one.
                if( (text.getIndex()+1) == runLimit) {
                    System.out.print("]");
                    runStart = -1;
                }
            }
            System.out.println("");
            // Leaves the iterator on its first character again instead of past the end.
            ch = text.first();    // Reset iterator to first character
        }
        System.out.println("CommittedCharacterCount : "+e.getCommittedCharacterCount());
        TextHitInfo caret = e.getVisiblePosition();
        if ( caret == null ) {
                System.out.println("TextHitInfo[ null ]");
        } else {
            System.out.println(caret);
        }
        System.out.println("------------------------------------------------------------------------" );
    } // end dumpText().

    /**
     * Border on the viewport that reserves the space beyond the explicit view size as right and
     * bottom insets and fills it with _BORDER_COLOR; with no explicit size (-1) both insets are 0.
     */
    private class ViewportBorder extends AbstractBorder {
        private int w = -1;
        private int h = -1;
        public Insets getBorderInsets(Component c) {
            // Only right and bottom are ever non-zero, so the shown view stays anchored at the
            // top-left.
            return new Insets(0, 0, getBottom(true), getRight(true));
        }

        public Insets getBorderInsets(Component c,  Insets insets) {
            insets.top = 0;
            insets.left = 0;
            insets.right = getRight(true);
            insets.bottom = getBottom(true);
            return insets;
        }

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            if(_BORDER_COLOR != null) {
                Color oldColor = g.getColor();
                // Fills use the scroll pane's bounds and its visible rectangle rather than the
                // viewport's, covering the whole width and height of the pane.
                Rectangle scrollPaneBounds = getScrollPane().getBounds();
                g.setColor(_BORDER_COLOR);
                int right = getRight(false);
                int bottom = getBottom(false);
                g.fillRect(x + scrollPaneBounds.width - right, y, right, scrollPaneBounds.height);
                g.fillRect(x, y + scrollPaneBounds.height - bottom, scrollPaneBounds.width, bottom);
                g.setColor(oldColor);
            }
        }

        public void setViewDimension(Dimension dim) {
            // Null marks both sides unset with -1, which makes getRight and getBottom return 0.
            if(dim == null) {
                w = -1;
                h = -1;
            } else {
                w = dim.width;
                h = dim.height;
            }
        }

        public Dimension getViewDimension() {
            // Both sides must be positive; otherwise callers see null and fall back to viewport or
            // client sizes.
            if(w > 0 && h > 0) {
                return new Dimension(w, h);
            }
            return null;
        }

        private int getRight(boolean fromViewport) {
            if(w == -1)
                return 0;
            // Example: a viewport border area 1000 wide and w 800 gives a right inset of 200; when
            // only 700 is visible the inset is 0, never negative.
            int visibleWidth = fromViewport ? getScrollPane().getViewportBorderBounds().width
                                            : getScrollPane().getVisibleRect().width;
            return Math.max(visibleWidth  - w, 0);
        }

        private int getBottom(boolean fromViewport) {
            if(h == -1)
                return 0;
            // Same rule as getRight, for the height.
            int visibleHeight = fromViewport ? getScrollPane().getViewportBorderBounds().height
                                            : getScrollPane().getVisibleRect().height;
            return Math.max(visibleHeight - h, 0);
        }
        
        public boolean isBorderOpaque() {
            // Reported opaque because paintBorder fills the reserved insets completely whenever a
            // colour exists.
            return true;
        }
        
        
    }

    /**
     * Tool tip that shows null or HTML text (a case-insensitive <html> prefix) in a plain JLabel,
     * and any other text in a word-wrapping MultiLineLabel.
     */
    class ToolTip extends JToolTip {
      private MultiLineLabel _multiLineLabel;
      private JLabel _jLabel;
    
      /**
       * The JToolTip constructor calls updateUI, so both labels exist before setTipText; the
       * JLabel is made once, while the multi-line label is rebuilt on every look-and-feel update.
       */
      public void updateUI() {
        super.updateUI();
        setLayout( new BorderLayout() );
        if (_jLabel == null) {
          _jLabel = new JLabel();
          _jLabel.setForeground(UIManager.getColor("ToolTip.foreground"));
          _jLabel.setBackground(UIManager.getColor("ToolTip.background"));
          _jLabel.setFont(UIManager.getFont("ToolTip.font"));
          add( _jLabel );
        }
        _multiLineLabel = new MultiLineLabel( WordWrapper.getTextWrapper(), null );
        _multiLineLabel.setPreferredColumns( 120 );
        _multiLineLabel.setMaximumColumns( 80 );
        _multiLineLabel.setPreferredAspectRatio( 30 );

        _multiLineLabel.setForeground(UIManager.getColor("ToolTip.foreground"));
        _multiLineLabel.setBackground(UIManager.getColor("ToolTip.background"));
        _multiLineLabel.setFont(UIManager.getFont("ToolTip.font"));
      }
    
      public void setTipText( String text ){
        // Both labels get the text; only the one chosen below stays as the single child.
        _jLabel.setText( text );
        _multiLineLabel.setText( text );
        removeAll();
        if ((text == null) || (text.toLowerCase().startsWith("<html>")))
          add( _jLabel );
        else {
            add( _multiLineLabel );            
        }
        super.setTipText( text );
      }
      
      public Locale getLocale(){
        // Uses the locale of the component the tip belongs to, through LocaleUtils.
        return LocaleUtils.getDefaultableLocale( getComponent() );
      }
      
      public Dimension getPreferredSize(){
        Dimension preferredSizeLayout;
        synchronized(getTreeLock()){
          // Size is taken from the layout of the one label child, under the tree lock.
          preferredSizeLayout = getLayout().preferredLayoutSize(this);
        }
        return preferredSizeLayout;
      }
      
      public Dimension getMinimumSize(){
        Dimension minimumSizeLayout;

        synchronized(getTreeLock()){
          minimumSizeLayout = getLayout().minimumLayoutSize(this);
        }
        return minimumSizeLayout;
      }
    
        protected void paintComponent( Graphics g ) {
            // Only the background is filled here; the label child draws the text.
            UIUtils.fillBackground( g, this );
        }
    }

    /**
     * Base for panels that hold one form control and paint neither themselves nor their children.
     */
    private abstract static class ComponentWrapper extends JPanel {
        Component comp;
        ComponentWrapper(Component comp) {
            this.comp = comp;
        }

        /**
         * The wrapper paints nothing itself.
         */
        protected void paintComponent(Graphics g) {
        }

        // the wrapped children are not painted either
        protected void paintChildren(Graphics g) {
        }
    }

    /**
     * Used for inactive form controls; since it paints nothing, paintFormControls never draws the
     * wrapped control.
     */
    private static class InactiveComponentWrapper extends ComponentWrapper {
        InactiveComponentWrapper(Component comp) {
            super(comp);
            add(comp);
        }
        protected void paintComponent(Graphics g) {}
        protected void paintChildren(Graphics g) {}
    }

    private static class ActiveComponentWrapper extends ComponentWrapper {
        ActiveComponentWrapper(Component comp) {
            super(comp);
            add(comp);
        }

        /**
         * Only the requested position is kept: reshape(10,20,500,500) on an 80x24 control gives
         * the wrapper bounds (10,20,80,24), and the control itself is given (10,20) inside the
         * wrapper.
         */
        public void reshape(int x, int y, int w, int h) {
            // we do not respect the height and width - always pack the component
            super.reshape(x, y, comp.getWidth(), comp.getHeight());
            comp.reshape(x, y, comp.getWidth(), comp.getHeight());
        }
    }

}
