package oracle.jdevimpl.webapp.model.content.dom;

import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import oracle.bali.xml.grammar.resolver.GrammarResolver;
import oracle.javatools.util.ModelUtil;
import oracle.jdevimpl.webapp.IdeHelper;
import oracle.jdevimpl.webapp.model.content.ContentFactory;
import oracle.jdevimpl.webapp.model.content.ContentFactoryRegistry;
import oracle.jdevimpl.webapp.model.content.ContentInfoManager;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.NamespaceManager;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIteratorImpl;
import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;
import oracle.jdevimpl.webapp.model.events.DocumentListener;
import oracle.jdevimpl.webapp.model.events.DocumentSupport;
import oracle.jdevimpl.webapp.model.events.EditEvent;
import oracle.jdevimpl.webapp.model.events.LoadEvent;
import oracle.jdevimpl.webapp.model.events.NodeEvent;
import oracle.jdevimpl.webapp.model.events.OAttributeEvent;
import oracle.jdevimpl.webapp.model.events.ONodeEvent;
import oracle.jdevimpl.webapp.model.events.OTextEvent;
import oracle.jdevimpl.webapp.model.producer.ResourceProducer;
import oracle.jdevimpl.webapp.model.range.PositionImpl;
import oracle.jdevimpl.webapp.model.range.Range;
import oracle.jdevimpl.webapp.model.range.RangeException;
import oracle.jdevimpl.webapp.model.range.RangeImpl;
import oracle.xml.util.XMLUtil;

public abstract class GenericDocument extends ContainerElement implements ODocument
{
  /**
   * The document URL.
   * Note that this is the URL of the document resource as opposed to a document in its XML sense.
   */
  private URL         _mUrl;
  
  /**
   * The Base URL.
   * Computed according to Document URL.
   */
  private URL         _mBaseURL;
    
  /**
   * The root element of the document.
   */
  private OElement    _mDocumentElement;
  
  /**
   * The object that manipulates all the event stuff.
   * This object holds the listeners and fires all the document events.
   */
  private DocumentSupport _mDocumentSupport;
  
  /**
   * Whether node, attribute, text and flag events are fired to the listeners.
   */
  private boolean     _mNotificationsEnabled = true;
  
  /**
   * Is the document being loaded?
   */
  private boolean     _mLoading;
  
  /**
   * The number of open edit transactions.
   */
  private short       _mTransactionCount;
  
  /**
   * True while an edit or load is being ended or canceled.
   */
  private boolean     _mEndingTransaction = false;
  
  /**
   * Set when a nested edit is canceled.
   * @see oracle.jdevimpl.webapp.model.content.dom.ODocument#cancelEdit
   */
  private boolean     _mTransactionCanceled = false;
  
  /**
   * The top most affected node, during a transaction.
   */
  private ONode _mTopAffectedNode;
  
  /**
   * Runnables to execute if a transaction is currently open.
   */
  private List<Runnable> _mDelayedTasks = new LinkedList<Runnable>();
  
  /**
   * A vector of open NodeIterators on this document.
   */
  private Vector _mIterators;

  /**
   * The GrammarResolver
   */
  private GrammarResolver _mGrammarResolver;
  
  /**
   * Build a new GenericDocument for the namespace with the given id.
   */
  public GenericDocument(int documentNamespaceId)
  {
    // Resolves the numeric namespace id to its URI and reuses the string constructor.
    this(NamespaceManager.getInstance().getNamespaceUri(documentNamespaceId));
  }

  /**
   * Build a new GenericDocument for the given namespace.
   * @param namespace the String refering to the namepspace non-null
   */
  public GenericDocument( String namespace )
  {
    this( ContentInfoManager.getInstance().getNodeContentInfo( namespace,
    		                                                   "#document" ) );
  }
  
  /**
   * Build a new GenericDocument from the shared nodeContentInfo.
   * @param nodeContentInfo The node content information for this node, shared by all similar nodes.
   */
  protected GenericDocument( ContentInfoManager.NodeContentInfo nodeContentInfo )
  {
    super();
    
    // The document names itself and points its document reference at itself, so getDocument never
    // needs an owner.
    _mName = "#document";
    
    // Set the document reference
    setDocument( this );

    // Associate the shared nodeContentInfo
    init(nodeContentInfo);
  }

