package oracle.jdevimpl.webapp.model.content.dom.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlContext;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OProcessingInstruction;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.traversal.MetadataNodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OElementCSSInlineStyle;

import org.w3c.dom.Node;

/**
 * ModelUtil
 * <p>Convenience methods related to the content model
 */
public class ModelUtil {

  /**
   * The check recurses up the parents. A node reaches the hierarchy only through a chain of
   * parents that ends at a document node or at the node its getDocument returns.
   */
  public static boolean isInDocumentHierarchy(ONode node) {

    // A document or document fragment node is always part of a document hierarchy.
    if (ModelQueryUtils.isDocumentNode(node)) {
      return true;
    }
    
    // if the document is null it cannot be in a document hierarchy.
    if (node.getDocument() == null) {
      return false;
    }
    
    // if the node doc is itself it is in the document hierarchy
    if (node.getDocument() == node)
      return true;
    
    // if the node doesn't have a parent it isn't in a doc hierarchy
    if (node.getParent() == null)
      return false;
    
    // start check on parent
    return isInDocumentHierarchy(node.getParent());
  }

  /** 
   * For every node in the tree a metadata key can be returned.  The following method finds the first 
   * ancestor (or the node itself) with the given metadata key, traversing up the tree from the
   * originating node.
   * 
   * @param childNode - node to start the search from
   * @param ancestorMetadataKey - metadata key to look for
   *  */
  static public ONode getAncestor(ONode childNode, Object ancestorMetadataKey) {
    return getAncestor(childNode, ancestorMetadataKey, null);
  }

  /**
   * The start node itself is tested first. Reaching stopNode ends the search without testing it,
   * so stopNode is never returned. A null stopNode searches up to the root. Every node on the path
   * is expected to have a non-null metadata key.
   */
  static public ONode getAncestor(ONode childNode, Object ancestorMetadataKey, ONode stopNode) {
    ONode parent = childNode;
    while (parent != null) {
      if (parent == stopNode) {
        break;
      }
      if (getMetadataKey(parent).equals(ancestorMetadataKey)) {
        // first node up the chain that matches the metadata key
        return parent;
      } 
      // if not found in this block, continue to go up the ancester chain
      parent = parent.getParent();
    }//end while 
    
    // if metadata node wasn't found return null
    return null;
  }

  /**
   * This keeps climbing past each match to the topmost node with the key that is still below
   * stopNode. It returns null only when the first search finds nothing.
   */
  static public ONode getLastAncestor(ONode childNode, Object ancestorMetadataKey, ONode stopNode) {
    ONode lastNode = getAncestor(childNode, ancestorMetadataKey, stopNode);
    while (lastNode != null && lastNode.getParent() != null) {
      // The search restarts from the parent so that the current match is not found again.
      ONode parent = getAncestor(lastNode.getParent(), ancestorMetadataKey, stopNode);
      if (parent == null) {
        break;
      }
      lastNode = parent;
    }
    return lastNode;
  }
  /** 
   * For every node in the tree a metadata key can be returned.  The following method finds the first 
   * ancestor (or the node itself) matching any of the given metadata keys, traversing up the tree
   * from the originating node.
   * 
   * @param childNode - node to start the search from
   * @param ancestorMetadataKeys - metadata keys to look for
   */
  static public ONode getAncestor(ONode childNode, Object[] ancestorMetadataKeys) {
    return getAncestor(childNode, ancestorMetadataKeys, null);
  }

  /**
   * This works like the single-key search, but returns the first node on the path matching any
   * key. An empty key array never matches.
   */
  static public ONode getAncestor(ONode childNode, Object[] ancestorMetadataKeys, ONode stopNode) {
    int metadataKeysSz = ancestorMetadataKeys.length;
    ONode parent = childNode;
    while (parent != null) {
      if (parent == stopNode) {
        break;
      }
      Object metadataKey = getMetadataKey(parent);
      for (int i = 0; i < metadataKeysSz; i++) {
        if (metadataKey.equals(ancestorMetadataKeys[i])) {
          // first node up the chain that matches one of the metadata keys
          return parent;
        }
      }
      // if not found in this block, continue to go up the ancester chain
      parent = parent.getParent();
    }//end while 
    
    // if metadata node wasn't found return null
    return null;
  }

