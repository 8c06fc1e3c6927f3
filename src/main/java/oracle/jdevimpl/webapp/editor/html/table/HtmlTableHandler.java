package oracle.jdevimpl.webapp.editor.html.table;

import java.awt.Rectangle;

import oracle.bali.xml.model.AbstractModel;
import oracle.javatools.util.Pair;
import oracle.jdevimpl.webapp.editor.table.TableHandler;
import oracle.jdevimpl.webapp.editor.table.TableView;
import oracle.jdevimpl.webapp.html.table.TableCellsInfo;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Resize support for HTML table elements; widths are written to every unmerged cell of a column
 * and heights to every unmerged cell of a row.
 */
public class HtmlTableHandler extends TableHandler {

    public HtmlTableHandler() {
    }

    public boolean canHandleTable(Node tableNode,
                                  AbstractModel srcModel) {
        Object nodeId = MetadataUtils.getNodeId(tableNode);
        return HtmlMetadataKeys.TABLE_EL.equals(nodeId);
    }

    public boolean isRowResizeSupported(Node tableNode,
                                        AbstractModel model) {
        return true;
    }

    public boolean isColumnResizeSupported(Node tableNode,
                                           AbstractModel model) {
        return true;
    }

    /**
     * Range spans 2 pixels up to the combined width of this column and the next, since a resize
     * moves width between the two; the next column must exist.
     */
    public Pair<Integer, Integer> getColumnWidthRange(TableCellsInfo<Node> table,
                                                      int columnIndex,
                                                      TableView tableView,
                                                      AbstractModel model) {
        // Minimum size is confined to 2 pixels.
    Rectangle colBounds = tableView.getColumnDetails(columnIndex);
    Rectangle nextColBounds = tableView.getColumnDetails(columnIndex+1);

    // maximum width is the combined width of the 2 columns.
    int maxWidth = colBounds.width + nextColBounds.width;

    return new Pair<Integer, Integer>(2, maxWidth);
    }


    /**
     * Resizes through each cell's "width" attribute.
     */
    protected boolean resizeColumnWidthImpl(TableCellsInfo<Node> table,
                                            int columnIndex,
                                            TableView tableView,
                                            int suggestedNewWidth,
                                            AbstractModel model) {
        String widthAttrName = "width";
        return resizeColumnWidthImpl(table, widthAttrName, columnIndex, tableView,
                                       suggestedNewWidth, model);
        }