  /**
   * This method returns the reference of this document instead of the super which
   * returns the reference of the document that owns it.
   */
  public final GenericDocument getDocument()
  {
    return this;
  }

  /**
   * Set the namespace for this document.
   */
  public void setDocumentNamespace( String namespace )
  {
    init( ContentInfoManager.getInstance().getNodeContentInfo( namespace,
    		                                                   "#document" ) );
  }

  /**
   * Set the namespace of the content of the document.
   */
  public abstract void setContentNamespace( String namespace );

  // ---------------- Content ----------------


  /**
   * Document type.
   * @return 0, the document content type
   */
  public short getOContentType()
  {
    return 0;
  }


  // ---------------- Visitor ----------------

  /**
   * Accept depth-first pre- order visitor
   */
  public void preAccept(ContentVisitor visitor)
  {
    visitor.preVisit( this );
  }

  /**
   * Accept depth-first post-order visitor
   */
  public void postAccept(ContentVisitor visitor)
  {
    visitor.postVisit( this );
  }
  

  // ---------------- Document specific ----------------

  public void setURL( URL url )
  {
    // The base URL is recomputed from every new URL; when that yields null, setBaseURL falls back
    // to the URL itself.
    _mUrl = url;
    
    // compute the base URL of the document
	setBaseURL( IdeHelper.getRealBaseURL(url) );
  }

  public URL getURL()
  {
    return _mUrl;
  }
  
  public URL getBaseURL()
  {
    return _mBaseURL;
  }
  
  public void setGrammarResolver( GrammarResolver gr )
  {
    _mGrammarResolver = gr;
  }
  
  public GrammarResolver getGrammarResolver()
  {
    return _mGrammarResolver;
  }

  /**
   * Set the base URL; null falls back to the document URL.
   * @param baseURL The new Base URL to be considered
   */
  public void setBaseURL( URL baseURL )
  {
    if( null == baseURL )
	{
	  _mBaseURL = _mUrl;
	}
    else
	{
	  _mBaseURL = baseURL;
	}
  }

  /**
   * Resolve a URL against this resource.
   */
  public URL resolveURL( String relPath )
  {
	  ResourceProducer rp = getResourceProducer( relPath );
	  
	  // A relative path that no resource producer handles resolves to null.
	  return rp == null ? null : rp.getResourceURL();
    }


  // ---------------- ODocument ----------------

  public OElement getODocumentElement()
  {
    // Unless one was set, the root is the document's element child.
    for (int i = 0; _mDocumentElement == null && i < getChildCount(); i++)
    {
      if (getChildAt(i).getOContentType() == ELEMENT_CONTENT)
        return (OElement)getChildAt(i);
    }
    return _mDocumentElement;
  }

  /**
   * Set the document content.
   */
  public void setDocumentElement( OElement rootContent )
  {
    _mDocumentElement = rootContent;
  }

  /**
   * Add a listener of the document.
   */
  public void addDocumentListener( DocumentListener listener )
  {
    getDocumentSupport().addDocumentListener(listener);
	}

  /**
   * Remove a listener of the document.
   */
  public void removeDocumentListener( DocumentListener listener )
  {
	  getDocumentSupport().removeDocumentListener(listener);
	}

  /**
   * Create a range in this document.
   *
   * @return  The new Range.
   */
  public Range createRange()
  {
    return new RangeImpl(this, 0);
  }

  /**
   * Create a range in this document.
   *
   * @param position The main position of the new range
   * @return         the new Range.
   * @exception RangeException if this ONode was created from another document
   */
  public Range createRange(EditPosition position)
  {
	    // Positions must belong to this document; error code 3 is used for every foreign node or
	    // attribute here.
	    if( position.getNode().getDocument() != this )
		{
		  throw new RangeException( (short)3, "node not from this document" );
		}

	  return new RangeImpl(position);
	}

