package oracle.jdevimpl.webapp.model.content.dom;

import oracle.jdevimpl.webapp.util.BitArray;

/**
 * OContent implementation, shared by the <code>ONode</code>, <code>OAttribute</code>,
 * <code>OElement</code>, <code>OTextContent</code>, <code>OCommentContent</code>.
 * @see oracle.jdevimpl.webapp.model.content.dom.OContent
 */

public abstract class GenericContent implements OContent, Cloneable
{
  /** This content's nodeName */
  String _mName;

  /** This content's nodePrefix */
  String _mPrefix;

  public String getName()
  {
    return _mName;
  }

  public String getPrefix()
  {
    return _mPrefix;
  }

  public String getQualifiedName()
  {
    return _mPrefix == null ? _mName : _mPrefix + ':' + _mName;
  }

  public void destroy()
  {
  }

  abstract public GenericDocument getDocument();


  // ---------------- Flags ----------------

  private BitArray _mFlags;

  /**
   * The flag set holds 16 bits and is created lazily, so content that never sets a flag carries no
   * array; an id outside the array's range throws ArrayIndexOutOfBoundsException.
   */
  public void setFlag(short flagID) throws ArrayIndexOutOfBoundsException
  {
    // _mFlags is created on first call to setFlag
    if (_mFlags == null)
    {
      // a new BitArray with 16 bits
      _mFlags = new BitArray((short)16);
    }

    // A flag event is fired only on an actual change, so setting a flag that is already set stays
    // silent.
    if (!_mFlags.get(flagID))
    {
      // if flag has not been set yet, set it and fire a flag event
      _mFlags.set(flagID);

      // Content that is not attached to a document yet can still carry flags; the event is simply
      // skipped.
      if (getDocument() != null)
      {
        getDocument().fireFlagEvent(this);
      }
    }
  }

  public void unsetFlag(short flagID) throws ArrayIndexOutOfBoundsException
  {
    // Unsetting on content with no flag array, or a flag that is already clear, is a no-op and
    // fires nothing.
    if (null != _mFlags && _mFlags.get(flagID))
    {
      _mFlags.unset(flagID);

      if (getDocument() != null)
      {
        getDocument().fireFlagEvent(this);
      }
    }
  }

  public boolean getFlag(short flagID) throws ArrayIndexOutOfBoundsException
  {
    /* if no flags were ever set, no flag is set */
    return _mFlags != null ? _mFlags.get(flagID) : false;
  }


  // ---------------- Known flags ----------------

  /**
   * Return true if flag 4 or flag 5 (generated content) is set.
   */
  public boolean isGeneratedContent()
  {
    // Either generated flag counts, so both kinds of generated content share the same source
    // lookup below.
    return getFlag((short)4) || getFlag((short)5);
  }

  /**
   * If this content is GENERATED and its semantics somehow depends on another node in the
   * document or in another document, get this semantical dependant node.
   *
   * @return A node that should somehow semantically be related to this content.
   *         Returs null if this is not a GENERATED content or if there is no such node.
   */
  public ONode getForeignSource()
  {
    // Exclude: not Design Time generated content and Run Time generated content
    if (!isGeneratedContent())
    {
      return null;
    }

    // The ONode source is shared with the fixed-source accessors, so a value set through
    // setFixedNodeSource is also returned here.
    ONode foreignSource = _mNodeSource;
    if (foreignSource == null)
    {
      // Cache it for next times
      switch (getOContentType())
      {
        // Content type 4 is handled as an attribute and asks its owner element; every other type
        // is cast to ONode, so a non-node content of another type would fail the cast.
        case 4:
          // attribute content: ask the owner
          OAttribute thisAttr = (OAttribute)this;
          if (thisAttr.getOwner() != null)
          {
            // The parent's answer is cached even when it is null, but a null cache is retried on
            // the next call, so only a found source is really kept.
            _mNodeSource = foreignSource = thisAttr.getOwner().getForeignSource();
          }
          break;
        default:
          ONode thisNode = (ONode)this;
          if (thisNode.getParent() != null)
          {
            // Walks up the ancestors recursively; the first generated ancestor with a source ends
            // the walk, and a non-generated ancestor returns null.
            _mNodeSource = foreignSource = thisNode.getParent().getForeignSource();
          }
          break;
      }
    }

    return foreignSource;
  }

