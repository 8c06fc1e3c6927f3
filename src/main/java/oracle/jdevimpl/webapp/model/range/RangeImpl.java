/*
 * Keeps an editable selection over the document tree as a start position plus an optional end
 * position, and answers which children of any node fall inside it. With no end, the range is
 * either a caret or a single selected node, depending on whether the start sits on a node. Every
 * setter, collapse and select call ends by clearing the cached ancestor paths, which isInOrder,
 * getCommonAncestor and testSelection rebuild lazily through buildPaths. Both positions report
 * moves back through positionMoved to the inherited observer. A null start marks the range as
 * detached, and checkDetached rejects any later use.
 */
package oracle.jdevimpl.webapp.model.range;

import java.util.ArrayList;
import java.util.TooManyListenersException;

import oracle.ide.util.Assert;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.OElement;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelQueryUtils;
import oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil;
import oracle.jdevimpl.webapp.util.NumberRange;

public class RangeImpl extends Range implements PositionObserver {
    /**
     * Never null while the range is in use; detach sets it to null, and checkDetached treats that
     * as the detached state.
     */
    private PositionImpl _mStartPosition;
    /**
     * Null while the range is a caret or a single node; getEndNode, getEndOffset and
     * getEndPosition then fall back to the start.
     */
    private PositionImpl _mEndPosition;
    /**
     * Cached result of ModelUtil.findCommonAncestor, reset to null by clearPaths and refilled on
     * demand by getCommonAncestor.
     */
    private ONode commonAncestor;
    /**
     * Only meaningful after buildPaths has run for the current positions; a null startContentPath
     * is what marks it stale.
     */
    private boolean _mInOrder;
    /**
     * Nodes from the start container up to and including the common ancestor, so index 0 is the
     * start container and the last entry is the ancestor; for a single container it is the same
     * list as endContentPath.
     */
    private ArrayList startContentPath;
    /**
     * Same layout as startContentPath but for the end container.
     */
    private ArrayList endContentPath;

    /**
     * Copies both positions but not the cached paths, so the copy rebuilds its ordering on first
     * use.
     */
    protected RangeImpl(RangeImpl range) {
        _mStartPosition = range._mStartPosition.getCopy();
        if (range._mEndPosition != null) {
            _mEndPosition = range._mEndPosition.getCopy();
        }

        registerObserver(false);
    }

    public RangeImpl(EditPosition position) {
        _mStartPosition = new PositionImpl(position);
        registerObserver(false);
    }

    public RangeImpl(ONode node, int offset) {
        _mStartPosition = createPos(node, offset);
        registerObserver(false);
    }

    public RangeImpl(ONode node) {
        _mStartPosition = new PositionImpl(node);
        registerObserver(false);
    }

    /**
     * Each accessor calls checkDetached first, so it throws RangeException once detach has run.
     */
    public ONode getStartNode() {
        checkDetached();
        return _mStartPosition.getContainer();
    }

    /**
     * When the end sits on a node distinct from the start and the range runs backwards, the start
     * index is shifted by one so the node under the start is included; for example, start on index
     * 5 and end on index 3 reversed gives start offset 6 and end offset 3.
     */
    public int getStartOffset() {
        checkDetached();
        if (_mEndPosition == null || !_mEndPosition.isOn() || _mStartPosition.equals(_mEndPosition)) {
            return _mStartPosition.getIndex();
        }

        return (isInOrder()) ? _mStartPosition.getIndex() : _mStartPosition.getIndex() + 1;
    }

    public ONode getEndNode() {
        checkDetached();
        return (_mEndPosition != null) ? _mEndPosition.getContainer() : getStartNode();
    }

    /**
     * A lone node at index 4 yields start 4 and end 5, covering exactly that child; an end sitting
     * on a node in an ordered range likewise gets one added so that node is covered.
     */
    public int getEndOffset() {
        checkDetached();
        if (_mEndPosition == null) {
            return (_mStartPosition.isOn()) ? _mStartPosition.getIndex() + 1 : _mStartPosition.getIndex();
        }

        if (_mEndPosition.isOn() && !_mStartPosition.equals(_mEndPosition)) {
            return (isInOrder()) ? _mEndPosition.getIndex() + 1 : _mEndPosition.getIndex();
        }

        return _mEndPosition.getIndex();
    }

    public EditPosition getStartPosition() {
        checkDetached();
        return _mStartPosition;
    }

    public EditPosition getEndPosition() {
        checkDetached();
        return (_mEndPosition == null) ? _mStartPosition : _mEndPosition;
    }

