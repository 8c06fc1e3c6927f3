/*
 * Supports resizing the columns of tables that declare columns but no rows. It decides whether a
 * table qualifies, builds a view that measures each column from the rendered shapes of its column
 * node, and writes new widths back into the column's first resizing attribute. The width-range and
 * index-translation methods read the ColumnBasedTableView that createTableView builds. That view
 * builds its column list on first request, keeps it in source order, and records in each entry its
 * left-to-right rank. Width values are handled as a leading integer plus an optional unit suffix,
 * so a resize keeps the units already in use.
 */
package oracle.jdevimpl.webapp.editor.html.table;

import java.awt.Rectangle;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.javatools.util.Pair;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.table.TableView;
import oracle.jdevimpl.webapp.html.table.TableCellGroupInfo;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.view.GeometryUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** 
 * 
 * Table handler for tables with column information but no rows.
 * 
 * 
 */
public class ColumnBasedTableHandler extends HtmlTableHandler
{
    /**
     * Constant used to indicate that the parse on a value could not be completed
     * successfully.
     * 
     * For ex parseValue ( "foo" )
     * @see #parseValue
     */
    private static final int  UNSPECIFIED_VALUE = -987;
    
    public boolean canHandleTable( Node tableNode, AbstractModel model)
    {
        // A table qualifies only when all three tests pass: the resolver sees it as a table, it
        // has no row names, and it has at least one column name.
        WebAppMetadataResolver resolver = getResolver( model);
        
        //
        //  Though it is unusual I suppose we should be prepared to handle this.
        //  It is possible to have <table><col /></table>
        //  without a x-row. In this case let this table be handled by us.
        //
        if ( resolver.isTable( tableNode) && 
             resolver.getRowNames( tableNode).isEmpty() &&
            !resolver.getColumnNames( tableNode).isEmpty() 
           )
        {
            return true;
        }
        return false;
    }
    
    public boolean isRowResizeSupported(Node tableNode, AbstractModel model)
    {
        //
        //  This is a table handler for tables with no rows ( and maybe columns )
        //  So it should always return false.
        //
        return false;
    }
    
    
    public boolean isColumnResizeSupported(Node tableNode, AbstractModel model)
    {
        //
        //  We give access to table column resizing only if the table has at
        //  least two columns and all the columns
        //   - have a resizing attribute.
        //   - are of the same kind.
        //
        WebAppMetadataResolver resolver = getResolver( model);
        // Column count and column nodes come from the resolver's cell layout of the source table
        // node, indexed in source order.
        TableCellsInfo<Node> table = TableUtil.getTableCellsInfo( resolver, tableNode);
        if (table.getColCount()<2) //template does not define any column or defines only 1 column
            return false;
        // Every column must have a node and a non-null first resizing attribute. The resize
        // methods read that attribute with get(0) and do not check for an empty list, so this loop
        // is what prevents failures there.
        for( int columnIndex = 0; columnIndex < table.getColCount(); columnIndex++)
        {
            Node column = table.getColNodeAt( columnIndex);
            if ( column == null)
            {
                return false;
            }
            List resizeAttributes = resolver.getResizingAttributes( column);
            
            if ( resizeAttributes.isEmpty() || resizeAttributes.get( 0) == null)
            {
                return false;
            }
        }
        // Resizing is supported only if all the columns have the same key
        Node column = table.getColNodeAt(0);
        // Column 0 sets the reference key; one mismatch among the later columns disables resizing
        // for the whole table.
        XmlKey attribute = resolver.getNodeXmlKey(column);
        for( int columnIndex = 1; columnIndex < table.getColCount(); columnIndex++)
        {
            column = table.getColNodeAt( columnIndex);
            XmlKey att = resolver.getNodeXmlKey(column);
            if(!att.equals(attribute))
                return false;
        }
            
        return true;
    }
    
