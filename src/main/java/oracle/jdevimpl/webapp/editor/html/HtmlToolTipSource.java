/*
 * Builds the tooltip text for the node under the mouse in the HTML designer. createToolTipText
 * picks the raw text from the node's source: a comment's data, the name or href of an enclosing
 * anchor for anchor text, a script's body or src, or an attribute of a few element kinds.
 * getToolTipText then passes that text to processToolTip, which either flattens newlines and
 * truncates, or expands entities and wraps the text as HTML. getFavoriteAttributeValue asks the
 * XML view's metadata resolver for the element's favorite property while holding the view's read
 * lock.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.io.IOException;
import java.util.Map;

import oracle.bali.xml.grammar.Grammar;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlView;
import oracle.jdeveloper.xml.dtd.DtdRegistry;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.jsp.JspEditorArb;
import oracle.jdevimpl.webapp.grammar.GrammarUtils;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.view.ToolTipSource;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HtmlToolTipSource
    implements ToolTipSource, EditorExtension
{

    /**
     * Selects the processing branch in processToolTip; as initialized to false, the single-line
     * truncating branch runs.
     */
    private static boolean MULTILINE = false;
    /**
     * Upper bound on single-line tooltip length in characters, read from the resource bundle's
     * integers.
     */
    private static int TOOL_TIP_MAX = JspEditorArb.getInteger(3);

    /**
     * Set in initExtension and cleared on release; getFavoriteAttributeValue reads it.
     */
    protected Editor _editor;

    public HtmlToolTipSource()
    {
        super();
    }

    public void initExtension( Editor editor )
    {
        editor.getViewManager().addToolTipSource(this);
        _editor = editor;
    }

    public void releaseExtension( Editor editor )
    {
        editor.getViewManager().setToolTipSource(null);
        _editor = null;
    }


    public String getToolTipText( EditPosition position, int x, int y )
    {
        if (position == null)
            return null;

        String toolTip = createToolTipText(position);
        if (toolTip != null)
        {
            // The node's namespace URI is passed on so entity expansion in the multi-line branch
            // can use it.
            toolTip = processToolTip(toolTip, position.getNode().getContentInfo().getNamespaceUri());
        }
        return toolTip;
    }

    /**
     * Text without a newline is returned untouched whichever branch is selected.
     */
    protected final String processToolTip( String toolTip, String namespaceURI )
    {
        //Does it have new lines ?
        if (toolTip.indexOf('\n') == -1)
            return toolTip;//nothing to process - return original

        if (MULTILINE)
        { //MULTILINE TOOLTIP
            try
            {
                toolTip = ' ' + toolTip + ' ';// need to add spaces (at least one before first entity and at least one after last entity
                Grammar grammar = DtdRegistry.getGrammarDefinition(null, "html", "http://www.w3.org/TR/html4/loose.dtd"); //todo: this should be done dynamically
                // Entity values come from the HTML 4 loose grammar, expanded into the padded text.
                // An IOException leaves the padded text unwrapped.
                Map entityMap = GrammarUtils.getEntityValues(grammar);
                toolTip = new String(MetadataUtils.expandEntities(toolTip, null, entityMap, namespaceURI, true));
                // Swing renders tooltip text that starts with <html> as HTML, so newlines become
                // <br> line breaks.
                toolTip = "<html> <p>" + toolTip.replaceAll("\n", "<br>") + "</p> </html>";
            }
            catch (IOException ioExc)
            {
                //NO OP
            }
        }
        else
        {// MONOLINE TOOLTIP
            // Example, assuming a limit of 10: a 12-character string is trimmed, then cut to its
            // first 7 characters plus "...", 10 in all.
            toolTip = toolTip.replace('\n', ' ');
            if (toolTip.length() > TOOL_TIP_MAX)
            {//limit size
                toolTip = toolTip.trim();
                toolTip = toolTip.substring(0, Math.min(toolTip.length(), TOOL_TIP_MAX - 3)) + "...";
            }
        }

        return toolTip;
    }

    /**
     * Returns null when the view node has no source node, or when the node is not a comment,
     * anchor text, script, or one of the element kinds listed below.
     */
    protected String createToolTipText( EditPosition position )
    {
        Node content = position.getNode().getSourceNode();
        if (content == null)
            return null;
        if (content.getNodeType() == Node.COMMENT_NODE)
        {
            return ((Comment)content).getData();
        }

        Object nodeID = null;
        // The parent is kept only when it is an element; otherwise it is null.
        Element parent = content.getParentNode() instanceof Element ? (Element)content.getParentNode() : null;
        // For text directly inside an anchor, the anchor's name attribute is used, falling back to
        // href when name is empty.
        if (content.getNodeType() == Node.TEXT_NODE && parent != null && HtmlMetadataKeys.A_EL.equals(MetadataUtils.getNodeId(
            parent)))
        {
            String name = parent.getAttributeNS(null, "name");
            return (name == null || name.length() == 0)
                ? parent.getAttributeNS(null, "href")
                : name;
        }

        nodeID = MetadataUtils.getNodeId(content);
        // Concatenates the data of text and comment children in document order. A script with no
        // such content falls back to its src attribute.
        if (HtmlMetadataKeys.SCRIPT_EL.equals(nodeID))
        {
            StringBuffer sb = new StringBuffer();
            Node child = content.getFirstChild();
            while (child != null)
            {
                if (child.getNodeType() == Node.COMMENT_NODE || child.getNodeType() == Node.TEXT_NODE)
                {
                    sb.append(((CharacterData)child).getData());
                }
                child = child.getNextSibling();
            }
            if (sb.length() == 0)
            {
                return ((Element)content).getAttributeNS(null, "src");
            }
            return sb.toString();
        }


        if (content.getNodeType() == Node.TEXT_NODE)
        {
            if (content.getParentNode() != null)
                if (HtmlMetadataKeys.A_EL.equals(MetadataUtils.getNodeId(content.getParentNode())))
                {
                    content = content.getParentNode();
                    nodeID = HtmlMetadataKeys.A_EL; //adjust to tag node for obtain tooltip
                }
        }

        // Text inside abbr is promoted to the abbr element so that the attribute lookup below
        // applies to it.
        if (content.getNodeType() == Node.TEXT_NODE)
        {
            if (content.getParentNode() != null)
                if (HtmlMetadataKeys.ABBR_EL.equals(MetadataUtils.getNodeId(content.getParentNode())))
                {
                    content = content.getParentNode();
                    nodeID = HtmlMetadataKeys.ABBR_EL; //adjust to tag node for obtain tooltip
                }
        }

        // Only img, area, applet, input, a, object and abbr elements produce an attribute-based
        // tooltip.
        if (!HtmlMetadataKeys.IMG_EL.equals(nodeID) && !HtmlMetadataKeys.AREA_EL.equals(nodeID) && !HtmlMetadataKeys.APPLET_EL.equals(
            nodeID) && !HtmlMetadataKeys.INPUT_EL.equals(nodeID) && !HtmlMetadataKeys.A_EL.equals(nodeID) &&
            !HtmlMetadataKeys.OBJECT_EL.equals(nodeID) && !HtmlMetadataKeys.ABBR_EL.equals(nodeID))
            return null;

        Element element = (Element)content;
        // Takes the first non-empty value among the favorite attribute, href, src, name and code.
        // Because getFavoriteAttributeValue returns the node name when no favorite property is
        // defined, the later fallbacks run only when that value is null or empty.
        String tip = getFavoriteAttributeValue(element);
        if (tip == null || tip.length() == 0)
        {
            tip = element.getAttributeNS(null, "href");
            if (tip == null || tip.length() == 0)
            {
                tip = element.getAttributeNS(null, "src");
                if (tip == null || tip.length() == 0)
                {
                    tip = element.getAttributeNS(null, "name");
                    if (tip == null || tip.length() == 0)
                    {
                        tip = element.getAttributeNS(null, "code");
                    }
                }
            }
        }
        return tip;
    }

    /**
     * The read lock is taken around the resolver calls and always released in finally. Returns
     * null when there is no XML view.
     */
    private String getFavoriteAttributeValue( Node domNode )
    {
        if (_editor.getXmlViewContext().getXmlView() == null)
            return null;
        XmlView view = _editor.getXmlViewContext().getXmlView();
        if (view == null)
            return null;
        view.acquireReadLock();
        try
        {
            XmlMetadataResolver resolver = view.getXmlMetadataResolver();
            boolean hasFavAttr = resolver.getFavoriteProperty(domNode) != null;
            String favAttrValue = resolver.getFavoritePropertyValue(domNode);
            if (favAttrValue != null)
            {
                return favAttrValue;
            }
            else
            {
                // A defined favorite property with no value gives null; an element without a
                // favorite property gives its node name, such as "img".
                return hasFavAttr ? favAttrValue : domNode.getNodeName();
            }
        }
        finally
        {
            view.releaseReadLock();
        }
    }
}
