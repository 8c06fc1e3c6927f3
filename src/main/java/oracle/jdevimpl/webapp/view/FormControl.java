package oracle.jdevimpl.webapp.view;

import java.awt.Component;
import java.awt.Insets;

import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxConstants;

/**
 * An abstraction of everything to handle a HTML form control.
 *
 *
 */

public interface FormControl<ComponentType extends Component> {
    
    /**
     * @return the component associated with this form control.
     * The component must be non-null, however on some platform,
     * there may be components that do not need to exist.
     * Check getPreferredBoxType() and take default boxes when needed!
     */
    ComponentType getComponent();
    
    /**
     * @return true if this component is able to handle focus. False, if not, (in
     * this case, just forward it to the parent component).
     */
    boolean isActiveComponent();
    
    /**
     * Receive the newly negotiated dimension for this component.
     * @param width is the new width of the component
     * @param height is the new height of the component
     */
    void setDimension (int width, int height);
    
    /**
     * @return the preferred width of this component
     */
    int getWidth();
    
    /**
     * @return the preferred height of this component
     */
    int getHeight();
    
    /**
     * Get the insets of this components to do N2O conversion, the Insets object
     * must be owned by the caller and not changed.
     */
    Insets getInsets();
    
    /**
     * @return the preferred box type for this component
     */
    BoxConstants.Type getPreferredBoxType();
    
    /**
     * Set the box for this component. Will probably define manually the dimensions
     * for this component.
     * @param box the box for this component
     */
    void setBox(Box box);
    
    /**
     * Get the box for this component
     */
    Box getBox();
    
    /* Dispose this component, it will not be used any longer, always call
     * and nullify all references to this object. Old reference remain inside this
     * objects (e.g. Echo) and are not freed, thank you for your Swing APIs.
     */
    void dispose();
    
    /**
     * Set the visible state for this component
     */
    void visible(boolean visible);
    
    /**
     * Called when an attribute was updated or added
     */
    void updateAttribute (String name);
    
    /**
     * Called when a child was added or removed or replaced
     */
    void updateChildren();
    
    /**
     * Called when style has changed
     */
    void applyStyle();
}
