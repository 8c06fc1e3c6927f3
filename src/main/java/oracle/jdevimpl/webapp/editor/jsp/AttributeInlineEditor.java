package oracle.jdevimpl.webapp.editor.jsp;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.KeyStroke;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.position.DomRange;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.bali.xml.grammar.AttributeDef;
import oracle.bali.xml.grammar.GrammarComponent;
import oracle.bali.xml.grammar.GrammarException;
import oracle.bali.xml.grammar.QualifiedName;
import oracle.bali.xml.grammar.SimpleType;
import oracle.bali.xml.gui.GuiXmlContext;
import oracle.bali.xml.gui.GuiXmlContextUtils;
import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.Selection;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.model.XmlView;
import oracle.bali.xml.model.event.XmlModelAdapter;
import oracle.ide.util.FastStringBuffer;
import oracle.ide.util.TriStateBoolean;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.positions.DefaultPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;
import oracle.jdeveloper.layout.designer.util.GeometryUtils;
import oracle.jdevimpl.webapp.controller.Command;
import oracle.jdevimpl.webapp.controller.CommandConstants;
import oracle.jdevimpl.webapp.controller.CommandContext;
import oracle.jdevimpl.webapp.controller.CommandFactory;
import oracle.jdevimpl.webapp.controller.CommandManager;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.PositionHandleFactory;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.editor.html.AbstractTextEditController;
import oracle.jdevimpl.webapp.editor.html.TextEditController;
import oracle.jdevimpl.webapp.jsp.JspArb;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.dom.OAttribute;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.OTextContent;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.ViewSelectionResolver;
import oracle.jdevimpl.webapp.util.NumberRange;
import oracle.jdevimpl.webapp.view.IllegalPositionException;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.PositionManager;
import oracle.jdevimpl.webapp.view.plugin.PositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionInfoPositionHandle;
import oracle.jdevimpl.webapp.view.plugin.PositionPainter;
import oracle.jdevimpl.webapp.view.plugin.PositionPainterProvider;
import oracle.jdevimpl.webapp.view.plugin.ShapesPainter;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>
 * Responsible for the complete implementation of the inline attribute editing in Layout Editor.
 *
 */
public class AttributeInlineEditor implements EditorExtension {

  private static final double[] ATTRIBUTE_BOUNDES_EXTENT;
  private static final double[] COMPOSING_ATTRIBUTE_BOUNDES_EXTENT;
  static {
    ATTRIBUTE_BOUNDES_EXTENT = new double[] {3, 3, 3, 3};
    COMPOSING_ATTRIBUTE_BOUNDES_EXTENT = new double[] {3, 3, 3, 7};
  }
  

  private Node selectedNode;    // if inline attr editing is active - this node contains the attribute
  private String selectedAttrName; // the attribute that is being edited
  private String initialAttrValue; // the initial value of the edited attribute


  public void initExtension(Editor editor) {
    _mEditor = editor;

    // create the position navigation policy - responsible for the cursor behavior
    _mNavigationPolicy = new InlineAttributePolicy();

    // create the position painter provider - responsible for the position
    // painting
    _mPainterProvider = new InlineAttributePainterProvider();

    // create the position handle provider - responsible for the boundary retrieval
    // used in drawing the selection rectangle
    _mPositionHandleProvider = new InlineAttributePositionHandleProvider();
        
    // this is a primary controller responsible for handling the editing of the inline attributes
    _mPrimaryEditingController = new PrimaryEditingController(getEditor()); 
      
    // selection resolver used for manupulating the inline attribute values
    _mViewSelectionResolver = new SelectionResolver();
    
    // model listener - interested in cursor location changes & selection chanes
    _mModelListener = new ModelListener();

    getPositionManager().addPolicy(_mNavigationPolicy);
    getPositionManager().addPainterProvider(_mPainterProvider);
    getEditor().getViewManager().getPositionHandleFactory().addProvider(_mPositionHandleProvider);
    
    // 'Escape' makes sense to be hooked only in editable mode
    CommandManager commandManager = getEditor().getController().getCommandManager();
    // Escape is mapped only for editable editors. In a read-only editor the Escape command id
    // stays 0.
    if( getEditor().isEditable() ) {
      Command m_EscapePressedCommand = 
                            CommandFactory.GetCommand("cancel.attribute.editing");
      m_EscapePressedCommand =
            commandManager.mapCommand(m_EscapePressedCommand, null, null, 
                                       KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 16));
                       
      m_EscapePressedCommandID = m_EscapePressedCommand.getId(); 
    }
    getEditor().getViewManager().setViewSelectionResolver(_mViewSelectionResolver);
    