    public Pair<Integer, Integer> getColumnWidthRange( TableCellsInfo<Node> table, 
                                                       int columnIndex, 
                                                       TableView tableView, 
                                                       AbstractModel model)
    {
        // Only views built by this handler carry the extra column data needed here; any other view
        // falls back to the superclass range.
        if ( tableView instanceof ColumnBasedTableView)
        {
            // This call also builds the view's column list if it does not exist yet, so
            // m_ColumnRegions is filled before the loop below reads it directly.
            TxnColumn colBounds = (TxnColumn)tableView.getColumnDetails( columnIndex);
            
            //
            // Now this could be a nested table in which case the column could span multiple
            // columns in the parent. For ex <td><table><td>Fixed</td><td colspan="3">Span</td></table></td>
            // 
            // Here the right of the last column (Fixed) in the table could span more than 1 other column.
            //
            ArrayList<TxnColumn> sortedColumns = new ArrayList<TxnColumn>();
            for( TxnColumn column : ((ColumnBasedTableView)tableView).m_ColumnRegions)
            {
                //
                // Columns without a view are skipped.
                //
                if (column != null)
                {
                    sortedColumns.add(column);
                }
            }
            // Sorting by left edge puts the columns in screen order, so the next entry is the
            // column to the right even when source order differs.
            Collections.sort( sortedColumns, new ColumnComparator());
            // A column with no view is null and is not in the list. indexOf then returns -1, and
            // the superclass range is used instead.
            int viewIndex = sortedColumns.indexOf( colBounds);
            if (viewIndex>=0 && viewIndex < sortedColumns.size()-1)
            {
                TxnColumn nextViewColBounds = (TxnColumn)sortedColumns.get( viewIndex+1);
                // The column may grow up to the right edge of its right-hand neighbour. For
                // example, a column at x=10 with a neighbour at x=60 and width 40 gets 60+40-10 =
                // 90 as its maximum and 2 as its minimum. The rightmost column skips this and uses
                // the superclass range.
                int maxWidth = nextViewColBounds.x + nextViewColBounds.width - colBounds.x; 
                return new Pair(2, maxWidth);
            }
        }
        return super.getColumnWidthRange( table, columnIndex, tableView, model);
    }


    public int translateViewColumnIndex( int viewColumnIndex,
                                         TableView tableView)
    {
        // Maps an on-screen column position back to the column's source index; other views use the
        // same numbering for both.
        if ( tableView instanceof ColumnBasedTableView)
            return ((ColumnBasedTableView)tableView).translateViewColumnIndex( viewColumnIndex);
        return viewColumnIndex;
    }

    protected boolean _resizeColumnWidthImpl(TableCellsInfo<Node> table, int columnIndex, TableView tableView, int suggestedNewWidth, 
                                               AbstractModel model)
    {
        // Resizes one column in the units of its current value. A null column node changes nothing
        // but still reports success.
        Node column = (Node)table.getColNodeAt( columnIndex);
        if(column != null)
        {
            WebAppMetadataResolver resolver = getResolver( model);
            List resizeAttributes = resolver.getResizingAttributes( column);
            String widthAttr = (String)resizeAttributes.get( 0);
            
            String prevWidthValue = getSpecifiedWidth( column, resolver);
            int prevSpecifiedWidth = parseValue( prevWidthValue);
            parseValue( getSpecifiedWidth((Node)table.getTableNode(), resolver));
            float ratio;
            if(prevSpecifiedWidth!=UNSPECIFIED_VALUE)
            {
                // The view width divided by the specified number gives pixels per unit, and the
                // suggested pixel width is divided by that ratio. For example, 200px shown for
                // "50%" gives a ratio of 4, so a suggested 240 becomes 60.
                int previousWidth = tableView.getColumnDetails(columnIndex).width;
                ratio = (float)previousWidth / (float)prevSpecifiedWidth;
                suggestedNewWidth = (int)(suggestedNewWidth/ratio);
            }   
            // A positive result is written. Zero or less removes the attribute, unless the
            // previous value parsed to 0.
            if ( suggestedNewWidth >0)
            {
                String newWidth;
                // With no usable previous number there is no unit to keep, so the plain number is
                // written.
                if (prevSpecifiedWidth == UNSPECIFIED_VALUE)
                {
                    newWidth = Integer.toString( suggestedNewWidth);
                }
                else
                {
                    newWidth = generateValue( prevWidthValue, suggestedNewWidth);
                }
                ((Element)column).setAttributeNS( null, widthAttr, newWidth);
            }
            else
            {
                // remove the attribute only
			    if (prevSpecifiedWidth != 0)
                    ((Element)column).removeAttributeNS( null, widthAttr);
            }
        }
        return true;
    }
    
    
    protected boolean resizeColumnWidthImpl( TableCellsInfo<Node> table, 
                                             int columnIndex, 
                                             TableView tableView, 
                                             int suggestedNewWidth, 
                                             AbstractModel model)
    {
        WebAppMetadataResolver resolver = (WebAppMetadataResolver)model.getXmlMetadataResolver();
        
        // Reads the first resizing attribute of the column at this index and passes the resize to
        // the overload that takes the attribute name. A column node with no resizing attributes
        // would fail at get(0).
        List resizeAttributes = resolver.getResizingAttributes( (Node)table.getColNodeAt( columnIndex ));
        String widthAttr = (String)resizeAttributes.get( 0);
        return resizeColumnWidthImpl(table,
                                     widthAttr,
                                     columnIndex,
                                     tableView,
                                     suggestedNewWidth,
                                     model);
    }

