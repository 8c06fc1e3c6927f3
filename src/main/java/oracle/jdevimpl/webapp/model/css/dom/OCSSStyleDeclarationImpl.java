/*
 * Holds a CSS style declaration that either stands alone for an explicitly named CSS version or is
 * bound to one attribute of an owner element. The constructors set exactly one of the version or
 * the owner and attribute pair, and getCSSVersion and textChanged branch on which one was set. A
 * standalone declaration reports its own version and ignores text changes. An inline declaration
 * takes its version from the owner's document and writes edited text back into the attribute.
 */
package oracle.jdevimpl.webapp.model.css.dom;

import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.OElement;

public class OCSSStyleDeclarationImpl
    extends AbstractCSSStyleDeclaration {

    public OCSSStyleDeclarationImpl( String targetCSSVersion ) {
        super(null);
        if (targetCSSVersion == null)
            throw new IllegalArgumentException("CSS Style declaration must be for specific CSS version.");
        m_CSSVersion = targetCSSVersion;
        m_AttributeName = null;
        m_OwnerElement = null;
    }

    public OCSSStyleDeclarationImpl( OElement element, String attributeName ) {
        super(null);
        if (element == null)
            throw new IllegalArgumentException("Inline CSS Style declaration must be attached to the element.");
        if (attributeName == null)
            throw new IllegalArgumentException("Inline CSS Style declaration must be " +
                                               "attached to the element's attribute.");
        m_OwnerElement = element;
        m_AttributeName = attributeName;
        m_CSSVersion = null;
    }

    /**
     * Resolution order is the explicit version first. Otherwise the owner element is non-null by
     * construction, so its document's styles manager decides, with a fixed default namespace
     * string used when the element has no document.
     */
    protected String getCSSVersion() {
        if (m_CSSVersion != null)
            return m_CSSVersion;
        if (m_OwnerElement.getDocument() != null)
            return m_OwnerElement.getDocument().getStylesManager().getTargetCSSVersion();
        else
            return "http://xmlns.oracle.com/jdev/webapp/css";
    }

    @Override
    public void setLoading( boolean loading ) {
        super.setLoading(loading);
    }

    /**
     * Does nothing for a standalone declaration, because its owner element is null.
     */
    protected void textChanged(String newText) {
        OElement element = getOwnerElement();
        if (element != null) {
            boolean startTxn;
            ODocument doc =  element.getDocument();

            // An edit is opened only when the document exists, is not delivering events and has
            // notifications enabled, so no edit begins from inside event delivery. The finally
            // block closes exactly the edit that was opened, even if the attribute update throws.
            startTxn = (doc != null && !doc.isDeliveringEvents() && doc.getNotificationsEnabled());
            if (startTxn)
                doc.beginEdit("Update style");
            try {
                // Null or empty text removes the attribute rather than leaving it set to an empty
                // value.
                if (newText != null && newText.length() != 0)
                    element.setAttribute(m_AttributeName, newText);
                else
                    element.removeAttribute(m_AttributeName);
            } finally {
                if (startTxn)
                    doc.endEdit();
            }
        }
    }

    protected OElement getOwnerElement() {
        return m_OwnerElement;
    }


    private final OElement m_OwnerElement;
    private final String m_AttributeName;
    private final String m_CSSVersion;
}
