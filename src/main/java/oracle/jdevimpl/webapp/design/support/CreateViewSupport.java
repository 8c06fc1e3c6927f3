/*
 * Turns the text captured from a design-time render into view nodes and splices them into the
 * document's view. prepareView unescapes that text, swaps registered replacement markup between
 * marker comments, parses it under a placeholder div kept as a context attribute, and records
 * request data for the browser view. createView reads the div back and, holding the XmlView read
 * lock, maps source nodes to view nodes in a fixed series of passes, rewrites include-relative
 * URLs, prunes empty text and moves the result into the view. createView reads what prepareView
 * stored through the GENERATED_ONODES and COMPONENT_DATA attributes, so prepareView must run
 * first.
 */
package oracle.jdevimpl.webapp.design.support;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversalNodeIterator;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlView;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.utils.DesignTimeFacesMarkerUtils;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.support.http.DesignTimeHttpServletResponse;
import oracle.jdevimpl.webapp.design.util.PerfUtils;
import oracle.jdevimpl.webapp.design.view.TemplateTextUtils;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.OCommentContent;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.OElementCSSInlineStyle;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.DocumentUtil;

import org.w3c.dom.Node;

/**
 * Builds the design time view of a document from the rendered response:
 * <ul>
 * <li>Parses the rendered response into view nodes</li>
 * <li>Maps the source nodes to the generated view nodes</li>
 * <li>Inserts the generated view nodes into the view document</li>
 * </ul>
 */
public final class CreateViewSupport {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private CreateViewSupport() {
    }

    /**
     * Context attribute key for the placeholder div that prepareView fills with parsed view nodes
     * and createView consumes.
     */
    private static final String GENERATED_ONODES =
        "CreateViewSupport.GENERATED_ONODES";
    /**
     * Context attribute key for the component data map; prepareView stores it on every call, and
     * createView attaches it to the view only when it is non-null.
     */
    private static final String COMPONENT_DATA =
        "CreateViewSupport.COMPONENT_DATA";


    /**
     * The response must be a DesignTimeHttpServletResponse, since it is cast without a check
     * before reading. Text is handled in a fixed order: unescaping, then replacement markup found
     * by searching for marker text, then removal of the dte processing instruction, and only then
     * parsing, because once parsed the markers are comment nodes rather than searchable text. The
     * browser view attributes are recorded even when the output cannot be read.
     */
    public static void prepareView(DesignTimeDocumentContext docContext,
                                   HttpServletRequest request,
                                   HttpServletResponse response) {
        //get the component data for the document
        Map<String, List<Object>> componentData = ComponentDataSupport.getComponentData(request);
        // Stored before the output is read, so this attribute is replaced on every call even when
        // no new view nodes are produced.
        docContext.setAttribute(COMPONENT_DATA, componentData);
        
        // Null means reading the buffered output threw; no new placeholder is then stored, and
        // only the browser view attributes are updated.
        String htmlResponse =
            _getHtmlOutput((DesignTimeHttpServletResponse)(response));
        if (htmlResponse != null) {
            //unescape
            htmlResponse = _unescape(htmlResponse);
            
            // Debug dump of the unescaped text before replacement markup is applied, written
            // beside the document's file with a fixed suffix.
            if (Debug.DEBUG_GENERATED_DUMP) {
                String generatedPreparsedFile =
                    docContext.getURL().getFile() + ".generatedPreparsed.txt";
                
                _dump(generatedPreparsedFile, htmlResponse);
            }
            //replace the markup registered for replacement before
            //the htmlResponse is parsed.
            StringBuilder htmlResponseBuilder =
                new StringBuilder(htmlResponse);
            // Replacement runs on the raw text because _processIndividually and _processAll locate
            // spans by searching for marker comments as strings; the StringBuilder lets each
            // entry's replacements happen in place instead of rebuilding the string every time.
            _processReplacementMarkup(docContext, htmlResponseBuilder);
            htmlResponse = htmlResponseBuilder.toString();
            //process the <?dte ?> tag (removing it).
            htmlResponse = htmlResponse.replace("<?dte ?>", "");
            
            String defaultHtmlNamespace =
                DesignTimeUtil.getDefaultHtmlNamespace(docContext);

            OViewDocument jspViewDocument = docContext.getViewDocument();
            // The div is only a temporary parent: parsing puts the generated nodes under it, the
            // mapping passes in createView walk it, and in a full render its children are later
            // moved into the view root, leaving it empty.
            ONode placeHolder =
                jspViewDocument.createNode(defaultHtmlNamespace,
                                           HtmlMetadataKeys.DIV_EL_NAME);
            //construct onodes 
            try {
                // Builds view nodes owned by jspViewDocument from the response text under
                // placeHolder, so the current view is not touched until createView runs.
                DesignTimeUtil.parse(docContext, jspViewDocument, placeHolder,
                                     htmlResponse);
            } finally {

            }

            // Second dump, showing the parsed tree before any mapping pass has run.
            if (Debug.DEBUG_GENERATED_DUMP) {
                String generatedPreprocessedFile =
                    docContext.getURL().getFile() + ".generatedPreprocessed.txt";
                DocumentUtil.dump(generatedPreprocessedFile, placeHolder);
            }
            
            // Only a successfully read response replaces the stored placeholder.
            docContext.setAttribute(GENERATED_ONODES, placeHolder);
        }
        
        //use the requestURI as the key for linking to the browser view
        _setupBrowserView(docContext, 
                          request.getRequestURI(), 
                          request.getPathInfo());
    }
    
