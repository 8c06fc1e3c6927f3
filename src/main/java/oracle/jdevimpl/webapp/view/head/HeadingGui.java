package oracle.jdevimpl.webapp.view.head;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;

import javax.swing.JPanel;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevViewHostedGui;
import oracle.bali.xml.gui.swing.ComponentXmlGui;
import oracle.bali.xml.gui.swing.dnd.ModelDragHandler;
import oracle.bali.xml.gui.swing.dnd.ModelDropHandler;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.share.PropertyChange;
import oracle.ide.view.View;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;

import org.w3c.dom.Node;

/**
 * View for the &lt;head/&gt; tag
 */
public class HeadingGui
  extends XmlGui
  implements JDevViewHostedGui, ComponentXmlGui {
  
  /**
   * The JDeveloper View object that wraps this GUI
   */
  private View _view;

  /**
   * Swing Component to show the <h?> content.
   */
  private HeadingComponent _headingGuiComponent;

  /**
   * In charge of handling DnD events
   */
  private DragGestureRecognizer _dragRecognizer;
  private DropTarget _dropTarget;

  /**
   * Default constructor.
   *
   * @param xmlView The xml view that encompasses this gui.  This view is
   * viewed as an object for client consumption.
   */
  public HeadingGui(XmlView xmlView) {
    super(xmlView);
  }

  // ==
  // == XmlGui method overrides
  // ==

  /**
   * Dispose framework resources held by this GUI including the GUI
   * component.
   */
  public void dispose() {
    // The drag recognizer and drop target are released only when the component was created,
    // because both are built together with it in getHeadingComponent.
    super.dispose();
    _view = null;
    // dispose the component if necessary
    if (_headingGuiComponent != null) {
      // Detaching the component from the recognizer and the drop target stops them from delivering
      // further drag and drop events to a disposed GUI.
      _dragRecognizer.setComponent(null);
      _dragRecognizer = null;
      _dropTarget.setComponent(null);
      _dropTarget = null;
      _headingGuiComponent.clear();
      _headingGuiComponent = null;
    }
  }

  /**
   * Set the JDeveloper view that is hosting this GUI.
   */
  public void setOwningJDevView(View jdevView) {
    _view = jdevView;
  }
  
  /**
   * Returns the JDeveloper view that is hosting this GUI.
   */
  public View getOwningJDevView() {
    return _view;
  }
  
  /**
   * Implements method from XmlGui
   */
  public Component getComponent() {
    return getHeadingComponent();
  }
  
  protected HeadingComponent getHeadingComponent() {
    // The component is created lazily on first request; the drag and drop wiring is attached only
    // once, at the same time.
    if (_headingGuiComponent == null) {
      _headingGuiComponent = createHeadingComponent();
      // The first update fills the new component before any drag or drop handler is attached to
      // it.
      _headingGuiComponent.update();

      // Both the drag source and the drop target accept copy and move, so a drag started here can
      // be dropped back here.
      int actionsSupported = DnDConstants.ACTION_COPY_OR_MOVE;
            
      // create the DragSourceListener
      ModelDragHandler dragHandler = new ModelDragHandler(this, null, null);
     
      // create and/or retrieve the default DragSource for drag-and-drop
      DragSource dragSource = DragSource.getDefaultDragSource();

      // create a default drag gesture recognizer assigned to the
      // heading gui component and listening for any drag gestures
      // initiated anywhere within the heading component
      _dragRecognizer = dragSource.createDefaultDragGestureRecognizer(_headingGuiComponent,
                                                                             actionsSupported,
                                                                             dragHandler);
      // create and assign a new DropTarget associated with the heading
      // component that will be implicity activated
      ModelDropHandler dropHandler = new ModelDropHandler(this, 
                                                          new HeadingPointToModelFinder(_headingGuiComponent));
      _dropTarget = new DropTarget(_headingGuiComponent, actionsSupported, dropHandler);

    }
    return _headingGuiComponent;
  }

  // ==
  // == Heading specific methods
  // ==

  /**
   * Create the component to display the &lt;head&gt; node.  Subclasses are expected to override this component.
   */
  protected HeadingComponent createHeadingComponent() {
    return (new HeadingPanel(this));
  }
  
  /**
   * Select the node represented in this GUI
   */
  protected void nodeSelectedByGui(Node node) {
    XmlDomUtils.setSelection(getView(), node);
  }
  
  // ==
  // == Model listener update
  // ==

  /**
   * Listen to model changes and update view
   */
  protected void handleModelChangeEvent(XmlModelEvent modelEvent) {

    // Let the superclass handle any generic model events
    super.handleModelChangeEvent(modelEvent);

    // Runs after the superclass has handled the generic events, so subclasses can override this
    // method without repeating that handling.
    handleModelChangeEventImpl(modelEvent);
  }

  /**
   * Implementation notification of model change.
   */
  protected void handleModelChangeEventImpl(XmlModelEvent modelEvent) {
    // if the component has not yet been created, don't worry about sending notification to it
    if (_headingGuiComponent == null) 
      return;

    if (modelEvent.isPropertyChanged()) {
      PropertyChange pChange = modelEvent.getPropertyChange("documentChanged");
      if (pChange != null) {
        // the property change for documentChanged means that the model
        // document is a complete new instance and any previous nodes
        // or scrap derived from the old document are invalid so do a
        // complete update when receiving this event
        _headingGuiComponent.update();
        // A new document makes earlier nodes invalid, so the full update replaces all other
        // handling of this event, including selection and drop feedback.
        return;
      }
    }
    
    if (modelEvent.isSelectionChanged()) {
      // update any selection feedback on the heading components
      _headingGuiComponent.selectionChanged();
    }

    // under any other model event condition, the selection feedback or
    // UI elements should be updated but I am leaving the heading gui
    // component as is
    PropertyChange change = modelEvent.getDropLocationPropertyChange();
    if (change != null) {
      // A null new drop position means the drop location was cleared, so any existing feedback is
      // removed.
      DomPosition newDropPosition = (DomPosition) change.getNewValue();
      if (newDropPosition == null) {
        // no show.
        _headingGuiComponent.clearDropFeedback();
      } else {
        _headingGuiComponent.provideDropFeedback(newDropPosition);
      }
    }

    // A structural change triggers a full update even when selection or drop feedback was already
    // refreshed for the same event.
    if (modelEvent.isDomStructureChanged()) {
      // something in the dom has changed so update the heading gui
      // accordingly
      _headingGuiComponent.update();
    }

  }

  /**
   * A dummy JComponent for the &lt;h<level>/&gt; root node of a schema document
   */
  public static abstract class HeadingComponent
    extends JPanel {
    
    /**
     * Update the Component.
     *
     */
    protected abstract void update();
    
    /**
     * Clear any resources needed by then component.  The component should
     * be in a state where it cannot render itself any longer.
     */
    protected abstract void clear();


    /**
     * Notification of node insertion.
     */
    protected abstract boolean nodeInserted(Node parentNode,
                                            Node insertedChild);

    /**
     * Notification of node deletion.
     */
    protected abstract boolean nodeDeleted(Node parentNode,
                                           int oldChildIndex);

    
    
    /**
     * Notification that the selection of the Gui has changed.  It is up to the component
     * to ensure that the HeadingComponent's state is consistent with the selection model.
     */
    protected abstract void selectionChanged();

    /**
     * Clears all drop feedback of this heading component 
     */
    protected abstract void clearDropFeedback();
    
    /**
     * Signals that there is insertion, deletion, or drop position has
     * changed. Any drop position, if applicable, is provided.
     * @param dropPosition possible drop position
     */
    protected abstract void provideDropFeedback(DomPosition dropPosition);

    /**
     * Finds and return the position valid for either insert indicator or painter
     * @param location the on screen point location
     * @return DomPosition instance
     */
    protected abstract DomPosition getClosestPosition(Point location);
  }
}