    protected TableView createTableView(ONode tableNode, Editor editor, AbstractModel model)
    {
        // The view is built from the source node behind the editor's node, so column nodes match
        // the resolver's cell layout.
        Node srcTableNode = tableNode.getSourceNode();
        TableCellsInfo<Node> table = TableUtil.getTableCellsInfo( getResolver( model), srcTableNode);
        return new ColumnBasedTableView(table, editor.getViewManager(), model);
    }

    protected boolean isWidthInPixels(Node tableNode, TableView tableView, int totalCols)
    {
        // Always reports pixels, since widths here are measured from rendered column shapes.
        return true;
    }

    /** Sets the width attribute on the column at the given index. If the
     *  source node does not have the attribute one is added.
     */
    protected void setWidthOnColumn(TableCellsInfo<Node> table, String widthAttrName, int columnIndex, String widthValue)
    {
        Node column = table.getColNodeAt( columnIndex);
        // A missing column node is skipped without adding anything.
        if ( column != null)
        {
            ((Element)column).setAttributeNS( null,
                                            widthAttrName,
                                            widthValue);        
        }
        
    }
    
    //
    // utility methods to get the xwidth associated with the node
    //
    private static WebAppMetadataResolver getResolver( AbstractModel model)
    {
        return (WebAppMetadataResolver)model.getXmlMetadataResolver();
    }
    
    
    private static String getSpecifiedWidth( Node node, WebAppMetadataResolver resolver)
    {
        List resizeAttributes = resolver.getResizingAttributes( node);
        if ( !resizeAttributes.isEmpty())
        {
            String widthAttr = (String)resizeAttributes.get( 0);
            if ( widthAttr != null)
            {
                // An empty attribute value is turned into null, so parseValue reports it as
                // unspecified, the same as a missing attribute.
                String widthValue = ((Element)node).getAttributeNS( null, widthAttr);
                if ( widthValue != null && "".equals( widthValue))
                    widthValue = null;
                return widthValue;
            }
        }
        return null;
    }

    /**
     * Utility method that returns the integer component of the value. For
     * atrribute values like 50%, 200px the number 50, 200 will be returned.
     * A value of -987 is returned if no number could be extracted.
     */
    private static int parseValue( String value)
    {
        if ( value == null)
            return UNSPECIFIED_VALUE;

        // Takes the leading signed integer after trimming. "200px" gives 200, "abc" has length 0,
        // and a lone "+" or a number too large for an int makes parseInt throw; the last three all
        // give UNSPECIFIED_VALUE.
        value = value.trim();
        int numLength = findNumberLength( value);
        if ( numLength <= 0)
            return UNSPECIFIED_VALUE;

        try
        {
            return Integer.parseInt( value.substring(0, numLength));
        }
        catch( NumberFormatException formatExc){/*Nothing to do*/}

        return UNSPECIFIED_VALUE;
    }


