/*
 * Base for style toolbar providers that turn a toolbar or menu action into one undoable edit of
 * the XML view and keep the action's enabled and checked state current. handleAction opens a
 * transaction named after the local action. It sends a single caret to handleNoSelection when the
 * subclass allows it, and every other case to handleSelection. It then commits, and rolls back if
 * the commit was not reached. updateAction disables the action for missing, read-only or inactive
 * selections, and otherwise runs the preUpdate, processUpdate, handleUpdate and postUpdate hooks
 * in that order. Subclasses fill in these hooks and use the transformation getters plus
 * handleTransformation to edit the ranges.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controller.IdeAction;
import oracle.ide.controller.MenuManager;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.editor.DesignMenuProvider;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorContext;
import oracle.jdevimpl.webapp.editor.ToolbarItemProvider;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class BaseStyleToolbarItemProvider extends ToolbarItemProvider implements DesignMenuProvider 
{   
    public BaseStyleToolbarItemProvider()
    {
        super();
    }

    //******************************** START of ToolbarItemProvider implementation *****************************   
    public void handleAction(final Context context, final Editor editor,
                             final Document doc, final IdeAction ideAction,
                             final IdeAction localAction, final DomRange[] ranges)
    {
        // The view supplies the transaction calls; the editor context is passed only to the
        // no-selection path, which may record state there instead of editing the document.
        final XmlView xmlView = editor.getXmlViewContext().getXmlView();
        final EditorContext editorContext = editor.getEditorContext();
        
        // Set only after the commit returns; the finally block reads it, so any exception,
        // including a failed commit, leaves it false and triggers the rollback.
        boolean endEdit = false;
        
        //the whole edit runs in one transaction named after the action; it is rolled back on failure
        xmlView.startTransaction((String)localAction.getValue(Action.NAME));

        try
        {
            // The caret path needs all of these: exactly one range, a collapsed one, a subclass
            // that opts in, and a start that is not on an attribute. For example, two ranges, or
            // one caret inside an attribute, go to handleSelection instead.
            if(ranges.length == 1 && TransformationUtil.isCollapsed(ranges[0]) && canHandleNoSelection() && !ranges[0].getStart().hasAttributeQName())
                //if there is no selection and we can handle it
                handleNoSelection(context, xmlView, editorContext, doc, ideAction, localAction, ranges);
            else
                handleSelection(context, xmlView, doc, ideAction, localAction, ranges);
                
            xmlView.commitTransaction();
            endEdit = true;
        }
        catch(XmlCommitException commitExc)
        {
            // Errors are printed, not rethrown; the caller sees no exception, only the rolled back
            // transaction.
            commitExc.printStackTrace();
            endEdit = false;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            endEdit = false;
        }
        finally
        {
            if(!endEdit)
                xmlView.rollbackTransaction();
        }
    }
    
    /**
     * Called to refresh one action against the current selection; readOnlySelection and an editor
     * that is not editable or not active both disable it.
     */
    public void updateAction(final Editor editor, final XmlView xmlView, final IdeAction ideAction, final DomRange[] ranges, final boolean readOnlySelection)
    {
        // check for no selection
        if(      ranges == null 
            || ranges.length == 0 
            || readOnlySelection
            || !editor.isEditable()
            || !editor.isViewModelActive()
          )
        {                            
            // updateToDefault runs first so subclasses can reset their own state;
            // setEnabled(false) runs afterwards, so any enabling done in updateToDefault does not
            // survive this path.
            updateToDefault(ideAction);
            ideAction.setEnabled(false);
            return;
        }  

        ideAction.setEnabled(true);
      
        // Order matters: preUpdate seeds state, processUpdate derives it from the ranges,
        // handleUpdate pushes it to the action and editor context, and postUpdate comes last.
        preUpdate(ideAction);
        processUpdate(editor, xmlView, ideAction, ranges);
        handleUpdate(ideAction, editor.getEditorContext());
        postUpdate(ideAction);
    }

    /**
     * Called only on the disabled path of updateAction; by default it does nothing.
     */
    protected void updateToDefault(IdeAction ideAction) {}
    //******************************** END of ToolbarItemProvider implementation *******************************   
    
    protected boolean canHandleNoSelection() {return false;}
    /**
     * Reached only when canHandleNoSelection returns true and the range is a caret; the default
     * changes nothing, so the transaction commits with no edits.
     */
    protected void handleNoSelection(final Context context, final XmlView xmlView, 
                                     final EditorContext editorContext,
                                     final Document doc, final IdeAction ideAction,
                                     final IdeAction localAction, final DomRange[] ranges)
        throws XmlCommitException {}
        
    //******************************** START of DesignMenuProvider implementation ******************************
    /**
     * return the DesignMenuProvider, which is this
     * @return the DesignMenuProvider
     */
    public DesignMenuProvider getDesignMenuProvider() {return this;}
  
    /**
     * build the Design Menus used by the Provider
     * 
     * @param mgr the MenuManager
     * @param editor the WebAppEditor 
     * @param context the Context
     * 
     * @return an array of the Design Menu Components
     */
    public JComponent[] buildMenu(final MenuManager mgr, final WebAppEditor editor, final Context context)
    { 
        // Contributes no design menu by default; subclasses override it to add their own.
        return new JComponent[0];
    } 
   
    /**
     * dispose the Design Menu Objects 
     */
    public void disposeDesignMenu() {}
    //******************************** END of DesignMenuProvider implementation ********************************

    protected boolean canHandleSelection() {return false;}
    /**
     * handleAction calls this for every case that is not taken by the caret path, without
     * consulting canHandleSelection; the default makes no edit.
     */
    protected void handleSelection(final Context context, final XmlView xmlView,
                                   final Document doc, final IdeAction ideAction,
                                   final IdeAction localAction, final DomRange[] ranges)
        throws XmlCommitException {} 
    
    protected void preUpdate(IdeAction ideAction) {}

    protected void processUpdate(Editor editor, XmlView xmlView, IdeAction ideAction, DomRange[] ranges) {}

    protected void handleUpdate(IdeAction ideAction, EditorContext context) 
    {       
    }		

    protected void postUpdate(IdeAction ideAction) {}

  /**
   * Keeps the component under the "UserData" key of the local action, where later cleanup can read
   * it back and detach the action from it.
   */
  protected void setup(final IdeAction lAction, final JComponent comp)
  {
      //store the comp so its action can be cleared when we are disposed
      lAction.putValueDirectly ("UserData", comp);
  }
  
  /**
   * Returns the inline styling transformation when style is true and the unstyling one when false,
   * with helper attached to it before it is returned.
   */
  protected Transformation getInlineTransformation(final StyleTransformationHelper helper, final boolean style)
  {
      final TransformationManager txmManager = TransformationManager.getTransformationManager();

      Transformation trans = null;
      if(style)
      {
          final InlineStyleTransformation iTrans = txmManager.getInlineStyleTransformation();
          iTrans.setStyleTransformationHelper(helper);
          trans = iTrans;
      }
      else
      {
          final InlineUnStyleTransformation iTrans = txmManager.getInlineUnStyleTransformation();
          iTrans.setStyleTransformationHelper(helper);
          trans = iTrans;
      }

      return trans;
  }

  /**
   * Block-level counterpart of getInlineTransformation, with the same true/false choice between
   * styling and unstyling.
   */
  protected Transformation getBlockTransformation(final StyleTransformationHelper helper, final boolean style)
  {
      final TransformationManager txmManager = TransformationManager.getTransformationManager();

      Transformation trans = null;
      if(style)
      {
          final BlockStyleTransformation iTrans = txmManager.getBlockStyleTransformation();
          iTrans.setStyleTransformationHelper(helper);
          trans = iTrans;
      }
      else
      {
          final BlockUnStyleTransformation iTrans = txmManager.getBlockUnStyleTransformation();
          iTrans.setStyleTransformationHelper(helper);
          trans = iTrans;
      }

      return trans;
  }

  /**
   * Applies txm to each range in turn, inside the caller's transaction. A transformed range
   * selects the range that doTransform returns, if that range is not null. A range that cannot be
   * transformed is selected unchanged. XmlCommitException propagates to handleAction, which rolls
   * back.
   */
  protected void handleTransformation(final Transformation txm,
                                      final XmlView xmlView, final Document doc, 
                                      final DomRange[] ranges)
                                      
    throws XmlCommitException
  {
      DomRange rtnRange = null;
      for(int i = 0; i < ranges.length; i++)
      {
          boolean doTxm = true;

          if(doTxm)
              doTxm = txm.canTransform(xmlView, ranges[i]);

          if(doTxm)
          {
              rtnRange = txm.doTransform(xmlView, doc, ranges[i]);

              if(rtnRange != null)
              {
                  XmlDomUtils.setSelection(xmlView, rtnRange);
              }
          }
          else
              XmlDomUtils.setSelection(xmlView, ranges[i]);
      }
  }	
 
  /**
   * Decides whether the range's content is displayed by the editor's view. A range inside one node
   * checks that node; a range spanning nodes checks their lowest common ancestor. A document node
   * counts as visible only when the shown content's source node belongs to that document.
   * Otherwise the view manager is asked, with the start node as a fallback. A null ancestor gives
   * false.
   */
  public static boolean isVisible(final Editor editor, final XmlView xmlView, final DomRange range)
  {
      final Node startNode = range.getStart().getTargetNode();
      final Node endNode = range.getEnd().getTargetNode();
      
      /* get the node to check */
      Node nodeToCheck = null;
      if(startNode == endNode)
          nodeToCheck = startNode;
      else
          nodeToCheck = DomUtils.lowestCommonAncestor(startNode, endNode);
      
      //if the nodeToCheck is part of the document node - special case
      if(XmlDomUtils.isDocumentNode(nodeToCheck))
      {
          final ONode shownContent = editor.getViewManager().getShownContent();
          if(shownContent != null)
          {
              final Node sourceShown = shownContent.getSourceNode();
              // For a document node, the node itself is the document, so it is compared with the
              // owner document of the shown source.
              if(sourceShown.getOwnerDocument() == nodeToCheck)
                  return true;
          }
          return false;
      }
          
      boolean visible = false;
      
      if(nodeToCheck != null)
      {
      
          //ask the view manager         
          visible = editor.getViewManager().isSourceNodeDisplayed(nodeToCheck);
          
          if(!visible)
          {
              //fall back to the start node
              final XmlMetadataResolver resolver = xmlView.getXmlMetadataResolver();
              if(resolver.allowsChildren(startNode) && startNode.getFirstChild() != null)
                  nodeToCheck = startNode;
              else
                  nodeToCheck = startNode;
              
              //ask the view manager to see if it is displayed
              visible = editor.getViewManager().isSourceNodeDisplayed(nodeToCheck);
          }
      }

      return visible;
  }
  
  /**
   * Method to ensure the Action listener gets removed from anything using it 
   * @param menu
   */
  protected void removeAction(final JMenu menu)
  {
      if(menu == null)
        return;
      
      final JPopupMenu pmenu = menu.getPopupMenu();
      if(pmenu != null)
      {
          final int count = pmenu.getComponentCount();
          for(int i = 0; i < count; i++)
          {
              final Component c = pmenu.getComponent(i);
              if(c instanceof JMenuItem)
                ((JMenuItem)c).setAction(null);
          }
          pmenu.removeAll();
          menu.setAction(null);
      }
      menu.removeAll();
  }
}
