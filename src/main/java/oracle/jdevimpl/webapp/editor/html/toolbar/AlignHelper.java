/*
 * Applies, detects and removes a left, center or right alignment on HTML content for the toolbar.
 * setHelperData stores the chosen alignment in two fields: a numeric code that decides whether a
 * center element counts, and the text written to the align attribute. Block elements (p, div, h1
 * to h6, pre) carry alignment in their align attribute, and a center element counts only under
 * center alignment. The namespace held by the base class must be set before any method here runs,
 * because every key test builds its keys from it.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AlignHelper extends BaseHelper 
{
  public void setHelperData(Object data)
  {
    // data must be a non-null String. Matching ignores case, and any other value falls back to
    // left, including an empty string.
    String align = (String)data;
    
    if( align.compareToIgnoreCase("right") == 0)
    {
      mAlign = 1;
    }
    else if( align.compareToIgnoreCase("center") == 0)
    {
      mAlign = 0;
    }
    else
    {
      align = "left";
      mAlign = -1;
    }
    
    // The caller's casing is kept, so "Center" gives mAlign 0 and mAlignValue "Center".
    mAlignValue = align;
  }
    
  public XmlKey getMetadataKey()
  {
    return getXmlKey(HtmlMetadataKeys.DIV_EL_NAME);
  }
  
  public boolean isSameAsStyleContent(XmlView v, Node node)
  {
    XmlKey key = v.getNodeXmlKey(node);
    
    // check if the node is a block element node and can support aligning
    if( isAlignBlockKey(getNamespace(), key))
    {
      return true;
    }
    else if(mAlign == 0 && isAlignCenterKey(getNamespace(), key))
    {
      return true;
    }
    
    return false;
  }

  public Node getStyleSupportedNode(XmlView v, Document doc, Node node)
  {
    boolean createdNode = false;

    // if the node is null then create a new node
    if(node == null)
    { 
      node = TransformationUtil.createNode(doc, v, HtmlMetadataKeys.DIV_EL_NAME);
      // A new div always receives the align attribute, whatever its key test below would say.
      createdNode = true;
    } 

    XmlKey key = v.getNodeXmlKey(node);
    
    // check if the node is a block element node and can support aligning
    if( isAlignBlockKey(getNamespace(), key) ||
        createdNode)
    {
      // set the align attribute
      ((Element)node).setAttributeNS(null, "align", mAlignValue );
      return node;
    }
    else if(mAlign == 0 && isAlignCenterKey(getNamespace(), key))
    {
      return node;
    }
    else
    {
      // An element that neither takes an align attribute nor is a center element under center
      // alignment yields null.
      node = null;
    }
    
    return node;
  }

  public boolean hasSameAttributeAsStyleContent(XmlView v, Node node)
  {
    XmlKey key = v.getNodeXmlKey(node);
        
    // check if the node is a block element node and can support aligning
    if(isAlignBlockKey(getNamespace(), key))
    {
      String align = ((Element)node).getAttributeNS(null, "align");
      
      // DOM returns an empty string for a missing attribute, and mAlignValue is never empty after
      // setHelperData, so an unaligned block never matches. Case is ignored, so align="RIGHT"
      // matches a right helper.
      if(align != null && align.compareToIgnoreCase(mAlignValue) == 0)
      {
        return true; 
      }
    }      
    else if( mAlign == 0 && isAlignCenterKey(getNamespace(), key) )
    {
      return true;
    }
    
    return false;
  }

  public boolean checkForDescendantWithSameAttrValue(XmlView v, Node styleContent)
  {
     // align is not propagated to descendants
     return false;
  }
  
  /**
   * Returns true only when removeContainer is applied to a center element. A block element just
   * loses its align attribute and the method returns false.
   */
  public boolean unStyleNode(XmlView v, Node styleAncestor)
  {
    boolean remove = false;
    
    XmlKey metaKey = v.getNodeXmlKey(styleAncestor);

    // check if the node is a block element node and can support aligning
    if(isAlignBlockKey(getNamespace(), metaKey))
    {
      ((Element)styleAncestor).removeAttributeNS(null, "align");
    }
    else if( mAlign == 0 && isAlignCenterKey(getNamespace(), metaKey) )
    {
      remove = true;
    }
    
    if(remove)
    {
      ModelDomUtil.removeContainer(styleAncestor);
      return true;
    }
    
    return false;
  }
  
  /**
   * Being static, it takes the namespace as an argument rather than reading the instance
   * namespace. The key must be non-null.
   */
  public static boolean isAlignBlockKey(String ns, XmlKey key)
  {
    if( !(key.equals(getXmlKey(ns, HtmlMetadataKeys.P_EL_NAME)) ||
          key.equals(getXmlKey(ns, HtmlMetadataKeys.DIV_EL_NAME)) ||
          key.equals(getXmlKey(ns, HtmlMetadataKeys.H1_EL_NAME)) ||
          key.equals(getXmlKey(ns, HtmlMetadataKeys.H2_EL_NAME)) ||
          key.equals(getXmlKey(ns, HtmlMetadataKeys.H3_EL_NAME)) ||
          key.equals(getXmlKey(ns, HtmlMetadataKeys.H4_EL_NAME)) ||
          key.equals(getXmlKey(ns, HtmlMetadataKeys.H5_EL_NAME)) ||
          key.equals(getXmlKey(ns, HtmlMetadataKeys.H6_EL_NAME)) ||
          key.equals(getXmlKey(ns, HtmlMetadataKeys.PRE_EL_NAME)) ) )
    {
      return false;
    }
    
    return true;
  }
  
  public static boolean isAlignCenterKey(String ns, XmlKey key)
  {
    return key.equals(getXmlKey(ns, HtmlMetadataKeys.CENTER_EL_NAME));
  }
  
  // 1 = right, 0 = center, -1 = left
  private int mAlign = -1;
  private String mAlignValue;
}
