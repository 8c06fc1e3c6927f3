package oracle.jdeveloper.webapp.metadata;

import java.awt.Dimension;

import java.util.List;

import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;

import org.w3c.dom.Element;

/**
 * What the visual editor tells a {@link ContextualComponentEditor} about the component it edits,
 * and the calls the component editor makes back to the visual editor.
 */
public interface ComponentEditorContext
{
  /**
   * @return the XML context of the edited document
   */
  GuiXmlContext getXmlContext();

  /**
   * @return the GUI (the visual editor) that shows the component
   */
  XmlGui getGui();

  /**
   * @return the view the component's node belongs to
   */
  XmlView getView();

  /**
   * @return the element of the edited component
   */
  Element getNode();

  /**
   * @return the key of the edited component's element
   */
  XmlKey getKey();

  /**
   * @return the data the component's renderer produced at design time, read only
   */
  List<Object> getComponentData();

  /**
   * Closes the component editor; the component is shown as rendered again.
   */
  void closeEditor();

  /**
   * Asks the visual editor to give the component editor a new size.
   */
  void updateEditorSize(Dimension size);

  /**
   * Asks the visual editor to render the component again and pass the new component data.
   * @return true if new data will come through
   *   {@link ContextualComponentEditor#componentDataChanged()}
   */
  boolean requestNewComponentData();
}
