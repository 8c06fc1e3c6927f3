/*
 * A color picker toolbar button that turns the user's color picks into calls on its Action. A
 * property listener fires the action when selectedColor changes to a non-null color while the
 * default entry is not selected, and whenever defaultSelected changes. The localChange flag
 * suppresses this for changes the class makes itself, in mousePressed and in the deferred default
 * reset. Its size is pinned to its preferred size, and dispose empties its palettes.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import oracle.bali.ewt.model.ArrayTwoDModel;
import oracle.ide.controls.CustomColorChoice;
import oracle.ide.controls.ToolbarItem;

/**
 * 
 * <b>Purpose</b>: Override so we can pass through the ToolbarItem interface.
 */

public class CustomColorChoiceToolButton extends  CustomColorChoice
      implements MouseListener, ToolbarItem 
{
  /**
   * True only while the class itself changes the selection, so the listener skips firing the
   * action.
   */
  private boolean localChange = false;

  
  public CustomColorChoiceToolButton(Action action) 
  {
    // Shows only the icon, because setAction clears the text and mnemonic after installing the
    // action.
    setAction(action);
    setHorizontalAlignment(CENTER);
  
    setFocusable(true);
    setFocusPainted(true);
    setDefaultAllowed(true);
    addPropertyChangeListener(new PropertyChangeListener(){
        public void propertyChange(PropertyChangeEvent e) {
          String prop = e.getPropertyName();
          if(! localChange) {
            Action action = getAction();
            ActionEvent ae = null;
            Color c = getSelectedColor();
            if(prop == "selectedColor") {
              if(!isDefaultSelected() && c != null) {
                ae = new 
                  ActionEvent(CustomColorChoiceToolButton.this, ActionEvent.ACTION_PERFORMED, 
                       (String)action.getValue(Action.NAME));
              }
            } else if(prop == "defaultSelected") {
              // Any change of defaultSelected fires the action, whether it turned on or off.
              ae = new 
                ActionEvent(CustomColorChoiceToolButton.this, ActionEvent.ACTION_PERFORMED, 
                     (String)action.getValue(Action.NAME));
            }     
          
            if(ae != null) {
              action.actionPerformed(ae);
            }
          }
       }
    
      });
  }

  /** Clears the default selection later on the event thread without firing the action. */
  public void unSelectDefault() {
      try {
        SwingUtilities.invokeLater(new UnpressDefault());
      }  catch (Exception ee) {}
  }

  private class UnpressDefault implements Runnable {
    public void run() {
      localChange = true;
      setDefaultSelected(false);
      localChange = false;
    }
  }

  /**
   * Installs only the first action; later calls leave the current one in place.
   */
  public final void setAction(Action action) {
    if (getAction() == null) {
      super.setAction(action);
      setText(null);
      setMnemonic('\0');
    }
  }

  public Dimension getMinimumSize() {
    return getPreferredSize();
  }

  public Dimension getMaximumSize() {
    return getPreferredSize();
  }

  public void dispose() {
    // Replaces the palette pane's palette, the custom palette and the standard palette with one
    // empty 0 by 0 model.
    ArrayTwoDModel emptyArrayTwoDModel = new ArrayTwoDModel(0, 0);
    getColorPalettePane().setColorPalette(emptyArrayTwoDModel);
    setCustomColorPalette(emptyArrayTwoDModel);
    setColorPalette(emptyArrayTwoDModel);
  }
  
  /**
   * Clears the shown color on press with localChange set, so clearing it does not fire the action.
   */
  public void mousePressed(MouseEvent e) {
    localChange=true;
    setSelectedColor(null);
    localChange=false;
  } 
  public void mouseReleased(MouseEvent e) {}
  public void mouseClicked(MouseEvent e) {}
  public void mouseEntered(MouseEvent e) {}
  public void mouseExited(MouseEvent e) {}
}
