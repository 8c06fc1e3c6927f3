package oracle.jdevimpl.webapp.view;

import java.awt.Point;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.CSSValuesAssigner;
import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleSheet;
import oracle.jdevimpl.webapp.model.css.dom.OCSSValue;
import oracle.jdevimpl.webapp.model.css.dom.PropertyDecl;
import oracle.jdevimpl.webapp.model.css.html.HtmlAttributeConverter;
import oracle.jdevimpl.webapp.model.events.DocumentListener;
import oracle.jdevimpl.webapp.model.events.EditEvent;
import oracle.jdevimpl.webapp.model.events.LoadEvent;
import oracle.jdevimpl.webapp.model.events.OAttributeEvent;
import oracle.jdevimpl.webapp.model.events.ONodeEvent;
import oracle.jdevimpl.webapp.model.events.OTextEvent;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.util.DocumentUtil;
import oracle.jdevimpl.webapp.view.box.AbsPosBox;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.box.BoxConstants;
import oracle.jdevimpl.webapp.view.box.BoxHelper;
import oracle.jdevimpl.webapp.view.box.CSSBoxFactory;
import oracle.jdevimpl.webapp.view.box.FieldSetBox;
import oracle.jdevimpl.webapp.view.box.FloatedBox;
import oracle.jdevimpl.webapp.view.box.InLineBlockBox;
import oracle.jdevimpl.webapp.view.box.MarkerBox;
import oracle.jdevimpl.webapp.view.box.MarkerEnclosingBox;
import oracle.jdevimpl.webapp.view.box.WrapperBox;

/**
 * A listener that observes the model for changes and updates the view when needed
 * The entities that notify this listener include:
 * <ul>
 * <li>Attribute changes</li>
 * <li>changes in model after node addition and deletion</li>
 * <li>Changes in the computed styles</li>
 * </ul>
 */
public class ViewModelListener implements DocumentListener, DocumentStylesManager.StylesListener {
    private DisplayManager _mDManager;
    private OViewDocument _mDocument;
    private Point _mPrevScrollPosition;
    private boolean _mInTxn              = false;
    private boolean _mDoLayoutDirty      = false;
    private boolean _mDoLayoutDuringTxn  = false;
    private boolean _mLoading            = false;
    private boolean _mIgnoreStyleChanges;
    private boolean _mStyleSheetsChanged;

    public ViewModelListener(DisplayManager dManager) {
        _mDManager = dManager;
    }

    public void init(OViewDocument doc) {
        if (doc != _mDocument) {
            if (_mDocument != null) {
                _mDocument.removeDocumentListener(this);
                _mDocument.getStylesManager().removeStylesListener(this);
            }
            _mDocument = doc;
            if (_mDocument != null) {
                _mDocument.addDocumentListener(this);
                _mDocument.getStylesManager().addStylesListener(this);
            }
        }
    }
    
    private void updateCSSValuesAssigner() {
        final CSSValuesAssigner assigner = _mDManager.getCSSManager().getCSSValuesAssigner(_mDocument, _mDManager.getComponentFactory().getMedia());
        _mDManager.getBoxFactory().setCSSValuesAssigner(assigner);
    }

    public void destroy() {
        if (_mDocument != null) {
            _mDocument.removeDocumentListener(this);
            _mDocument.getStylesManager().removeStylesListener(this);
        }
        _mDocument = null;
        _mDManager = null;
    }

    /**
     * Sets whether the layout is done while inside an edit transaction.
     * @param doLayout the new value
     * @return the previous value
     */
    public boolean doLayoutDuringTxn(boolean doLayout) {
        final boolean prevValue = _mDoLayoutDuringTxn;
        _mDoLayoutDuringTxn = doLayout;
        return prevValue;
    }
    
    @Override
    public void loadPerformed(LoadEvent loadEvent) {
        if (loadEvent.isBeginLoad()) {
            _mIgnoreStyleChanges = true;
            _mLoading = true;

            _mDManager.markLayoutInvalid();
        } else
        if (loadEvent.getLoadType() == 3) {
            if (_mPrevScrollPosition != null) {
                _mDManager.getScroller().setScrollPosition(_mPrevScrollPosition.x, _mPrevScrollPosition.y);
            }
            _mPrevScrollPosition = null;
            _mIgnoreStyleChanges = false;
            _mLoading = false;
            _mDoLayoutDuringTxn = false;

        }
    }

    @Override
    public void stylesChanged(int evntType, Iterable<OCSSStyleSheet> affectedStyles) {
        if (_mIgnoreStyleChanges || !needToAnalyzeChanges()) {
            return;
        }
        _mIgnoreStyleChanges = true;

        //For these event types the styles of the whole box tree are updated
        if ((0 == evntType) ||
            (1 == evntType) ||
            (5 == evntType)) {
            //style(s) changed
            if (_mInTxn) {
                _mStyleSheetsChanged = true;
            } else {
                updateStyles(true/*doLayout*/);
            }
        } 
        
        _mIgnoreStyleChanges = false;
    }
    
    
    @Override
    public void contentChanged(ONodeEvent evt) {
        if (ignoreDuringLoad() || !needToAnalyzeChanges()) {
            return;
        }
        _handleNodeEvent(evt);
        _doTheLayout();
    }

    @Override
    public void attributeChanged(OAttributeEvent evt) {
        if (ignoreDuringLoad() || !needToAnalyzeChanges()) {
            return;
        }
        _handleAttributeEvent(evt);
        _doTheLayout();
    }

    @Override
    public void textChanged(OTextEvent evt) {
        if (ignoreDuringLoad() || !needToAnalyzeChanges()) {
            return;
        }
        _handleTextEvent(evt);
        _doTheLayout();
    }

