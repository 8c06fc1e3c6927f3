/*
 * Draws selection feedback for a visual page editor as a designer layer, keeping a
 * SelectionFeedback in step with the XML model's current selection. Editor property changes
 * (editable, view model active, focus, drop) set the caret blink rate and start, stop or clear the
 * feedback. View document load and edit transactions and model events trigger a rebuild in
 * updateSelectionFeedback, which reads the selection under the model's read lock. The
 * m_ViewTxnNotNested flag is shared between begin and end events, so only transactions that began
 * while the model was not delivering events refresh the feedback when they end. destroy detaches
 * the listeners the constructor registers.
 */
package oracle.jdevimpl.webapp.editor.selection;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.jsp.JspMetadataResolver;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.events.DocumentAdapter;
import oracle.jdevimpl.webapp.model.events.EditEvent;
import oracle.jdevimpl.webapp.model.events.LoadEvent;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;

import org.w3c.dom.Node;

public class ViewSelectionAdapter extends DefaultLayer {

  private final Editor m_Editor;
  /**
   * Passed to the feedback when the editor becomes editable; 0 is passed instead while it is
   * read-only.
   */
  private int m_CaretBlinkRate = 500;
  private final SelectionFeedback m_ViewSelection;
  private final PropertyChangeListener m_EditorPropertyListener = new EditorPropertyChangeListener();
  private final DocumentAdapter m_ViewDocListener = new InnerViewDocumentListener();
  /**
   * Set on a begin load or edit that is not nested in a model update; reset at every end, cancel,
   * or when the editor is disabled.
   */
  private boolean m_ViewTxnNotNested;
  private LayoutXmlView m_SourceModel;

  public ViewSelectionAdapter(Editor editor) {
    super("design.selection.feedback", LayerConstants.SELECTION_FEEDBACK_LAYER_INDEX);
    m_Editor = editor;
    m_SourceModel = editor.getXmlViewContext().getXmlView();
    m_Editor.getEditorContext().addPropertyChangeListener(m_EditorPropertyListener);

    m_ViewSelection = new SelectionFeedback(
      m_Editor.getViewManager(), editor.getXmlViewContext());
      
    m_Editor.getViewDocument().addDocumentListener(m_ViewDocListener);
    // Paints the selection that exists at construction time, so the layer does not wait for the
    // first event; m_ViewSelection must already be built.
    updateSelectionFeedback();
  }

  public void destroy() {
    m_Editor.getEditorContext().removePropertyChangeListener(m_EditorPropertyListener);
    m_ViewSelection.destroy();
    // The view document may already be gone at teardown, so removal is skipped then.
    if (m_Editor.getViewDocument() != null) {
      m_Editor.getViewDocument().removeDocumentListener(m_ViewDocListener);
    }
  }

  @Override
  public Rectangle getBounds() {
    // The layer spans the whole designer area rather than just the selected nodes.
    return new Rectangle(getLayerManager().getDesignerSize());
  }

  /**
   * Model events pass through modelChanged's filter, so unrelated changes cause no rebuild.
   */
  public void handleViewChange(XmlModelEvent event) {
    modelChanged(event);
  }

  @Override
  public void designReflown() {
    m_ViewSelection.designReflown();
  }

  @Override
  protected void defaultPaintLayer(Component c, Graphics g, Rectangle rect) {
    m_ViewSelection.defaultPaintLayer(c, g, rect);
  }

  private PositionManager getPositionManager() {
    return getViewManager().getPositionManager();
  }

  private ViewManager getViewManager() {
    return m_Editor.getViewManager();
  }

  private void editorEditable(boolean isEditable) {
    if (isEditable) {
      m_ViewSelection.setBlinkRate(m_CaretBlinkRate);
    } else {
      m_ViewSelection.setBlinkRate(0);
    }
  }

  /**
   * On activation the feedback is rebuilt first and started only when the render component holds
   * focus; on deactivation it is cleared, not just stopped.
   */
  private void editorEnabled(boolean editorEnabled) {
    if (editorEnabled) {
      updateSelectionFeedback();
      if (getViewManager().getRenderComponent().hasFocus()) {
        try {
          m_ViewSelection.start();
        }
        catch (Exception e) {
          // do nothing
        }
      }
    }
    else {
      m_ViewSelection.clear();
    }
  }

  /**
   * When a drop ends, the feedback restarts only if the editor is enabled and focused, but it is
   * repainted even without focus so the selection stays visible.
   */
  private void editorDropStateChanged(boolean dropStarted) {
    if (dropStarted) {
      m_ViewSelection.stop();
    }
    else if (m_Editor.isEnabled()) {
      if (getViewManager().getRenderComponent().hasFocus()) {
        m_ViewSelection.start();
      }
      m_ViewSelection.repaint();
    }
  }