    /**
     * Must follow prepareView on the same context, since it reads the placeholder and component
     * data that call stored. The XmlView read lock is held for every mapping pass and tree edit
     * and is released in a finally block even if a pass throws; the debug dump and the node issue
     * report run after release. Without a change root the whole view is rebuilt, otherwise only
     * the view nodes of the change root are swapped.
     */
    public static void createView(DesignTimeDocumentContext docContext) {
        
        ONode placeHolder =
            (ONode)docContext.getAttribute(GENERATED_ONODES);

        if (placeHolder != null) {       
            OViewDocument jspViewDocument = docContext.getViewDocument();
            XmlView xmlView = docContext.getXmlView();
            //hold the read lock while the view node map is updated
            xmlView.acquireReadLock();
            try {
                // A null render root means a full render; a non-null one limits unmapping,
                // remapping and replacement to that source subtree.
                Node changeRoot = docContext.getRenderRootNode();
                ONode viewRoot = jspViewDocument;
                // On a rebuild viewRoot stays the view document itself, so a full render replaces
                // the document's top-level view children.
                if (!docContext.isRebuild()) {
                    ///////------- BEGIN - Correlate viewRoot with changeRoot ---- //////////
                    //get the tree traversal
                    TreeTraversal treeTraversal =
                        xmlView.getTreeTraversal();
                    //get the root of the document
                    Node root = xmlView.getDocument();
                    //get the current ShowContent
                    viewRoot = DesignTimeUtil.getShowContent(docContext);

                    // When the shown content is the whole document, the insertion point is taken
                    // from the view nodes of the source document's last top-level child rather
                    // than from the document node.
                    if (viewRoot == jspViewDocument) {

                        int cnt = treeTraversal.getChildCount(root);
                        Node lastChild =
                            DomUtils.getChildAtIndex(treeTraversal, root,
                                                     cnt - 1);
                        // The view nodes of that last child are passed to getDTEInsertion, whose
                        // result becomes viewRoot.
                        Object jspRootViewObject =
                            jspViewDocument.getViewNodesFromSourceNode(lastChild);

                        viewRoot =
                                DesignTimeUtil.getDTEInsertion(jspRootViewObject);
                    }
                    //get a tree traversal node iterator for the document
                    TreeTraversalNodeIterator titer =
                        new TreeTraversalNodeIterator(treeTraversal, root);
                    Node jspNode = null;
                    // Walks source nodes in traversal order up to the node behind viewRoot; the
                    // first view or subview node met before it redirects viewRoot to the insertion
                    // point of its parent's view nodes. If viewRoot's own source node is reached
                    // first, the loop stops and viewRoot is unchanged.
                    while ((jspNode = titer.nextNode()) != null) {
                        if (jspNode != viewRoot.getSourceNode()) {
                            // Nodes that cannot have a design-time renderer are skipped before the
                            // more specific view or subview test.
                            if (!DesignTimeUtil.mayHaveDesignTimeRenderer(jspNode,
                                                                          docContext)) {
                                continue;
                            }
                            //is this it
                            if (FacesUtils.isViewOrSubView(jspNode)) {
                                //we need to get the render parent here,  since 
                                // the  change nodes will be children of it.
                                Node viewRootSource =
                                    docContext.getXmlView().getTreeTraversal().getParentNode(jspNode);
                                Object jspRootViewObject =
                                    jspViewDocument.getViewNodesFromSourceNode(viewRootSource);
                                viewRoot =
                                        DesignTimeUtil.getDTEInsertion(jspRootViewObject);
                                
                                // Only the first matching view or subview is used; later ones are
                                // never examined.
                                break;
                            }
                        } else {
                            break;
                        }

                    }
                    //Detach the node iterator
                    titer.detach();
                    ///////------- END - Correlate viewRoot with changeRoot ---- //////////
                }
                //////// ----- BEGIN - Adjust Nodes for Change ----- //////////
                //Adjust the view for the changes
                //cleanup the map - after any re render
                try {

                    // Captured before the mappings are removed, because _handlePartialRender needs
                    // the old view nodes to know where in the view tree the new ones go.
                    List<ONode> oldViewNodes = null;
                    if (changeRoot != null) {
                        //get the current view nodes associated with the change root before performing the remapping.
                        oldViewNodes =
                                _getViewNodesFromSourceNode(jspViewDocument, changeRoot);
                        //remap only the view nodes associated with the change changeRoot
                        //need to remove the current mappings
                        //get the tree traversal
                        TreeTraversal traversal =
                            xmlView.getTreeTraversal();
                        //get a tree traversal node iterator for the document
                        TreeTraversalNodeIterator titer =
                            new TreeTraversalNodeIterator(traversal, changeRoot);
                        // Clearing the mappings of the change subtree first lets the passes below
                        // rebuild them from the new output alone, without stale view nodes left
                        // from the previous render.
                        Node jspNodeChild = null;
                        //iterate over all the children of changeRoot
                        while ((jspNodeChild = titer.nextNode()) != null) {
                            //remove mapping
                            jspViewDocument.removeMapSourceNodeToViewNode(jspNodeChild);
                        }

                    }
                    //map all foreign source nodes to ONodes
                    _mapForeignSourceNodeToView(docContext, jspViewDocument,
                                                changeRoot, placeHolder);
                    //replace all template text placeholders with their actual ONode representations
                    TemplateTextUtils.replaceTemplateTextPlaceHolders(docContext,
                                                                      jspViewDocument,
                                                                      changeRoot);
                    //Relativize any leading ../ in a URI.
                    _relativizeIncludeURLs(docContext, jspViewDocument);
                    
                    //look for empty text nodes in the subtree and prune
                    _pruneSubtree(DesignTimeUtil.getWebAppMetadataResolver(docContext),
                                  placeHolder);
                    //Without a changeRoot the children of viewRoot are replaced
                    //by the contents of the placeholder, otherwise only the
                    //view nodes of the changeRoot are replaced.
                    if (changeRoot == null) {
                        // Runs only after all mapping passes and pruning have finished on the
                        // placeholder. Children are removed from the last index down, so removing
                        // one never shifts the index of a child still to be removed.
                        for (int i = viewRoot.getChildCount() - 1; i >= 0;
                             i--) {
                            viewRoot.removeChildAt(i);
                        }
                        //now add the new Children
                        int count = placeHolder.getChildCount();
                        // count is read once because each append moves a child out of the
                        // placeholder and shrinks it, leaving index 0 as the next child. With
                        // three children the loop runs three times, each time taking the current
                        // first child, so their order is kept.
                        for (int i = 0; i < count; i++) {
                            ONode child = placeHolder.getChildAt(0);
                            viewRoot.appendChildTo(child);
                        }
                    } else {
                        // Swaps only the change root's old view nodes for its new ones, leaving
                        // the rest of the view in place.
                        _handlePartialRender(jspViewDocument, oldViewNodes,
                                             changeRoot);
                    }
                    //if component data exists, try and attach it to the DTR nodes.
                    Map<String, List<Object>> componentData =
                        (Map<String, List<Object>>)docContext.getAttribute(COMPONENT_DATA);
                    // Component data is attached last, once the view nodes and their mappings are
                    // final.
                    if (componentData != null) {
                        ComponentDataSupport.setComponentDataInView(docContext,
                                                          jspViewDocument,
                                                          componentData);
                    }
                    //////// ----- END - Adjust Nodes for Change ----- //////////
                } finally {

                }
            } finally {
                // Released here so the debug dump and issue reporting below run outside the lock.
                xmlView.releaseReadLock();
            }
            
            
            // Dump of the complete view document after every pass has run.
            if (Debug.DEBUG_GENERATED_DUMP) {
                String generatedPostprocessed =
                    docContext.getURL().getFile() +
                    ".generatedPostprocessed.html";
                DocumentUtil.dump(generatedPostprocessed, jspViewDocument);
            }
            //propagate node issue list to renderer service
            docContext.reportNodeIssues();
        }
    }
    
    /**
     * Restores characters that were written as placeholder tokens. Each regular-expression
     * replacement is guarded by an indexOf test on its token, so text without that token skips the
     * matcher entirely; the two comment-delimiter replacements and the dte instruction replacement
     * always run as plain string replacements.
     */
    private static String _unescape(String htmlResponse) {
        //unescape
        //replace oracle.dte.nbsp
        if (htmlResponse.indexOf("oracle.dte.nbsp") != -1) {
            htmlResponse =
                    DesignTimeRenderer.NBSP_DESIGN_TIME_PATTERN.matcher(htmlResponse).replaceAll("&nbsp;");
        }
        // Replace oracle.dte.brace with {
        if (htmlResponse.indexOf("oracle.dte.brace") != -1) {
            htmlResponse =
                    DesignTimeRenderer.BRACE_DESIGN_TIME_PATTERN.matcher(htmlResponse).replaceAll("{");
        }

        // Restoring angle brackets here means any markup spelled with these tokens is parsed as
        // elements rather than as text.
        if (htmlResponse.indexOf("oracle.dte.left") != -1) {
            htmlResponse =
                    DesignTimeRenderer.LEFT_DESIGN_TIME_PATTERN.matcher(htmlResponse).replaceAll("<");
        }
        // always replace the escaped &lt;!-- literal
        htmlResponse = htmlResponse.replace("&lt;!--", "<--");
        
        if (htmlResponse.indexOf("oracle.dte.right") != -1) {
            htmlResponse =
                    DesignTimeRenderer.RIGHT_DESIGN_TIME_PATTERN.matcher(htmlResponse).replaceAll(">");
        }
        // same logic as oracle.dte.left
        htmlResponse = htmlResponse.replace("--&gt;", "-->");
        
        if (htmlResponse.indexOf("oracle.dte.hash") != -1) {
            htmlResponse =
                    DesignTimeRenderer.HASH_DESIGN_TIME_PATTERN.matcher(htmlResponse).replaceAll("#");
        }

        if (htmlResponse.indexOf("oracle.dte.DQUOTE") != -1) {
            htmlResponse =
                    DesignTimeRenderer.DQUOTE_DESIGN_TIME_PATTERN.matcher(htmlResponse).replaceAll("\"");
        }
        //unescape the <?dte ?> tag
        htmlResponse = htmlResponse.replace("&lt;?dte ?&gt;", "<?dte ?>");
        // The result still contains the dte processing instruction; prepareView strips it only
        // after replacement markup has been applied.
        return htmlResponse;
    }
    
    /**
     * Writes text to a debug file, or to standard output when DEBUG_VIEW_DUMP_2_SYSOUT is set; the
     * file is still created and opened in the console case.
     */
    private static void _dump(String dumpFile, String htmlResponse) {
        PrintWriter dumpFilePWriter = null;

        try {
            File _dumpFile = new File(dumpFile);
            // createNewFile returns false when the file already exists, which does not matter
            // because FileWriter truncates it anyway.
            _dumpFile.createNewFile();

            dumpFilePWriter = new PrintWriter(new FileWriter(_dumpFile));

            if (Debug.DEBUG_VIEW_DUMP_2_SYSOUT) {
                dumpFilePWriter = new PrintWriter(System.out);
            }

            dumpFilePWriter.print(htmlResponse);
        } catch (Throwable t) {
            //the dump is for debugging only, failures are ignored
        } finally {
            // In the console case the writer wraps System.out, so it is flushed but not closed,
            // keeping standard output usable afterwards.
            if (dumpFilePWriter != null) {
                dumpFilePWriter.flush();
                if (!Debug.DEBUG_VIEW_DUMP_2_SYSOUT) {
                    dumpFilePWriter.close();
                }

            }
        }
    }

