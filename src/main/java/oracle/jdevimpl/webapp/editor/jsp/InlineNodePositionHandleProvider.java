/*
 * Supplies edit position handles for caret positions just before or after an inline element inside
 * foreign content in the design view. getPositionHandle maps the DOM position's target node to its
 * single view node and, when that node has a parent, is displayed, lies in foreign content
 * according to the grammar provider and is marked inline by the metadata, builds a view position
 * at the node's index in its parent. In every other case, and for any position given as a source
 * node alone, it returns null.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.util.List;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.PositionHandleFactory;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.plugin.EditPositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;

import org.w3c.dom.Node;

/**
 * Provider that will deal with inline position selection.
 */
class InlineNodePositionHandleProvider
  extends PositionHandleFactory.Provider
 {
   InlineNodePositionHandleProvider(
     Editor editor
   ) {
     m_Editor = editor;
   }
   
   public PositionHandle getPositionHandle(
     ViewManager viewManager, 
     DomPosition position
   ) {
     if ( position.isBefore() || position.isAfter() )
     {
       Node targetNode = position.getTargetNode();
       // The source node may map to one view node or to a list; a list is used only when it holds
       // exactly one node, otherwise viewNode stays null and no handle is made.
       Object viewNodes = m_Editor.getViewDocument().getViewNodesFromSourceNode(targetNode);
       ONode viewNode = null;
       if ( viewNodes instanceof ONode )
       {
         viewNode = (ONode)viewNodes;
       }
       else if ( viewNodes instanceof List )
       {
         if ( ((List)viewNodes).size() == 1 )
         {
           viewNode = (ONode)(((List)viewNodes).get(0));
         }
       }
       
       // A parent is required because the new position is expressed as an index within that
       // parent.
       if ( (viewNode != null) && (viewNode.getParent() != null) )
        {
          if ( viewManager.isDisplayed(viewNode) )
          {
            if ( XmlDomUtils.isForeignContent(targetNode, 
                   m_Editor.getXmlViewContext().getGrammarProvider()))
            {
              if ( MetadataUtils.isInlineElement(
                     m_Editor.getXmlViewContext().getXmlView().getWebAppMetadataResolver(),
                     viewNode))
              {
                int index = viewNode.getParent().indexOf(viewNode);    
                // The view position sits at the view node's own index among its siblings, with the
                // modifier telling before from after.
                int modifier = position.isBefore() ? 4 : 8;     
                EditPosition viewPosition = 
                  m_Editor.getViewDocument().
                    createPosition(index, viewNode.getParent(), modifier);
                return new EditPositionHandle(viewManager, viewPosition);
              }
            }
          }
        }
     }
     return null;
   }
   /**
    * Positions given as a source node alone are never supplied by this provider.
    */
   public PositionHandle getPositionHandle(
     ViewManager viewManager,
     Node sourceNode   
   ) {
     return null;
   }
   /**
    * Editor whose view document and XML view context supply the view nodes, grammar provider and
    * metadata resolver.
    */
   private Editor m_Editor;
 }
