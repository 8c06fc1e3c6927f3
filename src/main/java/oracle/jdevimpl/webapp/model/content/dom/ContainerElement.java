package oracle.jdevimpl.webapp.model.content.dom;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.jdevimpl.webapp.model.events.NodeEvent;
import oracle.jdevimpl.webapp.model.range.PositionImpl;

/**
 * Container for more than one child.
 */
public class ContainerElement extends GenericElement
{
	/**
	 * A subclass may refuse children through mayHaveChildren, but this list and getChildCount
	 * still report what was added.
	 */
	private List<ONode>	_mChildren			= new ArrayList<ONode>(2);

	/**
	 * @return Returns whether this element may have children at all.
	 * This returns always true, but subclasses can specialize (e.g. DTD).
	 */
	public boolean mayHaveChildren()
	{
		return true;
	}

	/**
	 * @see oracle.jdevimpl.webapp.model.content.dom.GenericElement#getChildren()
	 */
	public Iterator getChildren()
	{
		// A null iterator, not an empty one, is returned when children are not allowed.
		if (!mayHaveChildren())
		{
			return null;
		}
		return _mChildren.iterator();
	}

	/**
	 * @return child count
	 */
	public int getChildCount()
	{
		return _mChildren.size();
	}

	/**
	 * @return child at index
	 */
	public ONode getChildAt(int index)
	{
		return _mChildren.get(index);
	}

	/**
	 * @return child index
	 */
	public int indexOf(ONode child)
	{
		return _mChildren.indexOf(child);
	}

	/**
	 * @see oracle.jdevimpl.webapp.model.content.dom.GenericElement#insertChildAt(oracle.jdevimpl.webapp.model.content.dom.ONode, int)
	 */
	public void insertChildAt(ONode child, int index)
	{
		// Positions are shifted after the child is detached and before it is added. If the child
		// already belongs to this element before index, its removal moves later siblings down by
		// one, so index is lowered to keep the child before the sibling that was at index.
		// remove from old parent
		OElement previousParent = child.getParent();
		if (previousParent != null)
    {
      if (previousParent == this && _mChildren.indexOf(child) < index)
        index--;
      previousParent.removeChild(child);
    }
		insertedChildren(index, 1);
		_mChildren.add(index, child);
		InternalNode internalNode = (InternalNode)child;
		internalNode.setParent(this);
		// Assigning the document recurses through the child's subtree when the child is a
		// ContainerElement.
		internalNode.setDocument(getDocument());
		if (getDocument() != null)
		{
			// 0: node inserted
			getDocument().fireNodeEvent(new NodeEvent((short) 0, getDocument(), this, child, index));
		}
	}

	/**
	 * @see oracle.jdevimpl.webapp.model.content.dom.GenericElement#replaceChild(oracle.jdevimpl.webapp.model.content.dom.ONode, oracle.jdevimpl.webapp.model.content.dom.ONode)
	 */
	public void replaceChild(ONode oldChild, ONode newChild)
	{
		int index = _mChildren.indexOf(oldChild);
		if (index == -1)
		{
			throw new IllegalArgumentException();
		}
		replaceChildAt(newChild, index);
	}
   
	public ONode replaceChildAt(ONode newChild, int index)
	{
		// remove from its old parent
		OElement previousParent = newChild.getParent();
		if (previousParent != null)
    {
      if (previousParent == this && _mChildren.indexOf(newChild) < index)
        index--;
			previousParent.removeChild(newChild);
    }
		// An out-of-range index throws IndexOutOfBoundsException from the list before any position
		// is touched.
		ONode oldChild = _mChildren.get(index);
		if (oldChild == null) 
      throw new IllegalArgumentException();
		// fix positions
		deletedChildren(index, 1);
		// Order matters here. The slot's positions collapse first, then positions inside the old
		// child move onto this element at index. The event fires while the old child is still
		// attached, and only afterwards is the slot reopened.
		InternalNode oldInnerChild = (InternalNode)oldChild;
		oldInnerChild.moveInsidePositions(this, index);
		_mChildren.set(index, newChild);
		InternalNode internalNode = (InternalNode)newChild;
		internalNode.setParent(this);
		internalNode.setDocument(this.getDocument());
		if (getDocument() != null)
		{
			// 1: node replaced
			getDocument().fireNodeEvent(
						new NodeEvent((short) 1, getDocument(), this, newChild, oldChild, index));
		}
		// fix positions
		insertedChildren(index, 1);
		// prepare old child for destruction, doc type, positions, etc.
		if (oldChild instanceof GenericNode)
    {
      ((GenericNode)oldChild)._getLinkedPositionCount();
    }
		// The old child is detached only after the event, so listeners still see its parent and
		// document.
		oldInnerChild.setDocument(null);
    oldInnerChild.setParent(null);
		return oldChild;
	}