  /**
   * Compares the relative roots for the two provided ONode objects and returns a map whose
   * keys are the roots from the source tree, whose values are the corresponding roots from the
   * target tree.
   * 
   * If the relative subtrees for the corresponding root nodes are identical, nothing is added
   * to the map.  As such, if the source node and taget node have idential subtrees, the empty
   * map result is returned.
   * 
   * This method assumes that a common tree structure exists for the two subtrees.
   * 
   * @param sourceRoot
   * @param changeRoot
   * @return change roots.
   */
  public static Map<ONode, ONode> findChangeRoots(ONode sourceRoot, ONode changeRoot) {
    Map<ONode, ONode> changeRoots = new HashMap<ONode, ONode>();

    findChangeRoots(changeRoots, sourceRoot, changeRoot);

    return changeRoots;
  }

  private static void findChangeRoots(Map<ONode, ONode> changeRoots, ONode sourceRoot,
                                      ONode changeRoot) {
    // Equal nodes recurse pairwise by child index. This is safe for elements because
    // compareElements already required equal child counts. Unequal pairs are recorded whole and
    // not searched further, so only the topmost differing nodes appear in the map.
    boolean nodesEqual = compareNodes(sourceRoot, changeRoot);

    if (!nodesEqual) {
      changeRoots.put(sourceRoot, changeRoot);
    } else if (sourceRoot.mayHaveChildren()) {
      int size = sourceRoot.getChildCount();
      for (int i = 0; i < size; i++) {
        findChangeRoots(changeRoots, sourceRoot.getChildAt(i), changeRoot.getChildAt(i));
      }
    }
  }

  /**
   * Compares the source and the change node.
   * Elements are compared as full trees starting from both nodes.
   * Otherwise, will just compare the 2 nodes for equivalence.
   * @param source - source node
   * @param change - node to be compared with the source node
   * @return - true if they are same
   */
  private static boolean compareNodes(ONode source, ONode change) {
    if (source == null && change == null) {
      // both are null -- same.
      return true;
    } else if (source == null || change == null) {
      // one is null, the other is not - difference.
      return false;
    }

    if (source.getOContentType() != change.getOContentType()) {
      // different content types - difference.
      return false;
    }

    // Case 0 and case 1 are both cast to OElement, cases 2 and 3 to OTextContent, and case 5 to
    // OProcessingInstruction. Any other content type never compares equal, so such nodes always
    // become change roots.
    switch (source.getOContentType()) {
      case 0:
      case 1:
        return compareElements((OElement) source, (OElement) change);
      case 2:
      case 3:
        return (((OTextContent) source).getText()).equals(((OTextContent) change).getText());
      case 5:
        OProcessingInstruction pi = (OProcessingInstruction) source;
        OProcessingInstruction changePI = (OProcessingInstruction) change;
        return oracle.javatools.util.ModelUtil.areEqual(pi.getPIData(), changePI.getPIData()) &&
               oracle.javatools.util.ModelUtil.areEqual(pi.getTarget(), changePI.getTarget());
         
      default:
        // other content types are treated as different
        return false;
    }
  }

  /**
   * Compares the source and the change element nodes for equivalence.
   * @param source
   * @param change
   * @return - true if they are same
   */
  private static boolean compareElements(OElement source, OElement change) {

    // start comparing element nodes.
    boolean canHaveChildren = source.mayHaveChildren();
    // This comparison is shallow. Names, namespace, attribute set and child count are checked, but
    // the children themselves are left to findChangeRoots.
    if (canHaveChildren != change.mayHaveChildren())
      return false;

    int childCount = 0;
    if (canHaveChildren) {
      // because both have children, get the child count.
      childCount = source.getChildCount();

      // children are different
      if (childCount != change.getChildCount())
        return false;
    }
    // compare the names
    if (!source.getName().equals(change.getName())) {
      return false;
    }
    if (oracle.javatools.util.ModelUtil.areDifferent(source.getContentInfo().getNamespaceUri(),
                               change.getContentInfo().getNamespaceUri())) {
      return false;
    }

    // compare all the attributes
    int attrCount = source.getAttributeCount();
    // Equal counts, together with every source attribute being found in the change element, mean
    // the attribute sets match.
    if (attrCount != change.getAttributeCount()) {

      return false;
    }
    Iterator attrs = source.getElementAttributes();
    while (attrs.hasNext()) {
      OAttribute attr = (OAttribute) attrs.next();
      OAttribute changeAttr = null;
      
      String ns = null;
      String name = attr.getName();
      
      ns = attr.getContentInfo().getNamespaceUri();
        
      // A namespaced attribute must be found by namespace and name in the change element.
      // Otherwise it is looked up by plain name.
      if (ns != null)
        changeAttr = change.getAttribute(ns, name);
      else
        changeAttr = change.getAttribute(name);
      
      if (changeAttr == null) {

        return false;
      }
      // An attribute with no string value on both sides carries a node value, which is compared
      // with the general node rules.
      if (attr.getValue() == null && changeAttr.getValue() == null) {
        ONode value = attr.getONodeValue();
        ONode changeValue = changeAttr.getONodeValue();
        if (!compareNodes(value, changeValue)) {

          return false;
        }
      } else if (oracle.javatools.util.ModelUtil.areDifferent(attr.getValue(), changeAttr.getValue())) {
        return false;
      }
    }

    return true;
  }

