/*
 * Collects the CSS style sheets that come from HTML <link> and <style> elements of one document
 * and registers each with the base manager, keyed by its element in styleMap. There are two
 * parallel paths, one for the editor's ONode model and one for plain DOM Nodes. On each path,
 * validate filters the candidate, the isLinked/isEmbeded checks pick the sheet kind, and
 * addStyleSheet records the sheet. Only the ONode path attaches m_DocumentListener, on the first
 * add. Its events reach contentChanged, attributeChanged and textChanged, which invalidate the
 * mapped sheet and notify observers. clear detaches the listener and empties the map.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.util.HashMap;
import java.util.Map;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.ODocumentCSS;
import oracle.jdevimpl.webapp.model.events.DocumentAdapter;
import oracle.jdevimpl.webapp.model.events.DocumentListener;
import oracle.jdevimpl.webapp.model.events.OAttributeEvent;
import oracle.jdevimpl.webapp.model.events.ONodeEvent;
import oracle.jdevimpl.webapp.model.events.OTextEvent;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * HTML specific DocumentStylesManager class, also listening to changes of the document
 * to invalidate the affected style sheets.
 */
public class HtmlDocumentStylesManager extends DocumentStylesManager {
  /**
   * Keys are ONode or DOM Node elements, with one sheet per element; because validate rejects keys
   * already present, adding the same element twice returns false the second time.
   */
  private Map<Object, OCSSStyleSheet> styleMap = new HashMap<Object, OCSSStyleSheet>();
  /**
   * True while m_DocumentListener is registered; it keeps the listener from being added twice and
   * lets clear remove it only when it was actually added.
   */
  private boolean m_ObservingDocumentChanges;
  /**
   * Forwards the three document event kinds to the private handlers below, which look the affected
   * element up in styleMap.
   */
  private DocumentListener m_DocumentListener = new DocumentAdapter() {
    public void contentChanged(ONodeEvent e) {
      HtmlDocumentStylesManager.this.contentChanged((ONode)e.getTargetContent());
    }

    public void attributeChanged(OAttributeEvent e) {
      HtmlDocumentStylesManager.this.attributeChanged((ONode)e.getRelatedContent(),
                                                      e.getAttrName());
    }

    public void textChanged(OTextEvent e) {
      HtmlDocumentStylesManager.this.textChanged(e.getTextTarget());
    }
  };
  private boolean _mHandleProxies;

  public HtmlDocumentStylesManager(ODocumentCSS document, boolean handleProxies) {
    super(document);
    _mHandleProxies = handleProxies;
  }

  public HtmlDocumentStylesManager(ODocumentCSS document) {
    this(document, false);
  }

  public void clear() {
    // The flag is reset so that a later ONode addStyleSheet registers the listener again after a
    // clear.
    if (m_ObservingDocumentChanges && getODocumentCSS() instanceof ODocument) {
      ((ODocument)getODocumentCSS()).removeDocumentListener(m_DocumentListener);
      m_ObservingDocumentChanges = false;
    }
    styleMap.clear();
    super.clear();
  }

  public boolean addStyleSheetFromNode(OElement element) {
    // A null element, or one owned by a different document, is refused before any validation.
    if (element == null || element.getDocument() != getODocumentCSS()) {
      return false;
    }
    
    ONode node =  (ONode)element;
    if (!validate(node)) {
      return false;
    }
    // An alternate link still yields true here, because addLinkedStyleSheet returns the sheet it
    // created even when it did not register it.
    if (isLinkedStyleSheet(node)) {
      return addLinkedStyleSheet(node) != null;      
    }
    else if (isEmbededStyleSheet(node)) {
      return addEmbededStyleSheet(node) != null;
    }
    
    return false;
  }

  public boolean removeStyleSheetFromNode(OElement node) {
    // The result is true only if the element had a mapped sheet, which removeNode has now dropped
    // from both the map and the base manager.
    if (removeNode(node) == null) {
      return false;
    } else {
      return true;
    }
  }
  
  /**
   * The DOM path has no owning-document check; validate and the node-type checks are the only
   * filters.
   */
  public boolean addStyleSheetFromNode(Node node) {
    if (!validate(node)) {
      return false;
    }
    if (isLinkedStyleSheet(node)) {
      return addLinkedStyleSheet((Element)node) != null;      
    }
    else if (isEmbededStyleSheet(node)) {
      return addEmbededStyleSheet((Element)node) != null;
    }
    
    return false;
  }
  
  public boolean removeStyleSheetFromNode(Node node) {
     return (removeNode(node)!=null);
  }

