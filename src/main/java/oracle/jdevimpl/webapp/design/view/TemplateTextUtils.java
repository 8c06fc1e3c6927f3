/*
 * Replaces the template-text placeholder view nodes recorded in the document context with view
 * nodes built from their source nodes. It does the main document first, then each include
 * document, and then clears the context's include list and placeholder table. For each node an
 * HTML-namespace walk visits, every recorded placeholder is swapped in its parent for a new view
 * node, which adopts the placeholder's children and is added to the source-to-view mapping.
 * Main-document replacements are proxies; include-document replacements are plain copies of
 * elements, text and comments. A second walk finds escaped verbatims and folds each one's view
 * children into a single text node.
 */
package oracle.jdevimpl.webapp.design.view;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import oracle.bali.xml.dom.traversal.TreeTraversal;
import oracle.bali.xml.dom.traversal.TreeTraversalNodeIterator;
import oracle.bali.xml.model.XmlModel;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.design.renderer.utils.RenderUtils;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.GenericNode;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.NodeProxyFactory;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.ProxyViewDocumentUtils;
import oracle.jdevimpl.webapp.model.xml.HtmlNamespaceDomFilter;
import oracle.jdevimpl.webapp.model.xml.TreeTraversalNodeFilterNodeIterator;
import oracle.jdevimpl.webapp.template.TemplateUtils;
import oracle.jdevimpl.webapp.util.DocumentUtil;

import org.w3c.dom.Attr;
import org.w3c.dom.Comment;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.traversal.NodeFilter;

/**
 * Holds only static helpers; the private constructor at the end blocks instances.
 */
public class TemplateTextUtils {
  /**
   * Public entry point. Call it after placeholders and include documents have been recorded in the
   * context, because both tables are emptied at the end.
   */
  public static void replaceTemplateTextPlaceHolders(DesignTimeDocumentContext docContext,
                                                     OViewDocument viewDocument,
                                                     Node changeRoot) {
    XmlView xmlView = docContext.getXmlView();
    // A null changeRoot means the whole XML view document is walked.
    Node root = changeRoot == null ? xmlView.getDocument() : changeRoot;

    // The main document is walked with createProxy true, so its replacements are proxies of the
    // source nodes.
    replaceTemplateTextPlaceHolders(docContext,
                                    viewDocument,
                                    xmlView,
                                    root,
                                    true);

    // Include documents are processed after the main walk, and their replacements are mapped into
    // the same main view document.
    Iterator iter = docContext.getIncludeDocuments();
    while (iter.hasNext()) {
      replaceIncludeTemplateTextPlaceHolders(docContext,
                                             (OViewDocument)iter.next(),
                                             viewDocument);
    }

    // Clearing comes after both passes, so a second call finds nothing left to replace.
    docContext.clearIncludeDocuments();
    docContext.clearAllTemplateTextPlaceHolders();
  }

  /**
   * Makes two separate walks from root: one replaces placeholders and one collapses escaped
   * verbatims.
   */
  private static void replaceTemplateTextPlaceHolders(DesignTimeDocumentContext mainDocContext,
                                                      OViewDocument mainViewDocument,
                                                      XmlView xmlView,
                                                      Node root,
                                                      boolean createProxy) {
    TreeTraversal traversal = xmlView.getTreeTraversal();
    // The filter built from the view's grammar resolver decides which nodes under root the walk
    // visits.
    TreeTraversalNodeFilterNodeIterator iterator =
        new TreeTraversalNodeFilterNodeIterator(traversal,
                                                root,
                                                new HtmlNamespaceDomFilter(xmlView.getContext().getGrammarResolver()));

    Node ch = null;
    while ((ch = ((TreeTraversalNodeIterator)(Object)iterator).nextNode()) != null) {
      if (Node.CDATA_SECTION_NODE == ch.getNodeType()) {
        // A CDATA section is skipped and the walk goes on to the next node.
        continue; // CDATA sections are not processed
      }
      ONode viewNode =
        replaceTemplateTextPlaceHolders(mainDocContext,
                                        ch,
                                        createProxy,
                                        mainViewDocument);
      // The context entry is dropped only when a replacement was produced. An empty placeholder
      // list yields null and stays until the final clear.
      if (viewNode != null) {
        mainDocContext.removeTemplateTextPlaceHolder(ch);
      }
    }
    ((TreeTraversalNodeIterator)(Object)iterator).detach();

    // Runs after every placeholder under root is replaced, so the view children being collapsed
    // already include the swapped-in nodes.
    TreeTraversalNodeFilterNodeIterator verbatimIterator =
      new TreeTraversalNodeFilterNodeIterator(traversal,
                                               root,
                                              new VerbatimWithEscapeNodeFilter());
    while ((ch = ((TreeTraversalNodeIterator)(Object)verbatimIterator).nextNode()) != null) {
      try {
        collapseVerbatimDescendantsWhenEscape(mainViewDocument, ch);
      }
      catch(IOException e) { e = null; }
    }
    ((TreeTraversalNodeIterator)(Object)verbatimIterator).detach();
  }

