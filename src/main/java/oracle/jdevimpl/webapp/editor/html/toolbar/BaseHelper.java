package oracle.jdevimpl.webapp.editor.html.toolbar;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlView;

import org.w3c.dom.Node;

/**
 Base helper class that implements the StyleTransformationHelper interface.
*/
public abstract class BaseHelper implements StyleTransformationHelper 
{
    /**
     * Does nothing by default, for helpers that need no data.
     */
    public void setHelperData(Object data)
    {
        // set the data if required
    }
    
    public void setNamespace(String namespace)
    {
        mNs = namespace;   
    }
    
    protected String getNamespace()
    { 
       return mNs;
    }
    
	/**
	 * Returns the XMl key for a given name and set namespace.
	*/
    protected XmlKey getXmlKey(String name)
    {
        return TransformationUtil.getXmlKey(getNamespace(), name);
    }
    
    /**
     * Static form for callers that have no helper instance, such as AlignHelper.isAlignBlockKey.
     */
    public static XmlKey getXmlKey(String ns, String name)
    {
	    return TransformationUtil.getXmlKey(ns, name);
    }

	/**
	 * Returns false by default.
	 * @see oracle.jdevimpl.webapp.editor.html.toolbar.StyleTransformationHelper#isAttributeDefined(oracle.bali.xml.model.XmlView, org.w3c.dom.Node)
	 */
	public boolean isAttributeDefined(XmlView v, Node node) 
    {
		return false;
	}

	/**
	 * @see oracle.jdevimpl.webapp.editor.html.toolbar.StyleTransformationHelper#checkForDescendantWithSameAttrValue(oracle.bali.xml.model.XmlView, org.w3c.dom.Node)
	 */
	public boolean checkForDescendantWithSameAttrValue(XmlView v,
			Node styleContent)
	{
		return false;
	}

	private String mNs;   
}
