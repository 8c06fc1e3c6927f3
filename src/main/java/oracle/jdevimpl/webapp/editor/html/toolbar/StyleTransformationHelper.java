package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Tells a style transformation which element or attribute carries a style (bold, italic,
 * underline, font, colour, alignment) and how to put it on or take it off a node.
 */
public interface StyleTransformationHelper
{
  /**
   * Sets the value the style carries (a colour, a font face or size, an alignment).
   */
  void setHelperData(Object data);

  /**
   * Sets the HTML namespace the style elements are created in.
   */
  void setNamespace(String namespace);

  /**
   * @return the key of the element that carries the style
   */
  XmlKey getMetadataKey();

  /**
   * @return true if the node is the style element with the same style as this helper's
   */
  boolean isSameAsStyleContent(XmlView xmlView, Node node);

  /**
   * Returns a node that carries the style: the given node when it can carry it, otherwise a new
   * style element created in the document.
   */
  Node getStyleSupportedNode(XmlView xmlView, Document doc, Node node);

  /**
   * @return true if the node already carries this helper's style
   */
  boolean hasSameAttributeAsStyleContent(XmlView xmlView, Node node);

  /**
   * Takes the style off the node.
   * @return true if the node was changed
   */
  boolean unStyleNode(XmlView xmlView, Node styleAncestor);

  /**
   * @return true if the node defines the style attribute this helper sets
   */
  boolean isAttributeDefined(XmlView xmlView, Node node);

  /**
   * @return true if a descendant of the style content carries the same style value
   */
  boolean checkForDescendantWithSameAttrValue(XmlView xmlView, Node styleContent);
}