    /**
     * True when there is no end and the start sits on a node rather than between children.
     */
    public boolean isSingleNode() {
        checkDetached();
        return _mEndPosition == null && _mStartPosition.isOn();
    }

    /**
     * Reads the order lazily: buildPaths runs only when the paths were cleared since the last
     * call.
     */
    public boolean isInOrder() {
        checkDetached();
        if (startContentPath == null) {
            buildPaths();
        }

        return _mInOrder;
    }

    /**
     * The flip of _mInOrder gives the right value at once, although clearPaths also forces the
     * next isInOrder to recompute it from the swapped positions.
     */
    public void reverse() throws IllegalStateException {
        checkDetached();
        if (isCollapsed() || isSingleNode()) {
            return;
        }

        clearPaths();
        PositionImpl tmp = _mStartPosition;
        _mStartPosition = _mEndPosition;
        _mEndPosition = tmp;
        _mInOrder = (!_mInOrder);
        positionMoved();
    }

    /**
     * Unlike reverse, this does not skip single-node ranges; a single node is always in order, so
     * the first check returns.
     */
    public void makeInOrder() throws IllegalStateException {
        checkDetached();
        if (isInOrder() || isCollapsed()) {
            return;
        }

        clearPaths();
        PositionImpl tmp = _mStartPosition;
        _mStartPosition = _mEndPosition;
        _mEndPosition = tmp;
        _mInOrder = true;
        positionMoved();
    }

    /**
     * Only between-children positions are accepted; isBefore chooses between moveTo and moveAfter
     * on the same node and offset.
     */
    public void setStart(EditPosition startPosition) throws RangeException {
        if (startPosition.isOn()) {
            throw new IllegalArgumentException("Position must be IN.");

        }
        checkDetached();

        if (!isSingleNode() && !isCollapsed()) {
            if (startPosition.isBefore()) {
                _mStartPosition.moveTo(startPosition.getNode(), startPosition.getOffset());
            } else {
                _mStartPosition.moveAfter(startPosition.getNode(), startPosition.getOffset());
            }
        } else {
            // For a caret or single node, the current end point is first made into a real end
            // position, so the old point stays as one edge while the start moves; a single node at
            // index 4 gets an end at offset 5.
            if (_mEndPosition == null) {
                _mEndPosition = createPos(getEndNode(), getEndOffset());
                // Passing true registers only the new end, because the start is already observed.
                registerObserver(true);
            }
            if (startPosition.isBefore()) {
                _mStartPosition.moveTo(startPosition.getNode(), startPosition.getOffset());
            } else {
                _mStartPosition.moveAfter(startPosition.getNode(), startPosition.getOffset());
            }
        }
        clearPaths();
    }

    /**
     * Same two-branch shape as setStart(EditPosition), but always uses moveTo.
     */
    public void setStart(ONode refNode, int offset) throws RangeException {
        checkDetached();
        if (!isSingleNode() && !isCollapsed()) {
            _mStartPosition.moveTo(refNode, offset);
        } else {
            if (_mEndPosition == null) {
                _mEndPosition = createPos(getEndNode(), getEndOffset());
                registerObserver(true);
            }
            _mStartPosition.moveTo(refNode, offset);
        }
        clearPaths();
    }

    /**
     * The offset is refNode's index in its parent, so refNode must have a parent or getParent
     * would yield null.
     */
    public void setStartBefore(ONode refNode) throws RangeException, IllegalStateException {
        checkDetached();
        ONode parent = refNode.getParent();
        int offset = parent.indexOf(refNode);
        if (!isSingleNode() && !isCollapsed()) {
            _mStartPosition.moveTo(parent, offset);
        } else {
            if (_mEndPosition == null) {
                _mEndPosition = createPos(getEndNode(), getEndOffset());
                registerObserver(true);
            }
            _mStartPosition.moveTo(parent, offset);
        }
        clearPaths();
    }

    /**
     * Uses moveAfter with refNode's own index rather than adding one to it.
     */
    public void setStartAfter(ONode refNode) throws RangeException, IllegalStateException {
        checkDetached();
        ONode parent = refNode.getParent();
        int offset = parent.indexOf(refNode);

        if (!isSingleNode() && !isCollapsed()) {
            _mStartPosition.moveAfter(parent, offset);
        } else {
            if (_mEndPosition == null) {
                _mEndPosition = createPos(getEndNode(), getEndOffset());
                registerObserver(true);
            }
            _mStartPosition.moveAfter(parent, offset);
        }
        clearPaths();
    }

