package oracle.jdevimpl.webapp.jsp.tag;

import java.util.Iterator;

import oracle.bali.xml.addin.XMLSourceNode;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.jdeveloper.webapp.utils.WebDocumentUtil;
import oracle.jdevimpl.webapp.editor.EditorCustomizer;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.util.WebAppNodeObserver;

import org.w3c.dom.Node;

/**
 * An extension to the visual jsp editor
 *
 */
public class TagEditorCustomizer extends EditorCustomizer
{
    public TagEditorCustomizer()
    {
    }

    @Override
    public boolean setInitialSelection(LayoutXmlView layoutView)
    {
        XMLSourceNode ideSource = layoutView.getViewContext().getXmlContext().getIdeDocument();

        /* Based on the version of the project we want to set the inital selection
         * to be the actual node. 
         */
        AbstractModel model = layoutView.getBaseModel();
        XmlKey tagKey = null;
        // Only classic tag files get special handling; for the XML form of a tag file tagKey stays
        // null and the super class chooses the selection.
        if ((Object) ideSource instanceof JspTagSourceNode) {
            
            /* Get the web.xml associated with this project so that we can get the web app version */
            WebAppNodeObserver observer = WebAppNodeObserver.getObserver(layoutView.getViewContext().getXmlContext().getProject());
            // The web app version picks which tag namespace to search; any value other than the
            // two handled leaves tagKey null and trips the assertion when assertions are on.
            int version = observer.getWebAppVersion();

            /* Based on the version of the web.xml, let's see if it is 2.0 or 2.1 and do some appropriate logic */
            if (516 == version) {    /* jsp 2.0/java ee 1.4 */
                String ns = WebDocumentUtil.findJspNamespace(model, "http://java.sun.com/JSP/Page/2.0/Tag");
                tagKey = ImmutableXmlKey.createElementKey(ns, "directive.tag");
            } else if (517 == version) {    /* jsp 2.1/java ee 5 */
                String ns = WebDocumentUtil.findJspNamespace(model, "http://java.sun.com/JSP/Page/2.1/Tag");
                tagKey = ImmutableXmlKey.createElementKey(ns, "directive.tag");
            } else {
                /* Don't know about this version of the web app...  */
                assert false;
            }
        } else if ((Object) ideSource instanceof JspTagXSourceNode){
        }

        if (tagKey != null) {
            boolean selectionSet = false;
            try {
                // Setting the selection happens inside a transaction that is committed only when a
                // directive node is found.
                model.startTransaction(new TransactionOptions("Set initial selection", true));
    
                Iterator iter = XmlDomUtils.findXmlKeyNodes(model, tagKey);
                if (iter.hasNext()) {
                    Node tagNode = (Node) iter.next();
    
                    /* Position the cursor after the tag directive node 
                     */
                    DomPosition cursor = DomPositionFactory.after(tagNode);
                    XmlDomUtils.setSelection(model, cursor);
                    
                    model.commitTransaction();
                    selectionSet = true;
                }
            } catch (XmlCommitException exc) {
                selectionSet = false;
            } finally {
                // Any path that did not commit, including no matching node or a commit failure,
                // rolls the transaction back so none is left open.
                if (!selectionSet) {
                    model.rollbackTransaction();
                }
            }
            return selectionSet;
        } else {
            /* Don't know how to handle the selection so let's just return and
             * let the super class figure it out...
             */
            return super.setInitialSelection(layoutView); 
        }
    }
}
