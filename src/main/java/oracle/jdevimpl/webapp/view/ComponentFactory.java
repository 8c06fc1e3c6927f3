package oracle.jdevimpl.webapp.view;

import java.awt.Component;

import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
 * The factory that creates native Java "widgets" for the HTML form controls.
 * The Java widgets are contained inside a component, hidden in an undeniable stupid Swing fashion
 * from the rest. This factory produces for every HTML form control a FormControl object,
 * which can be instructed from outside to take some action inside these boxes, like enabling,
 * editing modes, for which it needs to know its dimensions on the screen.
 *
 *
 */

public interface ComponentFactory<ComponentType extends Component> {
    
    /** Tell the component to automatically add scroll bars if necessary */
    static final ComponentFactory.Scroll SCROLL_AUTO = ComponentFactory.Scroll.AUTO;
    
    /** Tell the component to scroll */
    static final ComponentFactory.Scroll SCROLL_YES = ComponentFactory.Scroll.YES;
    
    /** Tell the component not to scroll */
    static final ComponentFactory.Scroll SCROLL_NO = ComponentFactory.Scroll.NO;
    
    /**
     * Initialization.
     * @param manager the display manager
     */
    void init (DisplayManager manager);
    
    /**
     * Return the media for windows rendered by this factory.
     * This is the media for which the components have been designed,
     * and for which they should be displayed.
     */
    String getMedia();
    
    /**
     * Check if this DomNode is a form control for this factory.
     */
    boolean isFormControl(ONode node);
    
    /**
     * Create a FormControl for the given DomNode.
     * @param ofNode the DOM node to create a component for
     */
    FormControl<? extends ComponentType> createFormControl(ONode ofNode);
    
    /**
     * Create a pane.
     * @param hScroll a constant for horizontal scrollbars
     * @param vScroll a constant for vertical scrollbars
     * @return a component handle
     */
    ComponentHandle<? extends ComponentType> createPane(Scroll hScroll, Scroll vScroll);
    
    
    /**
     * Constants defining how scrolling is to take place on a pane
     */
    public enum Scroll {
        /** automatic */
        AUTO,
        /** yes */
        YES,
        /** no */
        NO
    }
}
