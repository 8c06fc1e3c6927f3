/*
 * Base for navigation policies that need the hosting editor, which is injected after construction
 * through the package-visible setEditor. Until then getEditor returns null, and getDocContext
 * returns null too.
 */
package oracle.jdevimpl.webapp.design.view.policy;

import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;

public abstract class DesignTimePositionNavigationPolicy extends PositionNavigationPolicy {  
  void setEditor(Editor editor) {
    _editor = editor;
  }
  
  protected Editor getEditor() {
      return _editor;
  }
  
  @Deprecated
  protected DesignTimeDocumentContext getDocContext() {
      if (getEditor() != null) {        
          return DesignTimeEngine.getInstance().getDesignTimeDocumentContext(getEditor().getViewDocument());
      }
      return null;
  }
  
  private Editor _editor;
  
}
