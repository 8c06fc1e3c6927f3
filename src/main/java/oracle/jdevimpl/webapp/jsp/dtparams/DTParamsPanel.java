/*
 * Keeps design-time request parameters as name/value rows of a JTable, whose DefaultTableModel is
 * the only store of the data. setParamValuePairs fills the rows, and the Add and Remove buttons
 * change them. getParamValuePairs and chechValidation read the rows back. Every action that reads
 * or changes rows first ends any cell edit in progress, so text still being typed reaches the
 * model before it is used. Cells are read through _cell, which turns a null cell into an empty
 * string.
 */
package oracle.jdevimpl.webapp.jsp.dtparams;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Edits the design-time request parameters of a page as a two-column table of names and values.
 */
public class DTParamsPanel
  extends JPanel
{
  public DTParamsPanel()
  {
    super(new BorderLayout(5, 5));
    _model = new DefaultTableModel(new Object[] { "Name", "Value" }, 0);
    _table = new JTable(_model);
    add(new JScrollPane(_table), BorderLayout.CENTER);

    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JButton add = new JButton("Add");
    add.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // Commits any cell still being edited before the row count changes, so its text lands in
          // the row where it was typed.
          _stopEditing();
          _model.addRow(new Object[] { "", "" });
          // The new row is always last, at index rowCount - 1, and selecting it shows where it
          // went.
          int row = _model.getRowCount() - 1;
          _table.getSelectionModel().setSelectionInterval(row, row);
        }
      });
    JButton remove = new JButton("Remove");
    remove.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          _stopEditing();
          int[] rows = _table.getSelectedRows();
          // Removes rows from the highest selected index down, because each removal shifts later
          // rows up. With rows {1, 3} selected, removing 1 first would leave the old row 3 at
          // index 2.
          for (int i = rows.length - 1; i >= 0; i--)
          {
            _model.removeRow(rows[i]);
          }
        }
      });
    buttons.add(add);
    buttons.add(remove);
    add(buttons, BorderLayout.SOUTH);
  }

  public void setParamValuePairs(List<String[]> pairs)
  {
    // Clears all rows first, so a null list leaves the table empty.
    _model.setRowCount(0);
    if (pairs != null)
    {
      for (String[] pair : pairs)
      {
        // A one-element pair gets an empty value.
        _model.addRow(new Object[] { pair[0], pair.length > 1 ? pair[1] : "" });
      }
    }
  }

  /**
   * The rows of the table, each a {name, value} pair; rows with an empty name are left out.
   */
  public List<String[]> getParamValuePairs()
  {
    _stopEditing();
    List<String[]> pairs = new ArrayList<String[]>();
    for (int row = 0; row < _model.getRowCount(); row++)
    {
      // Names are trimmed, but values are kept exactly as typed.
      String name = _cell(row, 0).trim();
      if (name.length() > 0)
      {
        pairs.add(new String[] { name, _cell(row, 1) });
      }
    }
    return pairs;
  }

  /**
   * Throws when a row has a value but no name, or a name is given twice.
   */
  public void chechValidation()
    throws Exception
  {
    _stopEditing();
    Set<String> names = new HashSet<String>();
    for (int row = 0; row < _model.getRowCount(); row++)
    {
      String name = _cell(row, 0).trim();
      if (name.length() == 0)
      {
        // A row with neither a name nor a value is skipped without error.
        if (_cell(row, 1).length() > 0)
        {
          throw new Exception("Parameter " + (row + 1) + " has a value but no name.");
        }
        continue;
      }
      // Set.add returns false for a name already seen. Names compare case-sensitively after
      // trimming, so " id" and "id" clash.
      if (!names.add(name))
      {
        throw new Exception("The parameter \"" + name + "\" is given more than once.");
      }
    }
  }

  private String _cell(int row, int column)
  {
    Object value = _model.getValueAt(row, column);
    return value == null ? "" : value.toString();
  }

  private void _stopEditing()
  {
    if (_table.isEditing())
    {
      _table.getCellEditor().stopCellEditing();
    }
  }

  private final DefaultTableModel _model;
  private final JTable _table;
}