    /**
     * Applies every replacement registered on the context, keyed by node address, in the order the
     * collection iterates. Per address, the context decides whether each occurrence of the marker
     * pair is replaced separately or one span from the first before marker to the last after
     * marker is replaced at once.
     */
    private static void _processReplacementMarkup(DesignTimeDocumentContext docContext,
                                                  StringBuilder htmlResponse) {
        Collection<Map.Entry<String, String>> replacementMarkups =
            docContext.getReplacementMarkup();
        if (!replacementMarkups.isEmpty()) {
            try {

                ArrayList<String> nodeAddresses =
                    new ArrayList<String>(1);
                // A one-element list is reused for every entry: its single slot is overwritten
                // with the current address, because both helpers accept a list of addresses.
                nodeAddresses.add(null);

                for (Map.Entry<String, String> replacementMarkupEntry :
                     replacementMarkups) {
                    String nodeAddress = replacementMarkupEntry.getKey();
                    String replacementMarkup =
                        replacementMarkupEntry.getValue();
                    // The strategy is chosen per address, so entries in the same call can use
                    // different strategies.
                    boolean replaceIndividually =
                        docContext.getReplaceIndividually(nodeAddress);
                    ResponseMarkupReplacer wrapper =
                        new ResponseMarkupReplacer(replacementMarkup);
                    nodeAddresses.set(0, nodeAddress);
                    if (replaceIndividually) {
                        _processIndividually(htmlResponse, nodeAddresses,
                                             wrapper);
                    } else {
                        _processAll(htmlResponse, nodeAddresses, wrapper);
                    }
                }
            } finally {

            }
        }
    }

    /**
     * Replaces a marked span with fixed markup and returns the index just past the inserted text,
     * so the caller resumes its search after it and never matches markers inside the new markup.
     * Example: replacing indexes 10 to 50 with five characters returns 15.
     */
    private static class ResponseMarkupReplacer implements ResponseMarkupProcessor {
        private final String replacementMarkup;

        public ResponseMarkupReplacer(String replacementMarkup) {
            this.replacementMarkup = replacementMarkup;
        }

        @Override
        public int process(StringBuilder htmlResponseBuilder,
                           int beforeIndex, int afterIndex) {
            htmlResponseBuilder.replace(beforeIndex, afterIndex,
                                        this.replacementMarkup);
            return beforeIndex + this.replacementMarkup.length();
        }
    }

    /**
     * For each address, finds every before marker and its matching after marker and hands each
     * span to the processor, so repeated occurrences of one address are replaced one by one.
     * Nested occurrences of the same address are balanced by counting: before markers met ahead of
     * the next after marker raise the count, after markers lower it. Work on an address stops at
     * the first before marker that has no matching after marker.
     */
    private static void _processIndividually(StringBuilder htmlResponseBuilder,
                                             ArrayList<String> nodeAddresses,
                                             ResponseMarkupProcessor processor) {
        for (String nodeAddress : nodeAddresses) {
            // The before marker comes from DesignTimeFacesMarkerUtils while the after marker is
            // built by hand below; both have to match the marker text present in the response for
            // this address.
            String childBeforeMarker =
                DesignTimeFacesMarkerUtils.getElementBeforeMarker(nodeAddress);
            int childBeforeMarkerLen = childBeforeMarker.length();
            String childAfterMarker =
                "<!-- oracle.DTE.AFTER : " + nodeAddress + " ";
            int childAfterMarkerLen = childAfterMarker.length();
            int childBeforeMarkerIndex =
                htmlResponseBuilder.indexOf(childBeforeMarker);
            // Each pass of this loop handles one occurrence and its matching close.
            while (childBeforeMarkerIndex != -1) {
                int childAfterMarkerIndex = -1;
                int beforeMarkerCount = 1;
                int nextChildBeforeMarkerIndex =
                    htmlResponseBuilder.indexOf(childBeforeMarker,
                                                childBeforeMarkerIndex +
                                                childBeforeMarkerLen);
                int nextChildAfterMarkerIndex =
                    htmlResponseBuilder.indexOf(childAfterMarker,
                                                childBeforeMarkerIndex +
                                                childBeforeMarkerLen);
                // Trace for markers in the order B1 B2 A2 A1: the count rises to 2 at B2, A2
                // lowers it to 1, A1 lowers it to 0 and becomes childAfterMarkerIndex, so the span
                // covers the whole outer pair instead of ending at the inner A2.
                while (beforeMarkerCount > 0 &&
                       nextChildAfterMarkerIndex != -1) {
                    while (nextChildBeforeMarkerIndex != -1 &&
                           (nextChildBeforeMarkerIndex <
                            nextChildAfterMarkerIndex)) {
                        beforeMarkerCount++;
                        nextChildBeforeMarkerIndex =
                                htmlResponseBuilder.indexOf(childBeforeMarker,
                                                            nextChildBeforeMarkerIndex +
                                                            childBeforeMarkerLen);
                    }
                    // Consumes consecutive after markers that come before the next before marker,
                    // each closing one open before marker.
                    do {
                        childAfterMarkerIndex = nextChildAfterMarkerIndex;
                        beforeMarkerCount--;
                        nextChildAfterMarkerIndex =
                                htmlResponseBuilder.indexOf(childAfterMarker,
                                                            nextChildAfterMarkerIndex +
                                                            childAfterMarkerLen);
                    } while (nextChildAfterMarkerIndex != -1 &&
                             (nextChildAfterMarkerIndex <
                              nextChildBeforeMarkerIndex));
                }
                // Extends the end past the three-character closing delimiter of the after marker
                // comment, so the whole marker comment falls inside the replaced span.
                if (childAfterMarkerIndex != -1) {
                    childAfterMarkerIndex =
                            htmlResponseBuilder.indexOf("-->", childAfterMarkerIndex +
                                                        childAfterMarkerLen) +
                            3;
                } else {
                    // An unmatched before marker ends work for this address; later occurrences are
                    // left as they are.
                    break;
                }
                int afterInsertionPoint =
                    processor.process(htmlResponseBuilder,
                                      childBeforeMarkerIndex,
                                      childAfterMarkerIndex);
                // Searching restarts at the end of the inserted markup, so the next occurrence is
                // found in the text that follows it.
                childBeforeMarkerIndex =
                        htmlResponseBuilder.indexOf(childBeforeMarker,
                                                    afterInsertionPoint);
            }
        }
    }

    /**
     * Replaces a single span covering all addresses, from the earliest before marker of any
     * address to the end of the last after marker of any address. Addresses missing either marker
     * are ignored, and when no address has both the text is left unchanged. Example: before
     * markers at 40 and 10 with after markers ending at 90 and 60 give one span from 10 to 90.
     */
    private static void _processAll(StringBuilder htmlResponseBuilder,
                                    ArrayList<String> nodeAddresses,
                                    ResponseMarkupProcessor processor) {
        int firstChildBeforeMarkerIndex = -1;
        int lastChildAfterMarkerIndex = -1;
        for (String nodeAddress : nodeAddresses) {
            String childBeforeMarker =
                DesignTimeFacesMarkerUtils.getElementBeforeMarker(nodeAddress);
            String childAfterMarker =
                DesignTimeFacesMarkerUtils.getElementAfterMarker(nodeAddress);
            int childBeforeMarkerIndex =
                htmlResponseBuilder.indexOf(childBeforeMarker);
            if (childBeforeMarkerIndex == -1) {
                continue;
            }
            int childAfterMarkerIndex =
                htmlResponseBuilder.lastIndexOf(childAfterMarker);
            if (childAfterMarkerIndex == -1) {
                continue;
            }
            // The end is moved past the after marker's text so the marker itself lies inside the
            // replaced span.
            childAfterMarkerIndex += childAfterMarker.length();
            if (firstChildBeforeMarkerIndex == -1 ||
                firstChildBeforeMarkerIndex > childBeforeMarkerIndex) {
                firstChildBeforeMarkerIndex = childBeforeMarkerIndex;
            }
            if (lastChildAfterMarkerIndex < childAfterMarkerIndex) {
                lastChildAfterMarkerIndex = childAfterMarkerIndex;
            }
        }
        if (firstChildBeforeMarkerIndex == -1 ||
            lastChildAfterMarkerIndex == -1) {
            return;
        }
        processor.process(htmlResponseBuilder, firstChildBeforeMarkerIndex,
                          lastChildAfterMarkerIndex);
    }
    
