/*
 * Provides class information for an editing context: the class names declared across the
 * document's valid style sheets, and the CSS values a node would get for each chosen class name.
 * Resolution works on one clone of the node. For each name, it sets the clone's class attribute to
 * that name, drops its style attribute and asks the manager's values assigner for fresh values
 * with no parent.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import oracle.jdevimpl.webapp.model.content.dom.GenericDocument;
import oracle.jdevimpl.webapp.model.content.dom.InternalNode;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.css.CSSManager;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;
import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;
import oracle.jdevimpl.webapp.model.css.dom.DocumentUtils;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.ODocumentCSS;

public class HtmlCssContext
implements    DocumentUtils.CSSContext
{
    public final CSSManager<ONode>  cssManager;
    public final ODocumentCSS       cssDocument;
    public final ONode              node;

    public HtmlCssContext(CSSManager<ONode> cssManager, ODocumentCSS cssDocument, ONode node)
    {
        this.cssManager = cssManager;
        this.node = node;
        this.cssDocument = cssDocument;
    }

    /**
     * Returns an empty list when there is no CSS document or no valid style sheets. Otherwise it
     * returns a HashSet, so a class declared in several sheets appears once.
     */
    public Collection<String> getUsedClasses()
    {
        if (cssDocument == null)
        {
            return Collections.emptyList();
        }

        Iterable<OCSSStyleSheet> styles = cssDocument.getStylesManager().getValidStyles();
        if (styles == null)
        {
            return Collections.emptyList();
        }

        Collection<String> classes = new HashSet<String>();
        for (OCSSStyleSheet style : styles)
        {
            DocumentUtils.collectClasses(style, classes);
        }
        return classes;
    }


    /**
     * Keys of the map are the requested class names. The map stays empty when node is null or
     * cannot be resolved.
     */
    public Map<String, CSSValues> resolveClassStyles(Collection<String> classNames)
    {
        Map<String, CSSValues> resolvedStyles = new HashMap<String, CSSValues>();

        if (node != null)
        {
            getClassProperties(cssManager, node, classNames, resolvedStyles);
        }
        return resolvedStyles;
    }


    /**
     * Nothing is resolved for a detached node or a node whose content type is not 1, meaning not
     * an element. One clone is reused for every name, so each pass overwrites the class set by the
     * previous one.
     */
    private static void getClassProperties(CSSManager<ONode> cssManager, ONode node, Collection<String> classNames, Map<String, CSSValues> resolvedStyles)
    {
        ODocument document = node.getDocument();
        // only element nodes (content type 1) are resolved
        if (document == null || node.getOContentType() != 1)
        {
            return;
        }

        DocumentStylesManager stylesManager = document.getStylesManager();
        CSSValuesAssigner<ONode> valuesAssigner =
                cssManager.getCSSValuesAssigner(node, stylesManager.getMedia());
        final ONode clonedNode = (ONode) node.clone(-1);
        final InternalNode internalNode = clonedNode != null && (clonedNode instanceof InternalNode) ?
                (InternalNode)clonedNode : null;

        for (String className : classNames)
        {
            CSSValues values = getClassProperties(valuesAssigner, document, internalNode, clonedNode, className);
            resolvedStyles.put(className, values);
        }
    }


    /**
     * The class and style attributes are changed while the clone's document is set to null. The
     * clone is then reattached only when the document is a GenericDocument. For example, className
     * "warning" gives the clone class="warning" and no inline style. Because the parent values are
     * null, the result holds only what the rules matching that class give, with nothing inherited
     * from ancestors.
     */
    private static CSSValues getClassProperties(CSSValuesAssigner<ONode> valuesAssigner, ODocument document, InternalNode internalNode, final ONode clonedNode, String className)
    {
        if (internalNode != null)
        {
            internalNode.setDocument(null);
        }

        clonedNode.setAttribute("class", className);
        clonedNode.removeAttribute("style");
        if (internalNode != null && (document instanceof GenericDocument))
        {
            internalNode.setDocument((GenericDocument)document);
        }
        final CSSValues values = valuesAssigner.createCSSValues(clonedNode, null);
        return values;
    }
}
