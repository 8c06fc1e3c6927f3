package oracle.jdevimpl.webapp.model.content.dom;

import oracle.jdevimpl.webapp.model.content.ContentInfoManager;
import oracle.jdevimpl.webapp.model.events.AttributeEvent;

public class AttributeContent extends GenericContent
	implements OAttribute,Cloneable
{
	private ContentInfoManager.AttributeContentInfo	_mContentInfo;
	private GenericNode				_mOwner;
	private String					_mStringValue;

	/**
	 * This method must be overridden to return a constant value in each subclass.
	 * @return  node type
	 */
	public short getOContentType()
	{
		// Type code 4 is what lets MetadataUtils cast this node to OAttribute.
		return 4;
	}

	protected void init(ContentInfoManager.AttributeContentInfo contentInfo)
	{
		_mContentInfo = contentInfo;
	}

	/**
	 * Return node content info.
	 * @return  the node general info.
	 */
	public OContentInfo getContentInfo()
	{
		return _mContentInfo;
	}

	/**
	 * Return owner of the attribute
	 */
	public GenericNode getOwner()
	{
		return _mOwner;
	}

	/**
	 * Returns true if the attribute value is string
	 */
	public boolean isString()
	{
		return _mStringValue != null;
	}

	/**
	 * Returns the string value of the attribute.
	 */
	public String getValue()
	{
		return _mStringValue;
	}

	/**
	 * Sets the value of the attribute to a specified string.
	 */
	public void setValue(String value)
	{
		// The old value is captured before the overwrite. getONodeValue always returns null here,
		// so an attribute with no string value has a null old value.
		Object oldValue = isString() ? _mStringValue: getONodeValue();
		// Values are interned, so equal strings share one instance.
		_mStringValue = (value != null) ? value.intern(): null;
		// Events fire only when the attribute has an owner that belongs to a document.
		if ((_mOwner != null) && (_mOwner.getDocument() != null))
		{
			boolean fireEvent = true;
			// No event is fired when the new value equals the old one, or when null replaces null.
			// Clearing a set value fires a change event (2) whose new value is null.
			if (_mStringValue != null)
			{
				if ((oldValue != null) && _mStringValue.equals(oldValue))
				{
					fireEvent = false;
				}
			}
			else if (oldValue == null)
			{
				fireEvent = false;
			}
			if (fireEvent)
			{
				// 0: attribute inserted, 2: attribute changed
				_mOwner.getDocument().fireAttributeEvent(
					new AttributeEvent((oldValue == null) ? (short) 0: (short) 2,
						_mOwner.getDocument(), this, getContentInfo().getName(), oldValue, _mStringValue));
			}
		}
	}

	/**
	 * Sets the value of the attribute to a specified ONode.
	 */
	public void setValue(ONode value)
	{
		new Exception("Call to unsupported operation").printStackTrace();
	}

	/**
	 * Returns the ONode value of the attribute.
	 */
	public ONode getONodeValue()
	{
		return null;
	}

	/**
	 * Make a copy of this node.
	 */
	public OContent clone(int depth)
	{
		try
		{
			AttributeContent clone = (AttributeContent)clone();
			// The clone shares the content info with the original. Its owner is cleared, so the
			// copy stays detached until setOwner is called.
			clone._mContentInfo = _mContentInfo; // shared
			clone._mOwner = null;
			cloneInner(clone, depth);
			return clone;
		}
		catch (CloneNotSupportedException notCloneable)
		{}
		// Reached only when clone() throws CloneNotSupportedException.
		return null;
	}

	public void setOwner(GenericNode owner)
	{
		_mOwner = owner;
	}

	public GenericDocument getDocument()
	{
		GenericNode owner = getOwner();
		return (owner != null) ? owner.getDocument(): null;
	}

	public void preAccept(ContentVisitor visitor)
	{
		visitor.preVisit(this);
	}

	public void postAccept(ContentVisitor visitor)
	{
		visitor.postVisit(this);
	}

}