    /**
     * The mapping renderer runs over the placeholder while the marker comments are still present,
     * and the markers are removed before the source-driven passes, so none of those passes meets
     * marker nodes. Each later pass reads the mappings made by the earlier ones, ending with the
     * repair of source nodes left without view nodes.
     */
    private static void _mapForeignSourceNodeToView(DesignTimeDocumentContext docContext,
                                                     OViewDocument jspViewDocument,
                                                     Node changeRoot,
                                                     ONode placeHolder) {

        // Cleared first so the id-to-view-node records read later through getMappedViewNodes come
        // from the mapping renderer's walk of this placeholder.
        docContext.clearMappedViewNodes(jspViewDocument);

        DesignTimeRenderer.getMappingRenderer(docContext).map(docContext,
                                                              jspViewDocument,
                                                              placeHolder);
        _removeAllMarkers(jspViewDocument, placeHolder);

        //Iterate over all source JSP Nodes:
        //   (a) If a node has mapped view nodes associated with it:
        //       i. Perform default mapping - Mapping view nodes to view NodeList
        _handleDefaultMapping(docContext, jspViewDocument, changeRoot);
        //       ii. Perform wrapper manipulations 
        _processWrapperMarkup(docContext, jspViewDocument, changeRoot);
        //       iii. Execute DTR.postMap(docContext, viewDocument, jspNode) 
        //            to allow the renderer to perform any custom remapping
        _handleCustomMapping(docContext, jspViewDocument, changeRoot);
        //       iv. check & handle map usemap. This must be done
        //           after handling the DTR.postMap
        _handleImgMapHTMLMapping(docContext, jspViewDocument);
        //       v. Check that the sourceNode has not lost all it's mapped view nodes in the process
        //          and if that is the case transfer mapped view ONodes from the parent or
        //          if the parent has no mapped view nodes, give the parent the children's 
        //          view nodes.
        _handleMissingMapping(docContext, jspViewDocument,changeRoot);
    }
    
    /**
     * Removes the four kinds of marker comment from the generated tree; every other comment,
     * including other ones starting with oracle., stays.
     */
    private static void _removeAllMarkers(OViewDocument viewDocument, 
                                          ONode placeHolder) {
                                          
        NodeIterator iter =
            viewDocument.createNodeIterator(placeHolder, null);
        ONode marker;
        while ((marker = iter.nextNode()) != null) {
            //3 is the comment content type
            if (marker.getOContentType() == 3) {
                String comment = ((OCommentContent)marker).getText();
                // Cheap common-prefix test before the four specific prefixes are compared.
                if (comment.startsWith(" oracle.")) {
                    if (comment.startsWith(" oracle.DTE.AFTER : ") ||
                        comment.startsWith(" oracle.DTE.BEFORE : ") ||
                        comment.startsWith(" oracle.DTR.BEGIN : ") || 
                        comment.startsWith(" oracle.DTR.END : ")) {
                        ONode markerParent = marker.getParent();
                        markerParent.removeChild(marker);
                        // The iterator is reset to the parent because its current node was just
                        // detached; traversal then continues from a node still in the tree.
                        iter.resetCurrentNode(markerParent);
                    }
                }

            }

        }
        iter.detach();
    }
    
    /**
     * For each source node in the render subtree, gathers the view nodes recorded under its id and
     * its additional ids, maps the node to them and lets its renderer process them. Ids are
     * reduced to the part after their last underscore before lookup. Nodes with no recorded view
     * nodes stay unmapped here and may gain mappings in later passes.
     */
    private static void _handleDefaultMapping(DesignTimeDocumentContext docContext, 
                                             OViewDocument viewDocument, 
                                             Node changeRoot) {
                                             
        XmlView xmlView = docContext.getXmlView();
        // A partial render walks only the change root's subtree; a full render walks the whole
        // source document.
        Node root =
            changeRoot == null ? xmlView.getDocument() : changeRoot;
        TreeTraversal traversal = xmlView.getTreeTraversal();
        TreeTraversalNodeIterator titer =
            new TreeTraversalNodeIterator(traversal, root);
        Node jspNodeChild = null;
        while ((jspNodeChild = titer.nextNode()) != null) {
            //get the sourceNodePrefix
            Set<String> allNodeIds = new HashSet<String>();
            String nodeID = DesignTimeRenderer.INSTANCE.getNodeId(jspNodeChild);
            if (nodeID != null) {
                //get the last part of the id
                //dtrnode_1348548240567_7_CommandButton_4
                //we want CommandButton_4
                //test for the _ case - prefix for runtime usage
                String addr = nodeID;
                // An id without an underscore is used whole.
                int lastCharOfPrefix = addr.lastIndexOf("_");
                if (lastCharOfPrefix != -1) {
                    addr = addr.substring(lastCharOfPrefix + 1);
                }
                allNodeIds.add(addr);
            }
            //check for additional IDs. 
            Collection<String> additionalIds =
                    docContext.getAdditionalIds(nodeID);
            // Additional ids go through the same suffix reduction; null entries are skipped.
            for (String additionalId : additionalIds) {
                if (additionalId != null) {
                    int lastCharOfPrefix =
                        additionalId.lastIndexOf("_");
                    if (lastCharOfPrefix != -1) {
                        additionalId =
                                additionalId.substring(lastCharOfPrefix + 1);
                    }
                    allNodeIds.add(additionalId);
                }
            }
        
            // The view nodes of every id are combined into one list, which is handed to both the
            // mapping call and the renderer.
            List<ONode> addressedViewNodes =
                new LinkedList<ONode>();
            for (String id : allNodeIds) {                    
                List<ONode> viewNodes =
                    docContext.getMappedViewNodes(id, viewDocument);
                addressedViewNodes.addAll(viewNodes);                
            }
            
            if (!addressedViewNodes.isEmpty()) {
                if (xmlView.getXmlMetadataResolver().allowsChildren(jspNodeChild)) {
                    if (traversal.getChildCount(jspNodeChild) > 0) {
                        //clean out any attributes holding the
                        //oracle.DTE.BEFORE marker when jspNode has child content
                        for (ONode n : addressedViewNodes) {
                            // Names are gathered first and removed after the loop, so the
                            // attribute iterator is never in use while the attributes change.
                            Set<String> attrNames = new HashSet<String>();
                            Iterator attrs = n.getElementAttributes();
                            while (attrs.hasNext()) {
                                OAttribute attr = (OAttribute)attrs.next();
                                String v = attr.getValue();
                                if (v != null) {
                                    if (v.indexOf(" oracle.DTE.BEFORE : ") !=
                                        -1) {
                                        attrNames.add(attr.getContentInfo().getName());
                                    }
                                }
                            }
                            //get the attribute names and remove them
                            for (String attrName : attrNames) {
                                n.removeAttribute(attrName);
                            }
                        }
                    }
                }
                //add a mapping from jspNodeChild to the addressedViewNodes.
                DesignTimeUtil.mapdtrNodes(viewDocument, jspNodeChild, 
                                          addressedViewNodes);
                //let the renderer process the mapped view nodes
                DesignTimeRenderer dtr =
                        docContext.findDesignTimeRenderer(jspNodeChild);
                // Nodes without their own renderer are processed by the shared default renderer.
                if (dtr == null) {
                    dtr = DesignTimeRenderer.INSTANCE;
                }
                // process runs after the mapping call, so the renderer sees jspNodeChild already
                // mapped to these view nodes.
                dtr.process(docContext, viewDocument, jspNodeChild,
                            addressedViewNodes);
                
            }           
        }
        //Detach the node iterator
        titer.detach();
    }

    /**
     * Lets every renderer in the render subtree add view nodes under source addresses through
     * postMap, collected in one shared map, then maps each collected address to its nodes. A
     * default mapping already present is merged in after the custom nodes. Addresses that match no
     * source node in the subtree are never mapped.
     */
    private static void _handleCustomMapping(DesignTimeDocumentContext docContext, 
                                             OViewDocument viewDocument, 
                                             Node changeRoot) {
        Map<String, List<ONode>> addressedNodeMap =
            new HashMap<String, List<ONode>>();
        
        XmlView xmlView = docContext.getXmlView();
        Node root =
            changeRoot == null ? xmlView.getDocument() : changeRoot;
        TreeTraversal traversal = xmlView.getTreeTraversal();
        TreeTraversalNodeIterator titer =
            new TreeTraversalNodeIterator(traversal, root);
        Node jspNodeChild = null;
        while ((jspNodeChild = titer.nextNode()) != null) {            
            // Only nodes with their own renderer get postMap; unlike the default pass there is no
            // fallback to the shared renderer.
            DesignTimeRenderer dtr =
                docContext.findDesignTimeRenderer(jspNodeChild);
            if (dtr != null) {              
                dtr.postMap(docContext, viewDocument, jspNodeChild,
                         addressedNodeMap);
            }                   
        }
        //Detach the iterator
        titer.detach();
        // Handle Node Map if Needed
        if (!addressedNodeMap.isEmpty()) {
            // The second walk happens only when some renderer added entries.
            titer = new TreeTraversalNodeIterator(traversal, root);
            jspNodeChild = null;
            while ((jspNodeChild = titer.nextNode()) != null) {
                String address = DesignTimeUtil.getAddress(jspNodeChild);
                // remove consumes each entry, so one address's nodes are mapped at most once.
                List<ONode> customMappedNodes = addressedNodeMap.remove(address);
                if (customMappedNodes != null) {
                    //get the nodes mapped by default and
                    //add them to customMappedNodes.
                    Object mappedByDefault =
                        viewDocument.getViewNodesFromSourceNode(jspNodeChild);
                    // With no default mapping the custom nodes alone become the mapping.
                    if (mappedByDefault == null) {
                        //Map any Custom Mapped Nodes
                        DesignTimeUtil.mapdtrNodes(viewDocument, 
                                                  jspNodeChild, 
                                                  customMappedNodes);
                    } else {
                        //handle mix of default and custom mapping
                        if (mappedByDefault instanceof ONode) {
                            // A default mapping may be a single node or a list; either way it ends
                            // up after the custom nodes.
                            customMappedNodes.add((ONode)mappedByDefault);
                        } else {
                            customMappedNodes.addAll((List<ONode>)mappedByDefault);
                        }
                        //Map any Custom Mapped Nodes and default mapping
                        DesignTimeUtil.mapdtrNodes(viewDocument, 
                                                  jspNodeChild, 
                                                  customMappedNodes);
                    }
                }
            }
        }
    }
    
