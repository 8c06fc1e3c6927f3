/*
 * Hyperlink style helper for A elements, with the href value taken from setHelperData. It reuses
 * or creates an A element and writes that href, compares hrefs without regard to case, and on
 * unstyling drops the href. The element itself is removed only when no attributes remain.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LinkHelper extends BaseHelper
{

    /**
     * href written to new and reused links; null means any href counts as a match in
     * hasSameAttributeAsStyleContent.
     */
    private String _mHrefValue;
    public LinkHelper()
    {
       super();
    }

    /**
     * The data must be a String or null; any other type throws ClassCastException.
     */
    public void setHelperData(Object data)
    {
        _mHrefValue = (String)data;
    }

    public XmlKey getMetadataKey()
    {
        return getXmlKey(HtmlMetadataKeys.A_EL_NAME);
    }

    public Node getStyleSupportedNode(XmlView xmlView,Document doc,Node node)
    {
        // A reused A element has its existing href overwritten with the stored value.
        Node rtnNode = null;
        if ((node != null) &&  isSameAsStyleContent(xmlView,node))
            rtnNode = node;
        else
            rtnNode = TransformationUtil.createNode(doc,xmlView,HtmlMetadataKeys.A_EL_NAME); 
        ((Element)rtnNode).setAttributeNS(null, "href", _mHrefValue);
        return rtnNode;
    }


    public boolean isSameAsStyleContent(XmlView xmlView, Node node)
    {
        if (xmlView.getNodeXmlKey(node).equals(getMetadataKey()))
          return true;
        return false;
    }

    /**
     * Only A elements that have an href can match. For example, "Page.html" matches a stored
     * "page.html", and any href matches when none is stored.
     */
    public boolean hasSameAttributeAsStyleContent(XmlView xmlView, Node node)
    {
        String hrefValue = null;
        XmlKey key = xmlView.getNodeXmlKey(node);
        if (key.equals(getMetadataKey()) && ((Element)node).hasAttribute("href"))
           hrefValue = ((Element)node).getAttributeNS(null, "href");
        if (hrefValue != null)
        {
           if (_mHrefValue == null)
              return true;
            else if (hrefValue.compareToIgnoreCase(_mHrefValue) == 0)
               return true;
        }
        return false;
    }

    // remove node if it is the correct style node
    public boolean unStyleNode(XmlView xmlView,Node styleAncestor)
    {
        // The href is removed first, and the element goes only if no other attributes remain, so
        // an A with an id survives as a bare element.
        boolean checkForDelete = false;
        if (xmlView.getNodeXmlKey(styleAncestor).equals(getMetadataKey()))
        {
            ((Element)styleAncestor).removeAttributeNS(null, "href");
            checkForDelete = true;
         }
        if (checkForDelete && ((Element)styleAncestor).getAttributes().getLength() == 0)
        {
            ModelDomUtil.removeContainer(styleAncestor);
            return true;
        }
        return false;
    }
}
