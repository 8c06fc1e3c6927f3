/*
 * Hosts an active contextual component editor's Swing component as an inline form control with
 * zero insets, bound to a DOM element. init must run before the control is used, because
 * getComponent and the callback read the fields it sets. The nested callback turns resize requests
 * from the editor context into width and height style properties on the element. dispose releases
 * the component editor after the base class has detached the Swing component.
 */
package oracle.jdevimpl.webapp.editor.embed;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;

import oracle.jdeveloper.webapp.metadata.ContextualComponentEditor;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.view.box.BoxConstants;

/**
 * ComponentEditorFormControl.java
 *
 * Specialized FormControl for component editors.
 * It wraps a given component editor while it is active.
 *
 * @see ContextualComponentEditor
 */
class ComponentEditorFormControl extends EmbeddedObjectFormControl {

  //
  // Instance attributes
  //

  final ComponentEditorContextImpl.EditorCallback callback = new Callback();
  OElement node;
  JComponent comp;
  ContextualComponentEditor componentEditor;

  /**
   * The fields are set here rather than in a constructor, so the control can be created first and
   * filled in afterwards.
   */
  void init(OElement node, JComponent comp, ContextualComponentEditor componentEditor) {
    this.node = node;
    this.comp = comp;
    this.componentEditor = componentEditor;
  }

  /**
   * Returns the same callback instance each time; passing it to a ComponentEditorContextImpl
   * routes that context's resize requests to this control's node.
   */
  ComponentEditorContextImpl.EditorCallback getCallback() {
    return callback;
  }


  //
  // Implementation of abstract methods
  //

  @Override
  public JComponent getComponent () {
    return comp;
  }


  //
  // Implementation of default methods
  //

  public Insets getInsets() {
    return new Insets(0, 0, 0, 0);
  }

  @Override
  public BoxConstants.Type getPreferredBoxType() {
    return BoxConstants.BOX_INLINE;
  }

  public boolean isActiveComponent() {
    return true;
  }

  @Override
  public void dispose() {
    // super.dispose runs first, so the Swing component is removed from its parent before the
    // editor is released.
    super.dispose();

    if (componentEditor != null)
      componentEditor.releaseEditor();
    // Clearing the field makes a second dispose skip releaseEditor.
    componentEditor = null;
  }

  public void updateAttribute(String aAttrName) { }
  public void updateChildren() { }
  @Override
  public void applyStyle() { }

  //
  // Implementation of EditorCallback
  //

  private class Callback extends ComponentEditorContextImpl.EditorCallback {
    public void updateEditorSize(Dimension aSize) {
      // Both style changes share one begin/end edit pair, and the finally block ends the edit even
      // if setting a property throws; a 200x80 request sets width to 200px and height to 80px.
      node.getDocument().beginEdit("update size");
      try {
        node.getStyleDeclaration().setProperty("width", aSize.width + "px", null);
        node.getStyleDeclaration().setProperty("height", aSize.height + "px", null);
      } finally {
        node.getDocument().endEdit();
      }
    }
  }
}