    @Override
    public void editPerformed(EditEvent editEvent) {
        if (ignoreDuringLoad()) {
            return;
        }
        
        if (editEvent.isBeginEdit()) {
            _mInTxn = true;
            _mDoLayoutDirty = false;
            _mStyleSheetsChanged = false;
        } else
        if (editEvent.getEditType() == 3) {
            final boolean updateDisplayIfNeeded = needToAnalyzeChanges();
            _mInTxn = false;
            if (updateDisplayIfNeeded) {
                if (_mStyleSheetsChanged) {
                    updateStyles(false/*doLayout*/);
                }
                _doTheLayout();
                if (Debug.DEBUG_VIEW_DUMP) {
                    if (Debug.DEBUG_CONTENT) {
                        String viewDumpFile = _mDocument.getURL().getFile() + ".viewDump.html";
                        DocumentUtil.dump(viewDumpFile, _mDocument, Debug.DEBUG_CSS);
                    }
                }
            }
        } else
        if (editEvent.isCancelEdit()) {
            _mInTxn = false;
            
            //Do the layout
            _doTheLayout();
        }
    }

    private boolean needToAnalyzeChanges() {
        //When we receive the event we ignore it if we are within an edit transaction
        //and no content is shown,
        //OR the model is not up to date. In this case the next UPDATE will bring the model up-to-date, causing the view to rebuild itself 
        boolean needToAnalyzeChanges = true;
        if ((_mInTxn && _mDManager.getShownContent() == null) || !_mDocument.isUpToDate()) {
            needToAnalyzeChanges = false;
        }
        return needToAnalyzeChanges;
    }

    private boolean ignoreDuringLoad() {
        if (_mLoading && !_mDocument.getNotificationsEnabled()) {
            //Ignore notifications that are fired during load
            return true;
        }
        return false;
    }

    /**
     * Updates all the CSS values of the box tree
     * @param doTheLayout whether the layout is done afterwards
     */
    private void updateStyles(boolean doTheLayout) {
        updateCSSValuesAssigner();
        final Box topBox = _mDManager.getTopBox();
        if (topBox != null) {
            _mDoLayoutDirty = true;
            updateAllCSSValues(topBox);
            BoxAttrHelper.invalidateDescendantAttributes(topBox, false);
            BoxHelper.setDescendantsDirty(topBox, true);
            _mDManager.markLayoutInvalid();
            if (doTheLayout) {
                _doTheLayout();
            }
        }
    }

    private void _handleTextEvent(OTextEvent evt) {
        final OTextContent textContent = evt.getTextTarget();
        evt.getNewValue();
        evt.getOffset();
        final Box textBox = _mDManager.findBox(textContent);
        if (textBox == null) {
            //White space that collapsed away made no box; the text it now holds may need one
            final OElement parent = textContent.getParent();
            if (_handleInsert(textContent, parent, parent.indexOf(textContent)) != null) {
                _mDManager.markLayoutInvalid();
                _mDoLayoutDirty = true;
            }
            return;
        }
        
        //Mark the text box as dirty
        textBox.setFlag(128);

        _mDManager.markLayoutInvalid();
        //at a later point of time the textbox will ask the parent box to do text handling
        BoxHelper.setAscendantsDirty(textBox.getParent());

        //However mark the parent of the text and while the floats within it are to be rejustified 
        //in the event of a text change. This because, a change in the text may change the lines of      
        //a paragraph, thereby necessitating shifting a left or right float from one line to another
        _checkForFloat(textBox.getParent());

        _mDoLayoutDirty = true;
    }

    private void _handleNodeEvent(ONodeEvent evt) {
        final int type = evt.getEventType();
        final OContent targetContent = evt.getTargetContent();
        final OContent parentContent = evt.getRelatedContent();
        Box parentBox = _mDManager.findBox(parentContent);
        //Generated content blocks (e.g. for LI) may hold boxes whose content has no box of its own,
        //so if there is no box for the parent content, look for the nearest ancestor that has one.
        Box pBox = parentBox;
        // Generated content blocks can hold boxes whose content has no box of its own, so the walk
        // climbs the model ancestors until one has a box; pBox stays null if none does.
        if (pBox == null) {
            for (ONode pNode = ((ONode)parentContent).getParent(); pNode != null; pNode = pNode.getParent()) {
                pBox = _mDManager.findBox(pNode);
                if (pBox != null) {
                    break;
                }
            }
        }
        // A result of 1 from updateChildren means the children of the box changed in a way that
        // needs a reflow, so the layout is invalidated and marked dirty.
        if ( pBox != null && pBox.updateChildren((ONode)targetContent) == 1 ) {
            _mDManager.markLayoutInvalid();
            _mDoLayoutDirty = true;
        }
        // The nearest-ancestor box above is used only for updateChildren; parentBox keeps the
        // exact lookup, so this branch still sees null when the parent content itself has no box.
        if (parentBox == null) {
            //If the parent box is null then this means that the box associated with the parent content
            //may have to be created due to its being displayed
            //e.g. when the style sheet is inline, and the new tag being created is a style, then initially its 
            //display property would be set to "NONE", and later when the end tag is typed the 
            //target content, the "STYLE" element will send a add event.
            if ((type == 0) || (type == 1)) {
                // The parent content is now handled as the inserted node, using its own index
                // under its parent, so a box for it can be created now that it may be displayed.
                OElement parentNode = ((OElement)parentContent).getParent();
                if (parentNode != null) {
                    final int index = parentNode.indexOf((ONode)parentContent);
                    parentBox = _handleInsert(parentContent, parentNode, index);
                }
                if (parentBox != null) {
                    _mDManager.markLayoutInvalid();
                    _mDoLayoutDirty = true;
                }
                // Returns even when no box was created, so the ordinary insert and replace
                // handling below never runs with a null parentBox.
                return;
            }
        }
        if (type == 0) {
            if (_handleInsert(targetContent, parentContent, evt.getIndex()) == null) {
                return;
            }
            _mDManager.markLayoutInvalid();
        } else
        if (type == 2) {
            final Box targetBox = _mDManager.findBox(targetContent);
            _handleRemove(targetBox, parentBox, (ONode)targetContent, (ONode)parentContent,
                            evt.getIndex());
            _mDManager.markLayoutInvalid();
        } else
        if (type == 1) {
            final OContent replaced = evt.getReplacedChild();
            Box replacedBox = _mDManager.findBox(replaced);
            if (replacedBox == null) {
                if (_handleInsert(targetContent, parentContent, evt.getIndex()) == null) {
                    return;
                }
            } else {
                //check if absolutely positioned. get the parent box.
                if (BoxHelper.isAbsolutePositioned(replacedBox, null) && 
                    replacedBox.getParent() instanceof AbsPosBox) {
                    // An absolutely positioned box sits inside an AbsPosBox, and that wrapper is
                    // what its parent holds, so the wrapper is the box that gets replaced.
                    replacedBox = replacedBox.getParent();
                }
                
                Box replacedParenBox = replacedBox.getParent(); 
                final Box replacingBox = _mDManager.visitContent((ONode)targetContent, parentBox, false);
                if (replacingBox == null) {
                    return;
                }
                // The replaced box may hang under an anonymous box instead of directly under
                // parentBox, so the replacement is done in the parent that really holds it.
                if (replacedParenBox != parentBox) {
                    parentBox = replacedParenBox;
                }
                parentBox.replaceBox(replacedBox, replacingBox);
                // The display manager's content-to-box mapping is pointed at the new box before
                // the old one is destroyed.
                _mDManager.replaceBox(targetContent, replacingBox);
                replacedBox.destroy();
                BoxHelper.setAscendantsDirty(parentBox);
                _checkForFloat(parentBox);
            }
            _mDManager.markLayoutInvalid();
        } else
        if (type == 4) {
            // An event of type 4 only re-resolves the CSS of the parent, so it needs a parent box.
            if (parentBox == null) {
                return;
            }
            
            //update CSS and do the layout
            updateCSSValues(parentBox, (ONode)parentContent);

        } else {
            // Event types not handled above leave the view untouched, so the layout is not made
            // dirty.
            return;
        }
        _mDManager.markLayoutInvalid();
        _mDoLayoutDirty = true;
    }