	/**
	 * @see oracle.jdevimpl.webapp.model.content.dom.GenericElement#removeChild(oracle.jdevimpl.webapp.model.content.dom.ONode)
	 */
	public ONode removeChild(ONode child)
	{
		int index = _mChildren.indexOf(child);
		if (index == -1)
    {
			throw new IllegalArgumentException();
    }
		return removeChildAt(index);
	}

	public ONode removeChildAt(int index)
	{
		// fix positions
		deletedChildren(index, 1);
		// The positions collapse and the child's inner positions are moved onto this element
		// before the event fires. The child is detached only after the event.
		ONode child = _mChildren.remove(index);
		InternalNode internalNode = (InternalNode)child;
		internalNode.moveInsidePositions(this, index);
		// prepare child for destruction, doc type, positions, etc.
		if (child instanceof GenericNode)
    {
			((GenericNode)child)._getLinkedPositionCount();
    }
		if (getDocument() != null)
		{
			// 2: node removed
			getDocument().fireNodeEvent(new NodeEvent((short) 2, getDocument(), this, child, index));
		}
		internalNode.setDocument(null);
		internalNode.setParent(null);
    return child;
	}

	/**
	 * @see oracle.jdevimpl.webapp.model.content.dom.GenericElement#appendChildTo(oracle.jdevimpl.webapp.model.content.dom.ONode)
	 */
	public void appendChildTo(ONode child)
	{
		// remove from its old parent
		OElement previousParent = child.getParent();
		if (previousParent != null)
			previousParent.removeChild(child);
		// The index reported in the event is the last slot after the add, getChildCount() - 1.
		_mChildren.add(child);
		InternalNode internalNode = (InternalNode)child;
		internalNode.setParent(this);
		internalNode.setDocument(this.getDocument());
		if (getDocument() != null)
		{
			// 0: node inserted
			getDocument().fireNodeEvent(
						new NodeEvent((short) 0, getDocument(), this, child, getChildCount() - 1));
		}
	}

	/**
	 * @see oracle.jdevimpl.webapp.model.content.dom.InternalNode#setDocument(oracle.jdevimpl.webapp.model.content.dom.GenericDocument)
	 */
	public void setDocument(GenericDocument document)
	{
		// Recursion stops where the document is already set, so an unchanged subtree is not
		// walked.
		if (document != getDocument())
		{
			super.setDocument(document);
			for (int i = 0, count = getChildCount(); i < count; ++i)
			{
				InternalNode childContent = (InternalNode)getChildAt(i);
				childContent.setDocument(document);
			}
		}
	}

	/**
	 * Children are normalized first. The merge loop rereads getChildCount because each merge
	 * removes one child.
	 */
	public void normalize()
	{
		// normalize all child nodes of this element first
		for (int i = 0; i < getChildCount(); i++)
		{
			ONode childContent = getChildAt(i);
			childContent.normalize();
		}
		// now try to find two adjacent text nodes
		for (int i = 0; i < getChildCount(); i++)
		{
			ONode childContent = getChildAt(i);
			if (childContent instanceof TextContent)
			{ // text node - try to find the next adjacent text node
				ONode next = childContent.next();
				if (next != null && next instanceof TextContent)
				{ // found a text node pair
					mergeTexts((TextContent)childContent, i, (TextContent)next);
					i--;
				}
			}
		}
	}

