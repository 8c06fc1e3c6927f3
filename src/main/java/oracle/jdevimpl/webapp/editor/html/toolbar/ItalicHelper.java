package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ItalicHelper extends BaseHelper
{
    public ItalicHelper()
    {
       super();
    }

    /**
     * Italic carries no parameters, so any data passed in is ignored.
     */
    public void setHelperData(Object data)
    {
        // nothing when italic is selected
    }

    public XmlKey getMetadataKey()
    {
        return getXmlKey(HtmlMetadataKeys.EM_EL_NAME);
    }

    public Node getStyleSupportedNode(XmlView xmlView,Document doc,Node node)
    {
        if ((node != null) &&  isSameAsStyleContent(xmlView,node))
           return node;

        return TransformationUtil.createNode(doc,xmlView,HtmlMetadataKeys.EM_EL_NAME); 
    }


    public boolean isSameAsStyleContent(XmlView xmlView, Node node)
    {
        XmlKey key = xmlView.getNodeXmlKey(node);
        if (key.equals(getXmlKey(HtmlMetadataKeys.I_EL_NAME)) || key.equals(getXmlKey(HtmlMetadataKeys.EM_EL_NAME)))
            return true;
        return false;
    }

    public boolean hasSameAttributeAsStyleContent(XmlView xmlView, Node node)
    {
        Object key = MetadataUtils.getNodeId(node);
        if (key.equals(HtmlMetadataKeys.I_EL) || key.equals(HtmlMetadataKeys.EM_EL))
           return true;
        return false;
    }

    // remove node if it is the correct style node
    public boolean unStyleNode(XmlView xmlView, Node styleAncestor)
    {
        Object key = MetadataUtils.getNodeId(styleAncestor);
         
        if (key.equals(HtmlMetadataKeys.I_EL) || key.equals(HtmlMetadataKeys.EM_EL))
        {
            ModelDomUtil.removeContainer(styleAncestor);
            return true;
        }
        return false;
    }
}
