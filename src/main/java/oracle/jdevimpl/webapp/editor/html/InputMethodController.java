/*
 * Connects Java input method events to the editor's XML model and its view document. Uncommitted
 * text from the input method is written into the document, either as a new text node or inside an
 * attribute value. A ComposedTextState tracks this text, and an InputTextSyncTask mirrors it into
 * styled view text nodes while each transaction commits. Committed characters replace the composed
 * text through AbstractTextEditController.insertText. Every edit of one composition runs under a
 * TransactionToken that startComposing opens and finishComposing dispatches. initExtension must
 * run first, because it installs the handler, the navigation policy and the activity listener that
 * the rest of the code relies on.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.InputMethodEvent;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.im.InputMethodHighlight;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.SwingUtilities;

import oracle.bali.xml.dom.NodeChangeDetails;
import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.metadata.GlobalNodeTypeKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.task.NoNameTransactionTask;
import oracle.bali.xml.share.TransactionToken;
import oracle.bali.xml.util.XmlModelUtils;
import oracle.javatools.util.PlatformUtils;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.GenericContent;
import oracle.jdevimpl.webapp.model.content.dom.InternalNode;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelDomUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.ViewDocumentSyncTask;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.InputMethodHandler;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * 
 * EditorExtension which handles input methods.
 * 
 * 
 */
public class InputMethodController implements EditorExtension, InputMethodHandler {

    /**
     * Read once at class load; Boolean.getBoolean is true only when the system property
     * "ve.im.dbg" equals "true", ignoring case. When set, diagnostics go to standard output.
     */
    private static boolean DEBUG_INPUT_METHODS = Boolean.getBoolean("ve.im.dbg");
    /**
     * Defaults to true when "ve.im.attributes" is absent; any other value turns it off. When off,
     * composition that starts with the cursor inside an attribute is ended on the component
     * instead of being composed into the value.
     */
    private static boolean ENABLE_ATTRIBUTE_EDITING =
        Boolean.valueOf(System.getProperty("ve.im.attributes", "true"));

    /*
     * information about current composition
     */
    private Editor m_WebAppEditor;
    /**
     * Null while nothing is anchored in the document. It is set when the first composed segment is
     * placed, and cleared on commit, on removal, or when the input method sends null text.
     */
    private ComposedTextState m_ComposedTextState;
    /**
     * Outcome of the last commit attempt in sendText. finishComposing passes it to the token's
     * dispatch and then resets it to false.
     */
    private boolean m_TextWasCommited;

    /*
     * current transaction
     */
    private TransactionToken m_ComposingToken;

    /**
     * The editor must be stored first, because getViewManager and getModel both reach the rest of
     * the editor through m_WebAppEditor.
     */
    public void initExtension(Editor webAppEditor) {
        m_WebAppEditor = webAppEditor;
        ((DisplayManager)getViewManager()).getComponentHandle().setInputMethodHandler(this);
        // The policy lets getPrefferablePosition steer programmatic caret moves into the composed
        // view nodes while a composition is open.
        getViewManager().getPositionManager().addPolicy(m_TextCompositionNavigationPolicy);
        // The listener watches "editor-active" so that an open composition is removed when the
        // editor becomes inactive.
        m_WebAppEditor.getEditorContext().addPropertyChangeListener(m_ActiveGuiListener);
    }

    /**
     * Undoes the three registrations of initExtension in reverse order. It works on the stored
     * editor rather than the parameter, so initExtension must have run before.
     */
    public void releaseExtension(Editor webAppEditor) {
        m_WebAppEditor.getEditorContext().removePropertyChangeListener(m_ActiveGuiListener);
        getViewManager().getPositionManager().removePolicy(m_TextCompositionNavigationPolicy);
        ((DisplayManager)getViewManager()).getComponentHandle().setInputMethodHandler(null);
    }

    /**
     * Answers the input method's request for where to place its candidate window. It takes the
     * bounds of the view shape for the DOM node at the selection cursor, converts them to screen
     * coordinates and moves them down by OFFSET. If there is no cursor, no position info or no
     * shape, it returns an empty Rectangle at 0,0.
     */
    public Rectangle getTextLocation(TextHitInfo offset) {
        Selection selection = getSelection();
        XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(selection);
        if (selState.cursor != null) {
            // The position info only lives until destroy is called below, so the related node is
            // read before that call.
            PositionInfo viewInfo =
                getViewManager().getPositionManager().createDocumentPositionInfo(selState.cursor);
            if (viewInfo != null) {
                // best place for breakpoint try to see what cursorPos it will hit.
                if (viewInfo.getViewPosition().isOn()) {
                    int k = 0;
                }
                
                if (DEBUG_INPUT_METHODS)
                    System.out.println("Cursor info: " + viewInfo.toString() + " " + offset);
                
                // The shape belongs to the node containing the cursor, not to the caret itself, so
                // the window lines up with that node's box.
                Shape shape = getViewManager().getSourceNodeShape(viewInfo.getRelatedDomNode());
                Rectangle bounds = shape == null ? null : shape.getBounds();
                viewInfo.destroy();
                /* put the balloon for converted text right bellow the cursor line */
                if (bounds != null) {
                    // Example: bounds at (100,40) in a component whose origin is at screen
                    // (300,200) become (400,240), and y then becomes 245 after adding OFFSET of 5.
                    Point pos = bounds.getLocation();
                    SwingUtilities.convertPointToScreen(pos, getViewManager().getRenderComponent());
                    bounds.setLocation(pos);
                    bounds.y += OFFSET;
                    return bounds;
                }
            }
        }
        return new Rectangle();
    }

    /**
     * Reverse of getTextLocation. The screen point is moved into render component coordinates, the
     * closest DOM position is found, and that position is mapped to a hit relative to the composed
     * text. The result is null when the point lies outside the composition.
     */
    public TextHitInfo getLocationOffset(int x, int y) {
        Point pt = new Point(x, y);
        SwingUtilities.convertPointFromScreen(pt, getViewManager().getRenderComponent());
        DomPosition pos =
            getEditor().getPointToModelFinder().getClosestPosition(getEditor().getComponent(), null,
                                                                   pt.x, pt.y);
        TextHitInfo hit = convertToTextHit(pos);
        return hit;
    }

    /**
     * Committed-text queries are not served from the document. The insert offset and committed
     * length are 0, and the text-returning methods below return null.
     */
    public int getInsertPositionOffset() {
        return 0;
    }

