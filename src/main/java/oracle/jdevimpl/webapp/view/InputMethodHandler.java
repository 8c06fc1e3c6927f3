package oracle.jdevimpl.webapp.view;

import java.awt.event.InputMethodListener;
import java.awt.im.InputMethodRequests;

/**
 * Interface to be implemented by all InputMethodHandlers.
 */
public interface InputMethodHandler 
extends InputMethodListener, 
        InputMethodRequests
{
}
