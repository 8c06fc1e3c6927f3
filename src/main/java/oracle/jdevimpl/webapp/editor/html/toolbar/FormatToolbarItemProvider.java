/*
 * Supplies the block-format combo box for the HTML editor toolbar and turns its choice into an
 * edit of the selected ranges. When the action fires, handleSelection maps the selected text to an
 * HTML element key and applies a FormatTransformation, or an UnFormatTransformation when nothing
 * matches (as for "None"). To show the current format, preUpdate resets two state fields,
 * processUpdate folds each visible range into them through _handleFormat, and handleUpdate copies
 * the result into the combo. The combo is read back from the action's "UserData" value.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.controls.ToolbarItem;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorContext;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;

public class FormatToolbarItemProvider extends BaseStyleToolbarItemProvider
{

  public IdeAction[] getIdeActions()
  {
    IdeAction[] ideActions = { ToolbarIdeCommands.formatAction };

    return ideActions;
  }

  public void addActions(IdeAction[] localActions, Toolbar toolbar)
  {
    int len = localActions.length;

    // Each action gets its own combo, but _mBox keeps only the last one built, so dispose detaches
    // only that one.
    for (int i = 0; i < len; i++)
    {
      String[] items = null;
      Dimension dimMin = new Dimension(23, 20);
      IdeAction lAction = localActions[i];
      items = _sBlockFormats;
      dimMin.width = 100;
      JToolComboBox combo = new JToolComboBox(items);
      _mBox = combo;
      combo.setSelectedIndex(0);
      combo.setAction(lAction);
      combo.setActionCommand( (String) lAction.getValue( IdeAction.NAME ) );
      combo.setMinimumSize(dimMin);

      // The maximum width is at least 100, or the preferred width if larger, and the height stays
      // fixed at 20. Setting the preferred size to the minimum afterwards makes the combo start
      // 100 pixels wide.
      combo.setMaximumSize(new Dimension(Math.max(dimMin.width,
                                                  combo.getPreferredSize().width),
                                         dimMin.height));
      combo.setPreferredSize(dimMin);
      toolbar.add(combo);
      setup(lAction, combo);
    }
  }

  public boolean canHandleAction(IdeAction ideAction)
  {
    // Only the format command is handled; every other command returns false.
    if (ideAction.getCommandId() == ToolbarIdeCommands.FORMAT_CMD_ID)
    {
      return true;
    }

    return false;
  }

  protected boolean canHandleSelection()
  {
    return true;
  }

  protected void handleSelection(Context context, XmlView xmlView,Document doc, IdeAction ideAction, IdeAction localAction, DomRange[] ranges)
    throws XmlCommitException
  {
    JComponent comp = (JComponent)localAction.getValue("UserData");
    if(comp == null)
    {
      return;
    }

    JToolComboBox cb = (JToolComboBox)comp;
    // The selection is null after handleUpdate or updateToDefault clears it with index -1, so
    // nothing is applied then.
    String format = (String)cb.getSelectedItem();
    if(format == null)
    {
      return;
    }

    String ns = XmlDomUtils.getHtmlNamespace(doc, xmlView.getContext());
    XmlKey me = null;
    // Labels 92 to 97 map to h1 to h6, 98 to pre and 91 to p. The "None" entry matches none of
    // them, so me stays null and the unformat branch runs.
    if (format.equals(HtmlArb.getString(92)))
    {
      me = ImmutableXmlKey.createElementKey(ns, HtmlMetadataKeys.H1_EL_NAME );
    }
    else if (format.equals(HtmlArb.getString(93)))
    {
      me = ImmutableXmlKey.createElementKey(ns, HtmlMetadataKeys.H2_EL_NAME );
    }
    else if (format.equals(HtmlArb.getString(94)))
    {
      me = ImmutableXmlKey.createElementKey(ns, HtmlMetadataKeys.H3_EL_NAME );
    }
    else if (format.equals(HtmlArb.getString(95)))
    {
      me = ImmutableXmlKey.createElementKey(ns, HtmlMetadataKeys.H4_EL_NAME );
    }
    else if (format.equals(HtmlArb.getString(96)))
    {
      me = ImmutableXmlKey.createElementKey(ns, HtmlMetadataKeys.H5_EL_NAME );
    }
    else if (format.equals(HtmlArb.getString(97)))
    {
      me = ImmutableXmlKey.createElementKey(ns, HtmlMetadataKeys.H6_EL_NAME );
    }
    else if (format.equals(HtmlArb.getString(98)))
    {
      me = ImmutableXmlKey.createElementKey(ns, HtmlMetadataKeys.PRE_EL_NAME );
    }
    else if (format.equals(HtmlArb.getString(91)))
    {
      me = ImmutableXmlKey.createElementKey(ns, HtmlMetadataKeys.P_EL_NAME );
    }

    Transformation trans = null;
    // The format keys tell either transformation which elements count as block formats in this
    // namespace.
    XmlKey[] keys = TransformationUtil.getFormatKeys(ns);
    TransformationManager txmManager=TransformationManager.getTransformationManager();
    if (me != null) {
      // The manager hands out the transformation it holds, so its keys and target must be set
      // right before handleTransformation uses it.
      FormatTransformation fTrans =txmManager.getFormatTransformation();
      fTrans.setFormatXmlKeys(keys);
      fTrans.setFormat(me);
      trans = fTrans;
    }
    else {
      UnFormatTransformation uTrans =txmManager.getUnFormatTransformation();
      uTrans.setFormatXmlKeys(keys);
      trans = uTrans;
    }
    handleTransformation(trans, xmlView, doc, ranges);
  }

  protected void preUpdate(IdeAction ideAction)
  {
    // This must run before processUpdate. _handleFormat reads -1 as "no format seen yet" and true
    // as "all ranges agree so far".
    _mIsInFormat = true;
    _mFormatIndex = -1;
  }

  protected void processUpdate(Editor editor, XmlView xmlView,
                               IdeAction ideAction, DomRange[] ranges)
  {
    ideAction.getCommandId();
    boolean isInside = true;
    int rangeIndex = -1;

    // The loop stops at the first range that breaks agreement. rangeIndex counts only visible
    // ranges, so the first visible range is index 0.
    for (int i = 0; (i < ranges.length) && isInside; i++)
    {
      DomRange range = ranges[i];
      if (isVisible(editor, xmlView, range))
      {
        ++rangeIndex;
        isInside = _handleFormat(xmlView, range, rangeIndex);
      }
    }
  }

  public void dispose()
  {
    if (_mBox != null)
    {
      // Clearing the action detaches it from the combo before the reference is dropped.
      Action action = ((JToolComboBox)_mBox).getAction();
      if (action != null)
      {
        ((JToolComboBox)_mBox).setAction(null);
      }
      _mBox = null;
    }


  }

  protected void handleUpdate(IdeAction ideAction, EditorContext context)
  {
    int index = _mFormatIndex;
    boolean select = _mIsInFormat;

    JToolComboBox comboBox = (JToolComboBox)ideAction.getValue("UserData");
    IdeAction oldAction = (IdeAction)comboBox.getAction();
    // A JComboBox sends an action event when its selection changes. The action is detached so that
    // setting the index does not fire it and apply a format. It is restored afterwards.
    comboBox.setAction(null);
    if(select)
      comboBox.setSelectedIndex(index);
    else
      comboBox.setSelectedIndex(-1);
    comboBox.setAction(oldAction);
  }

  protected void updateToDefault(IdeAction ideAction)
  {
    JToolComboBox comboBox = (JToolComboBox)ideAction.getValue("UserData");
    IdeAction oldAction = (IdeAction)comboBox.getAction();
    comboBox.setAction(null);
    comboBox.setSelectedIndex(-1);
    comboBox.setAction(oldAction);
  }

  private boolean _handleFormat(XmlView xmlView,
                                DomRange range, int rangeIndex)
  {
    String formatName = TransformationUtil.getFormatKey(xmlView, range);

    // For example, if the first visible range has no format, the index becomes 0. If a later range
    // has no format while the index is -1 or a format index, the selection is treated as mixed.
    if (formatName == null)
    {
      // On the first range, or when the index is already "None",
      // set the format index to "None".
      if ( (rangeIndex != 0) && (_mFormatIndex != 0))
      {
        _mIsInFormat = false;
        _mFormatIndex = -1;
      }
      else
      {
        _mFormatIndex = 0;
      }
    }
    else
    {
      // If the format index hasn't been set to "None" yet and the
      // format key is the <body>, then set is-in-format to false.
      if (_mFormatIndex != 0)
      {
        if (formatName.compareToIgnoreCase("body") != 0)
        {
          // Search through the static list of format names for a
          // key that has the same name as the current format key.
          // If we find a match, the current format index is the
          // matching index plus one (index 0 is "None").  If there is
          // no match, or it differs from an earlier range, the
          // selection is not in a single format.
          int curIndex = -1;
          for (int i = TransformationUtil._sFormatNames.length - 1; i >= 0;
               i--)
          {
            if (formatName.compareToIgnoreCase(TransformationUtil._sFormatNames[i])==0)
            {
              curIndex = i + 1;
              break;
            }
          }

          // For example, if the first range matches position 2, the index becomes 3. A second
          // range at position 2 keeps it at 3, while one at position 4 clears _mIsInFormat.
          if ( (curIndex != -1) && ( (_mFormatIndex == -1) ||
                                    (_mFormatIndex == curIndex)))
          {
            _mFormatIndex = (short)curIndex;
          }
          else
          {
            _mIsInFormat = false;
          }
        }
        else
        {
          _mIsInFormat = false;
          _mFormatIndex = -1;
        }
      }
    }

    return _mIsInFormat;
  }

  /**
   * True while every visible range checked so far resolves to the same format.
   */
  private boolean _mIsInFormat;
  /**
   * Combo index to select: -1 when unset or mixed, 0 for "None", otherwise a matched name's
   * position plus one.
   */
  private int _mFormatIndex;
  private JComponent _mBox;

  /**
   * Combo entries in display order: an unlocalized "None" at index 0, then p at 1, h1 to h6 at 2
   * to 7, and pre at 8, following the mapping in handleSelection.
   */
  private static final String[] _sBlockFormats =
    {"None",
    HtmlArb.getString(91),
    HtmlArb.getString(92),
    HtmlArb.getString(93),
    HtmlArb.getString(94),
    HtmlArb.getString(95),
    HtmlArb.getString(96),
    HtmlArb.getString(97),
    HtmlArb.getString(98) };

  @Override
  protected String getUsageValue(final IdeAction ideAction, final IdeAction localAction)
  {
    // Returns the selected entry's text, or null when the action's user data is not a combo box.
    JComponent actionComp = (JComponent)ideAction.getValue("UserData");
    if ( actionComp instanceof JComboBox )
    {
      return ((JComboBox)actionComp).getSelectedItem().toString();
    } 
    else
    {
      return null;
    }
  }

 private static class JToolComboBox extends JComboBox implements ToolbarItem
  {
    public JToolComboBox(Object[] items)
    {
      super(items);
      // Enable L&F coloring
      this.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);
    }
  }
}