  /**
   * Implementation of NodeFilter that only accepts escaped, non-CDATA verbatims.
   **/
  private static class VerbatimWithEscapeNodeFilter implements NodeFilter {
    @Override
    public short acceptNode(Node node) {
      // FILTER_SKIP still lets the walk reach a non-verbatim's children, so verbatims nested in
      // ordinary markup are found. FILTER_REJECT prunes the whole subtree.
      if (!FacesUtils.isVerbatim(node)) {
        return NodeFilter.FILTER_SKIP; // not a verbatim so not interesting
      }
      if (RenderUtils.isCDATAVerbatim(node)) {
        return NodeFilter.FILTER_REJECT; // CDATA verbatim, skip it and its descendants
      }
      if (!FacesUtils.isVerbatimWithEscape(node)) {
        return NodeFilter.FILTER_REJECT; // Not an escaped verbatim so no need to walk  descendants
      }
      return NodeFilter.FILTER_ACCEPT; // escaped verbatim
    }
  }

  /**
   * The include's XML view is read-locked for the whole walk, and the finally block releases it
   * even if a replacement throws.
   */
  private static void replaceIncludeTemplateTextPlaceHolders(DesignTimeDocumentContext docContext,
                                      OViewDocument includeViewDocument,
                                      OViewDocument mainViewDocument) {
    LayoutXmlView includeXmlView = includeViewDocument.getContext().getXmlView();
    includeXmlView.acquireReadLock();
    try {
      replaceTemplateTextPlaceHolders(docContext,
                                      mainViewDocument,
                                      includeXmlView,
                                      includeXmlView.getDocument(),
                                      false);
    }
    finally {
      includeXmlView.releaseReadLock();
    }
  }

  /**
   * Utility method to collapse text content from the given verbatim (considering also
   * the proxies of descendent verbatims).
   */
  private static void collapseVerbatimDescendantsWhenEscape(OViewDocument viewDocument, Node verbatim) throws IOException {
    // PRE serves as a scratch container that is never inserted into the view tree. If it cannot be
    // created, nothing is collapsed.
    ONode PRE = viewDocument.createNode(viewDocument.getContentInfo().getNamespaceUri(), HtmlMetadataKeys.PRE_EL_NAME);
    if (PRE != null) {
      // The mapping for a source node is either one view node or a list of them; only the first
      // list entry is used.
      Object viewObject = viewDocument.getViewNodesFromSourceNode(verbatim);
      if (viewObject != null) {
        ONode verbatimViewNode = null;

        if (viewObject instanceof ONode) {
          verbatimViewNode = (ONode)viewObject;
        } else {
          List<ONode> viewObjectList = (List<ONode>)viewObject;
          if (!viewObjectList.isEmpty()) {
            verbatimViewNode = viewObjectList.get(0);
          }
        }
        if (verbatimViewNode != null) {
          // All of the verbatim view node's children move into PRE, starting at index 0, which
          // leaves the verbatim view node empty.
          ProxyViewDocumentUtils.moveChildren(verbatimViewNode, PRE, 0);
        }

        StringWriter writer = new StringWriter(1024);
        if (writer != null) {
          // Each moved child is dumped in order into the same writer, so their outputs are
          // concatenated into one string.
          Iterator iter = PRE.getChildren();
          while (iter.hasNext()) {
            DocumentUtil.dumpVerbatim(writer, (ONode)iter.next());
          }

          writer.flush();
          StringBuffer buffer = writer.getBuffer();
          // When nothing was written, no text node is added and the verbatim view node is left
          // with no children.
          if (buffer.length() > 0) {
            ONode verbatimDescendantsTextNode = viewDocument.createTextContent(buffer.toString());
            if (verbatimDescendantsTextNode != null) {
              ((GenericNode)verbatimDescendantsTextNode).setFlag((short) 4);
              ((GenericNode)verbatimDescendantsTextNode).unsetFlag((short) 0);
              // The combined text becomes the only child of the now-emptied verbatim view node.
              verbatimViewNode.appendChildTo(verbatimDescendantsTextNode);
            }
          }
          try {
            writer.close();
          } catch(IOException e) {}
        }
      }
    }
  }

