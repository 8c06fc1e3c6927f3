/*
 * Sets up the HTML template editor. For each template source node class it registers the Web
 * Editing preferred layout listener and two editor extensions, then registers
 * TemplateIdeController for editor context menus and starts its dynamic menu provider. The node
 * classes come from TemplateAddin through the getSourceNodeClasses override. Everything is skipped
 * when there is no EditorManager. The parent's initialize is not called, so these registrations
 * take its place.
 */
package oracle.jdevimpl.webapp.template.addin;

import javax.ide.util.MetaClass;

import oracle.ide.editor.EditorManager;
import oracle.ide.model.Node;
import oracle.jdevimpl.webapp.common.ContextMenuListenerManager;
import oracle.jdevimpl.webapp.common.addins.CommonAddin;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.extensions.EditorExtensionsRegistry;
import oracle.jdevimpl.webapp.editor.html.HtmlEditorAddin;
import oracle.jdevimpl.webapp.template.TemplateIdeController;

public class HtmlTemplateEditorAddin extends HtmlEditorAddin {

  public HtmlTemplateEditorAddin() {
    super();
  }

  @Override
  public void initialize() {
    Class [] nodeClasses = getSourceNodeClasses();

    EditorManager editorManager = EditorManager.getEditorManager();
    if (editorManager != null) {
      for (int i=0; i < nodeClasses.length; i++) {
        Class nodeClass = nodeClasses[i];

        editorManager.registerPreferredLayoutListener(nodeClass, getEditorClass(),
                                                      "Web Editing", 
                                                      CommonAddin.getWebEditingLayoutListener());
      }

      // Template Editor Extensions
      for (final Class<? extends Node> nodeType : getSourceNodeClasses()) {
        // Each extension is named by class name and resolved through the class loader of the node
        // class it is registered for.
        EditorExtensionsRegistry.registerExtensionByNodeClass(new MetaClass<EditorExtension>( 
          nodeType.getClassLoader(), "oracle.jdevimpl.webapp.template.TemplateEditorExtension"), nodeType, false);
        EditorExtensionsRegistry.registerExtensionByNodeClass(new MetaClass<EditorExtension>(
          nodeType.getClassLoader(), "oracle.jdevimpl.webapp.editor.html.TemplateNavigationPolicy"), nodeType, false);
      }
      // Register the template controller to be notified when the editor context menu is requested
      ContextMenuListenerManager.getContextMenuListenerManager().addContextMenuListener(TemplateIdeController.getInstance());
      TemplateIdeController.getInstance().initializeDynamicMenuProvider();
    }
  }

  public void shutdown() {
  }

  /**
   * Both loops in initialize use this override, so all registrations target the HTML template node
   * types.
   */
  @Override
  protected Class [] getSourceNodeClasses() {
    return TemplateAddin.getHtmlTemplateSourceNodeClasses();
  }

}
