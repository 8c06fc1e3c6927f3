/*
 * Handles keyboard text editing in the HTML visual editor. It binds Enter, Shift+Enter, Tab and
 * Shift+Tab to commands, and an inner AbstractTextEditController subclass checks and runs them by
 * calling back into this outer class. Typed text, new blocks and line breaks are each applied
 * inside a model transaction that is committed on success and rolled back otherwise. Style choices
 * made in the editor context (bold, italic, underline, font, colors, alignment, link) are recorded
 * by a property listener in order of change. They are applied as inline or block transformations
 * at the insertion point just before text or a split block goes in. init must run before any
 * command, because it sets the editor, the command manager and the inner controller that every
 * other method relies on.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.ElementDef;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.GrammarProvider;
import oracle.bali.xml.metadata.GlobalNodeTypeKey;
import oracle.bali.xml.metadata.ImmutableXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlModelListener;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.bali.xml.util.XmlModelUtils;
import oracle.jdevimpl.webapp.common.Transformation;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandConstants;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandFactory;
import oracle.jdevimpl.webapp.controller.CommandManager;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.html.toolbar.BlockStyleTransformation;
import oracle.jdevimpl.webapp.editor.html.toolbar.BlockUnStyleTransformation;
import oracle.jdevimpl.webapp.editor.html.toolbar.BoldHelper;
import oracle.jdevimpl.webapp.editor.html.toolbar.InlineStyleTransformation;
import oracle.jdevimpl.webapp.editor.html.toolbar.InlineUnStyleTransformation;
import oracle.jdevimpl.webapp.editor.html.toolbar.ItalicHelper;
import oracle.jdevimpl.webapp.editor.html.toolbar.StyleTransformationHelper;
import oracle.jdevimpl.webapp.editor.html.toolbar.TransformationManager;
import oracle.jdevimpl.webapp.editor.html.toolbar.TransformationUtil;
import oracle.jdevimpl.webapp.editor.html.toolbar.UnderlineHelper;
import oracle.jdevimpl.webapp.grammar.GrammarUtils;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.html.table.TableUtil;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Controller for text editing in html editor
 */