    /**
     * Repairs source nodes left without view nodes by borrowing from their children. The walk lets
     * each child hand its non-comment view nodes to an unmapped parent and records such parents in
     * missingMapList. Parents still unmapped afterwards are retried child by child, which picks up
     * view nodes that children gained later in the walk.
     */
    private static void _handleMissingMapping(DesignTimeDocumentContext docContext, 
                                             OViewDocument jspViewDocument, 
                                             Node changeRoot) {                                            
        List<Node> missingMapList = new LinkedList<Node>();        
        XmlView xmlView = docContext.getXmlView();
        Node root =
            changeRoot == null ? xmlView.getDocument() : changeRoot;
        TreeTraversal traversal = xmlView.getTreeTraversal();
        TreeTraversalNodeIterator titer =
            new TreeTraversalNodeIterator(traversal, root);
        Node jspNodeChild = null;
        while ((jspNodeChild = titer.nextNode()) != null) {
            // we do not need to do this for DOCUMENT_NODE
            if (jspNodeChild.getNodeType() == Node.DOCUMENT_NODE) {
                continue;
            }
            Node parent = traversal.getParentNode(jspNodeChild);
            // Nodes directly under the document do not pass view nodes up, so the document node is
            // never given a mapping here.
            if (parent.getNodeType() != Node.DOCUMENT_NODE) {
                _handleParentMissingMapping(jspViewDocument, parent, 
                                            jspNodeChild, missingMapList);
            }
        }
        titer.detach();
        
        // Each parent passed back in is already in missingMapList, so the list does not grow while
        // this loop iterates it.
        for (Node parent : missingMapList) {
            if (jspViewDocument.getViewNodesFromSourceNode(parent) == null) {
                //the parent is still unmapped, handle each of its children
                int childCount = traversal.getChildCount(parent);
                for (int i = 0; i < childCount; i++) {
                    Node child = traversal.getChild(parent, i);
                    _handleParentMissingMapping(jspViewDocument, parent, 
                                                child, missingMapList);
                }
            }
        } 
    }
    
    /**
     * Two cases. An unmapped parent takes the child's non-comment view nodes, while the child
     * keeps its comment view nodes plus any direct children of the moved nodes whose source is the
     * child. A parent already mapped and listed in missingMapList, meaning an earlier child handed
     * it view nodes, has this child's non-comment view nodes appended. Parents mapped any other
     * way are left alone.
     */
    private static void _handleParentMissingMapping(OViewDocument viewDocument, 
                                                    Node parent,
                                                    Node jspNodeChild, 
                                                    List<Node> missingMapList) {
        // Checked before adding so each parent appears in missingMapList once.
        if (viewDocument.getViewNodesFromSourceNode(parent) == null) {
            if (!missingMapList.contains(parent)) {
                missingMapList.add(parent);
            }
            //node has no mappings, therefore we
            //need to transfer mappings from the 
            //jspViewChildObject
            List<ONode> nodesToMove = new LinkedList<ONode>();
            List<ONode> nodesToPreserve =
                new LinkedList<ONode>();
            Object viewObject =
                viewDocument.getViewNodesFromSourceNode(jspNodeChild);
            // A mapping may be a single view node or a list; both forms are split the same way.
            if (viewObject != null) {
                if (viewObject instanceof ONode) {
                    ONode n = (ONode)viewObject;
                    if (!ModelQueryUtils.isCommentNode(n)) {
                        nodesToMove.add(n);
                    } else {
                        nodesToPreserve.add(n);
                    }
                } else {
                    for (ONode n : (List<ONode>)viewObject) {
                        if (!ModelQueryUtils.isCommentNode(n)) {
                            nodesToMove.add(n);
                        } else {
                            nodesToPreserve.add(n);
                        }
                    }
                }
                //if there anything to move?
                if(!nodesToMove.isEmpty()) {
                    //whichever view nodes have the jspNodeChild as their source
                    //retain their association, but all others get transferred
                    //to the parent
                    for (ONode stolenNode : nodesToMove) {
                        // Only direct children of each moved node are checked for the child as
                        // source; deeper descendants are not.
                        if (stolenNode.mayHaveChildren()) {
                            int count = stolenNode.getChildCount();
                            for (int i = 0; i < count; i++) {
                                ONode stolenNodeChild =
                                    stolenNode.getChildAt(i);
                                if (stolenNodeChild.getSourceNode() ==
                                    jspNodeChild) {
                                    nodesToPreserve.add(stolenNodeChild);
                                }
                            }
                        }
                    }
                    // When the child had only comment view nodes nothing is remapped, and the
                    // parent stays unmapped for the retry in _handleMissingMapping.
                    DesignTimeUtil.mapdtrNodes(viewDocument, parent, nodesToMove);
                    DesignTimeUtil.mapdtrNodes(viewDocument, jspNodeChild,
                                              nodesToPreserve);                
                }
            }
        
        } else {
            //the parent got its mapping from its children,
            //add the view nodes of this child as well
            if (missingMapList.contains(parent)) {
                // Only parents recorded in missingMapList reach here, so this mapping came from an
                // earlier child handing up view nodes.
                List<ONode> dtrNodes = (List<ONode>)viewDocument.getViewNodesFromSourceNode(parent);
                if (dtrNodes != null) {
                    List<ONode> nodesToMove =
                        new LinkedList<ONode>();
                    List<ONode> nodesToPreserve =
                        new LinkedList<ONode>();
                    Object viewObject =
                        viewDocument.getViewNodesFromSourceNode(jspNodeChild);
                    if (viewObject != null) {
                        if (viewObject instanceof ONode) {
                            ONode n = (ONode)viewObject;
                            if (!ModelQueryUtils.isCommentNode(n)) {
                                nodesToMove.add(n);
                            } else {
                                nodesToPreserve.add(n);
                            }
                        } else {
                            for (ONode n : (List<ONode>)viewObject) {
                                if (!ModelQueryUtils.isCommentNode(n)) {
                                    nodesToMove.add(n);
                                } else {
                                    nodesToPreserve.add(n);
                                }
                            }
                        }
                        //if there anything to move?
                        if(!nodesToMove.isEmpty()) {
                            //whichever view nodes have the jspNodeChild as their source
                            //retain their association, but all others get transferred
                            //to the parent
                            for (ONode stolenNode : nodesToMove) {
                                if (stolenNode.mayHaveChildren()) {
                                    int count = stolenNode.getChildCount();
                                    for (int i = 0; i < count; i++) {
                                        ONode stolenNodeChild =
                                            stolenNode.getChildAt(i);
                                        if (stolenNodeChild.getSourceNode() ==
                                            jspNodeChild) {
                                            nodesToPreserve.add(stolenNodeChild);
                                        }
                                    }
                                }
                            }
                            //get the nodes from the dtr node and add them
                            dtrNodes.addAll(nodesToMove);
                            // Unlike the unmapped case, the parent is extended through its
                            // existing list rather than remapped, and the child is remapped to its
                            // preserved nodes.
                            DesignTimeUtil.mapdtrNodes(viewDocument, jspNodeChild, 
                                                      nodesToPreserve);
                                                      
                                                      
                        }
                    }
                }
            }
        }
    }
    