    private void _handleRemove(
        Box targetBox, Box parentBox, ONode targetContent, ONode parentContent, int index) {
        if (targetBox == null) {
            if (null != parentBox) {
                _updateCSSOfFirstLastChildAfterDelete(parentBox, false);
            }
            
            
            //If the removed content contains the content of the top box, the top box is destroyed
            if (_mDManager.getTopBox() != null) {
                final ONode topBoxContent = _mDManager.getTopBox().getContent();
                if (ModelQueryUtils.isAncestor(topBoxContent, targetContent)) {
                    _mDManager.getTopBox().destroy();
                    _mDManager.setTopBox(null);
                }
            }
        } else if (targetBox.getParent() == null) {
            targetBox.destroy();
            if (_mDManager.getTopBox() == targetBox) {
                _mDManager.setTopBox(null);
            }
        } else {
            
            
            //First handle the case where we have a list item
            //We need to update the counter manager
            if (BoxAttrHelper.getDisplayType(targetBox.getBoxAttributes()) == KeywordConstants.V_LIST_ITEM) {

                // The counter manager is recomputed up to the box just before the removed item;
                // with no previous sibling it stops at the parent and counts only what comes
                // before it.
                Box stopBox = targetBox.previousBox();
                boolean onlyBefore = false;
                if (stopBox == null) {
                    stopBox = targetBox.getParent();
                    onlyBefore = true;
                }
                //now update the counter manager
                ((CSSBoxFactory)_mDManager.getBoxFactory()).
                    updateCounterManager(_mDManager.getTopBox(), stopBox, onlyBefore);

                //now update the numbering of the boxes from target box.
                if (index == -1) {
                    // An index of -1 means the caller did not know the position, so it is read
                    // from the model. This relies on the content still being attached.
                    index = parentContent.indexOf(targetContent);
                }
                // Remaining LI boxes after the removed one are renumbered; only ordered lists are
                // affected, as _handleListItems returns for UL.
                _handleListItems(targetContent, parentContent, index, false);
            }
            
            //If the target box is absolutely positioned inside an AbsPosBox,
            //remove the enclosing AbsPosBox instead
            if ((BoxHelper.isAbsolutePositioned(targetBox, null) && 
                 targetBox.getParent() instanceof AbsPosBox)) {
                targetBox = targetBox.getParent();
            }
            
            //If the target box is not a direct child of the parent box (e.g. it lies inside
            //an annonymous box), remove it from its own parent and then destroy
            //the annonymous ancestors that are left empty.
            if (targetBox.getParent() != parentBox) {
                Box parent = targetBox.getParent();
                if (parent != null) {
                    if (targetBox.getContent() != null) {
                        removeBoxes(targetBox.getContent());
                    }
                    //If the parent of the current target box is a MarkerEnclosingBox or InLineBlockBox
                    //we move one level up.
                    //Next, we remove the target box from the parent box
                    //We call check for float on the parent to verify if there are floats to be rejustified
                    if (parent instanceof MarkerEnclosingBox ||
                        parent instanceof InLineBlockBox ) {
                        // A MarkerEnclosingBox or InLineBlockBox exists only to wrap the target,
                        // so the wrapper is removed along with it.
                        targetBox = parent;
                        parent = parent.getParent();
                    }
                    
                    parent.removeBox(targetBox);
                    targetBox.destroy();
                    BoxHelper.setAscendantsDirty(parent);
                    _checkForFloat(parent);
                }
                
                // The walk climbs through anonymous boxes left empty by the removal and removes
                // each one, stopping at the first box that is not anonymous or still has children.
                while (parent != null){
                    if (parent.isAnnonymous() && 
                        parent.firstChild() == null) {
                        //remove the empty annonymous box itself
                        final Box child = parent;
                        parent = parent.getParent();
                        if (parent != null)
                        {
                            if (child.getContent() != null) {
                                removeBoxes(child.getContent());
                            }
                            
                            //now update the CSS
                            //Check if the block is first/last child that is left.
                            //If so, make a call to update its css
                            boolean first = false;
                            boolean callUpdateCSS = false;
                            // Only a non-anonymous block parent gets its first/last child CSS
                            // refreshed, because that is where first/last-child dependent values
                            // matter.
                            if (!parent.isAnnonymous() && 
                                parent.getType() == BoxConstants.BOX_BLOCK) {
                                if (parent.firstChild() == child) {
                                    first = true;
                                    callUpdateCSS = true;
                                } else if (parent.lastChild() == child) {
                                    first = false;
                                    callUpdateCSS = true;
                                }
                            }
                            // The first/last check must run before removeBox, because afterwards
                            // the removed child is no longer first or last.
                            parent.removeBox(child);
                            if (callUpdateCSS) {
                                _updateCSSOfFirstLastChildAfterDelete(parent, first);
                            }
                            child.destroy();
                            BoxHelper.setAscendantsDirty(parent);
                        }
                    } else
                    if (parent.firstChild() == null) {
                        _updateCSSOfFirstLastChildAfterDelete(parent, true);
                        break;
                    } else
                    if (parent != null)
                    {
                        break;
                    }
                }
                
                return;
            }
            if (targetBox.getContent() != null) {
                removeBoxes(targetBox.getContent());
            }
            
            //now update the CSS
            //Check if the block is first/last child that is left.
            //If so, make a call to update its css
            boolean first = false;
            boolean callUpdateCSS = false;
            // first and callUpdateCSS are computed before removal; after it the new first or last
            // child is the one whose CSS is refreshed.
            if (parentBox.getType() == BoxConstants.BOX_BLOCK) {
                if (parentBox.firstChild() == targetBox) {
                    first = true;
                    callUpdateCSS = true;
                } else if (parentBox.lastChild() == targetBox) {
                    first = false;
                    callUpdateCSS = true;
                }
            }
            parentBox.removeBox(targetBox);
            if (callUpdateCSS) {
                _updateCSSOfFirstLastChildAfterDelete(parentBox, first);
            }
            targetBox.destroy();
            BoxHelper.setAscendantsDirty(parentBox);
            _checkForFloat(parentBox);
        }
    }

