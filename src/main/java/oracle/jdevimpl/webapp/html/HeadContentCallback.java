/*
 * Redirects inserts and drops of head-only content toward the document's head element; head-only
 * content means the link and style elements in the page's HTML namespace. The drop hooks read the
 * dragged keys to decide whether a preferred location applies, then supply a position inside or
 * after the head. The insert hooks check that the insert is valid and relocate nodes that are
 * already built. Every method that reads the model takes a read lock and releases it in a finally
 * block. Element keys are rebuilt on each call from the static name set and the model's namespace.
 */
package oracle.jdevimpl.webapp.html;

import java.awt.Point;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.datatransfer.XmlTransferUtils;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.javatools.datatransfer.FetchMode;
import oracle.javatools.datatransfer.TransferDataInfo;
import oracle.jdeveloper.webapp.utils.WebDocumentUtil;
import oracle.jdevimpl.webapp.common.ImportDataCallback;
import oracle.jdevimpl.webapp.editor.dnd.XmlGuiDropExtension;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.DropCaret;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HeadContentCallback extends ImportDataCallback implements XmlGuiDropExtension
{
    public boolean hasCustomDropCaret(XmlGui xmlGui, TransferDataInfo dataInfo, ExtendedTransferable dropTransferable)
    {
        return false;
    }

    public DropCaret getCustomDropCaret(XmlGui xmlGui, TransferDataInfo dataInfo, ExtendedTransferable dropTransferable)
    {
        return null;
    }

    /**
     * Valid only when every inserted key is link or style content and the document already has a
     * head, body or title element somewhere. These are the nodes updateInsertionPosition can
     * anchor to. An empty key list yields false through areAllHeadContentKeys.
     */
    public boolean willMakeInsertValid(AbstractModel model, List insertedNodeKeys, Node parentNode) 
    {
        String htmlNamespace=WebDocumentUtil.getHtmlNamespace(model);
      if(areAllHeadContentKeys(htmlNamespace, insertedNodeKeys)){
         boolean  hasTargetNode=false;
          Collection<XmlKey> targetNodesKeys = new LinkedList<XmlKey>();
         XmlKey headElKey = ImmutableXmlKey.createElementKey(htmlNamespace, HtmlMetadataKeys.HEAD_EL_NAME);
          XmlKey bodyElKey = ImmutableXmlKey.createElementKey(htmlNamespace, HtmlMetadataKeys.BODY_EL_NAME);
          XmlKey titleElKey = ImmutableXmlKey.createElementKey(htmlNamespace, HtmlMetadataKeys.TITLE_EL_NAME);
          targetNodesKeys.add(headElKey);
          targetNodesKeys.add(bodyElKey);
          targetNodesKeys.add(titleElKey);
          // Only whether at least one match exists matters here; which match comes first is left
          // to updateInsertionPosition.
          Iterator targetNodesIter = XmlDomUtils.findXmlKeyNodes(model, targetNodesKeys);
          hasTargetNode=targetNodesIter.hasNext();
          
          return hasTargetNode;
       }
        return false;
    }
    
    /**
     * Returns a relocated position, or null to keep the given location. Null comes back when any
     * node is not link or style, when the container is already the head, or when none of head,
     * body or title exists.
     */
    public DomPosition updateInsertionPosition(AbstractModel model, NodeList nodes, DomPosition location) 
    {
        model.acquireReadLock();
        try{
            String htmlNamespace=WebDocumentUtil.getHtmlNamespace(model);
            Collection<XmlKey> headNodeKeys=getHeadContentKeys(htmlNamespace);
            int nodesCount=nodes.getLength();
            for (int i=0;i<nodesCount;i++){
                // A single node outside the head set, such as a link dropped together with a div,
                // cancels relocation for the whole batch.
                XmlKey nodeKey=model.getBaseModel().getNodeXmlKey(nodes.item(i));
                if (!headNodeKeys.contains(nodeKey)){
                       return null;
                }            
            }
          XmlKey headElKey = ImmutableXmlKey.createElementKey(htmlNamespace, HtmlMetadataKeys.HEAD_EL_NAME);
          XmlKey bodyElKey = ImmutableXmlKey.createElementKey(htmlNamespace, HtmlMetadataKeys.BODY_EL_NAME);
          XmlKey titleElKey = ImmutableXmlKey.createElementKey(htmlNamespace, HtmlMetadataKeys.TITLE_EL_NAME);     
          Node insertionContainer=location.getContainerNode(model.getTreeTraversal());
          
          // An insert directly into the head needs no change, so the original location stands.
          if (headElKey.equals(model.getBaseModel().getNodeXmlKey(insertionContainer))){
              return null;
          }
          Collection<XmlKey> targetNodesKeys = new LinkedList<XmlKey>();
          targetNodesKeys.add(headElKey);
          targetNodesKeys.add(bodyElKey);
          targetNodesKeys.add(titleElKey);
          Iterator targetNodesIter = XmlDomUtils.findXmlKeyNodes(model, targetNodesKeys);
          if (!targetNodesIter.hasNext()){
             return null;
            }
          // Only the first node the search yields is used, so the result depends on whether head,
          // title or body comes back first.
          Node targetNode=(Node)targetNodesIter.next();
          
          // Each branch anchors the position on the found node with a fixed offset: 0 for head, 2
          // for title, 1 for body.
          if (headElKey.equals(model.getBaseModel().getNodeXmlKey(targetNode))){
              Node headNode=(Node)targetNode;
              return DomPositionFactory.createDomPosition(headNode,0);
          }
          if (titleElKey.equals(model.getBaseModel().getNodeXmlKey(targetNode))){
              Node titleNode=(Node)targetNode;
              return DomPositionFactory.createDomPosition(titleNode,2);
          }
          if (bodyElKey.equals(model.getBaseModel().getNodeXmlKey(targetNode))){
              Node bodyNode=(Node)targetNode;
              return DomPositionFactory.createDomPosition(bodyNode,1);
          }
        }finally{
            // Releasing in finally also frees the lock on every early return above.
            model.releaseReadLock();
        }
        return null;
    }
    
    /**
     * Claims the drop only when it is not already inside the head and every dragged key is link or
     * style content.
     */
    public boolean hasPrefferedDropLocation(XmlGui xmlGui, DomPosition dropLocation,
                                            TransferDataInfo dataInfo,
                                            ExtendedTransferable dropTransferable)
    {
        AbstractModel model=xmlGui.getView();
        model.acquireReadLock();
        try{
          String htmlNamespace = WebDocumentUtil.getHtmlNamespace(xmlGui.getView());
          XmlKey headElKey = ImmutableXmlKey.createElementKey(htmlNamespace, HtmlMetadataKeys.HEAD_EL_NAME);
          Node insertionContainer=dropLocation.getContainerNode(model.getTreeTraversal());
          if (headElKey.equals(model.getBaseModel().getNodeXmlKey(insertionContainer))){
              return false;
          }
          // Keys usually come as metadata; a single-key drag may instead carry the key itself as
          // data. That key is fetched without side effects and wrapped in a one-element list.
          List keys =
            (List)dataInfo.getMetadata(XmlTransferUtils.KEY_XMLKEY_LIST);
          if ((keys == null) && XmlTransferUtils.FLAVOR_XMLKEY.equals(dataInfo.getDataFlavor()))
          {
            try
            {
              XmlKey key =
                (XmlKey)dataInfo.getData(FetchMode.NO_SIDE_EFFECTS, true);
              if (key != null)
              {
                keys = Collections.singletonList(key);
              }
            }
            catch (IOException ex)
            {
              // A failed fetch is treated as having no preferred location instead of being
              // propagated.
              return false;
            }
          }
          // Null here means neither form of key information was present, or the fetched key was
          // null.
          if (keys == null)
          {
            return false;
          }
          
          return areAllHeadContentKeys(htmlNamespace, keys);         
        
        }finally{
            model.releaseReadLock();
        }
               
    }

    
    /**
     * Moves the drop inside or after the first head element found; with no head, the original drop
     * location is returned unchanged. The lock is taken on the base model, while the namespace
     * comes from the view.
     */
    public DomPosition getPrefferedDropLocation(XmlGui xmlGui, Point guiLocation, DomPosition dropLocation,
                                                TransferDataInfo dataInfo, ExtendedTransferable dropTransferable)
    {
        AbstractModel model=xmlGui.getView().getBaseModel();
        model.acquireReadLock();
        try{
          String htmlNamespace = WebDocumentUtil.getHtmlNamespace(xmlGui.getView());
          XmlKey headElKey = ImmutableXmlKey.createElementKey(htmlNamespace, HtmlMetadataKeys.HEAD_EL_NAME);
          Iterator heads=XmlDomUtils.findXmlKeyNodes(model, headElKey);
          if (!heads.hasNext()){
              return dropLocation;
          }
          Node headNode=(Node)heads.next();
        
          return DomPositionFactory.createInsideOrAfterPosition(headNode);
        }finally{
            model.releaseReadLock();
        }
    }
    
    /**
     * True only for a non-empty list in which every key is in the head content set. For example,
     * [link] gives true and [link, div] gives false. [] also gives false: the loop passes it, then
     * the final check rejects it.
     */
    private static boolean areAllHeadContentKeys(String htmlNs, List<XmlKey> keys){
        Collection<XmlKey> headNodeKeys=getHeadContentKeys(htmlNs);
        for (XmlKey key:keys ){
            if (!headNodeKeys.contains(key)){
               return false;
            }
        }
        return !keys.isEmpty();
    }
  
    /**
     * Builds a new set on each call by pairing every name in headContentNames with the given
     * namespace.
     */
    private static Collection<XmlKey> getHeadContentKeys(String htmlNs){
       Set<XmlKey> headNodeKeys=new HashSet<XmlKey>();
       for (String headNodeName:headContentNames){
         headNodeKeys.add(ImmutableXmlKey.createElementKey(htmlNs, headNodeName));
       }
       return headNodeKeys;        
    }

    /**
     * Local names treated as head content, filled once by the static block below before any static
     * method can read them.
     */
    private static final Set<String> headContentNames=new HashSet<String>();
    
    static{
        headContentNames.add(HtmlMetadataKeys.LINK_EL_NAME);
        headContentNames.add(HtmlMetadataKeys.STYLE_EL_NAME);

    }
}
