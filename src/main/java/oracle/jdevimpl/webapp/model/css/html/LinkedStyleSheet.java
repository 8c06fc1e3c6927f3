/*
 * A style sheet for an HTML <link> element whose rules are loaded lazily from its href on the
 * first getRules. It is built either from an ONode, which resolves the href through its document,
 * or from a DOM Element, which resolves the href against a base URL. invalidate marks it unloaded
 * and drops the producer, so the next getRules reloads it.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.net.URL;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.javatools.util.Pair;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.css.CSSManager;
import oracle.jdevimpl.webapp.model.css.dom.OCSSRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.model.producer.ResourceProducerUtil;
import oracle.jdevimpl.webapp.model.producer.UrlResourceProducer;
import oracle.jdevimpl.webapp.util.Debug;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LinkedStyleSheet extends OCSSStyleSheet {
  /**
   * Package-visible so that HtmlDocumentStylesManager can recognise href attribute changes.
   */
  static String HREF_ATTR      = "href";

  private ONode linkElement;
  private final ResourceProducer baseResourceProducer;
  private boolean notLoaded;

  public LinkedStyleSheet(ONode _linkElement, String cssVersionURI) {
    // The owner DOM node stays null on this path, so the non-null getOwnerONode selects the ONode
    // branch in the getters below.
    super(null, null, cssVersionURI);
    if (_linkElement == null) 
      throw new IllegalArgumentException("Linked style sheet can not be created without <link> element.");
    linkElement = _linkElement;
    // The ONode path resolves through the document and never reads baseResourceProducer.
    baseResourceProducer = null;
    notLoaded = true;
    setMedia(_linkElement.getAttributeValue("media"));
    setTargetNamespace(_linkElement.getContentInfo().getNamespaceUri());
  }


  public LinkedStyleSheet(Element _linkElement, URL baseURL, String cssVersionURI) {
    super(_linkElement, null, cssVersionURI);
    if (_linkElement == null)
      throw new IllegalArgumentException("Linked style sheet can not be created without <link> element.");
    if (baseURL == null)
        throw new IllegalArgumentException("Linked style sheet can not be created without base URL.");
    baseResourceProducer = new UrlResourceProducer(baseURL);
    notLoaded = true;
    setMedia(_linkElement.getAttributeNS(null, "media"));
    setTargetNamespace(_linkElement.getNamespaceURI());
  }

  public String getTitle() {
    if (getOwnerONode() != null) {
      return (String)getOwnerONode().getAttributeValue("title");
    }
    else {
      return ((Element)getOwnerNode()).getAttributeNS(null, "title");
    }
  }

  public String getType() {
    if (getOwnerONode() != null) {
      return (String)getOwnerONode().getAttributeValue("type");
    }
    else {
      return ((Element)getOwnerNode()).getAttributeNS(null, "type");
    }
  }

  public String getHref() {
    if (getOwnerONode() != null) {
      return(String) getOwnerONode().getAttributeValue(HREF_ATTR);
    }
    else {
      return ((Element)getOwnerNode()).getAttributeNS(null, HREF_ATTR);
    }
  }
  

  /**
   * A producer set explicitly wins; otherwise one is derived from the current href on each call.
   */
  public ResourceProducer getResourceProducer() {
    ResourceProducer rp = super.getResourceProducer();
    if (rp!=null) {
      return rp;
    }
    else {
      return getProducer();
    }
  }

  protected void setResourceProducer(ResourceProducer resourceProducer) {
    super.setResourceProducer(resourceProducer);
  }
  
  public Iterable<OCSSRule> getRules() {
    if (notLoaded) {
      load();
    }
    return super.getRules();
  }

  /**
   * Clearing the stored producer makes getResourceProducer derive a fresh one, so a changed href
   * is picked up on reload.
   */
  public void invalidate() {
    notLoaded = true;
    super.setResourceProducer(null);
    super.invalidate();
  }

  protected ONode getOwnerONode() {
    return linkElement;
  }

  private ResourceProducer getProducer() {
    ResourceProducer resourceProducer = null;
    if (getOwnerONode() != null) {
      resourceProducer = getProducer(getOwnerONode());
    }
    else
    //For DOM nodes ResourceProducer can be constructed if node belongs to document and
    //it has href attribute
    if (getOwnerNode() != null && isInDocumentHierarchy(getOwnerNode())) {
      String href = getHref();
      if (href != null) {
        resourceProducer = baseResourceProducer.getDerivedResourceProducer(href);
      }
    }
    return resourceProducer;
  }
  
  static ResourceProducer getProducer(ONode node){
    if (isInDocumentHierarchy(node)) {
      String href =(String)node.getAttributeValue(LinkedStyleSheet.HREF_ATTR);
      if(href!=null) {
        // The ONode's document turns the href into a producer.
        return node.getDocument().getResourceProducer(href);
      }
    }
    return null;
}
  
  /**
   * notLoaded stays true when there is no producer or loading throws, so every later getRules
   * retries; if loadStyle returns null, the sheet is marked loaded with no rules copied.
   */
  private void load() {
    ResourceProducer resourceProducer = getResourceProducer();
    if (resourceProducer != null) {
      try {
        OCSSStyleSheet style =
              CSSManager.loadStyle(getTitle(), getHref(), resourceProducer, getTargetNamespace(),getTargetCSSVersion());
        if(style!=null) {
          copyRules(style);
        }
        notLoaded = false;
      }
      catch (Exception exc) {
        if (Debug.DEBUG_CSS) {}
      }
    }
  }
  
  private static Pair<Long, Integer> getLastModified(URL url) {
    return ResourceProducerUtil.getLastModified(url);
  }
  
  private static boolean isInDocumentHierarchy(ONode node){
    return ModelUtil.isInDocumentHierarchy(node); 
  }
  
  private static boolean isInDocumentHierarchy(Node node){
    return DomUtils.isInDocumentHierarchy(node); 
  }
}