    private static String generateValue( String prevWidthValue, int suggestedNewWidth)
    {
        // Keeps everything after the leading number as the unit. For example, "8cm" resized to 12
        // becomes "12cm", while "50" becomes "12".
        int numLength = findNumberLength( prevWidthValue);
        if ( numLength < prevWidthValue.length())
        {
            // Useful when previous value is in different units. For ex 8cm, 0.1in
            String suffix = prevWidthValue.substring( numLength);
            return Integer.toString( suggestedNewWidth) + suffix;            
        }
        else
        {
            // plain old number
            return Integer.toString( suggestedNewWidth);
        }
    }
    
    /**
     * Utility function to return the length of the integer at the begining
     * of the string. Note that a leading "-" or "+" is accepted.
     *
     */
    private static int findNumberLength( String value)
    {
        // Only position 0 may hold a sign, so "-12px" gives 3 and "1-2" gives 1; an empty string
        // gives 0.
        for( int i=0; i<value.length(); i++)
        {
            char ch = value.charAt( i);
            if ( !Character.isDigit( ch))
            {
                //
                // well, maybe unless its a - or + sign
                //
                if ( i == 0 && (ch == '-' || ch == '+'))
                {
                    //do nothing
                }
                else
                {
                    return i;
                }
            }
        }
        return value.length();
    }

    /**
     * TableView handler for column only tables.
     */
    private static class ColumnBasedTableView extends TableView
    {
        private final TableCellsInfo<Node> m_Table;
        private final ViewManager m_ViewManager;
        private final AbstractModel m_Model;
        /**
         * The table's rendered bounds are cached; the flag stops a repeat lookup when no shape was
         * found and the bounds stay null.
         */
        private Rectangle m_Bounds;
        private boolean m_BoundsCalculated;
        /**
         * Indexed by source column position; an entry is null when that column has no node, no
         * shape, or the table has no bounds.
         */
        private ArrayList<TxnColumn> m_ColumnRegions;
        
        ColumnBasedTableView( TableCellsInfo<Node> table,
                              ViewManager viewManager,
                              AbstractModel model)
        {
            m_Table = table;
            m_ViewManager = viewManager;
            m_Model = model;
        }
        
        public Rectangle getBounds()
        {
            // All column rectangles are made relative to these bounds, so they are computed once
            // and reused.
            if ( !m_BoundsCalculated)
            {
                Shape[] shapes =
                    m_ViewManager.getSourceNodeViewShapes( (Node)m_Table.getTableNode());
                Shape shape = GeometryUtils.getEnclosingShape( shapes);
                if ( shape != null)
                    m_Bounds = shape.getBounds();
                m_BoundsCalculated = true;
            }
            return m_Bounds;
        }
        
        public TableView.Column getColumnDetails( int columnIndex)
        {
            if ( m_ColumnRegions == null)
            {
                createViewModel();
            }
            // An index past the end gives null rather than an exception, as does a column with no
            // view.
            if ( m_ColumnRegions.size() > columnIndex)
                return m_ColumnRegions.get( columnIndex);
            
            return null;
        }
        
        public TableView.Row getRowDetails( int rowIndex)
        {
            // This view has no rows or cells, so row and cell details are always null.
            return null;
        }
        
        public TableView.Cell getCellDetails( int rowIndex, int columnIndex)
        {
            return null;
        }
        
        private int translateViewColumnIndex( int viewColumnIndex)
        {
            if ( m_ColumnRegions == null)
            {
                createViewModel();
            }
            // Looks for the source column whose screen rank equals the view index. If none
            // matches, the index is returned unchanged.
            for( int i=0; i<m_ColumnRegions.size(); i++)
            {
                TxnColumn column = m_ColumnRegions.get( i);
                if (column != null && column.viewIndex == viewColumnIndex)
                    return i;
            }
            return viewColumnIndex;            
        }
        
