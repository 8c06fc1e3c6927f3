package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <b>Purpose</b>: A style Helper used to apply the font face style format.
 * 
 */
public class FontFaceHelper
  extends BaseHelper
{ 
  public void setHelperData(Object data)
  {
    _mFace = (String)data;
  }

  public XmlKey getMetadataKey()
  {
    return getXmlKey(HtmlMetadataKeys.FONT_EL_NAME);
  }
  
  /**
   * Called to get the node(<font>) in the document which is the same as the 
   * style content. In this case, it is the <font> Node.
   *  
   * @param xmlView
   * @param doc
   * @param node - the starting range node
   * @return - the style node - needs to have the same attribute value.
   */ 
  public Node getStyleSupportedNode(XmlView xmlView, Document doc, Node node)
  {
    // Reuses an existing font element when one matches, setting its face there rather than nesting
    // a new element. Otherwise a new font element is created.
    if( node!= null && isSameAsStyleContent(xmlView, node) )
    {
      // Returning the same node.
      ((Element)node).setAttributeNS(null, "face", _mFace);
      return node;
    }
    
    Node newNode = TransformationUtil.createNode(doc, xmlView,
                         HtmlMetadataKeys.FONT_EL_NAME);
    ((Element)newNode).setAttributeNS(null, "face", _mFace);
    return newNode;
  }
  
  public boolean isSameAsStyleContent(XmlView xmlView, Node node)
  {
    if( xmlView.getNodeXmlKey(node).equals(getMetadataKey()))
    {
      return true;
    }
    
    return false;
  }

  public boolean hasSameAttributeAsStyleContent(XmlView xmlView, 
                        Node node)
  { 
    
    // A null, "default" or "none" face matches any font element, whatever its face attribute says.
    // Otherwise the faces must match, ignoring case.
    if( xmlView.getNodeXmlKey(node).equals(getMetadataKey()))
    {
      String ctFace = ((Element)node).getAttributeNS(null, "face");
      if (ctFace != null)   
      {
        if ((_mFace == null) || 
            (_mFace.compareToIgnoreCase("default") == 0) ||   // NOI18N
            (_mFace.compareToIgnoreCase("none") == 0))        // NOI18N
        {
          return true;
        }
        else if (ctFace.compareToIgnoreCase(_mFace) == 0)
        {
          return true;
        }
      }
    }
    
    return false;
  }

  public boolean unStyleNode(XmlView xmlView, Node styleAncestor)
  {
    // Removes only the face attribute. The font element is unwrapped only when no attributes
    // remain, so sizes and colors survive, and true tells the caller the element was removed.
    if( xmlView.getNodeXmlKey(styleAncestor).equals(getMetadataKey()))
    {
      ((Element)styleAncestor).removeAttributeNS(null, "face");
      NamedNodeMap map = styleAncestor.getAttributes();
      if(map.getLength() == 0)
      {
        ModelDomUtil.removeContainer(styleAncestor);
        return true;
      }
    }
    
    return false;
  }

  /**
   * The face used when setHelperData is never called.
   */
  private String _mFace = "Arial"; // NOI18N  
}
