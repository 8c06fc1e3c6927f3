/*
 * Treats both b and strong elements as bold: the check methods recognise either tag, unStyleNode
 * removes a matching element through ModelDomUtil.removeContainer, and the key and node used for
 * applying bold depend on _useStrong. Callers such as BlockUnStyleTransformation ask
 * hasSameAttributeAsStyleContent while walking the DOM, then call unStyleNode on the matches.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BoldHelper extends BaseHelper
{
  public BoldHelper() {
    
  }

    /**
   * @see StyleTransformationHelper#getMetadataKey
   */ 
  @Override
  public XmlKey getMetadataKey() {
    // With _useStrong left at its initial true value, the key handed out is the strong one.
    if (_useStrong)
      return getXmlKey(HtmlMetadataKeys.STRONG_EL_NAME);
    return getXmlKey(HtmlMetadataKeys.B_EL_NAME);
  }
    
  /**
   * Returns the node if it already is a bold element, otherwise a new
   * style element.
   */
  @Override
  public Node getStyleSupportedNode(XmlView xmlView, 
                                    Document doc,
                                    Node node)   
  {
    // An existing b or strong is returned as it is, so it is not wrapped in a second bold element.
    if (node != null && isSameAsStyleContent(xmlView, node))
      return node;
    if (_useStrong)
      return TransformationUtil.createNode(doc, xmlView,
                                           HtmlMetadataKeys.STRONG_EL_NAME);
    return TransformationUtil.createNode(doc, xmlView,
                                         HtmlMetadataKeys.SPAN_EL_NAME);
  }
    
  /**
   * @see StyleTransformationHelper#isSameAsStyleContent
   */
  @Override
  public boolean isSameAsStyleContent(XmlView xmlView, Node node) {
    return isSameKey(xmlView.getNodeXmlKey(node));
  }

  /**
   * @see StyleTransformationHelper#hasSameAttributeAsStyleContent
   */
  @Override
  public boolean hasSameAttributeAsStyleContent(XmlView xmlView, Node node)   {
    return isSameKey(xmlView.getNodeXmlKey(node));
  }
    
  /**
   * @see StyleTransformationHelper#unStyleNode
   */
  @Override
  public boolean unStyleNode(XmlView xmlView, 
                          Node styleAncestor) {

    if (isSameKey(xmlView.getNodeXmlKey(styleAncestor))) {
      // Returning true lets callers know the element is gone and continue from its former
      // neighbours or children.
      ModelDomUtil.removeContainer(styleAncestor);
      return true;
    }
    return false;
  }

  private boolean isSameKey(XmlKey tmpKey) {
    // Either tag counts, whichever one _useStrong selects for new markup.
    if (tmpKey.equals(getXmlKey(HtmlMetadataKeys.STRONG_EL_NAME)))
      return true;
    if (tmpKey.equals(getXmlKey(HtmlMetadataKeys.B_EL_NAME)))
      return true;

    return false;
  }
  private boolean _useStrong = true;
}
