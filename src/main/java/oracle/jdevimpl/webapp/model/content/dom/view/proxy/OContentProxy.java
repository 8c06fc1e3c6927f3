/*
 * The base for view-tree proxies, each backed by either a wrapped OContent or a source DOM node.
 * The two argument constructors each set one and leave the other null, and the accessors check
 * m_Content first before falling back to the DOM node. Owning documents are set separately through
 * the two setDocument overloads. Content info for source-backed proxies is built on first use and
 * cached.
 */
package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import oracle.jdevimpl.webapp.model.content.ContentInfoManager;
import oracle.jdevimpl.webapp.model.content.dom.GenericDocument;
import oracle.jdevimpl.webapp.model.content.dom.OContent;
import oracle.jdevimpl.webapp.model.content.dom.OContentInfo;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Document;

/**
 * A simple implementation of @see OContent.
 */
public abstract class OContentProxy implements OContent, java.lang.Cloneable
{
  /**
   * Set by setDocument(GenericDocument) and returned by getDocument; the DOM overload sets
   * m_SourceDocument instead.
   */
  protected GenericDocument m_Document;
  protected OContent        m_Content;
  protected org.w3c.dom.Node m_SourceNode;
  protected Document        m_SourceDocument;
  /**
   * Cached content info for source-backed proxies; it is built lazily and reset to null in clones.
   */
  protected OContentInfo    m_SourceContentInfo;
  
  public OContentProxy(OContent content)
  {
    if(content == null) throw new IllegalArgumentException("Argument content cannot be null.");
    m_Content = content;
    m_SourceNode = null;
  }

  public OContentProxy( org.w3c.dom.Node srcNode )
  {
    if( srcNode == null )
    {
      throw( new IllegalArgumentException( "Argument src node cannot be null." ) );
    }
    m_SourceNode = srcNode;
    m_Content = null;
  }

  public OContentProxy()
  {
  }
  
  /**
   * For a DOM-backed proxy, the node type indexes the table. An element (1) gives 1, a processing
   * instruction (7) gives 5, a comment (8) gives 3, and an entity reference (5) gives -1.
   */
  @Override
  public short getOContentType()
  {
    // DOM-backed proxies map the DOM node type to its content type.
    return ( m_Content != null ) ? m_Content.getOContentType()
                                 : _DOM_CONTENT_TYPES[m_SourceNode.getNodeType()];
   }

  // content type by DOM node type: attribute 4, text and CDATA 2, comment 3, and so on; -1 unknown
  private static final short[] _DOM_CONTENT_TYPES = { -1, 1, 4, 2, 2, -1, -1, 5, 3, 0, 6, -1, -1 };
  
  @Override
  public ODocument getDocument()
  {
    return m_Document;
  }

  public Document getSourceDocument()
  {
    return( m_SourceDocument );
  }
  
  @Override
  public OContentInfo getContentInfo()
  {
    return ( m_Content != null ) ? m_Content.getContentInfo() : _getSourceContentInfo( );
  }

  @Override
  public String getName()
  {
    // For DOM nodes this is the local name, so a prefixed element p:x is named x; getQualifiedName
    // keeps the prefix.
    return ( m_Content != null ) ? m_Content.getName() : m_SourceNode.getLocalName( );
  }

  @Override
  public String getPrefix()
  {
    return ( m_Content != null ) ? m_Content.getPrefix() : m_SourceNode.getPrefix( );
  }

  @Override
  public String getQualifiedName()
  {
    return ( m_Content != null )
             ? m_Content.getQualifiedName( )
             : XmlDomUtils.getQualifiedName( m_SourceNode );
  }
  
  /**
   * Object.clone makes a field-for-field copy. cloneInner then clears the document and cached
   * content info, so the clone reports no document until setDocument is called and recomputes its
   * info.
   */
  @Override
  public OContent clone( int depth )
  {
    try
    {
      OContentProxy clone = (OContentProxy)clone();
      cloneInner(clone, depth);
      return clone;
    }
    catch (CloneNotSupportedException notCloneable)
    {
      return null;
    }
  }
  

  /**
   * The clone shares the wrapped content, source node and source document with the original; depth
   * is not used here.
   */
  protected void cloneInner(final OContentProxy clone, int depth)
      throws CloneNotSupportedException
  {
    clone.m_Document         = null;
    clone.m_Content          = m_Content;
    clone.m_SourceNode       = m_SourceNode;
    clone.m_SourceDocument   = m_SourceDocument;
    clone.m_SourceContentInfo= null;
  }
  
  /**
   * Index 2 is always true and index 0 always false; other indices go to the wrapped content. A
   * source-backed proxy answers false for 3 and throws UnsupportedOperationException for any other
   * index, for example getFlag(1).
   */
  @Override
  public boolean getFlag(short index)
    throws ArrayIndexOutOfBoundsException
  {
    if( index==2 )
    {
      return( true );
    }
    else if( index==0 )
    {
      return( false );
    }
    else if( m_Content != null )
    {
      return( m_Content.getFlag( index ) );
    }
    else if( index == 3 )
    {
      return( false );
    }

    throw new UnsupportedOperationException( "getFlag() is no longer supported for source dom node." );
  }

  /**
   * Source-backed proxies are never generated and, like the two methods below, have no foreign
   * source.
   */
  @Override
  public boolean isGeneratedContent()
  {
    if (m_Content != null)
    {
      return m_Content.isGeneratedContent();
    }
    return false;
  }


  @Override
  public ONode getForeignSource()
  {
    if (m_Content != null)
    {
      return m_Content.getForeignSource();
    }
    return null;
  }
  
  @Override
  public org.w3c.dom.Node getForeignSourceDomNode()
  {
    if (m_Content != null)
    {
      return m_Content.getForeignSourceDomNode();
    }
    return null;
  }
  
  private OContentInfo _getSourceContentInfo()
  {
    if( m_SourceContentInfo == null )
    {
      m_SourceContentInfo = createContentInfo( );
    }
    return( m_SourceContentInfo );
  }

  public void setDocument(GenericDocument document) 
  {
    m_Document = document;
  }

  public void setDocument( Document document )
  {
    m_SourceDocument = document;
  }

  @Override
  public String toString()
  {
    return( getName() + "@" + System.identityHashCode(this));
  }

  /**
   * Looks up info in the shared ContentInfoManager by namespace and getName(); for a DOM node the
   * namespace URI may be null.
   */
  protected OContentInfo createContentInfo()
  {
    String namespace = ( m_Content != null )
                         ? m_Content.getContentInfo().getNamespaceUri( )
                         : m_SourceNode.getNamespaceURI( );
    return( ContentInfoManager.getInstance( ).getNodeContentInfo( namespace, getName() ) );
  }
}
