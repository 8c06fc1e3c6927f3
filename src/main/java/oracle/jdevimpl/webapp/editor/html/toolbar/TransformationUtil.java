/*
 * Answers which style, font size, font face, color, link, alignment or block format covers a DOM
 * selection, and whether a node lies inside a given style. A selection becomes DomRanges, and each
 * range becomes a TransformationRange of container node and offset. That range is read in one of
 * three ways: a leaf container climbs its ancestors, a container with children scans the children
 * between the offsets, and a range across nodes climbs from both ends to their lowest common
 * ancestor and then scans the children in between. Every scan folds subtree results, handed back
 * through one shared static holder, into a value plus a flag saying whether each visited piece is
 * fully covered by that value. Differing values give MIXED_STYLE_CONTENT, or the body key for
 * block formats. Helpers also convert between range forms and create elements in a document's HTML
 * namespace.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Color;
import java.util.Collections;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.traversal.DocumentTreeTraversal;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlView;
import oracle.jdeveloper.webapp.utils.WebDocumentUtil;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.html.HtmlUtils;
import oracle.jdevimpl.webapp.grammar.GrammarQueryUtil;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.css.CSSOptions;
import oracle.jdevimpl.webapp.model.css.dom.DocumentUtils;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.parser.css.ParsingUtil;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utility class for static methods.
 */
public class TransformationUtil {
  // Special string return values used to indicate mixed style across 
  // range selection.
  public static final String MIXED_STYLE_CONTENT = "";

  /**
   * Scratch holder shared by every subtree scan in this class, including all levels of a
   * recursion, which pass the same object down as arResult. Each scan overwrites attrValue, so a
   * caller must copy the value out right after a call and before starting the next scan; every
   * loop below reads it into a local at once for that reason.
   */
  private static AcrossRangeResult _sRangeResult = new AcrossRangeResult();
  /**
   * One scan result: attrValue holds a String for attribute and alignment scans and an XmlKey for
   * format scans, and null when nothing was found.
   */
  private static class AcrossRangeResult {
    public boolean allChildrenUnderSC;
    Object attrValue;
  }
  
  /* These elements handle the formatting functionality */
  final static String[] _sFormatNames = 
    { HtmlMetadataKeys.P_EL_NAME,
      HtmlMetadataKeys.H1_EL_NAME,
      HtmlMetadataKeys.H2_EL_NAME,
      HtmlMetadataKeys.H3_EL_NAME,
      HtmlMetadataKeys.H4_EL_NAME,
      HtmlMetadataKeys.H5_EL_NAME,
      HtmlMetadataKeys.H6_EL_NAME,
      HtmlMetadataKeys.PRE_EL_NAME };

  public static final String FONT_FACE_DEFAULT = "Default";
  public static final String FONT_SIZE_DEFAULT = "None";
  public static final String NONE = "none";

  /**
   * Each isInside... method fetches the matching helper from the TransformationManager singleton
   * and delegates to isInsideStyle; the font, color and link variants hand the wanted value to the
   * helper factory first.
   */
  public static boolean isInsideBoldStyle(XmlView view, Node node) {
    return isInsideStyle(view, 
      TransformationManager.getTransformationManager().getBoldHelper(), node);
  }
  
  public static boolean isInsideItalicStyle(XmlView view, Node node) {
    return isInsideStyle(view, 
      TransformationManager.getTransformationManager().getItalicHelper(), node);
  }

  public static boolean isInsideUnderlineStyle(XmlView view, Node node) {
    return isInsideStyle(view, 
      TransformationManager.getTransformationManager().getUnderlineHelper(), node);
  }
  
  public static boolean isInsideFontFaceStyle(XmlView view, Node node, 
    String fontFace) {
    return isInsideStyle(view, 
      TransformationManager.getTransformationManager().getFontFaceHelper(fontFace), node); 
  }
  
  public static boolean isInsideFontSizeStyle(XmlView view, Node node, 
    String fontSize) {
    return isInsideStyle(view, 
      TransformationManager.getTransformationManager().getFontSizeHelper(fontSize), node); 
  }

  public static boolean isInsideFgColor(XmlView view, Node node, Color color) {
    return isInsideStyle(view, 
      TransformationManager.getTransformationManager().getFgColorHelper(color), node); 
  }

  public static boolean isInsideBgColor(XmlView view, Node node, Color color) {
    return isInsideStyle(view, 
      TransformationManager.getTransformationManager().getBgColorHelper(color), node); 
  }

  public static boolean isInsideLink(XmlView view, Node node,
                                     String linkHref) {
    return isInsideStyle(view, 
      TransformationManager.getTransformationManager().getLinkHelper(linkHref), node); 
  }

  /**
   * These style-node getters are instance methods, unlike the rest of the class; each asks its
   * helper for the style-supported node of the document, passing null as the third argument.
   */
  public Node getBoldStyleNode(XmlView view, Document doc) {
    return TransformationManager.getTransformationManager().getBoldHelper().
      getStyleSupportedNode(view, doc, null);
  }

  public Node getItalicStyleNode(XmlView view, Document doc) {
    return TransformationManager.getTransformationManager().getItalicHelper().
      getStyleSupportedNode(view, doc, null);
  }

  public Node getUnderlineStyleNode(XmlView view, Document doc) {
    return TransformationManager.getTransformationManager().getUnderlineHelper().
      getStyleSupportedNode(view, doc, null);
  }

  public Node getFontFaceStyleNode(XmlView view, Document doc, 
    String fontFace) {
    return TransformationManager.getTransformationManager().getFontFaceHelper(fontFace).
      getStyleSupportedNode(view, doc, null);
  }

  public Node getFontSizeStyleNode(XmlView view, Document doc, 
    String fontSize) {
    return TransformationManager.getTransformationManager().getFontSizeHelper(fontSize).
      getStyleSupportedNode(view, doc, null);
  }

  public static boolean isInsideStyle(XmlView view, 
                                      StyleTransformationHelper styleHelper, 
                                      Node node) {
    // The helper is switched to the HTML namespace of the node's document before its key is read
    // or any node is tested against it.
    styleHelper.setNamespace(XmlDomUtils.getHtmlNamespace(node, view.getContext()));
    XmlKey key = styleHelper.getMetadataKey();
    
    // Climbs from the node itself through its ancestors. A node is tested for the style before the
    // stop check, so the node where the climb ends is still tested. The climb stops at the first
    // node where an element with the style key is not a valid insertion, and false is returned
    // when the climb stops or runs past the root without a match.
    for (; node != null; node = node.getParentNode()) {
      if (styleHelper.hasSameAttributeAsStyleContent(view, node)) {
        return true;
      }

      if (!canBeParent(view, key, node))
        break;
    }
    
    return false;
  }

  public static boolean canBeParent(XmlView view, XmlKey key, Node node) {
    XmlMetadataResolver resolver = view.getBaseModel().getXmlMetadataResolver();
    // The resolver query runs under the base model's read lock, and the finally block releases it
    // even when the query throws.
    try {
      view.getBaseModel().acquireReadLock();
      return resolver.isValidInsertion(key, node);
    }
    finally {
      view.getBaseModel().releaseReadLock();
    }
  }
  
  public static boolean canHaveParent(WebAppMetadataResolver resolver, 
                                      Node parent, 
                                      XmlKey key) {
    // True only when the resolver chooses this very node as the valid parent for the single key;
    // any other node, or null, gives false.
    return resolver.getValidParent(parent, Collections.singletonList(key)) == parent;
  }
  
  /**
   * Returns true if the given parent element definition can have 
   * the given child definition as descendant
   */
  public static boolean canBeAncestor(XmlView view, ElementDef parent, Node child) {
    // The child's grammar definition is looked up through its XmlKey in the base model and cast to
    // ElementDef, and then the grammar-only overload decides.
    ElementDef childDef = (ElementDef)
      view.getBaseModel().getGrammarComponent(view.getBaseModel().getNodeXmlKey(child));
    return canBeAncestor(view, parent, childDef);
  }
  
  /**
   * Returns true if the given parent element definition can have 
   * the given child definition as descendant
   */
  public static boolean canBeAncestor(XmlView view, ElementDef parent, 
      ElementDef child) {
    return GrammarQueryUtil.canBeAncestor(view.getContext().getGrammarResolver(), 
        parent, child);
  }

  /**
   * Returns true if an element with the given key may be inserted 
   * inside the given parent node
   */
  public static boolean canBeAncestor(XmlView view, Node parent, XmlKey key) {
    WebAppMetadataResolver resolver = 
      (WebAppMetadataResolver)view.getBaseModel().getXmlMetadataResolver();
     
    // Asks whether the key may be inserted at the position inside the parent node; the query runs
    // under the base model's read lock and always releases it in finally.
    DomPosition pos = DomPositionFactory.inside(parent);
    
    try {
      view.getBaseModel().acquireReadLock();
      return resolver.isValidInsertion(pos, Collections.singletonList(key));
    }
    finally {
      view.getBaseModel().releaseReadLock();
    }
  }
  
  public static XmlKey getXmlKey(String ns, String localName) {
    return ImmutableXmlKey.createElementKey(ns, localName);
  }

  /**
   * Gets the alignment of the given range, MIXED_STYLE_CONTENT if the 
   * range has mixed alignments, or null if no alignment is found.
   */
  public static String getAlign(XmlView view, DomRange range) {
    // Normalises the range into container plus offsets: text containers carry character offsets,
    // element containers carry child indexes.
    TransformationRange tRange = getTransformationRangeFromDomRange(range);
    Node startNode = tRange.getStartNode();
    int startOffset = tRange.getStartOffset();
    Node endNode = tRange.getEndNode();
    int endOffset = tRange.getEndOffset();
    
    WebAppMetadataResolver resolver = 
      (WebAppMetadataResolver)view.getXmlMetadataResolver();
    
    // An align helper built with "none" is used here only to get the align metadata key.
    XmlKey key = 
      TransformationManager.getTransformationManager().getAlignHelper("none").getMetadataKey();

    String rtnVal;

    // Three cases: a container that allows no children inherits alignment from itself and its
    // ancestors; one container with children scans the children between the offsets; distinct
    // start and end nodes need the across scan through the common ancestor.
    if (startNode == endNode) {
      if (!resolver.allowsChildren(startNode)) {
        rtnVal = getAlignAncestor(view, startNode, key);
      }
      else {
        rtnVal = getAlignInChildren(view, resolver, startNode, startOffset, endOffset, key);
      }
    }
    else
      rtnVal = getAlignAcross(view, resolver, startNode, startOffset, endNode, endOffset, key);

    return rtnVal;
  }

