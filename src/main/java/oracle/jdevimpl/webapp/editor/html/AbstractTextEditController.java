/*
 * Handles the typed-key command for HTML editors by turning a key stroke into text and passing it
 * to a subclass's insertText, once the editor is editable and the cursor or selection allows
 * insertion. Each controller adds itself on construction to a list kept in the editor context's
 * state and leaves it through release, so several controllers can share one editor. The static
 * insertText walks that list newest-first and uses the first controller whose canInsertText
 * accepts the current selection. Selection, view and metadata resolver are all reached through the
 * editor's XML view context.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.awt.Toolkit;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.Selection;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.common.WebAppXmlContext;
import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandController;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorContext;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

public abstract class AbstractTextEditController implements CommandController {

  /**
   * Three non-breaking spaces followed by one ordinary space; keyTyped inserts this in place of a
   * tab character.
   */
  private String TAB =  "\u00A0\u00A0\u00A0 ";
    
  private static final String TextEditControllersListKey = "TextEditControllersListKey";

 
  private static void addTextEditController (AbstractTextEditController textController, Editor editor){
	  EditorContext edContext = editor.getEditorContext();
	  
	  List<AbstractTextEditController> textCtrLlist = (List<AbstractTextEditController>)edContext.getState(TextEditControllersListKey);	
	  if(textCtrLlist == null){   			    		   
		  textCtrLlist = new LinkedList<AbstractTextEditController>();
	  }
	  textCtrLlist.add(textController);
	  // Storing the list is needed only when it was just created; for an existing list this writes
	  // back the same object.
	  edContext.setState(TextEditControllersListKey,textCtrLlist );
	    
  }
	    
    private static void removeTextEditController (AbstractTextEditController textController, Editor editor){
	  EditorContext edContext = editor.getEditorContext();
	  
	  List<AbstractTextEditController> textCtrLlist = (List<AbstractTextEditController>)edContext.getState(TextEditControllersListKey);
	  if(textCtrLlist != null){    	   
		  // Removes the first matching entry; if no list was ever stored, nothing happens.
		  textCtrLlist.remove(textController); 
	  }
	
  }
    
  // Shared by all text editing controllers for the specific editor
  private static AbstractTextEditController getTextEditController (Editor editor){	    
	  AbstractTextEditController textCtrl = null;
	    
	  EditorContext edContext = editor.getEditorContext();
	    
	  List<AbstractTextEditController> textCtrLlist = (List<AbstractTextEditController>)edContext.getState(TextEditControllersListKey);
	   
	  // The iterator is moved to the end so that previous() visits controllers from the most
	  // recently constructed backwards.
	  if(textCtrLlist != null && !(textCtrLlist.isEmpty())){
		  ListIterator<AbstractTextEditController> iter = textCtrLlist.listIterator();
		  // Last inserted item is the first to be looked for
		  while(iter.hasNext()){
			  iter.next();
		  }
		  while(( textCtrl == null ) && iter.hasPrevious()){
			  AbstractTextEditController textCtrlTmp = (AbstractTextEditController)iter.previous();
			  // canInsertText calls reportUnableToDoCommand on each controller that refuses, so
			  // one search can report several times.
			  if(textCtrlTmp.canInsertText()){
				  textCtrl = textCtrlTmp;
				  break;
			  }
		  }
	  }
	  return textCtrl;
  }
    
  /**
   * Returns false when no registered controller accepts insertion; otherwise it inserts at pos and
   * asks for the inserted text to be selected.
   */
  static boolean insertText(String text, DomPosition pos, Editor editor){
	  AbstractTextEditController textController = getTextEditController(editor);
	  if(textController != null){
		  textController.insertText(text, pos, true);
		  return true;
	  }
	  return false;
  }
    
  private final Editor m_Editor;

  protected AbstractTextEditController(Editor editor) {
    m_Editor = editor;
    // Registration happens while the subclass constructor has not yet run, so the list can hold
    // this before its subclass fields are set.
    addTextEditController(this,editor);
  }
    
  /**
   * Until this is called, the controller stays in the editor's list and can still be chosen by the
   * static insertText.
   */
  protected void release(Editor editor) {
	  
	    removeTextEditController(this, editor);
  }
    
  public boolean handleCommand(Command cmd, CommandContext context) {
    if (!canDoCommand(cmd, context))
      return false; // the command cannot be performed

    // A read-only editor still consumes the command, returning true after the beep, so it is not
    // passed on.
    if (!getEditor().isEditable())
    {
        // editor is readonly - beep and return
        Toolkit.getDefaultToolkit().beep();
        return true;
    }
    
    doCommand(cmd.getId(), context);
    return true;
  }
  
  private boolean canDoCommand(Command cmd, CommandContext context) {
    // Bubbled commands and contexts without a DOM document are refused.
    if (context.getDomDocument() == null || context.isBubbled())
      return false;

    if (!canDoCommand(cmd.getId(), context))
      return false; // the command cannot be performed
    else
      return true;
  }
  
  // command id 6 is the typed-key input command
  protected boolean canDoCommand(int cmdId, CommandContext context) {
    if (cmdId == 6 
        && canType((KeyStroke)context.getInputData()))
      return true;
    else
      return false;
  }

  protected abstract void reportUnableToDoCommand(int cmdId);

  protected boolean doCommand(int cmdId, CommandContext context) {
    if (cmdId == 6) {
      KeyStroke stroke = (KeyStroke) context.getInputData();
      keyTyped(stroke);
      return true;
    } else {
      return false;
    }
  }
  
   
  protected boolean canType(KeyStroke stroke){
	  if(ignoresChar(stroke)){
		  return false;
	  }
	  if ( canInsertText()) {	      
		return true;
	  } 
	return false; 
  }

  protected boolean ignoresChar(KeyStroke stroke) {
    final int modifiers = stroke.getModifiers();

    // Any modifier other than Shift alone rejects the stroke, e.g. Ctrl+A is ignored while Shift+A
    // passes; Ctrl+Shift+A also passes this test.
    if (modifiers != 0 && (modifiers & java.awt.event.InputEvent.SHIFT_MASK) == 0)
      return true;

    final char ch = stroke.getKeyChar();

    if (java.lang.Character.isISOControl(ch))
      return true;

    if (stroke.getKeyCode() == java.awt.event.KeyEvent.VK_BACK_SPACE
        || stroke.getKeyCode() == java.awt.event.KeyEvent.VK_DELETE)
      return true;

    // Strokes with an undefined key char are ignored, except the Tab key, which keyTyped maps to
    // TAB.
    if (stroke.getKeyCode() != java.awt.event.KeyEvent.VK_TAB
        && ch == '\uffff')
      return true;

    return false;
  }

  protected boolean canInsertText() {
    final boolean canInsert = canInsertAtCursorLocation();
    
    if (!canInsert)
      reportUnableToDoCommand(6);
    
    return canInsert;
  }

  protected boolean canInsertAtCursorLocation() {
    final WebAppMetadataResolver resolver = getMetadataResolver();
    final Selection selection = getSelection();
    final DomPosition cursor = selection.getCursorLocation();
    
    // Text cannot be typed while the cursor sits on an attribute.
    if (cursor != null && cursor.hasAttributeQName())
      return false;

    boolean canInsert = false;

    // With nothing selected, insertion needs a cursor and a valid parent for the insertion node
    // keys at the flattened cursor position.
    if (selection.isEmpty()) {
      
      final DomPosition cursor1 = selection.getCursorLocation();

      if (cursor1 == null) {
        canInsert = false;
      } else {
        final XmlDomUtils.Position pos = XmlDomUtils.flatten(cursor1);
        canInsert = 
          resolver.getValidParent(pos.node, pos.index, getInsertionNodeKeys()) != null;
      }
    } else if (selection.hasRangeSelection()) {
      final DomRange range = selection.getRangeSelection();
      
      // A collapsed range is handled like a caret; a range covering content is always accepted.
      if (range.getStart().equals(range.getEnd())) {        
        final XmlDomUtils.Position pos = XmlDomUtils.flatten(range.getStart());
        canInsert = 
          resolver.getValidParent(pos.node, pos.index, getInsertionNodeKeys()) != null;
      } else {
        canInsert = true;
      }
    } else {
      // A node selection is accepted only when exactly one node is selected.
      canInsert = selection.getSelectedNodesCount() == 1;
    }
   
    return canInsert;
  }
  
 
  protected void keyTyped(KeyStroke stroke) {
    char ch = stroke.getKeyChar();

    String str = null;
    if (stroke.getKeyCode() == java.awt.event.KeyEvent.VK_TAB)
      str = TAB;
    else
      str = String.valueOf(ch);

    // Unlike the static insertText, no position is given and the inserted text is not selected.
    insertText(str, null, false);
  }

  protected abstract void insertText(String text, DomPosition pos, boolean alsoSelect);
  protected abstract List<XmlKey> getInsertionNodeKeys();

  protected Editor getEditor()
  {
    return m_Editor;
  }

  protected LayoutXmlView getView()
  {
    return getEditor().getXmlViewContext().getXmlView();
  }

  protected Selection getSelection()
  {
    return getView().getSelection();
  }

  protected WebAppMetadataResolver getMetadataResolver()
  {
    return getView().getWebAppMetadataResolver();
  }

  protected WebAppXmlContext getContext()
  {
    return getView().getWebAppContext();
  }
}
