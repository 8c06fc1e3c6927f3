package oracle.jdevimpl.webapp.model.content.dom.view;

import java.beans.PropertyChangeListener;
import java.util.List;

import oracle.jdevimpl.webapp.editor.LayoutXmlViewContext;
import oracle.jdevimpl.webapp.model.content.dom.ODocument;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

import org.w3c.dom.Node;

/**
 * Interface implemented by a view document.
 */
public interface OViewDocument extends ODocument
{
  /**
   * Property names fired to listeners added through addPropertyChangeListener; listeners match on
   * these exact strings.
   */
  public static final String ACTIVE_PROPERTY = "active";
  public static final String REFRESH_REBUILD_PROPERTY = "refresh-rebuild-load";
  public static final String UPTODATE_PROPERTY = "upToDate";
  public static final String REBUILDING_PROPERTY = "rebuilding";

  /**
   * Indicates that the view document is currently active,
   */
  public void activate();

  /**
   * Indicates that the view content is currently active or not
   *
   * @param active
   */
  public void activate(boolean active);

  /**
   * Indicates that the view document is currently not active
   */
  public void deactivate();

  /**
   * Get the active state of the view document.
   *
   * @return Returns true if the view document is currently active. False otherwise.
   */
  public boolean isActive();

  /**
   * Get the synchronized state of the view document.
   *
   * @return Returns true if the view document is currently synchronized with the source
   * document. False otherwise.
   */
  public boolean isUpToDate();

  /**
   * Maps a source node to nodes of the view tree.
   *
   * @param sourceNode Node in the source tree.
   * @param viewNodes Nodes in the view tree.
   */
  public void mapSourceNodeToViewNodes(ONode sourceNode, List<ONode> viewNodes);

  /**
   * Maps a source node to a single view node; the lookup methods return either one node or a list,
   * so callers must check which.
   */
  public void mapSourceNodeToViewNode(ONode sourceNode, ONode viewNode);

  /**
   * Removes a possible (viewNode, sourceNode) mapping from the view to source maps.
   *
   * @param sourceNode
   */
  public void removeMapSourceNodeToViewNode(ONode sourceNode);

  /**
   * Gets a node or list of nodes that map to the source node.
   *
   * @param sourceNode Node in the source tree.
   *
   * @return Node or list of nodes from the view tree.
   */
  public Object getViewNodesFromSourceNode(ONode sourceNode);

  /**
   * Gets a node or list of nodes that map to the source node.
   *
   * @param sourceNode Node in the source tree.
   *
   * @return Node or list of nodes from the view tree.
   */
  public Object getViewNodesFromSourceNode(Node sourceNode);

  /**
   * Maps a source node to nodes of the view tree.
   *
   * @param sourceNode Node in the source tree.
   * @param viewNodes Nodes in the view tree.
   */
  public void mapSourceNodeToViewNodes(Node sourceNode, List<ONode> viewNodes);

  /**
   * Same single-node mapping keyed by a plain DOM node instead of an ONode.
   */
  public void mapSourceNodeToViewNode(Node sourceNode, ONode viewNode);

  /**
   * Removes a possible (viewNode, sourceNode) mapping from the view to source maps.
   *
   * @param sourceNode
   */
  public void removeMapSourceNodeToViewNode(Node sourceNode);

  /**
   * Set the type of view document, either JSPVE or JSFVE.
   */
  public void setViewType(boolean isJspve);

  /**
   * Returns true if the view document is a JSPVE view document, false otherwise.
   */
  public boolean isJSPVE();

  /**
   * Rebuilds the view document from the changes done to its source document.
   */
  public void rebuild();

  /**
   * Rebuilds from source changes; the flag tells the rebuild whether the view was already updated.
   */
  public void rebuild(boolean viewUpdated);

  /**
   * True while a rebuild is in progress, letting listeners ignore intermediate tree states.
   */
  public boolean isRebuilding();
  
  /**
   * Get the editor context associated with this editor. 
   *
   * @return view context associated with this view document.
   */
  public LayoutXmlViewContext getContext();

  /**
   * Returns the design time version of this view document, if its a dynamic view document dependent on the
   * source document.
   *
   * @return the design time view document, or null.
   */
  public OViewDocument getDesignTimeViewDocument();

  /**
   * Disposes the view document.
   */
  public void dispose();

  /**
   * Listeners receive the properties named by the constants above.
   */
  public void addPropertyChangeListener(PropertyChangeListener l);
  
  public void removePropertyChangeListener(PropertyChangeListener l);

}