    /**
     * A position sitting on a node is allowed only when the start sits on the same node with the
     * same attribute name, which makes an attribute-level range; otherwise it is rejected.
     */
    public void setEnd(EditPosition endPosition) throws RangeException {
        checkDetached();
        if (endPosition.isOn()) {
            if (_mStartPosition.isOn() && (_mStartPosition.getNode() == endPosition.getNode()) && _mStartPosition.hasAttributeName() &&
                endPosition.hasAttributeName()) {
                String currantAttrName = _mStartPosition.getAttributeName();
                String newAttrName = endPosition.getAttributeName();
                if (currantAttrName.equals(newAttrName)) {
                    _mEndPosition = createPos(endPosition);
                    registerObserver(true);
                    clearPaths();
                    return;
                }
            }
            throw new IllegalArgumentException("Position must be IN.");

        } else if (_mStartPosition.isOn() && _mStartPosition.hasAttributeName()) {
            throw new IllegalArgumentException("Position must have attribute offset.");
        }

        if (!isSingleNode() && !isCollapsed()) {
            if (endPosition.isBefore()) {
                _mEndPosition.moveTo(endPosition.getNode(), endPosition.getOffset());
            } else {
                _mEndPosition.moveAfter(endPosition.getNode(), endPosition.getOffset());
            }
        } else {
            // For a caret or single node, the start is turned into a between-children point at the
            // same spot before the end is placed.
            ONode startNode = getStartNode();
            int startOffset = getStartOffset();

            // When ModelUtil.compare does not return 1 for the new end against a single node's
            // start, the start offset moves past the node: a node at index 4 gives a start of 5,
            // so the node stays covered.
            if (isSingleNode() && ModelUtil.compare(endPosition.getNode(), endPosition.getOffset(), startNode, startOffset) != 1) {
                startOffset++;
            }

            // Any old end is detached before being replaced so it stops reporting to this range.
            if (_mEndPosition != null) {
                _mEndPosition.detach();
            }
            _mEndPosition = null;
            _mEndPosition = createPos(endPosition);
            registerObserver(true);
            _mStartPosition.moveTo(startNode, startOffset);
        }
        clearPaths();
    }

    /**
     * Same flow as setEnd(EditPosition) with a plain node and offset, and no checks on the kind of
     * position.
     */
    public void setEnd(ONode refNode, int offset) throws RangeException {
        checkDetached();
        if (!isSingleNode() && !isCollapsed()) {
            _mEndPosition.moveTo(refNode, offset);
        } else {
            ONode startNode = getStartNode();
            int startOffset = getStartOffset();
            if (isSingleNode() && ModelUtil.compare(refNode, offset, startNode, startOffset) != 1) {
                startOffset++;
            }

            if (_mEndPosition != null) {
                _mEndPosition.detach();
            }
            _mEndPosition = null;
            _mEndPosition = createPos(refNode, offset);
            registerObserver(true);
            _mStartPosition.moveTo(startNode, startOffset);
        }
        clearPaths();
    }

    /**
     * The end lands before refNode, at its index in its parent.
     */
    public void setEndBefore(ONode refNode) throws RangeException, IllegalStateException {
        checkDetached();
        ONode parent = refNode.getParent();
        int offset = parent.indexOf(refNode);
        if (!isSingleNode() && !isCollapsed()) {
            _mEndPosition.moveTo(parent, offset);
        } else {
            ONode startNode = getStartNode();
            int startOffset = getStartOffset();
            if (isSingleNode() && ModelUtil.compare(parent, offset, startNode, startOffset) != 1) {
                startOffset++;
            }

            if (_mEndPosition != null) {
                _mEndPosition.detach();
            }
            _mEndPosition = null;
            _mEndPosition = createPos(parent, offset);
            registerObserver(true);
            _mStartPosition.moveTo(startNode, startOffset);
        }
        clearPaths();
    }

    /**
     * Same as setEndBefore except the new end is built with flag 8, as in collapseAfter and
     * selectNodeContents.
     */
    public void setEndAfter(ONode refNode) throws RangeException, IllegalStateException {
        checkDetached();
        ONode parent = refNode.getParent();
        int offset = parent.indexOf(refNode);
        if (!isSingleNode() && !isCollapsed()) {
            _mEndPosition.moveAfter(parent, offset);
        } else {
            ONode startNode = getStartNode();
            int startOffset = getStartOffset();
            if (isSingleNode() && ModelUtil.compare(parent, offset, startNode, startOffset) != 1) {
                startOffset++;
            }

            if (_mEndPosition != null) {
                _mEndPosition.detach();
            }
            _mEndPosition = null;
            _mEndPosition = new PositionImpl(offset, parent, 8);
            registerObserver(true);
            _mStartPosition.moveTo(startNode, startOffset);
        }
        clearPaths();
    }

