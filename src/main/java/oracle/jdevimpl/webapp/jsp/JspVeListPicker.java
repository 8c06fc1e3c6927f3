/*
 * A list picker that hides a selection whenever the selected string names a filter, servlet or
 * listener the design-time engine has already run or ignored. The constructor stores the list, a
 * type string that chooses which check applies, and maps from entry names to class names.
 * isItemSelected runs canSelect before handing off to the superclass. Each call reads the engine's
 * state afresh through its shared instance.
 */
package oracle.jdevimpl.webapp.jsp;

import java.util.HashMap;

import javax.swing.JList;

import oracle.bali.ewt.shuttle.ListPicker;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;

public class JspVeListPicker
  extends ListPicker
{

  /**
   * The same list goes to super and into _list, so canSelect can read its current selection; the
   * maps are stored as given.
   */
  public JspVeListPicker(JList list, String type, HashMap filters, HashMap servlets, HashMap servletListeners, HashMap tagLibListenersDisable)
  {
    super(list);
    _list = list;
    _type = type;
    _filters = filters;
    _servlets = servlets;
    _servletListeners = servletListeners;
    _tagLibListenersDisable = tagLibListenersDisable;
  }

  public boolean isItemSelected()
  {
    // A blocked entry reads as unselected even when the superclass would report a selection.
    if (! canSelect())
      return false;

    return super.isItemSelected();
  }

  // The selected entry may be picked only if the design-time engine has
  // neither executed nor ignored it, by name or by class name.
  private boolean canSelect()
  {
    String name, className;

    Object object = _list.getSelectedValue();
    // A null or non-String selection skips every check and counts as selectable.
    if (object != null && object instanceof String)
    {
      name = (String) object;
      if ("filters".equals(_type))
      {
        if (DesignTimeEngine.getInstance().filterByNameExecuted(name))
          return false;
        if (DesignTimeEngine.getInstance().filterByNameIgnored(name))
          return false;
        // Class-name checks run only when the map has the name as a key; a filter whose mapped
        // class was executed is blocked even if its name was not.
        if (_filters.containsKey(name))
        {
          className = (String) _filters.get(name);
          if (DesignTimeEngine.getInstance().filterByClassNameExecuted(className))
            return false;
          if (DesignTimeEngine.getInstance().filterByClassNameIgnored(className))
            return false;
        }
      }
      else if ("servlets".equals(_type))
      {
        if (DesignTimeEngine.getInstance().servletByNameExecuted(name))
          return false;
        if (DesignTimeEngine.getInstance().servletByNameIgnored(name))
          return false;
        if (_servlets.containsKey(name))
        {
          className = (String) _servlets.get(name);
          if (DesignTimeEngine.getInstance().servletByClassNameExecuted(className))
            return false;
          if (DesignTimeEngine.getInstance().servletByClassNameIgnored(className))
            return false;
        }
      }
      else if ("servlet_listeners".equals(_type))
      {
        // Listeners get no by-name engine check; any name that is a key in _tagLibListenersDisable
        // is blocked, whatever its value.
        if (_tagLibListenersDisable.containsKey(name))
          return false;
        if (_servletListeners.containsKey(name))
        {
          className = (String) _servletListeners.get(name);
          if (DesignTimeEngine.getInstance().listenerByClassNameExecuted(className))
            return false;
          if (DesignTimeEngine.getInstance().listenerByClassNameIgnored(className))
            return false;
        }
      }
    }

    // Any other _type, including null, reaches here, so the entry is selectable.
    return true;
  }

  private final JList _list;
  private final String _type;
  /**
   * Each map is keyed by entry name, and its values are cast to String as class names.
   */
  private final HashMap  _filters;
  private final HashMap  _servlets;
  private final HashMap  _servletListeners;
  private final HashMap  _tagLibListenersDisable;

}