    /**
     * Creates the box tree for targetNode and places it under the box of parentNode at the
     * position matching model index `index`. Returns null when the parent has no box, no box could
     * be placed or created; otherwise returns the principal box, unwrapped from any marker,
     * wrapper or inline-block box.
     */
    private Box _handleInsert(OContent targetNode, OContent parentNode, int index) {
        Box newBox = null;
        Box parentBox = _mDManager.findBox(parentNode);
        if (parentBox == null) {
            return null;
        }
        //Reset the index to -1
        int insertIndex = -1;
        
        //Insert into the parent box at the index 1 greater than that of the sibling
        int count = ((OElement)parentNode).getChildCount();
        // Index 0 inserts at the front. index == count - 1 means the node is the last child, so
        // insertIndex stays -1 and the box is appended.
        if (index == 0) {
            insertIndex = 0;
        } else if (index != count - 1) {

            //we have a previous sibling/ or a next sibling
            final OElement pElement = (OElement)parentNode;
            ONode prevNode = null, afterNode = null;
            Box prevBox = null, afterBox = null;
            
            int idx = index;
            // Scans backwards for the nearest earlier sibling that has a box; siblings with
            // display none have none.
            while (idx != 0) {
                idx--;
                prevNode = pElement.getChildAt(idx); 
                prevBox = _mDManager.findBox(prevNode);
                if (prevBox != null) {
                    break;
                }
            }
            // With no earlier sibling box the nearest later one is used, and the new box goes
            // before it.
            if (prevBox == null) {
                //try get box from afternode
                count = pElement.getChildCount();
                for (idx = index + 1; idx < count; idx++) {
                    afterNode = pElement.getChildAt(idx); 
                    afterBox = _mDManager.findBox(afterNode);
                    if (afterBox != null) {
                        break;
                    }
                }
                
                if (afterBox == null) {
                    insertIndex = 0;
                } else {
                    //now check the case of inline boxes being fragmented
                    parentBox = afterBox.getParent();
                    // A floated sibling sits inside a BOX_FLOATED ancestor; the position is taken
                    // relative to that floated box.
                    if (BoxHelper.isFloatedBox(afterBox)) {
                        for (Box tmpBox = afterBox; tmpBox != null; tmpBox = tmpBox.getParent()) {
                            if (tmpBox.getType() == BoxConstants.BOX_FLOATED) {
                                afterBox = tmpBox;
                                parentBox = afterBox.getParent();
                                break;
                            }
                        }
                    } else
                    if ((parentBox instanceof WrapperBox) ||
                        (parentBox instanceof InLineBlockBox) ||
                        ((parentBox.getType() == BoxConstants.BOX_INLINE) &&
                        parentBox.isAnnonymous() &&
                        parentBox.getParent().lastChild() == parentBox)) {
                        afterBox = parentBox;
                        parentBox = afterBox.getParent();
                    }
                    
                    // The index is lowered by one. For example afterBox at index 3 gives 2,
                    // clamped to 0 when afterBox is first.
                    insertIndex = parentBox.indexOf(afterBox);
                    if (--insertIndex < 0) {
                        insertIndex = 0;
                    }
                }
            } else {
                //now check the case of inline boxes being fragmented
                Box pBox = prevBox.getParent();
                if (BoxHelper.isFloatedBox(prevBox)) {
                    for (Box tmpBox = prevBox; tmpBox != null; tmpBox = tmpBox.getParent()) {
                        if (tmpBox.getType() == BoxConstants.BOX_FLOATED) {
                            //right insert after this
                            prevBox = tmpBox;
                            parentBox = prevBox.getParent();
                            break;
                        }
                    }
                } else
                if ((pBox instanceof WrapperBox) ||
                     (pBox instanceof InLineBlockBox) ||
                     ((pBox.getType() == BoxConstants.BOX_INLINE) &&
                     pBox.isAnnonymous() &&
                     pBox.getParent().lastChild() == prevBox)) {
                    prevBox = pBox;
                    parentBox = prevBox.getParent();
                } 
                
                // When prevBox is the last box inside anonymous boxes nested under parentBox, the
                // walk climbs to the anonymous box that is a direct child of parentBox; a
                // non-anonymous ancestor reached first means no valid position, so prevBox becomes
                // null.
                if ((prevBox.getParent() != parentBox) && (prevBox.nextBox() == null)) {
                    //Iterate through the parent till the parent box is found
                    //If not, prepare for the next iteration
                    Box tmpPrevBox = prevBox;
                    for (Box p = prevBox.getParent(); p != null; p = p.getParent()) {
                        if (p == parentBox) {
                            //Put prev box back
                            prevBox = tmpPrevBox;
                            break;
                        } else if (!p.isAnnonymous()) {
                            prevBox = null;
                            break;
                        }
                        tmpPrevBox = p;
                    }
                } else {
                    parentBox = prevBox.getParent();
                }
                if (prevBox == null) {
                    return null;
                }
                insertIndex = parentBox.indexOf(prevBox);

                if (insertIndex == -1) { //no previous box
                    return null;
                }
                // The new box goes right after the previous sibling box; for example prevBox at 2
                // gives insertIndex 3.
                insertIndex++;
            }
        } 
        //Insert after a generated "before" box when inserting at the start,
        //or before a generated "after" box when appending at the end
        if (insertIndex == 0) {
            Box generatedBox = _getGeneratedBeforeBox(parentBox);
            if (generatedBox != null) {
                parentBox = generatedBox.getParent();
                insertIndex = parentBox.indexOf(generatedBox) + 1;
            }
        } else if (insertIndex == -1) {
            Box generatedBox = _getGeneratedAfterBox(parentBox);
            if (generatedBox != null) {
                parentBox = generatedBox.getParent();
                insertIndex = parentBox.indexOf(generatedBox);
            }
        }
        
        //Update the counter manager before the box is inserted into the box tree
        //find the box for which we have to update the manager
        Box stopBox = parentBox;
        boolean onlyBefore = true;
        if (insertIndex > 0) {
            // Walks to the child at insertIndex - 1; for example insertIndex 3 stops at the third
            // child, index 2.
            stopBox = parentBox.firstChild();
            for (int i = 1; i < insertIndex; i++) {
                stopBox = stopBox.nextBox();
            }
            onlyBefore = false;
        } else if (insertIndex == -1) {
            // When appending, the stop box is the current last child; with no children it stays
            // the parent with onlyBefore true.
            for (Box nextBox = parentBox.firstChild(); nextBox != null; nextBox = nextBox.nextBox()) {
                stopBox = nextBox;
                onlyBefore = false;
            }
        }
        //now update the counter manager
        ((CSSBoxFactory)_mDManager.getBoxFactory()).
            updateCounterManager(_mDManager.getTopBox(), stopBox, onlyBefore);

        
        //then create boxes out of the target node and all of its children
        newBox = _mDManager.visitContent((ONode)targetNode, parentBox, false);
        
        if (newBox == null) {
            return newBox;
        }
        
        
        final Set prop = BoxAttrHelper.getCSSValues(newBox.getBoxAttributes()).getSpecifiedDeclarations(0);
        printSet("Created CSS values for " + targetNode.getName() + ": ", prop);
        
        //Update the CSS of the first/last child and of the parent
        //depending on the insertion location
        if (!parentBox.isAnnonymous()) {
            _updateCSSOfFirstLastChildBeforeInsert(parentBox, insertIndex);
        }

        
        //insert the new box into the parent box
        if (insertIndex != -1) {
            parentBox.insertBox(newBox, insertIndex);
        } else {
            parentBox.appendBox(newBox);
        }
        
        BoxHelper.setAscendantsDirty(newBox.getParent());
        _checkForFloat(newBox);
        
        //Get the principal box of marker enclosing, wrapper and inline block boxes
        if (newBox instanceof MarkerEnclosingBox) {
            newBox = ((MarkerEnclosingBox)newBox).getPrincipalBox();
        } else
        if (newBox instanceof WrapperBox) {
            WrapperBox wBox = (WrapperBox)newBox;
            
            //Depending on the wrapper type, call float added so rejustification can happen.
            if (wBox.getWrapperType() == 1) {
                // Wrapper type 1 is handled as a float, so the floats around it are rejustified.
                _floatAdded(newBox);
            }

            newBox = wBox.getWrappedBox();
        } else 
        if (newBox instanceof InLineBlockBox) {
            newBox = ((InLineBlockBox)newBox).getInLineBlockBox();
        }
            
        //handle updation of counters of list item boxes
        if (BoxAttrHelper.getDisplayType(newBox.getBoxAttributes()) == KeywordConstants.V_LIST_ITEM) {
            //this moves down all the list items
            _handleListItems((ONode) targetNode, (ONode)parentNode, index, true);
        }
 
        //return the created box
        return newBox;
    }

