/*
 * Stylesheet whose text is the children of a style element, held either as a model ONode or as a
 * W3C DOM Element. Rules are parsed lazily: getRules calls load while notLoaded is set, and
 * invalidate sets it again so the next getRules parses again. Media, target namespace and a
 * resource producer built from the owning document's URL are taken when it is constructed.
 */
package oracle.jdevimpl.webapp.model.css.html;

import java.io.StringReader;
import java.net.URL;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.ide.util.FastStringBuffer;
import oracle.jdevimpl.webapp.model.content.dom.OCommentContent;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.css.SacDocumentBuilder;
import oracle.jdevimpl.webapp.model.css.dom.OCSSRule;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.producer.UrlResourceProducer;
import oracle.jdevimpl.webapp.util.Debug;

import org.w3c.css.sac.InputSource;
import org.w3c.dom.Comment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class EmbededStyleSheet extends OCSSStyleSheet{

  /**
   * Each constructor sets exactly one of styleElement and styleNode, and every method branches on
   * which one is non-null.
   */
  private ONode styleElement;
  private Element styleNode;

  /**
   * Stays true after a failed parse, or when the children give no text, so the next getRules call
   * runs load again.
   */
  private boolean notLoaded;

  private boolean disabled;

  public EmbededStyleSheet(ONode element, String cssVersionURI){
    super(null, null, cssVersionURI);
    if(element == null)throw new IllegalArgumentException("Document style sheet can not be created without <style> element.");
    styleElement = element;
    notLoaded = true;
    setResourceProducer(new UrlResourceProducer(element.getDocument().getURL()));
    setMedia(element.getAttributeValue("media"));
    setTargetNamespace(element.getContentInfo().getNamespaceUri());
  }
  
  public EmbededStyleSheet(Element element, URL documentUrl, String cssVersionURI){
    super(element, null, cssVersionURI);
    if(element == null)throw new IllegalArgumentException("Document style sheet can not be created without <style> element.");
    styleNode = element;
    notLoaded = true;
    setResourceProducer(new UrlResourceProducer(documentUrl));
    setMedia(element.getAttributeNS(null,"media"));
    setTargetNamespace(element.getNamespaceURI());
  }


  @Override
  public boolean getDisabled(){
    return disabled;
  }

  @Override
  public void setDisabled(boolean disabled){
    this.disabled = disabled;
  }

  /**
   * Returns an empty string rather than reading the attribute once the element is no longer in its
   * document.
   */
  public String getType(){
    if(styleElement != null){
        if(isInDocumentHierarchy(styleElement))
          return styleElement.getAttributeValue("type");
    }else if(styleNode != null){
       if(isInDocumentHierarchy(styleNode))
          return styleNode.getAttributeNS(null, "type");
    }
    return "";
  }

  @Override
  public Iterable<OCSSRule> getRules(){
    if(notLoaded)load();
    return super.getRules();
  }

  @Override
   public void invalidate(){
      notLoaded = true;
      super.invalidate();
   }

   /**
    * A detached element is handled like an empty one: childCount stays 0 and the sheet is marked
    * loaded without parsing.
    */
   protected void load(){
      int childCount = 0;
      if(styleElement!=null){
        if(isInDocumentHierarchy(styleElement))
           childCount = styleElement.getChildCount();
      }else if(styleNode!=null){
        if(isInDocumentHierarchy(styleNode))
           childCount = styleNode.getChildNodes().getLength();
      }
      if(childCount == 0){
         notLoaded = false;
         return;
      }
      // Text and comment children are joined in document order and other children are skipped;
      // comment data comes without its delimiters, so a child comment holding p{color:red} adds
      // exactly p{color:red} to the text.
      FastStringBuffer text = new FastStringBuffer();
      if(styleElement!=null){
         for(int i=0; i<childCount; i++){
            ONode child = styleElement.getChildAt(i);
            if(ModelQueryUtils.isTextNode(child)){
               OTextContent textNode = (OTextContent)child;
               text.append(textNode.getText());
             }else if(ModelQueryUtils.isCommentNode(child)){
               OCommentContent commentNode = (OCommentContent)child;
               text.append(commentNode.getText());
             }
         }
      }else {
         for(Node child = styleNode.getFirstChild(); child != null; child = child.getNextSibling()){
            if(child.getNodeType() == Node.TEXT_NODE){
               Text textNode = (Text)child;
               text.append(textNode.getData());
            }else if (child.getNodeType() == Node.COMMENT_NODE){
               Comment commentNode = (Comment)child;
               text.append(commentNode.getData());
            }
         }
      }
      // Parsing goes through a SAC InputSource that reads the joined text and builds the rules
      // into this sheet.
      if(text.length() != 0){
         try
         {
            InputSource source = new InputSource();
            source.setCharacterStream(new StringReader(text.toString()));
            SacDocumentBuilder.INSTANCE.buildStyleSheet(this, source);
            notLoaded = false;
         }catch(Exception e){
             if(Debug.DEBUG_CSS){
             }
            // The flag stays set so that the next getRules call tries to parse again.
            notLoaded = true;
         }
      }
   }

   /**
    * The two overloads are chosen by the static type of the node, one per kind of style element.
    */
   private static boolean isInDocumentHierarchy(ONode node){
     return ModelUtil.isInDocumentHierarchy(node);
   }

   private static boolean isInDocumentHierarchy(Element node){
     return DomUtils.isInDocumentHierarchy(node);
   }
}