	/**
	 * Positions in this element at the gap before the next text move to the end of the first text.
	 * Positions inside the next text shift by the first text's length. For example, "ab" + "cd"
	 * turns offset 1 in "cd" into offset 3 in "abcd". The emptied node is then removed.
	 */
	private void mergeTexts(TextContent textNode,
																int textIndex,
																TextContent nextTextNode)
	{
		// accumulate text and all positions on next text by adding in our text
		int prevTextLength = textNode.getTextLength();
		textNode.appendText(nextTextNode.getText());
		PositionImpl next;
		for (PositionImpl curr = _mFirstPosition; curr != null; curr = next)
		{ // insert between - shift that
			// The next position is read before moving, because moveTo relinks the current position
			// onto another node.
			next = curr.getNext();
			if (curr.getIndex() == textIndex + 1)
			{
				curr.moveTo(textNode, prevTextLength);
			}
		}
		for (PositionImpl curr = nextTextNode._mFirstPosition; curr != null; curr = next)
		{
			next = curr.getNext();
			if (curr.isAfter())
			{
				curr.moveAfter(textNode, prevTextLength + curr.getIndex());
			}
			else
			{
				curr.moveTo(textNode, prevTextLength + curr.getIndex());
			}
		}
		// next text content is now empty, remove
		removeChildAt(textIndex + 1);
	}

	public void destroy()
	{
		super.destroy();
		for (int i = 0, count = getChildCount(); i < count; ++i)
		{
			GenericNode childContent = (GenericNode)getChildAt(i);
			childContent.destroy();
		}
	}

	protected void cloneInner(GenericNode clone, int depth)
	{
		super.cloneInner(clone, depth);
		ContainerElement cloneElement = (ContainerElement)clone;
		// A fresh list replaces any reference carried over by clone(), so appending copies never
		// changes this element's children.
		cloneElement._mChildren = new ArrayList<ONode>(2);
		// Depth 0 copies no children and -1 copies the whole subtree. Depth n copies n levels, so
		// depth 1 copies the direct children with depth 0 and leaves out the grandchildren.
		if (depth != 0)
		{
			if (depth != -1)
      {
        depth--;
      }
			for (int i = 0, count = getChildCount(); i < count; ++i)
			{
				ONode childClone = (ONode)getChildAt(i).clone(depth);
				cloneElement.appendChildTo(childClone);
			}
		}
	}

	/**
	 * Positions before offset are unchanged, and only "on" positions at offset move past the
	 * inserted range. Later positions shift by length, so with offset 2 and length 1, index 4
	 * becomes 5. The walk assumes the position list is ordered by index.
	 */
	protected void insertedChildren(int offset, int length)
	{
		PositionImpl curr = _mFirstPosition;

		// find position from where the insertion changes it offset.
		while ((curr != null) && (curr.getIndex() < offset))
			curr = curr.getNext();
		// fix the insertion offset
		while ((curr != null) && (curr.getIndex() <= offset))
		{
			if (curr.isOn())
				curr.updatePosition(this, offset + length, true);
			curr = curr.getNext();
		}
		// fix the offset position
		while (curr != null)
		{
			curr.updatePosition(this, curr.getIndex() + length, curr.isOn());
			curr = curr.getNext();
		}
	}

	/**
	 * Positions inside [offset, offset + length) collapse onto offset as not-on. Later ones shift
	 * back, so with offset 1 and length 1, index 3 becomes 2.
	 */
	protected void deletedChildren(int offset, int length)
	{
		// move all positions beyond the deletion and within the deletion range
    _getLinkedPositionCount();
		
		PositionImpl curr = _mFirstPosition;
		// find the offset
		while ((curr != null) && (curr.getIndex() < offset))
			curr = curr.getNext();
		// set all position between offset and offset + length
		int end = offset + length;
		while ((curr != null) && (curr.getIndex() < end))
		{
			curr.updatePosition(this, offset, false);
			curr = curr.getNext();
		}
		// adjust the position sticked after that offsett
		while (curr != null)
		{
			curr.updatePosition(this, curr.getIndex() - length, curr.isOn());
			curr = curr.getNext();
		}
	}

}
