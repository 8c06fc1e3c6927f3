/*
 * Supplies a component editor with the XML context, GUI, view, DOM element, the element's XmlKey
 * and the component data it edits, taking the first three from the XmlGuiEditor given at
 * construction. Requests to close, resize or fetch new data are passed to an EditorCallback, whose
 * base versions do nothing and decline new data. componentDataChanged stores replacement data and
 * closes the editor through the callback when the component editor returns false.
 */
package oracle.jdevimpl.webapp.editor.embed;

import java.awt.Dimension;
import java.util.List;

import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.jdeveloper.webapp.metadata.ComponentEditorContext;
import oracle.jdeveloper.webapp.metadata.ContextualComponentEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;

import org.w3c.dom.Element;

/**
 * ComponentEditorContextImpl.java
 *
 * Implementation of the ComponentEditorContext interface.
 * Editor-specific requests (closing, resizing, new component data) are
 * delegated to the EditorCallback passed to the constructor.
 *
 * @see ComponentEditorContext
 */
class ComponentEditorContextImpl implements ComponentEditorContext {
  /**
   * No-op defaults let a subclass override only the hooks it needs; ComponentEditorFormControl's
   * callback overrides just the resize hook.
   */
  public static abstract class EditorCallback {
    public void closeEditor() { }
    public void updateEditorSize(Dimension aSize) { }
    public boolean requestNewComponentData(ComponentEditorContextImpl aContext) {
      // Returning false tells the caller that no new component data was supplied.
      return false;
    }
  }

  //
  // Instance attributes
  //

  private XmlGuiEditor m_Editor;
  /**
   * Every close, resize and new-data request is sent here without a null check, so the constructor
   * must receive a non-null callback.
   */
  private EditorCallback m_EditorCallback;
  private Element m_Component;
  /**
   * Looked up once in the constructor; later changes to the element do not refresh it.
   */
  private XmlKey m_ComponentKey;
  private List<Object> m_ComponentData;


  //
  // Constructors
  //

  ComponentEditorContextImpl(XmlGuiEditor aEditor,
                             EditorCallback aEditorCallback,
                             Element aComponent,
                             List<Object> aComponentData)
  {
    m_Editor = aEditor;
    m_EditorCallback = aEditorCallback;
    m_Component = aComponent;
    // The view must already be available when the context is built, because the key is looked up
    // here rather than on each getKey call.
    m_ComponentKey = aEditor.getView().getNodeXmlKey (aComponent);
    m_ComponentData = aComponentData;
  }


  //
  // Implementation of methods
  //

  void componentDataChanged(List<Object> aNewComponentData,
                            ContextualComponentEditor aComponentEditor)
  {
    // The new list is stored before the component editor is notified, so getComponentData already
    // returns it while componentDataChanged runs.
    m_ComponentData = aNewComponentData;
    // When the component editor returns false, the context closes the editor through the callback.
    if (aComponentEditor.componentDataChanged() == false)
      closeEditor();
  }


  //
  // Implementation of ComponentEditorContext
  //

  public GuiXmlContext getXmlContext()
  {
    return m_Editor.getXmlViewContext().getXmlContext();
  }


  public XmlGui getGui()
  {
    return m_Editor;
  }


  public XmlView getView ()
  {
    return m_Editor.getView ();
  }


  public Element getNode()
  {
    return m_Component;
  }


  public XmlKey getKey()
  {
    return m_ComponentKey;
  }


  public List<Object> getComponentData()
  {
    return m_ComponentData;
  }


  public void closeEditor()
  {
    m_EditorCallback.closeEditor();
  }


  public void updateEditorSize(Dimension aSize)
  {
    m_EditorCallback.updateEditorSize(aSize);
  }


  public boolean requestNewComponentData ()
  {
    // Passes this context so the callback knows which context is asking; the default callback
    // answers false.
    return m_EditorCallback.requestNewComponentData(this);
  }
}