    /**
     * detach runs first, so calling this on a detached range throws instead of reattaching it.
     */
    public void selectNode(ONode refNode) throws RangeException {
        detach();
        _mStartPosition = new PositionImpl(refNode);
        registerObserver(false);
        positionMoved();
    }

    /**
     * The check runs before detach, so a rejected node leaves the current range untouched;
     * RangeException code 2 is raised for nodes that cannot hold children unless their content
     * type is 2.
     */
    public void selectNodeContents(ONode refNode) throws RangeException {
        if (!refNode.mayHaveChildren() && (refNode.getOContentType() != 2)) {
            throw new RangeException((short)2, "");

        }
        detach();
        _mStartPosition = new PositionImpl(0, refNode);
        // An empty node has last offset 0 and stays a caret at offset 0; otherwise the end is the
        // last child index built with flag 8.
        if (refNode.getLastOffset() != 0) {
            _mEndPosition = new PositionImpl(refNode.getLastOffset() - 1, refNode, 8);
        }
        clearPaths();
        registerObserver(false);
        positionMoved();
    }

    /**
     * Collapsing a single node to its start leaves a caret before it at its own index; collapsing
     * to the end leaves one at index plus one. When an end exists, collapsing to the end hands
     * that position object over as the new start.
     */
    public void collapse(boolean toStart) {
        checkDetached();
        if (toStart) {
            if (_mEndPosition != null) {
                _mEndPosition.detach();
                _mEndPosition = null;
            } else if (_mStartPosition.isOn()) {
                _mStartPosition.moveTo(_mStartPosition.getContainer(), _mStartPosition.getIndex());
            }
        } else if (_mEndPosition != null) {
            _mStartPosition.detach();
            _mStartPosition = _mEndPosition;
            _mEndPosition = null;
        } else if (_mStartPosition.isOn()) {
            _mStartPosition.moveTo(_mStartPosition.getContainer(), _mStartPosition.getIndex() + 1);
        }
        clearPaths();
        positionMoved();
    }

    /**
     * The three collapse methods below discard the old positions through detach and rebuild only a
     * start.
     */
    public void collapseTo(ONode refNode, int offset) throws RangeException, IllegalStateException {
        detach();
        _mStartPosition = createPos(refNode, offset);
        registerObserver(false);
        positionMoved();
    }

    public void collapseBefore(ONode refNode) throws RangeException, IllegalStateException {
        detach();
        ONode parent = refNode.getParent();
        int offset = parent.indexOf(refNode);
        // Placed before refNode, at its index in its parent.
        _mStartPosition = new PositionImpl(offset, parent);
        registerObserver(false);
        positionMoved();
    }

    public void collapseAfter(ONode refNode) throws RangeException, IllegalStateException {
        detach();
        ONode parent = refNode.getParent();
        int offset = parent.indexOf(refNode);
        // Flag 8 here gives the after-variant of the before position built in collapseBefore.
        _mStartPosition = new PositionImpl(offset, parent, 8);
        registerObserver(false);
        positionMoved();
    }

    /**
     * Called from PositionObserver when an observed position moves, and directly after structural
     * changes here; it does nothing without an observer.
     */
    public void positionMoved() {
        if (_mObserver != null) {
            _mObserver.positionMoved();
        }
    }

    /**
     * Carets and single nodes answer with the start container without touching the cache.
     */
    public ONode getCommonAncestor() {
        checkDetached();
        if (isSingleNode()) {
            return _mStartPosition.getContainer();
        }

        if (isCollapsed()) {
            return _mStartPosition.getContainer();
        }

        if (commonAncestor == null) {
            findCommonAncestor();
        }

        return commonAncestor;
    }

    /**
     * The copy has its own position copies and registers itself as their observer.
     */
    public Range copy() {
        checkDetached();
        return new RangeImpl(this);
    }

    /**
     * Unregisters from the observer before dropping both positions; a second call throws because
     * checkDetached sees the null start.
     */
    public void detach() {
        checkDetached();
        removeObsever();

        _mStartPosition.detach();
        _mStartPosition = null;
        if (_mEndPosition != null) {
            _mEndPosition.detach();
            _mEndPosition = null;
        }
        clearPaths();
    }