  /**
   * Gaining focus starts the feedback only for an enabled, editable editor; losing focus always
   * stops it, with failures ignored.
   */
  private void focusGained(boolean focusGained) {
    if (focusGained) {
      if (!m_Editor.isEnabled()) {
        return;
      }
      if (m_Editor.isEditable()) {
        try {
          m_ViewSelection.start();
        }
        catch (Exception e) {
          // do nothing
        }
      }
    }
    else {
      try {
        m_ViewSelection.stop();
      }
      catch (Exception e) {
        // do nothing
      }
    }
  }

  /**
   * Events are ignored while the view model is inactive; a rebuild follows a selection, clear,
   * cursor-location or DOM tree change.
   */
  private void modelChanged(XmlModelEvent event) {
    if (!m_Editor.isViewModelActive()) {
      return;
    }
    if (event.isSelectionOrRangeSelectionChanged() 
      || event.isSelectionCleared()
      || event.getCursorLocationPropertyChange() != null 
      || event.isDomTreeChanged()) {
      updateSelectionFeedback();
    }
  }

  private void viewLoadPerformed(LoadEvent evt) {

    if (!m_Editor.isEnabled()) {
      m_ViewTxnNotNested = false;
      return;
    }

    // Unlike a begin edit, a begin load clears the feedback at once. If the model is delivering
    // events, the flag stays false, so the matching end load makes no refresh.
    if (evt.isBeginLoad()) {
      if (!isSourceModelUpdating()) {
        m_ViewTxnNotNested = true;
        m_ViewSelection.clear();
      }
      else {
        m_ViewTxnNotNested = false;
      }
    }
    else if (evt.isEndLoad()) {
      if (m_ViewTxnNotNested) {
        updateSelectionFeedback();
      }
      m_ViewTxnNotNested = false;
    }
    else {
      m_ViewTxnNotNested = false;
    }
  }

  private void viewEditPerformed(EditEvent editEvent) {

    if (!m_Editor.isEnabled()) {
      m_ViewTxnNotNested = false;
      return;
    }

    // A begin edit keeps the old feedback until the edit ends; an edit that is cancelled resets
    // the flag without a refresh, and other event kinds leave it unchanged.
    if (editEvent.isBeginEdit()) {
      if (!isSourceModelUpdating()) {
        m_ViewTxnNotNested = true;
      }
      else {
        m_ViewTxnNotNested = false;
      }
    }
    else if (editEvent.isEndEdit()) {
      if (m_ViewTxnNotNested) {
        updateSelectionFeedback();
      }
      m_ViewTxnNotNested = false;
    }
    else if (editEvent.isCancelEdit()) {
      m_ViewTxnNotNested = false;
    }
  }

  private boolean isSourceModelUpdating() {
    // the xml model is in the middle of an update transaction
    return m_SourceModel.isDeliveringEvents();
  }