  /**
   * Returns the specific format that is applicable for the given cursor position.
   * Note that this method does not determine the alignment of the selected element,
   * it only returns the element name in selected region which support the <code>format</code>
   * methods
   */
  public static String getFormatKey(XmlView view, DomRange range) {
    TransformationRange tRange = getTransformationRangeFromDomRange(range);
    Node startNode = tRange.getStartNode();
    int startOffset = tRange.getStartOffset();
    Node endNode = tRange.getEndNode();
    int endOffset = tRange.getEndOffset();
    XmlKey rtnKey = null;

    WebAppMetadataResolver resolver = 
      (WebAppMetadataResolver)view.getXmlMetadataResolver();

    // Same three cases as getAlign, but the values are format element keys built in the HTML
    // namespace of the start node's document.
    if (startNode == endNode) {
      if (!resolver.allowsChildren(startNode)) {
        XmlKey[] formatKeys = 
          getFormatKeys(XmlDomUtils.getHtmlNamespace(
            DomUtils.getOwnerDocument(startNode), view.getContext()));
        // A leaf container takes the nearest node, itself or an ancestor, whose key is one of the
        // format keys.
        Node ancestor = 
          XmlDomUtils.getAncestorOrNode(startNode, formatKeys, null);
        if (ancestor != null)
          rtnKey = view.getNodeXmlKey(ancestor);
      }
      else {
        XmlKey[] formatKeys = 
          getFormatKeys(XmlDomUtils.getHtmlNamespace(
            DomUtils.getOwnerDocument(startNode), view.getContext()));
        rtnKey = 
          getFormatInChildren(view, resolver, startNode, startOffset, endOffset, formatKeys);
      }
    }
    else {
      XmlKey[] formatKeys = 
        getFormatKeys(XmlDomUtils.getHtmlNamespace(
          DomUtils.getOwnerDocument(startNode), view.getContext()));
      rtnKey = 
        getFormatAcross(view, resolver, startNode, startOffset, endNode, endOffset, formatKeys);
    }

    // Only the local name is returned, so a range with mixed formats, which the format scans
    // report as the body key, comes back as "body".
    if (rtnKey != null)
      return rtnKey.getLocalName();

    return null;
  }
  
  /**
   * Returns the font size specified in the range selection.
   */
  public static String getFontSize(XmlView view, DomRange range) {
    // The helper is created with null only to obtain its element key; getAttrValue then reads the
    // size attribute from elements with that key.
    XmlKey key = 
      TransformationManager.getTransformationManager().getFontSizeHelper(null).getMetadataKey();
    return getAttrValue(view, range, key, "size", null);    
  }
  
  /**
   * Returns the font face specified in the range selection.
   */
  public static String getFontFace(XmlView view, DomRange range) {
    // Same lookup as getFontSize, reading the face attribute instead.
    XmlKey key = 
      TransformationManager.getTransformationManager().getFontFaceHelper(null).getMetadataKey();
    return getAttrValue(view, range, key, "face", null);
  }
  
  /**
   * Returns the link (href) specified in the range selection, if there is no
   * link specified, then returns null
   */
  public static String getLinkHref(XmlView view, DomRange range) {
    // Same lookup, reading the href attribute of elements with the link helper's key.
    XmlKey key = 
      TransformationManager.getTransformationManager().getLinkHelper(null).getMetadataKey();
    return getAttrValue(view, range, key, 
      "href", null);
  }
  
  /*
   * Gets the ancestor of the given node that is a link (href or named anchor)
   */
  public static Element getLinkAncestor(XmlView view, Node node) {
    // Nearest node, itself or an ancestor, that is an anchor element, or null when there is none.
    return XmlDomUtils.getAncestorOrNode(node, HtmlMetadataKeys.A_EL);
  }
  
  /**
   * Returns the foreground or background color specified in the range 
   * selection, else returns null
   */
  public static String getColor(XmlView view, DomRange range, boolean fgColor) {
    XmlKey key = null;
    String attrName = null;
    String cssAttrName = null;
    
    // Foreground reads the plain color attribute. Background passes a CSS property name, which
    // makes getAttrIfNodeIsSame parse the element's style attribute and return the
    // background-color property instead of a plain attribute.
    if(fgColor)
    {
      key = TransformationManager.getTransformationManager().getFgColorHelper(null).getMetadataKey();
      attrName = "color";
    }
    else
    {
      key = TransformationManager.getTransformationManager().getBgColorHelper(null).getMetadataKey();
      attrName = "style";
      cssAttrName = "background-color";
    }
    return getAttrValue(view, range, key, attrName, cssAttrName);
  }
  
  /**
   * Checks the ancestry of the specified range to find the attribute value
   */
  private static String getAttrValue(XmlView view, 
                                     DomRange range, 
                                     XmlKey key, 
                                     String attrName, 
                                     String cssattrName) {
    TransformationRange tRange = getTransformationRangeFromDomRange(range);
    Node startNode = tRange.getStartNode();
    int startOffset = tRange.getStartOffset();
    Node endNode = tRange.getEndNode();
    int endOffset = tRange.getEndOffset();
    WebAppMetadataResolver resolver =
      (WebAppMetadataResolver)view.getXmlMetadataResolver();
    // The helper key is rebuilt with its local name in the HTML namespace of the start node's
    // document, so that equals against node keys of this document can succeed.
    key = getXmlKey(XmlDomUtils.getHtmlNamespace(
      DomUtils.getOwnerDocument(startNode), view.getContext()), key.getLocalName());
        
    // Dispatch as in getAlign: a leaf container uses the value on itself or its ancestors, one
    // container with children scans the children, and distinct nodes use the across scan.
    if (startNode == endNode) {
      if (!resolver.allowsChildren(startNode)) {
        return getAttrOfAncestor(view, key, attrName, cssattrName, startNode);
      }
      else {
        return getAttrInChildren(view, resolver, startNode, startOffset, 
          endOffset, key, attrName, cssattrName);
      }
    }
    else
      return getAttrAcross(view, resolver, startNode, startOffset, endNode, 
        endOffset, key, attrName, cssattrName);
  }
  
  private static String getAttrInChildren(XmlView view, 
                                          WebAppMetadataResolver resolver, 
                                          Node startNode, int startOffset, 
                                          int endOffset, 
                                          XmlKey key, 
                                          String attrName, 
                                          String cssattrName) {   
    // Value already in force on the container or above it; it seeds attrValue, and children may
    // only confirm it or make the range mixed. The start node here allows children and the offsets
    // are child indexes, end exclusive.
    String caAttrValue = getAttrOfAncestor(view, key, attrName, cssattrName, startNode);
    String attrValue = caAttrValue; // can be null
    
    // Stays true only while every child so far is fully covered by an element carrying the value.
    // Example with no ancestor value and children [font size=3 around "x", text "y"]: child 0
    // gives 3 and fully covered, child 1 gives null and clears the flag, so the method ends with
    // MIXED_STYLE_CONTENT.
    boolean acUnderSC = true; // all children under styleContent

    for (int i = startOffset; i < endOffset; i++) {
      Node child = DomUtils.getChildAtIndex(startNode, i);

      // Scans the child's whole subtree; the value comes back through the shared holder and the
      // coverage flag as the return value.
      boolean tmpUnderSC = getAttrForNodeTree(view, resolver, child, 
        key, attrName, cssattrName, _sRangeResult);
      String aVal = (String)_sRangeResult.attrValue;
      
      // No value yet and none in this child: the child is uncovered, so coverage is lost.
      if (aVal == null && attrValue == null) {
        acUnderSC = false;
        continue;
      }
      
      // A mixed subtree makes the whole range mixed at once.
      if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
        return aVal;
      
      // The first value found counts as full coverage only if it came from the first child in the
      // range and covered that child entirely; otherwise earlier children, or parts of this one,
      // lack it.
      if (attrValue == null && aVal != null) {
        attrValue = aVal;
        if (i != startOffset || !tmpUnderSC)
          acUnderSC = false;                    
      }
      else if (aVal == null && attrValue != null) {
        // A child without the value after one that had it breaks coverage.
        acUnderSC = false;                    
      }
      else if (aVal.compareToIgnoreCase(attrValue) != 0) {
        // Values compare ignoring case, so "Arial" and "arial" agree; any other difference makes
        // the range mixed.
        return MIXED_STYLE_CONTENT;
      }
      else if (!tmpUnderSC) {
        acUnderSC = false;                                       
      }
    }

    // No value anywhere gives null, and a value only on the ancestors gives that value. A value
    // found only inside the range is returned only when every child was fully covered, else the
    // range is mixed. When the ancestor also has one, mismatches already returned mixed and the
    // ancestor covers children that lack it.
    if (attrValue == null && caAttrValue == null) {
      return null;
    }
    else if (attrValue == null && caAttrValue != null) {
      return caAttrValue;
    }
    else if ((attrValue != null && caAttrValue == null)) {
      if (!acUnderSC) {
        return MIXED_STYLE_CONTENT;  
      }
    }
    
    return attrValue;
  }
  
  private static String getAttrAcross(XmlView view, 
                                      WebAppMetadataResolver resolver, 
                                      Node startNode, 
                                      int startOffset, Node endNode, 
                                      int endOffset, 
                                      XmlKey key, 
                                      String attrName, 
                                      String cssattrName) {
    // Value in force on the lowest common ancestor and above; it seeds attrValue exactly as in
    // getAttrInChildren.
    Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);        
    String caAttrValue = getAttrOfAncestor(view, key, attrName, cssattrName, 
      commonAncestor);
    String attrValue = caAttrValue; // can be null
    
    Node node, nn, tmpNode;
    boolean tmpUnderSC;
    String aVal = null;
    // Coverage of the start branch, the part of the range from the start point up to the common
    // ancestor's child that holds it.
    boolean acLeftUnderSC = true; // all children under styleContent