  /**
   * Registers the listener lazily, so a document with no style elements is never observed.
   */
  protected void addStyleSheet(OCSSStyleSheet stylesheet, ONode node) {
    styleMap.put(node, stylesheet);
    addStyleSheet(stylesheet);
    if (!m_ObservingDocumentChanges && getODocumentCSS() instanceof ODocument) {
      ((ODocument)getODocumentCSS()).addDocumentListener(m_DocumentListener);
      m_ObservingDocumentChanges = true;
    }
  }

  /**
   * This overload attaches no listener, so sheets added from DOM nodes are not invalidated by
   * document edits.
   */
  protected void addStyleSheet(OCSSStyleSheet stylesheet, Node node) {
    styleMap.put(node, stylesheet);
    addStyleSheet(stylesheet);
  }
  
  private LinkedStyleSheet addLinkedStyleSheet (ONode link) {
    LinkedStyleSheet styleSheet = new LinkedStyleSheet(link, getTargetCSSVersion());
    String relations = (String)link.getAttributeValue("rel");
    // For example, rel="alternate stylesheet" creates the sheet but leaves it unregistered, while
    // "Alternate stylesheet" is registered because startsWith is case-sensitive.
    if (relations == null || !relations.startsWith("alternate")) {
      addStyleSheet (styleSheet, link);
    }
    return styleSheet;
  }
  
  private LinkedStyleSheet addLinkedStyleSheet (Element link) {
    // DOM-path sheets resolve their href against the document's base URL.
    LinkedStyleSheet styleSheet = new LinkedStyleSheet(link, getODocumentCSS().getBaseURL(), getTargetCSSVersion());
    String relations = (String)link.getAttributeNS(null, "rel");
    if (relations == null || !relations.startsWith("alternate")) {
      addStyleSheet (styleSheet, link);
    }
    return styleSheet;
  }
  
  private EmbededStyleSheet addEmbededStyleSheet (ONode style) {
    EmbededStyleSheet styleSheet = new EmbededStyleSheet(style, getTargetCSSVersion());
    addStyleSheet(styleSheet, style);
    return styleSheet;
  }

  private EmbededStyleSheet addEmbededStyleSheet (Element style) {
    EmbededStyleSheet styleSheet = new EmbededStyleSheet(style, getODocumentCSS().getBaseURL(),getTargetCSSVersion());
    addStyleSheet(styleSheet, style);
    return styleSheet;
  }
  
  private OCSSStyleSheet removeNode(ONode node) {
    // The map entry goes first; the base manager is told only when a sheet was actually mapped.
    OCSSStyleSheet styleSheet = styleMap.remove(node);    
    if(styleSheet!=null) {
        super.removeStyleSheet(styleSheet);
    }
    return styleSheet;
  }

  private OCSSStyleSheet removeNode(Node node) {
    OCSSStyleSheet styleSheet = styleMap.remove(node);    
    if(styleSheet!=null) {
        super.removeStyleSheet(styleSheet);
    }
    return styleSheet;
  }