  private void updateSelectionFeedback() {
    // The lock covers the whole rebuild and is released in the finally block even if a position
    // lookup throws.
    m_SourceModel.acquireReadLock();
    try {
      Selection selection = m_SourceModel.getSelection();
      XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(selection);

      // With no range, the selection is either a cursor, nothing, or a list of nodes.
      if (selState.range == null) {
        if (selState.cursor != null) {

          if (Debug.SELECTION_TRACE) {
          }
          PositionInfo info = getPositionManager().createDocumentPositionInfo(selState.cursor);
          // A null info or an exact mapping goes to the else branch as one exact position; only an
          // inexact mapping adds the extra attribute and container positions.
          if (info != null && !info.isDomPositionOn()) {
            // dom position can't be mapped exactly to the view...
            ExtendedDomPosition cursorPosition = new ExtendedDomPosition(selState.cursor, false);
            m_ViewSelection.set(cursorPosition);

            Node containerNode = cursorPosition.getRelatedDomNode();
            // A text node is replaced by its parent so the container marked is an element.
            if (containerNode.getNodeType() == Node.TEXT_NODE) {
              containerNode = containerNode.getParentNode();
            }   
            // On an attribute, the container is added only when it accepts faces components; off
            // an attribute, the container is always added.
            if (cursorPosition.position.hasAttributeQName()) {
              ExtendedDomPosition onAttrPosition = new ExtendedDomPosition(cursorPosition.position, true);
              m_ViewSelection.add(onAttrPosition);

              if (isContainerNode(containerNode)) {
                ExtendedDomPosition containerPosition = new ExtendedDomPosition(containerNode);
                m_ViewSelection.add(containerPosition);
              }
            } 
            else {
              ExtendedDomPosition containerPosition = new ExtendedDomPosition(containerNode);
              m_ViewSelection.add(containerPosition);
            }
          }
          else {
            ExtendedDomPosition extPosition = new ExtendedDomPosition(selState.cursor, true);
            m_ViewSelection.set(extPosition);
          }
          if (Debug.SELECTION_TRACE) {
          }
        }
        else if (selState.nodes == null) {
          // No cursor and no nodes means nothing is selected.
          m_ViewSelection.clear();
          if (Debug.SELECTION_TRACE) {
          }
        }
        else {
          if (Debug.SELECTION_TRACE) {
          }
          Node lowestCommonContainer = null;
          m_ViewSelection.clear();
          // The container starts as the first node and then becomes the common ancestor of itself
          // and each later node's parent; for siblings A and B under P, A then becomes
          // lowestCommonAncestor(A, P), which is P. Nodes without a parent are skipped.
          for (Node selectedNode : selState.nodes) {

            ExtendedDomPosition extPosition = new ExtendedDomPosition(selectedNode);
            m_ViewSelection.add(extPosition);
            if (lowestCommonContainer == null) {
              lowestCommonContainer = selectedNode;
            } 
            else {
              if (selectedNode.getParentNode() != null) {
                lowestCommonContainer = DomUtils.lowestCommonAncestor(lowestCommonContainer, 
                  selectedNode.getParentNode());
              }
            }
          }
          if (lowestCommonContainer != null) {
            // The nearest ancestor-or-self with a component editor is also marked, if any.
            Node customNode = getCustomNode(lowestCommonContainer);
            if (customNode != null) {
              ExtendedDomPosition extPosition = new ExtendedDomPosition(customNode);
              m_ViewSelection.add(extPosition);
            }
          }
        }
      }
      else {
        // Only the range start is examined; a start that is not on an attribute clears the
        // feedback.
        DomPosition cursorPosition = selState.range.getStart();
        if (cursorPosition.hasAttributeQName()) {
          ExtendedDomPosition onAttrPosition = new ExtendedDomPosition(cursorPosition, true);
          m_ViewSelection.set(onAttrPosition);

          if (isContainerNode(cursorPosition.getTargetNode())) {
            ExtendedDomPosition containerPosition = new ExtendedDomPosition(cursorPosition.getTargetNode());
            m_ViewSelection.add(containerPosition);
          }
        } 
        else {
          m_ViewSelection.clear();
        }
      }
    }
    finally {
      m_SourceModel.releaseReadLock();
    }
  }
  
  /**
   * Walks from startNode up to, not including, the document node and returns the first node whose
   * metadata has a component editor, or null.
   */
  private Node getCustomNode(Node startNode) {
    if (startNode == null) {
      return null;
    }
    WebAppMetadataResolver mdResolver = m_SourceModel.getWebAppMetadataResolver();
    Node targetNode = startNode;
    while (targetNode != null && targetNode.getNodeType() != Node.DOCUMENT_NODE) {
      if (mdResolver.getComponentEditor(targetNode) != null) {
        return targetNode;
      }
      targetNode = targetNode.getParentNode();
    }
    return null;
  }
  
  private boolean isContainerNode(Node node) {
    if (node == null) {
      return false;
    }
    WebAppMetadataResolver mdResolver = m_SourceModel.getWebAppMetadataResolver();
    // Only a JspMetadataResolver can report that a faces UI component accepts faces children; any
    // other resolver or node yields false.
    if (mdResolver.isFacesUIComponent(node) && mdResolver instanceof JspMetadataResolver) {
      return ((JspMetadataResolver) mdResolver).acceptsFacesUIComponents(node);
    }
    return false;
  }

  /**
   * Each handler gets true only when the new value is Boolean.TRUE, so null or any other value
   * counts as false; exceptions from handlers are swallowed.
   */
  private class EditorPropertyChangeListener implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
      try {
        String propertyName = evt.getPropertyName();
        if ("editor-editable".equals(propertyName)) {
          editorEditable(Boolean.TRUE.equals(evt.getNewValue()));
        }
        else if ("editor-view-model-active".equals(propertyName)) {
          editorEnabled(Boolean.TRUE.equals(evt.getNewValue()));
        }
        else if ("editor-active".equals(propertyName)) {
          focusGained(Boolean.TRUE.equals(evt.getNewValue()));
        }
        else if ("editor-drop-started".equals(propertyName)) {
          editorDropStateChanged(Boolean.TRUE.equals(evt.getNewValue()));
        }
      }
      catch (Exception e) {
        // do nothing
      }
    }
  }

  /**
   * Routes view document load and edit events into the transaction tracking above.
   */
  private class InnerViewDocumentListener extends DocumentAdapter {

    @Override
    public void loadPerformed(LoadEvent evt) {
      viewLoadPerformed(evt);
    }

    @Override
    public void editPerformed(EditEvent editEvent) {
      viewEditPerformed(editEvent);
    }
  }
}
