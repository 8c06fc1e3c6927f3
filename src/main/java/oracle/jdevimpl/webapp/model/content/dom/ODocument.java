package oracle.jdevimpl.webapp.model.content.dom;

import java.net.URL;

import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeFilter;
import oracle.jdevimpl.webapp.model.content.dom.traversal.NodeIterator;
import oracle.jdevimpl.webapp.model.css.dom.ODocumentCSS;
import oracle.jdevimpl.webapp.model.events.DocumentListener;
import oracle.jdevimpl.webapp.model.producer.ResourceProducerFactory;
import oracle.jdevimpl.webapp.model.range.Range;
import oracle.jdevimpl.webapp.model.range.RangeException;

/**
 * Content tree root. Creation, editing, load/save related operations and URL
 * resolution take place here.
 * 
 * ODocument manages transaction boundaries: editing an ODocument must happen
 * within a <i>transaction</i> which is started with beginEdit() and then
 * completed either with endEdit() or cancelEdit().
 */
public interface ODocument extends OElement, ODocumentCSS,
         ResourceProducerFactory
{
  /**
   * Constant returned by {@link ONode#getName} for ODocument nodes.
   */
  String NODE_NAME = "#document";

  /**
   * Returns the document's content type (a well-known MIME type such as
   * "text/html" or "application/xml").
   * 
   * @return the content type
   */
  String getContentType();

  /**
   * Returns the document's content namespace (if any).
   * 
   * @return the namespace if specified, null otherwise
   */
  String getContentNamespace();

  /**
   * Returns the URL from which the document was loaded.
   * 
   * @return the loading URL
   */
  URL getURL();

  /**
   * Returns the document's top-level element, which contains all other document
   * elements.
   * 
   * @return the document's root element
   */
  OElement getODocumentElement();

  /**
   * Returns the base URL for relative URLs in the document.
   * 
   * @return if the document contains a BASE element specifying a base URL,
   *         returns its value; otherwise returns the document's loading URL.
   */
  URL getBaseURL();

  /**
   * Converts a URL string to an absolute URL.
   * 
   * @param urlStr
   *          the URL to convert
   * @return an absolute URL equivalent to urlStr, resolved against the
   *         document's base URL.
   */
  URL resolveURL(String urlStr);

  /**
   * Adds an {@link DocumentListener} to the document. Will be notified of any
   * document change events.
   * 
   * @param dl
   *          listener to add
   */
  void addDocumentListener(DocumentListener dl);

  /**
   * Removes an {@link DocumentListener} from the document.
   * 
   * @param dl
   *          listener to remove
   */
  void removeDocumentListener(DocumentListener dl);

  /**
   * Starts loading document. Implementation hook.
   */
  void loadBegin();

  /**
   * Stops loading document. Implementation hook.
   */
  void loadEnd();

  /**
   * Creates a new node for this document.
   */
  ONode createNode(String ns, String tag);

  /**
   * Creates a text content node for this document.
   */
  OTextContent createTextContent(String str);

  /**
   * Creates a comment node for this document.
   */
  OCommentContent createComment(String str);

  /**
   * Creates a range initially associated with this document.
   */
  Range createRange();

  /**
   * Creates a range initially associated with the specified position.
   */
  Range createRange(EditPosition start);

  /**
   * Creates a position on node.
   * 
   * @throws RangeException
   *           if node does not belong to this document
   */
  EditPosition createPosition(ONode node) throws RangeException;

  /**
   * Creates a position at a character offset in node.
   * 
   * @throws RangeException
   *           if node does not belong to this document
   */
  EditPosition createPosition(ONode node, int offset) throws RangeException;

  /**
   * Creates a position at a specified child of parent.
   * 
   * @throws RangeException
   *           if parent does not belong to this document
   */
  EditPosition createPosition(int index, ONode parent) throws RangeException;

  /**
   * Creates a position at a specified child of parent and a character offset in
   * the child.
   * 
   * @throws RangeException
   *           if parent does not belong to this document
   */
  EditPosition createPosition(int index, ONode parent, int offset)
    throws RangeException;

  /**
   * Creates a position at a specified attribute of parent.
   * 
   * @throws RangeException
   *           if parent does not belong to this document
   */
  EditPosition createPosition(int indexAttr, OAttribute parent)
    throws RangeException;

  /**
   * Creates a {@link NodeIterator} for this document.
   * 
   * @param nodeFilter
   *          an optional filter
   */
  NodeIterator createNodeIterator(final ONode root, NodeFilter nodeFilter);

  /**
   * Creates a {@link NodeIterator} for this document and optionally allows
   * starting iteration at root if it passes the NodeFilter test.
   * 
   * @param nodeFilter
   *          an optional filter
   * @param acceptRoot
   *          if true and if root passes the NodeFilter test, iteration will
   *          start at root.
   */

  NodeIterator createNodeIterator(final ONode root, NodeFilter nodeFilter,
                                  boolean acceptRoot);

  /**
   * Starts a transaction in which the document will be edited. Each call to
   * beginEdit() must later be matched by a call to either endEdit() or
   * cancelEdit().
   * 
   * @param sLabel
   *          describes the edit
   * 
   * @throws IllegalStateException
   *           if another edit session is pending.
   * @see #endEdit
   * @see #cancelEdit
   */
  void beginEdit(String sLabel) throws IllegalStateException;

  /**
   * Completes an editing transaction started with beginEdit();
   * 
   * @throws IllegalStateException
   *           if no edit session was started.
   * @see #beginEdit
   */
  void endEdit() throws IllegalStateException;

  /**
   * Cancels an editing transaction started with beginEdit(). All uncommitted
   * changes are rolled back.
   * 
   * @throws IllegalStateException
   *           if no edit session was started.
   * @see #beginEdit
   */
  void cancelEdit() throws IllegalStateException;

  /**
   * Returns whether an editing operation sequence is currently in progress
   * (that is, we are between beginEdit() and the corresponding endEdit()).
   * 
   * @return true if an editing operation sequence is in progress, false
   *         otherwise.
   */
  boolean isEditOpen();

  /**
   * Returns whether we are inside a synchronous event delivery.
   * 
   * @return true if we are inside a synchronous event delivery, false
   *         otherwise.
   */
  boolean isDeliveringEvents();

  /**
   * Execute a Runnable after executing endEdit().<br>
   * 
   * If notifications are enabled, the Runnable will be executed immediately by
   * the current thread after the invocation of endEdit().<br>
   * 
   * If notifications are disabled, the Runnable will be queued for later
   * execution by the UI thread.
   * 
   * @param runnable
   *          Runnable to execute
   */
  void executeAfterEdit(Runnable runnable);

  /**
   * Returns the topmost node affected by changes in this document
   * (beginEdit()/endEdit()).
   * 
   * @return null if no changes where done in this document between beginEdit()
   *         and endEdit(), or the node in the content tree that was the most
   *         direct common ancestor of all the edits in the document.
   */
  ONode getTopAffectedNode();

  /**
   * Enables or disables sending of {@link TextEvent} and
   * {@link StructureEvent}. The state of this property is inherited by ranges
   * attached to this document when they are created.
   * 
   * @param enable
   *          true if change events should be sent
   */
  void setNotificationsEnabled(boolean enable);

  /**
   * Indicates whether this document is sending {@link TextEvent} and
   * {@link StructureEvent}. This information is used by ranges attached to this
   * document.
   * 
   * @return true if change events are sent
   */
  boolean getNotificationsEnabled();
}
