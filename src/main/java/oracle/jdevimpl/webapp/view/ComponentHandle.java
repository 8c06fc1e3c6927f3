package oracle.jdevimpl.webapp.view;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.dnd.DragGestureListener;
import java.awt.event.KeyEvent;
import java.util.TooManyListenersException;

/**
 *
 * An abstraction over a native Java UI component
 *
 *  The {@link ComponentHandle} may be addressed by the UI (Java Swing)
 *  or UE (HTML Component) directly by methods not contained in the
 *  interface.
 *  The life cycle of the getDimension this is:
 *   <UL><LI> created by the newly calling window
 *       <LI> created by FrameWindowFactory.createFrame()
 *       <LI> add the Scroller to this component using <code>add (Window)</code>,
 *       this may initiate a ReflowRun
 *       <LI> run(): setup this component upon <code>show</code>, do layout
 *       <LI> dies with <code>dispose</code> </UL>
 * The contained native UI component for the mainFrame may be a JFrame (e.g. Root, applet)
 * or a GUIContentPanel (e.g. a new browser window).
 *
 *
 */

public interface ComponentHandle<ComponentType extends Component> {
    
    /**
     * Get the main (top) component that is associated with this ComponentHandle.
     * @return the component
     */
    ComponentType getMainComponent();
    
    /**
     * Get the component that is rendered to, this is the main component
     * possibly contained in a scroll pane.
     * @return the render component
     */
    ComponentType getRenderComponent();
    
    /**
     * Return the maximum or preferred dimension of this pane.
     * @param wantsMax true when maximum dimension is wanted, false when
     * preferred dimension is wanted.
     */
    Dimension getDimension (boolean wantsMax);
    
    /**
     * Setting a preferred dimension for a pane
     * @param dim
     */
    void setDimension(Dimension dim);
    
    /**
     * Add a FormControl
     */
    void add (FormControl<? extends ComponentType> formControl);
    
    /**
     * Remove a FormControl from this component
     */
    void remove (FormControl<? extends ComponentType> formControl);
    
    /**
     * Running to paint the components in this ComponenHandle
     */
    void paintFormControls(Graphics g);
    
    /** Reflow, i.e. let all components remember their position and take constraints in next view */
    void reflow();
    
    /** Repaint */
    void repaint();
    
    /**
     * Repaint the component handle at designated coordinates relative to the
     *  current scroll position
     *  @param x
     *  @param y
     *  @param width
     *  @param height
     */
    void repaint(int x, int y, int width, int height);
    
    /**
     * Clear the <code>screen</code>
     */
    void clear();
    
    /**
     * Return the rendering context
     */
    Graphics getGraphics();
    
    /**
     * Set the cursor
     */
    void setCursor (Cursor cursor);
    
    /**
     * Get the scroller
     */
    Scroller getScroller();
    
    /**
     * Add an input listener
     */
    void addInputListener (InputListener listener);
    
    /**
     * Remove an input listener
     */
    void removeInputListener (InputListener listener);
    
    /**
     * Set the input method handling currently prodiveded
     */
    void setInputMethodHandler (InputMethodHandler handler);
    
    /**
     * Finish the composition of a composed character set
     * (there are some JVM issues)
     */
    void endComposition();
    
    /**
     * Add a drag gesture listener
     */
    void addDragGestureListener (int mode, DragGestureListener listener) throws TooManyListenersException;

    /**
     * Remove a drag gesture listener.
     * @param listener the drag gesture listener
     */
    void removeDragGestureListener(DragGestureListener listener);
    
    /**
     * Dispatch an HTML event from the HTML command to the component
     * @param fc the FormControl that is targeted
     * @param type the event type
     */
    void dispatchHTMLEvent(FormControl fc, int type);
    
    /**
     * Dispatch a native key event to the HTML
     * @param event the key event to dispatch
     */
    void dispatchKeyEvent(KeyEvent event);
    
    /**
     * Release this component. Should be called once the resources
     * of this component are no longer needed. (prevents memory leaks)
     *
     * (This class should have been implemented internally by a wrapped Swing, all
     * problems should be handled there (oh, wished for a JScrollPane etc.) . */
    void release();
     
}
