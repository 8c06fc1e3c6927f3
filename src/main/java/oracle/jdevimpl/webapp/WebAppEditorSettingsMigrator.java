/*
 * Migrates the web app visual editor settings out of an older settings directory. It runs the
 * inherited migration first, then copies the two preference objects named by getSettingKeys from
 * the J2EE preferences file found in the source directory. Error messages from both steps are
 * merged into the returned array.
 */
package oracle.jdevimpl.webapp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.ide.migration.ExtensionMigrator;
import oracle.ide.net.URLFactory;

public class WebAppEditorSettingsMigrator extends
                                          ExtensionMigrator
{
  private static final String EXTENSION_ID="oracle.j2ee.webapp.ve";  

    /**
     * migrate reads this list once per call and copies each key's preference object as it is.
     */
    protected List getSettingKeys()
    {
        ArrayList list = new ArrayList();
        list.add("InvisibleElementsEditorOptions");
        list.add("VisualEditorOptions");
        return list;
    }

    protected String getExtensionID()
    {
        return EXTENSION_ID;
    }
 
    @Override
    public String[] migrate(  File sourceDir,
                         File destDir)
  {
    String[] ret=super.migrate(sourceDir,destDir);


      File prefSrc=WebAppSettingsMigrator.findJ2EEPreferencesFile(URLFactory.newFileURL(sourceDir));
      // A missing or unreadable preferences file is not treated as an error, and the inherited
      // result is returned unchanged.
      if(!prefSrc.isFile()||!prefSrc.canRead()){
        return ret;
      }

      File srcFile=prefSrc;
      File destFile=null;
      List settingKeys=getSettingKeys();
      String extensionID=getExtensionID();
      String[] errors=copyPreferenceObjectsAsIs(srcFile,destFile,settingKeys,extensionID);
      if((errors != null)&&(errors.length>0)){
        // If the inherited step reported nothing, the copy errors are returned directly. Otherwise
        // both are joined with the inherited messages first, so 1 and 2 messages give an array of
        // 3.
        if((ret == null)||(ret.length==0)){
        ret=errors;
        }else{
            ArrayList<String> errorsList =new ArrayList<String>();
            errorsList.addAll(Arrays.asList(ret));
            errorsList.addAll(Arrays.asList(errors));
            ret = errorsList.toArray(new String[errorsList.size()]);
        }
    
      }
    return ret;
  }

}
