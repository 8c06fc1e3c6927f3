/*
 * Adds to the shared dynamic-menu manager a provider that, on each request, builds the form
 * submenu against the IDE menubar and returns it as a single-item collection.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JMenu;

import oracle.ide.Context;
import oracle.ide.Ide;
import oracle.jdevimpl.webapp.common.DynamicMenuListenerManager;
import oracle.jdevimpl.webapp.editor.WebAppEditor;

public class FormDynamicMenuProvider implements DynamicMenuListenerManager.DynamicMenuItemsProvider {

   public static void initializeDynamicMenuProvider () {
	  DynamicMenuListenerManager.getInstance().addProvider(new FormDynamicMenuProvider());
   }
     
  public FormDynamicMenuProvider() {
	 
  }
  
  @Override
  public Collection gatherDynamicActions(WebAppEditor editor, Context context){
	  // The submenu is rebuilt on every call; editor and context are not used.
	  JMenu formSubMenu = FormIdeController.buildMenu(Ide.getMenubar(),false);
	  ArrayList form = new ArrayList(1);
	  form.add(formSubMenu);
	  return form;
  }
}
