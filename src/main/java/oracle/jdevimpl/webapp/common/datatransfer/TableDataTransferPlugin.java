package oracle.jdevimpl.webapp.common.datatransfer;

import java.awt.datatransfer.DataFlavor;

import java.util.Collections;

import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.javatools.datatransfer.AugmentableTransferable;
import oracle.javatools.datatransfer.DataTransferPlugin;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.html.table.TableSelectionData;

/**
 * Data transfer plug-in that adds, to what is copied or dragged, what the selection covers of a
 * table (whole rows or whole columns), so a drop can insert rows or columns where they fit.
 */
public class TableDataTransferPlugin implements DataTransferPlugin
{
  /** The flavor of the table selection data: a {@link TableSelectionData}. */
  public static final DataFlavor FLAVOR_TABLE_DATA =
    new DataFlavor(TableSelectionData.class, "Table Selection Data");

  public TableDataTransferPlugin(AbstractModel model)
  {
    _model = model;
  }

  public void augment(AugmentableTransferable transferable)
  {
    XmlMetadataResolver mdr = _model.getXmlMetadataResolver();
    // Only the web content model can tell table structure, so other models add nothing.
    if (!(mdr instanceof WebAppMetadataResolver))
      return;
    // The read lock keeps the model from changing while the selection and its table are read. The
    // finally block releases it even if creation throws.
    _model.acquireReadLock();
    try
    {
      TableSelectionData data =
        TableSelectionData.createTableSelectionData((WebAppMetadataResolver)mdr,
                                                    _model.getSelection().getSelectedNodesArray());
      // A selection that covers neither whole rows nor whole columns adds nothing.
      if (data != null && (data.areRows() || data.areColumns()))
        transferable.augment(FLAVOR_TABLE_DATA, data, 0.5f, Collections.emptyMap());
    }
    finally
    {
      _model.releaseReadLock();
    }
  }

  private final AbstractModel _model;
}
