/*
 * Registers the shared Web Editing preferred layout listener for the JSP editor class on every
 * node class from the inherited getSourceNodeClasses. It does nothing when there is no
 * EditorManager, and it replaces the parent's initialize without calling it.
 */
package oracle.jdevimpl.webapp.template.addin;

import oracle.ide.editor.EditorManager;
import oracle.jdevimpl.webapp.common.addins.CommonAddin;
import oracle.jdevimpl.webapp.editor.jsp.JspEditorAddin;

public class JspTemplateEditorAddin extends JspEditorAddin {

  public JspTemplateEditorAddin() {
    super();
  }

  @Override
  public void initialize() {
    EditorManager editorManager = EditorManager.getEditorManager();
    Class [] nodeClasses = getSourceNodeClasses();

    if (editorManager != null) {
      for (int i=0; i < nodeClasses.length; i++) {
        Class nodeClass = nodeClasses[i];

        editorManager.registerPreferredLayoutListener(nodeClass, getEditorClass(),"Web Editing", 
                                                      CommonAddin.getWebEditingLayoutListener());
      }
    }
  }

}
