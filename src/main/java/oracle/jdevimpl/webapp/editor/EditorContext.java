package oracle.jdevimpl.webapp.editor;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;

public class EditorContext {

    public static final String BOLD_PROPERTY_NAME = "Bold";
    public static final String ITALIC_PROPERTY_NAME = "Italic";
    public static final String UNDERLINE_PROPERTY_NAME = "Underline";
    public static final String FONTFACE_PROPERTY_NAME = "FontFace";
    public static final String FONTSIZE_PROPERTY_NAME = "FontSize";
    public static final String FGCOLOR_PROPERTY_NAME = "FgColor";
    public static final String BGCOLOR_PROPERTY_NAME = "BgColor";
    public static final String ALIGN_PROPERTY_NAME = "Align";
    public static final String LINK_PROPERTY_NAME = "LinkHref";
    public static final String REFERENCE_DEVICE_CLASS = "Ref.Device.Class";
    public static final String REQUEST_ATTRIBUTES = "request_attributes";
   
    public static final String EDITOR_DISABLED_CAUSE_MSG = "editor_disabled_cause";
    
    /**
     * Creates a new instance of EditorContext
     */
    public EditorContext() {
    }

    /** adds a listener for all state changes */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _mPropertyChangeSupport.addPropertyChangeListener(listener);
    }
     
    /** removes a listener for all state changes */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _mPropertyChangeSupport.removePropertyChangeListener(listener);
    }

    /** adds a listener for state changes to a named propery */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _mPropertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /** removes a listener for state changes to a named propery */
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _mPropertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }
    
    /** Sets a property to a boolean value */
    public void setState(String propertyName, boolean selected) {
        
        // A missing entry reads as false, so the first call to set false fires no event.
        boolean oldValue = getBooleanState(propertyName);
        _mPropertyMap.put(propertyName, (selected ? Boolean.TRUE: Boolean.FALSE));
        firePropertyChange(propertyName, oldValue, selected);
    }
 
    /** Gets the value of a boolean property */
    public boolean getBooleanState(String propertyName) {
       Object value = _mPropertyMap.get(propertyName); 
       return Boolean.TRUE.equals(value);
    }

    /** Sets a property to a String value */
    public void setState(String propertyName, String propValue) {
        // A stored non-String value makes this cast throw ClassCastException.
        String oldValue = (String)getStringState(propertyName);
        _mPropertyMap.put(propertyName, propValue);
        // it's possible for both old and new values to be null
        if (oldValue == null && propValue == null)
            return;
        // PropertyChangeSupport fires no event when the old and new values are equal and non-null.
        firePropertyChange(propertyName, oldValue, propValue);
    }
 
    /** Gets the value of a String property */
    public String getStringState(String propertyName) {
       Object value  = _mPropertyMap.get(propertyName); 
       return (String) value;
    }
    
    /** Sets a property to an Object value */
    public void setState(String propertyName, Object propValue) {
        Object oldValue = getState(propertyName);
        
        _mPropertyMap.put(propertyName, propValue);
        
        // it's possible for both old and new values to be null
        if (oldValue == null && propValue == null) {
            return;
        }
        firePropertyChange(propertyName, oldValue, propValue);
   }
    
    /** Gets the value of an Object property */
    public Object getState(String propertyName) {
       return _mPropertyMap.get(propertyName); 
    }
 
    
    public void setState(String propertyName, java.awt.Color color) {
        setState(propertyName, color, true);
    }
    
    /**
     * When fireEvent is false the value is stored silently and listeners are not notified.
     */
    public void setState(String propertyName, java.awt.Color colorValue, boolean fireEvent) {
        Color oldValue = getColorState(propertyName);
        _mPropertyMap.put(propertyName, colorValue);
    
        // it's possible for both old and new values to be null
        if (oldValue == null && colorValue == null)
            return;
        
        if (fireEvent) {
            firePropertyChange(propertyName, oldValue, colorValue);
        }
   
    }
    
    public java.awt.Color getColorState(String propertyName) {
       Object value = _mPropertyMap.get(propertyName); 
       return (java.awt.Color) value;
    }
    
    protected void firePropertyChange(String propertyName, boolean oldValue, boolean newValue) {
        _mPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    } 
    
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        _mPropertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    } 
    
    
    /**
     * A single untyped map holds every kind of state, so the typed getters must match how the
     * value was stored.
     */
    private HashMap _mPropertyMap = new HashMap();
    private PropertyChangeSupport _mPropertyChangeSupport = new PropertyChangeSupport(this);
    
}