        private TxnColumn createColumnView( int columnIndex) 
        {
            Node columnNode = m_Table.getColNodeAt( columnIndex);
            if ( columnNode != null)
            {
                Shape[] shapes = m_ViewManager.getSourceNodeViewShapes( columnNode);
                
                //
                //  Check to see if this is a nested table
                //
                TableCellGroupInfo<Node> cellGroupInfo =
                    TableUtil.findCellGroupInfo( m_Table, columnNode);
                // When the column belongs to a nested cell group, the shapes of that group and its
                // nested groups replace the column node's own shapes, so the width covers the
                // nested content.
                if ( cellGroupInfo != null)
                {
                    ArrayList<Shape> nestedColumnsShapes = new ArrayList<Shape>();
                    collectColumnShapes( cellGroupInfo, nestedColumnsShapes);
                    if ( !nestedColumnsShapes.isEmpty())
                    {
                        shapes = nestedColumnsShapes.toArray( new Shape[nestedColumnsShapes.size()]);
                    }
                }
                
                Shape shape = GeometryUtils.getEnclosingShape( shapes);
                if ( shape != null)
                {
                    Rectangle tableBounds = getBounds();
                    if ( tableBounds != null)
                    {
                        Rectangle columnBounds = shape.getBounds();
                        // Translates to table-relative coordinates, so a column at screen x=130 in
                        // a table at x=100 gets x=30.
                        columnBounds.translate( -tableBounds.x, -tableBounds.y);
                        return new TxnColumn(columnBounds);
                    }
                }
            }
            return null;
        }

        private void collectColumnShapes(TableCellGroupInfo<Node> cellGroupInfo, List<Shape> shapes)
        {
            Node cellGroupNode = cellGroupInfo.getCellGroupNode();
            if (cellGroupNode!=null)
            {
                Shape[] cellGroupNodeShapes = m_ViewManager.getSourceNodeViewShapes(cellGroupNode);
                if (cellGroupNodeShapes!=null)
                    shapes.addAll(Arrays.asList(cellGroupNodeShapes));
            }      
            // Collects shapes depth first, adding each group's own shapes before those of its
            // nested groups, all into the same list.
            for (TableCellGroupInfo<Node> nestedCellGroupInfo: cellGroupInfo.getCellGroups())
            {
                collectColumnShapes(nestedCellGroupInfo, shapes);
            }
        }

        private void createViewModel()
        {
            m_ColumnRegions = new ArrayList<TxnColumn>();
            
            ArrayList <TxnColumn> sortedColumns = new ArrayList<TxnColumn>();
            // Builds one entry per source column, nulls included, so list positions stay equal to
            // source column indexes.
            for( int columnIndex = 0; columnIndex < m_Table.getColCount(); columnIndex++)
            {
                TxnColumn column = createColumnView( columnIndex);
                m_ColumnRegions.add( column);
                if (column != null)
                {
                    // The sorted position is saved in viewIndex of TxnColumn below
                    sortedColumns.add( column);
                }
            }
            Collections.sort( sortedColumns, new ColumnComparator());
            for( TxnColumn column: m_ColumnRegions)
            {
                if (column!=null)
                {
                    // Each column's view index is its rank by left edge. For example, columns at
                    // x=100, 0 and 50 get view indexes 2, 0 and 1.
                    column.viewIndex = sortedColumns.indexOf( column);
                }
            }
        }
    }
    
    private static class ColumnComparator implements Comparator<TableView.Column>
    {
        public int compare( TableView.Column column1, TableView.Column column2)
        {
            // Orders columns by ascending left edge; the difference of two screen coordinates
            // stays well within int range.
            return column1.x - column2.x;
        }
    }

    private static class TxnColumn extends TableView.Column
    {
        /**
         * Screen rank among the columns that have a view, set when the view model is built and
         * read by translateViewColumnIndex.
         */
        int viewIndex;
        
        public TxnColumn( Rectangle r)
        {
            super( r);
        }
    }
}
