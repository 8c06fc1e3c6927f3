/*
 * Shows a device-class icon in the editor toolbar when the edited model is a WebAppXmlModel whose
 * device class has an icon in the DeviceRegistry. initExtension reads the device class under the
 * model's read lock, then resolves the icon and tooltip from the registry's properties into a
 * label. It registers the toolbar item provider in every case, and releaseExtension removes that
 * same provider. The provider contributes its action and label only when a label was built, so a
 * model without a device icon gets no toolbar entry.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;

import oracle.bali.share.nls.StringUtils;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.util.ArrayResourceBundle;
import oracle.jdeveloper.webapp.designer.DeviceRegistry;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.WebAppXmlModel;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.ToolbarItemProvider;

import org.w3c.dom.Document;

/**
 * This class implements a EditorExtension that shows the
 * icon of the model's device class in the editor toolbar.
 *
 * @see EditorExtension
 */
public class DeviceIconEditorExtension implements EditorExtension
{
  public DeviceIconEditorExtension()
  {
  }
  

  public void initExtension(Editor aEditor)
  {
    XmlModel model = aEditor.getXmlViewContext().getXmlContext().getModel();
    if (model instanceof WebAppXmlModel) {
      WebAppXmlModel webAppModel = (WebAppXmlModel) model;
      String deviceClassName = null;
      // The device class is read under the read lock, and the finally block releases the lock even
      // if getDeviceClass throws.
      webAppModel.acquireReadLock();
      try {
        deviceClassName = webAppModel.getDeviceClass();
      }
      finally {
        webAppModel.releaseReadLock();
      }
     
      if (deviceClassName != null) {
        // The class name is resolved to an id and then to a property map; a null map leaves no
        // label.
        Object deviceClassID = DeviceRegistry.getRegistry().findDeviceClassID(deviceClassName);
        Map deviceProps = DeviceRegistry.getRegistry().getDeviceClassProperties(deviceClassID);
        if (deviceProps != null) {
          Icon deviceIcon = null;
          Object bundle = deviceProps.get(DeviceRegistry.KEY_DEVICE_CLASS_RESOURCE_BUNDLE);
          Object iconKey = deviceProps.get(DeviceRegistry.KEY_DEVICE_CLASS_ICON_KEY);
          Object iconProperty = deviceProps.get(DeviceRegistry.KEY_DEVICE_CLASS_ICON);
          // An Icon stored directly in the properties takes precedence; only without one is the
          // icon loaded from the resource bundle using its Integer key.
          if (iconProperty instanceof Icon)
            deviceIcon = (Icon) iconProperty;
          else if (bundle instanceof ArrayResourceBundle && iconKey instanceof Integer) {
            // An exception while loading the icon is discarded, which leaves deviceIcon null and
            // so builds no label.
            try {
              deviceIcon = ((ArrayResourceBundle)bundle).getIconImpl((Integer)iconKey);
            }
            catch (Exception e) { }
          }
          if (deviceIcon != null) {
            m_DeviceIconLabel = new JLabel(deviceIcon);
            // The short description is preferred as the tooltip and the class name is the
            // fallback; a value that is not a String sets no tooltip.
            Object deviceTooltip = deviceProps.get(DeviceRegistry.KEY_DEVICE_CLASS_SHORT_DESCRIPTION);
            if (deviceTooltip == null)
              deviceTooltip = deviceProps.get(DeviceRegistry.KEY_DEVICE_CLASS_NAME);
            if (deviceTooltip instanceof String)
              m_DeviceIconLabel.setToolTipText((String)deviceTooltip);
            // An empty 3-pixel border on every side pads the icon within the toolbar.
            m_DeviceIconLabel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
          }
        }
      }
    }
    // The provider is added even when no label exists; in that case it offers no actions.
    aEditor.getToolbarItemsProvider().addToolbarItemProvider(m_DeviceIconItemProvider);
  }
  
  
  public void releaseExtension(Editor aEditor)
  {
    // Removes the same final provider instance that initExtension added.
    aEditor.getToolbarItemsProvider().removeToolbarItemProvider(m_DeviceIconItemProvider);
  }
  
  
  private final ToolbarItemProvider m_DeviceIconItemProvider = new DeviceIconItemProvider();
  private final int m_DeviceIconCmd = Ide.findOrCreateCmdID("DeviceIcon");
  /**
   * The action's label and its mnemonic both come from the same VisualArb string.
   */
  private final IdeAction m_RefDeviceChoiceAction =
    IdeAction.get(m_DeviceIconCmd, VisualArb.getString(183),
                  Integer.valueOf(StringUtils.getMnemonicKeyCode(VisualArb.getString(183))));
  /**
   * Remains null unless initExtension found a device icon; the provider checks it to decide
   * whether to contribute anything.
   */
  private JLabel m_DeviceIconLabel;
  
  private class DeviceIconItemProvider extends ToolbarItemProvider
  {    
    
    public void updateAction(oracle.jdevimpl.webapp.editor.Editor aEditor,
                             XmlView aView,
                             IdeAction aAction,
                             DomRange ranges[],
                             boolean readOnlySelection)
    {
    }
    
    
    public IdeAction[] getIdeActions()
    {
      // The action is offered only when there is a label to show.
      if (m_DeviceIconLabel != null)
        return new IdeAction[] { m_RefDeviceChoiceAction };
      return new IdeAction[0];
    }
    
    
    public void addActions(IdeAction[] anActions, Toolbar aToolbar)
    {
      // The label itself is placed on the toolbar; the actions passed in are not used.
      if (m_DeviceIconLabel != null)
        aToolbar.add(m_DeviceIconLabel);
    }
    
    
    public boolean canHandleAction(IdeAction aIdeAction)
    {
      // Only the device-icon command id is recognised, and handleAction does nothing, so the icon
      // is for display only.
      return (aIdeAction.getCommandId() == m_DeviceIconCmd);
    }
    
    
    public void handleAction(Context aContext, oracle.jdevimpl.webapp.editor.Editor aEditor, Document aDocument, IdeAction aAction, IdeAction aTriggeringAction, DomRange ranges[])
    {
    }
    
  }
  

}