  /**
   * Creates an instance of the EditPosition, outer to the node.
   *
   * @param node The node.
   * @exception RangeException if this ONode was created from another document
   * @return The position.
   */
  public EditPosition createPosition(ONode node)
  throws RangeException
  {
    if( node.getDocument() != this )
	{
	  throw new RangeException( (short)3, "node not from this document" );
	}

	  return new PositionImpl( node );
	}

  /**
   * Creates an instance of the EditPosition, on the node.
   *
   * @param node        The node.
   * @param onModifier  The modifier of the position on the node.
   * @exception RangeException if this ONode was created from another document
   * @return The position.
   */
  public EditPosition createPosition(ONode node, int onModifier)
  throws RangeException
  {
    if( node.getDocument() != this )
	{
	  throw new RangeException( (short)3, "node not from this document" );
	}

	  return new PositionImpl( node, onModifier );
	}

  /**
   * Creates an instance of the EditPosition, inner to the content, inside the node.
   *
   * @param node     The node.
   * @param offset   The logical offset in the ONode.
   * @exception RangeException if this ONode was created from another document
   * @return The position.
   */
  public EditPosition createPosition(int offset, ONode node)
  throws RangeException
  {
    if( node.getDocument() != this )
	{
	  throw new RangeException( (short)3, "node not from this document" );
	}

	  return new PositionImpl( offset, node );
	}

  /**
   * Creates an instance of the EditPosition, inner to the content, inside the node.
   *
   * @param node        The node.
   * @param offset      The logical offset in the ONode.
   * @param inModifier  The modifier of the position inside the node.
   * @exception RangeException if this ONode was created from another document
   * @return The position.
   */
  public EditPosition createPosition(int offset, ONode node,
                                            int inModifier)
  throws RangeException
  {
    if( node.getDocument() != this )
    {
      throw new RangeException( (short)3, "node not from this document" );
    }

	  return new PositionImpl( offset, node, inModifier );
	}

  /**
   * Creates an instance of the EditPosition, inside the attribute.
   *
   * @param offset     The logical offset in the attribute.
   * @param attribute  The attribute.
   * @exception RangeException if the attribute or its owner is not from this document
   * @return The position.
   */
  public EditPosition createPosition(int offset, OAttribute attribute)
  throws RangeException
  {
    ONode node = attribute.getOwner();

    // if the node that owns this attribute is not from this document, or the attribute itself
    // is not from this document, throw an exception
    if( node == null || node.getDocument() != this || attribute.getDocument() != this)
	{
	  throw new RangeException( (short)3, "attribute not from this document" );
	}

	  return new PositionImpl( offset, attribute );
	}

  /**
   * Create a NodeIterator.
   */
  public NodeIterator createNodeIterator( ONode root, NodeFilter filter )
  {
	  return createNodeIterator( root, filter, false );
	}

  /**
   * Create a NodeIterator and register it with this document.
   */
  public NodeIterator createNodeIterator( ONode root, NodeFilter filter,
                                                boolean childrenOnly )
  {
    // Create an iterator on the document filter it with the root node.
	  NodeIterator iterator = new NodeIteratorImpl( this, root, filter, childrenOnly );

    // The iterator list is created on first use; removal methods tolerate it never having been
    // created.
    if( _mIterators == null )
	{
	  _mIterators = new Vector();
	}

    _mIterators.addElement( iterator );

    return iterator;
	}

  /**
   * Remove a NodeIterator from the iterators in this Document.
   */
  public void removeNodeIterator( NodeIterator nodeIterator )
  {
    if( nodeIterator == null )
	{
	  return;
	}

    if( _mIterators == null )
	{
	  return;
	}

    _mIterators.removeElement( nodeIterator );
	}

  /**
   * Remove all NodeIterators from this Document.
   */
  public void removeNodeIterators()
  {
    if( _mIterators == null )
	{
	  return;
	}

    _mIterators.removeAllElements();
	}

  // ---------------- Load ----------------

  /**
   * Return the styles of this document.
   */
  public abstract DocumentStylesManager getStylesManager();
  