    /**
     * Returns the span of node's child offsets covered by the range, where -1 means from before
     * the first child, lastOffset + 1 means through the last child, and null means none of node is
     * covered.
     */
    public NumberRange testSelection(ONode node) {
        checkDetached();
        if (isCollapsed()) {
            return (node == getStartNode()) ?
                new NumberRange(getStartOffset(), getStartOffset()) : null;
        }

        ONode commonAncestor = getCommonAncestor();
        if (startContentPath == null) {
            buildPaths();
        }

        // For a single node, only its parent reports a span, namely the one slot the node
        // occupies.
        if (isSingleNode() && (commonAncestor == node)) {
            int index =
                commonAncestor.indexOf(getStartPosition().getNode());
            return new NumberRange(index, index + 1);
        }

        if (node == getStartNode() && (node == getEndNode())) {
            return (_mInOrder) ?
                new NumberRange(getStartOffset(), getEndOffset()) :
                new NumberRange(getEndOffset(), getStartOffset());
        }

        // A node holding only the start is covered from the start offset to its end when in order,
        // and from its beginning up to the start otherwise.
        if (node == getStartNode()) {
            return (_mInOrder) ?
                new NumberRange(getStartOffset(), getStartNode().getLastOffset() + 1) :
                new NumberRange(-1, getStartOffset());
        }
        if (node == getEndNode()) {
            return (_mInOrder) ?
                new NumberRange(-1, getEndOffset()) :
                new NumberRange(getEndOffset(), getEndNode().getLastOffset() + 1);
        }

        int index;
        int offset;
        // A node on the start path is entered through the child one step closer to the start, so
        // that child's index replaces the start offset.
        if ((index = startContentPath.indexOf(node)) != -1) {
            offset = getStartOffset();
            if (index > 0) {
                offset =
                        ((OElement)startContentPath.get(index)).indexOf((ONode)startContentPath.get(index - 1));
            }
            return (_mInOrder) ?
                new NumberRange(offset, node.getLastOffset() + 1) :
                new NumberRange(-1, offset);
        }

        if ((index = endContentPath.indexOf(node)) != -1) {
            offset = getEndOffset();
            if (index > 0) {
                offset = ((OElement)endContentPath.get(index)).indexOf((ONode)endContentPath.get(index - 1));
            }

            return (_mInOrder) ?
                new NumberRange(-1, offset) :
                new NumberRange(offset, node.getLastOffset() + 1);
        }

        // Any other node is covered whole or not at all: walk up from it until a path node or the
        // common ancestor shows which side of the range its branch lies on.
        OElement currentNode;
        ONode prevNode = node;
        currentNode = node.getParent();
        while (currentNode != null && currentNode != commonAncestor) {
            int nodeOffset;
            int pathOffset;
            if ((index = startContentPath.indexOf(currentNode)) != -1) {
                nodeOffset = currentNode.indexOf(prevNode);
                pathOffset = (index == 0) ? getStartOffset() : ((OElement)startContentPath.get(index)).indexOf((ONode)startContentPath.get(index - 1));

                // In order, a branch at or after the start path's child is inside; reversed, the
                // test flips.
                if ((_mInOrder && nodeOffset >= pathOffset) || (!_mInOrder && nodeOffset < pathOffset)) {
                    return new NumberRange(-1, node.getLastOffset() + 1);
                }
                return null;
            }
            if ((index = endContentPath.indexOf(currentNode)) != -1) {
                nodeOffset = currentNode.indexOf(prevNode);
                pathOffset = (index == 0) ? getEndOffset() : ((OElement)endContentPath.get(index)).indexOf((ONode)endContentPath.get(index - 1));

                if ((_mInOrder && nodeOffset < pathOffset) || (!_mInOrder && nodeOffset >= pathOffset)) {
                    return new NumberRange(-1, node.getLastOffset() + 1);
                }
                return null;
            }
            prevNode = currentNode;
            currentNode = currentNode.getParent();
        }

        // Reaching the ancestor means the branch is between both paths; with start path [text, p,
        // div], startIndex is div's index of p, and the branch is covered when it sits from
        // startIndex up to but not including endIndex.
        if (currentNode == commonAncestor) {
            int size;
            int startIndex;
            size = startContentPath.size();
            startIndex = (size == 1) ? getStartOffset() : currentNode.indexOf((ONode)startContentPath.get(size - 2));
            size = endContentPath.size();
            int endIndex = (size == 1) ? getEndOffset() : currentNode.indexOf((ONode)endContentPath.get(size - 2));
            int currIndex = currentNode.indexOf(prevNode);
            if ((_mInOrder && startIndex <= currIndex && currIndex < endIndex) || (!_mInOrder && endIndex <= currIndex && currIndex < startIndex)) {
                return new NumberRange(-1, node.getLastOffset() + 1);
            }
        }
        return null;
    }
    //===================  PRIVATE METHODS ====================