    private void _handleAttributeEvent(OAttributeEvent evt) {
        final ONode owner = evt.getAttribute().getOwner();
        if (owner == null) {
            return;
        }
        //If the specified owner is foreign content, then do not process
        if (owner.isForeignContent()) {
            return;
        }
        Box box = _mDManager.findBox(owner);
        // With no box the element may have been display none; its CSS is resolved fresh, and if it
        // is now displayed a box is created at its model position.
        if (box == null) {
            //In this case we must create a new box if the display property is not NONE
            //e.g. changing display="none" to display="inherit"
            CSSValuesAssigner<ONode> assigner = _mDManager.getBoxFactory().getCSSValuesAssigner();
            final CSSValues cssValues =  assigner.createCSSValues(owner, null);
            final OCSSValue display = cssValues.getCSSProperty("display");
            if (display != KeywordConstants.V_NONE) {
                _handleInsert(owner, owner.getParent(), owner.getParent().indexOf(owner));
                _mDManager.markLayoutInvalid();
                _mDoLayoutDirty = true;
                return;
            }
            return;
        } 
        
        if (box instanceof FieldSetBox) {
            //Always check the principal box
            box = ((FieldSetBox)box).getPrincipalBox();
        }
        
        //Update the CSS properties; if the computed display type changed to none
        //the box is removed
        this.updateCSSValues(box, owner);
        final CSSValues cssValues = BoxAttrHelper.getCSSValues(box.getBoxAttributes());
        
        final OCSSValue display = cssValues.getCSSProperty("display");
        if (display == KeywordConstants.V_NONE) {
            // A box whose display became none is removed. pBox may be null when the parent
            // content has no box of its own.
            final Box pBox = _mDManager.findBox(box.getContent().getParent());
            _handleRemove(box, pBox, box.getContent(), box.getContent().getParent(), -1);
            _mDManager.markLayoutInvalid();
            _mDoLayoutDirty = true;
            return;
        }
        
        // The return value from updateAttribute selects the path: 1 needs a direct reflow, 3 needs
        // special handling as well, other values still refresh indirectly affected nodes.
        final int directChange = box.updateAttribute(evt.getAttrName());
        if (directChange == 1) {
            _mDManager.markLayoutInvalid();
            _mDoLayoutDirty = true;
        } else {
            //All the boxes whose css values depend indirectly on the
            //changed attribute of the owner, will need to have their CSS values
            //updated
            for (Iterator iter = HtmlAttributeConverter.getIndirectlyAffected(
                     owner, 
                     evt.getAttrName()).iterator(); iter.hasNext();) {
                final ONode affectedNode = (ONode)iter.next();
                final Box affectedBox = _mDManager.findBox(affectedNode);   
                if (affectedBox != null) {
                    updateCSSValues(affectedBox, affectedNode);
                }
            }
        }
        
        //Certain atributes like IMG/TABLE#align/IMG#src/etc. 
        //need special handling
        if (directChange == 3) {
            _handleSpecialAttribute(evt.getAttrName(), owner, box);
        }
    }

