package oracle.jdeveloper.webapp.metadata;

import java.awt.Component;

import oracle.bali.xml.model.XmlModelEvent;

/**
 * An interactive editor that the visual editor shows in place of a component's rendering while
 * the component is selected. The component's metadata names the class; it needs a public no-arg
 * constructor.
 */
public interface ContextualComponentEditor
{
  /**
   * Hands the editor its context before its component is asked for.
   * @throws InvalidContextException if the editor cannot edit this component
   */
  void setContext(ComponentEditorContext context)
    throws InvalidContextException;

  /**
   * @return the component shown in place of the rendered component
   */
  Component getComponentEditor();

  /**
   * Called when the edited document changed while the editor is shown.
   * @return true if the editor took care of the change, so the component need not be rendered
   *   again
   */
  boolean handleModelChange(XmlModelEvent event);

  /**
   * Called when the component data of the context changed.
   * @return false to have the editor closed
   */
  boolean componentDataChanged();

  /**
   * Called when the editor is no longer shown; it frees what it holds.
   */
  void releaseEditor();
}