  /**
   * Finds the nearest common ancestor of the provided nodes.
   * If either of the specified nodes is null, returns null.
   * If both are the same, returns the node.
   * 
   * @param node1
   * @param node2
   * @return
   */
  public static ONode findCommonAncestor(ONode node1, ONode node2) {
    if (node1 == null || node2 == null) {
      return null;
    }
    
    if (node1 == node2) {
      return node1;
    }

    // The counters end as the number of ancestors of each node. Only their difference matters, and
    // it is used to bring both walks to the same level.
    int node2Depth = 0;
    ONode parent = null;
    ONode current = null;
    // Check if node1 is an ancestor of node2
    // if so, return node1
    for (current = node2, parent = current.getParent();
         parent != null; 
         current = parent, parent = parent.getParent(), node2Depth++) {
      if (parent == node1) {
        return parent;
      }
    }//end for
    
    int node1Depth = 0;
    // Check if node2 is an ancestor of node1
    // if so, return node2
    for (current = node1, parent = current.getParent();
         parent != null; 
         current = parent, parent = parent.getParent(), node1Depth++) {
      if (parent == node2) {
        return parent;
      }
    }//end for
    
    // Neither node is an ancestor of the other, so find an ancestor of 
    // both that is common to both of them.
    
    // Get both nodes to the same level
    // Take the node whose level is lower in the tree and get its ancestors
    // until its same level as the node whose level is upper in the tree.
    // Now start going up the trees to find a common parent.
    int depthDiff = node1Depth - node2Depth;
    // The deeper node is lifted until both walks stand at the same level. For example, depths 5
    // and 3 lift node1 two steps.
    ONode startNode = node1;
    for (; depthDiff > 0; depthDiff--) {
      startNode = startNode.getParent();
    }
    ONode endNode = node2;
    for (; depthDiff < 0; depthDiff++) {
      endNode = endNode.getParent();
    }
    
    // either nodes are in the same level
    // or they are in different branches but at the same level
    // now start going up depenidng on which you encounter 1st
    if (startNode == endNode) {
      // If they are the same, return either
      return startNode;
    }
 
    // Now start going up.
    // We start with their parent and continue.
    ONode sp = startNode.getParent();
    // Both walks are level, so they climb in step and meet at the first shared ancestor. This
    // relies on both nodes being in the same tree.
    ONode ep = endNode.getParent();
    while (sp != ep) {
      sp = sp.getParent();
      ep = ep.getParent();
    }  
    return sp; 
  }
  
  
  /**
   * Both offsets are 0, so the positions sit at the start of each node.
   */
  public static int compare(ONode firstNode, ONode secondNode) {
    return compare(firstNode, 0, secondNode, 0);
  }
  
  
  