  /**
   * Begin to load a full document.
   */
  public void loadBegin()
  {
    // Check for nested load
    if( _mLoading )
	{
	  throw new IllegalStateException("Attempting to start loading, while document is being loaded.");
	}

    // Check for edit/load
    if( _mTransactionCount != 0 )
	{
	  throw new IllegalStateException("Attempting to start loading, while document is in transaction.");
	}

    _mLoading = true;
    // Node, attribute, text and flag events are muted for the whole load; listeners get load
    // events instead.
    setNotificationsEnabled(false);
    // During a load the whole document counts as affected, and _updateTopAffectedNode leaves it
    // unchanged until loadEnd.
    _mTopAffectedNode = this;

    // Document - START loading
	LoadEvent loadEvent = new LoadEvent((short)0, this);
	getDocumentSupport().fireLoadEvent(loadEvent);
	
	// Clear styles.
    clearStylesOnLoad();

    // clear all the PositionImpl for the load
	int prevPosCount = PositionImpl.COUNT;
	// Positions are destroyed because the content they point into is about to be replaced by the
	// load.
	destroyPositions();
	int newPosCount = PositionImpl.COUNT;
	}

  /**
   * Clear any styles when the document beings loading.
   */
  protected void clearStylesOnLoad()
  {
    // This is a good default implementation, but may be overridden by subclasses.
    getStylesManager().clear();
  }

  /**
   * Finish loading the document.
   */
  public void loadEnd()
  {
    // Check if we are loading
    if( !_mLoading )
	{
	  throw new IllegalStateException("Attempting to start loading, while document is being loaded.");
	}

    _mLoading = false;
    // Edits begun during the load fire no events, so any left unbalanced are dropped here.
    _mTransactionCount = 0;
    setNotificationsEnabled(true);

    // Mark the document as ending a transaction while the load events are fired
    _mEndingTransaction = true;

    try
    {
      // Document - LOADING finished.
	  getDocumentSupport().fireLoadEvent(new LoadEvent((short)3, this));
	  LoadEvent loadEvent = new LoadEvent((short)1, this);
	  getDocumentSupport().fireLoadEvent(loadEvent);
    }
    finally
    {
      _mEndingTransaction = false;
    }

    // No model is affected yet
    _mTopAffectedNode = null;

    // Execute the delayed tasks
    executeDelayedTasks();
    }


  // ---------------- Edit ----------------

  /**
   * Destroy the document, clearing its styles.
   */
  public void destroy()
  {
    getStylesManager().clear();
    super.destroy();
  }

  /**
   * Fire the given node event, if notifications are enabled.
   */
  public void fireNodeEvent( ONodeEvent event )
  {
    // change the top node if necessary
    _updateTopAffectedNode((ONode)event.getRelatedContent());
    if( getNotificationsEnabled() )
    {
        getDocumentSupport().fireNodeEvent( event );
    }
	}


  /**
   * Fire the given attribute event, if notifications are enabled.
   */
  public void fireAttributeEvent( OAttributeEvent event )
  {
    // change the top node if necessary
    _updateTopAffectedNode((ONode)event.getRelatedContent());
    if( getNotificationsEnabled() )
    {
      getDocumentSupport().fireAttributeEvent( event );
    }
  }

  /**
   * Fire the given text event, if notifications are enabled.
   */
  public void fireTextEvent( OTextEvent event )
  {
    // change the top node if necessary
    _updateTopAffectedNode((ONode)event.getRelatedContent());
    if( getNotificationsEnabled() )
    {
      getDocumentSupport().fireTextEvent( event );
    }
  }

  /**
   * Fire the flag change for the given ONode, sent as a NodeEvent.
   */
  public void fireFlagEvent( OContent content )
  {
    // only ONodes get a flag event (no FlagEvent for OAttribute)
    if( content instanceof ONode )
    {
        ONode node = (ONode)content;
        NodeEvent nodeEvent = new NodeEvent( (short)4, this, node );
        if( getNotificationsEnabled() )
        {
            getDocumentSupport().fireNodeEvent( nodeEvent );
        }
    }
  }

