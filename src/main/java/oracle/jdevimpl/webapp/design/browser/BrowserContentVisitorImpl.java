package oracle.jdevimpl.webapp.design.browser;

import java.io.Writer;

import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.util.ContentVisitorImpl;

/**
 * <p>Client visitor for the content model
 * used for designing JSP/JSPX files. The
 * functionality duplicates the functionality
 * of the superclass but deals with the
 * subtle difference between text output
 * (which would be in a <code>pre</code> element)
 * and html coming from the content model.</p>
 */
public class BrowserContentVisitorImpl extends ContentVisitorImpl
{
    /**
     * Builds the design-time HTML text for a view document into the given writer; JDevClient then
     * trims and serves this text.
     */
    public BrowserContentVisitorImpl(Writer writer)
    {
    super(writer);
    }
    
    /**
     * Set by visitContent for the node now being visited and read by preVisit, which runs from
     * preAccept. Each node clears it on entry, so a child never inherits its parent's value.
     */
    private boolean isEl = false;
    public void visitContent(ONode content)
    {
    boolean doNotIgnore = true;
    isEl = false;
    
    if (content.getSourceNode() != null && content.getSourceNode().getNodeName() != null)
    {
        String s = content.getSourceNode().getNodeName();
        if (s.endsWith("elExpression") || s.endsWith("elDeferredExpression") || s.endsWith("jsfElExpression"))
            isEl = true;

        /* Directives, f:loadBundle and jsp:include nodes are not rendered themselves */
        if (
        (s.contains("jsp:directive.")) ||
        (s.contains("f:loadBundle")) ||
        (s.contains("jsp:include"))
        )
        doNotIgnore = false;

    }
    OAttribute oa = null;
    // Node types without attribute support throw here; they are handled as if they had no
    // "ora_dte" attribute.
    try{ 
    	oa = content.getAttribute("ora_dte");
    }catch (UnsupportedOperationException uoex) { }
    if(oa != null)
    	doNotIgnore = false;

    // Skipped nodes still have their children visited below. Only the node's own pre and post
    // output is left out.
    if (doNotIgnore) content.preAccept(this);
    if (content.mayHaveChildren())
    {
        // Delegate the call to children;
        int childCount = content.getChildCount();
        if (childCount > 0)
        {
        // Indentation depth for the markup; it is raised only while children are being visited.
        tabCount++;
        for (int i = 0; i < childCount; i++)
        {
            ONode child = content.getChildAt(i);
            visitContent(child);
        }
        tabCount--;
        }
    }
    if (doNotIgnore) content.postAccept(this);
    }
    
    /**
     * <p>In addition to the behavior of the superclass,
     * converts EL text content between comments to
     * spaces (&nbsp;).</p>
     * @param text Text
     */
    public void preVisit(OTextContent text)
    {
    // Inside a pre element, indentation and line breaks would show as visible text, so both are
    // left out there.
    boolean inPre = insidePre(text);
    try
    {        
        if (!inPre)
        {
        for (int i = 0; i < tabCount; i++)
            _mWriter.write("  ");
        }		

        _mWriter.write("<!--");
        writeSourceNodeRef(text);
        _mWriter.write("-->");
        
        char[] textArray = MetadataUtils.
          expandEntities(normalizeEOL(text.getText()), null,
                 _mEntityMap, 
                 text.getParent().getContentInfo().
                 getNamespaceUri(), true);
        // Text shorter than three characters cannot hold "#{}", so the flag is cleared even when
        // the node name marked it as EL.
        if (textArray.length >= 3)
        {
        	/* Text of the form #{...} is treated as an EL expression */
        	if (isEl || isExpressionLanguage(textArray))
	        {
        		isEl = true;
	        }
        }
        else
        	isEl = false;
        // An EL expression is shown as a single non-breaking space rather than as its raw text.
        if (isEl)
        	_mWriter.write("&nbsp;");
        else
        	_mWriter.write(textArray);
        if (!inPre) _mWriter.write(eol);
    }
    catch (Exception e)
    {
        e.printStackTrace();
    }
    }
    
    /**
     * Leading and trailing spaces are skipped, but only ' ', not tabs. Spaces may also sit between
     * '#' and '{'. The middle is not checked. Example: "  #{ bean.x } " and "# {a}" give true;
     * "#{a} text" gives false.
     */
    private boolean isExpressionLanguage(char[] cbuf)
    {
    int pointer = 0;
    boolean proceed = false;
    for (; pointer <= cbuf.length - 1; pointer++)
    {
    	if (cbuf[pointer] == '#')
    	{
    		proceed = true;
    		break; 
    	}
        /* Ignore spaces, if any */
        if (cbuf[pointer] != (char)' ')
        	break;
    }
    
    if (proceed == false) return false; else proceed = false;
    // Moves past the '#' that was just found. If '#' was the last character, the loop below does
    // not run and the method returns false.
    pointer++; // Increment pointer to avoid recheck '#'
    for (; pointer <= cbuf.length - 1; pointer++)
    {
    	if (cbuf[pointer] == '{')
    	{
    		proceed = true;
    		break; 
    	}
        /* Ignore spaces, if any */
        if (cbuf[pointer] != (char)' ')
        	break;
    }
    
    if (proceed == false) return false; else proceed = false;
    
    for (pointer = cbuf.length - 1; pointer >= 0; pointer--)
    {
    	if (cbuf[pointer] == '}')
    	{
    		proceed = true;
    		break; 
    	}
        /* Ignore spaces, if any */
        if (cbuf[pointer] != (char)' ')
        	break;
    }
    
    return proceed;
    }

    private String convertCharArrayToString(char[] cbuf)
    {
    StringBuilder sb = new StringBuilder();
    sb = sb.append(cbuf, 0, cbuf.length);
    return sb.toString();
    }
}