  /**
   * If this content is GENERATED and its semantics somehow depends on another DOM node in the
   * document or in another document, get this semantical dependant node.
   * This is method identicall to <code>getForeignSource</code> but returns a node instead of an
   * ONode.
   *
   * @return A node that should somehow semantically be related to this content. Returs null if
   * this is not a GENERATED content or if there is no such node.
   */
  public org.w3c.dom.Node getForeignSourceDomNode()
  {
    // Exclude: not Design Time generated content and Run Time generated content
    if (!isGeneratedContent())
    {
      return null;
    }

    org.w3c.dom.Node foreignSource = _mNodeSourceNode;
    if (foreignSource == null)
    {
      // Cache it for next times
      switch (getOContentType())
      {
        case 4:
          // attribute content: ask the owner
          OAttribute thisAttr = (OAttribute)this;
          if (thisAttr.getOwner() != null)
          {
            _mNodeSourceNode = foreignSource = thisAttr.getOwner().getForeignSourceDomNode();
          }
          break;
        default:
          ONode thisNode = (ONode)this;
          if (thisNode.getParent() != null)
          {
            // Unlike the attribute branch, this asks the parent for getSourceNode rather than
            // recursing into getForeignSourceDomNode.
            _mNodeSourceNode = foreignSource = thisNode.getParent().getSourceNode();
          }
          break;
      }
    }

    return foreignSource;
  }

  /**
   * Set the related source ONode.
   */
  public void setForeignSource(ONode foreignSource)
  {
    _mNodeSource = foreignSource;
  }

  /**
   * Set the related source DOM node.
   */
  public void setForeignSourceDomNode(org.w3c.dom.Node foreignSource)
  {
    _mNodeSourceNode = foreignSource;
  }

  /**
   * If this content is generated or has fixed content, get the related source node.
   * @return The related source node.
   *         Returs null if this is neither generated nor fixed content, or if there is no such node.
   */
  public ONode getFixedNodeSource()
  {
    // Exclude: only fixed content or design time/runtime generated content
    if (!isGeneratedContent() && !getFlag((short)3))
    {
      // Only generated content or content with the fixed flag (3) exposes its source; otherwise
      // the stored value is hidden, not cleared.
      return null;
    }

    return _mNodeSource;
  }

  /**
   * Set the node that this fixed node is dependent on.
   * @param fixedNodeSource The node this fixed node depends on, or null to clear it.
   */
  public void setFixedNodeSource(ONode fixedNodeSource)
  {
    // The fixed flag follows whether a source is given, so passing null both clears the flag and
    // the stored source.
    setFixedNodeContent(fixedNodeSource != null);

    // Set the source in any case, including for setting it back to null
    _mNodeSource = fixedNodeSource;
  }

  /**
   * If this content is generated or has fixed content, get the related source DOM node.
   * @return The related source DOM node.
   *         Returs null if this is neither generated nor fixed content, or if there is no such node.
   */
  public org.w3c.dom.Node getFixedDomNodeSource()
  {
    // Exclude: only fixed content or design time/runtime generated content
    if (!isGeneratedContent() && !getFlag((short)3))
    {
      return null;
    }

    return _mNodeSourceNode;
  }

  /**
   * Set the DOM node that this fixed node is dependent on.
   * @param fixedNodeSource The DOM node this fixed node depends on, or null to clear it.
   */
  public void setFixedDomNodeSource(org.w3c.dom.Node fixedNodeSource)
  {
    // This toggles the same fixed flag as setFixedNodeSource, so clearing the DOM source also
    // makes isFixedNodeContent false for the ONode source.
    setFixedNodeContent(fixedNodeSource != null);

    // Set the DOM source in any case, including for setting it back to null
    _mNodeSourceNode = fixedNodeSource;
  }

  /**
   * Return true if this content is marked as foreign content (flag 1).
   */
  public boolean isForeignContent()
  {
    return getFlag((short)1);
  }

  /**
   * Mark this content as foreign content or not, by setting or unsetting flag 1.
   */
  public void setForeignContent(boolean isForeignContent)
  {
    if (isForeignContent)
    {
      setFlag((short)1);
    }
    else
    {
      unsetFlag((short)1);
    }
  }

  /**
   * Return true is this node should behave as having fixed content.
   * Otherwise, it's content should be treated as dynamic - calculated from its state in the
   * document
   */
  public boolean isFixedNodeContent()
  {
    return getFlag((short)3);
  }

  /**
   * Allows isFixedNodeContent to be true by setting the fixed node content flag
   * or isFixedNodeContent to be false by unsetting it.
   */
  public void setFixedNodeContent(boolean isFixedNodeContent)
  {
    // Set the fixed node content flag accordingly
    if (isFixedNodeContent)
    {
      setFlag((short)3);
    }
    else
    {
      unsetFlag((short)3);
    }
  }

  public String toString()
  {
    // The identity hash tells apart contents that share a name, for example two elements with the
    // same tag.
    return getName() + '@' + System.identityHashCode(this);
  }



  // ---------------- Properties ----------------

  /**
   * The related source node, as an ONode and as a DOM node.
   */
  private ONode _mNodeSource;
  /**
   * Kept apart from _mNodeSource so the ONode and DOM views of the source can be set and cached on
   * their own.
   */
  private org.w3c.dom.Node _mNodeSourceNode;

  /**
   * Copy the inner state of this content into the given clone.
   * Does nothing here; sub-classes of GenericContent override this method to do
   * more specific cloning.
   */
  protected void cloneInner(GenericContent clone, int cloneOptions)
  {
  }
}
