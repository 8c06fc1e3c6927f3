package oracle.jdevimpl.webapp.editor.table;

import java.util.List;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlCommitException;
import oracle.javatools.util.Pair;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.html.table.ViewTableUtil;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

import org.w3c.dom.Node;

/**
 * Base class used to provide html table node specific information
 * such as:
 * - the view table node generated for a table node
 * - whether row or column resize is supported
 * - the TableView object for an table node (defines bounds for rows (and columns)
 */
public abstract class TableHandler
{

  /**
   * Returns a newly created TableView instance if this handler supports the sourceNode
   * and rendering is valid.
   * If node does not have a view node associated with it, returns null.
   * @param sourceTableNode Node inside the table element to which the TableView is 
   * required.
   * @param editor An editor to get the view node for the sourceTableNode
   * @return The TableView object needed. If there is no possible view node 
   * associated with this sourceTableNode, the node can not be handled or
   * rendering is invalid then null is returned.
   */
  public TableView getTableView(Node sourceTableNode, Editor editor)
  {
    // No table view is built while layout is invalid, since the grid geometry would not be usable.
    if (editor.getViewManager().isLayoutValid() &&
        canHandleTable(sourceTableNode, editor.getXmlViewContext().getXmlView()))
    {
      ONode tableNode = findViewTableNode(sourceTableNode, editor);

      if (tableNode != null)
      {
        return createTableView(tableNode, editor, editor.getXmlViewContext().getXmlView());
      }
    }
    return null;
  }
    
  /**
   * Can parent node ancestor of sourceNode be edited for row resize.
   * @param sourceNode
   * @param model
   * @return
   */
  public boolean isRowResizeSupported(Node sourceNode, AbstractModel model)
  {
    return false;
  }

  /**
   * Can parent node ancestor of sourceNode be edited for column resize.
   * @param sourceNode
   * @param model
   * @return
   */
  public boolean isColumnResizeSupported(Node sourceNode, AbstractModel model)
  {
    return false;
  }
  
  /**
   * Determine if this handler can support the table.
   * @param sourceTableNode
   * @param model
   * @return true if the handler can handle the pass-in table element.
   */
  public abstract boolean canHandleTable(Node sourceTableNode, AbstractModel model);

  /**
   * Get the view table node that corresponds to the source table or cell node.
   * @param sourceNode The source table node. It could be the actual
   * <code>table</code> node or any other node inside the table that
   * is used to work with that table.
   * @param editor An editor.
   * @return Null if no single displayed view table node could be found.
   */
  protected ONode findViewTableNode(Node sourceNode, Editor editor)
  {
    OViewDocument oViewDocument = editor.getViewDocument();
    // The lookup may return a single node or a List of nodes. Each list element is cast to ONode,
    // so any other element type would throw ClassCastException.
    Object microNodes = oViewDocument.getViewNodesFromSourceNode(sourceNode);
  
    ONode tableNode = null;
  
    // A single node counts only if it is currently displayed.
    if (microNodes instanceof ONode)
    {
      if (editor.getViewManager().isDisplayed((ONode)microNodes))
      {
        tableNode = (ONode)microNodes;
      }
    }
    // More than one displayed view node is ambiguous, so none is returned
    else if (microNodes instanceof List)
    {
      List microNodeList = (List)microNodes;
  
      for (Object microNode : microNodeList)
      {
        if (editor.getViewManager().isDisplayed((ONode)microNode))
        {
          if (tableNode == null)
          {
            tableNode = (ONode)microNode;
          }
          else
          {
            // A second displayed node makes the match ambiguous, so the result is reset to null
            // and the search stops.
            tableNode = null;
            break;
          }
        }
      }
    }
    
    return tableNode;
  }
  
  /**
   * Create and return the actual TableView requested.
   * @param tableNode The node from which the TableView objects are created.
   * @param editor The editor (so that we can get some extra information).
   * @param model The xml model (so that we can get some extra information).
   * @return A TableView, or null if none could be created.
   */
  protected TableView createTableView (
    ONode          tableNode,
    Editor         editor,
    AbstractModel model)
  {
    // Only a table view node gets a table view
    if (MetadataUtils.getContentId(tableNode).equals(HtmlMetadataKeys.TABLE_EL))
    {
      try
      {
        // A null grid means no geometry is available, so no view is made.
        TableViewGrid sourceTableElementSize = editor.getViewManager().getTableViewGrid(tableNode);
  
        if (sourceTableElementSize == null)
        {
          return null;
        }
  
        return new DefaultTableView(sourceTableElementSize,
                                    ViewTableUtil.getTableCellsInfo(tableNode));
      }
      catch (IllegalStateException ise)
      {
        // The grid is not available in the current state
        return null;
      }
    }
    return null;
  }

