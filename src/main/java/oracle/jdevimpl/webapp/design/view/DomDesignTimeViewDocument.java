package oracle.jdevimpl.webapp.design.view;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.ide.model.Project;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeDocumentContext;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeRenderer;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.renderer.DesignTimeTagRenderer;
import oracle.jdevimpl.webapp.design.renderer.utils.RenderUtils;
import oracle.jdevimpl.webapp.design.support.CreateViewSupport;
import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.ProxyViewDocumentUtils;
import oracle.jdevimpl.webapp.model.events.NodeEvent;
import oracle.jdevimpl.webapp.model.events.OAttributeEvent;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.ObjectArray;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class DomDesignTimeViewDocument extends DomProxyViewDocument {
  // view model notification/update mechanism
  protected ObjectArray viewModelMutationEvents = null;
  protected LinkedList<ViewModelMutation> viewModelMutationList =
    new LinkedList<ViewModelMutation>();
  protected Node ancestorNodeReplaced = null;

  //
  // ctor
  //
  public DomDesignTimeViewDocument(LayoutXmlViewContext viewContext,
                                   XmlGui editorGui) {
    super(viewContext, editorGui);
  }

  @Override
  public void dispose() {
    _dte.cancelRenderViewDocument(this);
  }

  @Override
  protected void handleActivated(boolean rebuildOnActivation) {
    // if we're already in the middle of a rebuild cycle then we don't need to
    // schedule another one. Otherwise we do.
    if (!isRebuilding()) {
      if (viewChangedWhileInactive() || rebuildOnActivation) {
        // a rebuild may be requested even if the view has *not* changed
        _dte.buildRenderModel(this);
      }
    }
    else {
      // in middle of rebuild: an explicit reactivation is only expected
      // once the running render has been cancelled
      assert !(rebuildOnActivation) ||
             DesignTimeEngine._mINSTANCE.isRenderViewDocumentCancelled(this);
    }

    super.handleActivated(rebuildOnActivation);
  }

  @Override
  public boolean isUpToDate() {
    if (isActive()) {
      // check for pending rebuild in incremental mode
      return !rebuildTreePending;
    }
    else {
      return super.isUpToDate();
    }
  }

  protected void rebuildImpl(boolean rebuildContext) {
    // The render is handled asynchronously, so this model is NOT rebuilt
    // until we get the doneRender callback on the ViewRenderer interface.
    // Depending on rebuildContext, the render model is either fully rebuilt
    // or just updated.

    // kick off the model parse and build...
    if (rebuildContext)
      _dte.buildRenderModel(this);
    else
      _dte.updateRenderModel(this, null);

    // check for refresh
    if (disableIfNeeded())
      return;

    // The pending flag is true only when the render runs in the background; a foreground render
    // clears it in doneRender before this method returns.
    rebuildTreePending = Debug.DTE_BACKGROUND_EXECUTION;
    firePropertyChange("upToDate", isUpToDate());

    setRebuilding(true);

    // kick off the render...
    _dte.renderViewDocument(this, rebuildTree);
  }

  protected final void rebuildTree()
  {
    rebuildImpl(true); // rebuild context = true
  }

  private DesignTimeEngine.ViewRenderer updateTree =
    new DesignTimeEngine.ViewRenderer() {
      public void doneRequest(final HttpServletRequest servletRequest,
                              final HttpServletResponse servletResponse) {
        // first run our customization
        CreateViewSupport.prepareView(getDocumentContext(),
                                      servletRequest,
                                      servletResponse);
      }

      public void doneRender(final DesignTimeEngine.ViewRenderer.Status completionStatus) {
        // Any status other than RENDERED leaves the tree and rebuildTreePending untouched.
        if (completionStatus != DesignTimeEngine.ViewRenderer.Status.RENDERED)
          return;

        // check for queue cancellation e.g. due to document close or navigation
        if (DesignTimeEngine._mINSTANCE.isRenderViewDocumentCancelled(DomDesignTimeViewDocument.this)) {
          return;
        }

        // make sure we're on the swing thread
        // Note - skip check in headless env for testing
        if (!EventQueue.isDispatchThread() && !GraphicsEnvironment.isHeadless())
        {
          // re-run on the event thread and wait until done
          try
          {
            // invokeAndWait runs doneRender again on the event thread and blocks the render thread
            // until it returns; the nested call finds itself on the dispatch thread and does the
            // work.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                  doneRender(completionStatus);
                }
              });
          }
          catch (Exception e)
          {
            // An interrupted or failing hand-off is only logged; the tree is then not rebuilt and
            // rebuildTreePending stays as it was.
            DesignTimeUtil.logMessage(DesignTimeMessagesArb.getString(4),
                                      getDesignTimeWebApp(),
                                      e);
          }
          return;
        }

        // flag that rebuild is complete.
        rebuildTreePending = false;

        // Rebuilding the view tree is grouped into one edit, and endEdit runs even if createView
        // or postRebuildTree throws.
        DomDesignTimeViewDocument.this.beginEdit("Update Tree");
        try
        {
          DomDesignTimeViewDocument.this.rebuildTreeImpl();
          postRebuildTree();
        }
        finally
        {
          DomDesignTimeViewDocument.this.endEdit();
        }

        firePropertyChange("upToDate", isUpToDate());
      }
    };

  /**
   * Goes through the complete rebuild cycle again; if the view document
   * ends up empty while the source is not, the web app is reset and the
   * document is rendered again.
   */
  private DesignTimeEngine.ViewRenderer rebuildTree =
    new DesignTimeEngine.ViewRenderer() {
      private boolean _retried;

      public void doneRequest(HttpServletRequest servletRequest,
                              HttpServletResponse servletResponse) {
        // first run our customization
        CreateViewSupport.prepareView(getDocumentContext(),
                                      servletRequest,
                                      servletResponse);
      }

      public void doneRender(final DesignTimeEngine.ViewRenderer.Status completionStatus) {
        if (completionStatus != DesignTimeEngine.ViewRenderer.Status.RENDERED)
          return;

        // check for queue cancellation e.g. due to document close or navigation
        if (DesignTimeEngine._mINSTANCE.isRenderViewDocumentCancelled(DomDesignTimeViewDocument.this)) {
          return;
        }

        // make sure we're on the swing thread
        // Note - skip check in headless env for testing
        if (!EventQueue.isDispatchThread() && !GraphicsEnvironment.isHeadless()) {
          // re-run on the event thread and wait until done
          try {
            // Same thread hand-off as in updateTree: the work must run on the event thread except
            // in a headless environment.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                  doneRender(completionStatus);
                }
              });
          }
          catch (Exception e) {
            DesignTimeUtil.logMessage(DesignTimeMessagesArb.getString(4),
                                      getDesignTimeWebApp(),
                                      e);
          }
          return;
        }

        // flag that rebuild is complete.
        rebuildTreePending = false;

        // A load transaction is opened only if none is already open, so a nested call never closes
        // a transaction its caller owns.
        boolean alreadyInTxn = isLoading() || isEditOpen();
        if (!alreadyInTxn)
          loadBegin();

        // special flag so rebuildtree ignores flushes
        getProperties().setProperty("refresh-rebuild-load", Boolean.TRUE);
        try  // & the flag
        {
          DomDesignTimeViewDocument.super.rebuildImpl(true); // rebuild content
        }
        finally
        {
          if (!alreadyInTxn)
            loadEnd();
          // unset the flag
          getProperties().setProperty("refresh-rebuild-load", Boolean.FALSE);
        }

        firePropertyChange("upToDate", isUpToDate());

        boolean rebuild = false;
        acquireLock();
        try
        {
          // 0 is no view document children, but
          // > 0 is source Document has one or more children
          // (simple test, really should scan children for nodeType==1)
          rebuild =
              (getChildCount() == 0) &&
              (getContext().getXmlView().getTreeTraversal().getChildCount(getContext().getXmlView().getDocument()) > 0);
        }
        finally
        {
          releaseLock();
        }
        // An empty view over a non-empty source causes a reset of the web app and one more render
        // with this same callback; if the view is still empty after that render, it is not retried.
        if (rebuild && !_retried)
        {
          _retried = true;
          // flush the renderer + render model...
          // if we get here, the ViewDocument is probably incorrect;
          // re-rendering/parsing might reset it, so it is worth trying.
          DesignTimeUtil.logMessage(DesignTimeMessagesArb.getString(6));
          _dte.resetWebApp(getContext().getXmlContext().getProject());
          // update the model...
          _dte.updateRenderModel(DomDesignTimeViewDocument.this, null);
          
          // do re-render
          _dte.renderViewDocument(DomDesignTimeViewDocument.this, this);
        }
        else
          _retried = false;
      }
    };

  private String _encoding;

  //
  // ProxyViewDocument abstract interface (view load/parse/render cycle)
  //

  // this is where real objects are created/parsed...
  protected final void rebuildTreeImpl()
  {
    CreateViewSupport.createView(getDocumentContext());
  }
  
  boolean updateTree(Node changeRoot)
  {
    // NOTE: this is almost a duplicate of rebuildImpl, but we kick off a
    // different, faster, behavior in the DTE.
    if (!isActive())
      return false;
    
    if (disableIfNeeded())
      return true;

    // kick off the model parse and build...
    if (!_dte.updateRenderModel(this, changeRoot))
      return false;
  
    // kick off render to update the layout...
    // optionally run the incremental render in the foreground
    boolean was_DTE_BACKGROUND_EXECUTION = Debug.DTE_BACKGROUND_EXECUTION;
    // Debug.DTE_BACKGROUND_EXECUTION is a shared static switch, and it is changed here only for
    // the length of this one renderViewDocument call.
    if (!Debug.DTE_BACKGROUND_EXECUTION_INCREMENTAL)
      Debug.DTE_BACKGROUND_EXECUTION = false;
    rebuildTreePending = Debug.DTE_BACKGROUND_EXECUTION;
    // Incremental updates run in the foreground unless DTE_BACKGROUND_EXECUTION_INCREMENTAL is
    // set, so the pending flag is false and isUpToDate reports true at once.
    firePropertyChange("upToDate", isUpToDate());
    _dte.renderViewDocument(this, updateTree);
    // The global flag is restored right after the render is queued; if renderViewDocument throws,
    // it stays forced to false for every other document.
    Debug.DTE_BACKGROUND_EXECUTION = was_DTE_BACKGROUND_EXECUTION;
    return true;
  }

  public ResourceProducer getResourceProducer(String resourcePath) {
    DesignTimeWebApp webApp = getDesignTimeWebApp();

    if ( webApp != null )
      return webApp.getResourceProducer(getContext().getBaseURL(), getCharSet(), resourcePath);
    else
      return null;
  }

  protected boolean disableIfNeeded()
  {
    DesignTimeWebApp dtWebApp = getDesignTimeWebApp();

    if (dtWebApp != null)
    {
      if (dtWebApp.isRebuildOnRestart())
      {
        getContext().getGui().invalidateViewDocument();
        if (isActive())
        {
          deactivate();
        }
        return true;
      }
      else return false;
    }
    else return false;
  }

  public void collapse(Node sourceNode) {
    refresh(sourceNode, false);
  }

  public void expand(Node sourceNode) {
    refresh(sourceNode, true);
  }

  public void refresh(Node sourceNode, boolean flag) {
    if (mayHaveDesignTimeRenderer(sourceNode)) {
      if (_rebuildView(sourceNode)) {
        // One rebuild mutation makes viewModelUpdate drop every other queued mutation and update
        // the render model instead.
        viewModelMutationList.add(new ViewModelMutation()); // rebuild
      }
      else {
        Node ancestorToReRender = _getParentToReRender(sourceNode, flag);
        if (_rebuildViewOnAncestor(ancestorToReRender)) {
          viewModelMutationList.add(new ViewModelMutation()); // rebuild
        }
        else {
          // The order matters: the ancestor is first flagged with mutation type 2, then its nodes
          // are removed, inserted again at their own child index, and the collected events are
          // fired, as for an insert or a removal below (the insert itself shows the new nodes).
          viewModelMutationList.add(new ViewModelMutation(ancestorToReRender, (short) 2));
          viewModelMutationList.add(new ViewModelMutation(ancestorToReRender));
          // The child index comes from the tree traversal, so the re-inserted ancestor goes back
          // to the position it had under its parent.
          viewModelMutationList.add(new ViewModelMutation(ancestorToReRender, DomUtils.getChildIndex(getContext().getXmlView().getTreeTraversal(), ancestorToReRender)));
          viewModelMutationList.add(new ViewModelMutation((ObjectArray) null));
        }
      }
    }
    viewModelUpdate();
  }

  private String getCharSet() {
    if ( _encoding == null){
      _encoding = getContext().getXmlContext().getIdeDocument().getSaveEncoding();
    }
    return _encoding;
  }
  
  // **********************************************************************
  //
  // RVD DOM mappings.
  // getViewParent returns the DTE insertion node when it maps to the source
  // parent, otherwise it defers to the superclass.
  // getViewIndex also factors in generated siblings of a generated view parent
  // that share its foreign source node, stopping at an "after continuation"
  // marker.
  //

  protected int getViewIndex(ONode viewParent, int sourceIndex)
  {
    int viewIndex = super.getViewIndex(viewParent, sourceIndex);

    // bail for null case
    if (viewIndex == -1)
      return viewIndex;

    int index = 0;

    // Children of the document itself need no chain adjustment.
    if (viewParent instanceof DomDesignTimeViewDocument)
    {
      return viewIndex;
    }

    Node viewParentForeignSource   = viewParent.getSourceNode();
    if (viewParent.isGeneratedContent())
    {
      // scan the generated children of the same chain and check for separator
      int viewParentChildCount = viewParent.getChildCount();
      // index counts the leading generated children that share the view parent's foreign source
      // node; the scan stops at the first child outside that chain.
      for (; index < viewParentChildCount; index++)
      {
        ONode viewChild = viewParent.getChildAt(index);

        // stop at the first child that is not in a chain from our viewParent
        if (!(viewChild.isGeneratedContent()) ||
            (viewChild.getForeignSourceDomNode() != viewParentForeignSource))
        {
          break;
        }

        // hit separator? return index
        if (viewChild.getFlag((short) 3))
        {
          return index;
        }
        // hit end and NOT found a separator anywhere in the chain
        else if (index + viewIndex == viewParent.getChildCount())
        {
          break;
        }
      }
    }
    // With no separator the chain length is added to the offset from the superclass, e.g.
    // viewIndex 1 after 2 chained children gives 3.
    return viewIndex + index;
  }

  @Override
  protected ONode getViewParent(Object viewParentObject,
                                Node parentSource,
                                int sourceParentIndex) {

    // just find mapped node for this source
    ONode dteInsertionNode = DesignTimeUtil.getDTEInsertion(viewParentObject);
    // The DTE insertion node is used only when it was generated from this very source parent;
    // otherwise the superclass mapping applies.
    if ((dteInsertionNode != null) &&
        (dteInsertionNode.getForeignSourceDomNode() == parentSource))
    {
      return dteInsertionNode;
    }
    return super.getViewParent(viewParentObject, parentSource, sourceParentIndex);
  }

  @Override
  protected void parent(Node sourceNode,
                        Object viewParentObject,
                        Object viewChildObject,
                        int sourceParentIndex) {
    if (mayHaveDesignTimeRenderer(sourceNode)) {
      Node parent =
        getContext().getXmlView().getTreeTraversal().getParentNode(sourceNode);
      // check if the parent is the DTE insertion point
      ONode viewParent = getViewParent(viewParentObject, parent, sourceParentIndex);
      // brute force children insertion under action renderers
      if ((viewParent.getAttribute("dte_insertion") == null) &&
          DesignTimeUtil.isActionRenderer(_dte.findDesignTimeRenderer(this, parent))) {
        if (viewParent.mayHaveChildren()) {
          if (viewChildObject instanceof ONode) {
            ProxyViewDocumentUtils.appendChildTo(getContext().getXmlView().getBaseModel(), viewParent, (ONode) viewChildObject);
          }
          else {
            List viewList = (List) viewChildObject;
            if (!viewList.isEmpty() ) {
              for (int i = 0; i < viewList.size(); i++) {
                ProxyViewDocumentUtils.appendChildTo(getContext().getXmlView().getBaseModel(), viewParent, (ONode) viewList.get(i));
              }
            }
          }
        }
      }
      else {
        int viewIndex = getViewIndex (viewParent, sourceParentIndex);
        // Insertion is skipped if the computed index is past the end of the parent's children, so
        // a bad mapping drops the child instead of failing.
        if ((viewParent!=null)&&(viewParent.mayHaveChildren())&&(viewIndex<=viewParent.getChildCount())){
          if (viewChildObject instanceof ONode) {
            ProxyViewDocumentUtils.insertChildAt(getContext().getXmlView().getBaseModel(), viewParent, (ONode) viewChildObject, viewIndex);
          }
          else {
            List viewList = (List) viewChildObject;
            if (!viewList.isEmpty()) {
              for (int i = 0; i < viewList.size(); i++) {
                // viewIndex grows after each node, so a list of nodes keeps its order in one
                // contiguous run.
                ProxyViewDocumentUtils.insertChildAt(getContext().getXmlView().getBaseModel(), viewParent, (ONode) viewList.get(i), viewIndex++);
              }
            }
          }
        }
      }
    }
    else {
      super.parent(sourceNode, viewParentObject, viewChildObject, sourceParentIndex);
    }
  }

  protected void insertAChildAt(Node sourceNode,
                                int sourceParentIndex) {
    DesignTimeDocumentContext docContext = getDocumentContext();

    // bail if we're here but the underlying node is already in the model
    if (DesignTimeUtil.nodeInViewModel(this, sourceNode)) {
      return;
    }

    // bail if source parent node is invalid
    Node parent = getContext().getXmlView().getTreeTraversal().getParentNode(sourceNode);
    if (!DesignTimeUtil.nodeInViewModel(this, parent)){
      return;
    }

    // if the parent of sourceNode is a known scripting element or include directive, we punt
    String qualifiedName = XmlDomUtils.getQualifiedName(parent);
    // Children of scripting elements and of jsp:include are never rendered one by one; those
    // parents must be handled by a full render.
    if (!DesignTimeUtil.isScriptingElement(qualifiedName) && !qualifiedName.equals("jsp:include")) {

      if (mayHaveDesignTimeRenderer(sourceNode)) {
        // extract view pieces
        DesignTimeRenderer dtr = _dte.getRenderer(docContext, sourceNode);
        String fragment;
        ONode designTimeRenderedPlaceHolder;

        // The fragment is rendered unless the parent really is an action-rendered tag whose
        // renderer refuses a child placeholder for this node.
        if (!DesignTimeUtil.isActionRenderer(dtr) ||
            !DesignTimeUtil.isReallyActionRenderer(this, parent) ||
            !(dtr instanceof DesignTimeTagRenderer) ||
            ((DesignTimeTagRenderer) dtr).canRenderChildPlaceHolder(docContext, parent, sourceNode)) {
          fragment = dtr.getFragment(docContext, sourceNode);
          // Only the first children placeholder marker is removed, so the parsed fragment holds
          // just this node's own output.
          fragment = fragment.replaceFirst(dtr.getChildrenPlaceHolderMarker(), "");
          // The fragment is parsed under a throwaway div, and only the nodes it yields are mapped
          // to the source node and inserted.
          designTimeRenderedPlaceHolder = createNode(DesignTimeUtil.getDefaultHtmlNamespace(docContext), HtmlMetadataKeys.DIV_EL_NAME);
          DesignTimeUtil.parse(docContext.getIdeNodeContext(), this, designTimeRenderedPlaceHolder, fragment);
          List<ONode> viewChildObject = DesignTimeUtil.dtrNodes(designTimeRenderedPlaceHolder);
          // populate node array
          DesignTimeUtil.mapdtrNodes(this, sourceNode, viewChildObject);
          Object viewParentObject = getViewNodesFromSourceNode(parent);
          // call back up passing in sourceParentIndex
          parent(sourceNode, viewParentObject, viewChildObject, sourceParentIndex);
        }
      }
      else
      {
        DesignTimeRenderer parentdtr = _dte.getRenderer(docContext, parent);
        // A child that the parent renderer does not draw still gets the invisible fragment, so the
        // source node keeps a view mapping.
        if (parentdtr.canRenderChild(docContext, parent, sourceNode)) {
          // only do this if parent in model
          if (DesignTimeUtil.nodeInViewModel(this, parent)) {
            // only copy when the parent is the ancestor node for this source child
            // or the parent has no renderer
            Node ancestor = DesignTimeRenderer.INSTANCE.getAncestorNode(docContext, sourceNode);
            // Copying is done only if this parent is the ancestor node for the child, or if the
            // parent has no renderer, so a renderer-owned subtree gets no raw copy.
            if ((ancestor == parent) || !mayHaveDesignTimeRenderer(parent)) {
              super.insertAChildAt(sourceNode, sourceParentIndex);
            }
          }
        }
        else {
          // default invisible fragment
          String fragment = DesignTimeRenderer.INVISIBLE_VIEW_FRAGMENT;
          fragment = fragment.replaceFirst("<!-- oracle.DTE.CHILDREN -->", "");
          ONode designTimeRenderedPlaceHolder = docContext.getViewDocument().createNode(DesignTimeUtil.getDefaultHtmlNamespace(docContext), HtmlMetadataKeys.DIV_EL_NAME);
          DesignTimeUtil.parse(docContext.getIdeNodeContext(), this, designTimeRenderedPlaceHolder, fragment);
          List<ONode> viewChildObject = DesignTimeUtil.dtrNodes(designTimeRenderedPlaceHolder);
          // populate node array
          DesignTimeUtil.mapdtrNodes(this, sourceNode, viewChildObject);
          Object viewParentObject = getViewNodesFromSourceNode(parent);
          // call back up passing in sourceParentIndex
          parent(sourceNode, viewParentObject, viewChildObject, sourceParentIndex);
        }
      }
    }
  }

  protected void handleStartTransaction(String name)
  {
    super.handleStartTransaction(name);
  }


  protected void handleEndTransaction()
  {
    // flush queued view model mutations
    viewModelUpdate();

    super.handleEndTransaction();
  }

  // overridden as the view state should be consistent with the rebuilt model state
  protected void handleDocumentChanged()
  {
    // Same nesting rule as in the rebuild callback: loadBegin and loadEnd are paired only when
    // this method opened the transaction.
    boolean alreadyInTxn = isLoading() || isEditOpen();
    if (!alreadyInTxn)
      loadBegin();

    try
    {
      rebuildTree();
    }
    finally
    {
      if (!alreadyInTxn)
        loadEnd();
    }
  }

  protected void  handleNodeInserted(Node sourceNode,
                                     int sourceIndex)
  {
    // When a rebuild is already queued, further changes are dropped because the rebuild covers
    // them all.
    if (viewModelMutationsRequireRebuild())
      return;

    // ancestorNodeReplaced is reset for each event and set only when an ancestor is queued for
    // replacement.
    ancestorNodeReplaced = null;
    if (mayHaveDesignTimeRenderer(sourceNode)) {
      if (_rebuildView(sourceNode))
      {
        viewModelMutationList.add(new ViewModelMutation()); // rebuild
      }
      else
      {
        Node ancestorToReRender = _getParentToReRender(sourceNode, true);
        // When no ancestor has to be re-rendered, the node itself is inserted.
        if (ancestorToReRender == sourceNode) {
          viewModelMutationList.add(new ViewModelMutation(sourceNode, sourceIndex));
        }
        else {
          if (_rebuildViewOnAncestor(ancestorToReRender)) {
            viewModelMutationList.add(new ViewModelMutation()); // rebuild
          }
          else {
            viewModelMutationList.add(new ViewModelMutation(ancestorToReRender, (short) 2));
            viewModelMutationList.add(new ViewModelMutation(ancestorToReRender));
            viewModelMutationList.add(new ViewModelMutation(ancestorToReRender, DomUtils.getChildIndex(getContext().getXmlView().getTreeTraversal(), ancestorToReRender)));
            viewModelMutationList.add(new ViewModelMutation((ObjectArray) null));
            ancestorNodeReplaced = ancestorToReRender;
          }
        }
      }
    }
    else {
      if (_rebuildView(sourceNode)) {
        viewModelMutationList.add(new ViewModelMutation()); // rebuild
      }
      else {
        // A plain node that holds action-rendered descendants needs a full rebuild, since those
        // descendants cannot be placed one by one.
        if (_hasActionRenderedDescendants(sourceNode))
        {
          viewModelMutationList.add(new ViewModelMutation()); // rebuild
        }

        // this is the normal case for nodes with no renderers
        else
        {
          viewModelMutationList.add(new ViewModelMutation(sourceNode, sourceIndex));
        }
      }
    }
  }

  protected void  handleNodeRemoved(Node sourceNode)
  {
    if (viewModelMutationsRequireRebuild())
      return;

    ancestorNodeReplaced = null;
    if (mayHaveDesignTimeRenderer(sourceNode))
    {
      if (_rebuildView(sourceNode))
      {
        viewModelMutationList.add(new ViewModelMutation()); // rebuild
        return;
      }
      // get the parent to re-render if needed
      Node ancestorToReRender = _getParentToReRender(sourceNode, false);
      if (ancestorToReRender == sourceNode) {
        viewModelMutationList.add(new ViewModelMutation(sourceNode));
      }
      else {
        if (_rebuildViewOnAncestor(ancestorToReRender))
        {
          viewModelMutationList.add(new ViewModelMutation()); // rebuild
        }
        else {
          viewModelMutationList.add(new ViewModelMutation(ancestorToReRender, (short) 2));
          viewModelMutationList.add(new ViewModelMutation(ancestorToReRender));
          viewModelMutationList.add(new ViewModelMutation(ancestorToReRender, DomUtils.getChildIndex(getContext().getXmlView().getTreeTraversal(), ancestorToReRender)));
          viewModelMutationList.add(new ViewModelMutation((ObjectArray) null));
          ancestorNodeReplaced = ancestorToReRender;
        }
      }
    }
    else {
      XmlKey verbatimKey = ImmutableXmlKey.createElementKey("http://java.sun.com/jsf/core", "verbatim");
      XmlKey outputLinkKey = ImmutableXmlKey.createElementKey("http://java.sun.com/jsf/html", "outputLink");
      // rebuild when the removed node lies inside a non-CDATA verbatim or inside an outputLink
      if ((XmlDomUtils.getAncestor(getContext().getXmlView(), sourceNode, verbatimKey) != null) &&
          (!RenderUtils.isCDATAVerbatim(sourceNode)) ||
        (XmlDomUtils.getAncestor(getContext().getXmlView(), sourceNode, outputLinkKey) != null)) {
        viewModelMutationList.add(new ViewModelMutation()); // rebuild
      }
      else {
        viewModelMutationList.add(new ViewModelMutation(sourceNode));
      }

    }
  }

  protected void handleAttributeChanged(Node   sourceOwner,
                                        Attr   sourceAttribute,
                                        String prevValue,
                                        short  changeType)
  {
    if (viewModelMutationsRequireRebuild())
      return;

    OAttributeEvent attributeEvent = getAttrEvent(sourceOwner, sourceAttribute, changeType);
    if (!mayHaveDesignTimeRenderer(sourceOwner)) {
      viewModelMutationList.add(new ViewModelMutation(attributeEvent, sourceOwner));
    }
    else {
      Object viewObject = getViewNodesFromSourceNode(sourceOwner);
      // For rendered owners the attribute event fires at once when the owner maps to a single view
      // node, and may be queued again below.
      if ((viewObject instanceof ONode) && (attributeEvent != null)) {
        fireAttributeEvent(attributeEvent);
      }
      if (DesignTimeUtil.isJspRoot(sourceOwner)) {
        viewModelMutationList.add(new ViewModelMutation(attributeEvent, sourceOwner));
      }
      // any attr change on rendered tag can change render return type
      else if (mayHaveDesignTimeRenderer(sourceOwner)) {
        if (_rebuildView(sourceOwner, sourceAttribute))
        {
          viewModelMutationList.add(new ViewModelMutation()); // rebuild
        }
        else {
          viewModelMutationList.add(new ViewModelMutation(attributeEvent, sourceOwner));
        }
      }
      else {
        viewModelMutationList.add(new ViewModelMutation(attributeEvent, sourceOwner));
      }
    }
  }

  // override to handle insertion points...
  protected void handleTextChanged(Node textNode,
                                   String oldText,
                                   String newText)
  {
    Object viewObject = getViewNodesFromSourceNode(textNode);
    ONode dte_insertion = null;
    if (viewObject != null)
    {
      // A text node mapped to a non-empty list of view nodes came from a renderer, so its text
      // cannot be patched in place.
      if (viewObject instanceof List) {
        List list = (List) viewObject;
        if (!list.isEmpty()) {
          viewModelMutationList.add(new ViewModelMutation()); // rebuild
          return;
        }
      }
      ONode n = DesignTimeUtil.getDTEInsertion(viewObject);
      dte_insertion  = DesignTimeUtil.getDTEInsertion(n);

    }
    else {
      Node se = getContext().getXmlView().getTreeTraversal().getParentNode(textNode);
      if (DesignTimeUtil.isScriptingElement(se)) {
        viewModelMutationList.add(new ViewModelMutation()); // rebuild
        return;
      }
    }
 
    // Text under a DTE insertion point is left to the renderer; only other text is updated by the
    // superclass.
    if (dte_insertion == null)
    {
      super.handleTextChanged(textNode, oldText, newText);
    }
  }

  protected void fireViewModelMutation(ViewModelMutation viewModelMutation) {
    // Type codes: 1 attribute, 3 rebuild, 4 collect events, 5 remove, 6 insert, 7 fire collected
    // events; any other code does nothing here.
    switch (viewModelMutation.type) {
      case 1: // attribute change
        if (viewModelMutation.attributeEvent != null) {
          Object viewObject = getViewNodesFromSourceNode(viewModelMutation.sourceDomNode);
          if (viewObject instanceof ONode) {
            switch (viewModelMutation.attributeEvent.getAttrChangeType()) {
              case 0:
              case 2:
                String attrValue = viewModelMutation.attributeEvent.getAttribute().getValue();
                ((ONode) viewObject).setAttribute(viewModelMutation.attributeEvent.getAttrName(), attrValue);
                break;
              case 1:
                ((ONode) viewObject).removeAttribute(viewModelMutation.attributeEvent.getAttrName());
                break;
              default:
                break;
            }
          }
          fireAttributeEvent(viewModelMutation.attributeEvent);
        }
        break;
      case 3: // rebuild
        rebuildTree();
        break;
      case 4: // collect events
        // Events are collected into one shared field, so each type-4 mutation must be followed by
        // a type-7 mutation before another type-4 mutation replaces them.
        viewModelMutationEvents = ProxyViewDocumentUtils.getEvents(this, viewModelMutation.sourceDomNode, viewModelMutation.nodeEvent);
        break;
      case 5: // remove
        super.handleNodeRemoved(viewModelMutation.sourceDomNode);
        break;
      case 6: // insert
        super.handleNodeInserted(viewModelMutation.sourceDomNode, viewModelMutation.sourceIndex);
        break;
      case 7: // fire collected events
        // A fire mutation with no earlier collect passes null, and fireEvents would fail on it.
        fireEvents(viewModelMutationEvents);
        break;
      default:
        break;
    }
  }

  protected void fireEvents(ObjectArray events) {
    int num_events = events.size();

    for (int i = 0; i < num_events; i++) {
      NodeEvent nodeEvent = (NodeEvent) events.elementAt(i);
      fireNodeEvent(nodeEvent);
    }
  }

  protected final void fireViewModelMutations() {
    try {
      // The finally block empties the queue even on this early return, so a rebuild request found
      // here is dropped and never run.
      if (viewModelMutationsRequireRebuild())
        return;

      for (int i = 0, count = viewModelMutationList.size(); i < count; i++) {
        fireViewModelMutation(viewModelMutationList.get(i));
      }
    }
    finally {
      // The queue is always emptied, even if firing a mutation throws.
      viewModelMutationList.clear();
    }
  }

  protected boolean viewModelMutationsRequireRebuild() {
    for (int i = 0, count = viewModelMutationList.size(); i < count; i++) {
      ViewModelMutation viewModelMutation = viewModelMutationList.get(i);
      if (viewModelMutation.type == 3) // rebuild
        return true;
    }
    return false;
  }

  //
  // view model notification/update mechanism
  //
  protected void viewModelUpdate() {
    // Without a rebuild, the queued mutations are applied in order in one edit; with one, they are
    // all dropped and only the render model is updated, the context is not rebuilt.
    if (!viewModelMutationsRequireRebuild())
    {
      beginEdit("View Model Update");
      try {
        fireViewModelMutations();
      }
      finally
      {
        endEdit();
      }
    }
    else {
      beginEdit("View Model Update");
      try {
        viewModelMutationList.clear();
        rebuildImpl(false); //false = does NOT rebuild context
      }
      finally
      {
        endEdit();
      }
    }
  }
  
  //
  // utility methods
  //
  protected final DesignTimeDocumentContext getDocumentContext()
  {
    return _dte.getDesignTimeDocumentContext(this);
  }

  protected final DesignTimeWebApp getDesignTimeWebApp()
  {
    Project project = getContext().getXmlContext().getProject();
    if (project != null)
    {
      return DesignTimeUtil.getDesignTimeWebApp(project, false);
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns whether the given source node may have a design time renderer.
   */
  protected final boolean mayHaveDesignTimeRenderer(Node sourceNode) {
    return DesignTimeUtil.mayHaveDesignTimeRenderer(sourceNode, getDocumentContext());
  }

  /**
   * Walks up from the source node while the parent's renderer asks to be
   * rendered as an ancestor, and returns the node to re-render.
   */
  private Node _getParentToReRender(Node sourceNode, boolean forInsertion)
  {
    DesignTimeDocumentContext docContext = getDocumentContext();
    Node parent = getContext().getXmlView().getTreeTraversal().getParentNode(sourceNode);
    
    // A parent that is the show-content node maps straight to the view document, so the node
    // itself is re-rendered.
    if (DesignTimeUtil.getShowContent(docContext) == parent)
    {
      // use view-doc node directly.
      return sourceNode;
    }
    
    if (mayHaveDesignTimeRenderer(parent))
    {
      DesignTimeRenderer dtr = _dte.getRenderer(docContext, parent);
      if (dtr.renderAsAncestor(docContext, parent, forInsertion))
      {
        // Recursion climbs the tree while each parent renderer asks to render as an ancestor, and
        // returns the topmost such node.
        return _getParentToReRender(parent, forInsertion);
      }
      else {
        return sourceNode;
        }
    }
    else
    {
      return sourceNode;
    }
  }
  
  
  private boolean _hasActionRenderedDescendants(final Node sourceNode) {
    NodeIterator iter = getContext().createNodeIterator(sourceNode, null);
    Node jspNode = null;
    // search for nodes really rendered by action renderers
    loop: while ((jspNode = iter.nextNode()) != null) {
      if (DesignTimeUtil.isReallyActionRenderer(this, jspNode)) {
        break loop;
      }
    }
    // if actually rendered then rebuild
    if (jspNode != null) {
        iter.detach();
        return true;
      }
    return false;
  }

  private boolean _rebuildViewOnAncestor(final Node ancestorToReRender) {
    if (ancestorToReRender == null)
      return false;
    
    Node parent = getContext().getXmlView().getTreeTraversal().getParentNode(ancestorToReRender);
    if (parent == null)
      return false;

    // check if parent node is body/html or JSP root tag
    String qualifiedName = parent.getNodeName();
    // Replacing a direct child of body, html or the JSP root is treated as needing a full rebuild.
    if (("body".equals(qualifiedName.toLowerCase())) ||
        ("html".equals(qualifiedName.toLowerCase())) ||
        DesignTimeUtil.isJspRoot(parent))
    {
      return true;
    }

    if (DesignTimeUtil.isReallyActionRenderer(this, parent)) {
      return true;
    }

    // otherwise no rebuild.
    return false;
  }
  
  // attributes on the layout refresh ignore list never force a rebuild
  private boolean _rebuildView(Node sourceNode,
                               Attr sourceAttribute) {

    WebAppMetadataResolver resolver =
      DesignTimeUtil.getWebAppMetadataResolver(this);

    if (sourceAttribute != null) {
      // Attributes that the resolver marks to be ignored for layout refresh never cause a rebuild,
      // even on action-rendered tags.
      if (resolver.isLayoutRefreshIgnoreAttribute(sourceNode,
                                                  sourceAttribute.getLocalName())) {
        return false;
      }
    }
    return _rebuildView(sourceNode);
  }
  
  private boolean _rebuildView(Node sourceNode) {
    DesignTimeDocumentContext docContext = getDocumentContext();
    if (mayHaveDesignTimeRenderer(sourceNode))
    {
      DesignTimeRenderer dtr =  _dte.getRenderer(docContext, sourceNode);
      // Output of action renderers cannot be patched in place, so any change to such a node or to
      // its parent forces a full rebuild.
      if (DesignTimeUtil.isActionRenderer(dtr)) {
        return true;
      }
    }

    Node sourceParent =
      getContext().getXmlView().getTreeTraversal().getParentNode(sourceNode);
    // root node check
    if (DesignTimeUtil.isJspRoot(sourceParent)) {
      return true;
    }

    if (DesignTimeUtil.isActionRenderer(_dte.findDesignTimeRenderer(this,
                                                                    sourceParent))) {
      return true;
    }
  return false;
}

  //
  // members
  //
 
  private DesignTimeEngine  _dte = DesignTimeEngine._mINSTANCE;
  /**
   * True while a background render is in flight; isUpToDate reports false on an active document
   * until doneRender clears it.
   */
  private boolean rebuildTreePending;
}
