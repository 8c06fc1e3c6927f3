/*
 * Provides two toolbar combo boxes, one for font face and one for font size, and turns a choice in
 * them into inline styling of the selected HTML, or into editor state when nothing is selected.
 * addActions builds each combo and binds it to its action. handleSelection gets a face or size
 * helper from the TransformationManager and applies the resulting transformation to the ranges,
 * while handleNoSelection records the choice in the EditorContext. On update, preUpdate resets the
 * fields for one command, processUpdate walks the visible ranges to see whether they share one
 * value, and handleUpdate pushes the result into the context and the combo. Entry 0 of each list
 * stands for no styling.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlView;
import oracle.ide.Context;
import oracle.ide.controller.IdeAction;
import oracle.ide.controls.Toolbar;
import oracle.ide.controls.ToolbarItem;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorContext;
import oracle.jdevimpl.webapp.inspector.propertyeditor.FontFacePropertyEditor;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.css.Fonts;

import org.w3c.dom.Document;

public class FontToolbarItemProvider extends BaseStyleToolbarItemProvider {
    /**
     * Holds "None" followed by the absolute sizes from Fonts. It is built once in the static
     * block. Entry 0 is the no-style choice checked in handleSelection.
     */
    static final String[] _sFontSizes;
    /**
     * Filled on first use by getFontFaces, with "Default" at index 0.
     */
    static String[] _sFontFaces = null;

    static {
        String[] dflt = new String[] { "None" };
        List defaultList = Arrays.asList(dflt);
        // The copy into a LinkedList is needed because the list from Arrays.asList has a fixed
        // size, so add would throw UnsupportedOperationException.
        List aList = new LinkedList(defaultList);

        String[] absSizes = Fonts.getAbsoluteSizes();
        for (int i = 0; i < absSizes.length; i++)
            aList.add(absSizes[i]);

        _sFontSizes = (String[]) aList.toArray(new String[aList.size()]);
    }

    /**
     * Slots are filled by position in the action array given to addActions, not by command id.
     * dispose reads slots 0 and 1.
     */
    private JComponent[] _mBoxes = new JComponent[2];

    /**
     * These are per-command update fields, reset by preUpdate, filled by processUpdate and read by
     * handleUpdate. An index of -1 means no match yet, and 0 means the no-style entry. The "is in"
     * flags turn false once ranges disagree.
     */
    private boolean _mIsInFontFace;
    private boolean _mIsInFontSize;
    private int _mFontFaceIndex;
    private int _mFontSizeIndex;

    private String _mFontFace;
    private String _mFontSize;

    public FontToolbarItemProvider() {
    }

    public IdeAction[] getIdeActions() {
        IdeAction[] ideActions = {
            ToolbarIdeCommands.fontAction,
            ToolbarIdeCommands.fontSizeAction
        };
        return ideActions;
    }

    public void addActions(IdeAction[] localActions, 
                           Toolbar toolbar) {
        int len = localActions.length;

        for (int i = 0; i < len; i++) {
            String[] items = null;
            // Height stays 20 for both combos, and only the width depends on the command.
            Dimension dimMin = new Dimension(23, 20);
            IdeAction lAction = localActions[i];
            int cmdId = lAction.getCommandId();

            if (cmdId == ToolbarIdeCommands.FONT_CMD_ID) {
                items = getFontFaces();
                dimMin.width = 100;
            }
            else if (cmdId == ToolbarIdeCommands.FONT_SIZE_CMD_ID) {
                items = _sFontSizes;
                dimMin.width = 50;
            }
            else {
                // For other commands no combo is built, so their _mBoxes slot stays null.
                continue;
            }

            JToolComboBox combo = new JToolComboBox(items);
            _mBoxes[i] = combo;
            // Starts on entry 0, the "Default" or "None" choice.
            combo.setSelectedIndex(0);
            combo.setAction(lAction);
            combo.setActionCommand((String) lAction.getValue(Action.NAME));
            combo.setMinimumSize(dimMin);
            combo.setMaximumSize(new Dimension(Math.max(dimMin.width,
                                                        combo.getPreferredSize().width),
                                               dimMin.height));
            combo.setPreferredSize(dimMin);

            toolbar.add(combo);

            setup(lAction, combo);
        }
    }

    public boolean canHandleAction(IdeAction ideAction) {
        int cmdId = ideAction.getCommandId();
        if (cmdId == ToolbarIdeCommands.FONT_CMD_ID ||
            cmdId == ToolbarIdeCommands.FONT_SIZE_CMD_ID) {
            return true;
        }
        return false;
    }

    public boolean canUpdateAction(IdeAction ideAction) {
        return canHandleAction(ideAction);
    }
    
    public void dispose() {
        // Only slot 0 is tested. Slot 1 is then cast and read as well, so this expects both combos
        // to have been built.
        if (_mBoxes[0] != null) {
            Action action = ((JToolComboBox)_mBoxes[0]).getAction();
            if (action != null) {
                ((JToolComboBox)_mBoxes[0]).setAction(null);
            }
            action = ((JToolComboBox)_mBoxes[1]).getAction();
            if (action != null) {
                ((JToolComboBox)_mBoxes[1]).setAction(null);
            }
            // `components` is the same array as `_mBoxes`, so both slots end up null.
            JComponent[] components = _mBoxes;
            _mBoxes[1] = null;
            components[0] = null;
        }
    }
    
    protected boolean canHandleNoSelection() {
        return true;
    }

    protected void handleNoSelection(Context context, 
                                     XmlView xmlView, 
                                     EditorContext editorContext, 
                                     Document doc, 
                                     IdeAction ideAction, 
                                     IdeAction localAction, 
                                     DomRange[] ranges) {
            
        // The combo is read back from the local action's "UserData" value. A null selected item,
        // as after the index has been set to -1, leaves the editor state unchanged.
        JToolComboBox cb = (JToolComboBox)localAction.getValue("UserData");
        String fontSelected = (String)cb.getSelectedItem();
        if (fontSelected == null) {
            return;
        }
        _setEditorContext(editorContext, ideAction.getCommandId(), fontSelected);
    }

    protected boolean canHandleSelection() {
        return true;
    }

    protected void handleSelection(Context context, 
                                   XmlView xmlView, 
                                   Document doc, 
                                   IdeAction ideAction, 
                                   IdeAction localAction, 
                                   DomRange[] ranges) throws XmlCommitException {
        // Unlike handleNoSelection, a missing combo here simply returns.
        JComponent comp = (JComponent)localAction.getValue("UserData");
        if (comp == null) {
            return;
        }
        JToolComboBox cb = (JToolComboBox) comp;
        String fontSelected = (String) cb.getSelectedItem();
        
        if (fontSelected == null) {
            return;
        }

        TransformationManager txmManager = TransformationManager.getTransformationManager();
        StyleTransformationHelper transHelper;

        int cmdId = ideAction.getCommandId();

        // Any command other than the face command is treated as the size command.
        if (cmdId == ToolbarIdeCommands.FONT_CMD_ID) {
            transHelper = 
                    txmManager.getFontFaceHelper(fontSelected);
        }
        else {
            transHelper = 
                    txmManager.getFontSizeHelper(fontSelected);
        }

        transHelper.setNamespace(XmlDomUtils.getHtmlNamespace(doc, xmlView.getContext()));
        boolean style = true;

        // `style` becomes false when the choice equals entry 0 ("Default" or "None"), ignoring
        // case. getInlineTransformation then receives the flag for the no-style choice, and every
        // other value keeps it true.
        if ((cmdId == ToolbarIdeCommands.FONT_CMD_ID &&
             fontSelected.compareToIgnoreCase(getFontFaces()[0]) == 0) ||
            (cmdId == ToolbarIdeCommands.FONT_SIZE_CMD_ID &&
             fontSelected.compareToIgnoreCase(_sFontSizes[0]) == 0)) {
            style = false;
        }

        Transformation trans =
            getInlineTransformation(transHelper, style);

        handleTransformation(trans, xmlView, doc, ranges);        
    }

    /**
     * Any command other than the face command resets the size fields.
     */
    protected void preUpdate(IdeAction ideAction) {
        int cmdId = ideAction.getCommandId();
        if (cmdId == ToolbarIdeCommands.FONT_CMD_ID) {
            _mIsInFontFace = true;
            _mFontFace = null;
            _mFontFaceIndex = -1;
        }
        else { // FONT_SIZE_CMD
            _mIsInFontSize = true;
            _mFontSize = null;
            _mFontSizeIndex = -1;
        }
    }

    /**
     * rangeIndex counts only visible ranges, so the first visible range gets 0 even if hidden
     * ranges come before it. The loop stops at the first range whose handler returns false. For
     * example, with visible ranges in Arial, Arial and Courier, the third range makes the face
     * mismatch and the loop ends.
     */
    protected void processUpdate(Editor editor, 
                                 XmlView xmlView, 
                                 IdeAction ideAction, 
                                 DomRange[] ranges) {
        int cmdId = ideAction.getCommandId();

        boolean isInside = true;
        int rangeIndex = -1;
                        
        for (int i = 0; i < ranges.length && isInside; i++) {
            DomRange range = ranges[i];
            if (isVisible(editor, xmlView, range)) {
                rangeIndex++;
                if (cmdId == ToolbarIdeCommands.FONT_CMD_ID) {
                    isInside = _handleFontFace(xmlView, range, rangeIndex);
                }
                else { // FONT_SIZE_CMD
                    isInside = _handleFontSize(xmlView, range, rangeIndex);
                }
            }
        }
    }

    protected void handleUpdate(IdeAction ideAction, EditorContext context) {
        int cmdId = ideAction.getCommandId();
        
        int index;
        String font = null;
        boolean select;

        if (cmdId == ToolbarIdeCommands.FONT_CMD_ID) {
            index = _mFontFaceIndex;
            font  = _mFontFace;
            select = _mIsInFontFace;
        }
        else {
            index = _mFontSizeIndex;
            font  = _mFontSize;
            select = _mIsInFontSize;
        }
        // The context gets the common face or size, or null when ranges differ or none had a
        // value.
        _setEditorContext(context, cmdId, font);
        
        // Set the list box:
        JToolComboBox comboBox = 
                (JToolComboBox)ideAction.getValue("UserData");

        // The action is removed and later restored so that setSelectedIndex does not fire it and
        // restyle the document.
        IdeAction oldAction = (IdeAction)comboBox.getAction();

        // Remove action in order to avoid a different combo box selection
        comboBox.setAction(null);
        if (select) {
            // The index can still be -1 here, for example when no range was visible. That clears
            // the selection.
            comboBox.setSelectedIndex(index);
        }
        else {
            comboBox.setSelectedIndex(-1);
        }
        comboBox.setAction(oldAction);
    }

    /**
     * Clears the combo's selection to index -1 without firing its action.
     */
    protected void updateToDefault(IdeAction ideAction) {
            
        JToolComboBox comboBox = 
                (JToolComboBox)ideAction.getValue("UserData");

        IdeAction oldAction = (IdeAction)comboBox.getAction();

        // Remove action in order to avoid a different combo box selection
        comboBox.setAction(null);
        comboBox.setSelectedIndex(-1);
        comboBox.setAction(oldAction);
    }

    /**
     * Maps the command to the state key "FontFace" or "FontSize".
     */
    private void _setEditorContext(EditorContext editorContext, int cmdId, String font) {
        String propName = null;
        if (cmdId == ToolbarIdeCommands.FONT_CMD_ID) {
            propName = "FontFace";
        }
        else if (cmdId == ToolbarIdeCommands.FONT_SIZE_CMD_ID) {
            propName = "FontSize";
        }
        editorContext.setState(propName, font);
    }

    /**
     * A null face at the first visible range, or after index 0, sets index 0. A null face after a
     * real face marks the ranges as mixed. Once the index is 0, later ranges with a face leave it
     * unchanged. An empty face, a face not in the list (matched ignoring case), or one whose index
     * differs from the earlier match sets the flag false. Otherwise the matched index and the face
     * text as found are kept.
     */
    private boolean _handleFontFace(XmlView xmlView, DomRange range, int rangeIndex) {
        String fFace = TransformationUtil.getFontFace(xmlView, range);
        if (fFace == null) {
            if (rangeIndex == 0 ||
                _mFontFaceIndex == 0) {
                _mFontFaceIndex = 0;
            }
            else {
                _mIsInFontFace = false;
                _mFontFaceIndex = -1;
                _mFontFace = null;
            }
        }
        else if (_mFontFaceIndex != 0) {
            if (!"".equals(fFace)) {
                int curIndex = -1;
                int len = getFontFaces().length;
                for (int i = 0; i < len; i++) {
                    if (getFontFaces()[i].compareToIgnoreCase(fFace) == 0) {
                        curIndex = i;
                        break;
                    }
                }
                if (curIndex == -1 ||
                    (_mFontFaceIndex != -1 && _mFontFaceIndex != curIndex)) {
                    _mIsInFontFace = false;
                    _mFontFace = null;
                }
                else {
                    _mFontFaceIndex = (short)curIndex;
                    _mFontFace = fFace;
                }
            }
            else {
                _mIsInFontFace = false;
                _mFontFaceIndex = -1;
                _mFontFace = null;
            }
        }

        return _mIsInFontFace;
    }

    /**
     * Follows the same rules as _handleFontFace, applied to sizes and _sFontSizes.
     */
    private boolean _handleFontSize(XmlView xmlView, DomRange range, int rangeIndex) {
        String fSize = TransformationUtil.getFontSize(xmlView, range);
        if (fSize == null) {
            if (rangeIndex == 0 ||
                _mFontSizeIndex == 0) {
                _mFontSizeIndex = 0;
            }
            else {
                _mIsInFontSize = false;
                _mFontSizeIndex = -1;
                _mFontSize = null;
            }
        }
        else if (_mFontSizeIndex != 0) {
            if (!"".equals(fSize)) {
                int curIndex = -1;
                int len = _sFontSizes.length;
                for (int i = 0; i < len; i++) {
                    if (_sFontSizes[i].compareToIgnoreCase(fSize) == 0) {
                        curIndex = i;
                        break;
                    }
                }
                if (curIndex == -1 ||
                    (_mFontSizeIndex != -1 && _mFontSizeIndex != curIndex)) {
                    _mIsInFontSize = false;
                    _mFontSize = null;
                }
                else {
                    _mFontSizeIndex = curIndex;
                    _mFontSize = fSize;
                }
            }
            else {
                _mIsInFontSize = false;
                _mFontSizeIndex = -1;
                _mFontSize = null;
            }
        }

        return _mIsInFontSize;
    }

    private static String[] getFontFaces() {
        // The list is built on the first call from "Default" plus FontFacePropertyEditor's tags,
        // then cached in the static field for all instances.
        if (_sFontFaces == null) {
            String[] dflt = new String[] { "Default" };
            List defaultList = Arrays.asList(dflt);
            List aList = new LinkedList(defaultList);

            List facesList = Arrays.asList(new FontFacePropertyEditor().getTags());
            aList.addAll(facesList);

            _sFontFaces = (String[]) aList.toArray(new String[aList.size()]);
        }

        return _sFontFaces;
    }
    
    public String getUsageValue(IdeAction ideAction, IdeAction localAction) {
        // The combo is read from ideAction, not localAction, and its selected item is returned as
        // text. The method gives null when the "UserData" value is not a JComboBox.
        JComponent actionComp =
            (JComponent)ideAction.getValue("UserData");
        if (actionComp instanceof JComboBox) {
            return ((JComboBox)actionComp).getSelectedItem().toString();
        }
        return null;
    }
    
    /**
     * A combo box marked as a ToolbarItem. It sets the Swing client property that makes a combo
     * behave as it does when used as a table cell editor.
     */
    private static class JToolComboBox extends JComboBox implements ToolbarItem {
        public JToolComboBox(Object[] items) {
            super(items);
            putClientProperty("JComboBox.isTableCellEditor",
                              Boolean.TRUE);
        }
    }
}
