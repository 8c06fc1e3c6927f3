package oracle.jdevimpl.webapp.editor;

import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

/**
 * Customizes the layout editor.
 *
 */
public abstract class EditorCustomizer {
 
  /**
   * Lets a subclass set the initial selection; returns false by default.
   */
  public boolean setInitialSelection(LayoutXmlView layoutXmlView) {
    return false;
  }
  
  /**
   * Provides an alternative root node for the layout editor;
   * returns null by default.
   */
  public ONode getLayoutRoot(LayoutXmlView layoutXmlView, OViewDocument viewDocument) {
    return null;
  }


} // END class EditorCustomizer
