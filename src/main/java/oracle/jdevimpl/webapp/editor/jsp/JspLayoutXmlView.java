/*
 * Extends the HTML layout view for JSP pages, adding inline-editing and web-app-restart actions
 * and keeping a design-time attribute cache in step with DOM edits. The actions are created and
 * bound to this view after attachment, and their model listeners are added after creation. They
 * are rebound to the view when an editor opens and unbound when it closes. The layout document is
 * a fixed design-time view document with four sync tasks registered. Each model event either
 * rebuilds the whole cache or updates only the nodes and attributes that the event reports.
 */
package oracle.jdevimpl.webapp.editor.jsp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Action;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.jdevimpl.webapp.common.SelectStateContextualActionProvider;
import oracle.jdevimpl.webapp.design.view.DomDesignTimeFixedViewDocument;
import oracle.jdevimpl.webapp.design.view.PartialUpdateSyncTask;
import oracle.jdevimpl.webapp.editor.html.HtmlLayoutXmlView;
import oracle.jdevimpl.webapp.editor.jsp.action.BeginInlineEditingAction;
import oracle.jdevimpl.webapp.editor.jsp.action.BeginInlineEditingViewAction;
import oracle.jdevimpl.webapp.editor.jsp.action.BounceWebAppAction;
import oracle.jdevimpl.webapp.editor.jsp.action.EndInlineEditingAction;
import oracle.jdevimpl.webapp.editor.subnodes.ContainerEditingContextualActionProvider;
import oracle.jdevimpl.webapp.jsp.JspArb;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.util.NodeCacheInfo;

import org.w3c.dom.Node;

public class JspLayoutXmlView extends HtmlLayoutXmlView{
  public JspLayoutXmlView()
  {
    super();
  }
  /**
   * Maps the three JSP-specific command strings to the actions created in postAttachmentHook. Any
   * other string goes to the superclass. Before attachment these fields are null, so a null is
   * returned for those three strings.
   */
  @Override
  public Action getAction(String actionString) 
  {
    if ("begin_inline_editing".equals(actionString))
    { 
      return _beginInlineEditingAction;
    }
    if ("end_inline_editing".equals(actionString))
    { 
      return _endInlineEditingAction;
    }
    if ("bounceWebApp".equals(actionString))
    { 
      return _bounceWebAppAction;
    }
    return super.getAction(actionString);
  }
  
  /**
   * Create current JSP document view of the document shown in layout xml view.
   */
  @Override
  public OViewDocument createLayoutDocument(XmlGui editorGui)
  {
    DomDesignTimeFixedViewDocument viewDoc = new DomDesignTimeFixedViewDocument(getViewContext(), editorGui);
    // The sync tasks are registered in this order on the view document's sync task manager.
    // Partial-update handling comes last.
    viewDoc.getSyncTasksManager().registerViewDocumentSyncTask(new IgnorableNodesSyncTask());
    viewDoc.getSyncTasksManager().registerViewDocumentSyncTask(new IgnorableAttributesSyncTask());
    viewDoc.getSyncTasksManager().registerViewDocumentSyncTask(new InlineAttributeSyncTask());
    viewDoc.getSyncTasksManager().registerViewDocumentSyncTask(new PartialUpdateSyncTask());
    return viewDoc;
  }
  
  /**
   * Builds and binds the actions and registers the contextual action providers. The action labels
   * are fixed strings here, while the restart action takes its label from the JSP resource bundle.
   */
  @Override
  protected void postAttachmentHook()
  {
    super.postAttachmentHook();
    _beginInlineEditingAction = new BeginInlineEditingViewAction("Start Editing Component");  //NO18N
    _beginInlineEditingAction.setModel(this);    
    _endInlineEditingAction = new EndInlineEditingAction("Finish Editing Component");  //NO18N
    _endInlineEditingAction.setModel(this);    
    registerContextualActionProvider(new SelectStateContextualActionProvider());
    registerContextualActionProvider(new ContainerEditingContextualActionProvider());
    _bounceWebAppAction = new BounceWebAppAction(JspArb.getString(18));
    _bounceWebAppAction.setModel(this);
  }
  
  /**
   * Hooks the inline-editing actions into model events. This reads the action fields without null
   * checks, so it needs postAttachmentHook to have created them first, or it throws a
   * NullPointerException.
   */
  @Override
  protected void postCreationHook()
  {
    super.postCreationHook();
    addModelListener(_beginInlineEditingAction.getModelListener());
    addModelListener(_endInlineEditingAction.getModelListener());
  }  