    /**
     * Returns false when the width is unchanged. Otherwise it first writes every column's current
     * width, so no column reflows, then gives the two adjacent columns their new widths, in pixels
     * or in percent depending on isWidthInPixels.
     */
    protected boolean resizeColumnWidthImpl(TableCellsInfo<Node> table,
                                            String widthAttr,
                                            int columnIndex,
                                            TableView tableView,
                                            int suggestedNewWidth,
                                            AbstractModel model) {

    boolean setWidthInPixels = isWidthInPixels((Node)table.getTableNode(),tableView,table.getColCount());


    // get ready for setting the width
    int viewTableWidthMinusExtra = 0;

        // Sum of the rendered column widths, used as the 100% base for percentages.
        for(int colIndex = 0; colIndex < table.getColCount(); colIndex++){
             TableView.Column column = tableView.getColumnDetails(colIndex);
             if(column != null){
               viewTableWidthMinusExtra += column.width;
             }
        }

        Rectangle columnBounds = tableView.getColumnDetails(columnIndex);
        Rectangle nextColumnBounds = tableView.getColumnDetails(columnIndex + 1);

        int columnWidth = columnBounds.width;
        int nextColumnWidth = nextColumnBounds.width;

        // the change is moved between the two adjacent columns,
        // so their total width stays the same.

        int diff = columnWidth - suggestedNewWidth;

        // Whatever this column gains the next one loses, so the pair keeps the same total; e.g.
        // widths 80 and 120 with a new width of 100 become 100 and 100.
        if (diff < 0){
          diff = -diff;
          columnWidth += diff;
          nextColumnWidth -= diff;
        } else {
          columnWidth -= diff;
          nextColumnWidth += diff;

        }

       if (diff == 0) {
           return false;
       }

       int totalof2widths = 0;

    // Pixel mode writes the current rendered widths as they are.
    if(setWidthInPixels) {

       // set new widths for all the cells before resize
      // if cell width is on pixel basis

      int totalCols = table.getColCount();

      for(int i=0; i<totalCols;i++){

          TableView.Column column = tableView.getColumnDetails(i);

          if(column != null){
            int colWidth = column.width;
            String widthVal = String.valueOf(colWidth);
            setWidthOnColumn(table, widthAttr, i, widthVal);
             }
      }
    } else {

            // set new widths for all the cells before resize
      // Need to calculate each percentage depending on viewTableWidthMinusExtra
      // if cell width is on % basis

      // buffering all columns, for making total of cols to 100%
      int totalCols = table.getColCount();
      int []colwids = new int[totalCols];

      for(int i=0; i<totalCols;i++){


          TableView.Column column = tableView.getColumnDetails(i);

          if(column != null){

            // convert the pixel width to a percentage, rounded
            // to the nearest whole percent

            int colWidth = column.width;
            // Percentage of the table base; e.g. 150 of 600 pixels is 25.0%.
            float cw = (float)((float)colWidth/viewTableWidthMinusExtra*100.0);
            // Takes the fractional part to round to the nearest whole percent, e.g. 33.6 becomes
            // 34. For widths under 1% the cast is 0, and the float remainder by 0 is NaN, whose
            // int cast is 0, so those round down.
            float remain = (float)(cw % (int)cw);
            remain = (float)(remain * 100.0);

            if((int)remain >= 50){
              colwids[i] = (int)cw+1; // buffering width in int % value.
            } else {
              colwids[i] = (int)cw; // buffering width in int % value.
            }
          }
      }

      int tWids = 0;
      for(int i=0; i<totalCols;i++){
        tWids += colwids[i];
      }

      // this is to fill the remaining % by adding 1% to the leading columns.
      if(tWids < 100){
        int perDiff = 100 - tWids;

         while(perDiff > 0){
          int i = 0;
          while(perDiff > 0){
            colwids[i] +=1;
            --perDiff;
            i++;
          }
        }
      }

      // updating colwidth depending on index.

      for(int i=0; i<totalCols;i++){

            String widthVal = new StringBuffer().append(colwids[i]).append("%").toString();
            setWidthOnColumn(table, widthAttr, i, widthVal);
      }

      // The pair's share after normalising; the resized pair must add up to this same total.
      totalof2widths = colwids[columnIndex];
      totalof2widths += colwids[columnIndex+1];
    }


        // set the width
    if(setWidthInPixels) {

           String widthVal = String.valueOf(columnWidth);
           setWidthOnColumn(table, widthAttr, columnIndex, widthVal);

           widthVal = String.valueOf(nextColumnWidth);
           setWidthOnColumn(table, widthAttr, columnIndex + 1, widthVal);

     } else {
     // need to calculate % by dividing columnWidth and nextColumnWidth with
        // totalWidth in pixels.
        // here resetting percentage for 2 cells should be equal to totalof2widths
        // before resize

               float cw = (float)((float)columnWidth/viewTableWidthMinusExtra * 100.0);
               float remain = (float)(cw % (int)cw);
               remain =  (float)(remain * 100.0);

               if((int)remain >= 50){
                  columnWidth = (int)cw+1; // buffering width in int % value.
                } else {
                  columnWidth = (int)cw; // buffering width in int % value.
                }

                cw = (float)((float)nextColumnWidth/viewTableWidthMinusExtra * 100.0);
               remain = (float)(cw % (int)cw);
               remain = (float)(remain * 100.0);

               if((int)remain >= 50){
                  nextColumnWidth = (int)cw+1; // buffering width in int % value.
                } else {
                  nextColumnWidth = (int)cw; // buffering width in int % value.
                }

       // give any missing percentage back to the two columns, alternately; an excess (both
       // rounded up) comes off the next column.
       if (columnWidth + nextColumnWidth != totalof2widths) {
         diff = totalof2widths - (columnWidth + nextColumnWidth);
         if (diff < 0)
           nextColumnWidth += diff;

         while(diff > 0){
          columnWidth += 1;
          if(--diff <= 0)
            break;
          nextColumnWidth += 1;
          --diff;
         }
       }

     String widthVal = new StringBuffer().append(columnWidth).append("%").toString();
     setWidthOnColumn(table, widthAttr, columnIndex, widthVal);

     widthVal = new StringBuffer().append(nextColumnWidth).append("%").toString();
     setWidthOnColumn(table, widthAttr, columnIndex + 1, widthVal);

     }

        return true;
    }

