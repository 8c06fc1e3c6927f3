/*
 * Combo box listing the reference devices known for the editor's device class, headed by a "no
 * device" entry and ending with a customize action when the class supplies one. The constructor
 * calls initializeList, which reads the device class from the model, fills the items and selects
 * the editor's current reference device. Picking a device name sends it to the editor through
 * setReferenceDevice, while picking the action runs it and restores the earlier item. One property
 * listener, shared by the editor and the device registry, keeps the list and selection in step,
 * and release must be called to detach it from both.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.controller.IdeAction;
import oracle.jdeveloper.webapp.designer.DeviceRegistry;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.WebAppXmlModel;
import oracle.jdevimpl.webapp.editor.WebAppEditor;

/** Component for choosing the reference device. */
public class ReferenceDeviceChooser extends JComboBox
{
  public ReferenceDeviceChooser(WebAppEditor editor)
  {
    putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);

    // use prototype display value in order to prevent combo from resizing
    setPrototypeDisplayValue(DEVICE_NOT_SPECIFIED);

    setToolTipText(VisualArb.getString(189));

    m_Editor = editor;
    initializeList();

    // After initializeList the first item is always the no-device entry (the class's own label or
    // DEVICE_NOT_SPECIFIED), so the combo is sized to that label.
    setPrototypeDisplayValue(getItemAt(0));

    // Min, max and preferred size are all the same: the preferred width but at least 30, with the
    // height fixed at 20, so a layout can't stretch or shrink the combo.
    final Dimension dimMin = new Dimension(30, 20);
    final Dimension dimMax = new Dimension(Math.max(dimMin.width, getPreferredSize().width), dimMin.height);
    setMinimumSize(dimMax);
    setMaximumSize(dimMax);
    setPreferredSize(dimMax);
    
    final ListCellRenderer defaultRenderer = getRenderer();
    // Customize actions are shown by their NAME value; every other item is passed to the default
    // renderer unchanged.
    setRenderer(new ListCellRenderer(){
      public Component getListCellRendererComponent(final JList    list,
                                                          Object   value, 
                                                    final int      index,
                                                    final boolean  isSelected,
                                                    final boolean  cellHasFocus)
      {
        if(value instanceof IdeAction){
          value = ((IdeAction)value).getValue(IdeAction.NAME); 
        }
        
        return defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      }
    });
    
    // The same listener goes on both the editor and the registry; release removes it from both.
    m_Editor.addPropertyChangeListener(m_UserAgentChangeListener);
    