  /**
   * Accepts a <style> element whenever it is unmapped. A <link> is accepted when its type is empty
   * and its href ends in ".css" ignoring case, or its type is exactly "text/css", and its rel also
   * contains "stylesheet" ignoring case. For example, type="" href="a.CSS" rel="Stylesheet"
   * passes, but type="text/CSS" fails.
   */
  protected boolean validate(Node content) {
    if (styleMap.containsKey(content)) {
      return false;
    }
    Object elementMetadataKey = MetadataUtils.getNodeId(content);      
    if (HtmlMetadataKeys.STYLE_EL.equals(elementMetadataKey) || HtmlMetadataKeys.LINK_EL.equals(elementMetadataKey)) {
      Element node = (Element)content;
      if (HtmlMetadataKeys.LINK_EL.equals(elementMetadataKey)) {
        try {
          String type = node.getAttributeNS(null, "type");
          if (type == null || "".equals(type)) {
            String href = (String)node.getAttributeNS(null, "href");
            if (href != null && href.toLowerCase().endsWith(".css")) {
              //If type is empty (we have to assume that the style sheet is a CSS one)
              //continue if href points to a *.css file
            } 
            else {
              return false;
            }
          }
          //If type is not empty we have to load only CSS style sheets
          else if (!"text/css".equals(type)) {
            return false;
          }
          String rel = (String)node.getAttributeNS(null, "rel");
          if (rel != null && rel.toLowerCase().indexOf("stylesheet") != -1) {
            return true;
          }
        }
        catch (ClassCastException e) {}
      }
      else {
        return true;
      }
    }
    return false;
  }
  
  
  /**
   * Applies the same attribute rules as the DOM overload, then requires a HEAD ancestor unless the
   * element or one of its element ancestors is generated content.
   */
  protected boolean validate(ONode content) {
    if (styleMap.containsKey(content)) {
      return false;
    }
    Object elementMetadataKey = oracle.jdevimpl.webapp.model.content.MetadataUtils.getContentMetadataKey(content);      
    if (HtmlMetadataKeys.STYLE_EL.equals(elementMetadataKey) || HtmlMetadataKeys.LINK_EL.equals(elementMetadataKey)) {
      if (HtmlMetadataKeys.LINK_EL.equals(elementMetadataKey)) {
        try {
          String type = (String)content.getAttributeValue("type");
          if (type == null || "".equals(type)) {
            String href = (String)content.getAttributeValue("href");
            if (href != null && href.toLowerCase().endsWith(".css")) {
              //If type is empty (we have to assume that the style sheet is a CSS one)
              //continue if href points to a *.css file
            } 
            else {
              return false;
            }
          }
          //If type is not empty we have to load only CSS style sheets
          else if (!"text/css".equals(type)) {
            return false;
          }
          String rel = (String)content.getAttributeValue("rel");
          
          if (rel == null || rel.toLowerCase().indexOf("stylesheet") == -1) {
            return false;
          }
        }
        catch (ClassCastException e) {
          return false;
        }
      }
    } 
    else {
      return false;
    }
    // The walk goes up from the element itself and stops at the first generated element, leaving
    // requiresHead false; non-element ancestors are passed over without changing it.
    boolean requiresHead = true;
    ONode nodeToCheck = content;
    while (nodeToCheck != null && requiresHead) {
      // 1 = element content
      if (nodeToCheck.getOContentType() == 1) {
        requiresHead = !nodeToCheck.isGeneratedContent();
      }
      nodeToCheck = nodeToCheck.getParent();
    }
    if (requiresHead && ModelUtil.getAncestor(content, HtmlMetadataKeys.HEAD_EL) == null) {
      return false;
    }      
    return true;
  }
  
  /**
   * Only embedded sheets react to child-structure changes, because their rules come from the
   * element's own content.
   */
  private void contentChanged(ONode node) {
    OCSSStyleSheet styleSheet = getStyleSheet(node);
    if (styleSheet instanceof EmbededStyleSheet) {
      styleSheet.invalidate();
      notifyAboutChange(4, styleSheet);
    }
  }
  
  private void attributeChanged(ONode node, String attrName) {
    OCSSStyleSheet styleSheet = getStyleSheet(node);
    // A linked sheet is invalidated only when href changes; edits to other attributes such as
    // media or rel are ignored here.
    if (styleSheet instanceof LinkedStyleSheet && LinkedStyleSheet.HREF_ATTR.equals(attrName)) {
      styleSheet.invalidate();
      notifyAboutChange(5, styleSheet);
    }
  }
  
  /**
   * A text edit inside a <style> element is routed through its parent, the element that keys
   * styleMap.
   */
  private void textChanged(OTextContent textNode) {
    ONode parent = textNode.getParent();
    if (parent != null) {
      contentChanged(parent);
    }
  }
  
  private OCSSStyleSheet getStyleSheet(ONode node) {
    OCSSStyleSheet styleSheet = (OCSSStyleSheet)styleMap.get(node);
    return styleSheet;    
  }
  
  /**
   * Unlike the DOM overloads, these ONode checks do not test for element type before comparing the
   * content id.
   */
  private static boolean isLinkedStyleSheet(ONode node) {
    return oracle.jdevimpl.webapp.model.content.MetadataUtils.getContentId(node).equals(HtmlMetadataKeys.LINK_EL);      
  }
  
  private static boolean isEmbededStyleSheet(ONode node) {
    return oracle.jdevimpl.webapp.model.content.MetadataUtils.getContentId(node).equals(HtmlMetadataKeys.STYLE_EL);
  }

  private static boolean isLinkedStyleSheet(Node node) {
      return node.getNodeType()==Node.ELEMENT_NODE &&
               MetadataUtils.getNodeId(node).equals(HtmlMetadataKeys.LINK_EL);
  }

  private static boolean isEmbededStyleSheet(Node node) {
      return node.getNodeType()==Node.ELEMENT_NODE &&          
             MetadataUtils.getNodeId(node).equals(HtmlMetadataKeys.STYLE_EL);
  }
}
