package oracle.jdevimpl.webapp.view;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import oracle.jdevimpl.webapp.controller.HTMLEvent;

/**
 * Interface to receive keyboard, mouse,
 * focus & event callbacks.
 */
public interface InputListener
{
  /**
   * To receive the keyPress callback
   * from the view.
   * @param event the keyEvent.
   */
   void keyPress(KeyEvent event);

  /**
   * To receive the mouse-click event
   * from the view.
   * @param event the mouse-click event.
   */
   void mouseClick(MouseEvent event);

  /**
   * To receive the mouse-motion event
   * from the view.
   * @param event the mouse-motion event.
   */
   void mouseMotion(MouseEvent event);

  /**
   * To receive the focus gain event
   * from the view.
   */
   void focusGain();

  /**
   * To receive the focus loss event
   * from the view.
   */
   void focusLose();

  /**
   * To receive any other event from the control.
   * This method makes only those
   * callbacks that are of HTML style.  Keyboard,
   * mouse & focus events are handled in other methods.
   * @param event the event that occured to the control.
   * @param control the form-control from where the event
   * originated.
   */
   void htmlEvent(HTMLEvent event, FormControl control);
}