    DeviceRegistry.getRegistry().addPropertyChangeListener(m_UserAgentChangeListener);
    
  } // end constructor

  public void release()
  {
    m_Editor.removePropertyChangeListener(m_UserAgentChangeListener);
    DeviceRegistry.getRegistry().removePropertyChangeListener(m_UserAgentChangeListener);
  } // end release
  
  /**
   * Reports m_Visible rather than the component state; updateList sets it true only when the class
   * has reference devices, and the toolbar provider checks it before adding the combo.
   */
  public boolean isVisible()
  {
    return m_Visible;
  }


  /**
   * State is reset first, so a missing context, an unknown class or an unavailable class leaves a
   * single disabled placeholder item.
   */
  private void initializeList()
  {
    m_DeviceClassID = null;    
    m_Visible = false;
    m_ReferenceDeviceNames = Collections.emptyList();
        
    final JDevXmlContext context = m_Editor.getXmlContext();
    
    String deviceClass = null;

    if (context != null && context.getModel() instanceof WebAppXmlModel){
      final WebAppXmlModel model = (WebAppXmlModel) context.getModel();
      // The read lock is held only while the device class is read and is released in finally even
      // if that read throws.
      model.acquireReadLock();
      try
      {
        deviceClass = model.getDeviceClass();
      }
      finally
      {
        model.releaseReadLock();
      }
    }

    m_DeviceClassID = DeviceRegistry.getRegistry().findDeviceClassID(deviceClass);

    if(m_DeviceClassID!=null && context!=null){
      final Object callback = DeviceRegistry.getRegistry().getDeviceClassProperties(m_DeviceClassID)
                                                          .get(DeviceRegistry.KEY_DEVICE_CLASS_CALLBACK);

      // A class whose registered Callback reports the context unavailable is dropped, so nothing
      // is listed; a missing or non-Callback entry keeps the class.
      if(   callback instanceof DeviceRegistry.Callback
         && !((DeviceRegistry.Callback)callback).isAvailable(JDevXmlContext.createContext(context))
         )
      {
        // The context is not available !
        m_DeviceClassID = null;
      }
    }
    
    if(m_DeviceClassID!=null){
      // Copied into a LinkedList because referenceDeviceAdded and referenceDeviceRemoved edit this
      // list in place.
      m_ReferenceDeviceNames = new LinkedList<String>(DeviceRegistry.getRegistry().getKnownReferenceDevices(m_DeviceClassID));
    }

    updateList();
    updateSelection();    
  } // end initializeList

  private void updateList()
  {
    // The item listener is removed while the items are rebuilt, so the selection changes caused by
    // removeAllItems and addItem never reach selected() and the editor. Example: names A and B
    // plus a customize action give the items no-device label, A, B, action.
    final Object prevSelected = getSelectedItem();
    
    removeItemListener(m_ItemListener);
    // Remove all items
    removeAllItems();

    // Add items: 1) no device reference # 2) Other device reference '#' # 3) customize list
    if (m_ReferenceDeviceNames.isEmpty())
    {
      addItem(DEVICE_NOT_SPECIFIED);
      setEnabled(false);
      m_Visible = false;
    }
    else
    {
      final Map deviceProps = DeviceRegistry.getRegistry().getDeviceClassProperties(m_DeviceClassID);
      String noDeviceLabel  = DEVICE_NOT_SPECIFIED;
      if(deviceProps!=null){
        // Falls back to DEVICE_NOT_SPECIFIED when the class gives no label of its own.
        noDeviceLabel = (String)deviceProps.get(DeviceRegistry.KEY_NO_DEVICE_LABEL);
      }
      if(noDeviceLabel==null){
        noDeviceLabel = DEVICE_NOT_SPECIFIED;
      }
      
      addItem(noDeviceLabel);
      for (final String string : m_ReferenceDeviceNames) {
        addItem(string);
      }
      
      if(deviceProps!=null){
        final IdeAction customizeListAction = (IdeAction)deviceProps.get(DeviceRegistry.KEY_CUSTOMIZE_DEVICE_LIST_ACTION);
        if(customizeListAction!=null){
          addItem(customizeListAction);
        }
      }

      setEnabled(true);
      m_Visible = true;
    }
    
    addItemListener(m_ItemListener);
    // The listener is back before this call, so restoring the earlier item can reach selected().
    setSelectedItem(prevSelected);
  } // end updateList

  
  /**
   * Remembers the last real item so that choosing the customize action can return to it.
   */
  private void deselected(Object item)
  {
    if (!(item instanceof IdeAction))
    {
      // Keep "track" of the last selected item
      m_PrevSelected = item;
    }
  }
  
  /**
   * The action runs through invokeLater, after this item event has finished, while the combo goes
   * straight back to m_PrevSelected, so the reference device is unchanged until the customize step
   * is done. Any other item is mapped by findDeviceName, which gives null for the no-device entry.
   */
  private void selected(Object item)
  {
    if (item instanceof IdeAction)
    {
      // Do not change the value until the users has completed customize
      final IdeAction action = (IdeAction)item;
      SwingUtilities.invokeLater(new Runnable(){
        public void run()
        {
          action.actionPerformed(new ActionEvent(this,
                                                 action.getCommandId(),
                                                 action.getCommand()));
        }
      });
      setSelectedItem(m_PrevSelected);
    }
    else
    {
        String deviceName = findDeviceName(item);
        m_Editor.setReferenceDevice(deviceName);
    } // end else not the customize list item
  }
  
  private void updateSelection()
  {
    if (!isEnabled())
    {
      return;
    }

    // Expects the editor attribute to be a non-null Map; a null or unknown device name selects the
    // first item.
    final Map refDeviceProps = (Map)m_Editor.getEditorAttribute("reference_device_properties");
    String referenceDeviceName = (String) refDeviceProps.get(DeviceRegistry.KEY_DEVICE_NAME);
    
    // Look for the matching device in defined devices
    setSelectedItem(findItem(referenceDeviceName));
  }


  private void referenceDeviceAdded(String newDev)
  {
    // Null names and names already listed are ignored, so the list is rebuilt only when it really
    // changes.
    if (newDev != null && !m_ReferenceDeviceNames.contains(newDev))
    {
      m_ReferenceDeviceNames.add(newDev);
      updateList();
    } 
  }

  private void referenceDeviceRemoved(String oldDev)
  {
    if (oldDev != null && m_ReferenceDeviceNames.contains(oldDev))
    {
      m_ReferenceDeviceNames.remove(oldDev);
      updateList();
    } 
  }


  private String findDeviceName(Object item)
  {
    String deviceName = null;
    
    // Returns null for null, for DEVICE_NOT_SPECIFIED and for any item that is not one of the
    // listed names.
    if (   item != null
        && !DEVICE_NOT_SPECIFIED.equals(item))
    {
      // Look for device name
      for (final Iterator referenceDevicesNames = m_ReferenceDeviceNames.iterator(); referenceDevicesNames.hasNext();)
      {
        final String name = (String) referenceDevicesNames.next();
        if (item.equals(name))
        {
          deviceName = name;
          break;
        }
      }
    }

    return deviceName;
  }

  private Object findItem(String referenceDeviceName)
  {
    if (referenceDeviceName != null && m_ReferenceDeviceNames.contains(referenceDeviceName))
    {
      return referenceDeviceName;
    }

    // Example: a name "X" that is not among the listed names gives back item 0, the no-device
    // entry.
    return getItemAt(0);  // No reference device is at the top of the menu
  }

  
  
  // ATTRIBUTES
  private final PropertyChangeListener m_UserAgentChangeListener = new PropertyChangeListener(){
    public void propertyChange(final PropertyChangeEvent evt)
    {
      // When the user agent changes, the selection is synced first and then the editor rebuilds
      // its view document.
      if(evt.getSource() == m_Editor && "user_agent".equals(evt.getPropertyName()))
      {
        updateSelection();
        m_Editor.rebuildViewDocument(true);
      }
      else if(evt.getSource()==DeviceRegistry.getRegistry() && "referenceDevice".equals(evt.getPropertyName())){
        final Map oldDev = (Map)evt.getOldValue();
        final Map newDev = (Map)evt.getNewValue();
        
        // A null old value means the device was added and a null new value means it was removed.
        // Device classes are compared with ==, so only events that carry this very class ID object
        // are applied.
        if(oldDev==null && newDev.get("deviceClass")==m_DeviceClassID){
          // Reference device added
          referenceDeviceAdded((String)newDev.get(DeviceRegistry.KEY_DEVICE_NAME));
        }
        else if(newDev==null && oldDev.get("deviceClass")==m_DeviceClassID){
          // Reference device removed
          referenceDeviceRemoved((String)oldDev.get(DeviceRegistry.KEY_DEVICE_NAME));
        }
      }
    } // end propertyChange
  }; // end local listeners


  /**
   * Sends SELECTED events to selected() and DESELECTED events to deselected(); updateList detaches
   * it while it rebuilds the items.
   */
  private final ItemListener m_ItemListener = new ItemListener(){

    public void itemStateChanged(final ItemEvent e)
    {
      if(e.getStateChange()==ItemEvent.SELECTED){
        selected(e.getItem());
      }
      else if(e.getStateChange()==ItemEvent.DESELECTED){
        deselected(e.getItem());
      }
    }
  };

  /**
   * Null when there is no device class or when its callback says it is unavailable.
   */
  private Object m_DeviceClassID;
  private final WebAppEditor m_Editor; // Editor that this chooser is working for
  private boolean            m_Visible;

  private Object m_PrevSelected;

  private Collection<String> m_ReferenceDeviceNames = Collections.emptyList();

  private static final String DEVICE_NOT_SPECIFIED = VisualArb.getString(190);
  
} // end ReferenceDeviceChooser