  /**
   * Method to resize the row to newHeight pixels.
   * @param sourceTableElement
   * @param row  the row number which should be resized.
   * @param view TableView object.
   * @param newHeight  The new height for the row number, in pixels.
   * @param genericModel The generic xml model.
   * @return true if the row could be resized and no error occurred during
   * the resize operation.
   */
  public final boolean resizeRowHeight(
    TableCellsInfo<Node>        sourceTableElement,
    int                         row,
    TableView                   view,
    int                         newHeight,
    AbstractModel               genericModel)
  {
    boolean success = false;
    // Everything done by resizeRowHeightImpl runs inside one transaction so it can be undone as a
    // whole.
    genericModel.startTransaction(HtmlArb.getString(174));
    try
    {
      // The transaction is committed only when the implementation reports success.
      if (resizeRowHeightImpl(sourceTableElement, row, view, newHeight, genericModel))
      {
        genericModel.commitTransaction();
        success = true;
      }
    }
    catch (XmlCommitException e)
    {
      success = false;
    }
    finally
    {
      // The rollback runs when the implementation returns false, when the commit throws
      // XmlCommitException, and also when any unchecked exception escapes. In that last case the
      // exception still propagates after the rollback.
      if (!success)
      {
        genericModel.rollbackTransaction();
      }
    }
    
    return success;
  }

  /**
   * Get the available height range for the pass-in row.
   * @param table
   * @param row
   * @param view
   * @param genericModel
   * @return Return a Pair that contains the min and max specification of pixel
   * heights that the pass-in row can support. The default implementation
   * returns a Pair containing 0 and Integer.MAX_VALUE.
   */
  public Pair<Integer, Integer> getRowHeightRange(TableCellsInfo<Node> table, int       row,
                                                  TableView                   view,
                                                  AbstractModel               genericModel)
  {
    // The default range puts no limit on the height: 0 up to Integer.MAX_VALUE.
    return new Pair<Integer, Integer> (0, Integer.MAX_VALUE);
  }
  
  /**
   * Method to resize the column to newWidth pixels.
   * @param sourceTableElement
   * @param column  the column number which should be resized.
   * @param view TableView object.
   * @param newWidth  The new width for the column, in pixels.
   * @param genericModel The generic xml model.
   * @return true if the column could be resized and no error occurred during the
   * resize operation.
   */
  public final boolean resizeColumnWidth(
    TableCellsInfo<Node>        sourceTableElement,
    int                         column,
    TableView                   view,
    int                         newWidth,
    AbstractModel               genericModel)
  {
    boolean success = false;
    // Same transaction pattern as resizeRowHeight: commit only on reported success, roll back
    // otherwise.
    genericModel.startTransaction(HtmlArb.getString(173));
    try
    {
      if (resizeColumnWidthImpl(sourceTableElement, column, view,
                                newWidth, genericModel))
      {
        genericModel.commitTransaction();
        success = true;
      }
    }
    catch (XmlCommitException e)
    {
      success = false;
    }
    finally
    {
      if (!success)
      {
        genericModel.rollbackTransaction();
      }
    }
    
    return success;
  }
  
  /**
   * Get the available width range for the pass-in column.
   * @param sourceTableElement
   * @param column
   * @param view
   * @param genericModel
   * @return Return a Pair that contains the min and max specification of pixel
   * widths that the pass-in column can support. The default implementation
   * returns a Pair containing 0 and Integer.MAX_VALUE.
   */
  public Pair<Integer, Integer> getColumnWidthRange(TableCellsInfo<Node>  sourceTableElement,
                                                    int                   column,
                                                    TableView             view,
                                                    AbstractModel         genericModel)
  {
    // The default range puts no limit on the width: 0 up to Integer.MAX_VALUE.
    return new Pair<Integer, Integer> (0, Integer.MAX_VALUE);
  }

  /**
   * Resize the pass-in column to contain newWidth. This method is overriden by
   * subclasses, and does the actual work.
   * @param sourceTableElement
   * @param column
   * @param view
   * @param newWidth
   * @param genericModel
   * @return true if the column was resized. By default it returns false.
   */
  protected boolean resizeColumnWidthImpl(
    TableCellsInfo<Node>        sourceTableElement,
    int                         column,
    TableView                   view,
    int                         newWidth,
    AbstractModel               genericModel)
  {
    // By default a column resize reports failure, so resizeColumnWidth rolls its transaction back.
    return false;
  }

  /**
   * Resize the pass-in row to contain newHeight. This method is overriden by
   * subclasses, and does the actual work.
   * @param sourceTableElement
   * @param row
   * @param view
   * @param newHeight
   * @param genericModel
   * @return true if the row was resized. By default it returns false.
   */
  protected boolean resizeRowHeightImpl(
    TableCellsInfo<Node>        sourceTableElement,
    int                         row,
    TableView                   view,
    int                         newHeight,
    AbstractModel               genericModel)
  {
    // By default a row resize reports failure, so resizeRowHeight rolls its transaction back.
    return false;
  }

  /**
   * Translate the viewColumnIndex. The default returns the index unchanged.
   * @param viewColumnIndex the view column that is used to get the element for
   * this view column.
   * @param view The TableView object associated with the table that the element
   * will be modified.
   * @return The translated column.
   */
  public int translateViewColumnIndex(int viewColumnIndex, TableView view)
  {
    return viewColumnIndex;
  }

  /**
   * Translate the viewRowIndex. The default returns the index unchanged.
   * @param viewRowIndex the view row that is used to get the element for
   * this view row.
   * @param view The TableView object associated with the table that the element
   * will be modified.
   * @return The translated row.
   */
  public int translateViewRowIndex(int viewRowIndex, TableView view)
  {
    return viewRowIndex;
  }
  
}
