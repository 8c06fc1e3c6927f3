package oracle.jdevimpl.webapp.model.content.dom.html;

import oracle.jdevimpl.webapp.model.content.dom.ContainerElement;
import oracle.jdevimpl.webapp.model.content.dom.GenericDocument;

/**
 * HTML style element; registers its style sheet with the document's styles manager.
 */
public class OHTMLStyleElement extends ContainerElement
{
  private boolean _mDisabled;

  /**
   * Takes the sheet off the old document before switching and adds it to the new one afterwards,
   * so the styles manager never keeps a reference to a document this node has left. Setting the
   * same document again does nothing.
   */
  @Override
  public void setDocument(GenericDocument document)
  {
    if (document != getDocument())
    {
      removeStyleSheet(); // do this first in case getDocument() returns non-null
      super.setDocument(document);
      addStyleSheet();
    }
  }

  /**
   * Only stores the flag; it does not add or remove the style sheet.
   */
  public void setDisabled(boolean disabled)
  {
    _mDisabled = disabled;
  }
  
  public boolean getDisabled()
  {
    return _mDisabled;
  }
  
  public String getType()
  {
    return getAttributeValue("type");
  }

  public void setType(String type)
  {
    setAttribute("type", type);
  }

  public String getMedia()
  {
    return getAttributeValue("media");
  }

  public void setMedia(String media)
  {
    setAttribute("media", media);
  }

  @Override
  public void setAttribute(String attributeName, String attributeValue)
  {
    super.setAttribute(attributeName, attributeValue);
  }

  protected void removeStyleSheet()
  {
    if (getDocument() == null)
      return;
    
    // Remove any references to this style sheet from the style manager
    getDocument().getStylesManager().removeStyleSheetFromNode(this);
  }

  /**
   * Registers only when the node has both a parent and a document.
   */
  protected void addStyleSheet()
  {
    if (getParent() == null || getDocument() == null)
      return;
    
    // Let Document know that there is a new Style Sheet.
    getDocument().getStylesManager().addStyleSheetFromNode(this);
  }
}
