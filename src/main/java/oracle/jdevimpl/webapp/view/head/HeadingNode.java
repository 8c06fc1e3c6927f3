package oracle.jdevimpl.webapp.view.head;

import java.awt.Color;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.gui.swing.dnd.ModelDragHandler;
import oracle.bali.xml.model.XmlMetadataResolver;
import oracle.bali.xml.model.XmlView;
import oracle.jdevimpl.webapp.html.HtmlArb;

import org.w3c.dom.Node;

/**
 * Defines a component ui for <h?> objects
 */
public class HeadingNode 
  extends JLabel
  implements MouseListener, FocusListener {
  
  /**
   * The document node.
   */
  private Node _mDomNode;

  /**
   * The document guiComponent.
   */
  private HeadingPanel _mGuiComponent;

  /**
   * The drag gesture recognizer for this node
   */
  private DragGestureRecognizer _mDragGestureRecognizer;
  
  /**
   * Uniform display height of nodes determined by default label icon height
   */
  private static final int DEFAULT_HEIGHT;
  static {
    // Measuring a centred label that holds the standard icon gives one height used by every
    // heading node.
    JLabel dummy = new JLabel(HtmlArb.getIcon(208)); 
    dummy.setHorizontalAlignment(SwingConstants.CENTER);
    dummy.setEnabled(true);
    dummy.doLayout();
    // Empty icon seems to reflect standard height
    DEFAULT_HEIGHT = dummy.getPreferredSize().height;
  }

  /**
   * Create a new HeadingNode
   */
  public HeadingNode(Node node, HeadingPanel guiComponent) {
    super();
 
    // Any failure during setup is printed and swallowed, so a node can be left without listeners,
    // icon or drag recognizer.
    try {
      
      _mDomNode  = node;
      _mGuiComponent = guiComponent;

      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Performs event cleanup prior to component disposal.
   */
  public void removeNotify() {
    super.removeNotify();
    // Detaching the recognizer when the label leaves its parent stops drag gestures from being
    // tracked on a removed node; this relies on initDnD having completed in jbInit.
    _mDragGestureRecognizer.setComponent(null);
  }

  /**
   * Init this the UI
   */
  private void jbInit() throws Exception {

    // Intialize listeners
    addMouseListener(this);
    addFocusListener(this);

    setHorizontalAlignment(SwingConstants.CENTER); 
   
    XmlView view = _mGuiComponent.getXmlGui().getView();
    // The icon lookup reads the model, so it runs under the view's read lock; the finally block
    // releases the lock even if the lookup throws.
    view.acquireReadLock();
    try {
      // Get appropriate icon
      Icon icon = view.getXmlMetadataResolver().getSmallIcon(_mDomNode);
      setIcon(icon);
    } finally {
     view.releaseReadLock();
    }
    // initialize the enable/selected state of the node
    setEnabled(true);
    setSelected(false);
    
    // perform DnD initializations
    initDnD();
  }
  
  // ==
  // == Listener methods
  // ==

  /**
   * Focus gained event
   */
  public void focusGained(FocusEvent evt)  {
    // Temporary focus changes, such as switching windows, do not change the active GUI or the
    // selection.
    if (!evt.isTemporary()){
      if (_mGuiComponent.getXmlGui() != null) {
        JDevXmlContext context = 
        (JDevXmlContext) _mGuiComponent.getXmlGui().getGuiContext();
        if (context != null)
          context.acquireActiveGui(_mGuiComponent.getXmlGui());
      }
      // The border is set before selecting the DOM node, so the visual state is already shown when
      // selection listeners fire.
      setSelected(true);
      updateSelection(true);
    }
  }

  /**
   * Focus lost event
   */
  public void focusLost(FocusEvent evt) {
    if (_mGuiComponent.getXmlGui() != null) {
      JDevXmlContext context = (JDevXmlContext)_mGuiComponent.getXmlGui().getGuiContext();
    }
  }
  
  public void mousePressed(MouseEvent me) {
    // A press selects the node even when it cannot take focus; focus is requested only when the
    // label is focusable.
    setSelected(true);
    updateSelection(true);

    // Ensure we retain focus
    if (isFocusable()) {
      requestFocus();
    }
        
    /* propagate mouse events to the parent */ 
    _mGuiComponent.mousePressed(me); 
  }
  
  public void mouseClicked(MouseEvent me) {
    /* propagate the event to the parent */ 
    _mGuiComponent.mouseClicked(me); 
  }
  
  public void mouseReleased(MouseEvent me) {
    /* propagate mouse events to the parent */ 
    _mGuiComponent.mouseReleased(me); 
  }
  
  public void mouseEntered(MouseEvent me) {
    /* propagate the event to the parent */ 
    _mGuiComponent.mouseEntered(me); 

    if (_mDomNode != null) {
      XmlMetadataResolver resolver = _mGuiComponent.getXmlGui().getView().getXmlMetadataResolver();
      // The display name is read from the model, so the tooltip is fetched under the model's read
      // lock and the lock is always released.
      resolver.getModel().acquireReadLock();
      try {
        String tip;
              
        tip = resolver.getLongDisplayName(_mDomNode);
        setToolTipText(tip);
      }
      finally {
        resolver.getModel().releaseReadLock();
      }
    }
  }
  
  public void mouseExited(MouseEvent me) {
    // do nothing
  }
  
  
  // ==
  // == Class methods
  // ==

  /**
   * Update the node to represent selection
   */
  public void setSelected(boolean isSelected) {
    // A lowered etched border marks the selected state, and a raised one marks the unselected
    // state.
    if (isSelected) {
      setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED, 
                                                 Color.darkGray, 
                                                 Color.gray));
    }
    else {
      setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED, 
                                                 Color.gray, 
                                                 Color.lightGray));
       
    }
  }
  
  /**
   * Get the Node
   */
  public Node getDomNode() {
    return _mDomNode;
  }

  /**
   * Update the node to represent selection
   */
  private void updateSelection(boolean addToSelection) {
    if (addToSelection) {
      // Selection is pushed to the owning GUI only when adding; passing false does nothing.
      _mGuiComponent.getXmlGui().nodeSelectedByGui(getDomNode());
    }
  }

  /**
   * Initialize DnD.  Source only.
   */
  private void initDnD() {

    // This is a drag source only; no drop target is registered on the node.
    ModelDragHandler dragHandler = new ModelDragHandler(_mGuiComponent.getXmlGui(), 
                                                        null, 
                                                        null);
    
    // create and/or retrieve the default DragSource for drag-and-drop
    DragSource dragSource = DragSource.getDefaultDragSource();


    // create a default drag gesture recognizer assigned to this node
    // and listening for any drag gestures initiated on it
    // drag actions are limited to copy, move or both
    _mDragGestureRecognizer = 
      dragSource.createDefaultDragGestureRecognizer(this, 
                                                    DnDConstants.ACTION_COPY_OR_MOVE,
                                                    dragHandler);
  }

  // ==
  // == Accessor methods
  // ==

  /**
   * Get the default height of a node based on the default icon height.
   */
  protected static int getDefaultHeight(){
    return DEFAULT_HEIGHT;
  }


}
