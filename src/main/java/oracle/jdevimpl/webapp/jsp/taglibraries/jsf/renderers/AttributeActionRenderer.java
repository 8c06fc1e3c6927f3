/*
 * Serves as the design-time renderer for an "attribute" tag, which sets a named attribute on its
 * parent tag. When asked for the value adapter of this tag's own "value" attribute, it works out
 * the parent attribute's name, evaluating EL if needed. It then builds the parent's element and
 * attribute keys and asks the parent's renderer for its user-text value adapter. If that renderer
 * is not a FacesActionRenderer, this renderer is asked instead. If any step yields nothing, the
 * inherited adapter for the tag's own attribute is used.
 */
package oracle.jdevimpl.webapp.jsp.taglibraries.jsf.renderers;

import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.XmlKey;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer;
import oracle.jdevimpl.webapp.design.renderer.el.ELUtils;
import oracle.jdevimpl.webapp.design.renderer.el.ValueAdapter;
import oracle.jdevimpl.webapp.design.renderer.el.valueadapters.NullExpressionValueAdapter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AttributeActionRenderer extends FacesActionRenderer
{
    @Override
    protected ValueAdapter getTagAttributeValueAdapter(DesignTimeDocumentContext docContext,
                                                                Node jspNode, Attr attr,
                                                                XmlKey attrKey)
    {
        // Only the "value" attribute is redirected to the parent; every other attribute goes
        // straight to the superclass.
        if ("value".equals(attrKey.getLocalName()))
        {
            // name of the parent tag's attribute that this tag sets
            String parentAttrName = getAttributeName(docContext, jspNode);
            Node parentNode = jspNode.getParentNode();
            if ((parentAttrName != null) && (parentNode != null))
            {
                // get the containing tag and its attribute
                XmlKey parentNodeKey = getElementKey(parentNode);
                QualifiedName parentAttrQName = QualifiedName.getQualifiedName(parentAttrName);
                XmlKey parentAttrKey = getAttributeKey(docContext, parentNodeKey, parentAttrQName);
                // get the containing tag's renderer
                DesignTimeRenderer dtr = docContext.findDesignTimeRenderer(parentNode);
                // Falling back to this renderer keeps the lookup working when the parent has no
                // Faces renderer; the node and key passed on are still the parent's.
                FacesActionRenderer parentRenderer = (dtr instanceof FacesActionRenderer)? (FacesActionRenderer)dtr : this;
                // find the user text value adapter
                ValueAdapter valueAdapter = parentRenderer.getTagAttributeUserTextValueAdapter(docContext, parentNode,
                                                                                                    parentAttrKey);
                // A null adapter, for example for an attribute the parent does not know, falls
                // through to the default adapter for this tag's own attribute.
                if (valueAdapter != null)
                    return valueAdapter;
            }
        }
        return super.getTagAttributeValueAdapter(docContext, jspNode, attr, attrKey);
    }

    /**
     * Return the attribute name, evaluated if it is an expression.
     */
    public static String getAttributeName(DesignTimeDocumentContext docContext, Node jspNode)
    {
        // Precondition: the node is an element named "attribute"; the Element cast on the next
        // line fails for any other node type.
        assert "attribute".equals(jspNode.getLocalName());
        String attributeName = ((Element)jspNode).getAttribute("name");
        // For example, name="#{bean.attrName}" is evaluated in the design-time context to a
        // string, while a literal name such as "styleClass" is returned unchanged.
        if (ELUtils.isEvalExpression(attributeName))
        {
            try
            {
                attributeName = ELUtils.evaluateValueExpression(docContext, attributeName, String.class,
                                                                NullExpressionValueAdapter.INSTANCE).toString();
            }
            catch (Throwable t)
            {
                // Any evaluation failure, including a null result whose toString throws, becomes
                // null, so callers must handle a null name.
                attributeName = null;
            }
        }
        return attributeName;
    }
}
