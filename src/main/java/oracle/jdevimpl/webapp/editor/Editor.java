package oracle.jdevimpl.webapp.editor;

import java.awt.Component;

import oracle.jdeveloper.layout.designer.DesignerXmlGui;
import oracle.jdevimpl.webapp.controller.Controller;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

/**
 * The GUI/view model - standard interface for data model to GUI layer access.
 *
 */
public interface Editor<ComponentType  extends Component> extends DesignerXmlGui {

  /**
   * Property names for the editor's state.
   */
  public static final String EDITOR_ACTIVE_PROPERTY = "editor-active";
  /**
   * These names identify the properties whose changes are reported for the matching setters below.
   */
  public static final String EDITOR_EDITABLE_PROPERTY = "editor-editable";
  public static final String EDITOR_ENABLED_PROPERTY = "editor-enabled";
  public static final String EDITOR_VIEW_MODEL_ACTIVE_PROPERTY = "editor-view-model-active";
  public static final String EDITOR_CAN_START_DRAG_PROPERTY = "editor-can-start-drag";
  public static final String EDITOR_DRAG_STARTED_PROPERTY = "editor-drag-started";
  public static final String EDITOR_DROP_STARTED_PROPERTY = "editor-drop-started";


  /**
   * Returns the associated XmlViewContext.
   * @return The instance of LayoutXmlViewContext.
   */
  public LayoutXmlViewContext getXmlViewContext();
    
  /**
   * Returns the view manager.
   * @return The instance of ViewManager.
   */
  public ViewManager<ComponentType> getViewManager();

  /**
   * Returns the pointToModel finder.
   * @return The instance of PointToModelFinder.
   */
  public WebAppPointToModelFinder getPointToModelFinder();
  
  /**
   * Returns the editor context.
   * @return The instance of EditorContext.
   */
  public EditorContext getEditorContext();
  
  /**
   * Returns the view document.
   * @return The instance of OViewDocument.
   */
  public OViewDocument getViewDocument();

  /**
   * Returns the controller.
   * @return The controller.
   */
  public Controller getController() ;

  /**
   * Returns the <code>ToolbarItemsProvider</code>.
   * @return an instance of the <code>ToolbarItemsProvider</code>.
   */
  public ToolbarItemsProvider getToolbarItemsProvider();

  /**
   * Return the component EditorPane or DesignView depending
   * on the editor type.
   */
  public ComponentType getComponent();         
  
  /**
   * Lifecycle callbacks for when the editor becomes visible or hidden; dispose releases its
   * resources.
   */
  public void updateShownContent(boolean shown) ;
  public void shown();
  public void hidden() ;
  
  public void dispose();
  
  public void setEditable(boolean editable);
  public boolean isEditable();
  
  public void setEnabled(boolean enabled);
  public boolean isEnabled();

  public boolean isViewModelActive();   
  
  /**
   * These flags gate starting a drag and mark one in progress; the property names above report
   * their changes.
   */
  public void setCanStartDrag(boolean d);
  public boolean getCanStartDrag();
  
  public void setDragInProgress(boolean b);
  public boolean isDragInProgress();

} // END interface Editor
