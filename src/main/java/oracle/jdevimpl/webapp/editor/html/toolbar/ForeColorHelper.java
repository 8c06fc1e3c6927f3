/*
 * Applies a text colour by putting a `color` attribute on a font element. setHelperData supplies
 * the Color, and getStyleSupportedNode writes it as a "#"-prefixed hex string, either onto the
 * given node when it already is a font element or onto a new one. The other methods let the caller
 * test whether a node already carries a colour, or the same colour, and strip it. Removing the
 * last attribute also removes the font element itself.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Color;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ForeColorHelper extends BaseHelper {
    /**
     * Must be set through setHelperData before getStyleSupportedNode, which reads its red, green
     * and blue components.
     */
    private Color _color;

    public ForeColorHelper()  {
        super();
    }

    public void setHelperData(Object data)  {
       _color = (Color)data;
    }
    
    public XmlKey getMetadataKey()  {
        return getXmlKey(HtmlMetadataKeys.FONT_EL_NAME);
    }
    
    public Node getStyleSupportedNode(XmlView xmlView, Document doc, Node node)  {
        Node nodeToReturn;
        // The given node is reused only when its XmlKey equals the font element key. Otherwise a
        // new font element is created in the document.
        if (node != null && xmlView.getNodeXmlKey(node).equals(getMetadataKey())) 
            nodeToReturn = node;
        else
            nodeToReturn = 
                   TransformationUtil.createNode(doc, xmlView, HtmlMetadataKeys.FONT_EL_NAME);

        ((Element)nodeToReturn).setAttributeNS(null, "color", toHexString(_color));

        return nodeToReturn;

    }

    public boolean isSameAsStyleContent(XmlView xmlView, Node node)  {
        if (xmlView.getNodeXmlKey(node).equals(getMetadataKey())) 
            return true;
        else 
            return false;
    }

    public boolean isAttributeDefined(XmlView xmlView, Node node)  {
        return (XmlDomUtils.isElementNode(node) &&
                ((Element)node).hasAttribute("color"));
    }

    /**
     * With no colour set, any font element that has a `color` attribute matches. Otherwise the
     * value is parsed by TransformationUtil.getColor and compared with Color.equals, so a parsed
     * (255, 0, 0) matches a stored (255, 0, 0).
     */
    public boolean hasSameAttributeAsStyleContent(XmlView xmlView, Node node)  {
        String colorVal = null;
        if (xmlView.getNodeXmlKey(node).equals(getMetadataKey())) {
            if (((Element)node).hasAttribute("color")) {
                colorVal = ((Element)node).getAttributeNS(null, "color");
                if (colorVal != null) {
                    if (_color == null)
                        return true;
                    Color color = TransformationUtil.getColor(colorVal);
                    if (color != null && color.equals(_color))
                        return true;
                }
            }
        }
        
        return false;

    }

    /**
     * The attribute is removed, and the whole container goes only when no attributes remain. A
     * font element that still has, for example, a face attribute is kept and false is returned.
     */
    public boolean unStyleNode(XmlView xmlView, Node styleAncestor)  {
        if (xmlView.getNodeXmlKey(styleAncestor).equals(getMetadataKey())) {
            if (((Element)styleAncestor).hasAttribute("color")) {
                String color = ((Element)styleAncestor).getAttributeNS(null, "color");
                if (color != null) {
                    ((Element)styleAncestor).removeAttributeNS(null, "color");
                    if (styleAncestor.getAttributes().getLength() == 0) {
                        ModelDomUtil.removeContainer(styleAncestor);
                        return true;
                     }

                 }
             }
        }
        return false;
    }

    /**
     * Gives false without looking at any descendants.
     */
    public boolean checkForDescendantWithSameAttrValue(XmlView xmlView, Node styleContent)  {
        return false;
    }    

    /**
     * Joins "#" with TransformationUtil.toHexString of the red, green and blue values, in that
     * order.
     */
    private static String toHexString(Color color)  {
        return "#" +TransformationUtil.toHexString(color.getRed()) +
                TransformationUtil.toHexString(color.getGreen()) +
                TransformationUtil.toHexString(color.getBlue());
    }


}
