/*
 * Applies, detects and removes a background color on HTML content for the toolbar. The color
 * arrives through setHelperData and is kept in mColor. A span element carries the color as the CSS
 * background-color property of its style attribute. Any other element whose metadata allows
 * bgcolor under the HTML 4 loose DTD carries it as that attribute. Otherwise, or when no node is
 * given, a new span is created and styled inline. The same span-or-bgcolor split decides matching,
 * presence checks and removal, and a span is removed only when no attributes remain on it.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Color;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.css.dom.DocumentUtils;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Performs the setting of the back Color
*/
public class BackColorHelper  extends BaseHelper
{
  public void setHelperData(Object data)
  {
    // A null color is accepted and makes hasSameAttributeAsStyleContent match any defined color.
    // Applying a color needs a non-null one, because toHexString reads its channels.
    mColor = (Color)data;
  }
    
  public XmlKey getMetadataKey()
  {
    return getXmlKey(HtmlMetadataKeys.SPAN_EL_NAME);
  }

  public Node getStyleSupportedNode(XmlView xmlView, Document doc, Node node)
  {
	  Node nodeToReturn = null;
	  nodeToReturn = null;
	  // Inline styling is the default. It is turned off only when an existing non-span node takes
	  // the bgcolor attribute.
	  boolean inlineStyle = true;
	  
	  if(node != null) 
	  {  
	    // A span is tested first, so it gets inline style even if it would also accept bgcolor.
	    if((xmlView.getNodeXmlKey(node).equals(getMetadataKey()) && 
          XmlDomUtils.isElementNode(node)))
      {
	      // if the node is a span element the node can support style
	      // so styling will happen inline
        nodeToReturn = node;
      }
      else if(TransformationUtil.doesNodeSupportAttr(xmlView, node, 
                                                     "http://www.w3.org/TR/html4/loose.dtd", 
				                                             "bgcolor") )
    	{
    	   // node does not support style so try for the attribute
         nodeToReturn = node;
         inlineStyle = false;
     }
  }
  
  // A null or unsuitable node leads to a new span, and that span always gets the inline style.
  if(nodeToReturn == null)
  {
    // return a new node
    nodeToReturn = TransformationUtil.createNode(doc, xmlView, HtmlMetadataKeys.SPAN_EL_NAME);
  }
    
  if(inlineStyle)
  {
   	// set the back color value
    OCSSStyleDeclaration styleDecl = DocumentUtils.getStyleDeclaration(
  			                							(Element)nodeToReturn, "style");
  			                		        
    // check if the property is defined
    PropertyDecl pDecl = styleDecl.getDeclaration("background-color");
    
    // When the property is absent, a new one is added. Otherwise the existing value object is
    // overwritten and the declaration is written back through setDecl.
    if(pDecl == null) 
    {
      // create new property decl and add it
  	  styleDecl.setProperty("background-color", toHexString(mColor), "");        	  
    } 
  	else
  	{
      OCSSValue val = OCSSStyleDeclaration.getProperty(styleDecl, "background-color", true);
      if(val != null) 
      {
        val.setCssText(toHexString(mColor));
      }
                		          
	    // set the value again
	    styleDecl.setDecl(pDecl);
    }
                       
  }
  else
  {
    // to attribute
    ((Element)nodeToReturn).setAttributeNS(null, 
                                           "bgcolor",
                                            toHexString(mColor));                                   
  }
    
    return nodeToReturn;
  }
  
  public boolean isSameAsStyleContent(XmlView xmlView, Node node)
  {
    XmlKey key = xmlView.getNodeXmlKey(node);
    
    // Any span key counts here, without the element-node check used by the other methods.
    if(key.equals(getMetadataKey()))
    {
      return true;
    }
    // if it can suppor style then get the attr value to match
    else if(TransformationUtil.doesNodeSupportAttr(xmlView, node, 
                                                   "http://www.w3.org/TR/html4/loose.dtd", 
				                                           "bgcolor") )
    {
      return true;
    }
    
    return false;
  }

  public boolean isAttributeDefined(XmlView xmlView, Node node)
  {
    if((xmlView.getNodeXmlKey(node).equals(getMetadataKey()) && 
       XmlDomUtils.isElementNode(node)))
    {
      OCSSStyleDeclaration styleDecl = DocumentUtils.getStyleDeclaration(
                                                       (Element)node, "style");
      // The value is null when background-color is not declared, so only presence is judged, not
      // the color.
      String colorVal = styleDecl.getPropertyValue("background-color"); 
      
      return (colorVal != null); //null means attribute not defined
    }
    else if(TransformationUtil.doesNodeSupportAttr(xmlView, node, 
                                                   "http://www.w3.org/TR/html4/loose.dtd", 
                                                   "bgcolor") )
    {
      // For bgcolor elements only the attribute's presence counts, even when its value is empty.
      return (((Element)node).hasAttribute("bgcolor"));
    }
    
    return false;
  }