  /**
   * Returns the view node built for a single placeholder, the one built for the last entry of a
   * list, or null when no placeholder is recorded.
   */
  private static ONode replaceTemplateTextPlaceHolders(DesignTimeDocumentContext docContext,
                                                       Node sourceNode,
                                                       boolean createProxy,
                                                       OViewDocument viewDocument) {
    Object templateTextPlaceHolderObject = docContext.getTemplateTextPlaceHolder(sourceNode);
    if (templateTextPlaceHolderObject != null) {
      // The old mapping is removed first, so the source node ends up mapped only to its
      // replacements. With three placeholders, mapViewNode sees no mapping, then one node, then a
      // two-node list, and ends with all three mapped.
      viewDocument.removeMapSourceNodeToViewNode(sourceNode);
      if (templateTextPlaceHolderObject instanceof ONode) {
        return replaceTemplateTextPlaceHolderNode(viewDocument,
                                                  sourceNode,
                                                  (ONode)templateTextPlaceHolderObject,
                                                  createProxy);
      } else {
        List<ONode> placeholderList = (List<ONode>)templateTextPlaceHolderObject;
        ONode viewNode = null;
        // Each placeholder gets its own freshly built view node from getViewNode.
        for (ONode placeholderNode: placeholderList) {
          viewNode = replaceTemplateTextPlaceHolderNode(viewDocument, sourceNode, placeholderNode, createProxy);
        }
        return viewNode;
      }
    }
    return null;
  }

  private static void insertChildNChildrenAt(DesignTimeDocumentContext docContext,
                                OViewDocument viewDocument,
                                Node sourceNode,
                                boolean createProxy) {
    if (Node.CDATA_SECTION_NODE == sourceNode.getNodeType()) {
      return; // CDATA sections are not processed
    }

    ONode viewNode =
      replaceTemplateTextPlaceHolders(docContext,
                                      sourceNode,
                                      createProxy,
                                      viewDocument);
    if (viewNode != null) {
      docContext.removeTemplateTextPlaceHolder(sourceNode);
    }

    if (DesignTimeUtil.isNodeVisible(sourceNode) &&
        (docContext.getXmlView().getXmlMetadataResolver().allowsChildren(sourceNode))) {
      TreeTraversal traversal = docContext.getXmlView().getTreeTraversal();
      for (Node ch = traversal.getFirstChild(sourceNode); ch != null; ch = traversal.getNextSibling(ch)) {
        insertChildNChildrenAt(docContext,
                               viewDocument,
                               ch,
                               createProxy);
      }
    }
  }

