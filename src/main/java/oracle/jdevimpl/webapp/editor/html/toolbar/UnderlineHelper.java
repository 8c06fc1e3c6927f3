package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * UnderlineHelper extends BaseHelper for "underline" HTML markup.
 */
public class UnderlineHelper extends BaseHelper
{
    /**
     * Set the helper data for this UnderlineHelper.
     * @param data the helper data required to activated this Helper.
     */
    @Override
    public void setHelperData(Object data)
    {
        // do nothing.
    }
    
    /**
     * Gets the XmlKey that represents this Helper.
     * @return the XmlKey representing this Helper.
     */
    @Override
    public XmlKey getMetadataKey()
    {
        // The helper's style is tied to the u element; every comparison below uses this key.
        return getXmlKey(HtmlMetadataKeys.U_EL_NAME);
    }    

    /**
     * Return the Node that this Helper is associated with
     * the style information.
     * @param xmlView the XmlView associated with the DOM tree
     * where the input Node is located in.
     * @param doc the Document where the input Node is located.
     * @param node the Node that is either the same as what this
     * Helper supported, or is a super-type of what is supported.
     * @return the Node that this Helper is associated with
     * style information.
     */
    @Override
    public Node getStyleSupportedNode(XmlView xmlView,
                                      Document doc,
                                      Node node)
    {
        // An existing u node is reused; otherwise a new u element is created from the document,
        // never null here.
        if(node != null && isSameAsStyleContent(xmlView, node))
        {
            return node;
        }
        return TransformationUtil.createNode(doc, xmlView, HtmlMetadataKeys.U_EL_NAME);
    }

    /**
     * Compare the given Node to see if it is the same as the Node
     * that this Helper represents for style.
     * @param xmlView the XmlView associated with the DOM tree
     * where the input Node is located in.
     * @param node the Node to be compared for style equivalence.
     * @return true if the given Node is equivalent to the Node
     * this Helper represents for style.
     */
    @Override
    public boolean isSameAsStyleContent(XmlView xmlView,
                                        Node node)
    {
        // Only the element key is compared, so any u element matches, whatever its attributes.
        if(xmlView.getNodeXmlKey(node).equals(getMetadataKey()))
        {
            return true;
        }
        return false;
    }
    
    /**
     * Compare the given Node to see if it is the same as the Node
     * that this Helper represents for style and followed by 
     * the same attributes behavior
     * @param xmlView the XmlView associated with the DOM tree
     * where the input Node is located in.
     * @param node the Node to be compared for style equivalence.
     * @return true if the given Node is equivalent to the Node
     * this Helper represents for style and same attributes behavior.
     */
    @Override
    public boolean hasSameAttributeAsStyleContent(XmlView xmlView,  
                                                  Node node){
        // u carries no style-relevant attributes here, so this is the same key test as
        // isSameAsStyleContent.
        if(xmlView.getNodeXmlKey(node).equals(getMetadataKey()))
          {
            return true;
          }
        return false;
    } 

    /**
     * Remove the rich text markup from the given Node.
     * @param xmlView the XmlView associated with the DOM node
     * the styleAncestor belongs to.
     * @param styleAncestor the Node where the rich text markup
     * is to be removed.
     * @return true if the rich text markup has been removed.
     */
    @Override
    public boolean unStyleNode(XmlView xmlView, Node styleAncestor)
    { 
        // Only a u element is unwrapped; its children stay in place and false means the tree was
        // not changed.
        if(xmlView.getNodeXmlKey(styleAncestor).equals(getMetadataKey()))
        {
            ModelDomUtil.removeContainer(styleAncestor);
            return true;
        }
        return false;
    }
}