  /**
   * Create a new node using the content factory of the namespace.
   * A null namespace means the content namespace of this document.
   */
  public ONode createNode(String namespace, String qualifiedName)
  {
	if( namespace == null )
	{
	  namespace = getContentNamespace();
	}

    GenericNode content = null;
    ContentFactory cFactory = getContentFactory(namespace);

    if( cFactory != null )
	{
      // extract the prefix and local name
      String prefix = XMLUtil.getPrefix( qualifiedName );
      // The identity comparison only matches when getPrefix returns that very empty string object;
      // any other empty prefix string is kept as is.
      if("" == prefix)
      {
    	  prefix = null;
      }
      String localName = (prefix != null) ? XMLUtil.getLocalName(qualifiedName) : qualifiedName;
	  String tagName = localName;
        // the JSP namespace uses the qualified name as tag name
        if(namespace != null) {
       // For this namespace the prefixed qualified name selects the factory class and content info
       // instead of the local name.
       if( ModelUtil.areEqual(namespace,"http://java.sun.com/products/jsp/dtd/jsp_1_0.dtd") ||
           ModelUtil.areEqual(namespace,"http://java.sun.com/products/jsp/dtd/jsp_1_0.dtd")) 
           {
        tagName = qualifiedName;
           }
    }
	  
	  content = cFactory.create( tagName, namespace, getGrammarResolver());
	  
	  if( content != null )
	  {
          // local name using intern
          content._mName = ( localName == null ? null : localName.intern() );

          // set the prefix using intern
          content._mPrefix = ( prefix == null ? null : prefix.intern() );

          // Flag 0 is set on every node built here before its content info is attached.
          content.setFlag( (short)0 );

          // if this content is created in a namespace which is not HTML,
          // mark it as foreign content
          if( namespace != null &&
              !NamespaceManager.getInstance().isHtmlNamespace( namespace, getGrammarResolver() ))
          {
        	  content.setForeignContent( true );
          }

          // init the content with its shared content info
          ContentInfoManager.NodeContentInfo info = 
			  ContentInfoManager.getInstance().getNodeContentInfo( namespace, tagName );
          content.init( info );
	  
          // Set the grammar resolver of the new content to the grammar resolver of the document.
          content.setGrammarResolver( getGrammarResolver() );
	  }
	}

    return content;
  }

  /**
   * Create a new instance of OCommentContent.
   */
  public OCommentContent createComment( String data )
  {
    // The cast assumes the content factory maps "#comment" to comment content; a null result would
    // fail at setText.
    OCommentContent commentContent = (OCommentContent)createNode(null, "#comment");
    
    commentContent.setText( data, false );
    
    return commentContent;
  }

   /**
	* Create a new instance of OTextContent (that is not part of any document yet).
	*
	* @param data The initial string value of this text subtree
	*
	* @return A new OTextContent instance
	*/
	public OTextContent createTextContent( String data )
    {
      return createTextContent( data, false );
    }

  public OTextContent createTextContent(String data, boolean inPreformatedText)
  {
    TextContent textContent = (TextContent) createNode( null, "#text" );
    
    textContent.setText( data, false, inPreformatedText );
    
    return textContent;
  }

  /**
   * Return a factory for namespace
   */
  protected ContentFactory getContentFactory(String namespace)
  {
	if( namespace == null )
	{
	  namespace = getContentNamespace();
	}

    ContentFactory factory =
    	ContentFactoryRegistry.getContentFactory(namespace);
    
    // Namespaces with no registered factory fall back to the shared generic factory, so this
    // method does not return null.
    if (null == factory)
    {
      factory = GenericContentFactory.getInstance();
	}
    
    return factory;
  }

  /**
   * Return the document support, creating it on first use.
   */
  protected DocumentSupport getDocumentSupport()
  {
    if( _mDocumentSupport == null )
	{
	  _mDocumentSupport = new DocumentSupport();
	}

    return _mDocumentSupport;
	}


  // ---------------- Transactions ----------------