    _mEditor.getXmlViewContext().getGui().addModelListener(_mModelListener);
  }

  
  /**
   * The model listener is removed only if the gui still exists. The handle provider and the
   * primary controller are unregistered as well.
   */
  public void releaseExtension(Editor editor) {
    {
      XmlGui currentXmlGui = _mEditor.getXmlViewContext().getGui(false);
      if (currentXmlGui != null)
        currentXmlGui.removeModelListener(_mModelListener);
    }
    getPositionManager().removePolicy(_mNavigationPolicy);
    getPositionManager().removePainterProvider(_mPainterProvider);
    getEditor().getViewManager().getPositionHandleFactory().removeProvider(_mPositionHandleProvider);
    resetPrimaryController();
    _mPainterProvider = null;
    _mNavigationPolicy = null;
    _mViewSelectionResolver = null;
    _mEditor = null;
  }

  
  /* ==================== API methods: ==================== */
  
  public static final Node getInlineEditableNode(AbstractModel view) {
    view.acquireReadLock();
    try  {
      Node selectedNode = view.getSelection().getFirstSelectedNode();
      if( selectedNode == null )
        return null;
      if( !view.getXmlMetadataResolver().isValueModifable(selectedNode) )
        return null;
      if( hasInlineEditingStarted(view) )
        return selectedNode;
      if( canStartInlineEditing(view) )
        return selectedNode;
    } finally {
      view.releaseReadLock();
    }
    return null;
  }

  /**
   * Starting is refused while editing is already active, so the two checks in
   * getInlineEditableNode are exclusive.
   */
  public static final boolean canStartInlineEditing(final AbstractModel view) {
    view.acquireReadLock();
    try  {
      if (hasInlineEditingStarted(view))
        return false;
  
        Node selectedNode = view.getSelection().getFirstSelectedNode();
    if (selectedNode == null)
      return false;
    if (!nodeSelectedForEditing(view, selectedNode))
      return false;
    
    // we have a context - has to be WebAppLayoutEditor
    XmlGuiEditor editor = getWebAppEditor(view);
    if( editor == null )
      return false;

        return canBeInlineEditable(editor, selectedNode);

    }
    finally {
      view.releaseReadLock();
    }
  }

  /**
   * Editing counts as active exactly when the cursor sits in an attribute.
   */
  public static final boolean hasInlineEditingStarted(AbstractModel view) {
    view.acquireReadLock();
    try {
      DomPosition cursor = getCursorLocation(view.getSelection());
            if (cursor == null)
                return false;
            return cursor.hasAttributeQName();
    }
    finally {
      view.releaseReadLock();
    }
  }
  
  /**
   * In the layout view, an attribute opens directly only when its value is shown as rendered text
   * of its owner element. Other models always allow it.
   */
  public static boolean canOpenForDirectInlineEditing(AbstractModel model, Attr attr) {
    if(model instanceof LayoutXmlView ) {
           // check if the attribute is part of the text content of the node: <title>aaa</title> for example, 
           // where <title/> is the node we are in attribute editing of
           OTextContent attrText = AttributeInlineEditor.findAttrText(attr.getOwnerElement(), attr.getNodeValue(), 
                                                              ((LayoutXmlView)model).getViewContext().getGui().getViewDocument());
           if( attrText != null )
             return true;
           return false;
        }
        return true;
  }
  
  /**
   * Selects the whole attribute value, from offset 0 to its length, in a transaction. A null value
   * gives an empty range at 0. Returns false and rolls back if the commit fails.
   */
  public static boolean openForInlineEditing(AbstractModel model, Attr attr) {
    boolean performed = false;
        model.startTransaction(new TransactionOptions("Enable inline editing", true));
        try {
            // construct a selection - with a starting position = position(0) && ending position
            // = position(attr.value().length())
            DomPosition beginAttrValuePosition = DomPositionFactory.createAttributePosition( attr, 0 );
            
          String attrValue = attr.getValue();
          int length = attrValue == null ? 0 : attrValue.length();
            DomPosition endAttrValuePosition = DomPositionFactory.createAttributePosition( attr, length );
          
          { // this is a direct connect with the editing of JSF textual attributes - inline editing case
            XmlDomUtils.setSelection( model, beginAttrValuePosition, endAttrValuePosition );
            model.commitTransaction(); // do as much as possible inside the transaction!
            performed = true;
          }
        }
        catch (XmlCommitException xce) {
            // may happen when overriding the existing selection that lies inside/overlaps the selected attribute
            performed = false;
            return performed;
        }
        finally {
            if (!performed)
                model.rollbackTransaction();
        }
        return performed;
  }


  /* ==================== callback methods: ==================== */
  
  protected PositionInfo getPrefferablePosition(PositionInfo prevPosition, PositionInfo newPosition, PositionNavigationPolicy.Action action ) throws IllegalPositionException {
    if( action == PositionNavigationPolicy.MOVE_LEFT ||
        action == PositionNavigationPolicy.MOVE_RIGHT ||
        action == PositionNavigationPolicy.MOVE_UP ||
        action == PositionNavigationPolicy.MOVE_DOWN ) { 
      // Curently we are only interested in thedirection movements that have a prev position
      if( prevPosition == null )
        return null;
      Node docNode = prevPosition.getRelatedDomNode();
      if( !supportedNode(docNode) )
        return null;
      DomPosition prevDomPosition = prevPosition.getDomPosition();
      if( !prevDomPosition.hasAttributeQName() )
        return null;
      String inlineAttrName = prevDomPosition.getAttributeQName().getName();
      if( !MetadataUtils.isInlineAttribute(getView(), docNode, inlineAttrName) )
        return null;
      
      // we are in inline attribute editing mode !!!
      Attr inlineAttr = (Attr)docNode.getAttributes().getNamedItemNS(null, inlineAttrName );
      if( inlineAttr == null )
        return null;
      
      EditPosition viewPos     = newPosition == null ? null : newPosition.getViewPosition();
      DomPosition inlineDomPosition = viewPos == null ? null : getDomPosition(viewPos, docNode);
      
      switch( action ) {
      // All four arrow cases keep the caret inside the inline attribute that held the previous
      // position. Left and Up fall back to offset 0; Right and Down fall back to the end of the
      // value.
      case LEFT: {
        // the previous position is one into the inline attribute
        // and that's why we'll stay into this attribute
        if( inlineDomPosition != null && !inlineDomPosition.isComparableTo(prevDomPosition) )
          // slap in the face of the stupid position navigation policy:
          // when it does a lookup after a DocumentPosition is computed, it converts
          // the computed viewPosition to docPosition and makes them comparable :(
          inlineDomPosition = null;
        
        if( inlineDomPosition == null ) {
          // means that somebody else wants to give its position component - something that's
          // unrelated to our inline attribute - could be for example a moveUp or moveDown happened
          // and as a navigation restriction the policy can not always find the prefer position 
          // inside the inline attribute.
          // In this case just replace the attribute with beforeFirstPosition of this
          // attribute: view position is the first character inside the attribute and is "before"
          // the doc position
          DomPosition newDomPosition = prevDomPosition.createPositionWithNewOffset( 0 );
          return getPositionManager().createDocumentPositionInfo(newDomPosition);
        }

        // replace the view position with something that we have just
        // succeeded with manually
        PositionInfo changedPos = getPositionManager().createPositionInfo(inlineDomPosition, newPosition.getViewPositions());
        return changedPos;
      }

      case RIGHT: {
        // the previous position is one into the inline attribute
        // and that's why we'll stay into this attribute

        if( inlineDomPosition != null && !inlineDomPosition.isComparableTo(prevDomPosition) )
          // slap in the face of the stupid position navigation policy:
          // when it does a lookup after a DocumentPosition is computed, it converts
          // the computed viewPosition to docPosition and makes them comparable :(
          inlineDomPosition = null;

        if( inlineDomPosition == null ) {
          // means that somebody else wants to give its position component - something that's
          // unrelated to our inline attribute - could be for example a moveUp or moveDown happened
          // and as a navigation restriction the policy can not always find the prefer position 
          // inside the inline attribute.
          // In this case just replace the atribute with this very last position of this
          // attribute: view position is after the last character inside the attribute and is 
          // "after" the doc position
          String attrValue   = inlineAttr.getNodeValue();
          // A null value counts as empty, so the end offset is 0.
          int    lastOffset = attrValue != null ? (attrValue.length()) : 0;
          DomPosition newDomPosition = prevDomPosition.createPositionWithNewOffset( lastOffset );
          // Already at the end of the value, moving further is refused with an exception instead
          // of leaving the attribute.
          if( newDomPosition.isComparableTo(prevDomPosition) && newDomPosition.equals(prevDomPosition) ) 
            // we are in last position of the inline attribute, 
            throw new IllegalPositionException();
          return getPositionManager().createDocumentPositionInfo(newDomPosition);
        }

        // replace the view position with something that we have just
        // succeeded with manually
        PositionInfo changedPos = getPositionManager().createPositionInfo( inlineDomPosition, newPosition.getViewPositions() );
        return changedPos;
      }
      case UP: {
        // the previous position is one into the inline attribute
        // and that's why we'll stay into this attribute
        if( inlineDomPosition != null && !inlineDomPosition.isComparableTo(prevDomPosition) )
          // slap in the face of the stupid position navigation policy:
          // when it does a lookup after a DocumentPosition is computed, it converts
          // the computed viewPosition to docPosition and makes them comparable :(
          inlineDomPosition = null;

        if( inlineDomPosition == null ) {
          // means that somebody else wants to give its position component - something that's
          // unrelated to our inline attribute - could be for example a moveUp or moveDown happened
          // and as a navigation restriction the policy can not always find the prefer position 
          // inside the inline attribute.
          // In this case just replace the attribute with beforeFirstPosition of this
          // attribute: view position is the first character inside the attribute and is "before"
          // the doc position
          DomPosition newDomPosition = prevDomPosition.createPositionWithNewOffset( 0 );
          return getPositionManager().createDocumentPositionInfo(newDomPosition);
        }

        // replace the view position with something that we have just
        // succeeded with manually
        PositionInfo changedPos = getPositionManager().createPositionInfo( inlineDomPosition, newPosition.getViewPositions() );
        return changedPos;
      }
      case DOWN: {
        // the previous position is one into the inline attribute
        // and that's why we'll stay into this attribute
        if( inlineDomPosition != null && !inlineDomPosition.isComparableTo(prevDomPosition) )
          // slap in the face of the stupid position navigation policy:
          // when it does a lookup after a DocumentPosition is computed, it converts
          // the computed viewPosition to docPosition and makes them comparable :(
          inlineDomPosition = null;

        if( inlineDomPosition == null ) {
          // means that somebody else wants to give its position component - something that's
          // unrelated to our inline attribute - could be for example a moveUp or moveDown happened
          // and as a navigation restriction the policy can not always find the prefer position 
          // inside the inline attribute.
          // In this case just replace the atribute with this very last position of this
          // attribute: view position is after the last character inside the attribute and is 
          // "after" the doc position
          String attrValue   = inlineAttr.getNodeValue();
          
          int    lastOffset = attrValue != null ? (attrValue.length()) : 0; 
          DomPosition newDomPosition = prevDomPosition.createPositionWithNewOffset( lastOffset );
          // Same end-of-value guard as the Right case: a second move past the end is refused.
          if( newDomPosition.isComparableTo(prevDomPosition) && newDomPosition.equals(prevDomPosition) ) 
            // we are in the last position of the inline attribute, 
            throw new IllegalPositionException();

          return getPositionManager().createDocumentPositionInfo(newDomPosition);
        }

        // replace the view position with something that we have just
        // succeeded with manually
        PositionInfo changedPos = getPositionManager().createPositionInfo( inlineDomPosition, newPosition.getViewPositions() );
        return changedPos;
      }}
      return null;
    } // direction movement

    // All other movement needs a new position
    if( newPosition == null )
      return null;

    Node docNode = newPosition.getRelatedDomNode();
    if( !supportedNode(docNode) )
      return null;
    EditPosition viewPos = newPosition.getViewPosition();
    DomPosition  docPos  = newPosition.getDomPosition();

    switch( action ) {
    // Direct placement, for example a click, is mapped onto an attribute offset when the view
    // position lies in the rendered text of an inline attribute. Otherwise null leaves the default
    // result in place.
    case DIRECTLY: {
      // this case we use when the default implementation is called:
      // 1) setSelectioin(ClickPoint(x,y))- programmatically via clicks on document
      // 2) robot movements - see below
      // 3) moveToAdjacentPosition
      // 4) moveToAdjacentPositionInAdjacentBranch
      DomPosition changedDocPos = getDomPosition(viewPos, docNode);
      if( changedDocPos != null ) {
        PositionInfo changedPos = getPositionManager().createPositionInfo(changedDocPos, newPosition.getViewPositions());
        return changedPos;
      }
      return null;
    }
    // Programmatic placement: the default lookup may land near but not in the rendered text of an
    // inline attribute. This case re-anchors the view position on the attribute's text node.
    case PROGRAMMATIC: {
      // the programmatic positioning is string to user defined offset
      // [1-2-3] or ( accessor = -1 ): the robot is places the user 
      // defined position components and then looks up for the nearest
      // valid: viewPos -> docPos or docPos->viewPos mapping
      //
      // the newPostion is the best that the default implementation has found for the user
      // however it may not be what we desire:
      // we try to place the position directly into an inline attribute ( e.g. outputText's value)
      EditPosition changedViewPos;
      PositionInfo changedPos;
      
      // IS IT an inline attribute???
      if( !docPos.hasAttributeQName()) 
        return null;
      
      if( !MetadataUtils.isInlineAttribute(getView(), docNode, docPos.getAttributeQName().getName()) )
        // not inline means not supported by this extension
        return null;
      
      // the only valid doc position is the one that sits at a position in the inline attribute
      // every other position creates (-> -1) and we use the proposed offset in the text, ignoring
      // the attribute names at all - if the offset is 1 the we shoud get the 1.th char of the attr value
      QualifiedName attrQName = docPos.getAttributeQName();
      OTextContent attrText = findAttrText((Element)docNode, attrQName.getName(), viewPos.getNode());
      if( attrText != null ) {

        // The document offset was reached exactly, so only the view side is rebuilt. The view
        // position is detached once the info holds it, so it does not outlive its use.
        if( newPosition.isDomPositionOn() ) {
          // Simple case: our robot thinks that he has accessed the proposed offset in the proposed inline attribute

          // no matter what the view position is : just re-create it.
          // we may get rid of the a.doc 'equal' viewpos and so one.....
          changedViewPos = viewPos.getNode().getDocument().createPosition(attrText);

          changedPos = getPositionManager().createPositionInfo( docPos, changedViewPos );
          changedViewPos.detach();
          return changedPos;
        }

        // The default implementation has determned that the doc offset has not proposed precisely
        // an 'in-the-asked-attribute text' position.
        // Simply compare the rendered text content of the 
        if( !viewPos.isIn() ) {
          QualifiedName qname = docPos.getAttributeQName();
          String  attrValue    = ((Element)docNode).getAttributeNS(qname.getNamespace(), qname.getName() );
          // Converts the value offset to a rendered offset. Offset 0 keeps modifier 4; any later
          // offset steps back one character and uses modifier 8. This places the caret after the
          // previous character instead of before the current one.
          int     offset       = translateAttributeOffset( attrValue, attrText.getText(), docPos.getTextOffset() ); 
          int     modifier     = 4;

          if( offset > 0 ) {
            offset--;
            modifier = 8;
          }

          changedViewPos = viewPos.getNode().getDocument().createPosition(offset, attrText, modifier);
          changedPos = getPositionManager().createPositionInfo( docPos, changedViewPos );
          changedViewPos.detach();
          return changedPos;
        }
      }

      return null;
    }
    default: return null;
    }
  }
  
  /**
   * Finds the non-namespaced inline attribute whose rendered text node is exactly the view
   * position's node. It then translates the caret offset into that attribute's value.
   */
  protected DomPosition getDomPosition(EditPosition viewPos, Node docNode) {
    if (viewPos.isIn() ) {
  
      NamedNodeMap attrsMap = docNode.getAttributes();
      for( int i=0; i < attrsMap.getLength(); i++ ) {
        Attr    attr = (Attr)attrsMap.item(i); 
        if(attr.getNamespaceURI() != null) 
          continue;

        if( !MetadataUtils.isInlineAttribute(getView(), docNode, attr.getLocalName()) )
          continue;
      
        OTextContent textNode = findAttrText( attr.getNodeValue(), viewPos.getNode() );
        // Identity comparison: a different node with the same text does not count, so two
        // attributes with equal values are told apart by which node was hit.
        if( textNode != viewPos.getNode() ) 
          continue;
      
        int offset = viewPos.getOffset();
        // An "after" position sits past the character, so one is added before translating.
        if( viewPos.isAfter() )
          offset++;

        offset = translateRenderedOffset(attr.getValue(), textNode.getText(), offset);
        DomPosition selectionPos = DomPositionFactory.createAttributePosition(attr, offset);
        return selectionPos;
      }
    }
    return null;
  }


  protected PositionPainter getPainter(EditPosition viewPosition, PositionInfo info, PositionManager manager) {
    return null;
  }


  public ExtDomPositionPainter getPainter(ExtDomPositionHandle handle, ExtendedDomPosition position, ExtDomPositionUsage usage, Map defaultPaintProperties) {
    if( usage != ExtDomPositionUsage.SELECTION )
      return null;

    // the handle has to be around some doc position
    if( !position.isOn || !position.position.hasAttributeQName() )
      return null;

    if( !MetadataUtils.isInlineAttribute(getView(), position.getRelatedDomNode(), position.position.getAttributeQName().getName()) )
      return null;


    DefaultPositionPainter painter = new DefaultPositionPainter(handle);
    painter.copyProperties(defaultPaintProperties);

    // boundary stroke 
    BasicStroke boundsStroke = new BasicStroke(painter.getLineWidth(),
                                               BasicStroke.CAP_BUTT,
                                               BasicStroke.JOIN_BEVEL);

    painter.setStroke(boundsStroke);

    return painter;
  }
  
  protected PositionHandle  getPositionHandle(ViewManager viewManager, ExtendedDomPosition position) {
    if( !position.isOn || !position.position.hasAttributeQName() )
      return null;
    
    if( !MetadataUtils.isInlineAttribute(getView(), position.getRelatedDomNode(), position.position.getAttributeQName().getName()) )
      return null;
    

    PositionInfo positionInfo = viewManager.getPositionManager().createDocumentPositionInfo(position);
    if( positionInfo == null )
      return null;
    
    // the attributeHandle is responsible for giving a boundary highlight of the an input
    // element that is rendered at a position
    // in case we can not create boundaries - just return null 
    // ( the ExtDomPositionHandleProxy will do the delegation in that case)
    EditPosition[] viewPositions = positionInfo.getViewPositions();
    for( EditPosition viewPosition : viewPositions ){
      // A boundary handle is only built when every view position is on a text node. Otherwise null
      // hands the position back to the default handle.
      if( !viewPosition.isOn() || viewPosition.getNode().getOContentType() != 2 )
        return null;
    }
    
    return new PositionInfoPositionHandle(viewManager, positionInfo) {
      @Override
      protected List<Shape> getShapes(EditPosition[] editPositions) {
        List<Shape> shapes = new LinkedList<Shape>();
        ViewManager viewManager = getViewManager();
        for( EditPosition editPosition : editPositions ) {
          Shape[] posShapes = editPosition.detached() ? null : viewManager.getShapes(editPosition);
          if( posShapes == null || posShapes.length == 0 )
            continue;
          for( Shape posShape : posShapes ) {
            if( posShape == null )
              continue;
            
            shapes.add(posShape);
          }
        }
        // Several view positions get a larger bottom extent (7 instead of 3). The merged outline
        // of a multi-part rendering then stays joined.
        double [] extent = editPositions.length > 1 ? COMPOSING_ATTRIBUTE_BOUNDES_EXTENT : ATTRIBUTE_BOUNDES_EXTENT; 
        List<Shape> biggerShapes = new LinkedList<Shape>();
        for( Shape shape : shapes )
          biggerShapes.add(GeometryUtils.extendShape(shape.getBounds(), extent));
        // Extended rectangles that overlap are merged, so adjacent fragments draw as one boundary.
        GeometryUtils.mergeOverlapping(biggerShapes);
        return biggerShapes;
      }
    };
  }
  
  // --------------------------------------------------------------
  //  Manipulation with selection and cursor
  // --------------------------------------------------------------
  protected void modelChanged(XmlModelEvent event) {
    // case 1: Selecting an atribute from an JSF component normal tag start
    if( selectedNode == null && (event.isSelectionOrRangeSelectionChanged() || event.getCursorLocationPropertyChange() != null) ) {
      DomPosition newCursor = getCursorLocation(event.getModel().getSelection());
      if( newCursor != null && newCursor.hasAttributeQName() ) {
        // in case we have selected an JSF attribute of a component - jump to mode 2
        selectedNode = newCursor.getTargetNode(); // <- here: IS MODIFIABLE ATTRIBUTE !!!
        selectedAttrName = newCursor.getAttributeQName().getName();
        // The value is read without a namespace; an absent attribute gives the empty string from
        // the DOM call, which is what Escape later restores.
        initialAttrValue = ((Element)selectedNode).getAttributeNS(null, selectedAttrName);
        setPrimaryController(); // <- here: now we are the primaryEditprCntr !!!
        return;
      }
    }
    // case 2: Selection inside a <a:jspcomponent osomeAttr=" here "></a:jspcomponent>
    if( selectedNode != null && (event.isSelectionOrRangeSelectionChanged() || event.getCursorLocationPropertyChange() != null )) {
      DomPosition newCursor = getCursorLocation(event.getModel().getSelection());
      if(newCursor == null || !newCursor.hasAttributeQName()) {
        // the cursor move from the inside of the attribute to outside  
        selectedNode = null;
        selectedAttrName = null;
        initialAttrValue = null;
        resetPrimaryController();
        return;
      }

      Node newSelectedNode = newCursor.getTargetNode(); // <- here: IS MODIFIABLE ATTRIBUTE !!!
      String newSelectedAttrName = newCursor.getAttributeQName().getName();
      if(newSelectedNode == selectedNode && newSelectedAttrName.equals(selectedAttrName) ) {
        // the cursor is the same as before: do nothing more
        return;
      }

      // we are going somewhere else: the cursor is OTHER than before
      // so now we have to take back the primary ctrl : SELF KILL !!!
      selectedNode = null;
      selectedAttrName = null;
      initialAttrValue = null;
      resetPrimaryController();
      return;
    }
  }


  private void setPrimaryController() {
    getEditor().getController().getCommandManager().addPrimaryController(_mPrimaryEditingController, true);
  }

  private void resetPrimaryController() {
    getEditor().getController().getCommandManager().removePrimaryController(_mPrimaryEditingController);
  }
  
  
  /**
   * A node is supported only when it is selected for editing and the layout editor runs it in the
   * editor.
   */
  private final boolean supportedNode(Node node) {
    XmlView view = getView();
    view.acquireReadLock();
    try {
      return nodeSelectedForEditing(view, node) && canBeInlineEditable( (XmlGuiEditor) getEditor(), node );
    } finally {
      view.releaseReadLock();
    }

  }

  /**
   * The node must be in the document and contained in a non-empty selection. A bare cursor on this
   * node that is not inside it does not count.
   */
  private final static boolean nodeSelectedForEditing(AbstractModel view, Node node) {
    view.acquireReadLock();
    try {
      if (!view.isInModelDocumentHierarchy(node))
        return false;
      Selection selection = view.getSelection();
      if (selection.isEmpty())
        return false;
      
      // if we stay only with the cursor on the attribute and not the even with a one-character selection:
      //   the selections is empty
      //   the cursor can not be located into an attribute (tagname or attr name case)
      DomPosition cursor = getCursorLocation(selection);
      if( cursor != null && !cursor.isInside() && cursor.getTargetNode() == node ) {
        // in the case of ranges: all is fine but a selection - don't allow fake '[]' selection!
        // my guasss is that is easyer to have just the cursor
        return false;
      }


      if (selection.contains(node))
        return true;
      return false;
    } finally {
      view.releaseReadLock();
    }
  }


  /**
   * Requires at least one inline attribute in the metadata and that the node is rendered as
   * running in the editor.
   */
  private final static boolean canBeInlineEditable(XmlGuiEditor editor, Node node) {
    AbstractModel view = editor.getView();
    view.acquireReadLock();
    try {
      if (!view.isInModelDocumentHierarchy(node))
        return false;
      
      if (!MetadataUtils.hasInlineAttribute(view, node))
        return false;

      // inline editing may happen only in PREVIEWmode of the layout editor
      boolean runInEditor = 
        DesignTimeUtil.isRunningInEditor(editor.getViewDocument().getDesignTimeViewDocument(), node);
      return runInEditor;
    }
    finally {
      view.releaseReadLock();
    }
  }

    /**
     * Text nodes rendered from one source element may be a single node or a list. Each is
     * searched, and at most one text node is returned per view node.
     */
    public static List<OTextContent> findAttrTexts(Element docNode, String attrValue, OViewDocument viewDocument) {
        Object viewNodes = viewDocument.getViewNodesFromSourceNode(docNode);
        if (viewNodes instanceof ONode) {
            OTextContent text = findAttrText(attrValue, (ONode)viewNodes);
            if (text != null)
                return Collections.singletonList(text);
            else
                return Collections.<OTextContent>emptyList();
        }
        if (viewNodes instanceof List) {
            @SuppressWarnings("unchecked")
            List<ONode> viewNodesList = (List<ONode>)viewNodes;
            List<OTextContent> textNodes = new LinkedList<OTextContent>();
            for (ONode viewNode : viewNodesList) {
                OTextContent text = findAttrText(attrValue, viewNode);
                if (text != null)
                    textNodes.add(text);
            }
            return textNodes;
        }
        return Collections.<OTextContent>emptyList();
    }

  /**
   * Returns the first match in view-node order, or null when nothing rendered matches the value.
   */
  public static OTextContent findAttrText(Element docNode, String attrValue, OViewDocument viewDocument) {
    List<OTextContent> texts = findAttrTexts(docNode, attrValue, viewDocument);
        if (texts.isEmpty())
            return null;
        return texts.get(0);
  }

  // TODO - does it has to be recursive? it is more like flat: attribute contains only textnods 
  private static OTextContent findAttrText(Element docNode, String attrName, ONode viewNode) {
    String attrValue = docNode.getAttributeNS(null, attrName);
    return findAttrText(attrValue, viewNode);
  } // end of method findAttrText

  /**
   * Depth-first search of the view subtree for the first text node whose content matches the
   * attribute value. Only nodes of content type 2 are treated as text.
   */
  private static OTextContent findAttrText(String attrValue, ONode viewNode) {
    if (viewNode.getOContentType() == 2) {
      String textValue = ((OTextContent)viewNode).getText();
            // an empty attribute value is rendered as a non-breaking space or a plain space
            if( "".equals(attrValue) && ("\u00A0".equals(textValue) || " ".equals(textValue))  )
        return (OTextContent)viewNode;
            if (compareString(attrValue, textValue))
               return (OTextContent)viewNode;
            return null;
    }

    if (!viewNode.mayHaveChildren())
        return null;

    int size = viewNode.getChildCount();
    for (int i=0; i<size; i++) {
      OTextContent attrText = findAttrText(attrValue, viewNode.getChildAt(i));
      if (attrText != null)
        return attrText;
    } // end of for ()

    return null;
  }

    public static OAttribute findAttrFormControlAttr(Element docNode, String attrValue, OViewDocument viewDocument) {
        Object viewNodes = viewDocument.getViewNodesFromSourceNode(docNode);
        if (viewNodes instanceof ONode)
            return findAttrFormControlAttr(attrValue, (ONode)viewNodes);
        if (viewNodes instanceof List) {
            @SuppressWarnings("unchecked")
            List<ONode> viewNodesList = (List<ONode>)viewNodes;
            for (ONode viewNode : viewNodesList) {
                OAttribute attr = findAttrFormControlAttr(attrValue, viewNode);
                if (attr != null)
                    return attr;
            }
        }
        return null;
    }

  private static OAttribute findAttrFormControlAttr(Element docNode, String attrName, ONode viewNode) {
    String attrValue = docNode.getAttributeNS(null, attrName);
    return findAttrFormControlAttr(attrValue, viewNode);
  } // end of method findAttrFormControlAttr

  /**
   * Searches for an input button, submit or reset whose rendered value attribute matches the
   * source value. Such a control shows the attribute in its value rather than as a text node. The
   * first match in depth-first order wins.
   */
  private static OAttribute findAttrFormControlAttr(String attrValue, ONode viewNode) {
    if (viewNode.getOContentType() == 1) {
          Object nodeID = oracle.jdevimpl.webapp.model.content.MetadataUtils.getContentId(viewNode);
          if( HtmlMetadataKeys.INPUT_EL.equals(nodeID) ) {
            String typeAttr = viewNode.getAttributeValue("type");
            // The type comparison ignores case, so "Submit" and "SUBMIT" also qualify.
            if( "button".equalsIgnoreCase(typeAttr) ||
                "submit".equalsIgnoreCase(typeAttr) ||
            "reset".equalsIgnoreCase(typeAttr) ) {
              String formControlValue = viewNode.getAttributeValue("value");
            if (compareString(attrValue, formControlValue))
              return viewNode.getAttribute("value");
            }
          }
    }

    if (!viewNode.mayHaveChildren())
        return null;

    int size = viewNode.getChildCount();
    for (int i=0; i<size; i++) {
      OAttribute attr = findAttrFormControlAttr(attrValue, viewNode.getChildAt(i));
      if (attr != null)
        return attr;
    } // end of for ()

    return null;
  }

  /**
   * Only commands not bubbled from elsewhere are handled. Command id 6 is routed to typing, Escape
   * cancels, Return commits, Tab and Shift-Tab move between inline attributes. Everything else
   * returns false so other controllers can act.
   */
  protected boolean handleCommand(Command cmd, CommandContext context) {
    int cmdId = cmd.getId();
    // 1.
    if( !context.isBubbled() ) {
      if( cmdId == 6 ) 
        return handleTyping(cmd, context);
      if( cmdId == m_EscapePressedCommandID || cmdId == m_ReturnPressedCommandID ) {
        // Return keeps the edited value; Escape restores the value recorded on entry.
        return finishAttrEditing(cmdId == m_ReturnPressedCommandID );
      }
      if( cmdId == m_GotoNextAttrCommandID || cmdId == m_GotoPrevAttrCommandID ) {
        return openNextAttr(cmdId == m_GotoNextAttrCommandID);
      }
    }
    return false;
  }

  // --------------------------------------------------------------
  //  Editing
  // --------------------------------------------------------------
  private boolean canInsertAtCursorLocation() {
    XmlView view = getView();
    view.acquireReadLock();
    try {
      // everything is in terms of ATTRIBUTE position: 
      // Do not anymore get the editable node out of the selection!
      DomPosition cursor = view.getSelection().getCursorLocation();
      if( cursor == null || !cursor.hasAttributeQName() ) 
        return false;

      QualifiedName attrQName = cursor.getAttributeQName();
      // two-pass validity check:
      // 1) the in focus node:
      Node element = cursor.getTargetNode();
      if( !supportedNode(element) )
        return false;
      // 2) the in focus attribute
      if( MetadataUtils.isInlineAttribute(view, element, attrQName.getName()) )
        return true;

      return false;
    } finally {
      view.releaseReadLock();
    }
  }
  
  
  /**
   * Typing is handled only when the cursor is in a supported inline attribute and the keystroke
   * passes validation. Returning true stops further processing even if the transaction commit
   * fails.
   */
  private boolean handleTyping(Command cmd, CommandContext context) {
    XmlView view = getView();
    
    // --------------------------  check to be sure that 
    // 1. The target overall operation is insert
    if( !canInsertAtCursorLocation() )
      return false;           // we are not an primary controller after all - let others have the command
    
    // 2. The char/keystroke to be entered is valid and edit at the entry point of the TEXT possible
    if( !canType((KeyStroke)context.getInputData(), context) )
      return false;           // we are not an primary controller after all - let others have the command


    boolean Ok = false;

    view.startTransaction(JspArb.getString(222));
    try {
      String data = getString((KeyStroke)context.getInputData());
      
     // 3. Insert the data - that's it
      insertText(data);

      view.commitTransaction();           // do as much as possible inside the transaction!
      Ok = true;
    } catch (XmlCommitException exc) {    // may happen when overriding the existing selection 

      Ok = false;
      return true;
    } finally {

      if (!Ok)
        view.rollbackTransaction();
    }

    return true;                                     // we edit in-document text, stop processing the command further on
  }
  
  
  /**
   * Keys with any modifier other than Shift, control characters and undefined characters are
   * rejected, except Tab with an undefined character. Rejection by the grammar check beeps.
   */
  private boolean canType(KeyStroke stroke, CommandContext context) {
    // 1.check for modifiers
    int modifiers = stroke.getModifiers();
    if ((modifiers != 0) && 
        ((modifiers & InputEvent.SHIFT_MASK) == 0)) {
      return false;
    }

    // 2.check for typed action
    char ch = stroke.getKeyChar();
    if (Character.isISOControl(ch)) {
      return false;
    }

    if (stroke.getKeyCode() != KeyEvent.VK_TAB && 
        ch == KeyEvent.CHAR_UNDEFINED) {
      return false;
    }

    // 3. check with derivated controllers
    if (canInsert(stroke, context)) {
      return true;
    } else {
      Toolkit.getDefaultToolkit().beep();
      return false;
    }
  }
  
  /**
   * Refuses edits to immutable elements and to attributes with a fixed grammar value. When a
   * simple type is known, the value with the typed text spliced in must validate.
   */
  private boolean canInsert(KeyStroke stroke, CommandContext context) {
    XmlView view = getView();

    
    // get selection info
    DomPosition cursor = view.getSelection().getCursorLocation();
    QualifiedName attrQName = cursor.getAttributeQName();
    Element element = (Element)cursor.getTargetNode();
    // check for tag empty
    // tag empty means editing is not  allow since this is
    // often because the structure is customized at design time
    //
    // <f:actionListener type="...">   ->  <f:actionListener type="helloAction"><%= getCurrentResourceName() %></f:actionListener>
    //         ^
    if (view.getXmlMetadataResolver().isImmutable(element)) {
      Toolkit.getDefaultToolkit().beep();
      return false;
    }
 
    Attr attribute = DomUtils.getAttribute(element, attrQName);
    if (attribute == null) {
      return false;
    }
 
    // check attribute type and value
    XmlKey attrKey = view.getNodeXmlKey(attribute);
    GrammarComponent gc = view.getBaseModel().getGrammarComponent(attrKey);
 
    SimpleType attrType = null;
    if (gc instanceof AttributeDef) {
      AttributeDef attrDef = (AttributeDef)gc;
      // check if attribute has a fixed value or not
      // if it has a fixed value, the attribute can not be edited
      //
      //   <f:validateLongRange minimum="1" maximum="10"/>
      //                                      ^
      //    
      if (attrDef.getFixedValue() != null) {
        return false;
      }
      // retrieve the attribute type
      attrType = attrDef.getType();
    } 
 
    // attribute type not found
    // no validation
    // the attribute node can be output
    if (attrType == null) {
      return true;
    }
 
    // get the typed string
    String data = getString(stroke);
    // and insert it in the current attribute node content
    int offset = cursor.getTextOffset();
    String newData = attribute.getValue();
    // Splices at the cursor offset; a cursor offset beyond the current value length would throw
    // here.
    newData = newData.substring(0, offset) + data + newData.substring(offset);
 
    // validate the new attribute value
    // if valid the attribute node can be output
    // if not, it's an error
    try {
      attrType.validateValue(newData);
    } catch (GrammarException exc) {
      return false;
    }
 
    return true;
  }
  
  private void insertText(String text) throws XmlCommitException {  // data is a single character only
    XmlView view = getView();

    // Select the node where in-document editing should work
    DomPosition cursor = view.getSelection().getCursorLocation();
    
    // only modified attr
    QualifiedName attrQName = cursor.getAttributeQName();
    Element ownerElement = (Element)cursor.getTargetNode();

    int offset = cursor.getTextOffset();
    // Offsets for in-attribute special treatment
    // handle the in-attribute typing when there's isRange selection
    if(view.getSelection().hasRangeSelection()) {
      DomRange range = view.getSelection().getRangeSelection();
      if( range.isInsideAttributeValue() ) { // the range is in attribute offset IS DIFFERENT FROM 0
        if( ownerElement == range.getStart().getTargetNode() && 
            attrQName.equals(range.getStart().getAttributeQName()) ) { // is in the same attribute 
          // 'delete' the selected data first
          offset = Math.min(range.getStart().getTextOffset(), range.getEnd().getTextOffset());
          view.deleteNodes("delete attr range", range, false); // delete the range's part of the value
        }
      }
    }

    insertText(cursor, text, offset);
  } // end of method insertText()

  /**
   * Inserts the text into the attribute value and moves the cursor just past it in one
   * transaction. Example: value "abc", offset 1, text "X" gives "aXbc" with the cursor at 2.
   */
  private void insertText(DomPosition cursor, String text, int offset) {
    XmlView view = getView();

    boolean Ok = false; 

    view.startTransaction(JspArb.getString(222));
    try {
      // only modified attr
      QualifiedName attrQName = cursor.getAttributeQName();
      Element ownerElement = (Element)cursor.getTargetNode();

      // get the node value and chage it
      Attr attribute = DomUtils.getAttribute(ownerElement, attrQName);
      String newData   = attribute.getValue();
       // The offset is clamped to the value length, since the value may have become shorter, for
       // example after a range delete.
       offset = Math.min(offset, newData.length()); // to fit in the new length
       newData = newData.substring(0, offset) + text + newData.substring(offset);
       int newOffset = offset + text.length();

       attribute.setValue(newData);
       DomPosition newCursor = cursor.createPositionWithNewOffset(newOffset);
       XmlDomUtils.setSelection(view, newCursor); // no setTargetSelection, setSelection will set the first root node to start the range from.

      view.commitTransaction();           // do as much as possible inside the transaction!
      Ok = true;
    } catch (XmlCommitException exc) {    // may happen when overriding the existing selection 

      Ok = false;
      return;
    } finally {

      if (!Ok)
        view.rollbackTransaction();
    }
  } // end of method insertText()



  /**
   * Commit only selects the owner element. Cancel restores the recorded value, or removes the
   * attribute when none was recorded, inside one transaction. A commit failure is still reported
   * as handled.
   */
  private boolean finishAttrEditing(boolean commit) {
    if (selectedNode == null || !DomUtils.isInDocumentHierarchy(selectedNode))
      return false;
    if (commit) { // keep the value and select the owner node
      return XmlDomUtils.setSelection(getView(), selectedNode);
    } else { // ROLL BACK: restore old selection and atribute value
      XmlView view = getView();

      view.startTransaction(JspArb.getString(223));
      boolean Ok = false;

      try {
        if (initialAttrValue == null)
          ((Element)selectedNode).removeAttributeNS(null, selectedAttrName);
        else
          ((Element)selectedNode).setAttributeNS(null, selectedAttrName, initialAttrValue);

        XmlDomUtils.setSelection(getView(), selectedNode);
        view.commitTransaction();           // do as much as possible inside the transaction!
        Ok = true;
      } catch (XmlCommitException exc) {

        Ok = false;
        return true;
      } finally {

        if (!Ok)
          view.rollbackTransaction();
      }
      return true;

    }
  }
  /**
   * Returns true even when there is no next attribute, so Tab is consumed while editing.
   */
  private boolean openNextAttr(boolean forward) {
    if (selectedNode == null || !DomUtils.isInDocumentHierarchy(selectedNode))
      return false;

    // open the next or the previous inline attribute of the node
    Attr nextAttr = MetadataUtils.getNextInlineAttribute(getView(), selectedNode, selectedAttrName, forward);
    if (nextAttr != null)
      return openForInlineEditing(getView(), nextAttr);
    return true;
  }

  // --------------------------------------------------------------
  //  Whole content replace stuff
  // --------------------------------------------------------------
  private TriStateBoolean isContentFullySelected(ONode viewNode) {
    // The text has to be there 
    XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection( getView().getSelection() );
    if( selState.range != null &&
      selState.range.isInsideAttributeValue() &&
      !selState.range.isEmptyRange() ) {
      Node sourceNode = viewNode.getSourceNode();
      if( selState.range.getStart().getTargetNode() == sourceNode &&
         supportedNode(sourceNode) ) {
        
        return TriStateBoolean.FALSE;// we are not 100% happpy to replace this thing by a whole element
                                     // that could cause trouble with JSF components ( input table output ...)
      }
    }
    return TriStateBoolean.UNDEF; // we say nothing, so let others decide
  }
  
  /**
   * Reports the selected range in attribute-value offsets for the view text node rendering an
   * inline attribute. Null lets the default resolver answer.
   */
  private NumberRange getSelection(ONode viewNode) { 
    // The text has to be there and has to be a range selection with all characters of the range inside the text
    XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection( getView().getSelection() );
    if( selState.range != null &&
      selState.range.isInsideAttributeValue() &&
      !selState.range.isEmptyRange() ) {
      Node sourceNode = viewNode.getSourceNode();
      if( selState.range.getStart().getTargetNode() == sourceNode &&
          supportedNode(sourceNode) ) {
    NamedNodeMap attrsMap = sourceNode.getAttributes();
        for( int i=0; i < attrsMap.getLength(); i++ ) {
          Attr    attr = (Attr)attrsMap.item(i); 
      if(attr.getNamespaceURI() != null) 
        continue;

          if( !MetadataUtils.isInlineAttribute(getView(), sourceNode, attr.getLocalName()) )
             continue;
        
          OTextContent textNode = findAttrText( attr.getNodeValue(), viewNode );
          if( textNode != viewNode )
        continue;
          
          return new NumberRange( selState.range.getStart().getTextOffset(),
                                  selState.range.getEnd  ().getTextOffset() );
    }

      }
    }
    return null; // we say nothing, so let others ( JSF components) decide
  } // end of method getSelection

  
  /**
   * Supported nodes may always be selected inside their generated view content.
   */
  private TriStateBoolean canSelectInsideGeneratedNode(ONode viewNode) {
    if( supportedNode(viewNode.getSourceNode()) )
      return TriStateBoolean.TRUE;
    
    return TriStateBoolean.UNDEF;
  }  
  
  

  protected final PositionManager getPositionManager() {
    return getEditor().getViewManager().getPositionManager();
  }

  protected final Editor getEditor() {
    return _mEditor;
  }


  protected final XmlView getView() {
    return _mEditor.getXmlViewContext().getXmlView();
  }

    public static XmlGuiEditor getWebAppEditor(AbstractModel view) {
        if (view.getContext() instanceof GuiXmlContext) {
            return
                (XmlGuiEditor) GuiXmlContextUtils.getGui(
                    (GuiXmlContext) view.getContext(), WebAppEditor.WEBAPP_LAYOUT_EDITOR);
        }
        return null;
  }
  private static DomPosition getCursorLocation(Selection selection) {
        return XmlDomUtils.getCursorLocation(selection);
  }

  // ----------------------------------------------------
  //   ---------- INNER CLASSES ---------------
  // ----------------------------------------------------

  private class ModelListener extends XmlModelAdapter {
    public void modelChanged(XmlModelEvent event) {
      AttributeInlineEditor.this.modelChanged(event);
    }

    public void invalidate(XmlModelEvent event) {
      // leave out
    }
  } // end of class AttributeInlineEditor.ModelListener

  private class InlineAttributePolicy extends PositionNavigationPolicy {
    @Override
    public PositionInfo getPrefferablePosition(PositionInfo prevPosition, PositionInfo newPosition, Action action)  throws IllegalPositionException {
      return AttributeInlineEditor.this.getPrefferablePosition(prevPosition, newPosition, action);
    }
  } // end of class AttributeInlineEditor.InlineAttributePolicy

  private class InlineAttributePainterProvider extends PositionPainterProvider {
    @Override
    public PositionPainter getPainter(EditPosition viewPosition, PositionInfo info, PositionManager manager) {
      return AttributeInlineEditor.this.getPainter(viewPosition, info, manager);
    }

    @Override
    public ExtDomPositionPainter getPainter(ExtDomPositionHandle handle, ExtendedDomPosition position, ExtDomPositionUsage usage, Map defaultPaintProperties) {
      return AttributeInlineEditor.this.getPainter(handle, position, usage, defaultPaintProperties);
    }

  }

  private class InlineAttributePositionHandleProvider extends PositionHandleFactory.Provider {
    @Override
    public PositionHandle getPositionHandle(ViewManager viewManager, ExtendedDomPosition position) {
      return AttributeInlineEditor.this.getPositionHandle(viewManager, position);
    }
  }

  private class PrimaryEditingController extends AbstractTextEditController {
    protected PrimaryEditingController(Editor editor1) {
      super(editor1);
    }

    @Override
    public boolean handleCommand(Command cmd, CommandContext context) {
      return AttributeInlineEditor.this.handleCommand(cmd, context);
    }
    
    @Override
    protected boolean canInsertAtCursorLocation() {
      return AttributeInlineEditor.this.canInsertAtCursorLocation();
    }
    
    /**
     * When no insert position is given, the cursor is used, and failing that the start of the
     * range selection.
     */
    protected void insertText(String text, DomPosition insertPos, boolean asIs) {
      if( insertPos == null ) {
        XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection( getView().getSelection() );
        insertPos = selState.cursor;
        if( insertPos == null && selState.range != null )
          insertPos = selState.range.getStart();
      }

      if( insertPos != null )
        AttributeInlineEditor.this.insertText(insertPos, text, insertPos.getTextOffset());
    }

    @Override
    protected void reportUnableToDoCommand(int cmdId) {      // leave out, no status message facility implemented yet
    }

    @Override
    protected List<XmlKey> getInsertionNodeKeys() {
      return Collections.emptyList();           // leave out
    }
  } // end of class AttributeInlineEditor.PrimaryEditingController

  private class SelectionResolver extends ViewSelectionResolver{
    @Override
    public boolean isContentFullySelected(ONode viewNode) {
      TriStateBoolean r = AttributeInlineEditor.this.isContentFullySelected(viewNode);
      if( r.isUndef() ) 
        return super.isContentFullySelected(viewNode);
      return r.booleanValue();
    }

    @Override
    public NumberRange  getSelection(ONode viewNode) {
      NumberRange r = AttributeInlineEditor.this.getSelection(viewNode);
      if( r == null ) 
        return super.getSelection(viewNode);
      return r;
    }

    @Override
    public boolean canSelectInsideGeneratedNode(ONode viewNode) {
      TriStateBoolean r = AttributeInlineEditor.this.canSelectInsideGeneratedNode(viewNode);
      if( r.isUndef() ) 
        return super.canSelectInsideGeneratedNode(viewNode);
      return r.booleanValue();
    }
    
  }

  /**
   * Compares in three steps: exact, then with whitespace runs in the value collapsed, then also
   * with the rendered text trimmed. A rendered value of null only matches a null value through the
   * first step; the trim in the third step is skipped for a null rendered value.
   */
  private static boolean compareString(String attrValue, String renderedValue) {
    if (ModelUtil.areEqual(attrValue, renderedValue)) 
      return true;

    attrValue = processText(attrValue);
    if (ModelUtil.areEqual(attrValue, renderedValue)) 
      return true;

    renderedValue = renderedValue == null ? null : renderedValue.trim();
    if( ModelUtil.areEqual(attrValue, renderedValue) )
      return true;

    return false;
  }
  // -------- Offset calculations for underlying attribute --------------------
  // --------- values and position rendered in the view -----------------------
  private static int translateRenderedOffset(String attrValue, String renderedValue, int offset) {
    // The end of the rendered text always maps to the end of the value, even when the lengths
    // differ.
    if( offset == renderedValue.length() )
      return attrValue.length();
    if( offset == 0 )
      return 0;

    int currentViewOffset = 0;
    int currentAttrOffset = 0;
    char renderedChar, attrChar;
    while (true) {
      renderedChar = renderedValue.charAt(currentViewOffset);
      attrChar = attrValue.charAt(currentAttrOffset);
      // Advances only the attribute side; the rendered side moves one step per outer pass. The
      // bound stops the scan on the last value character instead of running past it.
      while( !match( renderedChar, attrChar ) && currentAttrOffset+1 < attrValue.length() ) {
        currentAttrOffset++;
        attrChar = attrValue.charAt(currentAttrOffset);
      }
      if( offset == currentViewOffset )
        break;
      currentViewOffset++;
      currentAttrOffset++;
      if( currentViewOffset >= offset || currentAttrOffset >= attrValue.length() || currentViewOffset >= renderedValue.length() )
        break;
    }
    // The result is capped at the last value index. An interior offset therefore never lands after
    // the final character, which the shortcut above handles.
    return Math.min(currentAttrOffset, attrValue.length() - 1);
  }

  /**
   * Inverse of translateRenderedOffset: maps an offset in the attribute value to an offset in the
   * rendered text. Any offset at or past either length maps to the end of the rendered text.
   */
  private static int translateAttributeOffset(String attrValue, String renderedValue, int attrOffset) {
    if( attrOffset >= attrValue.length() || attrOffset >= renderedValue.length() )
      return renderedValue.length();
    int currentViewOffset = 0;
    int currentAttrOffset = 0;
    char renderedChar, attrChar;
    while (true) {
      renderedChar = renderedValue.charAt(currentViewOffset);
      attrChar = attrValue.charAt(currentAttrOffset);
      while( !match( renderedChar, attrChar ) && currentAttrOffset+1 < attrValue.length() ) {
        currentAttrOffset++;
        attrChar = attrValue.charAt(currentAttrOffset);
      }
      if( attrOffset == currentAttrOffset )
        break;
      currentViewOffset++;
      currentAttrOffset++;
      if( currentAttrOffset >= attrOffset || currentAttrOffset >= attrValue.length() || currentViewOffset >= renderedValue.length() )
        break;
    }
    // Capped at the last rendered index so the caller can always build a position on an existing
    // character.
    return Math.min(currentViewOffset, renderedValue.length() - 1);
  }

  /**
   * Two different characters match only when both are space, newline, tab or carriage return. A
   * collapsed or converted whitespace run in the rendering therefore lines up with the source.
   */
  private static boolean match(char ch1, char ch2) {
    if( ch1 == ch2 )
      return true;
    switch( ch1 ) {
    case ' ':
    case '\n':
    case '\t':
    case '\r':
      switch( ch2 ) {
      case ' ':
      case '\n':
      case '\t':
      case '\r':
        return true;
      }
    }
    return false;
  }
  
  /**
   * Collapses each run of space, newline, tab or carriage return into one space, without trimming.
   * Example: "a\n\t b" becomes "a b". A null input passes through unchanged.
   */
  private static String processText(String text) { // collapses each whitespace run into a single space
    if (text == null) // NOTE: this is a case too !
      return text;

    char ch;
    int  length      = text.length();

    FastStringBuffer buffer = new FastStringBuffer(length);
    boolean prevWhiteSpace = false;
    for (int i=0; i<length; i++) {
      ch = text.charAt(i);
      switch (ch) {
      case '\n':
      case '\r':
      case '\t':
      case ' ': 
        if(prevWhiteSpace)
          break;
        prevWhiteSpace = true;
        buffer.append(' ');
        break;
      default:
        prevWhiteSpace = false;
        buffer.append(ch);
      }
    } // end of for (int i=0; i<length; i++)

    return buffer.toString();
  } // end of method processText()
  // -------------------------------------------------------------------------
  
  /**
   * Converts KeyStroke to String.
   */
  private static String getString(KeyStroke stroke) {
    char ch = stroke.getKeyChar();
    String text = String.valueOf(ch);
    return text;
  }

  private Editor          _mEditor;
  private ModelListener   _mModelListener;

  private InlineAttributePolicy         _mNavigationPolicy;
  private InlineAttributePainterProvider _mPainterProvider;
  private InlineAttributePositionHandleProvider _mPositionHandleProvider;
  private PrimaryEditingController      _mPrimaryEditingController;
  private ViewSelectionResolver         _mViewSelectionResolver;

  private final ShapesPainter _mSelectionPainter   = new ShapesPainter();

  private int m_EscapePressedCommandID;
  /**
   * Return, Tab and Shift-Tab ids are fixed at construction; only Escape is assigned in
   * initExtension.
   */
  private int m_ReturnPressedCommandID = TextEditController.INSERT_BLOCK_CMD_ID;
  private int m_GotoNextAttrCommandID = CommandConstants.TAB_CMD.getId();
  private int m_GotoPrevAttrCommandID = CommandConstants.SHIFT_TAB_CMD.getId();
} // end of class AttributeInlineEditor