  /** Returns -1, 0, or 1 as this (firstNode, firstOffset) position is before, 
   *  at the same position, or after the specified position (secondNode, secondOffset).
   * The position  specified by either endpoint can be anywhere within the container 
   * treated as a tree structure.
   * The passed arguments must be in the same document fragment.
   * 
   * A position is specified by a container node and an offset within that container.
   * Children and offsets have a natural ordering, and positions can be compared 
   * using that ordering.
   */
  public static int compare(ONode firstNode, int firstOffset, ONode secondNode, int secondOffset) {
    
    // same container: compare the offsets
    if (firstNode == secondNode) {
      // The containers are the same, so only the offsets decide the order. The result is clamped
      // to -1, 0 or 1.
      int dif = firstOffset - secondOffset;
      if (dif < 0)
        return -1;
      else if (dif > 0)
        return 1;
      else
        return 0;
    }
    
    int offset;
    int dif;
    
    // at this point container nodes are different
    // find out the common parent
    ONode commonAncestor = findCommonAncestor(firstNode, secondNode);
    
    // find the node hierarchies for each starting from secondNode
    // and one level below the common ancestor
    ONode secondParent = secondNode;
    // This climbs until the parent is either the common ancestor or firstNode itself. Stopping at
    // firstNode is what lets the ancestor case below be detected.
    if (secondParent != commonAncestor) {
      for (;
           (secondParent != null 
           && secondParent.getParent() != commonAncestor 
           && secondParent.getParent() != firstNode); 
           secondParent = secondParent.getParent())
        ;
    }
    // secondParent is now the ancestor of secondNode one level below the common ancestor
    // or directly below firstNode.

    // if reached the top without getting the common ancestor then the
    // firstNode is an ancestor of the secondNode.
    if (secondParent != null && secondParent.getParent() == firstNode) {
      // firstnode is an ancestor of the secondNode
      offset = firstNode.indexOf(secondParent);
      // firstNode is an ancestor of secondNode, and secondParent is the child of firstNode that
      // holds secondNode. An offset at or before that child's index puts the first position first.
      // For example, firstOffset 2 with secondParent at index 2 gives -1; firstOffset 3 gives 1.
      dif = offset - firstOffset;
      if (dif >= 0)
        return -1;
      else
        return 1;
    }
    
    // at this point ranges are different
    // nor the same node nor in a direct ancestor relationship
    // now find the firstNode hierarchy and the parent in the right level
    ONode firstParent = firstNode;
    // This is the same climb for the first side, stopping one level below the common ancestor or
    // directly below secondNode.
    if (firstParent != commonAncestor) {
      // so we walk up the tree from the first node until reaching the 
      // the node that is one level below the common ancestor
      for (;
           (firstParent != null 
           && firstParent.getParent() != commonAncestor 
           && firstParent.getParent() != secondNode); 
           firstParent = firstParent.getParent())
        ;
    }
    
    // if reached the top without getting the common ancestor then the
    // secondNode is an ancestor of the firstNode.
    if (firstParent != null && firstParent.getParent() == secondNode) {
      // secondnode is an ancestor of the firstNode
      offset = secondNode.indexOf(firstParent);
      // This mirrors the check above, but equality resolves the other way. When secondOffset
      // equals the index of the child holding firstNode, the second position lies just before that
      // child, so 1 is returned. For example, secondParent index 2 with secondOffset 2 gives 1;
      // secondOffset 3 gives -1.
      dif = offset - secondOffset;
      if (dif < 0)
        return -1;
      else
        return 1;
    } 
    
    // at this point both segments start with different containers
    // but belong to the same tree as the classes are not ancestor-descendent
    // but they should now have a common parent, namely the common ancestor
    // order the two nodes in the common ancestor space since they are both descendants
    // of the common ancestor.  To order them we check the last nodes of each
    // and determine which one is positioned lower lexicographically
    int off1 = commonAncestor.indexOf(firstParent);
    int off2 = commonAncestor.indexOf(secondParent);
    
    dif = off1 - off2;
    if (dif < 0)
      return -1;
    else
      return 1;
    
  }
  
  
  /**
   * Moves all the children of OldParent Node to the new parent at the specified index.
   * To append children specify index=-1
   * <p>
   * This is a destructive operation to oldParent Node and non-destructive to new parent
   * </p>
   * @param oldParent
   * @param newParent
   * @param index
   */
  public static void moveChildren(ONode oldParent, ONode newParent, int index)
  {
    // A node that cannot have children, or has none, leaves newParent untouched.
    if (!oldParent.mayHaveChildren()) {
      return;
    }
    
    if (oldParent.getChildCount() <= 0) {
      return;
    }
    
    // The count is read once, before the loop, because every removal shrinks oldParent's child
    // count.
    int count = oldParent.getChildCount();
    ONode child = null;
    if (index == -1) 
    {
      // micro-optimize to append at end
      while (count > 0) 
      {
        --count;
        // Taking the first child each time and appending it keeps the original order.
        child = oldParent.removeChildAt(0);
        newParent.appendChildTo(child);
      }
    }
    else
    {
      // insert
      while (count > 0)
      {
        --count;
        // Children are removed from last to first and each is inserted at the same index, which
        // keeps the original order. For example, A,B,C at index 1 go in as C, then B before C,
        // then A before B, giving A,B,C.
        child = oldParent.removeChildAt(count);
        newParent.insertChildAt(child, index);
      }
    }
  }

   /**
    * Adds a class value to the class attribute for the specified node.  If no class attribute is
    * set on the node, this creates one.  Otherwise, the class value is appended to the existing
    * class attribute.
    *
    *@param String className
    */
  public static void addNodeClass(ONode node, String className)
  {
      // Only content type 1 takes a class. Other nodes are left unchanged.
      if (node.getOContentType() == 1)
      {
          String cls = node.getAttributeValue("class");
          // An existing class value gets the new name appended after a space. No check for
          // duplicates is made, so adding the same class twice repeats it.
          cls = (cls == null) ? className : (cls + " " + className);
          node.setAttribute("class", cls);
      }
  }
  