  /**
   * The new view node takes the placeholder's place in its parent and adopts the placeholder's
   * children at index 0.
   */
  private static ONode replaceTemplateTextPlaceHolderNode(OViewDocument viewDocument,
                                                     Node sourceNode,
                                                     ONode templateTextPlaceHolderNode,
                                                     boolean createProxy) {
    XmlModel model = viewDocument.getContext().getXmlContext().getModel();
    ONode viewNode = getViewNode(viewDocument, sourceNode, createProxy);

    // The parent is read before replaceChild takes the placeholder out of the tree.
    ONode parent = templateTextPlaceHolderNode.getParent();
    ProxyViewDocumentUtils.moveChildren(templateTextPlaceHolderNode, viewNode, 0);
    ProxyViewDocumentUtils.replaceChild(model, parent, templateTextPlaceHolderNode, viewNode);

    // placeholders carrying flag 14 leave the source-to-view mapping untouched
    boolean skipRemap = templateTextPlaceHolderNode.getFlag((short) 14);

    if (!skipRemap) {
        // The current mapping is read after the source node's old mapping was removed, so repeated
        // calls build up the list of replacements.
        mapViewNode(viewDocument, sourceNode,viewDocument.getViewNodesFromSourceNode(sourceNode), viewNode);
    }
    return viewNode;
  }

  /**
   * With createProxy, editable-region begin and end markers get dedicated view nodes and every
   * other node gets a proxy. Without it, only elements, text and comments are copied, and any
   * other node type returns null.
   */
  private static ONode getViewNode(OViewDocument viewDocument, Node sourceNode, boolean createProxy) {
    ONode viewNode = null;

    if (createProxy) {
      if (TemplateUtils.isTemplateEditableRegionBegin(sourceNode)) {
        viewNode = ProxyViewDocumentUtils.createTemplateEditableRegionBeginViewNode(viewDocument, sourceNode);
      }
      else if (TemplateUtils.isTemplateEditableRegionEnd(sourceNode)) {
        viewNode = ProxyViewDocumentUtils.createTemplateEditableRegionEndViewNode(sourceNode);
      }
      else {
        viewNode = NodeProxyFactory.createProxy(sourceNode);
      }
    }
    else {
      switch (sourceNode.getNodeType()) {
        case Node.ELEMENT_NODE: {
          // Each attribute is copied under its local name, falling back to the node name when the
          // DOM gives no local name. For example, a namespaced xml:lang is copied as lang.
          viewNode = viewDocument.createNode(viewDocument.getContentInfo().getNamespaceUri(), sourceNode.getLocalName());
          NamedNodeMap m = sourceNode.getAttributes();
          final int cnt = m.getLength();
          for (int i = 0; i < cnt; i++) {
            Attr at = (Attr)m.item(i);
            String attrName = at.getLocalName();
            if(attrName == null) attrName = at.getNodeName();
            viewNode.setAttribute(attrName, at.getNodeValue());
          }
          break;
        }
        case Node.TEXT_NODE: {
          viewNode = viewDocument.createTextContent(((Text)sourceNode).getData());
          break;
        }
        case Node.COMMENT_NODE : {
          viewNode = viewDocument.createComment(((Comment)sourceNode).getData());
          break;
        }
      }
      if (viewNode != null) {
        ((GenericNode)viewNode).setFlag((short) 4);
        ((GenericNode)viewNode).unsetFlag((short) 0);
      }
    }
    return viewNode;
  }

  /**
   * The mapping grows in three steps: null becomes a single node, a single node becomes a new
   * two-element list [old, new], and an existing list gets the new node appended.
   */
  private static void mapViewNode(OViewDocument viewDocument,
                                  Node sourceNode,
                                  Object viewObject,
                                  ONode viewNode) {
    if (viewObject == null) {
      viewDocument.mapSourceNodeToViewNode(sourceNode,
                                           viewNode);
    } else {
      if (viewObject instanceof ONode) {
        List<ONode> l = new LinkedList<ONode>(); 
        l.add((ONode)viewObject);
        l.add(viewNode);
        viewDocument.mapSourceNodeToViewNodes(sourceNode, l);
      } else {
        List<ONode> viewObjectList = (List<ONode>)viewObject;
        // The existing list is changed in place and then registered again for the source node.
        viewObjectList.add(viewNode);
        viewDocument.mapSourceNodeToViewNodes(sourceNode, viewObjectList);
      }
    }
  }


  private TemplateTextUtils() {}
}