public class TextEditController
  implements EditorExtension {  
  public TextEditController() {
  }
  
  /**
   * Runs when the extension is attached. init must come first because mapCommand uses the command
   * manager that init stores. Plain Enter maps to the block command and Shift+Enter to the break
   * command. Tab and Shift+Tab map to shared command constants, which the inner controller turns
   * into sibling-tag navigation.
   */
  public void initExtension(Editor editor) {
    init(editor);
    _mCommandManager.mapCommand(INSERT_BLOCK_CMD, null, null, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
    _mCommandManager.mapCommand(INSERT_BREAK_CMD, null, null, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK));
    _mCommandManager.mapCommand(CommandConstants.TAB_CMD, null, null, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
    _mCommandManager.mapCommand(CommandConstants.SHIFT_TAB_CMD, null, null, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK));
  }
  

  /**
   * Sets up the shared state in order: it stores the editor, subscribes the style listener to the
   * editor context, takes the command manager from the editor's controller, and then creates and
   * registers the inner controller. Every getter below depends on _mEditor being set here.
   */
  protected void init(Editor editor) {
    _mEditor = editor;
    _mEditor.getEditorContext().addPropertyChangeListener(_mNullStyleListener);
    _mCommandManager = _mEditor.getController().getCommandManager();
    _mTextEditController = new HtmlTextEditController(editor);
    registerTextEditController(_mTextEditController);
  }
  
  public void releaseExtension(Editor editor) {
    release(editor);
  }
  
  /**
   * Reverses init. The inner controller is unregistered before the listener is removed and the
   * controller is released, so the command manager no longer holds it once it is released.
   */
  protected void release(Editor editor) {
    removeEditController(_mTextEditController);
    _mEditor.getEditorContext().removePropertyChangeListener(_mNullStyleListener);
    _mTextEditController.release(editor);
  }
  
  protected void registerTextEditController(AbstractTextEditController textController) {
    _mCommandManager.registerController(null, null, textController);
  }
  
  protected void removeEditController(AbstractTextEditController textController) {
    _mCommandManager.unregisterController(textController);
  }
  
  /**
   * Selects the next/previous sibling tag that can be currently visible.
   * @param prev whether it is the previous (true) or next sibling (false)
   * @param selectedNode the selected DOM node
   */
  private void navigateToSiblingTag(boolean prev, Node selectedNode) {
    // The position manager decides visibility: a node that the view can place yields a non-null
    // PositionInfo.
    ViewManager viewMngr = _mEditor.getViewManager();
    PositionManager posMngr = viewMngr.getPositionManager();
    Node currNode = selectedNode;
    // The first candidate is the immediate sibling in the requested direction, which may be a text
    // node or any other node type.
    Node nodeToSelect = prev ? currNode.getPreviousSibling() : currNode.getNextSibling();
    // The loop ends in one of two ways: a sibling with a view position is found and the loop
    // breaks, or currNode climbs past the root and becomes null. While nodeToSelect is null, only
    // currNode moves upward and nodeToSelect is not recomputed.
    while (currNode != null) {
      if (nodeToSelect == null) {
        // Non-existing sibling - go to parent node
        currNode = currNode.getParentNode();
      } else {
        // See if the node is currently present in the view
        PositionInfo info = posMngr.createDocumentPositionInfo(nodeToSelect);
        // The PositionInfo is only tested for existence, so it is destroyed at once when it is
        // non-null.
        boolean visible = info != null;
        if (visible) {
          info.destroy();
          break;
        }
        // Siblings the view cannot place are skipped and the search steps past them. For example,
        // with siblings A, B and C where B has no view position, Tab on A passes over B and
        // selects C.
        currNode = nodeToSelect;
        nodeToSelect = prev ? currNode.getPreviousSibling() : currNode.getNextSibling();
      }
    } 
    if (nodeToSelect != null) {
      AbstractModel model = getModel();
      boolean ok = false;
      // The selection change gets its own transaction. The ok flag ensures that a commit which
      // throws XmlCommitException leads to a rollback in finally.
      model.startTransaction(new TransactionOptions("Select next node", true));
      try {
        model.getSelection().set(nodeToSelect);
        model.commitTransaction();
        ok = true;
      } catch (XmlCommitException exc) {
        ok = false;
      } finally {
        if (!ok) {
          model.rollbackTransaction();
        }
      }      
    }
  }

  /**
   * Text entry through the command path. It passes no position, so one is derived from the
   * selection, and passes asIs false, so pending styles are applied before the text.
   */
  protected void insertText(String text, CommandContext context) {
    insertText(text, null, false);
  }
  
  /**
   * Wraps one text insertion in a transaction. Any of the following leaves succedded false, so
   * finally rolls back and beeps: a null insert position, commitText returning false, or any
   * exception, including the XmlCommitException thrown by getInsertPosition.
   */
  private void insertText(String text, DomPosition insertPos, boolean asIs) {
    AbstractModel model = getView();
    boolean succedded = false;
    
    model.startTransaction(HtmlArb.getString(181));
    
    try {
      // Marks the current undoable edit as mergeable with what follows, so this insertion can join
      // the previous edit in undo.
      model.getBaseModel().getDomModel().markCurrentUndoableEditMergable();
      if (insertPos == null) {
        insertPos = getInsertPosition();
      }
      // The short-circuit means commitText is never called with a null position. In that case the
      // transaction is neither committed nor marked successful.
      if (insertPos != null && commitText(text, insertPos, asIs)) {
        model.commitTransaction();
        succedded = true;
      }
    } catch (XmlCommitException xce) {
      // ignore
      succedded = false;
    } catch (Exception exp) {
      succedded = false;
    } finally {
      if (!succedded) {
        model.rollbackTransaction();
        Toolkit.getDefaultToolkit().beep();
      }          
    }
  }
  
  /**
   * Uses the selection's cursor when there is one. Otherwise it deletes the selected content and
   * takes the position left behind, keeping it only if the metadata resolver finds a valid parent
   * there for getInsertionNodeKeys. It returns null when nothing was deleted, when no position
   * remains, or when no parent accepts the keys.
   */
  protected DomPosition getInsertPosition() throws XmlCommitException {
    LayoutXmlView view = getView();
    DomPosition insertPos = XmlDomUtils.analyzeSelection(view.getSelection()).cursor;
  
    if (insertPos == null) {
      // deleteSelection returns a collection. An empty one means nothing was removed, and
      // insertPos then stays null.
      boolean deletedOk = !XmlModelUtils.deleteSelection(getView(), "Delete", true).isEmpty();
      if (deletedOk) {
        insertPos = getDomPosition(view.getSelection());
        if (insertPos != null) {
          // flatten converts the position into a container node and child index, which is the form
          // getValidParent needs to test that slot.
          XmlDomUtils.Position pos = XmlDomUtils.flatten(insertPos);
          if (view.getWebAppMetadataResolver().getValidParent(pos.node, pos.index, getInsertionNodeKeys()) == null) {
            insertPos = null;
          }
        }
      }
    }
    
    return insertPos;
  }
  
  /**
   * Unless asIs is set, pending styles are applied first. They can wrap the position in new
   * elements such as bold or font, and the returned position lies inside them, so the text picks
   * up the formatting. The caret is then set to the position insertString returns. This
   * implementation always returns true; an override returning false makes insertText roll back.
   */
  protected boolean commitText(String text, DomPosition insertPos, boolean asIs) throws XmlCommitException {
    if (!asIs) {
      insertPos = applyNullStyles(getModel().getDocument(), insertPos);
    }
    DomPosition cursor = ModelDomUtil.insertString(getMetadataResolver(), insertPos, text);
    XmlDomUtils.setSelection(getView(), cursor);
    return true;
  }

  /**
   * Node keys that a deleted-selection position must accept. By default this is only the text key,
   * and subclasses can widen it.
   */
  protected List<XmlKey> getInsertionNodeKeys() {
    return TEXT_KEY_LIST;
  }

  /**
   * Always true here. The inner controller combines this hook with its base-class check, so both
   * must allow the insertion.
   */
  protected boolean canInsertText() {
    return true; // Let text component do the check
  }
  
  /**
   * The default feedback for a refused block, break or Tab command is a system beep. Subclasses
   * can override it.
   */
  protected void reportUnableToDoCommand(int cmdId) {
    Toolkit.getDefaultToolkit().beep();
  }

  /**
   * Registered with the command manager. The base text controller gets the first say on every
   * command, and the extra commands and insertion hooks call back into the outer instance. This
   * lets subclasses of the outer class change behavior by overriding its protected methods.
   */
  private class HtmlTextEditController
    extends AbstractTextEditController {

    HtmlTextEditController(Editor editor) {
      super(editor);
    }
    
    protected boolean canDoCommand(
      int cmdId,
      CommandContext context) {
      // Anything the base class accepts is accepted here without the checks below.
      if (super.canDoCommand(cmdId, context)) {
        return true;
      }
    
      // A refused block or break command both returns false and calls reportUnableToDoCommand, so
      // the user hears a beep.
      if (cmdId == INSERT_BLOCK_CMD_ID) {
        if (TextEditController.this.canInsertBlock()) {
          return true;
        } else {
          reportUnableToDoCommand(cmdId);
          return false;
        }
      } else if (cmdId == INSERT_BREAK_CMD_ID) {
        if (TextEditController.this.canInsertBreak()) {
          return true;
        } else {
          reportUnableToDoCommand(cmdId);
          return false;
        }
      } else if ((cmdId == CommandConstants.TAB_CMD.getId()) 
                 || (cmdId == CommandConstants.SHIFT_TAB_CMD.getId())) {
        // Tab key actions should be executed only if not inside a table
        Node node = context.getNode();
        // Tab is handled here only when no table encloses the node or the node is the table
        // itself. Inside a table, false is returned without any report.
        Node table = TableUtil.findTable(getMetadataResolver(), node);
        if (table == null || table == node) {
          // canType comes from the base class and is given the KeyStroke carried as the context's
          // input data.
          if (canType((KeyStroke)context.getInputData())) {
            return true;
          } else {
            reportUnableToDoCommand(cmdId);
            return false;
          }
        } else {
          return false;
        }
      }
      return false;
    }
    
    protected void reportUnableToDoCommand(int cmdId) {
      TextEditController.this.reportUnableToDoCommand(cmdId);
    }
    
    /**
     * Both the outer hook and the base-class check must allow text.
     */
    protected boolean canInsertText() {
      if (!TextEditController.this.canInsertText()) {
        return false;
      } else {
        return super.canInsertText();
      }
    }
    
    /**
     * Mirrors canDoCommand: the base class runs first, and only unhandled ids reach the branches
     * below.
     */
    protected boolean doCommand(int cmdId, CommandContext context) {
      if (super.doCommand(cmdId, context)) {
        return true;
      }
      
      if (cmdId == INSERT_BLOCK_CMD_ID) {
        TextEditController.this.insertBlock(context);
        return true;
      } else if (cmdId == INSERT_BREAK_CMD_ID) {
        TextEditController.this.insertBreak(context);
        return true;
      } else if ((cmdId == CommandConstants.TAB_CMD.getId()) 
                 || (cmdId == CommandConstants.SHIFT_TAB_CMD.getId())) {
        // See if the shift key is down, the Tab or the shift+Tab
        // is pressed and select the appropriate sibling
        keyTyped((KeyStroke) context.getInputData());
        return true;
      }
      return false;
    }

    /**
     * Tab with exactly one selected node moves the selection to the previous sibling when Shift is
     * held, or to the next sibling otherwise. Any other stroke, or a Tab with a caret or several
     * nodes selected, falls through to the base keyTyped.
     */
    protected void keyTyped(KeyStroke stroke) {
      if (stroke.getKeyCode() == KeyEvent.VK_TAB) {
        XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(TextEditController.this.getModel().getSelection());
        if (selState.nodes != null && selState.nodes.size() == 1) {
          // Shift is detected from the stroke's modifier mask, not from the command id.
          navigateToSiblingTag((stroke.getModifiers() & KeyEvent.SHIFT_MASK) != 0,
                               (Node) selState.nodes.get(0)) ;
          return;
        }
      }

      super.keyTyped(stroke);
    }
    
    /**
     * These overrides route base-class insertion through the outer class, so typed text gets
     * pending styles, transaction handling and outer overrides.
     */
    protected void insertText(String text, DomPosition insertPos, boolean asIs) {
      TextEditController.this.insertText(text, insertPos, asIs);
    }
    
    protected List<XmlKey> getInsertionNodeKeys() {
      return TextEditController.this.getInsertionNodeKeys();
    }
    
    protected DomPosition getInsertPosition() throws XmlCommitException {
      return TextEditController.this.getInsertPosition();
    }
  }

  // Null_Style constants
  private static final int BOLD_TEXT = 0;
  private static final int ITALIC_TEXT = 1;
  private static final int UNDERLINE_TEXT = 2;
  private static final int FONT_FACE = 3;
  private static final int FONT_SIZE = 4;
  private static final int FG_COLOR = 5;
  private static final int BG_COLOR = 6;
  private static final int ALIGN = 7;
  private static final int LINK = 8;
  /**
   * NUM_NULL_STYLES sizes the pending list. The ids are 0 to 8, and each one fits in the list at
   * most once.
   */
  private static final int NUM_NULL_STYLES = 9;

  /**
   * Pending style ids, with the oldest change first. Slots 0 through lastStyleChange are in use,
   * and updateNullStyle keeps each id unique, so nine slots are enough.
   */
  private int[] nullStyles = new int[NUM_NULL_STYLES];
  /**
   * A value of -1 means nothing is pending. applyNullStyles resets it to -1 after a pass.
   */
  private int lastStyleChange = -1;

  // Null style values
  private boolean boldText;
  private boolean italicText;
  private boolean underlineText;
  /**
   * The fontFace, fontSize, fgColor and bgColor fields hold the context's current value, while the
   * prev fields hold the event's old value. applyNullStyles uses the old value to test whether the
   * insertion point already sits inside that style before replacing or removing it.
   */
  private String fontFace;
  private String prevFontFace;
  private String fontSize;
  private String prevFontSize;
  private Color fgColor;
  private Color prevFgColor;
  private Color bgColor;
  private Color prevBgColor;
  private String align;
  private String linkHref;

  /**
   * For each recognized property, the listener reads the current state from the editor context
   * into the matching field, saves the old value for fonts and colors, and moves that style to the
   * end of the pending list. Property names are compared ignoring case, and unrecognized names are
   * ignored. Bold, italic, underline, align and link keep no old value, because their checks read
   * the document itself.
   */
  private PropertyChangeListener _mNullStyleListener = new PropertyChangeListener() {
  public void propertyChange(PropertyChangeEvent evt) {
    String propName = evt.getPropertyName();
      if (propName.equalsIgnoreCase("Bold")) {
        boldText = _mEditor.getEditorContext().getBooleanState("Bold");
        updateNullStyle(TextEditController.BOLD_TEXT);
      } else if (propName.equalsIgnoreCase("Italic")) {
        italicText = _mEditor.getEditorContext().getBooleanState("Italic");
        updateNullStyle(TextEditController.ITALIC_TEXT);
      } else if (propName.equalsIgnoreCase("Underline")) {
        underlineText = _mEditor.getEditorContext().getBooleanState("Underline");
        updateNullStyle(TextEditController.UNDERLINE_TEXT);
      } else if (propName.equalsIgnoreCase("FontFace")) {
        fontFace = _mEditor.getEditorContext().getStringState("FontFace");
        prevFontFace = (String) evt.getOldValue();
        updateNullStyle(TextEditController.FONT_FACE);
      } else if (propName.equalsIgnoreCase("FontSize")) {
        fontSize = _mEditor.getEditorContext().getStringState("FontSize");
        prevFontSize = (String) evt.getOldValue();
        updateNullStyle(TextEditController.FONT_SIZE);
      } else if (propName.equalsIgnoreCase("FgColor")) {
        fgColor = _mEditor.getEditorContext().getColorState("FgColor");
        prevFgColor = (Color) evt.getOldValue();
        updateNullStyle(TextEditController.FG_COLOR);
      } else if (propName.equalsIgnoreCase("BgColor")) {
        bgColor = _mEditor.getEditorContext().getColorState("BgColor");
        prevBgColor = (Color) evt.getOldValue();
        updateNullStyle(TextEditController.BG_COLOR);
      } else if (propName.equalsIgnoreCase("Align")) {
        align = _mEditor.getEditorContext().getStringState("Align");
        updateNullStyle(TextEditController.ALIGN);
      } else if (propName.equalsIgnoreCase("LinkHref")) {
        linkHref = _mEditor.getEditorContext().getStringState("LinkHref");
        updateNullStyle(TextEditController.LINK);
      }
    }
  };

  /**
   * With saveState set, the current context is first copied into the saved fields. Then every
   * style is queued in the fixed order bold through link. Because updateNullStyle moves an
   * existing id to the end, the list afterwards is exactly that order, ids 0 to 8, and the next
   * applyNullStyles reconsiders all of them.
   */
  private void updateNullStyles(boolean saveState) {
    if (saveState) {
      saveStyles();
    }
    updateNullStyle(TextEditController.BOLD_TEXT);
    updateNullStyle(TextEditController.ITALIC_TEXT);
    updateNullStyle(TextEditController.UNDERLINE_TEXT);
    updateNullStyle(TextEditController.FONT_FACE);
    updateNullStyle(TextEditController.FONT_SIZE);
    updateNullStyle(TextEditController.FG_COLOR);
    updateNullStyle(TextEditController.BG_COLOR);
    updateNullStyle(TextEditController.ALIGN);
    updateNullStyle(TextEditController.LINK);
  }

  /**
   * Keeps each id at most once, with the most recent change last. For example, with [BOLD,
   * FONT_SIZE, ITALIC] and lastStyleChange 2, updating BOLD shifts the list to [FONT_SIZE, ITALIC,
   * BOLD], and updating LINK then appends at index 3.
   */
  private void updateNullStyle(int styleId) {
    for (int i = 0; i <= lastStyleChange; i++) {
      if (nullStyles[i] == styleId) { // Move to last
        for (int j = i; j <= lastStyleChange - 1; j++) {
          nullStyles[j] = nullStyles[j + 1];
        }
        nullStyles[lastStyleChange] = styleId;
        return;
      }
    }
    // Reaching this line means the id was not in the list. Since the ids are unique and range from
    // 0 to 8, the index never goes past 8.
    nullStyles[++lastStyleChange] = styleId;
  }

  /**
   * Applies the pending styles at the insertion point in change order. Each transformation takes
   * the range left by the previous one, so later styles land inside earlier ones. It returns the
   * start of the final range, which is where the text or filler goes, and clears the pending list
   * after a full pass, even if no transformation ran. XmlCommitException propagates to the
   * caller's transaction.
   */
  private DomPosition applyNullStyles(Document doc, 
                                      DomPosition insertionPosition) 
                                         throws XmlCommitException {
                                           
    // With nothing pending, the position is returned unchanged and the document is not touched.
    if (lastStyleChange < 0) {
      return insertionPosition;
    }
                                           
    LayoutXmlView xmlView = getView();
    // The range starts out collapsed at the insertion position and may grow or move as wrappers
    // are added.
    DomRange insertionRange = TransformationUtil.getDomRangeFromDomPosition(insertionPosition);
    boolean insideAStyle = false;
    // Every inside-style test below checks this original target node, not the range produced by
    // earlier transformations.
    Node startNode = insertionPosition.getTargetNode();

    for (int i = 0; i <= lastStyleChange; i++) {
      switch (nullStyles[i]) {
      case BOLD_TEXT:
        insideAStyle = TransformationUtil.isInsideBoldStyle(xmlView, startNode);
        // A transformation runs only when the wanted state differs from the one in effect. Bold
        // wanted outside a bold style wraps the range (style true), and bold off inside a bold
        // style unwraps it (style false).
        if (boldText != insideAStyle) {
          insertionRange = _doInlineTransformation(new BoldHelper(), boldText, doc, insertionRange);
        }
        break;

      case ITALIC_TEXT:
        insideAStyle = TransformationUtil.isInsideItalicStyle(xmlView, startNode);
        if (italicText != insideAStyle) {
          insertionRange = _doInlineTransformation(new ItalicHelper(), italicText, doc, insertionRange);
        }
        break;

      case UNDERLINE_TEXT:
        insideAStyle = TransformationUtil.isInsideUnderlineStyle(xmlView, startNode);
        if (underlineText != insideAStyle) {
          insertionRange = _doInlineTransformation(new UnderlineHelper(), underlineText, doc, insertionRange);
        }
        break;

      case FG_COLOR:
        boolean isInside = TransformationUtil.isInsideFgColor(xmlView, startNode, prevFgColor);
        boolean style = false, nop = false;
        // Decision table: inside the previous color with a new non-null color that differs means
        // style; the same color means nothing; inside with the color cleared means unstyle,
        // because both flags stay false. Outside the previous color, a null color means nothing
        // and any color means style.
        if (isInside) {
          if ((fgColor != null) && (fgColor != prevFgColor)) {
            style = true;
          } else if ((fgColor != null) && (fgColor == prevFgColor)) {
            nop = true;
          }
        } else {
          if (fgColor == null) {
            nop = true;
          } else {
            style = true;
          }
        }
        if (!nop) {
          TransformationManager txnManager = TransformationManager.getTransformationManager();
          // The helper is built for the new color. In the unstyle case that color is null, and the
          // helper is passed to the unstyle transformation.
          StyleTransformationHelper fgHelper = txnManager.getFgColorHelper(fgColor);
          insertionRange = _doInlineTransformation(fgHelper, style, doc, insertionRange);
        }
        break;
          
      case BG_COLOR:
        isInside = TransformationUtil.isInsideBgColor(xmlView, startNode, prevBgColor);
        style = false; nop = false;
        if (isInside) {
          if ((bgColor != null) && (bgColor != prevBgColor)) {
            style = true;
          } else if ((bgColor != null) && (bgColor == prevBgColor)) {
            nop = true;
          }
        } else {
          if (bgColor == null) {
            nop = true;
          } else {
            style = true;
          }
        }
        if (!nop) {
          TransformationManager txnManager = TransformationManager.getTransformationManager();
          StyleTransformationHelper bgHelper = txnManager.getBgColorHelper(bgColor);
          insertionRange = _doInlineTransformation(bgHelper, style, doc, insertionRange);
        }
        break;
            
      case FONT_FACE:
        // The value "Default" counts as no face for both the current and the previous choice. For
        // example, going from Arial to Default inside an Arial span gives fF null and isInside
        // true, so neither flag is set and the span is unstyled.
        String fF = fontFace;
        if ((fF != null) && (fF.compareTo("Default") == 0)) {
          fF = null;
        }
        String pFF = prevFontFace;
        if ((pFF != null) && (pFF.compareTo("Default") == 0)) {
          pFF = null;
        }
        isInside = TransformationUtil.isInsideFontFaceStyle(xmlView, startNode, pFF);
        style = false; nop = false;
        if (isInside) {
          if (fF != null) {
            if (!fF.equals(pFF)) {
              style = true;
            } else {
              nop = true;
            }
          }
        } else {
          if (fF == null) {
            nop = true;
          } else {
            style = true;
          }
        }
        if (!nop) {
          TransformationManager txnManager = TransformationManager.getTransformationManager();
          StyleTransformationHelper faceHelper = txnManager.getFontFaceHelper(fF);
          insertionRange = _doInlineTransformation(faceHelper, style, doc, insertionRange);
        }
        break;

      case FONT_SIZE:           
        String fS = fontSize;
        // "None" plays the same role for font size that "Default" plays for face: it turns the
        // value into null before the inside test and the decision.
        if ((fS != null) && (fS.compareTo("None") == 0)) {
          fS = null;
        }
        String pFS = prevFontSize;
        if ((pFS != null) && (pFS.compareTo("None") == 0)) {
          pFS = null;
        }
        isInside = TransformationUtil.isInsideFontSizeStyle(xmlView, startNode, pFS);
        style = false; nop = false;
        if (isInside) {
          if (fS != null) {
            if (!fS.equals(pFS)) {
              style = true;
            } else {
              nop = true;
            }
          }
        } else {
          if (fS == null) {
            nop = true;
          } else {
            style = true;
          }
        }
        if (!nop) {
          TransformationManager txnManager = TransformationManager.getTransformationManager();
          StyleTransformationHelper faceHelper = txnManager.getFontSizeHelper(fS);
          insertionRange = _doInlineTransformation(faceHelper, style, doc, insertionRange);
        }
        break;
          
      case ALIGN:    
        // Alignment is a block style. It is applied only when both the range's alignment and the
        // chosen one are known and differ ignoring case, so "Left" against "left" changes nothing.
        // This case never removes an alignment.
        String textAlign = TransformationUtil.getAlign(xmlView, insertionRange);
        if ((textAlign != null) && (align != null) && 
            (textAlign.compareToIgnoreCase(align) != 0)) {
          TransformationManager txnManager = TransformationManager.getTransformationManager();
          StyleTransformationHelper alignHelper = txnManager.getAlignHelper(align);
          insertionRange = _doBlockTransformation(alignHelper, true, doc, insertionRange);
        }
        break;
        
      case LINK:       
        isInside = TransformationUtil.isInsideLink(xmlView, startNode, null);
        // The flags start as no-op with style on. Inside a link with the href cleared means
        // unstyle, and outside a link with an href set means wrap in a link. Every other
        // combination, including a changed href while inside a link, does nothing here.
        nop = true; style = true;
        if (isInside && (linkHref == null)) {
          nop = false; style = false;
        } else if (!isInside && (linkHref != null)) {
          nop = false;
        } 
        if (!nop) {
          TransformationManager txnManager = TransformationManager.getTransformationManager();
          StyleTransformationHelper linkHelper = txnManager.getLinkHelper(linkHref);
          insertionRange = _doInlineTransformation(linkHelper, style, doc, insertionRange);
        }
        break;
      }
    }

    lastStyleChange = -1;
    // The insertion point is the start of the last range, which can sit inside wrappers the
    // transformations created.
    return insertionRange.getStart();
  }

  /**
   * Re-applies the saved alignment to the last range of the current selection when that range's
   * alignment differs ignoring case or is missing. A null saved alignment does nothing. It relies
   * on savedAlign from saveStyles, which splitExistingBlock ensures by calling
   * updateNullStyles(true) first.
   */
  private void setSavedBlockStyles() throws XmlCommitException {
    LayoutXmlView xmlView = getView();
    DomRange ranges[] = TransformationUtil.getDomRangesFromSelection(xmlView.getSelection());
    if (ranges.length > 0) {
      DomRange lastRange = ranges[ranges.length-1];
      // Restore the saved block styles
      String textAlign = TransformationUtil.getAlign(xmlView, lastRange);
      if (((textAlign != null) && (savedAlign != null) && 
           (textAlign.compareToIgnoreCase(savedAlign) != 0)) || 
          ((textAlign == null) && (savedAlign != null))) {
        TransformationManager txnManager = TransformationManager.getTransformationManager();
        StyleTransformationHelper alignHelper = txnManager.getAlignHelper(savedAlign);
        _doBlockTransformation(alignHelper, true, xmlView.getBaseModel().getDocument(), lastRange);
      }    
    }
  }  
  
  /**
   * Chooses the shared block style or unstyle transformation, gives it the helper, and runs it
   * only if canTransform allows. The input range comes back unchanged when the transformation is
   * skipped or when doTransform returns null, so callers always keep a usable range.
   */
  private DomRange _doBlockTransformation(StyleTransformationHelper helper, boolean style, Document doc,
                                          DomRange insertionRange)
      throws XmlCommitException {
    TransformationManager txnManager = TransformationManager.getTransformationManager();
    Transformation transf;

    if (style) {
      BlockStyleTransformation blockTransf = txnManager.getBlockStyleTransformation();
      blockTransf.setStyleTransformationHelper(helper);
      transf = blockTransf;
    } else {
      BlockUnStyleTransformation unTransf = txnManager.getBlockUnStyleTransformation();
      unTransf.setStyleTransformationHelper(helper);
      transf = unTransf;
    }
    LayoutXmlView xmlView = getView();
    if (transf.canTransform(xmlView, insertionRange)) {
      DomRange retValue = transf.doTransform(xmlView, doc, insertionRange);
      if (retValue != null) {
        insertionRange = retValue;
      }
    }
    return insertionRange;
  }

  private DomRange _doInlineTransformation(StyleTransformationHelper helper, boolean style, Document doc,
                                           DomRange insertionRange)
      throws XmlCommitException {
    TransformationManager txnManager = TransformationManager.getTransformationManager();
    Transformation transf;
    // The helper gets the document's HTML namespace before use, so the wrapper elements it creates
    // belong to that namespace.
    helper.setNamespace(XmlDomUtils.getHtmlNamespace(doc, getView().getContext()));

    if (style) {
      InlineStyleTransformation biTransf = txnManager.getInlineStyleTransformation();
      biTransf.setStyleTransformationHelper(helper);
      transf = biTransf;
    } else {
      // The inline unstyle transformation is created fresh on each call, while the style
      // transformation is the manager's shared instance and is reconfigured each time.
      InlineUnStyleTransformation unTransf = new InlineUnStyleTransformation();
      unTransf.setStyleTransformationHelper(helper);
      transf = unTransf;
    }
    LayoutXmlView xmlView = getView();
    if (transf.canTransform(xmlView, insertionRange)) {
      DomRange retValue = transf.doTransform(xmlView, doc, insertionRange);
      if (retValue != null) {
        insertionRange = retValue;
      }
    }
    return insertionRange;
  }
  
  // Saved style values
  private boolean savedBoldText;
  private boolean savedItalicText;
  private boolean savedUnderlineText;
  private String savedFontFace;
  private String savedFontSize;
  private Color savedFgColor;
  private Color savedBgColor;
  private String savedAlign;

  /**
   * Takes a snapshot of the context's current styles before Enter changes the document.
   * restoreStylesToContext writes them back, and setSavedBlockStyles reuses savedAlign. The link
   * href is not part of the snapshot.
   */
  private void saveStyles() {
    savedBoldText = _mEditor.getEditorContext().getBooleanState("Bold");   
    savedItalicText = _mEditor.getEditorContext().getBooleanState("Italic");
    savedUnderlineText = _mEditor.getEditorContext().getBooleanState("Underline");
    savedFgColor = _mEditor.getEditorContext().getColorState("FgColor");
    savedBgColor = _mEditor.getEditorContext().getColorState("BgColor");
    savedFontFace = _mEditor.getEditorContext().getStringState("FontFace");
    savedFontSize = _mEditor.getEditorContext().getStringState("FontSize");
    savedAlign = _mEditor.getEditorContext().getStringState("Align");
  }

  /**
   * Copies the saved values into locals first, so the deferred runnable writes the values from
   * this call even if saveStyles runs again before it executes. invokeLater runs the writes on the
   * Swing event thread after the current event finishes.
   */
  private void restoreStylesToContext() {
    final boolean boldText           = savedBoldText;
    final boolean italicText         = savedItalicText;    
    final boolean underlineText      = savedUnderlineText; 
    final Color fgColor              = savedFgColor;       
    final Color bgColor              = savedBgColor;       
    final String fontFace            = savedFontFace;      
    final String fontSize            = savedFontSize;      
    final String align               = savedAlign;         

    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          _mEditor.getEditorContext().setState("Bold", boldText); 
          _mEditor.getEditorContext().setState("Italic", italicText);
          _mEditor.getEditorContext().setState("Underline", underlineText);
          _mEditor.getEditorContext().setState("FgColor", fgColor);
          _mEditor.getEditorContext().setState("BgColor", bgColor);
          _mEditor.getEditorContext().setState("FontFace", fontFace);
          _mEditor.getEditorContext().setState("FontSize", fontSize); 
          _mEditor.getEditorContext().setState("Align", align);       
        }
    }); 
  }

  /**
     * Returns whether a line break can be inserted.
     * @return true, if a break can be inserted
   */
  private boolean canInsertBreak() {
    boolean canTransform = false;

    LayoutXmlView view = getView();

    // canTransform reads the document, so it runs under the view's read lock, which is released in
    // finally even if the check throws.
    view.acquireReadLock();

    try {
      // A null range is passed, the same way insertBreak calls doTransform.
      canTransform = getLineBreakTransformation().canTransform(view, null);
    } finally {
      view.releaseReadLock();
    }

    return canTransform;
  }
  
  /**
   * Handles Shift+Enter. The selected range is deleted and the break is inserted in one unnamed
   * transaction. An XmlCommitException rolls everything back silently, without the beep that
   * insertText gives.
   */
  private void insertBreak(CommandContext context) {
    LayoutXmlView view = getView();
    boolean ok = false;

    view.startTransaction(new TransactionOptions(null));

    try {
      // A selected range is deleted first, as typing over it does; the break goes at the caret left.
      if (XmlDomUtils.analyzeSelection(view.getSelection()).range != null)
        XmlModelUtils.deleteSelection(view, "Delete", true);
      getLineBreakTransformation().doTransform(view, view.getDocument(), null);

      view.commitTransaction();
      ok = true;
    } catch (XmlCommitException e) {
    } finally {
      if (!ok) {
        view.rollbackTransaction();
      }
    }
  }

  /**
   * The line-break transformation is created on first use and reused afterward.
   */
  private Transformation getLineBreakTransformation() {
    if (_mLineBreakTransformation == null) {
      _mLineBreakTransformation = new LineBreakTransformation();
    }

    return _mLineBreakTransformation;
  }    


    /**
     * Enter is allowed only with a caret that is not on an attribute. In a list item, when the
     * enclosing block or foreign node and the item are related per isNodeOrDescendant, a paragraph
     * must be placeable at the cursor; otherwise the answer is true. Outside lists, an enclosing
     * block must exist and accept a paragraph. With no cursor, the answer is false.
     */
    private boolean canInsertBlock() {
        Selection selectionModel = getSelection();
        DomPosition cursor = getDomPosition(selectionModel);
        if (cursor != null) {
            if (cursor.hasAttributeQName()) {
                return false;
            }
            boolean canTransform = false;
            XmlDomUtils.Position flatten = XmlDomUtils.flatten(cursor);
            Node node = flatten.node;
            int offset = flatten.index;
            Node blockOrForeign = XmlDomUtils.getEnclosingBlockOrForeignNode(getMetadataResolver(), node);
            Node listItem = XmlDomUtils.getAncestorOrNode(node, HtmlMetadataKeys.LI_EL);
            if (listItem != null) {
                if (blockOrForeign != null && DomUtils.isNodeOrDescendant(blockOrForeign, listItem)) {
                    ElementDef paragraphDef = getElementDef(XmlDomUtils.getHtmlNamespace(node, getModel().getContext()),
                                                            HtmlMetadataKeys.P_EL_NAME.toLowerCase());
                    XmlKey paragraphKey = ImmutableXmlKey.createElementKey(paragraphDef.getQualifiedName());
                    // getPotentialParentXmlKey returns non-null when some parent at the cursor
                    // could take a p element.
                    canTransform = getMetadataResolver().getPotentialParentXmlKey(cursor, null, Collections.singletonList(paragraphKey)) != null;
                } else {
                    canTransform = true;
                }
            } else if (blockOrForeign != null) {
                ElementDef paragraphDef = getElementDef(XmlDomUtils.getHtmlNamespace(node, getModel().getContext()),
                                                        HtmlMetadataKeys.P_EL_NAME.toLowerCase());
                XmlKey paragraphKey = ImmutableXmlKey.createElementKey(paragraphDef.getQualifiedName());
                canTransform = getMetadataResolver().getPotentialParentXmlKey(cursor, null, Collections.singletonList(paragraphKey)) != null;
            }
            return canTransform;
        }
        return false;
    }


  /**
   * Handles Enter. It finds the table cell, list item and foreign ancestor around the caret, and
   * then, in one transaction, either splits the list item or inserts or splits a paragraph. It
   * then restores the alignment that was in effect before. A selected range is deleted first, and
   * the method then repeats on the caret that remains.
   */
  private void insertBlock(CommandContext context) {
    Selection selectionModel = getSelection();
    DomPosition cursor = getDomPosition(selectionModel);
    if (cursor != null) {
      XmlDomUtils.Position flatten = XmlDomUtils.flatten(cursor);
      Node node = flatten.node;
      int offset = flatten.index;

      // Check if we're inside a table cell
      Node tableCell = XmlDomUtils.getAncestorOrNode(node, new Object[] {HtmlMetadataKeys.TD_EL, 
                                                                         HtmlMetadataKeys.TH_EL});
      // Check if we're inside a list item, in order to know 
      // whether to add a new list item next to the current one
      Node listItem = XmlDomUtils.getAncestorOrNode(node, HtmlMetadataKeys.LI_EL);
      // Check if we're inside foreign content
      Node foreignBlock = node;
      // Climbs to the nearest ancestor that the grammar provider marks as foreign content.
      while ((foreignBlock != null) && !XmlDomUtils.isForeignContent(foreignBlock, getGrammarProvider())) {
        foreignBlock = foreignBlock.getParentNode();
      }
      // Exclude the scenario that entire text is foreign
      if (foreignBlock == DomUtils.getOwnerDocument(node)) {
        foreignBlock = null;
      }

      // The alignment is captured before any edit, so the new block can be given the same
      // alignment afterward.
      String oldAlign = align;

      // Check for special list wrapping
      // Don't do special list wrapping in a table cell or inside foreign content
      boolean inListItem = (listItem != null);
      // The list path is kept only when the list item relates to the enclosing table cell or
      // foreign block per isNodeOrDescendant. Otherwise Enter inserts a paragraph instead of a new
      // item.
      if (inListItem) {
        if (tableCell != null) {
          inListItem = DomUtils.isNodeOrDescendant(listItem, tableCell);
        }
        if (foreignBlock != null) {
          inListItem = DomUtils.isNodeOrDescendant(listItem, foreignBlock);
        }
      }
      final String txName = HtmlArb.getString(180);
      final AbstractModel model = getModel();
      boolean succeded = false;
      
      // This listener listens for any changes to the model, and in case, it
      // restores the null styles previously saved to the context.
      XmlModelListener styleRestorer = new XmlModelAdapter() {
          public void modelChanged(XmlModelEvent event) {
              model.getBaseModel().removeModelListener(this); // We need to remove this from listening
              restoreStylesToContext();
          }
      };
      
      model.startTransaction(txName);

      try {
        model.getBaseModel().getDomModel().markCurrentUndoableEditMergable();
        // A selected range is deleted first, as typing over it does, and Enter is then done again
        // at the caret left behind, in this same transaction.
        if (XmlDomUtils.analyzeSelection(selectionModel).range != null &&
            !XmlModelUtils.deleteSelection(getView(), "Delete", true).isEmpty()) {
          insertBlock(context);
          model.commitTransaction();
          succeded = true;
          return;
        }

        // Save the styles
        saveStyles();
        // Add style restoring listener to the model
        model.getBaseModel().addModelListener(styleRestorer);
        
        // Deselect the current selection
        selectionModel.clear();
        // The selection is cleared before the edit, and insertInLI or insertParagraph sets the new
        // caret.
        if (inListItem) {
          insertInLI(node, offset, listItem);
        } else {
          insertParagraph(node, offset);
        }

        // See whether the align changed and reset it
        DomPosition currentCursor = getDomPosition(selectionModel);
        // If the new caret's block has a different alignment from oldAlign, or has none, oldAlign
        // is applied to a collapsed range at the caret. A null oldAlign changes nothing.
        if (currentCursor != null) {
          DomRange range = DomRange.create(currentCursor, currentCursor, model.getTreeTraversal());
          String textAlign = TransformationUtil.getAlign(getView(), range);
          if (((textAlign != null) && (oldAlign != null) && 
               (textAlign.compareToIgnoreCase(oldAlign) != 0)) || 
              ((textAlign == null) && (oldAlign != null))) {
            TransformationManager txnManager = TransformationManager.getTransformationManager();
            StyleTransformationHelper alignHelper = txnManager.getAlignHelper(oldAlign);
            _doBlockTransformation(alignHelper, true, model.getDocument(), range);
          }
        }

        model.commitTransaction();
        succeded = true;
      } 
      catch (XmlCommitException xce) {
          succeded = false;
      } 
      finally {
          // On failure, the listener is removed before the rollback, so it does not fire on the
          // rolled-back state. On success, it stays until the next model change.
          if (!succeded) {
            model.getBaseModel().removeModelListener(styleRestorer);        
            model.rollbackTransaction();
          }
      }
    }
  }

  /**
   * Create new list item or make and switch to a paragraph if it is the last entry
   */
  private void insertInLI(Node node, int offset, Node listItem) throws XmlCommitException {
    // Enter in an empty last item leaves the list. For example, in a ul holding "a" and an empty
    // item, the empty item is removed and a paragraph is inserted after the ul. A grandparent is
    // required so that the insertion point can move above the list.
    if (lastEmptyListItem(listItem) && (listItem.getParentNode() != null) &&
        (listItem.getParentNode().getParentNode() != null)) {
      // Delete the list node and replace with paragraph
      Node listNode = listItem;
      Node insertionNode = listItem.getParentNode();
      int insetionOffset = DomUtils.getChildIndex(listItem);
      Object parentKey = MetadataUtils.getNodeId(listItem.getParentNode());
      // When the item's parent is ol or ul, the insertion point becomes the grandparent, just
      // after the list. Otherwise it stays at the item's own index in its parent.
      if (HtmlMetadataKeys.OL_EL.equals(parentKey) || 
          HtmlMetadataKeys.UL_EL.equals(parentKey)) {
        insertionNode = listItem.getParentNode().getParentNode();
        insetionOffset = DomUtils.getChildIndex(listItem.getParentNode()) + 1;
      }
      // The li definition uses the namespace of the insertion node and is looked up before the
      // item is removed.
      ElementDef listItemDef = getElementDef(XmlDomUtils.getHtmlNamespace(insertionNode, getModel().getContext()), 
                                             HtmlMetadataKeys.LI_EL_NAME.toLowerCase());
      // Delete the list node
      listItem.getParentNode().removeChild(listItem);
      // Propagate insert upwards until we find the first ancestor
      // that can contain LIs and add a new vble of the block type
      Object parentMetadataKey = MetadataUtils.getNodeId(insertionNode);
      // For a list nested inside an item, the insertion point moves one more level up, to just
      // after that enclosing item. The result is then a new item in the outer list rather than a
      // paragraph.
      if (parentMetadataKey.equals(HtmlMetadataKeys.LI_EL)) {
        if (insertionNode.getParentNode() != null) {
          insetionOffset = DomUtils.getChildIndex(insertionNode) + 1;
          insertionNode = insertionNode.getParentNode();
          parentMetadataKey = MetadataUtils.getNodeId(insertionNode);
        }
      }
      // In an ol or ul, an empty li is inserted with the caret at offset 0. Anywhere else, a p
      // holding a no-break space is inserted, and the caret goes at the start of that text.
      if (parentMetadataKey.equals(HtmlMetadataKeys.OL_EL) ||
          parentMetadataKey.equals(HtmlMetadataKeys.UL_EL)) {
        Node newListItem = createNode(insertionNode, listItemDef);
        DomUtils.insertChildAtIndex(newListItem, insertionNode, insetionOffset);
        select(newListItem, 0, getModel());
      } else {
        ElementDef paragraphDef = getElementDef(XmlDomUtils.getHtmlNamespace(insertionNode, getModel().getContext()), 
                                                HtmlMetadataKeys.P_EL_NAME.toLowerCase());
        Node newParagraph = createNode(insertionNode, paragraphDef);
        Node textNode = XmlDomUtils.createNbspTextNode(DomUtils.getOwnerDocument(insertionNode));
        newParagraph.appendChild(textNode);
        DomUtils.insertChildAtIndex(newParagraph, insertionNode, insetionOffset);
        select(textNode, 0, getModel());
      }
    } else {
      // Any other item is split like a paragraph, with li as the element type for the new half.
      ElementDef listItemDef = getElementDef(XmlDomUtils.getHtmlNamespace(listItem, getModel().getContext()), 
                                             HtmlMetadataKeys.LI_EL_NAME.toLowerCase());
      splitExistingBlock(listItem, node, offset, listItemDef);
    }
  }

  /**
   * True only when the list has at least two children, the item is the last child, and its content
   * is only empty text or empty style-only elements (white space between the items aside). A list
   * with a single item never counts.
   */
  private boolean lastEmptyListItem(Node listItem) {
    // listSize counts children that are not empty text, so white space between items does not
    // count as an item.
    Node list = listItem.getParentNode();
    int listSize = 0;
    for (Node child = (list == null) ? null : list.getFirstChild(); child != null; child = child.getNextSibling())
      if (!XmlDomUtils.isEmptyTextNode(child))
        listSize++;
    
    if (listSize < 2) {
      return false;
    }
    
    Node next = listItem.getNextSibling();
    // White-space text after the item is skipped, so an item followed only by formatting white
    // space still counts as last.
    while (XmlDomUtils.isEmptyTextNode(next))
      next = next.getNextSibling();
    boolean isLast = ((list != null) && (next == null));

    // An item with no children is empty, so the answer depends only on whether it is last.
    if (XmlDomUtils.getChildCount(listItem) == 0) {
      return isLast;
    }

    for (Node child = listItem.getFirstChild(); 
        (child != null); child = child.getNextSibling()) {
      if (!XmlDomUtils.isEmptyTextNode(child) && !isEmptyOrStyleOnly(child)) {
        return false;
      }
    }
    
    return isLast;
  }

  /**
   * Returns true if this node contains no visible formatting 
   * and same is true for all its children
   * @param node Node to inspect
   * @return true, if node is empty or styles only
   */
  private boolean isEmptyOrStyleOnly(Node node) {
    // Non-element nodes return false. Callers test isEmptyTextNode first, so empty text is
    // accepted before this check is reached.
    if (node.getNodeType() != Node.ELEMENT_NODE) {
      return false;
    }
    Object nodeID = MetadataUtils.getNodeId(node);
    // Only font, a, b, i, em and strong qualify, and every child must also be empty text or
    // qualify. For example, b containing an empty i is true, b containing "x" is false, and span
    // is always false.
    if (nodeID.equals(HtmlMetadataKeys.FONT_EL) ||
        nodeID.equals(HtmlMetadataKeys.A_EL) ||
        nodeID.equals(HtmlMetadataKeys.B_EL) ||
        nodeID.equals(HtmlMetadataKeys.I_EL) ||
        nodeID.equals(HtmlMetadataKeys.EM_EL) ||
        nodeID.equals(HtmlMetadataKeys.STRONG_EL)) {
      // See if all children conform to the same style
      for (Node child = node.getFirstChild(); 
           (child != null); child = child.getNextSibling()) {
        if (!XmlDomUtils.isEmptyTextNode(child) && !isEmptyOrStyleOnly(child)) {
          return false;
        }
      }
    } else {
      return false;
    }
    return true;
  }
  
  /**
   * Splits at the caret according to the enclosing block. Inside a p, the paragraph is split. In a
   * block that can contain a p, the inline runs before and after the caret are wrapped into
   * paragraphs. In any other block that has a parent, the block is split or cloned.
   */
  private void insertParagraph(Node node, int offset) throws XmlCommitException {
    LayoutXmlView view = getView();
    WebAppMetadataResolver metadataResolver = getMetadataResolver();
    Node block = XmlDomUtils.getEnclosingBlockOrForeignNode(metadataResolver, node);
    ElementDef paragraphDef = getElementDef(XmlDomUtils.getHtmlNamespace(node, view.getContext()), 
                                            HtmlMetadataKeys.P_EL_NAME.toLowerCase());
    XmlKey paragraphKey = ImmutableXmlKey.createElementKey(paragraphDef.getQualifiedName());
    
    if (HtmlMetadataKeys.P_EL.equals(MetadataUtils.getNodeId(block))) {
      // If we're already inside a paragraph, we split the existing paragraph
      splitExistingBlock(block, node, offset, paragraphDef);
    } else if (metadataResolver.getValidParent(block, Collections.singletonList(paragraphKey)) == block) {
      // If this is a block that can contain Ps, just try to insert one
      int splitOffset;
      
      // The flattened index already counts children of the block. For example, with div children
      // [text, img] and offset 1, the split point is 1.
      if (block == node) { // text is a direct child of block - don't split deep
          splitOffset = offset;
      } else {
        // splitDeep splits every level up to the block and returns the position between the two
        // halves. Its flattened index is the split point among the block's children.
        DomPosition splitPos = ModelDomUtil.splitDeep(node, offset, block);
        splitOffset = XmlDomUtils.flatten(splitPos).index;
      }
      
      // Collect any inline blocks before the split
      boolean insertedPrevParagraph = false;
      int prevInlineOffset = splitOffset;
      
      // Walks left from the split over children that are neither blocks nor invalid inside a p.
      // For example, with children [h1, "ab", b] and splitOffset 3, b and "ab" pass and h1 stops
      // the walk, leaving prevInlineOffset at 1.
      for (int i = splitOffset - 1; i >= 0; i--) {
        Node child = DomUtils.getChildAtIndex(block, i);
        
        if (ModelQueryUtils.isOrHasBlock(metadataResolver, child) ||
            !metadataResolver.isValidInsertion(paragraphKey, child)) { // block or u-text
          break;
        } else {
          prevInlineOffset--;
        }
      }
      
      if (prevInlineOffset != splitOffset) {
        Node prevParagraph = createNode(block, paragraphDef);
        
        // Move child nodes into the new paragraph
        while (splitOffset != prevInlineOffset) {
          --splitOffset;
          Node child = DomUtils.getChildAtIndex(block, splitOffset);
          block.removeChild(child);
          DomUtils.insertChildAtIndex(child, prevParagraph, 0);
        }
        
        // Insert the new paragraph into the document
        ModelDomUtil.insertChildAtIndex(view, prevParagraph, block, splitOffset++);
        insertedPrevParagraph = true;
      } else if (splitOffset == 0) { // close to beginning - add an empty paragraph
        Node prevParagraph = createNode(block, paragraphDef);
        prevParagraph.appendChild(XmlDomUtils.createNbspTextNode(DomUtils.getOwnerDocument(block))); // keeps it visible
        ModelDomUtil.insertChildAtIndex(view, prevParagraph, block, splitOffset++);
        insertedPrevParagraph = true;
      }
      
      // Iterate over all inline (text) nodes after the split.
      // If there are any, the nodes should be placed in a new paragraph
      // and it's start position should be selected.
      // Otherwise, the caret should be placed in the inserted paragraph.
      int numberOfInlinesAfter = 0;
      // The walk counts every inline child after the split, but only non-empty text or elements
      // make contentAfter true.
      boolean contentAfter = false; // white space alone makes no paragraph of its own
      int size = XmlDomUtils.getChildCount(block);
      for (int i = splitOffset; i < size; i++) {
        Node child = DomUtils.getChildAtIndex(block, i);
        
        if (ModelQueryUtils.isOrHasBlock(metadataResolver, child) ||
            (!metadataResolver.isValidInsertion(paragraphKey, child))) { // block or u-text
          break;
        } else {
          numberOfInlinesAfter++;
          contentAfter |= !XmlDomUtils.isEmptyTextNode(child);
        }
      }
      
      // With real content after the caret, those children move into a new paragraph and the caret
      // goes to its leftmost leaf. Otherwise an empty paragraph with a no-break space takes the
      // caret.
      if (contentAfter) {
        // Move all inline blocks after the caret into a new paragraph
        Node newParagraph = createNode(block, paragraphDef);
        
        while (numberOfInlinesAfter-- > 0) {
          Node child = DomUtils.getChildAtIndex(block, splitOffset);
          block.removeChild(child);
          newParagraph.appendChild(child);
        }
        
        ModelDomUtil.insertChildAtIndex(view, newParagraph, block, splitOffset);
        selectLeftmostLeafStart(newParagraph, view);
      } else {
        Node newParagraph = createNode(block, paragraphDef);        
        Node textNode = XmlDomUtils.createNbspTextNode(DomUtils.getOwnerDocument(block));
        newParagraph.appendChild(textNode);
        ModelDomUtil.insertChildAtIndex(view, newParagraph, block, splitOffset);
        select(textNode, 0, view);
      }
    } else if (block.getParentNode() != null) {  // Split if at > block level
      // First, split at the existing block level
      Node newBlock = ModelDomUtil.splitDeep(node, offset, block.getParentNode(), true, false);
      // When the split made a new block, the caret moves to its start. When nothing was split off,
      // a clone of the block is added. The clone goes after the block when splitDeep returned
      // null, and before it otherwise, the caret then going back to the start of the block.
      if ((newBlock != null) && (newBlock != block)) {
        selectLeftmostLeafStart(newBlock, view);
      } else {
        // We're loosing a parent, we're at the end of the block, so 
        // make/increment the block
        Node container = block.getParentNode();
        
        // For example, with the block at index 3: when splitDeep returns null, the clone goes at
        // index 4 and keeps the caret. When splitDeep returns the block itself, the clone goes at
        // index 3 before it, and the caret then moves to the start of the block.
        int insertionIndex = DomUtils.getChildIndex(block);
        boolean selectInNext = (newBlock == null);
        if (newBlock == null) {
          insertionIndex++;
        }

        // The new block is of the same type and carries the 
        // same attributes as its preceding block
        newBlock = XmlDomUtils.cloneWithAttributes(block);
        DomUtils.insertChildAtIndex(newBlock, container, insertionIndex);
        // a no-break space keeps the empty block visible and takes the caret, as in a new paragraph
        Node textNode = XmlDomUtils.createNbspTextNode(DomUtils.getOwnerDocument(block));
        newBlock.appendChild(textNode);
        select(textNode, 0, view);
        if (!selectInNext) {
          selectLeftmostLeafStart(block, view);
        }
      }
    }    
  }

  /**
   * Splits blockNode at the caret. If the split yields a new block, the caret goes to its start.
   * Otherwise an empty element of blockElDef is inserted after or before blockNode. Pending styles
   * are rebuilt inside it, a no-break space takes the caret, and the saved alignment is
   * re-applied.
   */
  private void splitExistingBlock(Node blockNode, Node node, int offset, ElementDef blockElDef) 
    throws XmlCommitException {
    AbstractModel model = getModel();

    // This both takes the snapshot that setSavedBlockStyles reads and queues every style. When the
    // new-block branch runs, applyNullStyles is not called, so the styles stay pending and apply
    // to the next typed text.
    updateNullStyles(true);

    Node container = blockNode.getParentNode();
    
    // First, split at the existing block level
    Node newBlockNode = ModelDomUtil.splitDeep(node, offset, container, true, false);

    if ((newBlockNode != null) && (newBlockNode != blockNode)) {
      // The positions is already in a new paragraph - select the leftmost leaf node start 
      selectLeftmostLeafStart(newBlockNode, model);
    } else {
      // The same placement rule as in insertParagraph: a null result puts the new element after
      // blockNode and keeps the caret there, while returning blockNode itself puts it before and
      // then moves the caret back.
      int insertOffset = DomUtils.getChildIndex(blockNode);
      boolean selectInNext = (newBlockNode == null);
      if (newBlockNode == null) {
        insertOffset++;
      }
      
      newBlockNode = createNode(blockNode, blockElDef);
      DomUtils.insertChildAtIndex(newBlockNode, container, insertOffset);
      
      DomPosition position = DomPositionFactory.inside(newBlockNode);
      
      // The returned position may lie inside wrappers created for bold, font and similar styles,
      // so the filler text below inherits them.
      position = applyNullStyles(node.getOwnerDocument(), position);
      
      Node textNode = XmlDomUtils.createNbspTextNode(DomUtils.getOwnerDocument(blockNode));
      // The no-break space goes into the container of the styled position, which is the innermost
      // wrapper, keeping the empty block visible and formatted.
      position.getContainerNode().appendChild(textNode);
      select(textNode, 0, model) ;
      
      setSavedBlockStyles();

      if (!selectInNext) {
        selectLeftmostLeafStart(blockNode, model);
      }
    }
  }
  
  
  /**
   * The default keys for getInsertionNodeKeys: a single text key.
   */
  private static final List<XmlKey> TEXT_KEY_LIST = Collections.singletonList(GlobalNodeTypeKey.TEXT_KEY);

  private ElementDef getElementDef(String targetNamespace, String elementName) {
    // Looks up the grammar definition for a namespace and local name, as used for the p and li
    // elements.
    return GrammarUtils.getElementDef(getView().getContext().getGrammarResolver(), targetNamespace, elementName);
  }

  /**
   * Creates an element of the given definition in the template's document. The template's style
   * attribute is copied only when the template has that same definition. For example, splitting a
   * styled p gives a p with the same style, while a p created next to an li copies nothing.
   */
  private Node createNode(Node templateNode, ElementDef elementDef) {
    Element newNode = templateNode.getOwnerDocument().createElementNS(elementDef.getTargetNamespace(), elementDef.getName());
    GrammarComponent gc = getModel().getBaseModel().getGrammarComponent(getModel().getNodeXmlKey(templateNode));
    if (gc instanceof ElementDef) {
      ElementDef templateDef = (ElementDef) gc;
      if (templateDef.equals(elementDef)) {
        Attr attr = ((Element)templateNode).getAttributeNodeNS(null, "style");
        if (attr != null) {
          String attrValue = attr.getValue();
          if (attrValue != null) {
            newNode.setAttributeNS(null, "style", attrValue);
          }
        }
      }
    }
    return newNode;
  }

  protected GrammarProvider getGrammarProvider() {
    return _mEditor.getXmlViewContext().getGrammarProvider();
  }

  protected LayoutXmlView getView() {
    // The view also serves as the model, because getModel returns this same object.
    return _mEditor.getXmlViewContext().getXmlView();
  }  

  protected AbstractModel getModel() { return getView(); }
  
  protected Selection getSelection() {
    return getModel().getSelection();
  }

  protected WebAppMetadataResolver getMetadataResolver() {
    return getView().getWebAppMetadataResolver();
  }

  /**
   * Places a collapsed caret at the given node and offset.
   */
  private void select(Node node, int offset, AbstractModel model) {
    DomPosition position = XmlDomUtils.createDomPosition(node, offset);
    XmlDomUtils.setSelection(model, position);
  }

  /**
   * Descends through first children while the metadata allows children. A text node gives offset
   * 0, an empty container gives a position inside it, and a node that cannot take children gives a
   * position before it. For example, for p containing b containing "hi", the caret lands before
   * "h".
   */
  private void selectLeftmostLeafStart(Node node, AbstractModel model) {
    DomPosition cursor = null;
    
    if (XmlDomUtils.isTextNode(node)) {
      cursor = DomPositionFactory.createTextPosition((CharacterData) node, 0);
    } else if (getMetadataResolver().canAddChild(node)) {
      Node firstChild = node.getFirstChild();
      if (firstChild != null) {
        selectLeftmostLeafStart(firstChild, model);
        return;
      } else {
        cursor = DomPositionFactory.inside(node);
      }
    } else {
      cursor = DomPositionFactory.before(node);
    }
    
    XmlDomUtils.setSelection(model, cursor);
  }

  /**
   * Returns the position from the specified selection.
   *
   * @param selectionModel the selection model
   * @return the position from the specified selection or <code>null</code> if none is available.
   */
  protected static DomPosition getDomPosition(Selection selectionModel) {
    // Falls back first to the end of a range selection, then to a position created from the latest
    // selected node when exactly one node is selected. It returns null otherwise.
    DomPosition cursor = selectionModel.getCursorLocation();
    if (cursor == null) {
      if (selectionModel.hasRangeSelection()) {
        cursor = selectionModel.getRangeSelection().getEnd();
      } else if (selectionModel.getSelectedNodesCount() == 1) {
        cursor = DomPositionFactory.createDomPosition(selectionModel.getLatestSelectedNode(), 2);
      }
    }
    return cursor;
  }
  
  protected Editor getEditor() {
    return _mEditor;
  }

  protected ViewManager getViewManager() {
    return getEditor().getViewManager();
  }

  /**
   * Returns the screen bounds of the caret, or of the single selected tag's source shape. The
   * result is never null: an empty Rectangle comes back when neither is available.
   */
  protected Rectangle getTextLocation() {
    XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(getSelection());
    if (selState.cursor != null) {
      PositionInfo viewInfo = getViewManager().getPositionManager().createDocumentPositionInfo(selState.cursor);
      if (viewInfo != null) {
        Shape shape = getViewManager().getShape(viewInfo.getViewPosition());
        Rectangle bounds = (shape == null) ? null : shape.getBounds(); 
        // The PositionInfo is destroyed once the shape has been read from its view position.
        viewInfo.destroy();                  
        if (bounds != null) {
          Point pos = bounds.getLocation();
          bounds.setLocation(pos);
          
          return bounds;
        }
      }
    } else if (selState.nodes != null && selState.nodes.size() == 1) {
      Node selectedNode = (Node) selState.nodes.iterator().next();
      // Use the bounds of the selected tag
      Shape shape = getViewManager().getSourceNodeShape(selectedNode);
      Rectangle bounds = (shape == null) ? null : shape.getBounds(); 
      if (bounds != null) {
        return bounds;                   
      }
    }
      
    return new Rectangle();
  }

  
  /**
   * The command ids are cached as ints so that canDoCommand and doCommand can compare them
   * directly.
   */
  public static final Command INSERT_BLOCK_CMD = CommandFactory.GetCommand("editor.insert-block");
  public static final int INSERT_BLOCK_CMD_ID = INSERT_BLOCK_CMD.getId();
  public static final Command INSERT_BREAK_CMD = CommandFactory.GetCommand("editor.insert-break");
  public static final int INSERT_BREAK_CMD_ID = INSERT_BREAK_CMD.getId();

  /**
   * Set by init. It stays null before init, and every getter goes through it.
   */
  private Editor _mEditor;
  private CommandManager _mCommandManager;
  /**
   * Created on first use by getLineBreakTransformation.
   */
  private Transformation _mLineBreakTransformation;
  /**
   * Created and registered in init, and unregistered and released in release.
   */
  protected AbstractTextEditController _mTextEditController;
}
