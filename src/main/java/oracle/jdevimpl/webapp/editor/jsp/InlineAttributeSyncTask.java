/*
 * Updates the JSP design view in place when a single attribute edited through an inline editor
 * changes, and widens later model events so the surrounding rendering is refreshed once editing
 * leaves that attribute. handleAttributeChanges writes the new attribute value straight into the
 * view text literals that showed the old value and, when the design-time render root differs from
 * the changed element, remembers both in renderRootNode and attributeOwner. updateModelEvent reads
 * that state on later events: a render root dropped from the document, a document change, a
 * structure change or a cursor move out of the attribute clears it, and the last two also set the
 * event's change root to cover the remembered root.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.util.List;
import java.util.Map;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.share.PropertyChange;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.renderer.utils.FacesUtils;
import oracle.jdevimpl.webapp.jsp.JspXmlModel;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.AttributeChangeSyncTask;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Sync task for efficient refresh of the JSP design view when a change
 * involves text to be included via the InlineEditor.
 *
 */
public class InlineAttributeSyncTask 
  extends AttributeChangeSyncTask
{

  public InlineAttributeSyncTask()
  {
    super();
  }
  
  @Override
  public boolean updateModelEvent(
    XmlModelEvent event,
    DomProxyViewDocument viewDocument
  )
  {
    // A remembered render root that has left the document tree is stale, so the state is dropped
    // and the event is not claimed.
    if ( renderRootNode != null )
    {
      if ( !DomUtils.isInDocumentHierarchy(renderRootNode) )
      {
        clearState();
        return false;
      }
    }
    
    // Local copies are taken before any clearState call, because the branches below clear the
    // fields but still need the remembered nodes.
    Node localChangeRoot = renderRootNode;
    Node attrChangeOwner = attributeOwner;
    
    if ( renderRootNode != null )
    {
      // A whole-document change discards the remembered state and leaves the event unclaimed.
      if ( event.isDomDocumentChanged() )
      {
        clearState();
        return false;
      }
      else if ( event.isDomStructureChanged())
      {
        // After a structure change the pending inline update is folded into the event: the change
        // root becomes the lowest common ancestor of the event's root and the remembered render
        // root, or the render root alone when the event has none, and NO_DETAILS_AVAILABLE is
        // added as the event's node change details.
        clearState();
        Node newChangeRoot = null;
        Node changeRoot = event.getChangeRoot(); 
        if ( changeRoot == null )
        {
          newChangeRoot = localChangeRoot;
        }
        else
        {
          newChangeRoot = 
            DomUtils.lowestCommonAncestor(changeRoot, localChangeRoot);
        }
       
        // When no common ancestor is found, the state is already cleared but the event still goes
        // on to the cursor check with the local copies.
        if ( newChangeRoot != null )
        {
          event.setChangeRoot(newChangeRoot, 31);
                              
          event.addNodeChangeDetails(NodeChangeDetails.NO_DETAILS_AVAILABLE);
          return true;
        }
        
      }
      
      // The edit stays in the same attribute only when the new cursor is on an attribute of the
      // remembered owner element and is comparable to the old cursor; otherwise the change root
      // becomes the remembered render root and the state is cleared.
      PropertyChange cursorChange = event.getCursorLocationPropertyChange();
      if ( cursorChange != null )
      {
        boolean cursorInSameAttribute = false;
        DomPosition oldCursor = (DomPosition)cursorChange.getOldValue();
        DomPosition newCursor = (DomPosition)cursorChange.getNewValue();
        
        if ( newCursor != null && newCursor.hasAttributeQName() )
        {
          if ( newCursor.getTargetNode() == attrChangeOwner )
          {
            cursorInSameAttribute = ((oldCursor != null) && (newCursor.isComparableTo(oldCursor)));
          }
        }
        if ( !cursorInSameAttribute )
        {
          boolean inSameAttribute =
            newCursor != null && newCursor.isComparableTo(oldCursor);
          event.setChangeRoot(localChangeRoot, 31);
          clearState();
          return true;
        }
        else
        {
          // Property change, for the same cursor.
          return super.updateModelEvent(event, viewDocument);
        }
      }
      else // it was not a cursor location change.  Default behavior.
      {
        // An event without a cursor location change is left to the base class while the state is
        // kept.
        return super.updateModelEvent(event, viewDocument);
      }    
    }
    // With no remembered render root the base class handles the event unchanged.
    return super.updateModelEvent(event, viewDocument);
  }

  @Override
  protected boolean handleAttributeChanges(
    Element changedElement,
    Map<QualifiedName, String> changedAttrs,
    DomProxyViewDocument viewDocument
  )
  {
    // Only JSP models are handled; any earlier pending state is cleared first, so it is set again
    // only if this change is applied below.
    if ( viewDocument.getContext().getXmlContext().getModel()
         instanceof JspXmlModel )
    {
      clearState();
      
      // only a change of a single attribute is handled here
      if ( changedAttrs.size() == 1 )
      {
        QualifiedName attrName = changedAttrs.keySet().iterator().next();
        String prevValue = changedAttrs.get(attrName);
        // The old value is needed to find the view text that showed it, so a previous value equal
        // to UNSET_VALUE, or a null one below, leaves the change to other handling.
        if ( !NodeChangeDetails.UNSET_VALUE.equals(prevValue) )
        {
          // The attribute must still be present on the element; a removed attribute is not handled
          // here.
          if (changedElement.hasAttributeNS(attrName.getNamespace(),
                                            attrName.getName()))
          {
            Attr sourceAttribute = 
              changedElement.getAttributeNodeNS(attrName.getNamespace(), attrName.getName());
              
            if ( sourceAttribute != null )
            {
              if ( DesignTimeUtil.mayHaveDesignTimeRenderer(changedElement, viewDocument))
              {

                if ( prevValue != null )
                {
                  boolean isInline = 
                    MetadataUtils.isInlineAttribute(viewDocument.getContext().getXmlView(),
                                                    changedElement,
                                                    attrName.getName());
                  if (isInline )
                  {
                    // findAttrTexts locates the view text nodes that hold the old value; if none
                    // are found there is nothing to patch in place.
                    List<OTextContent> textLiterals = 
                      AttributeInlineEditor.findAttrTexts(changedElement,
                                                          prevValue,
                                                          viewDocument);
                    if (!textLiterals.isEmpty())
                    {
                      String newText = sourceAttribute.getNodeValue();
                      // New text that is a value reference is not copied into the view text, so
                      // that change is left to the normal refresh.
                      if (!FacesUtils.isValueReference(newText) )
                      {
                        // All literals are updated inside one edit, and the finally block ends it
                        // even if setText or finding the render root throws.
                        viewDocument.beginEdit("Update inline text");
                        try
                        {
                          for ( OTextContent textLiteral :textLiterals )
                          {
                            textLiteral.setText(newText, false);                          
                          }
                          // When the design-time engine picks an ancestor rather than the changed
                          // element as the render root, that ancestor and the element are
                          // remembered so updateModelEvent can refresh the ancestor once editing
                          // leaves the attribute.
                          Node dtUpdateRoot =
                            DesignTimeEngine.getInstance().
                              determineRenderRootNode(viewDocument,
                                                      changedElement);
                          if ( dtUpdateRoot != changedElement )
                          {
                            this.renderRootNode = dtUpdateRoot;
                            attributeOwner = changedElement;
                          }
                          return true;
                        }
                        finally
                        {
                          viewDocument.endEdit();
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
    }
    return false;
  }
  
  /**
   * Forgets the pending render root and its owner element; called whenever the pending inline edit
   * ends or a new change is examined.
   */
  private void clearState()
  {
    renderRootNode = null;
    attributeOwner = null;
  }
  
  /**
   * Render root chosen by the design-time engine after an in-place inline text update, or null
   * when nothing is pending.
   */
  private Node   renderRootNode; 
  /**
   * Element whose attribute was edited inline; set together with renderRootNode and compared with
   * the cursor's target node to tell whether editing is still in that attribute.
   */
  private Node attributeOwner;
}
