/*
 * Applies and removes the HTML font size through the size attribute of font elements.
 * getStyleSupportedNode reuses a given font node or creates one, setting size to the stored value,
 * "3" by default. hasSameAttributeAsStyleContent decides whether a font node already carries that
 * size. unStyleNode strips the attribute and removes the font container once it has no attributes
 * left.
 */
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
 * <b>Purpose</b>: This helper is used for applying size change to  html.
 * 
 */
public class FontSizeHelper
  extends BaseHelper
{ 
  public void setHelperData(Object data)
  {
    _mSize = (String)data;
  }

  public XmlKey getMetadataKey()
  {
    return getXmlKey(HtmlMetadataKeys.FONT_EL_NAME);
  }
 
  public Node getStyleSupportedNode(XmlView xmlView, Document doc, Node node)
  {
    // An existing font node is changed in place, so any size it already had is overwritten.
    if( node!= null && isSameAsStyleContent(xmlView, node) )
    {
      // Returning the same node.
      ((Element)node).setAttributeNS(null, "size", _mSize);
      return node;
    }
    
    Node newNode = TransformationUtil.createNode(doc, xmlView,
                         HtmlMetadataKeys.FONT_EL_NAME);
    ((Element)newNode).setAttributeNS(null, "size", _mSize);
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
    if( xmlView.getNodeXmlKey(node).equals(getMetadataKey()))
    {
      String ctSize = ((Element)node).getAttributeNS(null, "size");
      if (ctSize != null)
      {
        // A null, "none" or "default" value, ignoring case, matches any font node. Otherwise the
        // sizes must be equal ignoring case, so "+1" does not match "4".
        if ((_mSize == null) || 
            (_mSize.compareToIgnoreCase("none") == 0) ||      // NOI18N
            (_mSize.compareToIgnoreCase("default") == 0))     // NOI18N
        {
          return true;
        }
        else if (ctSize.compareToIgnoreCase(_mSize) == 0)
        {
          return true;
        }
      }
    }
    
    return false;
  }
  
  public boolean unStyleNode(XmlView xmlView, Node styleAncestor)
  {
    if( xmlView.getNodeXmlKey(styleAncestor).equals(getMetadataKey()))
    {
      ((Element)styleAncestor).removeAttributeNS(null, "size");
      NamedNodeMap map = styleAncestor.getAttributes();
      // Only a font element left with no attributes is unwrapped and reported as true; one that
      // still has, say, a face attribute stays and returns false.
      if(map.getLength() == 0)
      {
        ModelDomUtil.removeContainer(styleAncestor);
        return true;
      }
    }
    
    return false;
  }

  /**
   * Used as the size when setHelperData is never called.
   */
  private String _mSize = "3";	// NOI18N
}