  /**
   * Sets an inline css property on a node (adds/overrides the css style property to it's
   * @style value).
   * 
   * @param ONode            node        The node to set the property on.
   * @param String           name        The property to set.
   * @param String           value       The value of the property to set.
   */
  public static void setNodeInlineCSSProperty(ONode node, String propertyName, String propertyValue) {
  	setNodeInlineCSSProperty(node, "style", propertyName, propertyValue);
  }
  
  /**
   * Sets a css property on a node (adds/overrides the css style property to its style value).
   * 
   * @param ONode            node        The node to set the property on.
   * @param String           styleAttrName The style attribute to set the CSS property in.
   * @param String           name        The property to set.
   * @param String           value       The value of the property to set.
   */
  public static void setNodeInlineCSSProperty(ONode node, String styleAttrName, String propertyName, 
  															String propertyValue) {
  	// Nodes without inline-style support are silently ignored.
  	if (node instanceof OElementCSSInlineStyle) {
  		OCSSStyleDeclaration styleDecl = ((OElementCSSInlineStyle)node).getStyleDeclaration(styleAttrName);
  		styleDecl.setProperty(propertyName, propertyValue, null);
  	}
  }

  /**
   * Sets a css property on a node (adds/overrides the css style property to its style value).
   * 
   * @param ONode            node        The node to set the property on.
   * @param String           styleAttrName The style attribute to set the CSS property in.
   * @param String           propertyName        The property to set.
   * @param String           propertyValue       The value of the property to set.
   * @param boolean          important   Whether the propertyValue is "!important" or not. 
   */
  public static void setNodeInlineCSSProperty(ONode node, String styleAttrName, String propertyName, 
      String propertyValue, boolean important) {
		if (node instanceof OElementCSSInlineStyle) {
		OCSSStyleDeclaration styleDecl = ((OElementCSSInlineStyle)node).getStyleDeclaration(styleAttrName);
			// The priority string is "important" or null, and is passed as the priority argument
			// of setProperty.
			styleDecl.setProperty(propertyName, propertyValue, important ? "important" : null);
		}
  }

  /**
   * Removes an inline css property from a node's style value.
   * 
   * @param ONode            node        The node to remove the property from.
   * @param String           name        The property to remove.
   */
  public static void removeInlineCSSProperty(ONode node, String propertyName) {
  	if (node instanceof OElementCSSInlineStyle) {
  		OCSSStyleDeclaration styleDecl = ((OElementCSSInlineStyle)node).getStyleDeclaration("style");
  		styleDecl.removeProperty(propertyName);
  	}
  }
  
  /**
   * Gets the value of an inline css property on a node.
   * 
   * @param ONode            node        The node to get the property on.
   * @param String           name        The property to get.
   * @return the value of the property.
   */
  public static String getNodeInlineCSSProperty(ONode node, String propertyName) {
  	return getNodeInlineCSSProperty(node, "style", propertyName);
  }

  /**
   * Gets the value of a css property on a node.
   * 
   * @param ONode            node        The node to get the property on.
   * @param String           styleAttrName The style attribute to get the CSS property in.
   * @param String           name        The property to get.
   * @return the value of the property, or null if the node has no inline style.
   */
  public static String getNodeInlineCSSProperty(ONode node, String styleAttrName, String propertyName) {
  	// This returns null when the node has no inline-style support.
  	if (node instanceof OElementCSSInlineStyle) {
  		OCSSStyleDeclaration styleDecl = ((OElementCSSInlineStyle)node).getStyleDeclaration(styleAttrName);
  		return styleDecl.getPropertyValue(propertyName);
  	} 
  	return null;
  }
  
  
  /**
   * Returns the only displayable element generated for the source node in the view
   * document, or null if there is none or more than one.
   * @sourceNode
   * @viewDocument
   * @return viewNode
   */
  public static ONode findOnlyDisplayableElement(Node sourceNode, OViewDocument viewDocument) {
    // The view document may map a source node to one view node or to a List of them.
    Object generated = viewDocument.getViewNodesFromSourceNode(sourceNode);
    if (generated != null)
    {
      ONode displayableNode = null;
      if (generated instanceof ONode)
      {
        if (isDisplayableElement((ONode)generated, viewDocument.getContext().getXmlContext() )) 
          displayableNode = (ONode)generated;
      }
      else if (generated instanceof List)
      {
        List<ONode> nodes = (List<ONode>)generated;
        for (ONode viewNode : nodes) {
          if (isDisplayableElement(viewNode, viewDocument.getContext().getXmlContext() )) {
            // A second displayable node clears the result and stops the loop, so an ambiguous
            // mapping gives null.
            if (displayableNode == null) {
              displayableNode = viewNode;
            } else {
              displayableNode = null;
              break;
            }
          }
        }
      }
      return displayableNode;
    }
    return null;
  }
  