  /**
   * BeginEdits on the document.
   */
  public void beginEdit(String description)
  {
    // Check for editing during the end/cancel of another transaction
    if( _mEndingTransaction )
	{
	  throw new IllegalStateException("Attempting to begin an edit, while an edit is ending "+
		"or being canceled.");
	}

    // don't cancel the transaction if it has not started yet
    _mTransactionCanceled = false;

    // increment the number of opened transaction, get the orignial number
	int txnCount = _mTransactionCount;
    // Edits may begin during a load; they are counted but fire no edit events.
    _mTransactionCount++;

    // We still allow for beginning and ending of edits, just that
    // the document does not fire edit begin and edit end events.
    if( _mLoading )
	{
	  return;
	}

    // fires an event if it hasn't started yet
    if( txnCount == 0 )
	{
      _clearModelEventsInTxn();
	  EditEvent editEvent = new EditEvent( (short)0, description, this );
	  getDocumentSupport().fireEditEvent( editEvent );
	}
  }

  /**
   * Finish the edit of an element.
   */
  public void endEdit() throws IllegalStateException
  {
    if( _mEndingTransaction )
	{
	  throw new IllegalStateException("Attempting to end an edit, while an edit is ending "+
		"or being canceled.");
	}

    // make sure transactions are matched with begin/end/cancel edits
    if( _mTransactionCount == 0 )
	{
	  throw new IllegalStateException("Illegal call to endEdit");
	}

    // decrement the number of transactions opened
    _mTransactionCount--;

    // We still allow for beginning and ending of edits, just that
    // the document does not fire edit begin and edit end events.
    if( _mLoading )
	{
	  return;
	}

    // going out of the last/only transaction
    if( _mTransactionCount == 0 )
    {
      // The document is in the process of ending the transaction
	  _mEndingTransaction = true;

      try
      {
        // A nested cancel turns the outermost end into a cancel: event 2 alone, without the end
        // and changes events.
        if( _mTransactionCanceled )
        {
          // a nested edit was canceled: fire the cancel event
          EditEvent editEvent = new EditEvent((short)2, this);
          getDocumentSupport().fireEditEvent(editEvent);
        }
        else
        {
          // fire the end event
          EditEvent endEvent = new EditEvent((short)3, this);
          getDocumentSupport().fireEditEvent(endEvent);

          // fire the changes event
          EditEvent changesEvent = new EditEvent((short)1, this);
          getDocumentSupport().fireEditEvent(changesEvent);
        }
        _clearModelEventsInTxn();
      }
      finally
      {
        // document finished executing tasks in endEdit or cancelEdit
        _mEndingTransaction = false;
      }

      // Execute the delayed tasks
      executeDelayedTasks();
	}
  }

  /**
   * Cancel an edit.
   * When the cancel occurs inside a nested set of transactions, the document is only
   * marked as canceled; the cancel event is fired when the outermost transaction is closed.
   */
  public void cancelEdit() throws IllegalStateException
  {
    if( _mEndingTransaction )
	{
	  throw new IllegalStateException("Attempting to cancel an edit, while an edit is ending "+
		"or being canceled.");
	}

    // make sure transactions are matched with begin/end/cancel edits
    if( _mTransactionCount == 0 )
	{
	  throw new IllegalStateException("Illegal call to cancelEdit");
	}

    // decrement the number of transactions opened
    _mTransactionCount--;


    // We still allow for beginning and ending of edits, just that
    // the document does not fire edit begin and edit end events.
    if( _mLoading )
	{
	  return;
	}

    // transactions are still open
    if( _mTransactionCount != 0 )
	{
	  // A nested cancel only marks the transaction; the event waits for the outermost end or
	  // cancel.
	  _mTransactionCanceled = true;
	}
    else
    {
      // The document is in the process of ending the transaction
      _mEndingTransaction = true;

      // An outermost cancel fires event 2, then runs the delayed tasks once the transaction has
      // been closed.
      try
      {
        // fires an event only, the content listeners are responsible to call
        // a cancelEdit on their content object
        EditEvent editEvent = new EditEvent((short)2, this);
        getDocumentSupport().fireEditEvent(editEvent);

        // No model is affected yet
        _clearModelEventsInTxn();
      }
      finally
      {
        // document finished canceling transactions
        _mEndingTransaction = false;
      }

      // Execute the delayed tasks
      executeDelayedTasks();
    }
    }