    /**
     * Rebuilds the CSS values of the box and all of its descendants
     * @param box the root of the boxes to update
     */
    private void updateAllCSSValues(Box box) {
        //Get the previous CSS Values
        final CSSValues oldCSSValues = BoxAttrHelper.getCSSValues(box.getBoxAttributes()); 
        
        //Rebuild the CSS values
        final ONode node = box.getContent();
        if (node != null) {
            oldCSSValues.clear();
            CSSValuesAssigner<ONode> assigner = _mDManager.getBoxFactory().getCSSValuesAssigner();
            assigner.updateCSSValues(node, oldCSSValues);
        }
        Box child = box.firstChild();
        while (child != null) {
            updateAllCSSValues(child);
            child = child.nextBox();
        }
    }

    /**
     * Rebuilds the CSS of one box and decides the work from the changed property names:
     * render-only changes repaint, while layout or text-layout changes dirty the ancestors and
     * mark the layout for a reflow.
     */
    private void updateCSSValues(Box box, ONode content) {
        //Get the previous CSS Values
        final CSSValues cssValues = BoxAttrHelper.getCSSValues(box.getBoxAttributes());
        
        //Get the specified style decl
        final Set oldDecl = cssValues.getSpecifiedDeclarations(0);
        
        //Rebuild the CSS values
        cssValues.clear();
        CSSValuesAssigner<ONode> assigner = _mDManager.getBoxFactory().getCSSValuesAssigner();
        assigner.updateCSSValues(content, cssValues);

        //Determine whether any layout impacting property change
        final Set newDecl = cssValues.getSpecifiedDeclarations(0);
        
        //get the symmetric difference of the property decls for the node
        final Set diff = SymmetricDiff(oldDecl, newDecl);
        // A property changed if a declaration of it was added or removed; values changed for the
        // same name appear on both sides of the difference and collapse to one name.
        final Set propDiff = GetPropertySet(diff.iterator(), diff.size());
        boolean reflow = false;
        if (propDiff.size() > 0) {
            final boolean layoutChange = BoxAttrHelper.containsLayoutProperty(propDiff);

            final boolean textLayoutChange = BoxAttrHelper.containsTextLayoutProperty(propDiff);
            reflow = layoutChange || textLayoutChange;
            if (!reflow) {
                BoxAttrHelper.invalidateDescendantAttributes(box, true);
                //the box should be re-rendered
                _mDManager.getRenderer().invalidated(box);
            } else {
                BoxHelper.setAscendantsDirty(box);
                //use the enclosing AbsPosBox of an absolutely positioned box
                if ((BoxHelper.isAbsolutePositioned(box, null)) && (box.getParent() instanceof AbsPosBox)) {
                    // An absolutely positioned box is laid out through its AbsPosBox, so dirtying
                    // starts at the wrapper.
                    box = box.getParent();
                }
                BoxAttrHelper.invalidateDescendantAttributes(box, !reflow);
                BoxHelper.setAscendantsDirty(box.getParent());
                _checkForFloat(box);
            }
        }

        if (reflow) {
            _mDoLayoutDirty = true;
            _mDManager.markLayoutInvalid();
        }
    }

    /**
     * Handles the align and src attributes of TABLE and IMG. An align value of left or right wraps
     * the box in a FloatedBox and any other value unwraps it; src only forces a reflow.
     */
    private void _handleSpecialAttribute(String attrName, ONode node, Box box) {
        final boolean isAlign = attrName.compareToIgnoreCase("align") == 0;
        final boolean isSrc = attrName.compareToIgnoreCase("src") == 0;
        final Object key = MetadataUtils.getContentMetadataKey(node);
        
        if ((key.equals(HtmlMetadataKeys.TABLE_EL) && isAlign) ||
            (key.equals(HtmlMetadataKeys.IMG_EL) && (isAlign || isSrc))){
             Box parent = null;
             boolean floatChanged = false;
             // An inline box is held inside a line-level parent, so the grandparent is where a
             // FloatedBox wrapper would sit.
             if (box.getType() == BoxConstants.BOX_INLINE) {
                 parent = box.getParent();
                 if (parent != null) {
                     parent = parent.getParent();
                 }
             } else {
                 parent = box.getParent();
             }
             if (isAlign) {
                 final String alignValue = node.getAttributeValue("align");
                 
                 //Wrap the box into a floated box if the align value is left or right
                 if ((alignValue != null) && ((alignValue.compareToIgnoreCase("left") == 0)  || (alignValue.compareToIgnoreCase("right") == 0))) {
                     if (!(parent instanceof FloatedBox)) {
                         // The wrapper is placed where the box sat in its direct parent, keeping
                         // sibling order.
                         parent = box.getParent();
                         final int index = parent.indexOf(box);
                         parent.removeBox(box);
                         box.setFlag(16);
                         final Box floatedBox = new FloatedBox(box);
                         floatedBox.setDisplayManager(this._mDManager);
                         floatedBox.setFlag(16);
                         parent.insertBox(floatedBox, index);
                         floatChanged = true;
                     } else {
                         floatChanged = true;
                     }
                 } else {
                     if (parent instanceof FloatedBox) {
                        //Remove the floated box & make the box
                        //the child of the floated box's parent
                         final Box floatParent = parent.getParent();
                         final int index = floatParent.indexOf(parent);
                         floatParent.removeBox(parent);
                         // The FloatedBox is replaced by the box at the same index.
                         floatParent.insertBox(box, index);
                         floatChanged = true;
                     } 
                 }
                } else if (isSrc) {
                    floatChanged = true;
                }
                
                if (floatChanged) {
                     //Both for table & Image the REflow of layout is required.
                     //We should check till the parent is a block & not an annonymous box.
                     Box boxToSetFlagOn = null;
                     if (box.getType() == BoxConstants.BOX_BLOCK) {
                         boxToSetFlagOn = _mDManager.getTopBox();
                     } else {
                         // For non-block boxes the walk finds the nearest non-anonymous block,
                         // whose ancestors are then made dirty.
                         for (boxToSetFlagOn = box; boxToSetFlagOn != null && 
                         (boxToSetFlagOn.getType() != BoxConstants.BOX_BLOCK ||
                          boxToSetFlagOn.isAnnonymous()); boxToSetFlagOn = boxToSetFlagOn.getParent()) {};
                         if (boxToSetFlagOn != null) {
                             BoxHelper.setAscendantsDirty(boxToSetFlagOn.getParent());
                         }
                     }
                     //only the current node is made dirty and not its children
                     if (boxToSetFlagOn != null) {
                         BoxHelper.setDescendantsDirty(box, false);
                     }
             } 
         } 
    }
    