    public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
                                                        AttributedCharacterIterator.Attribute[] attributes) {
        return null;
    }

    public int getCommittedTextLength() {
        return 0;
    }

    public AttributedCharacterIterator
    cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes) {
        return null;
    }

    public AttributedCharacterIterator
    getSelectedText(AttributedCharacterIterator.Attribute[] attributes) {
        return null;
    }

    /**
     * Handles both committed and composed text from one event. Consuming the event keeps the
     * component from processing the same keystrokes again.
     */
    public void inputMethodTextChanged(InputMethodEvent event) {
        updateComposedText(event);
        event.consume();
    }

    /**
     * Only the caret inside the composition moved. The model selection follows it without changing
     * any text.
     */
    public void caretPositionChanged(InputMethodEvent event) {
        if (DEBUG_INPUT_METHODS)
            System.out.println("Input caret event moved to.");
        updateCaretPosition(event.getCaret());
        event.consume();
    }

    /*
     * convert the DomPosition to TextHitInfo relative to current state
     */
    private TextHitInfo convertToTextHit(DomPosition pos) {
        // Returns null unless a composition is anchored and the position carries a text offset;
        // otherwise the offset becomes a leading or trailing hit depending on isAfter.
        if (pos == null || m_ComposedTextState == null ||
            m_ComposedTextState.getComposedNode() == null || !pos.hasTextOffset())
            return null;
        // For attribute composition the target must be the owner element, and the offset is made
        // relative to the composed part. Example: value "heXYllo" with prefix 2, and a position at
        // offset 3, gives hit index 1, which is on "Y".
        if (m_ComposedTextState.attributeComposing()) {
            /* text composed into attributes */
            if (!pos.hasAttributeQName() ||
                pos.getTargetNode() != m_ComposedTextState.getComposedNodeInTree()) {
                return null;
            }
            int offset = pos.getTextOffset() - m_ComposedTextState.composedAttrPosition;
            TextHitInfo hit = pos.isAfter() ? TextHitInfo.trailing(offset) : TextHitInfo.leading(offset);
            return hit;
        } else if (pos.getTargetNode().getParentNode() != m_ComposedTextState.getComposedNode().getParentNode())
            return null;
        /* normal text composition */
        int offset = pos.getTextOffset();
        // For text composition the raw text offset is used. The earlier check only accepts
        // positions whose target shares the composed text node's parent.
        TextHitInfo hit = pos.isAfter() ? TextHitInfo.trailing(offset) : TextHitInfo.leading(offset);
        return hit;
    }

    /*
     * TextHitInfo to DomPosition relative to current state (inverse to convertToTextHit)
     */
    private DomPosition convertToDomPosition(TextHitInfo hit) {
        // Returns null when there is no composition or its node is no longer attached to the
        // document, so the caret is then left unchanged.
        if (hit == null || m_ComposedTextState == null ||
            m_ComposedTextState.getComposedNodeInTree() == null ||
            !DomUtils.isInDocumentHierarchy(m_ComposedTextState.getComposedNodeInTree()))
            return null;
        // getInsertionIndex turns trailing(n) into n+1 and leading(n) into n. Example: trailing(1)
        // with an attribute prefix of 2 gives attribute offset 4.
        int offset = hit.getInsertionIndex();
        if (m_ComposedTextState.attributeComposing()) {
            /* text composed into attributes */
            Attr attrNode = (Attr)m_ComposedTextState.getComposedNode();
            offset += m_ComposedTextState.composedAttrPosition;
            DomPosition position = DomPositionFactory.createAttributePosition(attrNode, offset);
            return position;
        }
        /* normal text composition */
        Text textNode = (Text)m_ComposedTextState.getComposedNode();
        DomPosition position;
        // Both edges give a text position at the insertion index, which already accounts for the
        // trailing case.
        position =
                hit.isLeadingEdge() ? DomPositionFactory.createTextPosition(textNode, offset) :
                DomPositionFactory.createTextPosition(textNode, offset);
        return position;
    }

    /**
     * A null caret, or one that cannot be mapped, gives a null position, and _updateCursor then
     * does nothing.
     */
    private void updateCaretPosition(TextHitInfo caret) {
        DomPosition caretPos = convertToDomPosition(caret);
        _updateCursor(getModel(), caretPos);
    }

    /* update the cursor position */
    private void _updateCursor(AbstractModel model, final DomPosition caretPos) {
        if (caretPos == null)
            return;
        
        // Runs the selection change as its own model task. If a composition is open, the composing
        // token is attached so that the change is grouped with the composition's edits.
        new NoNameTransactionTask() {
            
            @Override
            protected void performTask(AbstractModel model) throws XmlCommitException {
                if (m_ComposingToken != null) {
                    model.getContext().setTransactionToken(m_ComposingToken);
                }
                XmlDomUtils.setSelection(model, caretPos);
                if (DEBUG_INPUT_METHODS)
                    System.out.println("Input caret moved to: " + caretPos);
            }
        }.run(model);
                
    }

    /**
     * Processes one input method event in three steps: commit the leading committed characters,
     * replace or create the composed text and its styled view nodes, then move the caret.
     */
    private void updateComposedText(InputMethodEvent e) {
        if (DEBUG_INPUT_METHODS)
            dumpText(e);
        AttributedCharacterIterator text = e.getText();
        /* clear style and composed state */
        if (text == null) {
            clearComposedText();
            finishComposing(false);
            updateCaretPosition(e.getCaret());
            return;
        }
        /* check if some text was commited */
        int commitedLength = e.getCommittedCharacterCount();
        boolean someTextComitted = commitedLength > 0;
        text.first();

        if (someTextComitted) {
            /* we have commited text */
            StringBuffer strBuf = new StringBuffer();
            // Collects the committed characters by advancing the iterator; this relies on the
            // count not exceeding the text length. sendText then runs with cancelIfFailed true,
            // which also closes the current token.
            for (char c = text.current(); commitedLength > 0; commitedLength--) {
                strBuf.append(c);
                c = text.next();
            }
            /* comit the text to document */
            sendText(strBuf.toString(), true);
        }
        /* check if we need to keep composed text */
        int composedTextIndex = text.getIndex();
        // After the committed characters have been read, the iterator index is where the composed
        // part starts. At the end index nothing is composed.
        boolean hasComposedText = composedTextIndex < text.getEndIndex();
        if (hasComposedText) {
            // sendText may have closed the token, so a fresh one is opened here; the call does
            // nothing if one is still open.
            startComposing();
            String composedText = createComposedString(composedTextIndex, text);
            // createComposedString leaves the iterator at its end, so the index is reset here
            // before the runs are walked.
            text.setIndex(composedTextIndex);
            boolean compositionSucceded = false;
            // Holds one highlight per attribute run, in run order. After a successful commit,
            // updateComposedTextStyles pairs them with the view nodes.
            List<InputMethodHighlight> highlightArray = new LinkedList<InputMethodHighlight>();

            LayoutXmlView model = getModel();
            model.startTransaction(HtmlArb.getString(186));
            try {
                // The composing token ties this transaction to the other edits of the same
                // composition.
                model.getContext().setTransactionToken(m_ComposingToken);
                /* this is just suggestion for undo to merge all operations within composition */
                model.getBaseModel().getDomModel().markCurrentUndoableEditMergable();

                /* Create composed view text nodes */
                LinkedList<ONode> viewTextNodes = new LinkedList<ONode>();
                // runStart of -1 marks the start of a new run. A view text node is emitted at the
                // last character of each run. Example: "abcd" with runs [0,2) and [2,4) yields the
                // nodes "ab" and "cd", each with that run's highlight.
                int runLimit = 0;
                int runStart = -1;
                StringBuffer strBuf = new StringBuffer();
                for (char ch = text.current(); ch != CharacterIterator.DONE; ch = text.next()) {
                    if (runStart == -1) {
                        runLimit = text.getRunLimit();
                        runStart = text.getRunStart();
                    }
                    strBuf.append(ch);
                    // getIndex()+1 equal to runLimit means the current character is the last one
                    // of the run.
                    if (text.getIndex() + 1 == runLimit) {
                        runStart = -1;
                        OTextContent newViewText =
                            getEditor().getViewDocument().createTextContent(strBuf.toString());
                        viewTextNodes.add(newViewText);
                        InputMethodHighlight highlight =
                            (InputMethodHighlight)text.getAttribute(TextAttribute.INPUT_METHOD_HIGHLIGHT);
                        highlightArray.add(highlight);
                        // The view node is styled right away, so it already carries its flags when
                        // the sync task inserts it.
                        applyStyle((InternalNode)newViewText, highlight);
                        strBuf.setLength(0);
                    }
                }
                if (DEBUG_INPUT_METHODS)
                    System.out.println("NUMBER OF SEGMENTS: " + highlightArray.size());

                /* Selection */
                XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(model.getSelection());
                // A range or a node selection counts as a selection that the new composition
                // replaces.
                boolean hasSelection = selState.range != null || selState.nodes != null;
                List<ONode> atributeViewNodes = null;
                // The view nodes that currently show the attribute are captured before any
                // deletion, so that the sync task can replace them instead of looking up the
                // mapping.
                if (selState.range != null && selState.range.isInsideAttributeValue()) {
                    atributeViewNodes = getAttributeViewNodes(selState.range.getStart());
                } else if (selState.cursor != null && selState.cursor.hasAttributeQName()) {
                    atributeViewNodes = getAttributeViewNodes(selState.cursor);
                }
                /* if the composition is not anchored on first letter */
                if (m_ComposedTextState == null) {
                    /* create initial text node */
                    /* delete the old selection */
                    if (DEBUG_INPUT_METHODS)
                        System.out.println("FIRST NODE");
                    if (hasSelection) {
                        // Deletes the selected content so that the composed text takes its place.
                        XmlModelUtils.deleteSelection(model, "NORES", true);
                    }
                    // The selection is read again, because the deletion may have moved the cursor.
                    selState = XmlDomUtils.analyzeSelection(model.getSelection());
                    DomPosition cursorLocation = selState.cursor;
                    if (cursorLocation != null) {
                        // A cursor inside an attribute value starts composition into that value,
                        // if attribute editing is enabled and the attribute exists.
                        if (cursorLocation.hasAttributeQName()) {
                            if (!ENABLE_ATTRIBUTE_EDITING) {
                                endComposition();
                            } else {
                                /* we are inside attribute so we will compose into attribute value */
                                QualifiedName attrName = cursorLocation.getAttributeQName();
                                // The attribute is looked up on the target element by namespace
                                // and local name taken from the cursor.
                                Attr attr =
                                    ((Element)cursorLocation.getTargetNode()).getAttributeNodeNS(attrName.getNamespace(),
                                                                                                 attrName.getName());
                                if (attr == null) {
                                    endComposition();
                                } else {
                                    // The cursor offset splits the value. Example: value "hello"
                                    // with the cursor at 2 gives prefix 2 ("he") and postfix 3
                                    // ("llo"); composing "X" then sets the value to "heXllo".
                                    int prefixLength = cursorLocation.getTextOffset();
                                    int postfixLength = attr.getNodeValue().length() - prefixLength;

                                    m_ComposedTextState =
                                            new ComposedTextState(attr, prefixLength, postfixLength);
                                    // The task is built after m_ComposedTextState is set, because
                                    // its constructor reads the prefix and suffix and adds
                                    // matching view nodes around viewTextNodes.
                                    InputTextSyncTask inputTextSyncTask = new InputTextSyncTask(viewTextNodes);
                                    /* if this task is not just the attribute modification */
                                    if (atributeViewNodes != null && !atributeViewNodes.isEmpty()) {
                                        inputTextSyncTask.setExistingViewNodes(atributeViewNodes);
                                    }

                                    // Writes prefix + composed + postfix into the attribute and
                                    // keeps viewTextNodes, which by now includes the prefix and
                                    // suffix nodes.
                                    m_ComposedTextState.setData(composedText, viewTextNodes);
                                    model.setViewDocumentSyncTask(inputTextSyncTask);
                                    model.commitTransaction();
                                    compositionSucceded = true;
                                }
                            }
                        } else if (getResolver().isValidInsertion(cursorLocation,
                                                                  Collections.singletonList(GlobalNodeTypeKey.TEXT_KEY))) {
                            /* we are somewhere in text node or element */
                            Text newText = model.getDocument().createTextNode(composedText);
                            // The composed text is inserted as a new Text node at the cursor. The
                            // resolver check before this guarantees that text is allowed there.
                            ModelDomUtil.doSimpleInsertNode(getResolver(), newText, cursorLocation);
                            // Parent and child index are recorded so that getComposedTextPosition
                            // can later restore the cursor at the start of the composition.
                            XmlDomUtils.Position textPosition = new XmlDomUtils.Position();
                            textPosition.node = newText.getParentNode();
                            textPosition.index = DomUtils.getChildIndex(newText);
                            m_ComposedTextState = new ComposedTextState(newText, textPosition);

                            /* we will recieve viewTextNodes during the commitTransaction */

                            model.setViewDocumentSyncTask(new InputTextSyncTask(viewTextNodes));
                            // While committing, the installed sync task swaps the default view
                            // nodes for the styled run nodes.
                            model.commitTransaction();
                            compositionSucceded = true;
                        }
                    } else {
                        /* we are not allowed to insert here. */
                        endComposition();
                    }
                } else {
                    // The current view nodes are captured before setData replaces the list,
                    // because the sync task must remove exactly those nodes.
                    List<ONode> existingViewNodes = m_ComposedTextState.getComposedViewNodes();
                    /* if there is already something composed we just replace it */
                    m_ComposedTextState.setData(composedText, viewTextNodes);
                    InputTextSyncTask inputTextSyncTask = new InputTextSyncTask(viewTextNodes);
                    inputTextSyncTask.setExistingViewNodes(existingViewNodes);
                    model.setViewDocumentSyncTask(inputTextSyncTask);
                    model.commitTransaction();
                    compositionSucceded = true;
                }
            } catch (XmlCommitException xce) {
                // A failed commit leaves compositionSucceded false, and the finally block rolls
                // the transaction back.
                compositionSucceded = false;
            } finally {
                // Highlights are applied again only after a successful commit, when the view nodes
                // are in their final place.
                if (!compositionSucceded)
                    model.rollbackTransaction();
                else
                    updateComposedTextStyles(highlightArray);
            }
        }
        // The caret is updated last, so that it maps against the composition state just created.
        updateCaretPosition(e.getCaret());
    }

    /**
     * Inserts committed text in place of the composed text. It moves to the composition, removes
     * the placeholder, inserts through insertText, normalizes, and may restore the earlier
     * selection. It always finishes the token. When cancelIfFailed is true and nothing was
     * committed, it also ends the composition on the component.
     */
    private void sendText(String composedText, boolean cancelIfFailed) {
        startComposing();
        try {
            // An empty string changes nothing, but the finally block below still finishes the
            // token.
            if (composedText.length() > 0) {
                LayoutXmlView model = getModel();
                boolean oK = false;
                model.startTransaction(new TransactionOptions(null));
                try {
                    model.getContext().setTransactionToken(m_ComposingToken);
                    // The selection is read under the read lock, and the lock is released in the
                    // finally block before any edit is made.
                    model.acquireReadLock();
                    DomPosition prevCursorLocation;
                    boolean selectionWasEmpty;
                    boolean wasRange;
                    DomRange prevRangeSelection;
                    List<Node> prevSelection;
                    try {
                        prevCursorLocation = model.getSelection().getCursorLocation();

                        selectionWasEmpty = model.getSelection().isEmpty();
                        wasRange = model.getSelection().hasRangeSelection();
                        prevRangeSelection = model.getSelection().getRangeSelection();
                        prevSelection = model.getSelection().getSelectedNodesList();
                    } finally {
                        model.releaseReadLock();
                    }
                    // Moves the selection to the start of the composed text first, so that
                    // insertion falls back to that spot.
                    if (m_ComposedTextState != null) {
                        DomPosition cursor = m_ComposedTextState.getComposedTextPosition();
                        _updateCursor(model, cursor);
                    }
                    DomPosition cursor = XmlDomUtils.analyzeSelection(model.getSelection()).cursor;
                    if (m_ComposedTextState != null) {
                        Node composedNode = m_ComposedTextState.getComposedNode();
                        // Picks an insertion position next to a neighbour before removing the
                        // composed node, so the position stays valid afterwards. It prefers the
                        // spot after the previous sibling, then before the next sibling, then
                        // inside the parent.
                        if (composedNode != null && DomUtils.isInDocumentHierarchy(composedNode)) {
                            if (composedNode.getPreviousSibling() != null) {
                                cursor = DomPositionFactory.after(composedNode.getPreviousSibling());
                            } else if (composedNode.getNextSibling() != null) {
                                cursor = DomPositionFactory.before(composedNode.getNextSibling());
                            } else {
                                cursor = DomPositionFactory.inside(composedNode.getParentNode());
                            }
                            composedNode.getParentNode().removeChild(composedNode);
                        } else if (m_ComposedTextState.attributeComposing()) {
                            String attrValue = composedNode.getNodeValue();
                            String prefix = m_ComposedTextState.composedAttrPosition > 0 //
                                ? attrValue.substring(0, m_ComposedTextState.composedAttrPosition) : "";
                            String suffix = m_ComposedTextState.composedAttrSuffix > 0 //
                                ?
                                attrValue.substring(attrValue.length() - m_ComposedTextState.composedAttrSuffix) :
                                "";
                            composedNode.setNodeValue(prefix + suffix);
                            cursor = m_ComposedTextState.getComposedTextPosition();
                            /*
                             * set the owner element of the changed attribute as change root
                             * instead of syncing the view document here.
                             */
                            model.setViewDocumentSyncTask(new ViewDocumentSyncTask() {
                                // Claims only an attribute change whose single changed node is the
                                // composed attribute's owner element. It widens the change root to
                                // cover that element and returns true. It returns false for
                                // document or structure changes and when no details are given.
                                @Override
                                public boolean updateModelEvent(XmlModelEvent event,
                                                                DomProxyViewDocument viewDocument) {
                                    if (event.isDomDocumentChanged() || event.isDomStructureChanged())
                                        return false;
                                    if (event.isDomAttributeChanged()) {
                                        NodeChangeDetails details = event.getNodeChangeDetails();
                                        if (details == null || details == NodeChangeDetails.NO_DETAILS_AVAILABLE)
                                            return false;
                                        Collection<Node> changedNodes = details.getChangedNodes();
                                        if (changedNodes == null || changedNodes.size() != 1)
                                            return false;
                                        Node changedNode = changedNodes.iterator().next();
                                        if (changedNode != ((Attr)composedNode).getOwnerElement())
                                            return false;
                                        Node changeRoot = event.getChangeRoot();
                                        if (changeRoot == null)
                                            changeRoot = changedNode;
                                        else
                                            changeRoot = DomUtils.lowestCommonAncestor(changeRoot, changedNode);
                                        // If a change root already exists, the lowest common
                                        // ancestor of it and the owner element is used, so that
                                        // neither area is lost.
                                        event.setChangeRoot(changeRoot, 31);
                                        event.addNodeChangeDetails(NodeChangeDetails.NO_DETAILS_AVAILABLE);
                                        return true;
                                    }
                                    return false;
                                }

                                @Override
                                public boolean syncViewDocument(XmlModelEvent event,
                                                                DomProxyViewDocument viewDocument) {
                                    // Returns false for every event; this task works only through
                                    // updateModelEvent.
                                    return false;
                                }
                            });
                        }
                    }
                    // The composition state is dropped before insertion, so it is gone whether or
                    // not insertText succeeds.
                    m_ComposedTextState = null;
                    // The commit counts only if insertText reports success; otherwise the
                    // transaction is not committed and the finally block rolls it back.
                    m_TextWasCommited = AbstractTextEditController.insertText(composedText, cursor, getEditor());
                    if (m_TextWasCommited) {
                        DomPosition cursorLocation = model.getSelection().getCursorLocation();
                        boolean resetCursor = true;
                        if (cursorLocation != null) {
                            Node parentNode = cursorLocation.getTargetNode().getParentNode();
                            // Because && binds tighter than ||, the previous selection is restored
                            // when there was no previous cursor, or when its target is still
                            // attached and is not the new parent or inside it. A null previous
                            // cursor is then restored as null.
                            if (prevCursorLocation == null ||
                                !DomUtils.isNodeOrDescendant(prevCursorLocation.getTargetNode(), parentNode) &&
                                DomUtils.isInDocumentHierarchy(prevCursorLocation.getTargetNode())) {
                                resetCursor = true;
                            } else {
                                resetCursor = false;
                            }
                            // The parent of the new cursor's target goes through
                            // ModelDomUtil.normalize after the insertion.
                            normalize(parentNode);
                        }
                        // If the selection was empty before, the cursor is optionally reset and
                        // the selection is then cleared. Otherwise a reset restores the earlier
                        // range or the earlier node list.
                        if (selectionWasEmpty) {
                            if (resetCursor)
                                model.getSelection().setCursorLocation(prevCursorLocation);
                            model.getSelection().clear();
                        } else if (resetCursor) {
                            model.getSelection().setCursorLocation(prevCursorLocation);
                            if (wasRange) {
                                model.getSelection().setRangeSelection(prevRangeSelection);
                            } else {
                                model.getSelection().set(prevSelection);
                            }
                        }
                        model.commitTransaction();
                        oK = true;
                    }

                } catch (XmlCommitException xce) {
                    oK = false;
                } finally {
                    // The final outcome replaces the value set by insertText, so an exception
                    // during commit is reported as not committed.
                    m_TextWasCommited = oK;
                    if (!oK)
                        model.rollbackTransaction();
                }
            }
        } finally {
            // Runs even when the text is empty or the commit fails, so the token is always
            // dispatched and cleared.
            finishComposing(cancelIfFailed && !m_TextWasCommited);
        }
    }

    /**
     * Removes the composed text from the document, each case in its own model task under the
     * composing token, and always clears the state afterwards.
     */
    private void removeComposedText() {
        if (m_ComposedTextState != null) {
            if (m_ComposedTextState.attributeComposing()) {
                // Restores prefix + suffix in the attribute and puts the cursor at the prefix
                // offset. Example: "heXYllo" with prefix 2 and suffix 3 becomes "hello", with the
                // cursor at 2.
                final Attr composedAttr = (Attr)m_ComposedTextState.getComposedNode();
                final int prefixLength = m_ComposedTextState.composedAttrPosition;
                final int sufixLength = m_ComposedTextState.composedAttrSuffix;
                new NoNameTransactionTask() {

                    @Override
                    protected void performTask(AbstractModel model) throws XmlCommitException {
                        if (m_ComposingToken != null) {
                            model.getContext().setTransactionToken(m_ComposingToken);
                        }
                        String attrValue = composedAttr.getNodeValue();
                        String prefix = prefixLength > 0 ? attrValue.substring(0, prefixLength) : "";
                        String sufix = sufixLength > 0 ? attrValue.substring(attrValue.length() - sufixLength) : "";
                        composedAttr.setValue(prefix + sufix);
                        _updateCursor(model, DomPositionFactory.createAttributePosition(composedAttr,
                                                                                        prefixLength));
                    }
                }.run(getModel());
            } else if (DomUtils.isInDocumentHierarchy(m_ComposedTextState.getComposedNodeInTree())) {
                // First and last are the same node, so _removeComposedText removes just the
                // composed text node.
                final Node firstNode = m_ComposedTextState.getComposedNode();
                final Node lastNode = m_ComposedTextState.getComposedNode();
                new NoNameTransactionTask() {
                    
                    @Override
                    protected void performTask(AbstractModel model) throws XmlCommitException {
                        _removeComposedText(model, firstNode, lastNode);
                    }
                }.run(getModel());
            }
        }
        // Cleared even when no node was attached, so a detached composition is dropped without any
        // edit.
        m_ComposedTextState = null;
    }

    /**
     * Removes siblings from firstNode up to and including lastNode. The next sibling is read
     * before each removal, because removal detaches the node. The loop also stops when the
     * siblings run out before lastNode.
     */
    private void _removeComposedText(AbstractModel model, Node firstNode, Node lastNode) {
        if (m_ComposingToken != null) {
            model.getContext().setTransactionToken(m_ComposingToken);
        }
        Node node = firstNode;
        while (node != null) {
            Node nextNode = node.getNextSibling();
            node.getParentNode().removeChild(node);
            if (node == lastNode)
                break;
            else
                node = nextNode;
        }
    }

    /*
     * Style handling
     */

    private void updateComposedTextStyles(List<InputMethodHighlight> highlights) {
        // Pairs highlights with view nodes in order, inside one view document edit. With attribute
        // composition the offset skips the leading prefix node, and the suffix node is never
        // reached because the loop stops when the highlights run out.
        OViewDocument document = getEditor().getViewDocument();
        document.beginEdit("Update composed text higlight styles");
        try {
            List<ONode> viewNodes = null;
            int offset = 0;
            if (m_ComposedTextState != null) {
                viewNodes = m_ComposedTextState.getComposedViewNodes();
                if (m_ComposedTextState.attributeComposing()) {
                    if (m_ComposedTextState.composedAttrPosition > 0)
                        offset = 1;
                }
            }
            if (viewNodes == null || viewNodes.isEmpty()) {
                viewNodes = getComposedViewNodes();
                // In the fallback the highlights are aligned with the end of the mapped nodes.
                // Example: 4 view nodes and 3 highlights give offset 1, so nodes 1 to 3 get
                // highlights 0 to 2.
                offset = Math.max(0, viewNodes.size() - highlights.size());
            }
            for (int index = 0; offset + index < viewNodes.size(); index++) {
                InternalNode viewNode = (InternalNode)viewNodes.get(index + offset);
                if (viewNode == null)
                    continue;
                if (index < highlights.size()) {
                    /* apply highlight style */
                    InputMethodHighlight highlight = highlights.get(index);
                    applyStyle(viewNode, highlight);
                } else
                    break;
            }
        } finally {
            // endEdit is in the finally block, so the edit begun above is closed even if styling
            // throws.
            document.endEdit();
        }
    }

    /**
     * Maps the toolkit's INPUT_METHOD_UNDERLINE constants to flag numbers for view nodes. Lookup
     * uses equals on the boxed keys, so an unmapped underline style sets no underline flag.
     */
    private static Map<Number, Short> s_UnderlineValues;
    static {
        s_UnderlineValues = new HashMap<Number, Short>();
        s_UnderlineValues.put(TextAttribute.UNDERLINE_LOW_DASHED, (short)11);
        s_UnderlineValues.put(TextAttribute.UNDERLINE_LOW_DOTTED, (short)10);
        s_UnderlineValues.put(TextAttribute.UNDERLINE_LOW_GRAY, (short)12);
        s_UnderlineValues.put(TextAttribute.UNDERLINE_LOW_ONE_PIXEL, (short)8);
        s_UnderlineValues.put(TextAttribute.UNDERLINE_LOW_TWO_PIXEL, (short)9);
    }

    /**
     * Styles one view node from a highlight. All composition flags are cleared, flag 6 is always
     * set, a mapped underline flag is added, and flag 7 is added for converted text. A null
     * highlight leaves only flag 6.
     */
    private static void applyStyle(InternalNode node, InputMethodHighlight highlight) {
        clearOldFlags(node);
        boolean converted = false;
        Short underlineAttrValue = null;

        if (highlight != null) {
            converted = highlight.getState() == InputMethodHighlight.CONVERTED_TEXT;

            // The default toolkit returns platform rendering attributes for the highlight, or
            // null, in which case no underline flag is chosen.
            Map styleMap = Toolkit.getDefaultToolkit().mapInputMethodHighlight(highlight);
            if (styleMap != null) {
                Object underlineValue = styleMap.get(TextAttribute.INPUT_METHOD_UNDERLINE);
                if (underlineValue != null) {
                    underlineAttrValue = (Short)s_UnderlineValues.get(underlineValue);
                }
            }
        }
        node.setFlag((short)6);
        if (underlineAttrValue != null)
            node.setFlag(underlineAttrValue);

        if (converted) {
            node.setFlag((short)7);
        }
    }

    /**
     * Clears every flag that applyStyle can set, so restyling a node replaces its old style
     * instead of adding to it.
     */
    private static void clearOldFlags(InternalNode node) {
        node.unsetFlag((short)6);
        node.unsetFlag((short)7);
        node.unsetFlag((short)11);
        node.unsetFlag((short)10);
        node.unsetFlag((short)12);
        node.unsetFlag((short)8);
        node.unsetFlag((short)9);
    }

    /**
     * Forgets the composition without touching the document or the token.
     */
    private void clearComposedText() {
        m_ComposedTextState = null;
    }

    /**
     * Reads from composedIndex to the end and leaves the iterator at its end index, so callers
     * must reposition it before reading again.
     */
    private String createComposedString(int composedIndex, AttributedCharacterIterator text) {
        StringBuffer strBuf = new StringBuffer();
        for (char ch = text.setIndex(composedIndex); ch != CharacterIterator.DONE; ch = text.next()) {
            strBuf.append(ch);
        }
        return strBuf.toString();
    }

    /**
     * Returns "" when nothing is composed; otherwise the composed part only, without any attribute
     * prefix or suffix.
     */
    private String getComposedString() {
        return m_ComposedTextState == null ? "" : m_ComposedTextState.getData();
    }

    /**
     * Opens the composing token once per composition; later calls do nothing until finishComposing
     * clears it. The token gets a name and this controller as owner, and the commit flag starts as
     * false.
     */
    private void startComposing() {
        if (isComposing())
            return;
        m_ComposingToken = m_WebAppEditor.getXmlViewContext().getXmlContext().createTransactionToken();
        m_ComposingToken.setNameIfUnset(HtmlArb.getString(186));
        m_ComposingToken.setOwnerIfUnset(this);
        if (DEBUG_INPUT_METHODS)
            System.out.println("Input method transaction opened.");
        m_TextWasCommited = false;
    }

    private boolean isComposing() {
        return m_ComposingToken != null;
    }

    /**
     * Dispatches the token with the commit outcome, then clears the token and the flag. Only when
     * asked does it also end the composition on the component. It does nothing when no token is
     * open.
     */
    private void finishComposing(boolean endComposition) {
        if (!isComposing())
            return;
        m_ComposingToken.dispatch(this, m_TextWasCommited);
        if (DEBUG_INPUT_METHODS)
            System.out.println("Input method transaction " + //
                               (m_TextWasCommited ? "commited" : "canceled") + ".");
        m_ComposingToken = null;
        m_TextWasCommited = false;
        if (endComposition) {
            endComposition();
        }
    }

    /**
     * Acts only when the editor became inactive during an open composition; reactivation is
     * ignored.
     */
    private void focusLost(boolean focusLost) {
        if (focusLost && isComposing()) {
            commitCurrentCompositionAndFinish();
        }
    }

    /**
     * Navigation policy that applies only to PROGRAMMATIC moves into the composed node while a
     * composition is open. It turns the DOM position into view positions inside the composed view
     * nodes; all other cases return null.
     */
    private PositionInfo getPrefferablePosition(PositionInfo prevPosition, PositionInfo newPosition, //
                                                PositionNavigationPolicy.Action action) {
        if (!isComposing() || m_ComposedTextState == null)
            return null;
        switch (action) {
        case PROGRAMMATIC:
            if (newPosition != null && matchesComposedState(newPosition.getDomPosition())) {

                DomPosition position =
                    DomPositionFactory.asTextOffsetPositionIfPossible(newPosition.getDomPosition());
                if (position.hasTextOffset()) {
                    int offset = position.getTextOffset();
                    OViewDocument viewDocument = getEditor().getViewDocument();

                    List<ONode> textNodes = m_ComposedTextState.getComposedViewNodes();
                    if (textNodes != null && !textNodes.isEmpty()) {
                        ONode firstNode = textNodes.get(0);
                        /* we have to cut the view nodes if they are obsolete */
                        if (!ModelUtil.isInDocumentHierarchy(firstNode)) {
                            textNodes = Collections.emptyList();
                        }
                    }
                    if (textNodes == null)
                        textNodes = Collections.emptyList();
                    // A position on the node itself maps to the start of every composed view node;
                    // otherwise the text offset is walked through the nodes.
                    if (newPosition.isDomPositionOn()) {
                        EditPosition[] viewPositions = new EditPosition[textNodes.size()];
                        int index = 0;
                        for (ONode textNode : textNodes) {
                            viewPositions[index++] = viewDocument.createPosition(textNode);
                        }
                        return getViewManager().getPositionManager().createPositionInfo(position,
                                                                                        viewPositions);
                    } else {
                        // Subtracts each node's last offset until one can hold the rest. Example:
                        // last offsets 2 and 3 with offset 4 give offset 2 after the first node,
                        // and the second node (3 ≥ 2) gets view offset 2.
                        for (ONode textNode : textNodes) {
                            int currentLastOffset = textNode.getLastOffset();
                            if (currentLastOffset >= offset) {
                                EditPosition viewPosition = viewDocument.createPosition(offset, textNode);
                                return getViewManager().getPositionManager().createPositionInfo(position,
                                                                                                viewPosition);
                            }
                            offset -= currentLastOffset;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * True when the position targets the composed node in the tree. For attributes the local names
     * must also match; namespaces are not compared.
     */
    private boolean matchesComposedState(DomPosition position) {
        Node targetNode = position.getTargetNode();
        if (targetNode == m_ComposedTextState.getComposedNodeInTree()) {
            if (m_ComposedTextState.attributeComposing()) {
                if (position.hasAttributeQName()) {
                    String positionAttrName = position.getAttributeQName().getName();
                    String composedAttrName = m_ComposedTextState.getComposedNode().getLocalName();
                    return positionAttrName.equals(composedAttrName);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the composed placeholder from the document and asks the component to end the
     * composition.
     */
    private void commitCurrentCompositionAndFinish() {
        getComposedString();
        removeComposedText();
        endComposition();
    }

    /**
     * The component handle tells the input method context to end the current composition.
     */
    private void endComposition() {
        ((DisplayManager)getViewManager()).getComponentHandle().endComposition();
    }

    /*
     * models and coponents helper methods
     */

    private ViewManager getViewManager() {
        return getEditor().getViewManager();
    }

    private Editor getEditor() {
        return m_WebAppEditor;
    }

    private LayoutXmlView getModel() {
        return m_WebAppEditor.getXmlViewContext().getXmlView();
    }

    private Selection getSelection() {
        return getModel().getSelection();
    }

    /**
     * Uses the view's resolver when it is a WebAppMetadataResolver, otherwise the base model's.
     * The cast throws ClassCastException if neither is.
     */
    private WebAppMetadataResolver getResolver() {
        if (getModel().getXmlMetadataResolver() instanceof WebAppMetadataResolver)
            return (WebAppMetadataResolver)getModel().getXmlMetadataResolver();
        else
            return (WebAppMetadataResolver)getModel().getBaseModel().getXmlMetadataResolver();
    }

    private void normalize(Node node) {
        ModelDomUtil.normalize(getModel(), node);
    }

    /**
     * The view document may map the source node to a single view node or to a list, so both shapes
     * are turned into a list. The list is empty when nothing is composing or the node is missing.
     */
    private List<ONode> getComposedViewNodes() {
        List<ONode> textNodes;
        if (!isComposing() || m_ComposedTextState == null || //
            m_ComposedTextState.getComposedNodeInTree() == null)
            return Collections.emptyList();
        Object viewNodes = getEditor().getViewDocument().getViewNodesFromSourceNode(m_ComposedTextState.getComposedNodeInTree());
        if (m_ComposedTextState.attributeComposing()) {

        }
        if (viewNodes instanceof List) {
            textNodes = (List<ONode>)viewNodes;
        } else if (viewNodes instanceof ONode) {
            textNodes = Collections.singletonList((ONode)viewNodes);
        } else {
            textNodes = Collections.emptyList();
        }
        return textNodes;
    }

    /**
     * Collects the nodes of the attribute position's view positions whose content type is 2. The
     * list is empty when no position info exists.
     */
    private List<ONode> getAttributeViewNodes(DomPosition attrPosition) {
        List<ONode> textNodes = new LinkedList<ONode>();
            PositionInfo attrPosInfo = getEditor().getViewManager().getPositionManager().createDocumentPositionInfo(attrPosition);
            if (attrPosInfo != null) {
                EditPosition[] viewPosArray = attrPosInfo.getViewPositions();
                for (EditPosition viewPos : viewPosArray) {
                    if (viewPos != null && viewPos.getNode().getOContentType() == 2)
                        textNodes.add(viewPos.getNode());
                }
            }
        return textNodes;
    }

    private PropertyChangeListener m_ActiveGuiListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Any new value other than Boolean.TRUE, including null, counts as losing focus.
            if ("editor-active".equals(evt.getPropertyName())) {
                focusLost(!Boolean.TRUE.equals(evt.getNewValue()));
            }
        }
    };

    private PositionNavigationPolicy m_TextCompositionNavigationPolicy =
        new PositionNavigationPolicy() {
        public PositionInfo getPrefferablePosition(PositionInfo prevPosition, PositionInfo newPosition, //
                                                   Action action) {
            // Delegates to the outer method, which holds all the state checks.
            return InputMethodController.this.getPrefferablePosition(prevPosition, newPosition, action);
        }
    };

    /**
     * Sync task installed for one commit. It replaces the old view nodes of the composition with
     * the new run nodes, marks each with the composed source node and flag 4, and maps the source
     * node when no attached view node is mapped yet.
     */
    private class InputTextSyncTask extends ViewDocumentSyncTask {

        /**
         * Mutates the caller's list. For attribute composition it prepends a prefix node and
         * appends a suffix node. Example: "he" + runs + "llo". The same list is later stored
         * through setData.
         */
        private InputTextSyncTask(LinkedList<ONode> viewTextNodes) {
            this.viewTextNodes = viewTextNodes;
            if (m_ComposedTextState != null && m_ComposedTextState.attributeComposing()) {
                String fullAttrValue = m_ComposedTextState.getComposedNode().getNodeValue();
                if (m_ComposedTextState.composedAttrPosition > 0) {
                    String prefix = fullAttrValue.substring(0, m_ComposedTextState.composedAttrPosition);
                    OTextContent prefixText =
                        getEditor().getViewDocument().createTextContent(prefix);
                    viewTextNodes.addFirst(prefixText);
                }
                if (m_ComposedTextState.composedAttrSuffix > 0) {
                    String suffix =
                        fullAttrValue.substring(fullAttrValue.length() -
                                                m_ComposedTextState.composedAttrSuffix);
                    OTextContent suffixText =
                        getEditor().getViewDocument().createTextContent(suffix);
                    viewTextNodes.addLast(suffixText);
                }
            }
        }

        /**
         * Nodes set explicitly by the caller win; otherwise the nodes currently mapped to the
         * composed source node are used.
         */
        private List<ONode> getExistingViewNodes() {
            if (oldTextNodes != null) {
                return oldTextNodes;
            } else {
                return getComposedViewNodes();
            }
        }

        private void setExistingViewNodes(List<ONode> oldTextNodes) {
            this.oldTextNodes = oldTextNodes;
        }

        private LinkedList<ONode> viewTextNodes;
        private List<ONode> oldTextNodes;

        @Override
        public boolean syncViewDocument(XmlModelEvent event, DomProxyViewDocument viewDocument) {
            // Returns false, leaving the event alone, when there is no composition, no new node,
            // or no old node to replace.
            if (m_ComposedTextState == null || m_ComposedTextState.getComposedNodeInTree() == null ||
                viewTextNodes.isEmpty()) {
                return false;
            }
            List<ONode> oldTextNodes = getExistingViewNodes();
            if (oldTextNodes.isEmpty())
                return false;
            viewDocument.beginEdit("Update Composed Nodes");
            try {
                /* delete the obsolete nodes */
                if (oldTextNodes.size() > 1) {
                    ListIterator<ONode> iterator = oldTextNodes.listIterator(1);
                    while (iterator.hasNext()) {
                        ONode oldTextNode = iterator.next();
                        ONode parent = oldTextNode.getParent();
                        parent.removeChild(oldTextNode);
                    }
                }
                /* update text node in place */
                ONode firstOldNode = oldTextNodes.get(0);
                ONode firstNewNode = viewTextNodes.get(0);
                ((GenericContent)firstNewNode).setForeignSourceDomNode(m_ComposedTextState.getComposedNodeInTree());
                ((InternalNode)firstNewNode).setFlag((short)4);
                firstOldNode.getParent().replaceChild(firstOldNode, firstNewNode);
                /* insert new nodes */
                if (viewTextNodes.size() > 1) {
                    /* add new nodes to view document */
                    ONode parent = firstNewNode.getParent();
                    // The remaining new nodes are inserted one after another directly after the
                    // first new node.
                    int index = parent.indexOf(firstNewNode);
                    ListIterator<ONode> iterator = viewTextNodes.listIterator(1);
                    while (iterator.hasNext()) {
                        ONode newTextNode = iterator.next();
                        ((GenericContent)newTextNode).setForeignSourceDomNode(m_ComposedTextState.getComposedNodeInTree());
                        ((InternalNode)newTextNode).setFlag((short)4);
                        index++;
                        parent.insertChildAt(newTextNode, index);
                    }
                }
                /* 
                 * map composed node to the view subtree if it is not already 
                 * mapped in the document 
                 */
                boolean mapComposedNode = true;
                // Maps the composed source node to the new nodes only if none of its current view
                // nodes is still attached.
                Object viewNodes =
                    viewDocument.getViewNodesFromSourceNode(m_ComposedTextState.getComposedNodeInTree());
                if (viewNodes instanceof ONode) {
                    if (ModelUtil.isInDocumentHierarchy((ONode)viewNodes)) {
                        mapComposedNode = false;
                    }
                } else if (viewNodes instanceof List) {
                    @SuppressWarnings("unchecked")
                    List<ONode> viewNodesList = (List<ONode>)viewNodes;
                    for (ONode viewNode : viewNodesList) {
                        if (ModelUtil.isInDocumentHierarchy(viewNode)) {
                            mapComposedNode = false;
                            break;
                        }
                    }
                }
                if (mapComposedNode) {
                    viewDocument.mapSourceNodeToViewNodes(m_ComposedTextState.getComposedNodeInTree(),
                                                          (List<ONode>)viewTextNodes);
                }
            } finally {
                if (DEBUG_INPUT_METHODS)
                    System.out.println("CREATED " + viewTextNodes.size() + " text nodes ");
                viewDocument.endEdit();
            }
            // Reports the event as handled by this task.
            return true;
        }
    }

    /**
     * Either a Text node with the parent and index where it was inserted, or an Attr whose value
     * holds prefix, composed text and suffix. Prefix plus suffix must not exceed the value length,
     * or the substrings below throw.
     */
    private static class ComposedTextState {
        ComposedTextState(Text composedText, XmlDomUtils.Position composedTextPosition) {
            this.composedNode = composedText;
            this.composedTextPosition = composedTextPosition;
            this.composedAttrPosition = 0;
            this.composedAttrSuffix = 0;
        }

        ComposedTextState(Attr composedAttr, int attrPrefix, int attrPostfix) {
            this.composedNode = composedAttr;
            this.composedAttrPosition = attrPrefix;
            this.composedAttrSuffix = attrPostfix;
            this.composedTextPosition = null;
        }

        /**
         * An Attr is not a child in the tree, so its owner element stands for it in tree and view
         * lookups.
         */
        public Node getComposedNodeInTree() {
            if (attributeComposing())
                return ((Attr)getComposedNode()).getOwnerElement();
            else
                return getComposedNode();
        }

        public Node getComposedNode() {
            return composedNode;
        }

        /**
         * Gives the attribute position at the prefix offset, or the position at the recorded
         * parent and index, which is where the composition starts.
         */
        public DomPosition getComposedTextPosition() {
            if (attributeComposing()) {
                return DomPositionFactory.createAttributePosition((Attr)getComposedNode(),
                                                                  composedAttrPosition);
            } else {
                return XmlDomUtils.createDomPosition(composedTextPosition.node, composedTextPosition.index);
            }
        }

        /**
         * Strips prefix and suffix from the attribute value. Example: "heXYllo" with prefix 2 and
         * suffix 3 gives "XY".
         */
        public String getData() {
            if (attributeComposing()) {
                String attrValue = composedNode.getNodeValue();
                String minusPrefix = attrValue.substring(composedAttrPosition);
                String minusPreAndPostfix =
                    composedAttrSuffix > 0 ? minusPrefix.substring(0, minusPrefix.length() -
                                                                   composedAttrSuffix) : minusPrefix;
                return minusPreAndPostfix;
            } else {
                return getComposedNode().getNodeValue();
            }
        }

        /**
         * Rewrites the value and keeps the existing prefix and suffix from the current value.
         * Example: "heXYllo" with data "Z" becomes "heZllo". It also stores the view nodes list.
         */
        public void setData(String data, LinkedList<ONode> viewTextNodes) {
            if (attributeComposing()) {
                String attrValue = composedNode.getNodeValue();
                String prefix = composedAttrPosition > 0 ? attrValue.substring(0, composedAttrPosition) : "";
                String postfix =
                    composedAttrSuffix > 0 ? attrValue.substring(attrValue.length() - composedAttrSuffix) :
                    "";
                composedNode.setNodeValue(prefix + data + postfix);
            } else {
                getComposedNode().setNodeValue(data);
            }
            this.composedViewTextNodes = viewTextNodes;
        }

        public List<ONode> getComposedViewNodes() {
            return this.composedViewTextNodes;
        }

        /**
         * Chooses between the two kinds of state by the composed node's DOM type.
         */
        public boolean attributeComposing() {
            return getComposedNode().getNodeType() == Node.ATTRIBUTE_NODE;
        }

        private final Node composedNode;
        private LinkedList<ONode> composedViewTextNodes;
        private final XmlDomUtils.Position composedTextPosition;
        private final int composedAttrPosition;
        private final int composedAttrSuffix;
    }

    /**
     * Prints each run as [<code><code>…] with its highlight state and underline style, then the
     * committed count. The iterator is reset to first, so the caller reads from the start.
     */
    private static void dumpText(InputMethodEvent e) {
        AttributedCharacterIterator text = e.getText();
        if (text == null) {
            System.out.println("Text is null.");
        } else {
            int runLimit = 0;
            int runStart = -1;
            System.out.print("Text :");
            for (char ch = text.first(); ch != CharacterIterator.DONE; ch = text.next()) {
                if (runStart == -1) {
                    runLimit = text.getRunLimit();
                    runStart = text.getRunStart();
                }
                // The bracket opens at the run start and closes at the run's last character, where
                // runStart is reset.
                if (text.getIndex() == runStart)
                    System.out.print("[");
                System.out.print("<" + (int)ch + ">");
                if (text.getIndex() + 1 == runLimit) {
                    InputMethodHighlight highlight =
                        (InputMethodHighlight)text.getAttribute(TextAttribute.INPUT_METHOD_HIGHLIGHT);
                    Object underlineValue = null;
                    Map styleMap = (highlight == null) ? //
                        null : Toolkit.getDefaultToolkit().mapInputMethodHighlight(highlight);
                    if (styleMap != null) {
                        underlineValue = styleMap.get(TextAttribute.INPUT_METHOD_UNDERLINE);
                    }
                    if (highlight == null)
                        System.out.print(" _none_ ");
                    else if (highlight.getState() == InputMethodHighlight.CONVERTED_TEXT)
                        System.out.print(" _converted_ ");
                    else if (highlight.getState() == InputMethodHighlight.RAW_TEXT)
                        System.out.print(" _raw_ ");
                    else
                        System.out.print(" _unknown_ ");
                    if (underlineValue != null) {
                        if (underlineValue == TextAttribute.UNDERLINE_LOW_DASHED)
                            System.out.print(" UNDERLINE_LOW_DASHED ");
                        else if (underlineValue == TextAttribute.UNDERLINE_LOW_DOTTED)
                            System.out.print(" UNDERLINE_LOW_DOTTED ");
                        else if (underlineValue == TextAttribute.UNDERLINE_LOW_GRAY)
                            System.out.print(" UNDERLINE_LOW_GRAY ");
                        else if (underlineValue == TextAttribute.UNDERLINE_LOW_ONE_PIXEL)
                            System.out.print(" UNDERLINE_LOW_ONE_PIXEL ");
                        else if (underlineValue == TextAttribute.UNDERLINE_LOW_TWO_PIXEL)
                            System.out.print(" UNDERLINE_LOW_TWO_PIXEL ");
                    }
                    System.out.print("]");
                    runStart = -1;
                }
            }
            System.out.println("");
            text.first();
        }
        System.out.println("Comitted chars count: " + e.getCommittedCharacterCount());
    }

    /**
     * True on every platform that PlatformUtils does not report as Windows.
     */
    protected static boolean isUnix() {
        return !PlatformUtils.isWindows();
    }

    /**
     * Pixels added to y in getTextLocation, so the candidate window sits below the cursor line's
     * box.
     */
    private static final int OFFSET = 5;
}
