/*
 * An attribute proxy backed either by a wrapped OAttribute or by a DOM Attr. Source-backed proxies
 * answer getValue from the Attr and report isString as true. For them, writes, getONodeValue and
 * flag changes throw IllegalStateException. An ONode owner is kept for content-backed proxies and
 * for those built from an Attr with an ONode owner; a DOM owner is kept only by the Attr-plus-Node
 * constructor.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import oracle.jdevimpl.webapp.model.content.dom.ContentVisitor;
import oracle.jdevimpl.webapp.model.content.dom.InternalNode;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

public class OAttributeProxy extends OContentProxy implements OAttribute
{
  /**
   * At most one of the two owner fields is set, depending on the constructor, so getOwner returns
   * null for proxies built with a DOM owner.
   */
  private ONode m_Owner;
  private org.w3c.dom.Node _mSourceOwner;

  public OAttributeProxy( OAttribute content, 
                          ONode owner )
  {
    super( content );
    m_Owner = owner;
    _mSourceOwner = null;
  }

  public OAttributeProxy( org.w3c.dom.Attr srcAttr,
                          org.w3c.dom.Node srcOwner )
  {
    super( srcAttr );
    _mSourceOwner = srcOwner;
    m_Owner = null;
  }
  
  public OAttributeProxy( org.w3c.dom.Attr srcAttr,
                          ONode srcOwner)
  {
    super( srcAttr );
    m_Owner = srcOwner;
    _mSourceOwner = null;
  }

  @Override
  public ONode getOwner()
  {
    return m_Owner;
  }

  /**
   * Gets the source owner, for attribute obtained froma source element.
   * @returns The owener element or null;
   */
  public org.w3c.dom.Node getSourceOwner()
  {
    return _mSourceOwner;
  }

  @Override
  public boolean isString()
  {
    if( m_Content != null )
    {
      return ((OAttribute)m_Content).isString();
    }
    else
    {
      // These are attributes from the source element, so they are always strings.
      return( true );
    }
  }

  @Override
  public String getValue()
  {
    if( m_Content != null )
    {
      return ((OAttribute)m_Content).getValue();
    }

    // In source-backed mode m_SourceNode was passed as an Attr by every source constructor, so
    // this cast holds.
    org.w3c.dom.Attr attr = ( org.w3c.dom.Attr )m_SourceNode;
    return( attr.getValue( ) );
  }

  @Override
  public void setValue( String value )
  {
    if( m_Content != null )
    {
      ((OAttribute)m_Content).setValue( value );
    }
    else
    {
      throw new IllegalStateException( "setValue() not support in OAttributeProxy");
    }
  }

  @Override
  public ONode getONodeValue()
  {
    if( m_Content != null )
    {
      return ((OAttribute)m_Content).getONodeValue( );
    }
    else
    {
      throw new IllegalStateException( "getONodeValue() not support in OAttributeProxy");
    }
  }

  @Override
  public void setValue( ONode node )
  {
    if( m_Content != null )
    {
      ((OAttribute)m_Content).setValue( node );
    }
    else
    {
      throw new IllegalStateException( "getONodeValue() not support in OAttributeProxy");
    }
  }

  @Override
  public void setFlag( short flag )
    throws ArrayIndexOutOfBoundsException
  {
    if( m_Content != null )
    {
      m_Content.setFlag( flag );
    }
    else
    {
      throw new IllegalStateException( "setFlag(short index) not support in OAttributeProxy");
    }
  }

  @Override
  public void unsetFlag( short index )
    throws ArrayIndexOutOfBoundsException
  {
    // The wrapped content must also be an InternalNode; otherwise this cast throws
    // ClassCastException.
    if( m_Content!= null )
    {
      ((InternalNode)m_Content).unsetFlag( index );
    }
    else
    {
      throw new IllegalStateException( "unsetFlag(short index) not support in OAttributeProxy");
    }
  }

  /**
   * Dispatches with this proxy rather than the wrapped attribute, so visitors see the proxy.
   */
  @Override
  public void preAccept( ContentVisitor visitor )
  {
    visitor.preVisit( this );
  }

  @Override
  public void postAccept( ContentVisitor visitor )
  {
    visitor.postVisit( this );
  }

  /**
   * Cloning is refused here, replacing the shallow copy that OContentProxy provides.
   */
  @Override
  public OContent clone( int depth )
  {
    throw new UnsupportedOperationException();
  }
}