    private void clearPaths() {
        // Nulling startContentPath is what makes isInOrder and testSelection rebuild the paths and
        // order.
        commonAncestor = null;
        startContentPath = null;
        endContentPath = null;
    }

    private void findCommonAncestor() {
        commonAncestor = ModelUtil.findCommonAncestor(getStartNode(),
                                                      getEndNode());
    }

    /**
     * Fills both paths and _mInOrder; when either container is missing it stores empty paths and
     * reports through Assert instead of throwing.
     */
    private void buildPaths() {

        ONode startNode = getStartNode();
        ONode endNode = getEndNode();
        if (startNode == null || startNode == null) {
            startContentPath = new ArrayList();
            endContentPath = new ArrayList();
            Assert.println("Null content during building range paths.");
            return;
        }
        if (startNode == endNode) {
            // Two ends on the same node's attributes are ordered by attribute offset.
            if (_mStartPosition.hasAttributeName() && _mEndPosition != null) {
                startContentPath = new ArrayList();
                endContentPath = startContentPath;
                startContentPath.add(startNode);
                _mInOrder =
                        _mStartPosition.getAttributeOffset() < _mEndPosition.getAttributeOffset();
            } else if (isSingleNode()) {
                startContentPath = new ArrayList();
                endContentPath = startContentPath;
                startContentPath.add(getCommonAncestor());
                _mInOrder = true;
            } else {
                startContentPath = new ArrayList();
                endContentPath = startContentPath;
                startContentPath.add(startNode);
                // Same container: order is decided by comparing the offsets, so equal offsets
                // count as not in order.
                _mInOrder = (getStartOffset() < getEndOffset());
            }
        } else {
            int firstIndex;
            int secondIndex;
            // The upward walks stop at the common ancestor, so each path ends with it; prevNode
            // stays null when a container is itself the ancestor, and its own offset is used
            // instead.
            ONode commonAncestor = getCommonAncestor();
            startContentPath = new ArrayList();
            endContentPath = new ArrayList();
            ONode prevNode = null;
            startContentPath.add(startNode);
            while (startNode != commonAncestor) {
                prevNode = startNode;
                startNode = startNode.getParent();
                startContentPath.add(startNode);
            }
            firstIndex =
                    (prevNode == null) ? getStartOffset() : commonAncestor.indexOf(prevNode);
            prevNode = null;
            endContentPath.add(endNode);

            while (endNode != commonAncestor) {
                prevNode = endNode;
                endNode = endNode.getParent();
                endContentPath.add(endNode);
            }
            secondIndex =
                    (prevNode == null) ? getEndOffset() : commonAncestor.indexOf(prevNode);

            // For example, start under the ancestor's child 2 and end under child 5 give 2 < 5 and
            // in order; on a tie, order depends on whether ModelQueryUtils.isAncestor holds for
            // the end container over the start container.
            _mInOrder =
                    (firstIndex < secondIndex || (ModelQueryUtils.isAncestor(getEndNode(), getStartNode()) &&
                     firstIndex == secondIndex));
        }
    }

    /**
     * RangeException code 3 is what every public method raises after detach.
     */
    protected void checkDetached() throws RangeException {
        if (_mStartPosition == null) {
            throw new RangeException((short)3, "range is detached");
        }
    }


    /**
     * A position that already has an observer throws TooManyListenersException, which is dropped
     * here, so the existing observer keeps the position.
     */
    private void registerObserver(boolean onlyEnd) {
        try {
            if (!onlyEnd && _mStartPosition != null) {
                _mStartPosition.setObsever(this);
            }
            if (_mEndPosition != null) {
                _mEndPosition.setObsever(this);
            }
        } catch (java.util.TooManyListenersException exc) {
            // already observed; ignored
        }
    }

    /**
     * Builds a between-children position at the offset; unlike the constructor above, nothing sits
     * on a node.
     */
    private final static PositionImpl createPos(ONode node, int offset) {
        return new PositionImpl(offset, node);
    }

    private final static PositionImpl createPos(EditPosition editPos) {
        return new PositionImpl(editPos);
    }

}