  /**
   * Returns true if the document EndEdit or CancelEdit method is being called.
   */
  protected boolean isInEndingTransaction()
  {
    return _mEndingTransaction;
  }

  /**
   * Returns true if the document support is delivering events.
   */
  public boolean isDeliveringEvents()
  {
    return getDocumentSupport().isDeliveringEvents();
  }

  /**
   * Return true if an edit transaction is open.
   */
  public boolean isEditOpen()
  {
    return ( _mTransactionCount != 0 );
  }

  /**
   * Execute the runnable after the transaction has ended, if a transaction is currently open,
   * the document is loading or a transaction is ending.
   * Otherwise execute it immediately.
   */
  public void executeAfterEdit(Runnable runnable)
  {
    // Runs at once only when no edit is open, no load is running and no transaction is ending;
    // otherwise it waits for the close.
    if( !isEditOpen() && !isLoading() && !_mEndingTransaction )
    {
      if(!isDeliveringEvents())
      {
        // execute the given runnable immediately
        runnable.run();
      }
      else
      {
        // also executed immediately while events are being delivered
        runnable.run();
      }
    }
    else
    {
      // execute the runnable at the end of transaction otherwise
      synchronized( _mDelayedTasks )
      {
        _mDelayedTasks.add(runnable);
      }
    }
  }

  /**
   * Execute the delayed tasks for this editor.
   * This method runs once the pending transations or the load have been finished.
   */
  private void executeDelayedTasks()
  {
    // The queue is copied and emptied under the lock, so tasks run without it and tasks they queue
    // wait for the next close.
    List<Runnable> delayedTasks = new LinkedList<Runnable>();
    synchronized(_mDelayedTasks)
    {
      delayedTasks.addAll(_mDelayedTasks);
      _mDelayedTasks.clear();
    }

    for (Runnable delayedTask : delayedTasks)
    {
      delayedTask.run();
    }
  }

  /**
   * Return the top-most node affected during the current edit or load.
   */
  public ONode getTopAffectedNode()
  {
    return _mTopAffectedNode;
  }

  /**
   * Reset the value of top affected node. This is a callback done by transactions.
   */
  private void _clearModelEventsInTxn()
  {
    _mTopAffectedNode = null;
  }

  /**
   * Update the top affected node with the given node, or with the common ancestor of the
   * current top affected node and the given node. If there is no common ancestor,
   * the document becomes the top affected node.
   */
  private void _updateTopAffectedNode(ONode node)
  {
    // Tracking is skipped during a load, where the document is already the top node, and outside
    // an edit.
    if( isLoading() )
    {
      // return from here if we are currently during a load.
      return;
    }
    else if( !isEditOpen() )
    {
      // return from here if there are no editing transactions currently open.
      return;
    }

	// check if this is the first node to set the apporpriate top node
    if( _mTopAffectedNode == null )
	{
	  _mTopAffectedNode = node;
    }
	// the document is already the top-most node
    else if( _mTopAffectedNode != this )
	{
	  // find the common ancestor of both nodes
      _mTopAffectedNode = oracle.jdevimpl.webapp.model.content.dom.util.ModelUtil.findCommonAncestor( _mTopAffectedNode, node );
      // Nodes with no common ancestor make the whole document the affected node.
      if( _mTopAffectedNode == null )
      {
        // No more common ancestors. Our top affected node is the document
        _mTopAffectedNode = this;
      }
    }
  }

  /**
   * Return true if the document is currently loading.
   */
  protected boolean isLoading()
  {
    return _mLoading;
  }

  /**
   * @see oracle.jdevimpl.webapp.model.content.dom.ODocument#getNotificationsEnabled
   */
  public boolean getNotificationsEnabled()
  {
    return _mNotificationsEnabled;
  }

  /**
   * @see oracle.jdevimpl.webapp.model.content.dom.ODocument#setNotificationsEnabled
   */
  public void setNotificationsEnabled(boolean enabled)
  {
    _mNotificationsEnabled = enabled;
  }

} // End of GenericDocument