  public boolean hasSameAttributeAsStyleContent(XmlView xmlView, Node node)
  {
    String colorVal = null;
      
    if((xmlView.getNodeXmlKey(node).equals(getMetadataKey()) && 
       XmlDomUtils.isElementNode(node)))
    {
      OCSSStyleDeclaration styleDecl = DocumentUtils.getStyleDeclaration(
                                                       (Element)node, "style");
      colorVal = styleDecl.getPropertyValue("background-color"); 
    }
    else if(TransformationUtil.doesNodeSupportAttr(xmlView, node, 
                                                   "http://www.w3.org/TR/html4/loose.dtd", 
                                                   "bgcolor") )
    {
      if(XmlDomUtils.isElementNode(node))
      {
        if( ((Element)node).hasAttribute("bgcolor"))
        {
          colorVal = ((Element)node).getAttributeNS(null, "bgcolor");
        }
      }
    }
    
    // Blank or whitespace-only values count as no color, so they never match.
    if( colorVal != null && colorVal.trim().length() > 0)
    {
      // no color set matches any defined color
      if(mColor == null)
      {
        return true;
      }
      
      // The stored text is parsed by TransformationUtil.getColor and compared with Color.equals,
      // which compares RGB and alpha. A value that yields null never matches.
      Color color = TransformationUtil.getColor(colorVal);
      
      if(color != null && color.equals(mColor) )
      {
        return true;
      }
    }
    
    return false;
  }
  
  public boolean checkForDescendantWithSameAttrValue(XmlView xmlView, Node styleContent) 
  {
    // Returns true for every element that accepts bgcolor, without reading its value.
    if( TransformationUtil.doesNodeSupportAttr(xmlView, styleContent, 
                                                    "http://www.w3.org/TR/html4/loose.dtd", 
                                                    "bgcolor") )
    {
       return true;
    }
    
    return false;
  }
  
  
  /**
   * Returns true only when the span itself is removed. Removing a bgcolor attribute, or just the
   * style property, returns false.
   */
  public boolean unStyleNode(XmlView xmlView, Node styleAncestor)
  {
      boolean checkForDelete = false;
      
      if(xmlView.getNodeXmlKey(styleAncestor).equals(getMetadataKey()) && 
         XmlDomUtils.isElementNode(styleAncestor))
      {
          OCSSStyleDeclaration styleDecl = DocumentUtils.getStyleDeclaration(
                                                       (Element)styleAncestor, "style");
          // remove the property
          styleDecl.removeProperty("background-color");
          checkForDelete = true;
      }
      else if(((Element)styleAncestor).hasAttribute("bgcolor"))
      {
        String bgColorVal = ((Element)styleAncestor).getAttributeNS(null, "bgcolor");
        
        // A blank bgcolor value is left in place.
        if(bgColorVal != null && bgColorVal.trim().length() > 0)
        {
          // remove the attribute
          ((Element)styleAncestor).removeAttributeNS(null, "bgcolor");
        }
      }
      
      if(checkForDelete)
      {
        // check if this node can be removed   
        if(styleAncestor.getAttributes().getLength() == 0)
        {
          boolean delete = true;
          if(TransformationUtil.doesNodeSupportAttr(xmlView, styleAncestor, 
                                                    "http://www.w3.org/TR/html4/loose.dtd", 
                                                    "bgcolor") )
          {
            // if the element supports the attribute and all the attribuets 
            // have been removed then do not delete the node.
            delete = false;
           }
           
           if(delete)
           {
             ModelDomUtil.removeContainer(styleAncestor);
             return true;
           }
        }
    }
    
    return false;
  }
    
  /**
   * Builds "#" followed by the red, green and blue channels, each converted by
   * TransformationUtil.toHexString; color must be non-null.
   */
  private static String toHexString(Color color)
  {
    return "#" + 
      TransformationUtil.toHexString(color.getRed()) +
      TransformationUtil.toHexString(color.getGreen()) +
      TransformationUtil.toHexString(color.getBlue()); 
  }

  /**
   * Color to apply or match. null is meaningful only for matching, where it accepts any defined
   * color.
   */
  private Color mColor;
}