    /**
     * Clamps the requested height into the allowed range and returns false when that matches the
     * current height.
     */
    protected boolean resizeRowHeightImpl(TableCellsInfo<Node> table,
                                          int rowIndex,
                                          TableView tableView,
                                          int suggestedNewHeight,
                                          AbstractModel model) {

        Pair<Integer, Integer> range =
                getRowHeightRange(table, rowIndex, tableView, model);
        // bound the provided height by the value range
        suggestedNewHeight =
                Math.min(Math.max(range.getFirst(), suggestedNewHeight),
                         range.getSecond());
        // check if h == the current row height. If so, do nothing
        int previousHeight = tableView.getRowDetails(rowIndex).height;
        int diff = previousHeight - suggestedNewHeight;
        if (diff == 0) {
            return false;
        }

        String heightVal = String.valueOf(suggestedNewHeight);
        // set value on the row
        setHeightOnRow(table, "height", rowIndex, heightVal);
        return true;
    }

    protected void setHeightOnRow(TableCellsInfo<Node> table,
                                  String heightAttrName,
                                  int rowIndex,
                                  String heightValue) {
        int colCount = table.getColCount();
        for (int i = 0; i < colCount; i++) {
            // Cells spanning several rows are skipped, since one height would also apply to the
            // rows they merge.
            Node cell = table.getCellNodeAt(rowIndex, i);
            // don't want to update merged cells
            if ((cell != null) &&
                (TableUtil.getRowSpan(cell) <= 1)) {
                ((Element)cell).setAttributeNS(null, heightAttrName,
                                                       heightValue);
            }
        }
    }

    protected void setWidthOnColumn(TableCellsInfo<Node> table,
                                    String widthAttrName,
                                    int columnIndex,
                                    String widthValue) {
        int rowCount = table.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            // Cells spanning several columns are skipped, since one width would cover several
            // columns.
            Node cell = table.getCellNodeAt(i, columnIndex);
            // don't want to update merged cells
            if ((cell!=null) &&
                (TableUtil.getColSpan(cell) <= 1)) {
                ((Element)cell).setAttributeNS(null, widthAttrName,widthValue);
            }
        }
    }

    /**
     * The columns decide the unit: pixels as soon as any rendered column has a non-percentage
     * size, percent if all are in percent. With no column details, the table's own width unit
     * decides, and that is pixels unless it contains "%".
     */
    protected boolean isWidthInPixels(Node tableNode,TableView tableView,int totalCols) {

      boolean noWidthSet = true;
      boolean cellWidthInPixel = false;
      boolean cellWidthInPercentage = false;
      boolean tableWidthSet = false;
      boolean tableWidthInPixel = true;/* default set to pixels*/
      String wd = ((Element)tableNode).getAttributeNS(null,"width");

      if(wd != null){
        tableWidthSet = true;
        if(wd.indexOf("%") != -1){
          tableWidthInPixel = false;
        }
      }

    for(int i=0; i < totalCols; i++){
      TableView.Column column = tableView.getColumnDetails(i);

      if(column != null){
        if(!column.isSizeInPercentage()){
          cellWidthInPixel = true;
          noWidthSet = false;
          break;
         } else {
          cellWidthInPercentage = true;
          noWidthSet = false;
         }
        }
      }

      // when no col width is set, follow the table width unit (pixels by default).
      if(noWidthSet){
        return tableWidthInPixel;
      } else {
        return cellWidthInPixel;

      }
    }
}