    /**
     * For each named image map that has a map view node and at least one img view node referencing
     * it, adds the map's view node to the mapping of the foreign source node behind the first such
     * img. The map node is left out when isAncestor(mapViewNode, node) holds for the single mapped
     * node, or for any node of a mapped list.
     */
    private static void _handleImgMapHTMLMapping(DesignTimeDocumentContext docContext, 
                                                 OViewDocument viewDocument) {
        Iterator<String> mapNamesIter =
            docContext.getMapNames(viewDocument);
        while (mapNamesIter.hasNext()) {
            String mapName = mapNamesIter.next();
            ONode mapViewNode =
                docContext.getMapViewNodeGivenName(mapName, viewDocument);
            if (mapViewNode != null) {                
                List<ONode> imgViewNodes =
                    docContext.getImgUseMapValueViewNodes(mapName,
                                                          viewDocument);
                if (imgViewNodes != null && !imgViewNodes.isEmpty()) {
                    Iterator imViewNodesIter =
                        imgViewNodes.iterator();
                    // Only the first img view node per map name is looked at.
                    if (imViewNodesIter.hasNext()) {
                        ONode imgViewNode =
                            (ONode)imViewNodesIter.next();
                        // The img's foreign source node is the one whose mapping gains the map
                        // node; an img without one is skipped.
                        Node foreignSourceNode =
                            imgViewNode.getForeignSourceDomNode();
                        if (foreignSourceNode != null) {
                            Object viewObject =
                                viewDocument.getViewNodesFromSourceNode(foreignSourceNode);
                            if (viewObject != null) {
                                if (viewObject instanceof ONode) {
                                    List<ONode> mappedNodes =
                                        new LinkedList<ONode>();
                                    mappedNodes.add((ONode)viewObject);
                                    if (!ModelQueryUtils.isAncestor(mapViewNode,
                                                                    (ONode)viewObject)) {
                                        mappedNodes.add(mapViewNode);
                                    }
                                    DesignTimeUtil.mapdtrNodes(viewDocument, 
                                                              foreignSourceNode,
                                                              mappedNodes);
                                } else {
                                    List<ONode> viewObjectList =
                                        (List<ONode>)viewObject;
                                    // An empty list is left as it is.
                                    if (!viewObjectList.isEmpty()) {
                                        Iterator itr =
                                            viewObjectList.iterator();
                                        // add stays true only if isAncestor(mapViewNode, node) is
                                        // false for every listed node.
                                        boolean add = true;
                                        while (itr.hasNext()) {
                                            if (ModelQueryUtils.isAncestor(mapViewNode,
                                                                           (ONode)itr.next())) {
                                                //do not add
                                                add = false;
                                                //if one then them all
                                                break;
                                            }
                                        }
                                        if (add) {
                                            // The map node is appended to the existing list, and
                                            // the source node is remapped with that list.
                                            viewObjectList.add(mapViewNode);
                                            DesignTimeUtil.mapdtrNodes(viewDocument, 
                                                                      foreignSourceNode,
                                                                      viewObjectList);
                                        }
                                    }
                                }
                            }

                        }
                    }
                }

            }
        }
    }