  /**
   * 
   * @return true if the view node is an element that is displayed
   */
  private static boolean isDisplayableElement(ONode viewNode, XmlContext context) {
    // Every element is displayable except head, script, basefont, iframe and map in an HTML
    // namespace. Non-elements are never displayable.
    if (viewNode.getOContentType() == 1) {
      if (NamespaceManager.getInstance().isHtmlNamespace(viewNode.getContentInfo().getNamespaceUri(), context.getGrammarResolver())) {
        String name = viewNode.getContentInfo().getName();
        if (HtmlMetadataKeys.HEAD_EL_NAME.equals(name) ||
             HtmlMetadataKeys.SCRIPT_EL_NAME.equals(name) ||
             HtmlMetadataKeys.BASEFONT_EL_NAME.equals(name) ||
             HtmlMetadataKeys.IFRAME_EL_NAME.equals(name) ||
             HtmlMetadataKeys.MAP_EL_NAME.equals(name)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * Searches the top-most display node corresponding to the specified ONode
   * which corresponds to the same Node in the underlying OXMLDocument.
   * 
   * @param rootNode
   * @return
   */
  public static ONode findAncestorFromSameSource(ONode rootNode) {
    return _findAncestorFromSameSource(rootNode, rootNode.getSourceNode());
  }
  
  // top-most display node corresponding ONode with the same source.
  private static ONode _findAncestorFromSameSource(ONode node, Object source) {
    ONode parent = node.getParent();
    if ((parent!=null) && (parent.getSourceNode()==source)) {
      return _findAncestorFromSameSource(parent, source);
    }
    else {// if there is no such parent display node then any -> node
      return node;
    }
  }

  /**
   * Collects all ONodes whose associated source node does not match that of the
   * rootNode and that (transitively) have the rootNode as parent.
   * 
   * @param rootNode
   * @return
   */
  public static List<ONode> findNodesFromOtherSources(ONode rootNode) {
    List<ONode> nodes = new LinkedList<ONode>();
    _findNodesFromOtherSources(rootNode, rootNode.getSourceNode(), nodes);
    return nodes;
  }

  /**
   * A node whose source differs is collected whole and its subtree is skipped, so descendants of
   * collected nodes never appear. The root always matches itself, so it is never collected.
   */
  private static void _findNodesFromOtherSources(ONode node, Object source, List<ONode> nodes) {
    if (node.getSourceNode() != source) {
      nodes.add(node);
    } else if (node.mayHaveChildren()) {
      int childCount = node.getChildCount();
      for (int i = 0; i < childCount; ++i) {
        ONode child = node.getChildAt(i);
        _findNodesFromOtherSources(child, source, nodes);
      }
    }
  }
  
  /**
   * @param sourceNode
   * @param viewNode
   * @return true if the source node is a parent or the same node as all the
   *          source nodes of the subtree rooted at the specified view node.
   */
  public static boolean areGeneratedBySubtree(Node sourceNode,
                                              ONode viewNode) {
    // get all the source nodes in the subtree of the element affected
    // by the mutation.
    Collection<Node> subtreeSourceNodes = collectSourceNodesInSubtree(viewNode);

    // if the character data affected the subtree, all the subtree's source
    // nodes should be in the subtree of the source node of the mutated
    // character data.
    for (Node subtreeSourceNode : subtreeSourceNodes) {
      // Every collected source must lie at or below sourceNode. A single one outside makes the
      // answer false.
      if (!DomUtils.isNodeOrDescendant(subtreeSourceNode, sourceNode)) {
        return false;
      }
    }

    return true;
  }
  
  /**
   * @param sourceNode
   * @param viewNode
   * @return true if any of the subtree generated source nodes of the
   *          specified view node is the same or a child node of the specified 
   *          source node.
   */
  public static boolean hasSubtreeGeneratedNodes(Node sourceNode,
                                              ONode viewNode) {
    // get all the source nodes in the subtree of the element affected
    // by the mutation.
    Collection<Node> subtreeSourceNodes = collectSourceNodesInSubtree(viewNode);

    // if any of the subtree's source nodes comprise source nodes
    // used to generate the specified source, then we have a positive answer.
    for (Node subtreeSourceNode : subtreeSourceNodes) {
      // One source at or below sourceNode is enough to answer true.
      if (DomUtils.isNodeOrDescendant(subtreeSourceNode, sourceNode)) {
        return true;
      }
    }
    
    return false;
  }
  
  /**
   * Collect all the source nodes of the subtree rooted at the specified node. 
   * Each node in a subtree maps to a source node. These source nodes 
   * are normally document nodes deriving the element, character data and 
   * any other nodes comprising this subtree.
   * 
   * @param node
   * @return
   */
  public static Collection<Node> collectSourceNodesInSubtree(ONode node) {
    HashSet<Node> sourceNodes = new HashSet<Node>();
    _collectSourceNodesInSubtree(node, sourceNodes);
    return sourceNodes;
  }
  
  /**
   * The set removes duplicates, since many view nodes usually share one source node. The root's
   * own source is always included.
   */
  private static void _collectSourceNodesInSubtree(ONode node, Set<Node> sourceNodes) {
    sourceNodes.add(node.getSourceNode());

    if (node.mayHaveChildren()) {
      int childCount = node.getChildCount();
      for (int i=0; i<childCount;++i) {
        ONode child = node.getChildAt(i);
        _collectSourceNodesInSubtree(child, sourceNodes);
      }
    }
  }

    /**
     * Accumulates the li nodes of the list olNode, or, if curListNode is given,
     * curListNode (if it is an li) and all the li nodes following it.
     * @param olNode
     * @param curListNode
     * @param lis
     */
    public static void  accumulateLis(ONode olNode, ONode curListNode, Vector lis){
        // Without a current item, every li of the list is collected in child order, looking
        // through foreign-content wrappers.
        if (curListNode == null){                                           // do complete accumulation
            _accumulateLis(olNode, lis);
        }
        else {                                                              // append the current li and the following li's
            // curListNode is added only if it is itself an li, but the following li's are gathered
            // in either case.
            if (MetadataUtils.getContentMetadataKey(curListNode).equals(HtmlMetadataKeys.LI_EL))
                lis.add(curListNode);

            ONode nextLiNode = null;
            // Each found li becomes the start for the next search, so the items are added in
            // document order until the list ends.
            while ( (nextLiNode = getNextLi(curListNode)) != null) { // find following li's
                lis.add(nextLiNode);
                curListNode = nextLiNode;
            }
        }
    }
    private static void _accumulateLis(ONode parent, Vector lis){
        if (!parent.mayHaveChildren())
            return;

        int count = parent.getChildCount();
        ONode child = null;
        for (int i=0;i<count;++i)
        {
            child = parent.getChildAt(i);

            Object key = MetadataUtils.getContentMetadataKey(child);
            if (key.equals(HtmlMetadataKeys.LI_EL))
                lis.add(child);
            else if (child.isForeignContent()){
                // Foreign-content children are searched into because they may wrap li elements.
                // Any other non-li child, such as a nested list, is not entered.
                _accumulateLis(child, lis);
            }
        }
    }

    /**
     * returns the next li following the specified node within the same list
     * @param liNode
     * @return li node
     */
    public static ONode getNextLi(ONode liNode){
        ONode rtnNode = null;
        // The search order is: the next sibling if it is an li, then the first li inside a
        // foreign-content sibling, then the siblings after it.
        ONode next = liNode.next();
        if (next != null){
            Object key = MetadataUtils.getContentMetadataKey(next);

            if (key.equals(HtmlMetadataKeys.LI_EL))
                return next;
            else if (next.isForeignContent()){
                 rtnNode = _getNextLi(next);
                if (rtnNode != null)
                    return rtnNode;
                rtnNode = getNextLi(next);
                if (rtnNode != null)
                    return rtnNode;
            }
            else{
                rtnNode = getNextLi(next);
                if (rtnNode != null)
                    return rtnNode;
            }
        }

        // When the siblings run out inside a foreign-content wrapper, the search climbs out and
        // continues after the wrapper. It stops at an ol or ul parent, so an li is never taken
        // from an enclosing list.
        ONode parent = liNode.getParent();
        if (parent != null && parent.isForeignContent()) {
            Object key = MetadataUtils.getContentMetadataKey(parent);
            if (!key.equals(HtmlMetadataKeys.OL_EL) 
                    && !key.equals(HtmlMetadataKeys.UL_EL))
                return getNextLi(parent);
            else
                return null;
        }

        return null;
    }
    private static ONode _getNextLi(ONode parent){
        if (!parent.mayHaveChildren())
            return null;

        int count = parent.getChildCount();
        ONode child = null;
        for (int i=0;i<count;++i)
        {
            child = parent.getChildAt(i);
            Object key = MetadataUtils.getContentMetadataKey(child);

            if (key.equals(HtmlMetadataKeys.LI_EL))
                return child;
            else if (child.isForeignContent()){

                ONode rtn = _getNextLi(child);

                if (rtn != null)
                    return rtn;
            }
        }
        return null;
    }

    /**
     * returns the previous li preceding the specified node within the same list
     * @param node
     * @return li node
     */
    public static ONode getPrevLi(ONode node){
        ONode rtnNode = null;
        // This mirrors getNextLi, searching backwards. Inside a foreign-content sibling the last
        // li is taken, because it is the one closest to the start node.
        ONode prev = node.previous();
        if (prev != null){
            Object key = MetadataUtils.getContentMetadataKey(prev);

            if (key.equals(HtmlMetadataKeys.LI_EL))
                return prev;
            else if (prev.isForeignContent()){
                 rtnNode = _getPrevLi(prev);
                if (rtnNode != null)
                    return rtnNode;
                rtnNode = getPrevLi(prev);
            }
            else
                rtnNode = getPrevLi(prev);
            if (rtnNode != null)
                return rtnNode;
        }

        ONode parent = node.getParent();
        if (parent != null && parent.isForeignContent()) {
            Object key = MetadataUtils.getContentMetadataKey(parent);
            if (!key.equals(HtmlMetadataKeys.OL_EL)
                    && !key.equals(HtmlMetadataKeys.UL_EL))
                return getPrevLi(parent);
            else
                return null;
        }

        return null;
    }
    private static ONode _getPrevLi(ONode parent){
        if (!parent.mayHaveChildren())
            return null;

        // Children are scanned from last to first so that the li nearest the end is returned.
        for (int i=parent.getChildCount()-1;i>=0;i--) {

            ONode child = parent.getChildAt(i);
            Object key = MetadataUtils.getContentMetadataKey(child);

            if (key.equals(HtmlMetadataKeys.LI_EL))
                return child;
            else if (child.isForeignContent()){

                ONode rtn = _getPrevLi(child);

                if (rtn != null)
                    return rtn;
            }
        }
        return null;
    }
  
  /** 
   * Retrieves the first node in the tree identified by namespaceURI and metadataName.
   *  */
   public static ONode getFirst(ODocument doc, String namespaceURI, String name) {

    Object metadataKey = oracle.jdevimpl.webapp.metadata.MetadataUtils.getElementMetadataKey(namespaceURI, name);
    MetadataNodeFilter filter = new MetadataNodeFilter(metadataKey);
    oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator iter = 
      doc.createNodeIterator(doc, filter);
    
    // Only the first match in document order is needed, so the iterator is detached right after
    // one step.
    ONode node = iter.nextNode();
    iter.detach();
    return node;
    
  }

  /** 
   * Retrieves a collection of all nodes in the tree identified by the namespaceURI and metadataName.
   *  */
   public static Collection<ONode> getAll(ODocument doc, String namespaceURI, String name){

    LinkedList<ONode> list = new LinkedList<ONode>();
    
    Object metadataKey = MetadataUtils.getElementMetadataKey(namespaceURI, name);
    MetadataNodeFilter filter = new MetadataNodeFilter(metadataKey);
    oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator iter = 
      doc.createNodeIterator(doc, filter);
     
     ONode node = null;
     while ( (node = iter.nextNode()) != null) {
       list.add(node);     
     }
     
     // The iterator is detached once it is exhausted. The list keeps the order of the traversal.
     iter.detach();  
     
     return list;
  }
  
  public static Collection<ONode> getAllElements(ODocument doc, String elName) {

    LinkedList<ONode> list = new LinkedList<ONode>();

    NamedElementNodeFilter filter = new NamedElementNodeFilter(elName);
    oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator iter =
      doc.createNodeIterator(doc, filter);

     ONode node = null;
     while ( (node = iter.nextNode()) != null) {
       list.add(node);
     }

     iter.detach();

     return list;
  }
    
    /**
     * Returns the content metadata key of the node.
     * @see MetadataUtils#getContentMetadataKey(oracle.jdevimpl.webapp.model.content.dom.ONode)
     * @return
     */
    protected static Object getMetadataKey(ONode node)
    {
         return MetadataUtils.getContentMetadataKey(node);
    }


  public static class NamedElementNodeFilter implements NodeFilter {
    private final String elementName;

    public NamedElementNodeFilter(String elName) {
      elementName = elName;
    }
    @Override
    public short acceptNode(ONode node) {
      // Only elements whose name matches exactly return 1, which the iterator yields. Every other
      // node returns 3.
      if (node.getOContentType() == 1) {
        if (elementName.equals(node.getName()))
          return 1;
      }
      return 3;
    }
  }


  /**
   * Character 160 is the non-breaking space.
   */
  public static final char NBSP_CHAR = (char)160;
  public static final String NBSP = new String(new char[] {NBSP_CHAR});
  
}