    /**
     * Layout runs only when something was marked dirty, and inside a transaction only when
     * doLayoutDuringTxn is set; otherwise the dirty flag waits for the end of the transaction.
     */
    private void _doTheLayout() {
        if (!_mDoLayoutDirty) {
            return;
        }
        if (!_mInTxn || (_mInTxn && _mDoLayoutDuringTxn)) {
            _doDirtyLayout(_mDoLayoutDirty);
            _mDoLayoutDirty = false;
        }
    }

    private void _doDirtyLayout(boolean dirtyLayout) {
        if (dirtyLayout) {
            //reflow the dirty boxes only if the layout has been invalidated
            if (!_mDManager.isLayoutValid()) {
                _mDManager.reflowDirty(true);
            } 
        } else {
            _mDManager.reflowAll(true);
        }
    }

    /**
     * Collapses property declarations into their property names, so two declarations of one
     * property count once.
     */
    private final static Set GetPropertySet(Iterator iter, int size) {
        Set set = new HashSet(size);
        while (iter.hasNext()) {
            PropertyDecl decl = (PropertyDecl)iter.next();
            set.add(decl.getProperty().getName());
        }        
        return set;
    }
    /**
    * Implementation of symmetric difference A(+)B = (A-B)U(B-A)
    */    
    private final static Set SymmetricDiff(Set first, Set second) {
        printSet("Old ", first);
        printSet("New ", second);
        
        final Set symmetricDiff = new HashSet(first);
        printSet("A ", symmetricDiff);
        
        symmetricDiff.removeAll(second);
        printSet("A-B ", symmetricDiff);
        
        final Set tmp = new HashSet(second);
        printSet("B ", tmp);
        
        tmp.removeAll(first);
        printSet("B-A ", tmp);

        symmetricDiff.addAll(tmp);
        printSet("Result ", symmetricDiff);
        
        return symmetricDiff;
    }

    private void _handleListItems(ONode listNode, ONode parentNode,
                                  int index, boolean insert) {
        //Get the OL parent
        ONode olParent = null;
        if (insert) {
            olParent = listNode.getParent();
        } else {
            olParent = parentNode;
        }

        // Walks up through foreign-content ancestors to find the enclosing OL; a UL or any other
        // non-foreign element ends the search without renumbering.
        while (olParent != null) {
            final Object key = MetadataUtils.getContentMetadataKey(olParent);
            if (key.equals(HtmlMetadataKeys.OL_EL)) {
                break;
            } else if (key.equals(HtmlMetadataKeys.UL_EL)) {
                return; //not ol parent hence return
            }
            if (olParent.isForeignContent()) {
                olParent = olParent.getParent();
            } else {
                olParent = null;
            }
        }
        if (olParent == null) {
            return;
        }

        //Get the starting node
        ONode startNode = null;
        if (!insert) {
            int count = parentNode.getChildCount();
            // After removing the last item, the index points past the end, so the following
            // content starts from the parent itself unless the parent is the OL.
            if (count == 0 || index >= count) {
                if (parentNode == olParent) {
                    return;
                }
                startNode = parentNode;
            } else {
                startNode = parentNode.getChildAt(index);
            }
        } else {
            startNode = ModelUtil.getNextLi(listNode);
        }
        if (startNode == null) {
            return;
        }

        //iterate all the LI nodes and update their box
        Vector lis = new Vector(5);
        ModelUtil.accumulateLis(olParent, startNode, lis);
        int size = lis.size();

        ONode nextLiNode;
        for (int i = 0; i < size; i++) {
            nextLiNode = (ONode)lis.get(i);
            Box liBox = _mDManager.findBox(nextLiNode);
            if (liBox != null && BoxAttrHelper.getDisplayType(liBox.getBoxAttributes()) == KeywordConstants.V_LIST_ITEM) {
                _handleListBox(liBox);
            }
        }
    }