    /**
     * Rewrites leading ../ paths in src, href and inline background-image values inside included
     * content so they are relative to the document's base URL instead of the included file.
     * Include source nodes are first turned into their view nodes paired with include URLs; each
     * include's view subtree is then walked with a filter and matching values are rewritten
     * through _resolveURL.
     */
    private static void _relativizeIncludeURLs(DesignTimeDocumentContext docContext,
                                               OViewDocument viewDocument) {
        // get the include node to url
        HashMap<Node, URL> includeNodeToURLs =
            docContext.getIncludeNodeToURLs();
        if (includeNodeToURLs.isEmpty()) {
            //no include urls therefore nothing to do
            return;
        }
        HashMap<ONode, URL> onodeToURLs =
            new HashMap<ONode, URL>();
        Iterator<Map.Entry<Node, URL>> includeNodes =
            includeNodeToURLs.entrySet().iterator();
        while (includeNodes.hasNext()) {
            Map.Entry<Node, URL> includeNode = includeNodes.next();
            //get node view
            Object dtrNodeObject =
                viewDocument.getViewNodesFromSourceNode(includeNode.getKey());
            // Include nodes without view nodes contribute nothing.
            if (dtrNodeObject != null) {
                URL url = includeNode.getValue();
                // A mapping may be one node or a list; every view node of an include is paired
                // with that include's URL.
                if (dtrNodeObject instanceof List) {
                    for (ONode node : (List<ONode>)dtrNodeObject) {
                        onodeToURLs.put(node, url);
                    }
                } else {
                    onodeToURLs.put((ONode)dtrNodeObject, url);
                }
            }
        }
        includeNodeToURLs.clear();
        Node viewDocumentNode = viewDocument.getForeignSourceDomNode();
        // contextURL is the web app's HTML root, where _resolveURL stops climbing; baseURL is the
        // URL results are made relative to.
        URL contextURL =
        docContext.getDesignTimeWebApp().getHtmlRoot();
        URL baseURL = docContext.getBaseURL();
        //Process each one by one
        Iterator<Map.Entry<ONode, URL>> iter =
            onodeToURLs.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<ONode, URL> entry = iter.next();
            ONode parent = entry.getKey();
            URL includeFileURL = entry.getValue();
            // Removing the current include before iterating means the filter, which shares
            // onodeToURLs, accepts this include's own node while still rejecting includes not yet
            // processed.
            iter.remove();
            Node parentSourceNode = parent.getSourceNode();
            NodeFilter nodeFilter = new RelativizeURLsNodeFilter(onodeToURLs, viewDocumentNode, parentSourceNode);
            NodeIterator filteredIterator = viewDocument.createNodeIterator(parent, nodeFilter);
            ONode node;
            while ((node = filteredIterator.nextNode()) != null) {
                //work with css urls
                //process style attributes
                if (node instanceof OElementCSSInlineStyle) {
                    // Only inline style attributes are examined, and the background-image property
                    // must be a primitive value with a non-empty string.
                    OCSSStyleDeclaration styleDecl =
                        ((OElementCSSInlineStyle)node).getStyleDeclaration("style");
                    if (styleDecl != null) {
                        OCSSValue bgImageValue =
                            styleDecl.getProperty("background-image");
                        //1 is the primitive value type
                        if (bgImageValue != null &&
                            bgImageValue.getCssValueType() == 1) {
                            String oldBgImage =
                                ((OCSSPrimitiveValue)bgImageValue).getStringValue();
                            // Only values starting with ../ are rewritten; others are left as
                            // written.
                            if (ModelUtil.hasLength(oldBgImage) &&
                                oldBgImage.startsWith("../")) {
                                String newBgImage =
                                    _resolveURL(contextURL, baseURL, includeFileURL,
                                                oldBgImage);
                                OAttribute attribute =
                                    node.getAttribute("style");
                                if (attribute != null &&
                                    !oldBgImage.equals(newBgImage)) {
                                    String value =
                                        attribute.getValue();
                                    // The new value is spliced into the raw style text at the
                                    // first occurrence of the old value after the property name,
                                    // keeping the rest of the declaration. Example: style text
                                    // color:red;background-image:url(../a.png) with old value
                                    // ../a.png and new value img/a.png becomes
                                    // color:red;background-image:url(img/a.png).
                                    int pos =
                                        value.indexOf("background-image");
                                    if (pos != -1) {
                                        int oldValuePos =
                                            value.indexOf(oldBgImage, pos);
                                        value =
                                                value.substring(0, oldValuePos) +
                                                newBgImage +
                                                value.substring(oldValuePos +
                                                                oldBgImage.length());
                                        attribute.setValue(value);
                                    }
                                }
                            }
                        }
                    }
                }
                // src takes precedence over href; nodes with neither are skipped after any style
                // rewrite above.
                OAttribute attribute = node.getAttribute("src");
                if (attribute == null) {
                    attribute = node.getAttribute("href");
                }
                if (attribute == null) {
                    continue;
                }
                String value = attribute.getValue();
                if (value.startsWith("../")) {
                    // process the url relative from URL directory
                    value = _resolveURL(contextURL, baseURL, includeFileURL, value);
                    // A null result, from a non-file URL or a failed resolution, leaves the
                    // attribute unchanged.
                    if (value != null) {
                        attribute.setValue(value);
                    }
                }
            }
            // Each include's iterator is detached before the next include is processed.
            filteredIterator.detach();
        }
    }
    
    
    /**
     * Decides which view nodes under one include are rewritten. It holds the caller's live include
     * map, so includes the caller has already removed from it are no longer rejected.
     */
    private static class RelativizeURLsNodeFilter implements NodeFilter {
        HashMap<ONode, URL> onodeToURLs;
        Node parentSourceNode;
        Node viewDocumentNode;
        
        RelativizeURLsNodeFilter(HashMap<ONode, URL> onodeToURLs, 
                                 Node viewDocumentNode, 
                                 Node parentSourceNode ){
            this.onodeToURLs = onodeToURLs;
            this.viewDocumentNode = viewDocumentNode;
            this.parentSourceNode = parentSourceNode;
        }
        /**
        * Filters out nodes that are handled separately or that were
        * produced from the view document itself.
        *@param node the Node to test
        *@return 2 for nodes that are filtered out, 1 otherwise
        */
        @Override
        public short acceptNode(ONode node) {
            //this node is handled on its own
            if (onodeToURLs.containsKey(node)) {
                // Includes still pending in the map are rejected here and are handled with their
                // own URL.
                return 2;
            }
            Node sourceNode = node.getSourceNode();
            if (sourceNode == parentSourceNode) {
                // Nodes whose source is the include source node itself are accepted before the
                // owner-document test is reached.
                return 1;
            }
            //nodes whose source belongs to the view document
            //were produced by the DTR and are of no interest
            if (viewDocumentNode == sourceNode.getOwnerDocument()) {
                return 2;
            }
            return 1;
        
        }    
    }
    
    /**
     * Returns the given path, resolved against the include file, relative
     * to the reference URL.
     * @param rootURL the context root
     * @param referenceURL the URL the result is relative to
     * @param includeURL the URL of the included file
     * @param relativeURL the path relative to the included file
     * @return the relative path, or null if it cannot be resolved
     */
    private static String _resolveURL(URL rootURL, URL referenceURL,
                               URL includeURL,
                               String relativeURL) {
        String result = null;
        try {
            // The path is resolved against the include file first; for example ../img/a.png
            // against file:/app/inc/x.jsp gives file:/app/img/a.png.
            URL imageURL = new URL(includeURL, relativeURL);
            String imageURLString = imageURL.toExternalForm();
            // Only file URLs are made relative; other protocols, and any exception, give null. The
            // loop climbs from referenceURL one ../ at a time until the resolved URL starts with
            // the current base, returning the accumulated ../ prefix plus the remainder. Example:
            // reference file:/app/pages/sub/, root file:/app/ and resolved file:/app/img/a.png
            // climb twice and give ../../img/a.png.
            if (imageURL.getProtocol().equals("file")) {
                StringBuilder urlPrefix = new StringBuilder();
                URL base = referenceURL;
                do {
                    String baseURLString = base.toExternalForm();
                    if (imageURLString.startsWith(baseURLString)) {
                        urlPrefix.append(imageURLString.substring(baseURLString.length()));
                        result = urlPrefix.toString();
                        break;
                    }
                    // The root test follows the prefix test, so a resolved URL under the root
                    // still gets a relative path; only one outside it comes back absolute.
                    if (base.sameFile(rootURL)) {
                        result = imageURLString;
                        break;
                    }
                    base = new URL(base, "../");
                    // Each climb adds one ../ to the prefix in step with base.
                    urlPrefix.append("../");
                } while (base != null);
            }
        } catch (Exception e) {
            Exception e1 = null;
        }
        return result;
    }
    
    /**Inspects the subtree rooted at placeHolder and looks for
     * empty text nodes between two block elements, or the first or last
     * nodes of a list.
     */
    private static void _pruneSubtree(WebAppMetadataResolver resolver, 
                                      ONode placeHolder) {
        // Works on children in place, rereading the child count each iteration because removals
        // shrink it. An empty text child is removed only when each neighbour is a block element or
        // absent and at least one neighbour exists, so a lone empty text child stays. Example:
        // div, newline text, p loses the text; a newline between inline text and a div stays.
        // Ignorable spans are removed; any other child is pruned recursively.
        if (placeHolder.mayHaveChildren()) {
            for (int i = 0; i < placeHolder.getChildCount(); i++) {
                ONode child = placeHolder.getChildAt(i);
                if (_isEmptyText(child)) {
                    ONode prevNode =
                        i > 0 ? placeHolder.getChildAt(i - 1) : null;
                    if (prevNode == null ||
                        MetadataUtils.isBlockElement(resolver, prevNode)) {
                        ONode nextNode =
                            i + 1 < placeHolder.getChildCount() ?
                            placeHolder.getChildAt(i + 1) : null;
                        if (nextNode == null ||
                            MetadataUtils.isBlockElement(resolver, nextNode)) {
                            //prune
                            if (prevNode != null || nextNode != null) {
                                placeHolder.removeChildAt(i);
                            }
                        }
                    }
                } else if(_isIgnorableSpan(child)) {
                    placeHolder.removeChildAt(i);
                } else {
                    //iterate over the children
                    _pruneSubtree(resolver, child);
                }
            }
        }
    }

    /**
     * Replaces the old view nodes of the changeRoot
     * with its newly mapped view nodes.
     */
    private static void _handlePartialRender(OViewDocument viewDocument, 
                                             List<ONode> oldViewNodes, 
                                             Node changeRoot) {
        // Old and new view nodes are paired by index: each new node takes its old partner's place,
        // surplus old nodes are removed, and surplus new nodes go to the end of the parent of the
        // last replaced old node. Example: old a, b, c and new x, y put x in a's place and y in
        // b's and remove c; old a and new x, y, z put x in a's place and append y and z at the end
        // of that parent.
        List<ONode> newViewNodes =
            _getViewNodesFromSourceNode(viewDocument, changeRoot);

        int oldSize = oldViewNodes.size();
        // A change root that now has no view nodes counts as zero new nodes, so every old one is
        // removed.
        int newSize =
            newViewNodes == null ? 0 : newViewNodes.size();
        // n is the number of index pairs; with three old and five new nodes, three are replaced
        // and two new nodes are appended afterwards.
        int n = (oldSize > newSize) ? newSize : oldSize;
        ONode parent = null;
        for (int i = 0; i < n; i++) {
            //replace the old view node with the new one
            ONode oldViewNode = oldViewNodes.get(i);
            ONode newViewNode = newViewNodes.get(i);
            parent = oldViewNode.getParent();
            // The index is read before insertion so the new node lands exactly where the old one
            // was, and the old one is removed afterwards.
            int oldNodeIndex = parent.indexOf(oldViewNode);
            // If a node is both old and new, it keeps its place.
            if (oldViewNode != newViewNode) {
                parent.insertChildAt(newViewNode, oldNodeIndex);
                parent.removeChild(oldViewNode);
            }
        }
        if (oldSize > newSize) {
            for (int i = n; i < oldSize; i++) {
                ONode oldViewNode = oldViewNodes.get(i);
                oldViewNode.getParent().removeChild(oldViewNode);
            }
        } else if (newSize > oldSize) {
            for (int i = n; i < newSize; i++) {
                ONode newViewNode = newViewNodes.get(i);
                parent.appendChildTo(newViewNode);
            }
        }
    }

    /**
     * Runs the ONode processors registered on the context for wrapper source nodes. Each processor
     * receives the view nodes of either the source node itself or its direct children, as
     * shouldProcessChildren decides; a node with no children is skipped for child processors.
     */
    private static void _processWrapperMarkup(DesignTimeDocumentContext docContext, 
                                              OViewDocument viewDocument, 
                                              Node changeRoot) {
        List<Node> wrapperNodes =
            docContext.getONodeProcessorNodes();
        if (!wrapperNodes.isEmpty()) {
            TreeTraversal traversal =
                        docContext.getXmlView().getTreeTraversal();
            try {
                // A one-element list reused for the non-children case; its slot is overwritten
                // with the current source node before each call.
                ArrayList<Node> nodes = new ArrayList<Node>(1);
                nodes.add(null);
                for (Iterator<Node> iter = wrapperNodes.iterator();
                     iter.hasNext(); ) {
                    Node sourceNode = iter.next();
                    //In a partial render only handle the sourceNodes
                    //that are descendants of the changeRoot.
                    if (changeRoot == null || 
                        XmlDomUtils.isAncestor(traversal, sourceNode, changeRoot)) {
                                        
                        DesignTimeDocumentContext.ONodeProcessor[] onodeProcessors =
                            docContext.getONodeProcessors(sourceNode);
                        for (DesignTimeDocumentContext.ONodeProcessor onodeProcessor :
                             onodeProcessors) {
                            ArrayList<Node> wrapNodes;
                            if (onodeProcessor.shouldProcessChildren()) {
                                wrapNodes = new ArrayList<Node>();
                                // Children are taken through DOM sibling links rather than the
                                // XmlView traversal used elsewhere.
                                for (Node child = sourceNode.getFirstChild();
                                     child != null;
                                     child = child.getNextSibling()) {
                                    wrapNodes.add(child);
                                }
                                if (wrapNodes.isEmpty()) {
                                    continue;
                                }
                            } else {
                                nodes.set(0, sourceNode);
                                wrapNodes = nodes;
                            }
                            _processAll(docContext, viewDocument, sourceNode,
                                        wrapNodes, onodeProcessor);
                        }
                    }
                }
            } finally {
            }
        }
    }



    /**
     * Collects the view nodes of the wrap nodes, both those recorded by address and those
     * currently mapped, and feeds the processor runs of consecutive siblings. Each round takes the
     * remaining nodes that share the first node's parent and walks that parent's children in
     * order; each unbroken run of selected children is one processor call. Returned nodes become
     * sourceNode's mapping; if calls returned only empty lists the mapping is removed, and if
     * every call returned null it is left as it was.
     */
    private static void _processAll(DesignTimeDocumentContext docContext, 
                                    OViewDocument viewDocument, 
                                    Node sourceNode,
                                    ArrayList<Node> wrapNodes,
                                    DesignTimeDocumentContext.ONodeProcessor processor) {
        ArrayList<ONode> wrapperViewNodes = null;
        List<ONode> viewNodes = new ArrayList<ONode>();
        for (Node wrapNode : wrapNodes) {
            String id = DesignTimeUtil.getAddress(wrapNode);
            List<ONode> nodes =
                docContext.getMappedViewNodes(id, viewDocument);
            if (nodes != null) {
                viewNodes.addAll(nodes);
            }
            nodes = _getViewNodesFromSourceNode(viewDocument, wrapNode);
            if (nodes != null) {
                viewNodes.addAll(nodes);
            }
        }
        viewNodes = DesignTimeUtil.consolidate(viewNodes);
        while (!viewNodes.isEmpty()) {
            HashSet<ONode> processNodes =
                new HashSet<ONode>();
            ONode parent = null;
            for (Iterator<ONode> iter = viewNodes.iterator();
                 iter.hasNext(); ) {
                ONode viewNode = iter.next();
                // The first node still listed fixes the parent for this round; nodes under other
                // parents wait for a later round.
                if (parent == null) {
                    parent = viewNode.getParent();
                } else if (parent != viewNode.getParent()) {
                    continue;
                }
                iter.remove();
                processNodes.add(viewNode);
            }
            int childCount = parent.getChildCount();
            // A snapshot of the parent's children, so the walk keeps a fixed order even if a
            // processor call changes the parent's children.
            ONode[] children = new ONode[childCount];
            for (int i = 0; i < childCount; i++) {
                children[i] = parent.getChildAt(i);
            }
            int processSize = processNodes.size();
            ArrayList<ONode> siblingNodes =
                new ArrayList<ONode>(processSize);
            // Example: children a, b, c, d with a, b and d selected give one call for a and b at
            // c, then one call for d after the loop.
            for (ONode child : children) {
                // remove both tests membership and ensures each selected node is taken once.
                if (processNodes.remove(child)) {
                    siblingNodes.add(child);
                } else {
                    if (!siblingNodes.isEmpty()) {
                        List<ONode> newViewNodes =
                            processor.process(docContext, sourceNode, viewDocument,
                                              siblingNodes);
                        if (newViewNodes != null) {
                            if (wrapperViewNodes == null) {
                                wrapperViewNodes =
                                        new ArrayList<ONode>();
                            }
                            wrapperViewNodes.addAll(newViewNodes);
                        }
                        siblingNodes.clear();
                    }
                }
            }
            // A run that reaches the last child is flushed here.
            if (!siblingNodes.isEmpty()) {
                List<ONode> newViewNodes =
                    processor.process(docContext, sourceNode, viewDocument,
                                      siblingNodes);
                if (newViewNodes != null) {
                    if (wrapperViewNodes == null) {
                        wrapperViewNodes = new ArrayList<ONode>();
                    }
                    wrapperViewNodes.addAll(newViewNodes);
                }
            }
        }
        if (wrapperViewNodes != null) {
            if (!wrapperViewNodes.isEmpty()) {
                DesignTimeUtil.mapdtrNodes(viewDocument, sourceNode,
                                          wrapperViewNodes);
            } else {
                viewDocument.removeMapSourceNodeToViewNode(sourceNode);
            }
        }
    }

    /**
     * Publishes on the web app, keyed by the request URI, the view document, the path info and the
     * charset, plus an entry from the document's URL to that request URI, so a lookup can start
     * from either.
     */
    private static void _setupBrowserView(DesignTimeDocumentContext docContext,
                                          String requestURI,
                                          String pathInfo) {
        //map the document URL to the requestURI
        docContext.getDesignTimeWebApp().setAttribute(docContext.getIdeNode().getURL().toExternalForm(),
                                                      requestURI);
        //set OViewDocument
        String key = requestURI + ":OVIEWDOCUMENT";
        docContext.getDesignTimeWebApp().setAttribute(key, docContext.getViewDocument());
        //set PathInfo
        key = requestURI + ":PATHINFO";
        docContext.getDesignTimeWebApp().setAttribute(key,
                                                      pathInfo);
        //set ENCODING
        key = requestURI + ":ENCODING";
        docContext.getDesignTimeWebApp().setAttribute(key,
                                                      docContext.getCharset());

    }
    
    /**
     * True for a childless span, matched by name without regard to case, whose style and class
     * attributes are both empty or absent; _pruneSubtree drops such spans. Example: an empty span
     * with no attributes is ignorable, one with a class value is not. The child count covers every
     * kind of child, text included.
     */
    private static boolean _isIgnorableSpan(ONode node) {
        //1 is the element content type
        if (node.getOContentType() == 1) {
            if (HtmlMetadataKeys.SPAN_EL_NAME.equalsIgnoreCase(node.getName())) {
                //test for any child elements
                if (node.getChildCount() == 0) {
                    //get the style attribute
                    String styleAttr =
                        PerfUtils.getNodeAttributeValueNoDefaulting(node, "style");
                    if (ModelUtil.hasLength(styleAttr)) {
                        return false;
                    }
                    String classAttr =
                        PerfUtils.getNodeAttributeValueNoDefaulting(node, "class");
                    if (ModelUtil.hasLength(classAttr)) {
                        return false;
                    } else
                        return true;

                }
            }
        }
        return false;
    }
    /**
     * Only an empty string, a single non-breaking space or a single newline counts as empty; two
     * newlines or a plain space do not.
     */
    private static boolean _isEmptyText(ONode node) {
        //2 is the text content type
        if (node.getOContentType() == 2) {
            String text = ((OTextContent)node).getText();
            if (text.length() == 0) {
                 return true;
            }
            if (text.equals("\u00A0")) {
                return true;
            }
            if (text.equals("\n")) {
                return true;
            }
            
        }
        return false;
    }
    
    /**
     * A mapping is stored as a single view node or a list; a single node is wrapped in a new
     * one-element list, and a missing mapping comes back as null rather than an empty list.
     */
    private static List<ONode> _getViewNodesFromSourceNode(OViewDocument jspViewDocument, 
                                                           Node sourceNode) {
        Object o = 
            jspViewDocument.getViewNodesFromSourceNode(sourceNode);
        if (o instanceof ONode) {
            List<ONode> viewNodes = new ArrayList<ONode>(1);
            viewNodes.add((ONode)o);
            return viewNodes;
        }
        return (List<ONode>)o;
    }

    /**
     * Character output is used as is, byte output is decoded with the response's character
     * encoding, and a response holding neither yields an empty string. A read or decoding failure
     * is logged and gives null, which makes prepareView skip parsing.
     */
    private static String _getHtmlOutput(DesignTimeHttpServletResponse response) {
        String htmlResponse;
        try {
            // Checked in this order, so character output wins when both forms are reported.
            if (response.isChars()) {
                htmlResponse = new String(response.getChars());
            } else if (response.isBytes()) {
                htmlResponse =
                        new String(response.getBytes(), response.getCharacterEncoding());
            } else {
                htmlResponse = "";
            }
            return htmlResponse;
        } catch (IllegalStateException is) {
            Debug.logSevereThrowable("Unexpected", is);
        } catch (IOException io) {
            Debug.logSevereThrowable("Unexpected", io);
        }
        return null;
    }

    /**
     * Contract for handling a marked span of the response text: process gets the start and end
     * indexes of the span and returns the index from which searching resumes.
     */
    private interface ResponseMarkupProcessor {
        public int process(StringBuilder htmlResponseBuilder,
                           int beforeIndex, int afterIndex);
    }
}