  @Override
  public void editorOpeningHook()
  {
    super.editorOpeningHook();
    // rebind models
    if (this._beginInlineEditingAction != null)
    {
      this._beginInlineEditingAction.setModel(this);
    }
    if (this._endInlineEditingAction != null)
    {
      this._endInlineEditingAction.setModel(this);
    }
    if (this._bounceWebAppAction != null)
    {
      this._bounceWebAppAction.setModel(this);
    }  
  }

  @Override
  public void editorClosingHook()
  {
    super.editorClosingHook();
      // unbind model
    if (this._beginInlineEditingAction != null)
    {
      this._beginInlineEditingAction.setModel(null);
    }
    if (this._endInlineEditingAction != null)
    {
      this._endInlineEditingAction.setModel(null);
    }
    if (this._bounceWebAppAction != null)
    {
      this._bounceWebAppAction.setModel(null);
    }
  }

  /**
   * Passes each node in turn to the inherited per-node cache update.
   */
  private void _processModelMoveOrAdd(List<Node> moveOrIns)
  {
    Iterator<Node> iter = moveOrIns.iterator();
    while (iter.hasNext())
    {
      Node nd = iter.next();
      this.updateDesignTimeAttrsCache(nd);
    }
  }
  
  /**
   * A whole-document change rebuilds the cache from its owners. Otherwise the cache is touched
   * only if it has already been set, and only when the event carries real change details. Removals
   * are handled before attribute changes, so an event with both takes the removal path only.
   */
  @Override
  protected void updateDesignTimeAttrsCache(XmlModelEvent event)
  {
    if (event.isDomDocumentChanged())
    {
      this.rebuildDesignTimeAttrsFromOwners();
    }
    else
    if (this.isDesignTimeAttrsSet())
    {
      NodeChangeDetails details = event.getNodeChangeDetails();
      if (details != null && details != NodeChangeDetails.NO_DETAILS_AVAILABLE)
      {
        if ((details.getRemovedNodes() != null) && (details.getRemovedNodes().size() > 0))
        {
          Set moved = details.getMovedNodes();
          Set added = details.getAddedNodes();
          
          LinkedList<Node> removednds = new LinkedList<Node>();
          // Example: if removed = {A, B} and moved = {A}, then A is refreshed through
          // _processModelMoveOrAdd and B goes to removednds.
          if ((moved != null) || (added != null))
          {//got some deltas not just deletes.
            LinkedList<Node> processnds = new LinkedList<Node>();
            Iterator<Node> iter = details.getRemovedNodes().iterator();
            while (iter.hasNext())
            {
              Node nd = iter.next();
              if ((moved != null && moved.contains(nd))
              ||  (added != null && added.contains(nd)))
              {
                processnds.add(nd);
              }
              else
              {
                removednds.add(nd);
              }

            } 
            this._processModelMoveOrAdd(processnds);
          }
          else
          {
            // Reached only when the details report neither moved nor added sets. Each removed node
            // then has its design-time attributes reset with an empty name list.
            Set removed = details.getRemovedNodes();
            if (removed != null)
            {
              Iterator<Node> it = removed.iterator();
              while (it.hasNext())
              {
                Node n = it.next();
                this.resetDesignTimeAttrs(n, Collections.EMPTY_LIST);
              }
            }
          }
        }
        else
        if (event.isDomAttributeChanged())
        {
          Collection<Node> changedNodes = details.getChangedNodes();
          Node changedNode = null;
          if (changedNodes != null && changedNodes.size() > 0)
          {
            // Only the first changed node is examined, and only if it is an element. Example:
            // prior values keyed {id, style} reset the names ["id", "style"] on that node.
            changedNode = changedNodes.iterator().next();
            if (changedNode.getNodeType() == Node.ELEMENT_NODE)
            {
              Map<QualifiedName,String> changedAttrs =
                details.getPriorAttributeValues(changedNode);
              if (changedAttrs != null && !changedAttrs.isEmpty())
              {
                ArrayList<String> attributeNames = 
                  new ArrayList<String>(changedAttrs.size());
                for (QualifiedName qName: changedAttrs.keySet())
                  attributeNames.add(qName.getName());
  
                resetDesignTimeAttrs(changedNode, attributeNames);
              }
            }
          }
        }
      }
    }
  }
  
  @Override  
  protected void initDesignTimeAttrs(List<NodeCacheInfo> dtCache)
  {
    // Delegates to the inherited loader with its boolean flag set to true.
    super.loadDesignTimeAttrs(dtCache, true);
  }
  private BeginInlineEditingAction _beginInlineEditingAction;
  private EndInlineEditingAction _endInlineEditingAction;
  private BounceWebAppAction _bounceWebAppAction;
}
