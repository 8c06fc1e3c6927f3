package oracle.jdevimpl.webapp.common.addins;

import java.awt.Dimension;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import oracle.jdeveloper.webapp.designer.DeviceRegistry;
import oracle.jdevimpl.webapp.common.DesignerSizes;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.VisualOptions;

/**
 * Registers "Browser" as a device class and keeps its reference devices in step with the preferred
 * designer sizes.
 */
public class PreferenceSupport
{ 
  public void initialize()
  {
    // add Browser as a pseudo device class of its own; this ensures that the reference sizes
    // specified by the user on the preference page will be shown in the Device Context chooser submenu:
    DeviceRegistry deviceRegistry = DeviceRegistry.getRegistry();
    
	Map deviceProps = new HashMap();
	
	deviceProps.put(DeviceRegistry.KEY_DEVICE_CLASS_NAME, null);
	deviceProps.put(DeviceRegistry.KEY_NO_DEVICE_LABEL, VisualArb.getString(177));
	// Orders names of the form "W x H" by width, then by height. For example, "800 x 600" sorts
	// before "1024 x 768" because 800 < 1024. If either name fails to parse, case-insensitive
	// string order is used instead.
	deviceProps.put(DeviceRegistry.KEY_DEVICE_CLASS_DEVICE_COMPARATOR, new Comparator() {
		public int compare(Object device1, Object device2)
		{
			String d1 = (String)device1;
			String d2 = (String)device2;
			
			// first check for equality:
			if (d1.equals(d2))
				return 0;
			
			// check width and height numerically:
			int w1 = decodeWidth(d1);
			int w2;
				
			// Because of short-circuit evaluation, w2 is only parsed when w1 parsed successfully.
			if (w1 == -1 || (w2 = decodeWidth(d2)) == -1)
				// fall back to string sorting:
				return String.CASE_INSENSITIVE_ORDER.compare(d1, d2);
					
			int cmp = w1 - w2;
				
			if (cmp == 0)
			{
				int h1 = decodeHeight(d1);
				int h2;
				
				if (h1 == -1 || (h2 = decodeHeight(d2)) == -1)
					// fall back to string sorting:
					return String.CASE_INSENSITIVE_ORDER.compare(d1, d2);
					
				cmp = h1 - h2;
			}
			
			return cmp;
		}
	});
	
	deviceRegistry.addDeviceClass(browserDeviceClassID, deviceProps);
    
    // initialize the preset browser sizes:    
    VisualOptions options = VisualOptions.getOptions();
    updateBrowserSizes(options);
    
    // Resyncs the registry every time the options change.
    options.addChangeListener(new ChangeListener() {
    	public void stateChanged(ChangeEvent e)
    	{
    	  VisualOptions options = (VisualOptions)e.getSource();
    	  updateBrowserSizes(options);
    	}
    });
  } // initialize
  
  public void shutdown()
  {
  }
 
  //-----------------------------------------------------------
  // update reference sizes in DeviceRegistry:
  //-----------------------------------------------------------
  private void updateBrowserSizes(VisualOptions options)
  {
	  DeviceRegistry deviceRegistry = DeviceRegistry.getRegistry();
	  
    // update Browser reference devices:
    Collection newDevices = new LinkedList();
    
    for (DesignerSizes.Size browserSize : options.getDesignerSizes().getSizes())
    {
		// This "W x H" form must stay parseable by decodeWidth (text before the first space) and
		// decodeHeight (text after the last space).
		String name = browserSize.getWidth() + " x " + browserSize.getHeight();
		newDevices.add(name);
	}
	
    // remove reference sizes no longer listed in the preferences page:
    Collection knownDevices = new LinkedList(
    	deviceRegistry.getKnownReferenceDevices(browserDeviceClassID));
    		
    for (Iterator deviceIter = knownDevices.iterator(); deviceIter.hasNext();)		
    {
    	String device = (String) deviceIter.next();
    	
    	if (!newDevices.contains(device))
    		deviceRegistry.removeReferenceDevice(browserDeviceClassID, device);
	}
	
	// now add new reference sizes listed in the preferences page:
    for (DesignerSizes.Size browserSize : options.getDesignerSizes().getSizes())
    {
		String name = browserSize.getWidth() + " x " + browserSize.getHeight();
		
		// knownDevices still holds the names from before the removals, so only sizes that were not
		// registered before are added.
		if (!knownDevices.contains(name))
		{
			Map refDeviceProps = new HashMap();
			
			refDeviceProps.put(DeviceRegistry.KEY_DEVICE_NAME, name);
			refDeviceProps.put(DeviceRegistry.KEY_DEVICE_SIZE, new Dimension(
          		browserSize.getWidth(), browserSize.getHeight()));
          	
          	deviceRegistry.addReferenceDevice(browserDeviceClassID, refDeviceProps);
        }
	}
  } // updateBrowserSizes
  
  private static final String browserDeviceClassID = "Browser";
  
  /**
   * Returns the number before the first space, e.g. 1024 for "1024 x 768". Returns -1 if there is
   * no space or the text is not an integer.
   */
  private static int decodeWidth(String deviceName)
  {
	  int widthEnd = deviceName.indexOf(' ');
	  
	  if (widthEnd != -1)
	  {
		  try 
		  {
		    return Integer.parseInt(deviceName.substring(0, widthEnd));
		  } 
		  catch (NumberFormatException wrongFormat)
		  {}
		}
		
		// parse failed:
		return -1;
	}
	
  /**
   * Returns the number after the last space, e.g. 768 for "1024 x 768". Returns -1 if there is no
   * space or the text is not an integer.
   */
  private static int decodeHeight(String deviceName)
  {
	  int heightStart = deviceName.lastIndexOf(' ');
	  
	  if (heightStart != -1)
	  {
		  try 
		  {
		    return Integer.parseInt(deviceName.substring(heightStart + 1));
		  } 
		  catch (NumberFormatException wrongFormat)
		  {}
		}
		
		// parse failed:
		return -1;
	}
}