    // Climbs from the start node towards the common ancestor; at each level the node itself is
    // checked, then its later siblings, which lie wholly inside the range.
    node = startNode;
    while (node != null && node != commonAncestor) {
      if (node == startNode)  {
        // A container start node is scanned from startOffset through its last child, giving both
        // value and coverage; a leaf start node contributes only its own value if it is a matching
        // element.
        if (resolver.allowsChildren(startNode)) {
          int count = XmlDomUtils.getChildCount(startNode)-1;
          acLeftUnderSC = 
            getAttrForNodeTree(view, resolver, startNode, startOffset, count,
              key, attrName, cssattrName, _sRangeResult);
          // Copied out at once because the next scan overwrites the shared holder.
          aVal = (String)_sRangeResult.attrValue;
        }
        else {
          aVal = getAttrIfNodeIsSame(view, startNode, 
            key, attrName, cssattrName);
        }
      }
      else
        aVal = getAttrIfNodeIsSame(view, node, 
          key, attrName, cssattrName);
      
      // A node with no value while nothing has been found leaves part of the branch uncovered.
      if (aVal == null && attrValue == null) {
        acLeftUnderSC = false;                    
      }
      else if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
        return aVal;
      else if (attrValue == null && aVal != null) {
        // An ancestor on the climb that carries the value covers everything below it on this
        // branch, so coverage is set back to true; for the start node itself the scan's flag
        // stands.
        attrValue = aVal;
        if (node != startNode)
          acLeftUnderSC = true;
      }
      else if (aVal == null && attrValue != null) {
        // no value on this node; state is unchanged
      }
      else if (aVal.compareToIgnoreCase(attrValue) != 0)
        return MIXED_STYLE_CONTENT;
      else if (node != startNode)
        acLeftUnderSC = true;      

      // Stops once the climb reaches the common ancestor's child; that child's siblings lie in the
      // middle part and are scanned after both climbs, so the sibling loop is skipped at this
      // level.
      nn = node.getParentNode();
      if (nn == commonAncestor)
        break;
      // Later siblings up to the end of the parent are inside the range. Empty text nodes are
      // skipped so white space between elements does not break coverage.
      for (tmpNode = node.getNextSibling(); tmpNode != null; 
           tmpNode = tmpNode.getNextSibling()) {
        if (XmlDomUtils.isEmptyTextNode(tmpNode))
          continue;
        tmpUnderSC = 
          getAttrForNodeTree(view, resolver, tmpNode, key, attrName, 
            cssattrName, _sRangeResult);

        aVal = (String)_sRangeResult.attrValue;
        if (aVal == null && attrValue == null) {
          acLeftUnderSC = false;                    
        }
        else if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
          return aVal;
        else if (attrValue == null && aVal != null) {
          // The value first appears on a sibling, so nodes visited before it on this branch lacked
          // it and the branch is not fully covered.
          attrValue = aVal;
          acLeftUnderSC = false;
        }
        else if (aVal == null && attrValue != null) {
          // A sibling without the value while one is known leaves part of the branch uncovered.
          acLeftUnderSC = false;
        }
        else if (aVal.compareToIgnoreCase(attrValue) != 0) {
          return MIXED_STYLE_CONTENT;
        }
        else if (!tmpUnderSC) {
          acLeftUnderSC = false;                    
        }
      } // end for next siblings
      
      node = nn;
    } // end while
    // node1 is now the start branch's child of the common ancestor, or the common ancestor itself
    // when the start node is that ancestor and the loop never ran.
    Node node1 = node; // where the walk up from startNode stopped

    boolean acRightUnderSC = true; // all children under styleContent

    // The end branch mirrors the start branch: the end container is scanned from child 0 up to
    // endOffset-1, and at each level the earlier siblings are checked.
    node = endNode;
    while (node != null && node != commonAncestor) {
      if (node == endNode)  {
        if (resolver.allowsChildren(endNode)) {
          // endOffset is exclusive while the tree scan's end index is inclusive, so endOffset 2
          // scans children 0 and 1.
          acRightUnderSC = getAttrForNodeTree(view, resolver, endNode, 0, 
            endOffset-1, key, attrName, 
            cssattrName, _sRangeResult);
          aVal = (String)_sRangeResult.attrValue;
        }
        else {
          aVal = getAttrIfNodeIsSame(view, endNode, key, attrName, cssattrName);
        }
      }
      else
        aVal = getAttrIfNodeIsSame(view, node, key, attrName, cssattrName);

      if (aVal == null && attrValue == null) {
        acRightUnderSC = false;                    
      }
      else if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
        return aVal;
      else if (attrValue == null && aVal != null) {
        attrValue = aVal;
        if (node != endNode)
          acRightUnderSC = true;
      }
      else if (aVal == null && attrValue != null) {
        // A leaf end node without the value clears coverage; a container end node or an ancestor
        // on the climb does not by itself (as on the start side).
        if (node == endNode && !resolver.allowsChildren(node))
          acRightUnderSC = false;
      }
      else if (aVal.compareToIgnoreCase(attrValue) != 0)
        return MIXED_STYLE_CONTENT;
      else if (node != endNode)
        acRightUnderSC = true;
      
      nn = node.getParentNode();
      if (nn == commonAncestor)
        break;
      // Earlier siblings of each climbed node lie between the branch split and the end point, so
      // they are inside the range.
      for (tmpNode = node.getPreviousSibling(); tmpNode != null; 
           tmpNode = tmpNode.getPreviousSibling()) {
        if (XmlDomUtils.isEmptyTextNode(tmpNode))
          continue;
        tmpUnderSC = 
          getAttrForNodeTree(view, resolver, tmpNode, key, attrName, 
            cssattrName, _sRangeResult);
        
        aVal = (String)_sRangeResult.attrValue;
        if (aVal == null && attrValue == null) {
          acRightUnderSC = false;                    
        }
        else if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
          return aVal;
        else if (attrValue == null && aVal != null) {
          attrValue = aVal;
          acRightUnderSC = false;
        }
        else if (aVal == null && attrValue != null) {
          acRightUnderSC = false;
        }
        else if (aVal.compareToIgnoreCase(attrValue) != 0) {
          return MIXED_STYLE_CONTENT;
        }
        else if (!tmpUnderSC) {
          acRightUnderSC = false;                    
        }
      } // end for prev sibling
      
      node = nn;
    } // end while
    // node2 is the end branch's child of the common ancestor, or the common ancestor itself when
    // the end node is that ancestor.
    Node node2 = node; // where the walk up from endNode stopped

    // Computes the bounds of the middle children of the common ancestor, start inclusive and end
    // exclusive, which neither climb has scanned.
    boolean start1IsCA = false;
    if (node1 == commonAncestor) {
      // When the start node is the common ancestor, the middle begins at the child at startOffset
      // itself, so no one is added below.
      node1 = DomUtils.getChildAtIndex(node1, startOffset);
      start1IsCA = true;
    }

    boolean start2IsCA = false;
    if (node2 == commonAncestor) {
      // When the end node is the common ancestor, the last child in range is endOffset-1, clamped
      // at 0, and one is added below to make the bound exclusive again.
      if (--endOffset < 0) endOffset = 0;
      node2 = DomUtils.getChildAtIndex(node2, endOffset);
      start2IsCA = true;
    }

    // Example: common ancestor children [b0, t1, i2, t3], start inside b0, end inside i2. node1 is
    // b0, so start1Offset becomes 1; node2 is i2, so start2Offset stays 2; only t1 is scanned as a
    // middle child, b0 and i2 having been covered by the climbs.
    int start1Offset = DomUtils.getChildIndex(node1);
    int start2Offset = DomUtils.getChildIndex(node2);

    if (!start1IsCA)
      start1Offset++;
    
    if (start2IsCA)
      start2Offset++;

    boolean acMiddleUnderSC = true; // all children under styleContent

    if (start2Offset - start1Offset > 0) {
      // Both bounds index children of the common ancestor, the parent of node1 in either case.
      Node parent = node1.getParentNode();
      for (int i = start1Offset; i < start2Offset; i++) {
        Node child = DomUtils.getChildAtIndex(parent, i);
        // White space between blocks needs no style.
        if (XmlDomUtils.isEmptyTextNode(child))
          continue;

        tmpUnderSC = 
          getAttrForNodeTree(view, resolver, child, key, attrName, 
            cssattrName, _sRangeResult);
          
        aVal = (String)_sRangeResult.attrValue;
        if (aVal == null && attrValue == null) {
          acMiddleUnderSC = false;
        }
        else if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
          return aVal;
        else if (attrValue == null && aVal != null) {
          attrValue = aVal;
          acMiddleUnderSC = false;                    
        }
        else if (aVal == null && attrValue != null) {
          acMiddleUnderSC = false;                    
        }
        else if (aVal.compareToIgnoreCase(attrValue) != 0) {
          return MIXED_STYLE_CONTENT;
        }
        else if (!tmpUnderSC) {
          acMiddleUnderSC = false;                                       
        }
      }
    }

    // Same decision as getAttrInChildren, except that a value found only inside the range needs
    // all three coverage flags, start branch, end branch and middle, to be true.
    if (attrValue == null && caAttrValue == null) {
      return null;
    }
    else if (attrValue == null && caAttrValue != null) {
      return caAttrValue;
    }
    else if ((attrValue != null && caAttrValue == null)) {
      if (!acLeftUnderSC || !acRightUnderSC ||
          !acMiddleUnderSC) {
        return MIXED_STYLE_CONTENT;  
      }
    }
      