    private void _handleListBox(Box liBox) {
        Box boxToUpdate = liBox;
        // A list item with a marker is wrapped in a MarkerEnclosingBox, which holds the before
        // box; a plain list item keeps it as its first child.
        if (liBox.getParent() instanceof MarkerEnclosingBox) {
            boxToUpdate = liBox.getParent();
        }
        final Box beforeBox =
        _mDManager.getBoxFactory().beforeContentBox(liBox.getContent(), liBox); 
        
        //handle updation of counters of list item boxes
        if (boxToUpdate != liBox) {
            ((MarkerEnclosingBox)boxToUpdate)
            .setBeforeBox((MarkerBox)beforeBox);
        } else {
            if (beforeBox != null) {
                final Box firstChild = boxToUpdate.firstChild();
                if (firstChild != null) {
                    // Flag 1 marks a generated "before" box, which is replaced with the renumbered
                    // one instead of adding a second marker.
                    if (firstChild.testFlag(1)) {
                        final Box previousBox = beforeBox;
                        boxToUpdate.replaceBox(firstChild,
                                               previousBox);
                    } else {
                        boxToUpdate.insertBox(beforeBox, 0);
                    }
                   
                } else {
                    boxToUpdate.insertBox(beforeBox, 0);
                }
            }
        }
        BoxHelper.setAscendantsDirty(boxToUpdate);
    }

    /**
     * Marks dirty the nearest table cell that holds floats, or the root if it holds floats, so
     * floats are rejustified after a line change.
     */
    private void _checkForFloat(Box box) {
        //mark the first table cell or the root holding floats as dirty
        Box parentBox = null;
        while (box != null) {
            if (box.getType() == BoxConstants.BOX_TABLE_CELL &&
                    box.getFloatedBoxHolder() != null) {
                BoxHelper.setDescendantsDirty(box, false);
                break;
            }
            parentBox = box.getParent();
            if (parentBox == null) {
                if (box.getFloatedBoxHolder() != null) {
                    BoxHelper.setDescendantsDirty(box, false);
                }
            }
            box = parentBox;
        }
    }

    /**
     * Unlike _checkForFloat, the nearest table cell or the root is marked dirty even when it holds
     * no floats yet, since a float was just added.
     */
    private void _floatAdded(Box box) {
        //mark the first table cell or the root as dirty
        Box parentBox = null;
        while (box != null) {
            if (box.getType() == BoxConstants.BOX_TABLE_CELL) {
                BoxHelper.setDescendantsDirty(box, false);
                break;
            }
            parentBox = box.getParent();
            if (parentBox == null) {
                    BoxHelper.setDescendantsDirty(box, false);
            }
            box = parentBox;
        }
    }

    private void _updateCSSOfFirstLastChildBeforeInsert(Box parentBox, int insertIndex) {
        if (parentBox.getType() == BoxConstants.BOX_BLOCK) {
            //find if this is body or any other OTDs that are first/last
            ONode parentNode = parentBox.getContent();
            final Object key = MetadataUtils.getContentMetadataKey(parentNode);
            if (key.equals(HtmlMetadataKeys.BODY_EL) ||
                key.equals(HtmlMetadataKeys.TD_EL)) {
                Box boxToCheck = null;
                if (insertIndex == 0) {
                    boxToCheck = parentBox.firstChild();
                } else if (insertIndex == -1) {
                    boxToCheck = parentBox.lastChild();
                }
                if (boxToCheck != null && 
                    !boxToCheck.isAnnonymous() && 
                    boxToCheck.getType() == BoxConstants.BOX_BLOCK) {
                    updateCSSValues(boxToCheck, boxToCheck.getContent());
                }
            }
            // The BODY box, and any block whose content type is 0, has its own CSS refreshed as
            // well.
            if (HtmlMetadataKeys.BODY_EL.equals(key) || parentNode.getOContentType() == 0) {
                updateCSSValues(parentBox, parentNode);
            }
        }        
    }
    
    private void _updateCSSOfFirstLastChildAfterDelete(Box parentBox, boolean first) {
        if (parentBox.getType() == BoxConstants.BOX_BLOCK) {
            //find if this is body or any other OTDs that are first/last
            ONode parentNode = parentBox.getContent();
            final Object key = MetadataUtils.getContentMetadataKey(parentNode);
            if (key.equals(HtmlMetadataKeys.BODY_EL) ||
                key.equals(HtmlMetadataKeys.TD_EL)) {
                Box boxToCheck = null;
                if (first) {
                    boxToCheck = parentBox.firstChild();
                } else {
                    boxToCheck = parentBox.lastChild();
                }
                if (boxToCheck != null && 
                    !boxToCheck.isAnnonymous() && 
                    boxToCheck.getType() == BoxConstants.BOX_BLOCK) {
                    updateCSSValues(boxToCheck, boxToCheck.getContent());
                }
            }
            if (HtmlMetadataKeys.BODY_EL.equals(key) || parentNode.getOContentType() == 0) {
                updateCSSValues(parentBox, parentNode);
            }
        }
    }
    
    
    private void removeBoxes(ONode content) {
        //remove all the boxes corresponding to the content
        _mDManager.removeBox(content);
        
        //Remove the generated boxes corresponding to the content
        _mDManager.removeGeneratedBox(content, true/*before*/);
        _mDManager.removeGeneratedBox(content, false/*after*/);
    }
    
    private Box _getGeneratedBeforeBox(Box parentBox) {
        //get first child
        final Box firstC = parentBox.firstChild();
        // Flag 1 marks a generated before box; anonymous first children are searched recursively,
        // and any other first child means no generated box.
        if (firstC != null && !firstC.testFlag(1)) {
            //in case the first box is an annonymous box, look inside it
            if (!firstC.isAnnonymous()) {
                return null;
            } else {
                return _getGeneratedBeforeBox(firstC);
            }
        }
        return firstC;
    }
    
    private Box _getGeneratedAfterBox(Box parentBox) {
        //get last child
        final Box lastC = parentBox.lastChild();
        // Flag 2 marks a generated after box, searched through anonymous last children.
        if (lastC != null && !lastC.testFlag(2)) {
            //in case the last box is an annonymous box, look inside it
            if (!lastC.isAnnonymous()) {
                return null;
            } else {
                return _getGeneratedAfterBox(lastC);
            }
        }
        return lastC;
        
    }
    
    private static boolean DEBUG_STYLE_CHAGES = false;


    private static void printSet(String prompt, Set set) {
        if (DEBUG_STYLE_CHAGES) {
            System.out.println(prompt + " ...");
            final Iterator r = set.iterator();
            while (r.hasNext()) {
                System.out.println(prompt + ": " + r.next());
            }
        }        
    }
}