    return attrValue;
  }  
  
  /**
   * Returns the attribute value of the nearest node, starting at the given 
   * node and walking up its ancestors, that has the given key.
   * Otherwise, returns null.
   */
  public static String getAttrOfAncestor(XmlView view, 
                                         XmlKey key, 
                                         String attrName, 
                                         String cssattrName, 
                                         Node node) {
    // Returns the first non-null value from the node upwards; a matching element that lacks the
    // attribute does not stop the climb.
    for (; node != null; node = node.getParentNode()) {
      String attrVal = getAttrIfNodeIsSame(view, node, key, attrName, cssattrName);
      if (attrVal != null)
        return attrVal;
    }
    return null;
  }
    
  /**
   * Gives the node's value only when its XmlKey equals the key. With a CSS name it returns that
   * property's CSS text from the parsed style attribute; otherwise it returns the named plain
   * attribute, read with no namespace. Any other node, or a matching one without the value, gives
   * null.
   */
  private static String getAttrIfNodeIsSame(XmlView view, Node node, 
                                            XmlKey key, String attrName, 
                                            String cssattrName) {
    XmlKey xmlKey = view.getNodeXmlKey(node);
    if (xmlKey.equals(key)) {
      if (cssattrName != null && XmlDomUtils.isElementNode(node)) {
        OCSSStyleDeclaration sc = 
          DocumentUtils.getStyleDeclaration((Element)node, "style");  
        OCSSValue sv = sc.getProperty(cssattrName);
        if (sv != null)
          return sv.getCssText();
      }
      else if (attrName != null && ((Element) node).hasAttribute(attrName))
        return ((Element) node).getAttributeNS(null, attrName);
    }

    return null;    
  }

  /**
   * Returns false if any of the children of this node   
   * returns a value for the attribute that does not match the value at 
   * this node, or if a child node returns MIXED_STYLE_CONTENT. Otherwise, 
   * returns true. 
   * The attribute value found is stored in arResult.
   */
  private static boolean getAttrForNodeTree(XmlView view, 
                                            WebAppMetadataResolver resolver, 
                                            Node node, 
                                            XmlKey key, 
                                            String attrName, 
                                            String cssattrName, 
                                            AcrossRangeResult arResult) {                       
    // Whole subtree: child indexes 0 to childCount-1. A node that allows no children gets end
    // index 0, which the range variant ignores because it visits children only when the node
    // allows them.
    int count = 0;
    if (resolver.allowsChildren(node)) {
      count = XmlDomUtils.getChildCount(node)-1;
    }
    return getAttrForNodeTree(view, resolver, node, 0, count, 
      key, attrName, cssattrName, arResult);
  }
  
  private static boolean getAttrForNodeTree(XmlView view, 
                                            WebAppMetadataResolver resolver, 
                                            Node node, 
                                            int startIndex, int endIndex, 
                                            XmlKey key, 
                                            String attrName, 
                                            String cssattrName, 
                                            AcrossRangeResult arResult) {                       
    // childAttrValue folds the children's values; allChildrenUnderSC stays true only if every
    // non-blank child in the index range is fully covered by one and the same value.
    String childAttrValue = null;
    boolean allChildrenUnderSC = true; // all children under styleContent

    if (resolver.allowsChildren(node)) {
      String tmpVal = null;
    
      // endIndex is inclusive here, unlike the exclusive end offsets of the range methods.
      for (int i = startIndex; i <= endIndex; i++) {
        Node child = DomUtils.getChildAtIndex(node, i);
        // White space between blocks needs no style.
        if (XmlDomUtils.isEmptyTextNode(child))
          continue;
        int count = 0;
        if (resolver.allowsChildren(child)) {
          count = XmlDomUtils.getChildCount(child)-1;
        }
        // Recurses over the child's whole subtree; the same holder carries the result back, and it
        // is read into tmpVal before the next child is visited.
        boolean acUnderSC = 
          getAttrForNodeTree(view, resolver, child, 0, count, 
            key, attrName, cssattrName, arResult);

        tmpVal = (String)arResult.attrValue;
        if (tmpVal == null && childAttrValue == null) {
          allChildrenUnderSC = false;                    
        }
        else if (tmpVal != null && tmpVal.equals(MIXED_STYLE_CONTENT)) {
          // A mixed subtree makes this whole subtree mixed, and the remaining children are not
          // scanned.
          childAttrValue = tmpVal; // MIXED_STYLE_CONTENT
          allChildrenUnderSC = false;
          break;
        }
        else if (childAttrValue == null) {
          // The first value found covers this subtree fully only if it came from child 0 of a
          // whole-subtree scan and covered that child entirely; a scan starting at a later index
          // never counts as fully covered from its first child.
          childAttrValue = tmpVal;
          // Coverage can only be full when the value appears from the first child on (white space
          // aside), so a partial start range never counts as fully covered from its first child.
          if (startIndex != 0 || !acUnderSC)
            allChildrenUnderSC = false;                    
        }
        else if (tmpVal == null) {
          allChildrenUnderSC = false;                    
        }
        else if (childAttrValue.compareToIgnoreCase(tmpVal) != 0) {
          // Two children with different values, ignoring case, make the subtree mixed.
          childAttrValue = MIXED_STYLE_CONTENT;
          allChildrenUnderSC = false;
          break;
        }
        else if (!acUnderSC) {
          allChildrenUnderSC = false;                                       
        }
      }
    }
    
    // mixed content among the children decides the result
    if (childAttrValue != null &&
        childAttrValue.equals(MIXED_STYLE_CONTENT)) {
      // Mixed below is final: a matching element on this node cannot override it.
      arResult.attrValue = childAttrValue;
      return false; 
    }

    
    // Then the node itself: a matching element with the value covers its whole subtree, so
    // coverage becomes true whether its children had no value or the same one. Example: font
    // size=3 around plain text gives 3 and true; font size=3 around font size=4 gives mixed.
    XmlKey xmlKey = view.getNodeXmlKey(node);
    if (xmlKey.equals(key)) {
      String val = null;
      if (cssattrName != null && XmlDomUtils.isElementNode(node)) {
        OCSSStyleDeclaration sc = 
          DocumentUtils.getStyleDeclaration((Element)node, "style");  
        OCSSValue sv = sc.getProperty(cssattrName);
        if (sv != null)
          val = sv.getCssText();
      }
      else if (((Element) node).hasAttribute(attrName))
        val = ((Element) node).getAttributeNS(null, attrName);
      
      if (val != null) {
        if (childAttrValue == null) {
          childAttrValue = val;
          allChildrenUnderSC = true;
        }
        else if (childAttrValue.compareToIgnoreCase(val) == 0)
          allChildrenUnderSC = true;                                       
        else {
          childAttrValue = MIXED_STYLE_CONTENT;
          allChildrenUnderSC = false;
        }
      }
    }

    if (childAttrValue != null) {
      arResult.attrValue = childAttrValue;
      return allChildrenUnderSC;
    }
    
    // No value anywhere in the subtree reports null and not covered.
    arResult.attrValue = null;
    return false;
  }
  
  /** Methods that deal with alignment queries */
  
  /**
   * If the specified node has alignment, then returns the value of the alignment 
   * property from this node, otherwise return null
   */
  private static String getAlignIfNodeIsSame(XmlView view, Node node) {
    String attrVal = null;
    XmlKey xmlKey = view.getNodeXmlKey(node);
  
    // Block elements recognised by AlignHelper report their align attribute when they have one;
    // otherwise an element AlignHelper treats as centering reports "center"; any other node gives
    // null.
    if (AlignHelper.isAlignBlockKey(node.getNamespaceURI(), xmlKey) &&
        ((Element) node).hasAttribute("align"))
      attrVal = ((Element) node).getAttributeNS(null, "align");
    else if (AlignHelper.isAlignCenterKey(node.getNamespaceURI(), xmlKey))
      attrVal = "center";
    
    return attrVal;
  }
 
  /**
   * Returns the align attribute from ancestor, if possible
   */
  private static String getAlignAncestor(XmlView view, Node node, XmlKey key) {
    // Nearest alignment from the node upwards, the first node for which getAlignIfNodeIsSame gives
    // a value.
    for (; node != null; node = node.getParentNode()) {
      String aVal = getAlignIfNodeIsSame(view, node);
      if (aVal != null)
        return aVal;
    }
    
    return null;
  }

  private static String getAlignInChildren(XmlView view, 
                                           WebAppMetadataResolver resolver, 
                                           Node startNode, int startOffset, 
                                           int endOffset, XmlKey key) {   
    // Same fold as getAttrInChildren but with alignment values, comparing them ignoring case; a
    // null child from getChildAtIndex is skipped rather than counted as uncovered.
    String caAttrValue = getAlignAncestor(view, startNode, key);
    String attrValue = caAttrValue; // can be null
    
    boolean acUnderSC = true; // all children under styleContent

    for (int i = startOffset; i < endOffset; i++) {
      Node child = DomUtils.getChildAtIndex(startNode, i);
      if (child == null)
        continue;
      
      boolean tmpUnderSC = getAlignForNodeTree(view, resolver, child, _sRangeResult);
        String aVal = (String)_sRangeResult.attrValue;
      
      if (aVal == null && attrValue == null) {
        acUnderSC = false;
        continue;
      }
      
      if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
        return aVal;
      else if (attrValue == null && aVal != null) {
        attrValue = aVal;
        // The first alignment found counts as full coverage only if it came from the first child
        // in the range and covered that child entirely.
        if (i != startOffset || !tmpUnderSC)
          acUnderSC = false;                    
      }
      else if (aVal == null && attrValue != null) {
        acUnderSC = false;                    
      }
      else if (aVal.compareToIgnoreCase(attrValue) != 0) {
        return MIXED_STYLE_CONTENT;
      }
      else if (!tmpUnderSC) {
        acUnderSC = false;                                       
      }
    }
    
    if (attrValue == null && caAttrValue == null) {
      return null;
    }
    else if (attrValue == null && caAttrValue != null) {
      return caAttrValue;
    }
    else if ((attrValue != null && caAttrValue == null)) {
      if (!acUnderSC) {
        return MIXED_STYLE_CONTENT;  
      }
    }
    
    return attrValue;
  }

  
  private static String getAlignAcross(XmlView view, 
                                       WebAppMetadataResolver resolver, 
                                       Node startNode, int startOffset, 
                                       Node endNode, int endOffset, 
                                       XmlKey key) {
    // Same three-part scan as getAttrAcross using alignment values: the start branch climb, the
    // end branch climb, then the middle children of the common ancestor.
    Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);
    String caAttrValue = getAlignAncestor(view, commonAncestor, key);
    String attrValue = caAttrValue; // can be null
    
    Node node, nn, tmpNode;
    boolean tmpUnderSC;
    String aVal = null;
    boolean acLeftUnderSC = true; // all the nodes from startNode to its ancestor under styleContent
    
    node = startNode;
    while (node != null && node != commonAncestor) {
      if (node == startNode)  {
        if (resolver.allowsChildren(node)) {
          int count = XmlDomUtils.getChildCount(node)-1;
          // A container start node is scanned from startOffset through its last child; its
          // coverage flag seeds the start branch.
          acLeftUnderSC = 
            getAlignForNodeTree(view, resolver, startNode, startOffset, count, _sRangeResult);
          aVal = (String)_sRangeResult.attrValue;
        }
        else {
          aVal = getAlignIfNodeIsSame(view, node);
        }
      }
      else
        aVal = getAlignIfNodeIsSame(view, node);
      
      if (aVal == null && attrValue == null) {
        acLeftUnderSC = false;                    
      }
      else if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
        return aVal;
      else if (attrValue == null && aVal != null) {
        attrValue = aVal;
        // An aligning ancestor on the climb covers the branch below it, so coverage is set back to
        // true.
        if (node != startNode)
          acLeftUnderSC = true;
      }
      else if (aVal == null && attrValue != null) {
        // no alignment on this node; state is unchanged
      }
      else if (aVal.compareToIgnoreCase(attrValue) != 0) {
        return MIXED_STYLE_CONTENT;
      }
      else if (node != startNode)
        acLeftUnderSC = true;      

      nn = node.getParentNode();
      if (nn == commonAncestor)
        break;
      for (tmpNode = node.getNextSibling(); tmpNode != null; 
           tmpNode = tmpNode.getNextSibling()) {
        if (XmlDomUtils.isEmptyTextNode(tmpNode))
          continue;
        // Later siblings on the start branch are inside the range and scanned as whole subtrees.
        tmpUnderSC = getAlignForNodeTree(view, resolver, tmpNode, _sRangeResult);
        
        aVal = (String)_sRangeResult.attrValue;
        if (aVal == null && attrValue == null) {
          acLeftUnderSC = false;
          continue;
        }
        else if (aVal != null && aVal == MIXED_STYLE_CONTENT)
          return aVal;
        else if (attrValue == null && aVal != null) {
          attrValue = aVal;
          acLeftUnderSC = false;
        }
        else if (aVal == null && attrValue != null) {
          acLeftUnderSC = false;
        }
        else if (aVal.compareToIgnoreCase(attrValue) != 0) {
          return MIXED_STYLE_CONTENT;
        }
        
        // Unlike the attribute scan, a sibling's incomplete coverage is applied after every
        // non-returning case, including the one that sets the first value.
        if (!tmpUnderSC) {
          acLeftUnderSC = false;                    
        }
      } // end for next siblings
      
      node = nn;
    }
    Node node1 = node; // where the walk up from startNode stopped
    
    boolean acRightUnderSC = true; // all the nodes from endNode to its ancestor under styleContent

    node = endNode;
    while (node != null && node != commonAncestor) {
      if (node == endNode)
        if (resolver.allowsChildren(node)) {
          // End container scanned from child 0 to endOffset-1, the inclusive form of the exclusive
          // end offset.
          acRightUnderSC = getAlignForNodeTree(view, resolver, endNode, 0, endOffset-1, _sRangeResult);
          aVal = (String)_sRangeResult.attrValue;
        }
        else {
          aVal = getAlignIfNodeIsSame(view, endNode);
        }
      else
        aVal = getAlignIfNodeIsSame(view, node);
      
      if (aVal == null && attrValue == null) {
        acRightUnderSC = false;                    
      }
      else if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
        return aVal;
      else if (attrValue == null && aVal != null) {
        attrValue = aVal;
        if (node != endNode)
          acRightUnderSC = true;
      }
      else if (aVal == null && attrValue != null) {
        // A leaf end node without the alignment clears coverage; an ancestor on the climb does not.
        if (node == endNode && !resolver.allowsChildren(node))
          acRightUnderSC = false;
      }
      else if (aVal.compareToIgnoreCase(attrValue) != 0)
        return MIXED_STYLE_CONTENT;
      else if (node != endNode)
        acRightUnderSC = true;
      
      nn = node.getParentNode();
      if (nn == commonAncestor)
        break;
      for (tmpNode = node.getPreviousSibling(); tmpNode != null; 
           tmpNode = tmpNode.getPreviousSibling()) {
        if (XmlDomUtils.isEmptyTextNode(tmpNode))
          continue;
        tmpUnderSC = getAlignForNodeTree(view, resolver, tmpNode, _sRangeResult);
        
        aVal = (String)_sRangeResult.attrValue;
        if (aVal == null && attrValue == null) {
          acRightUnderSC = false;                    
        }
        else if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
          return aVal;
        else if (attrValue == null && aVal != null) {
          attrValue = aVal;
          acRightUnderSC = false;
        }
        else if (aVal == null && attrValue != null) {
          acRightUnderSC = false;
        }
        else if (aVal.compareToIgnoreCase(attrValue) != 0) {
          return MIXED_STYLE_CONTENT;
        }
        
        if (!tmpUnderSC) {
          acRightUnderSC = false;                    
        }
      } // end for prev sibling
      
      node = nn;
    }
    Node node2 = node; // where the walk up from endNode stopped
    
    boolean start1IsCA = false;
    // Middle bounds are found exactly as in getAttrAcross: inclusive start after the start branch
    // child, exclusive end at the end branch child, adjusted when an end node is the common
    // ancestor.
    if (node1 == commonAncestor) {
      node1 = DomUtils.getChildAtIndex(node1, startOffset);
      start1IsCA = true;
    }
    
    boolean start2IsCA = false;
    if (node2 == commonAncestor) {
      if (--endOffset < 0) endOffset = 0;
      node2 = DomUtils.getChildAtIndex(node2, endOffset);
      start2IsCA = true;
    }
    
    
    int start1Offset = DomUtils.getChildIndex(node1);
    int start2Offset = DomUtils.getChildIndex(node2);
    
    if (!start1IsCA)
      start1Offset++;
    if (start2IsCA)
      start2Offset++;
    
    boolean acMiddleUnderSC = true; // all children under styleContent
    
    if (start2Offset - start1Offset > 0) {
      Node parent = node1.getParentNode();
      for (int i = start1Offset; i < start2Offset; i++) {
        Node child = DomUtils.getChildAtIndex(parent, i);
        // White space between blocks needs no alignment.
        if (XmlDomUtils.isEmptyTextNode(child))
          continue;
        
        tmpUnderSC = getAlignForNodeTree(view, resolver, child, _sRangeResult);
        
        aVal = (String)_sRangeResult.attrValue;
        
        if (aVal == null && attrValue == null) {
          acMiddleUnderSC = false;
          continue;
        }
        else if (aVal != null && aVal.equals(MIXED_STYLE_CONTENT))
          return aVal;
        else if (attrValue == null && aVal != null) {
          attrValue = aVal;
          acMiddleUnderSC = false;                    
        }
        else if (aVal == null && attrValue != null) {
          acMiddleUnderSC = false;                    
        }
        else if (aVal.compareToIgnoreCase(attrValue) != 0) {
          return MIXED_STYLE_CONTENT;
        }
        else if (!tmpUnderSC) {
          acMiddleUnderSC = false;
          continue;                                       
        }
      }
    }
    
    // A value only inside the range needs all three coverage flags; an ancestor value is returned
    // when the range itself gave none.
    if (attrValue == null && caAttrValue == null) {
      return null;
    }
    else if (attrValue == null && caAttrValue != null) {
      return caAttrValue;
    }
    else if ((attrValue != null && caAttrValue == null)) {
      if (!acLeftUnderSC || !acRightUnderSC ||
          !acMiddleUnderSC) {
        return MIXED_STYLE_CONTENT;  
      }
    }
    
    return attrValue;
  }
  
  /**
   * Returns false if any of the descendants are containers of different alignment types
   */
  private static boolean getAlignForNodeTree(XmlView view, 
                                             WebAppMetadataResolver resolver, 
                                             Node node, AcrossRangeResult arResult) {
    // Whole-subtree wrapper, as for the attribute scan.
    int count = 0;
    if (resolver.allowsChildren(node)) 
      count = XmlDomUtils.getChildCount(node)-1;
    return getAlignForNodeTree(view, resolver, node, 0, count, arResult);
  }    
  
  private static boolean getAlignForNodeTree(XmlView view, 
                                             WebAppMetadataResolver resolver, 
                                             Node node, int startIndex, 
                                             int endIndex, 
                                             AcrossRangeResult arResult) {
    // Alignment subtree fold matching getAttrForNodeTree: children are combined first, then the
    // node's own alignment covers its whole subtree or makes it mixed.
    String childAttrValue = null;
    boolean allChildrenUnderSC = true; // all children under styleContent
    
    if (resolver.allowsChildren(node)) {
      String tmpVal = null;

      for (int i = startIndex; i <= endIndex; i++) {
        Node child = DomUtils.getChildAtIndex(node, i);
        // White space between blocks needs no alignment.
        if (XmlDomUtils.isEmptyTextNode(child))
          continue;
        int count = 0;
        if (resolver.allowsChildren(child)) {
          count = XmlDomUtils.getChildCount(child)-1;
        }
        boolean acUnderSC = 
          getAlignForNodeTree(view, resolver, child, 0, count, arResult);

        tmpVal = (String) arResult.attrValue; 
        if (tmpVal == null && childAttrValue == null) {
          allChildrenUnderSC = false;                    
        }
        else if (tmpVal != null && tmpVal.equals(MIXED_STYLE_CONTENT)) {
          childAttrValue = tmpVal; // MIXED_STYLE_CONTENT
          allChildrenUnderSC = false;
          break;
        }
        else if (childAttrValue == null) {
          childAttrValue = tmpVal;
          // A first value coming from a later index, or from a child not fully covered, leaves
          // this subtree not fully covered.
          if (startIndex != 0 || !acUnderSC)
            allChildrenUnderSC = false;                    
        }
        else if (tmpVal == null) {
          allChildrenUnderSC = false;                    
        }
        else if (childAttrValue.compareToIgnoreCase(tmpVal) != 0) {
          childAttrValue = MIXED_STYLE_CONTENT;
          allChildrenUnderSC = false;
          break;
        }
        else if (!acUnderSC)
          allChildrenUnderSC = false;                                                      
      }
    }
    
    // mixed content among the children decides the result
    if (childAttrValue != null &&
        childAttrValue.equals(MIXED_STYLE_CONTENT)) {
      // Mixed alignment below is final for this subtree.
      arResult.attrValue = childAttrValue;
      return false;
    }
    
    XmlKey key = view.getNodeXmlKey(node);
    if (AlignHelper.isAlignBlockKey(node.getNamespaceURI(), key) ||
        AlignHelper.isAlignCenterKey(node.getNamespaceURI(), key)) {
      String val = null;
      
      // Here an element AlignHelper treats as centering reports "center" before any align
      // attribute is read, the reverse of the order in getAlignIfNodeIsSame.
      if (AlignHelper.isAlignCenterKey(node.getNamespaceURI(), key))
        val = "center";
      else if (((Element) node).hasAttribute("align"))
        val = ((Element) node).getAttributeNS(null, "align");        
      
      if (val != null) {
        if (childAttrValue == null) {
          childAttrValue = val;
          allChildrenUnderSC = true;
        }
        else if (childAttrValue.compareToIgnoreCase(val) == 0)
          allChildrenUnderSC = true;                                       
        else {
          childAttrValue = MIXED_STYLE_CONTENT;
          allChildrenUnderSC = false;
        }
      }      
    }

    if (childAttrValue != null) {
      arResult.attrValue = childAttrValue;
      return allChildrenUnderSC;
    }
    arResult.attrValue = null;
    return false;
  }

  private static XmlKey getFormatAcross(XmlView view, 
                                        WebAppMetadataResolver resolver, 
                                        Node startNode, int startOffset, 
                                        Node endNode, int endOffset, 
                                        XmlKey[] keys) {
    // Format variant of the across scan: values are format element keys compared with equals, and
    // the body key stands for mixed formats, both as a subtree result and as the return value.
    Node commonAncestor = DomUtils.lowestCommonAncestor(startNode, endNode);
    // Format in force on the common ancestor or above seeds childKeyValue.
    XmlKey caKeyValue = getFormatAncestor(view, commonAncestor, keys);
    XmlKey childKeyValue = caKeyValue;
    
    Node node, nn, tmpNode;
    boolean tmpUnderSC;
    XmlKey aVal = null;
    boolean acLeftUnderSC = true; // all the nodes from startNode to its ancestor under styleContent
    
    node = startNode;
    while (node != null && node != commonAncestor) {
      if (node == startNode)  {
        if (resolver.allowsChildren(node)) {
          int count = XmlDomUtils.getChildCount(node)-1;
          // A container start node is scanned from startOffset through its last child.
          acLeftUnderSC = getFormatForNodeTree(view, resolver, startNode, startOffset, count, keys, _sRangeResult);
        }
        else {
          // A leaf start node is scanned as a whole tree, so its own key counts when it is a
          // format element.
          acLeftUnderSC = getFormatForNodeTree(view, resolver, startNode, keys, _sRangeResult);
        }

        // Both start-node cases leave their key in the shared holder, read here before any other
        // scan.
        aVal = (XmlKey) _sRangeResult.attrValue;
      }
      else
        aVal = getKeyInKeys(view.getNodeXmlKey(node), keys);
      
      if (aVal == null && childKeyValue == null) {
        acLeftUnderSC = false;                    
      }
      else if (aVal != null && aVal.equals(getBodyKey(view)))
        return aVal;
      else if (childKeyValue == null && aVal != null) {
        childKeyValue = aVal;
        if (node != startNode)
          acLeftUnderSC = true;
      }
      else if (aVal == null && childKeyValue != null) {
        // no format on this node; state is unchanged
      }
      else if (!aVal.equals(childKeyValue)) {
        // Two different format elements in the range give the body key, the mixed marker.
        return getBodyKey(view);
      }
      else if (node != startNode)
        acLeftUnderSC = true;      

      nn = node.getParentNode();
      if (nn == commonAncestor)
        break;
      for (tmpNode = node.getNextSibling(); tmpNode != null; 
           tmpNode = tmpNode.getNextSibling()) {
        if (XmlDomUtils.isEmptyTextNode(tmpNode))
          continue;
        // Later siblings on the start branch are scanned as whole subtrees for format elements.
        tmpUnderSC = getFormatForNodeTree(view, resolver, tmpNode, keys, _sRangeResult);
        
        aVal = (XmlKey)_sRangeResult.attrValue;
        if (aVal == null && childKeyValue == null) {
          acLeftUnderSC = false;
          continue;
        }
        else if (aVal != null && aVal.equals(getBodyKey(view)))
          return aVal;
        else if (childKeyValue == null && aVal != null) {
          childKeyValue = aVal;
          acLeftUnderSC = false;
        }
        else if (aVal == null && childKeyValue != null) {
          acLeftUnderSC = false;
        }
        else if (!aVal.equals(childKeyValue)) {
          return getBodyKey(view);
        }
        
        if (!tmpUnderSC) {
          acLeftUnderSC = false;                    
        }
      } // end for next siblings
      
      node = nn;
    }
    Node node1 = node; // where the walk up from startNode stopped
    
    boolean acRightUnderSC = true; // all the nodes from endNode to its ancestor under styleContent
    
    node = endNode;
    while (node != null && node != commonAncestor) {
      if (node == endNode) {
        if (resolver.allowsChildren(node)) {
          // End container scanned from child 0 to endOffset-1.
          acRightUnderSC = getFormatForNodeTree(view, resolver, endNode, 0, endOffset-1, keys, _sRangeResult);
        }
        else {
          acRightUnderSC = getFormatForNodeTree(view, resolver, endNode, keys, _sRangeResult);
        }

        aVal = (XmlKey) _sRangeResult.attrValue;
      }
      else
        aVal = getKeyInKeys(view.getNodeXmlKey(node), keys);
      
      if (aVal == null && childKeyValue == null) {
        acRightUnderSC = false;                    
      }
      else if (aVal != null && aVal.equals(getBodyKey(view)))
        return aVal;
      else if (childKeyValue == null && aVal != null) {
        childKeyValue = aVal;
        if (node != endNode)
          acRightUnderSC = true;
      }
      else if (aVal == null && childKeyValue != null) {
        // no format on this node; state is unchanged
      }
      else if (!aVal.equals(childKeyValue)) {
        return getBodyKey(view);
      }
      else if (node != endNode)
        acRightUnderSC = true;
      
      nn = node.getParentNode();
      if (nn == commonAncestor)
        break;
      for (tmpNode = node.getPreviousSibling(); tmpNode != null; 
           tmpNode = tmpNode.getPreviousSibling()) {
        if (XmlDomUtils.isEmptyTextNode(tmpNode))
          continue;
        tmpUnderSC = getFormatForNodeTree(view, resolver, tmpNode, keys, _sRangeResult);
        
        aVal = (XmlKey)_sRangeResult.attrValue;
        if (aVal == null && childKeyValue == null) {
          acRightUnderSC = false;                    
        }
        else if (aVal != null && aVal.equals(getBodyKey(view)))
          return aVal;
        else if (childKeyValue == null && aVal != null) {
          childKeyValue = aVal;
          acRightUnderSC = false;
        }
        else if (aVal == null && childKeyValue != null) {
          acRightUnderSC = false;
        }
        else if (!aVal.equals(childKeyValue)) {
          return getBodyKey(view);
        }
        
        if (!tmpUnderSC) {
          acRightUnderSC = false;                    
        }
      } // end for prev sibling
      
      node = nn;
    }
    Node node2 = node; // where the walk up from endNode stopped
    
    // Middle bounds are computed as in getAttrAcross.
    boolean start1IsCA = false;
    if (node1 == commonAncestor) {
      node1 = DomUtils.getChildAtIndex(node1, startOffset);
      start1IsCA = true;
    }
    
    boolean start2IsCA = false;
    if (node2 == commonAncestor) {
      if (--endOffset < 0) endOffset = 0;
      node2 = DomUtils.getChildAtIndex(node2, endOffset);
      start2IsCA = true;
    }
    
    
    int start1Offset = DomUtils.getChildIndex(node1);
    int start2Offset = DomUtils.getChildIndex(node2);
    
    if (!start1IsCA)
      start1Offset++;
    if (start2IsCA)
      start2Offset++;
    
    boolean acMiddleUnderSC = true; // all children under styleContent
    
    if (start2Offset - start1Offset > 0) {
      Node parent = node1.getParentNode();
      for (int i = start1Offset; i < start2Offset; i++) {
        Node child = DomUtils.getChildAtIndex(parent, i);        
        // White space between blocks needs no format.
        if (XmlDomUtils.isEmptyTextNode(child))
          continue;
        // Each non-blank middle child is scanned as a whole subtree.
        tmpUnderSC = getFormatForNodeTree(view, resolver, child, keys, _sRangeResult);
        
        aVal = (XmlKey) _sRangeResult.attrValue;
        if (aVal == null && childKeyValue == null) {
          acMiddleUnderSC = false;
          continue;
        }
        if (aVal != null && aVal.equals(getBodyKey(view)))
          return aVal;
        else if (childKeyValue == null && aVal != null) {
          childKeyValue = aVal;
          acMiddleUnderSC = false;                    
        }
        else if (aVal == null && childKeyValue != null) {
          acMiddleUnderSC = false;                    
        }
        else if (!aVal.equals(childKeyValue)) {
          return getBodyKey(view);
        }
        else if (!tmpUnderSC) {
          acMiddleUnderSC = false;
          continue;                                       
        }
      }
    }
    
    // A format found only inside the range must cover all three parts, or the body key is
    // returned; a format only on the ancestors is returned as is.
    if (childKeyValue == null && caKeyValue == null) {
      return null;
    }
    else if (childKeyValue == null && caKeyValue != null) {
      return caKeyValue;
    }
    else if ((childKeyValue != null && caKeyValue == null)) {
      if (!acLeftUnderSC || !acRightUnderSC ||
          !acMiddleUnderSC) {
        return getBodyKey(view);  
      }
    }
    
    return childKeyValue;
  }
  
  private static XmlKey getFormatInChildren(XmlView view, 
                                            WebAppMetadataResolver resolver, 
                                            Node startNode, int startOffset, 
                                            int endOffset, XmlKey[] keys) {
    // Format in force on the container comes from its nearest ancestor-or-self with a format key.
    Node ancestor = XmlDomUtils.getAncestorOrNode(startNode, keys, null);
    XmlKey caKeyValue = null;
    
    if (ancestor != null)
      caKeyValue = view.getNodeXmlKey(ancestor);
    XmlKey keyValue = caKeyValue;
    
    boolean acUnderSC = true; // all children under styleContent
    
    for (int i = startOffset; i < endOffset; i++) {
      Node child = DomUtils.getChildAtIndex(startNode, i);

      // Each child in the offsets is scanned as a whole subtree; the body key coming back means
      // mixed.
      boolean tmpUnderSC = 
        getFormatForNodeTree(view, resolver, child, keys, _sRangeResult);
      
      XmlKey aVal = (XmlKey) _sRangeResult.attrValue;
      if (aVal == null && keyValue == null) {
        acUnderSC = false;
        continue;
      }
      
      if (aVal != null && aVal.equals(getBodyKey(view)))
        return aVal;
      
      if (keyValue == null && aVal != null) {
        keyValue = aVal;
        // The first format found counts as full coverage only from the first child and only if
        // that child was fully covered.
        if (i != startOffset || !tmpUnderSC)
          acUnderSC = false;                    
      }
      else if (aVal == null && keyValue != null) {
        acUnderSC = false;                    
      }
      else if (!aVal.equals(keyValue)) {
        return getBodyKey(view);
      }
      else if (!tmpUnderSC) {
        acUnderSC = false;                                       
      }
    }
    
    // Same decision as getAttrInChildren, with the body key as the mixed result.
    if (keyValue == null && caKeyValue == null) {
      return null;
    }
    else if (keyValue == null && caKeyValue != null) {
      return caKeyValue;
    }
    else if ((keyValue != null && caKeyValue == null)) {
      if (!acUnderSC) {
        return getBodyKey(view);  
      }
    }
    
    return keyValue;
  }
  
  private static boolean getFormatForNodeTree(XmlView view, 
                                              WebAppMetadataResolver resolver, 
                                              Node node, XmlKey[] keys, 
                                              AcrossRangeResult arResult) {
    int count = 0;
    if (resolver.allowsChildren(node)) 
      count = XmlDomUtils.getChildCount(node)-1;
    // Whole-subtree wrapper for the format scan.
    return getFormatForNodeTree(view, resolver, node, 0, count, keys, arResult);
  }    
  
  private static boolean getFormatForNodeTree(XmlView view, 
                                              WebAppMetadataResolver resolver, 
                                              Node node, 
                                              int startIndex, int endIndex, 
                                              XmlKey[] keys, 
                                              AcrossRangeResult arResult) {
    // childKeyValue folds the children's format keys; the body key marks mixed formats.
    XmlKey childKeyValue = null;
    boolean allChildrenUnderSC = true; // all children under styleContent
    
    if (resolver.allowsChildren(node)) {
      XmlKey tmpVal = null;
      
      for (int i = startIndex; i <= endIndex; i++) {
        Node child = DomUtils.getChildAtIndex(node, i);
        // White space between blocks needs no format.
        if (XmlDomUtils.isEmptyTextNode(child))
          continue;
        int count = 0;
        if (resolver.allowsChildren(child)) {
          count = XmlDomUtils.getChildCount(child)-1;
        }
        boolean acUnderSC = 
          getFormatForNodeTree(view, resolver, child, 0, count, keys, arResult);

        tmpVal = (XmlKey) arResult.attrValue; 
        if (tmpVal == null && childKeyValue == null) {
          allChildrenUnderSC = false;                    
        }
        else if (tmpVal != null && tmpVal.equals(getBodyKey(view))) {
          childKeyValue = tmpVal;
          allChildrenUnderSC = false;
          break;
        }
        else if (childKeyValue == null) {
          childKeyValue = tmpVal;
          // A first format from a later index, or from a child not fully covered, leaves the
          // subtree not fully covered.
          if (startIndex != 0 || !acUnderSC)
            allChildrenUnderSC = false;                    
        }
        else if (tmpVal == null) {
          allChildrenUnderSC = false;                    
        }
        else if (!childKeyValue.equals(tmpVal)) {
          // Different format elements among the children make the subtree mixed.
          childKeyValue = getBodyKey(view);
          allChildrenUnderSC = false;
          break;
        }
        else if (!acUnderSC) {
          allChildrenUnderSC = false;                                       
        }
      }
    }
    
    // the body key marks mixed formats among the children
    if (childKeyValue != null && childKeyValue.equals(getBodyKey(view))) {
      // Mixed formats below are final for this subtree.
      arResult.attrValue = childKeyValue;
      return false; 
    }
    
    // A format element on this node covers its subtree; a different format below it makes the
    // subtree mixed. Example: an h1 holding only text gives h1 and true; a p inside a pre gives
    // the body key.
    XmlKey key = view.getNodeXmlKey(node);
    if (isKeyInKeys(key, keys)) {
      if (childKeyValue == null) {
        childKeyValue = key;
        allChildrenUnderSC = true;
      }
      else if (childKeyValue.equals(key))
        allChildrenUnderSC = true;                                       
      else {
        childKeyValue = getBodyKey(view);
        allChildrenUnderSC = false;
      }
    }
    
    if (childKeyValue != null) {
      arResult.attrValue = childKeyValue;
      return allChildrenUnderSC;
    }
    
    arResult.attrValue = null;
    return false;
  }
  
  private static XmlKey getFormatAncestor(XmlView view, Node node, 
                                          XmlKey[] keys) {
    XmlKey key = null;
    // Nearest node from the given one upwards whose key is a format key, or null.
    for (; node != null; node = node.getParentNode()) {
      key = getKeyInKeys(view.getNodeXmlKey(node), keys);
      if (key != null)
        return key;
    }
    return null;
  }
  
  private static XmlKey getKeyInKeys(XmlKey key, XmlKey[] keys) {
    // Returns the given key when any entry equals it, else null; the scan direction does not
    // affect the result because the key itself is returned.
    for (int i = keys.length - 1; i >= 0; i--) {
      if (keys[i].equals(key))
        return key;
    }
    return null;
  }
  
  public static String toHexString(int c) {
      return HtmlUtils.toHexString(c);
  }
  
  public static Color getColor(String val)
  {
    Color c = null;
    try
    {
      // Null input gives null.
      if(val != null)
      {
        // A value made only of letters is looked up as a color name in the CSS editing metadata;
        // anything else, such as "#ff0000", is parsed as a color value by ParsingUtil.
        if(isAlpha(val)) // is it color as word?
            c = CSSOptions.getOptions().getEditingMetadata().getColor(val);
        else {
          c = ParsingUtil.getColorFromValue(val, 
            CSSOptions.getOptions().getEditingMetadata());
        }
      }
    }
    catch(Exception e)
    {
      // no color with this val
    }
    // Null when the lookup finds nothing or either call throws, since the catch block only
    // swallows the exception.
    return c;
  }
  
  public static boolean isAlpha(String val) 
  {
    // Character.isLetter accepts any Unicode letter, so a digit, '#', a space or a parenthesis
    // makes the result false.
    int size = val.length();
    
    for(int i=0; i<size; i++) 
    {
      char c = val.charAt(i);
      if (!Character.isLetter(c))
        return false;
    }
    return true;
  }

  public static boolean doesNodeSupportAttr(XmlView xmlView, Node node, 
      String ns, String localName) {
      // Builds the attribute key under the node's element key and asks the grammar for it; a null
      // grammar component means the grammar defines no such attribute for this element.
      XmlKey baseKey = xmlView.getBaseModel().getNodeXmlKey(node);
      XmlKey attrKey = DerivedXmlKey.createAttributeKey(xmlView.getContext().getGrammarResolver(), 
          baseKey, localName);

      return xmlView.getBaseModel().getGrammarComponent(attrKey) != null;  
  }

  private static boolean isKeyInKeys(XmlKey key, XmlKey[] keys) {
    for (int i = keys.length - 1; i >= 0; i--) {
      if (keys[i].equals(key))
        return true;
    }
    return false;
  }

  /**
   * Mutable pair of (container, offset) positions: for a text container the offset counts
   * characters, for an element it is a child index. Start and end are set independently, and the
   * outer class also writes the fields directly.
   */
  public static class TransformationRange {
    private Node _mStartNode;
    private int _mStartOffset;
    private Node _mEndNode;
    private int _mEndOffset;
    
    public void setStart(Node startNode, int startOffset) {
      _mStartNode = startNode;
      _mStartOffset = startOffset;
    }
    
    public void setEnd(Node endNode, int endOffset) {
      _mEndNode = endNode;
      _mEndOffset = endOffset;
    }
    
    public Node getStartNode() {
      return this._mStartNode;
    }
    
    public Node getEndNode() {
      return this._mEndNode;
    }
    
    public int getStartOffset() {
      return this._mStartOffset;
    }
    
    public int getEndOffset() {
      return this._mEndOffset;
    }
  }
  
  /**
   * Turns the current selection into ranges: a collapsed range at the cursor, one range around a
   * single node, the selection's own range, or one range per selected node. Returns null when
   * nothing applies.
   */
  public static DomRange[] getDomRangesFromSelection(Selection selection) {
            
      // Every read of the selection happens under the model's read lock, which the finally block
      // releases.
      selection.getModel().acquireReadLock();
      DomRange[] domRanges = null;
      try {
          // First branch: an empty selection, or one selected node with a cursor and either no
          // range selection or only a collapsed one.
          if (selection.isEmpty() ||
              (selection.getSelectedNodesCount() == 1 && 
              selection.getCursorLocation() != null && 
              (!selection.hasRangeSelection() || 
              isEmptyOrCollapsed(selection.getRangeSelection())))) {
            // The cursor wins unless the first selected node exists and either the cursor's
            // container is selected with a non-text target inside a container that has children,
            // or there is no range selection at all. If no node is selected, the cursor is used.
            boolean useCursor = true;
            DomPosition pos = selection.getCursorLocation();
            if (pos != null) {
                Node firstNode = selection.getFirstSelectedNode();
                if (firstNode != null) {
                    if (selection.contains(pos.getContainerNode())) {
                        if (pos.getTargetNode().getNodeType() == Node.TEXT_NODE || 
                            XmlDomUtils.getChildCount(pos.getContainerNode()) == 0) {
                            if (!selection.hasRangeSelection())
                                useCursor = false;
                        }
                        else
                            useCursor = false;
                    }
                    else if (!selection.hasRangeSelection())
                        useCursor = false;
                }	                    
                // A collapsed range at the cursor position.
                if (useCursor) {
                    domRanges = new DomRange[1];
                    domRanges[0] = 
                        DomRange.create(pos, pos, DocumentTreeTraversal.INSTANCE);
                }
                else if (firstNode.getNodeType() != Node.DOCUMENT_NODE) {
                    if (firstNode.getNodeType() == Node.TEXT_NODE) {
                        // For an EL expression, pick the EL node itself as the
                        // transformation target instead of its text child.
                        Node pn = firstNode.getParentNode();
                        // A text node whose parent is an EL expression element is widened to that
                        // element.
                        if (pn != null && NamespaceManager.getInstance().isELExpression(pn.getNamespaceURI(), pn.getLocalName()))
                            firstNode = pn;
                    }
                    domRanges = new DomRange[1];
                    domRanges[0] = 
                            DomRange.create(DomPositionFactory.before(firstNode), 
                                DomPositionFactory.after(firstNode),
                                      DocumentTreeTraversal.INSTANCE);
                }
            }
          }
          else {
            // Second branch: a real range selection is used as it is; otherwise each selected node
            // gets its own before-to-after range, in array order.
            if (selection.hasRangeSelection()) {
              domRanges = new DomRange[1];
              domRanges[0] = selection.getRangeSelection();
            }
            else {
              Node[] nodes = selection.getSelectedNodesArray();
              domRanges = new DomRange[nodes.length];
              for (int i = 0; i < nodes.length; i++)
              {
                DomPosition bpos = DomPositionFactory.before(nodes[i]);
                DomPosition apos = DomPositionFactory.after(nodes[i]);
                domRanges[i] = DomRange.create(bpos, apos, DocumentTreeTraversal.INSTANCE);
              }
            }
          }
      } finally {
          selection.getModel().releaseReadLock();
      }
      return domRanges;
    }
  
  /**
   * Converts range endpoints into container and offset pairs. A before or after position becomes
   * the parent with the target's child index, one more for after; an inside position becomes the
   * node with its child count.
   */
  public static TransformationRange getTransformationRangeFromDomRange(DomRange dRange) {
    DomPosition sPos = dRange.getStart();
    sPos.getTargetNode();
    
    TransformationRange tRange = new TransformationRange();

    // Set Start Node
    if (sPos.hasTextOffset() && !sPos.hasAttributeQName()) {
      // A text position keeps its node and character offset, unless the position also names an
      // attribute.
      tRange._mStartNode = sPos.getTargetNode();
      tRange._mStartOffset = sPos.getTextOffset();
    }
    else if (sPos.isBefore() || sPos.isAfter() || sPos.hasAttributeQName()) {
      // Example: a position after the child at index 2 gives the parent and offset 3; a position
      // before it gives offset 2.
      tRange._mStartNode = sPos.getTargetNode().getParentNode();
      int offset = DomUtils.getChildIndex(sPos.getTargetNode());
      if (sPos.isAfter())
        offset = offset+1;
      tRange._mStartOffset = offset;
    }
    else {
      // Any other position lies inside the target, and the offset is its child count, the point
      // after its last child.
      tRange._mStartNode = sPos.getTargetNode();
      tRange._mStartOffset = XmlDomUtils.getChildCount(sPos.getTargetNode());
    }
    
    // Set End Node
    DomPosition ePos = dRange.getEnd();
    if (ePos.hasTextOffset() && !sPos.hasAttributeQName()) {
      tRange._mEndNode = ePos.getTargetNode();
      tRange._mEndOffset = ePos.getTextOffset();
    }
    else if (ePos.isBefore() || ePos.isAfter() || sPos.hasAttributeQName()) {
      // End positions before or after a target likewise become the parent and a child index; after
      // its target the offset points past it, so after index 4 gives 5.
      tRange._mEndNode = ePos.getTargetNode().getParentNode();
      int offset = DomUtils.getChildIndex(ePos.getTargetNode());
      if (ePos.isAfter() || sPos.hasAttributeQName())
        offset = offset+1;
      tRange._mEndOffset = offset;
    }
    else {
      // An inside end position becomes the node with its child count.
      tRange._mEndNode = ePos.getTargetNode();
      tRange._mEndOffset = XmlDomUtils.getChildCount(ePos.getTargetNode());
    }
    
    return tRange;
  }
  
  /** The text that normalisation joins the text node into: the first text of its run. */
  public static Node getJoinedText(Node text) {
    // Steps back over adjacent text siblings to the first node of the text run.
    while (XmlDomUtils.isTextNode(text.getPreviousSibling()))
      text = text.getPreviousSibling();
    return text;
  }

  /** The offset in the text that normalisation joins the text node into of an offset in it. */
  public static int getOffsetInJoinedText(Node text, int offset) {
    // Adds the lengths of all earlier text siblings in the run. Example: siblings "ab" then "cde",
    // offset 1 in "cde" gives 3.
    for (Node n = text.getPreviousSibling(); XmlDomUtils.isTextNode(n); n = n.getPreviousSibling())
      offset += ((CharacterData)n).getLength();
    return offset;
  }

  /* Returns true if range is either empty or collapsed otherwise return false */
  private static boolean isEmptyOrCollapsed(DomRange r) {
      // A missing range counts as collapsed.
      if (r != null)
          return isCollapsed(r);
      return true;
  }
  
  /* Returns true if start and end points of the range are the same */
  public static boolean isCollapsed(DomRange r) {
    // Collapsed when the start and end positions are equal by equals.
    return r.getStart().equals(r.getEnd());
  }
  
  public static boolean isCollapsed(TransformationRange tRange) {
    // Collapsed when both ends share the same container by identity and the same offset.
    return tRange._mStartNode == tRange._mEndNode && 
            tRange._mStartOffset == tRange.getEndOffset();
  }
  
  public static DomRange getDomRangeFromTransformationRange(TransformationRange range) {
    Node stNode = range.getStartNode();
    Node edNode = range.getEndNode();
    int stOffset = range.getStartOffset();
    int edOffset = range.getEndOffset();
    DomPosition sPos = null;
    DomPosition ePos = null;
    
    // Reverse of getTransformationRangeFromDomRange: a text container becomes a text position at
    // its character offset.
    if (XmlDomUtils.isTextNode(stNode)) 
      sPos = DomPositionFactory.createTextPosition((CharacterData)stNode, stOffset);
    else {
      int count = XmlDomUtils.getChildCount(stNode);
      // An element offset past the last child is clamped to the child count.
      if (stOffset > count)
        stOffset = count;
      
      // An element with no children gives an inside position; offset 0 gives before the first
      // child, offset equal to the count gives after the last child, and any other offset gives
      // before that child. Example: count 3 and offset 5 clamp to 3 and give after the last child.
      if (count == 0)
        sPos = DomPositionFactory.inside(stNode);
      else if (stOffset == 0)
        sPos = DomPositionFactory.before(stNode.getFirstChild());
      else if (stOffset == count)
        sPos = DomPositionFactory.after(stNode.getLastChild());
      else 
        sPos = DomPositionFactory.before(DomUtils.getChildAtIndex(stNode, stOffset));
    }
    
    if (XmlDomUtils.isTextNode(edNode)) 
      ePos = DomPositionFactory.createTextPosition((CharacterData)edNode, edOffset);
    else {
      // The end position is built by the same rules as the start.
      int count = XmlDomUtils.getChildCount(edNode);
      if (edOffset > count)
        edOffset = count;

      if (count == 0) 
        ePos = DomPositionFactory.inside(edNode);
      else if (edOffset == 0)
        ePos = DomPositionFactory.before(edNode.getFirstChild());
      else if (edOffset == count )
        ePos = DomPositionFactory.after(edNode.getLastChild());
      else 
        ePos = DomPositionFactory.before(DomUtils.getChildAtIndex(edNode, edOffset));
    }
    
    return DomRange.create(sPos, ePos, DocumentTreeTraversal.INSTANCE);
  }

  public static DomRange getDomRangeFromDomPosition(DomPosition domPosition) {
      try {
          // Returns null when DomRange.create throws for this position.
          return DomRange.create(domPosition, domPosition, 
                                 DocumentTreeTraversal.INSTANCE);
      } catch (Exception e) {        
      }
      return null;
  }
  
  private static XmlKey getBodyKey(AbstractModel view) {
      // Reads the document's HTML namespace under the model's read lock and builds the body
      // element key, which the format scans use as their mixed marker.
      view.acquireReadLock();
      try {
          String htmlNS = WebDocumentUtil.getHtmlNamespace(view);
          return getXmlKey(htmlNS, "body");
      } finally {        
          view.releaseReadLock();
      }
  }
  
  /**
   * Returns keys of format elements for the given html namespace
   */
  public static XmlKey[] getFormatKeys(String ns) {
      // One key per format name, in the order of _sFormatNames and all in the given namespace;
      // each call builds a new array.
      int len = _sFormatNames.length;
      XmlKey[] keys = new XmlKey[len];
      for (int i=0; i<len; i++) {
          keys[i] = ImmutableXmlKey.createElementKey(ns, _sFormatNames[i]);
      }
      return keys;
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Utility methods to create a new node of given namespace/name
  /////////////////////////////////////////////////////////////////////////////
  public static Node createNode( Document doc, 
                                 AbstractModel model, 
                                 String localName )   {
      // Uses the HTML namespace of the document as seen from the model's context.
      return createNode(doc, XmlDomUtils.getHtmlNamespace(doc, model.getContext()), localName);
  }
  
  public static Node createNode(Document doc, XmlKey key)  {
      return createNode(doc, key.getNamespace(), key.getLocalName());
  }
  
  public static Node createNode( Document doc, 
                                 String namespace, 
                                 String localName )   {
      // createElementNS only creates the element; the caller must insert it into the tree.
      return doc.createElementNS( namespace, localName);
  }
}
