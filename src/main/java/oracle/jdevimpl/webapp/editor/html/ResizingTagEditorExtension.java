/*
 * Adds resize handles to the visual editor for a single selected element whose metadata lists
 * resizing attributes, and writes the new width and height back as plain attributes or as
 * properties of a style attribute. ResizeLayer follows selection events, finds the one displayed
 * view node that renders the element, and builds handles around it. Those handles send mouse
 * gestures to startResize, resize and endResize, or to the rubber-band path that writes only when
 * the gesture ends. In live mode each drag step is committed inside an outer command-processor
 * transaction that is aborted at the end; the final values are then written again as one named
 * transaction. The outer fields (selected element, attribute names, original dimensions, and
 * m_CurrentNodeBounds as the gesture-in-progress flag) are shared by the layer, the handles and
 * the edit methods, and initExtension must run before any of them.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.List;

import oracle.bali.xml.metadata.DerivedXmlKey;
import oracle.bali.xml.metadata.XmlKey;
import oracle.bali.xml.model.AbstractModel;
import oracle.bali.xml.model.TransactionOptions;
import oracle.bali.xml.model.XmlCommitException;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.ide.controller.CommandProcessor;
import oracle.javatools.util.ModelUtil;
import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.DefaultLayerRegion;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdeveloper.layout.designer.layer.RubberBandingResizeLayerRegion;
import oracle.jdeveloper.layout.designer.layer.RubberBandingResizeLayerRegion.ResizeType;
import oracle.jdevimpl.webapp.common.VisualArb;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.common.WebAppMetadataResolver;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;
import oracle.jdevimpl.webapp.editor.LayoutXmlView;
import oracle.jdevimpl.webapp.editor.ViewManager;
import oracle.jdevimpl.webapp.editor.subnodes.SubNodeUtils;
import oracle.jdevimpl.webapp.html.HtmlArb;
import oracle.jdevimpl.webapp.model.content.EditPosition;
import oracle.jdevimpl.webapp.model.content.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.util.XmlDomUtils;
import oracle.jdevimpl.webapp.model.css.dom.DocumentUtils;
import oracle.jdevimpl.webapp.model.css.dom.OCSSStyleDeclaration;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.PositionInfo;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.box.BoxAttributes;
import oracle.jdevimpl.webapp.view.policy.PositionNavigationPolicy;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ResizingTagEditorExtension implements EditorExtension {

    /**
     * The editor, view and resolver fields are set first because updateSelectedNode and
     * isResizable read them. The layer then computes handles at once for whatever is already
     * selected, and the navigation policy is registered last.
     */
    public void initExtension(Editor editor) {
        m_Editor = editor;
        m_XmlView = m_Editor.getXmlViewContext().getXmlView();
        m_MetadataResolver = m_XmlView.getWebAppMetadataResolver();
        
        m_Editor.getLayerManager().addLayer(m_ResizeLayer);
        m_ResizeLayer.updateSelectedNode(m_Editor.getLayerManager().getDesignerView());
        m_Editor.getViewManager().getPositionManager().addPolicy(m_InnerImplementation);
    }

    public void releaseExtension(Editor editor) {
        // Only the navigation policy registered in initExtension is removed here.
        m_Editor.getViewManager().getPositionManager().removePolicy(m_InnerImplementation);
    }

    /**
     * Redirects a programmatic caret move onto the view node that can be resized. It acts only
     * when the target has a DOM position, its DOM node is resizable, exactly one node is selected,
     * and the view node differs from the one getViewNodeToResize picks. In every other case it
     * returns null.
     */
    private PositionInfo getPrefferablePosition(PositionInfo prevPosition, 
                                                PositionInfo newPosition, 
                                                PositionNavigationPolicy.Action action) {
        // Moves made by the user fall through to null; only PROGRAMMATIC navigation is adjusted.
        if (newPosition != null && action == PositionNavigationPolicy.PROGRAMMATIC) { 
            if (!newPosition.isDomPositionOn())
                return null;
            
            Node domNode = newPosition.getRelatedDomNode();
            if (!isResizable(domNode))
                return null;
            
            AbstractModel model = m_MetadataResolver.getModel(); 
            XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(model.getSelection()); 
            // A multiple or empty selection has no single element to resize, so no position is
            // suggested.
            if (selState.nodes == null || selState.nodes.size() != 1)
                return null;
            
            ONode viewNode = newPosition.getViewPosition().getNode();
            ONode resizableViewNode = getViewNodeToResize(domNode, newPosition);
            // The position already sits on the resizable view node, so there is nothing to
            // redirect.
            if (viewNode == resizableViewNode)
                return null;
            
            if (resizableViewNode != null) {
                // This edit position exists only to build the new PositionInfo, and it is detached
                // as soon as that info has been created.
                EditPosition resizeViewPosition = resizableViewNode.getDocument().createPosition(resizableViewNode);
                PositionInfo changedPos = 
                    m_Editor.getViewManager().getPositionManager().createPositionInfo(domNode, resizeViewPosition);
                resizeViewPosition.detach();    
                return changedPos;
            }
        }
        
        return null;
    }

    /**
     * Builds a temporary document position for the DOM node, resolves it through the two-argument
     * overload, and destroys the temporary info before returning. The result is null when no
     * position can be made.
     */
    private ONode getViewNodeToResize(Node resizableSource) {
        PositionInfo selectedInfo = 
            m_Editor.getViewManager().getPositionManager().createDocumentPositionInfo(resizableSource);
        if (selectedInfo != null) {
            ONode resizableViewNode = getViewNodeToResize(resizableSource, selectedInfo);
            selectedInfo.destroy();
            return resizableViewNode;            
        } else 
            return null;
    }
        
    /**
     * Picks the view node that resize handles should frame. First it requires that exactly one of
     * the info's view positions is displayed, since several displayed renderings are ambiguous.
     * Then, while that node is not resizable, it descends through a chain of single displayed
     * children that come from the same source node. Icon-rendered foreign content and nodes
     * without bounds yield null.
     */
    private ONode getViewNodeToResize(Node resizableSource, PositionInfo infoOn) {
        ViewManager viewManager = m_Editor.getViewManager();
        ONode visibleNode = infoOn.getViewPosition().getNode();
        EditPosition[] viewPositions = infoOn.getViewPositions();

        // With a single view position the primary node is used even if it is not displayed; the
        // loop below checks display only when there are alternatives.
        if (viewPositions.length > 1) {
            if (!viewManager.isDisplayed(visibleNode))
                visibleNode = null;        
            for (int i = 1; i < viewPositions.length; i++) {
                ONode viewNode = viewPositions[i].getNode();
                if (viewManager.isDisplayed(viewNode)) {
                    // A second displayed rendering makes the choice ambiguous, so nothing is
                    // resized.
                    if (visibleNode != null)
                        return null; 
                    visibleNode = viewNode;
                }
            }
        }
        
        if (visibleNode == null)
            return null; 
        
        ONode viewNode = visibleNode;
        ONode resizableViewNode = viewNode;
        if (!isResizable(resizableViewNode)) {
            // For example, an element whose view node wraps one displayed child from the same
            // source element descends to that child if the child is resizable. The walk stops at
            // the first resizable node.
            while (viewManager.isDisplayed(resizableViewNode) && !isResizable(resizableViewNode)) {
                // A leaf, or a node with no children, ends the search with no resizable node.
                if (!resizableViewNode.mayHaveChildren() || resizableViewNode.getChildCount() < 1) {
                    resizableViewNode = null;
                } else {
                    ONode onlyChildNode = null;
                    // Finds the single displayed child; a second displayed child clears the
                    // candidate, so siblings are never chosen.
                    for (int i = 0; i < resizableViewNode.getChildCount(); i++) {
                        ONode currentChild = resizableViewNode.getChildAt(i);
                        if (viewManager.isDisplayed(currentChild)) {
                            if (onlyChildNode != null) {
                                onlyChildNode = null;
                                break;
                            }    
                            onlyChildNode = currentChild;
                        }    
                    }
                    // The comparison uses the starting node's source, so the descent never leaves
                    // the renderings of the element that was originally found.
                    if (onlyChildNode != null && onlyChildNode.getSourceNode() == viewNode.getSourceNode())
                        resizableViewNode = onlyChildNode;
                    else    
                        resizableViewNode = null;
                }    
            }
        }    
        
        // Foreign-grammar content shown as an icon gets no handles even when a resizable node was
        // found.
        if (resizableViewNode != null && 
            XmlDomUtils.isForeignContent(resizableSource, m_Editor.getXmlViewContext().getGrammarProvider()) &&
            DesignTimeUtil.isRenderedAsIcon(m_Editor.getViewDocument(), resizableSource))
        {    
            resizableViewNode = null;
        }

        // Handles are placed from the node's absolute bounds later on, so a node with no bounds
        // cannot carry them.
        if (m_Editor.getViewManager().getBounds(resizableViewNode) == null) {
            resizableViewNode = null;
        }
            
        return resizableViewNode;    
    }
    
    // editing:
    
    private final boolean DEBUG_EDITS = false;
    
    /**
     * Element being resized, set by updateSelectedNode; it is null when the selection is not a
     * single resizable element, which disables ResizeLayer.
     */
    private Element         m_ResizingNode;
    private String          m_TagName;
    /**
     * First resizing attribute from metadata; it is never null while m_ResizingNode is set.
     */
    private String          m_WidthAttributeName;
    /**
     * When true, the width lives as the "width" property inside this attribute's style declaration
     * instead of as the attribute value itself.
     */
    private boolean         m_StyleWidthAttribute;
    /**
     * Second resizing attribute, or null when metadata gives only one, in which case height is
     * never read or written.
     */
    private String          m_HeightAttributeName;
    private boolean         m_StyleHeightAttribute;
    /**
     * Chosen per element from metadata: true edits the model on every drag step, false shows a
     * rubber band and writes once at the end.
     */
    private boolean         m_LiveResizing;

    /**
     * Mouse point at the start of the gesture; calculateAttrValues measures offsets from it.
     */
    private Point      m_ResizingStartLocation;
    /**
     * Absolute bounds of the resized view node at gesture start, including border and padding.
     */
    private Rectangle  m_NodeBounds;
    /**
     * Axis or axes the active gesture changes (WIDTH, HEIGHT or BOTH).
     */
    private ResizeType m_ResizeAction;
    
    
    /**
     * Refuses to start while an editor drag is in progress and otherwise blocks new drags until
     * the gesture ends. Drag is enabled again by endResize, or by the rubber-band handle's
     * endResize and cancelResize. It assumes m_ResizingNode is set, because its view node's bounds
     * are read at once.
     */
    private boolean startResize(Point startLocation, ResizeType action) {
        if (isDragInProcess())
          return false;
        m_Editor.setCanStartDrag(false);
        
        m_ResizeAction = action;
        m_ResizingStartLocation = startLocation;
        m_NodeBounds = m_Editor.getViewManager().getAbsBounds(getViewNodeToResize(m_ResizingNode));
        
        // A non-null m_CurrentNodeBounds marks the gesture as under way; resize, endResize,
        // cancelEdit and handleCanceledGesture all test it.
        m_CurrentNodeBounds = new Rectangle(m_NodeBounds);
        if (m_LiveResizing) {
            startLiveResize();
        } else {
            startRubberBoundResize();            
        }
        return true;
    }
    
    /**
     * Drag events from ResizeHandle land here; in rubber-band mode nothing is written while
     * dragging.
     */
    private void resize(Point newLocation) {
        if (m_CurrentNodeBounds == null)
            return;
        
        if (m_LiveResizing) {
            resizeLive(newLocation);
        }
    }
    
    /**
     * The flag is cleared before the live end step runs. Drag is re-enabled even when no gesture
     * was active, so a stray release only restores dragging.
     */
    private void endResize(Point endLocation) {
        if (m_CurrentNodeBounds != null) {
            m_CurrentNodeBounds = null;
            if (m_LiveResizing) {    
                endLiveResize(endLocation);
            }
        }
        m_Editor.setCanStartDrag(true);        
    }
    
    /**
     * In live mode this drops the view's open transaction and aborts the command-processor
     * transaction begun in startLiveResize. It then reopens an unnamed view transaction, leaving
     * the view in the same open-transaction state that every live step leaves behind.
     */
    private void cancelEdit() {
        if (m_CurrentNodeBounds == null)
            return;
        if (m_LiveResizing) {    
            m_XmlView.rollbackTransaction();
            try {
                CommandProcessor.getInstance().abortTrans();
            } finally {
                m_XmlView.startTransaction(new TransactionOptions(null));                
            }
        }    
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        m_CurrentNodeBounds = null;
    }
    
    /**
     * Sets the starting size that drag offsets are added to, and whether each axis is written as a
     * percentage. Rendered bounds are reduced to the content box, and an explicit pixel attribute
     * value replaces the measurement when it parses as an integer. For example, bounds width 120
     * with 1px borders and 4px padding on each side gives 110; a value "150" makes it 150; "150px"
     * fails parseInt and leaves 110.
     */
    private void initializeStartDimension() {
        m_ResizingOriginalHeight = 0;
        m_ResizingOriginalWidth = 0;
        m_ResizingHeightUsingPercent = false;
        m_ResizingWidthUsingPercent = false;
        // The view size is the default percentage base, used when a percent value cannot be
        // parsed.
        m_ResizingWidthPercentBase = m_Editor.getViewManager().getViewDimension().width;
        m_ResizingHeightPercentBase = m_Editor.getViewManager().getViewDimension().height;
        
        assert m_NodeBounds != null;
        m_ResizingOriginalWidth = m_NodeBounds.width;
        m_ResizingOriginalHeight = m_NodeBounds.height;
        // Widths and heights size the content box (CSS 2): the rendered bounds less border and
        // padding.
        Box box = ((DisplayManager)m_Editor.getViewManager()).findBox(getViewNodeToResize(m_ResizingNode));
        if (box != null) {
            BoxAttributes a = box.getBoxAttributes();
            m_ResizingOriginalWidth -= BoxAttrHelper.getBorderLeftWidth(a) + BoxAttrHelper.getPaddingLeft(a) +
                                       BoxAttrHelper.getPaddingRight(a) + BoxAttrHelper.getBorderRightWidth(a);
            m_ResizingOriginalHeight -= BoxAttrHelper.getBorderTopWidth(a) + BoxAttrHelper.getPaddingTop(a) +
                                        BoxAttrHelper.getPaddingBottom(a) + BoxAttrHelper.getBorderBottomWidth(a);
        }
        
        if (m_WidthAttributeName != null) {
            String value = getWidthString();
            // An absent or empty value keeps the measured size and pixel mode.
            if (value != null && !"".equals(value)) {
                m_ResizingWidthUsingPercent = isWidthPerc();
                if (m_ResizingWidthUsingPercent)
                    m_ResizingWidthPercentBase = percentBase(m_ResizingOriginalWidth, value, m_ResizingWidthPercentBase);
                else
                    try {
                        m_ResizingOriginalWidth = Integer.parseInt(value);
                    } catch (NumberFormatException f) {}
            }
        }
        
        // Same steps for height; it is skipped when the element has no height attribute.
        if (m_HeightAttributeName != null) {
            String value = getHeightString();
            if (value != null && !"".equals(value)) {
                m_ResizingHeightUsingPercent = isHeightPerc();
                if (m_ResizingHeightUsingPercent)
                    m_ResizingHeightPercentBase = percentBase(m_ResizingOriginalHeight, value, m_ResizingHeightPercentBase);
                else
                    try {
                        m_ResizingOriginalHeight = Integer.parseInt(value);
                    } catch (NumberFormatException f) {}
            }
        }
    }
    
    /**
     * Turns a mouse point into offsets from the gesture start; start (100,50) and current (130,45)
     * give widthOffset 30 and heightOffset -5.
     */
    private AttrValues calculateAttrValues(Point newLocation) {
        return calculateAttrValues(m_ResizeAction, newLocation.x - m_ResizingStartLocation.x, 
                                   newLocation.y - m_ResizingStartLocation.y);
    }
    
    /**
     * For each axis the action covers, the new size is original plus offset, clamped at 0 and
     * formatted in pixel or percent form. A new string equal to the current one is dropped. Each
     * result field falls back to the current attribute string, so it is null only when the axis is
     * not covered or has no value. For example, original width 110 and offset 30 gives "140"; in
     * percent mode with base 220 it gives "63%".
     */
    private AttrValues calculateAttrValues(ResizeType action, int widthOffset, int heightOffset) {    
        String newWidthAsString = null;
        String newHeightAsString = null;
        String oldWidthAsString = null;
        String oldHeightAsString = null;
        
        if (m_WidthAttributeName != null && (action == ResizeType.WIDTH || action == ResizeType.BOTH)) {
            oldWidthAsString = getWidthString();
            int newWidth = m_ResizingOriginalWidth + widthOffset;
            if (newWidth < 0)
                newWidth = 0;
            if (m_ResizingOriginalWidth != newWidth) {
                newWidthAsString = calculateWidthString(newWidth);
                // An unchanged formatted value is treated as no change, so a 1px move that rounds
                // to the same percentage writes nothing new.
                if (ModelUtil.areEqual(newWidthAsString, oldWidthAsString))
                    newWidthAsString = null;
            }    
        }
        
        if (m_HeightAttributeName != null && (action == ResizeType.HEIGHT || action == ResizeType.BOTH)) {
            oldHeightAsString = getHeightString();
            int newHeight = m_ResizingOriginalHeight + heightOffset;
            if (newHeight < 0)
                newHeight = 0;
            if (m_ResizingOriginalHeight != newHeight) {
                newHeightAsString = calculateHeightString(newHeight);
                if (ModelUtil.areEqual(newHeightAsString, oldHeightAsString))
                    newHeightAsString = null;
            }    
        }
            
        AttrValues attrValues = new AttrValues();
        // For an axis outside the action, the old string is also null, so that field stays null.
        attrValues.width = newWidthAsString == null ? oldWidthAsString : newWidthAsString;
        attrValues.height = newHeightAsString == null ? oldHeightAsString : newHeightAsString;                                                                                          
        
        return attrValues;
    }

    /**
     * Returns the raw attribute for a plain size attribute. For a style attribute it returns the
     * "width" property of that attribute's style declaration, or null when the declaration has no
     * width property.
     */
    private String getWidthString() {
        if (m_WidthAttributeName != null) {
            String value = m_ResizingNode.getAttributeNS(null, m_WidthAttributeName);
            if (m_StyleWidthAttribute && value != null) {
                OCSSStyleDeclaration styleDecl = 
                    DocumentUtils.getStyleDeclaration(m_ResizingNode, m_WidthAttributeName);
                if (styleDecl.getProperty("width") == null)
                    value = null;
                else    
                    value = styleDecl.getPropertyValue("width");
            }

            return value;
        }
        return null;
    }
    
    /**
     * Any '%' in the current value puts the width in percent mode.
     */
    private boolean isWidthPerc() {
        String width = getWidthString();
        return width != null && width.indexOf('%') != -1;
    }
    
    /**
     * Formats a pixel size for writing; the percent form is truncated toward zero, e.g. 140 over
     * base 220 gives 63.6, written as "63%".
     */
    private String calculateWidthString(int width) {
        if (m_ResizingWidthUsingPercent) {
            // percent: calculate perc value
            int widthPercent = (int) (100.0 * width / m_ResizingWidthPercentBase);
            String widthPercentAsString = Integer.toString(widthPercent) + "%"; //NOI18N
            return widthPercentAsString;
        } else {
            String newWidthAsString = Integer.toString(width);
            return newWidthAsString;
        }
    }
    
    /**
     * For style attributes a bare pixel number gets a "px" suffix ("140" becomes "140px");
     * percentages and values already ending in "px" are stored unchanged. Plain attributes get the
     * value as is.
     */
    private void setWidthString(String value) {        
        if (m_WidthAttributeName != null) {
            if (m_StyleWidthAttribute) {
                OCSSStyleDeclaration styleDecl = 
                    DocumentUtils.getStyleDeclaration(m_ResizingNode, m_WidthAttributeName);
                if (!m_ResizingWidthUsingPercent && !value.endsWith("px"))
                    value = value + "px";
                styleDecl.setProperty("width", value, null);
            } else {
                m_ResizingNode.setAttributeNS(null, m_WidthAttributeName, value);
            }            
        }
    }

    /**
     * Height counterpart of getWidthString, reading the "height" property for style attributes.
     */
    private String getHeightString() {
        if (m_HeightAttributeName != null) {
            String value = m_ResizingNode.getAttributeNS(null, m_HeightAttributeName);
            if (m_StyleHeightAttribute && value != null) {
                OCSSStyleDeclaration styleDecl = 
                    DocumentUtils.getStyleDeclaration(m_ResizingNode, m_HeightAttributeName);
                if (styleDecl.getProperty("height") == null)
                    value = null;
                else    
                    value = styleDecl.getPropertyValue("height");
            }
            return value;
        }
        return null;
    }

    /**
     * Any '%' in the current value puts the height in percent mode.
     */
    private boolean isHeightPerc() {
        String height = getHeightString();
        return height != null && height.indexOf('%') != -1;
    }

    /**
     * The length a percentage value is of (its containing block's), from the laid out size it
     * gives; the fallback when the value is no number.
     */
    private static float percentBase(int laidOut, String percent, float fallback) {
        try {
            // The number is the text before the first '%', trimmed; callers pass only values that
            // contain '%', so the index is found. For example, laidOut 110 and "50%" give 100 *
            // 110 / 50 = 220.
            return 100f * laidOut / Float.parseFloat(percent.substring(0, percent.indexOf('%')).trim());
        } catch (NumberFormatException f) {
            return fallback;
        }
    }

    /**
     * Height counterpart of calculateWidthString, e.g. 35 over base 70 gives "50%".
     */
    private String calculateHeightString(int height) {
        if (m_ResizingHeightUsingPercent) {
            // percent: calculate perc value
            int heightPercent = (int) (100.0 * height / m_ResizingHeightPercentBase);
            String heightPercentAsString = Integer.toString(heightPercent) + "%"; //NOI18N
            return heightPercentAsString;
        } else {
            String newHeightAsString = Integer.toString(height);
            return newHeightAsString;
        }
    }
    
    /**
     * Height counterpart of setWidthString, adding "px" to bare pixel values in style attributes.
     */
    private void setHeightString(String value) {
        if (m_HeightAttributeName != null) {
            if (m_StyleHeightAttribute) {
                OCSSStyleDeclaration styleDecl = 
                    DocumentUtils.getStyleDeclaration(m_ResizingNode, m_HeightAttributeName);
                if (!m_ResizingHeightUsingPercent && !value.endsWith("px"))
                    value = value + "px";
                styleDecl.setProperty("height", value, null);
            } else {    
                m_ResizingNode.setAttributeNS(null, m_HeightAttributeName, value);
            }            
        }
    }

    // live resizing:    
    
    private void startLiveResize() {
        // The view's idle transaction is dropped before the command-processor transaction opens,
        // so every later live step runs inside that outer transaction. endLiveResize and
        // cancelEdit abort it as a whole. A fresh view transaction is reopened whatever happens.
        m_XmlView.rollbackTransaction();
        try {
            CommandProcessor.getInstance().beginTrans("NORES");
            
            initializeStartDimension();
        } finally {
            m_XmlView.startTransaction(new TransactionOptions(null));
        }
    }
    
    /**
     * Each drag step runs in its own view transaction, with dragAdjustSize nesting another one
     * inside. A commit failure rolls the step back and silently drops it. The finally block
     * reopens the idle transaction that the next step will roll back.
     */
    private void resizeLive(Point newLocation) {
        m_XmlView.rollbackTransaction();
        try {
            boolean success = false;
            m_XmlView.startTransaction(new TransactionOptions(null));            
            try {
                dragAdjustSize(newLocation);
                
                m_XmlView.commitTransaction();
                success = true;
            } catch (XmlCommitException e) {
            } finally {
                if (!success) {
                    m_XmlView.rollbackTransaction();
                }
            }
        } finally {
            m_XmlView.startTransaction(new TransactionOptions(null)); 
        }            
    }
    
    /**
     * Writes the computed strings for the current gesture in a nested view transaction. It returns
     * without touching the model when neither axis has a value, and rolls back when the commit
     * fails.
     */
    private void dragAdjustSize(Point newLocation) {
        if (m_ResizeAction == null)
            return;
        AttrValues attrValues = 
            calculateAttrValues(newLocation);
        boolean newWidth = attrValues.width != null;
        boolean newHeight = attrValues.height != null;
        if (!newWidth && !newHeight) {
            return;
        }
            
        boolean success = false;
        m_XmlView.startTransaction(new TransactionOptions(null));
        try
        {
            // A field equal to the current value is written again unchanged, because
            // calculateAttrValues falls back to the old string.
            if (newWidth) {
                setWidthString(attrValues.width);            
            }
            if (newHeight)
                setHeightString(attrValues.height);
          
            m_XmlView.commitTransaction();
            success = true;
        } catch (XmlCommitException e) { 
        } finally {
            if (!success)
                m_XmlView.rollbackTransaction();
        }
    }
    
    /**
     * Applies the last drag step and records the values it produced, then aborts the outer
     * command-processor transaction. It reads the values again after the abort and writes the
     * recorded ones in a single named transaction when they differ. For example, a drag to "140"
     * that reads "110" after the abort is written as "140"; if both reads match, nothing is
     * written.
     */
    private void endLiveResize(Point endLocation) {
        m_XmlView.rollbackTransaction();
        try {
            dragAdjustSize(endLocation);
            String finalWidth = getWidthString();
            String finalHeight = getHeightString();
            
            CommandProcessor.getInstance().abortTrans();

            String currentWidth = getWidthString();
            String currentHeight = getHeightString();
            
            // An axis counts as changed when the values differ either way between null and
            // non-null or between two strings; two nulls count as unchanged.
            boolean widthChanged = 
              (m_WidthAttributeName != null && 
               (((currentWidth == null && finalWidth != null)) || 
                 (currentWidth != null && !currentWidth.equals(finalWidth))));
            
            boolean heightChanged = 
               (m_HeightAttributeName != null && 
               (((currentHeight == null && finalHeight != null)) || 
                (currentHeight != null && !currentHeight.equals(finalHeight))));
                
            if (widthChanged || heightChanged) {
                boolean success = false;
                m_XmlView.startTransaction(HtmlArb.getString(169));
                try
                {
                    if (widthChanged)
                        setWidthString(finalWidth);    
                    if (heightChanged) 
                        setHeightString(finalHeight);

                    m_XmlView.commitTransaction();
                    success = true;
                } catch (XmlCommitException e) { 
                } finally {
                    if (!success)
                        m_XmlView.rollbackTransaction();
                }
            } 
        } finally {
            // As on every live path, the view is left with a fresh unnamed transaction open.
            m_XmlView.startTransaction(new TransactionOptions(null));
        }
    }

    // rubber bound resizing    
    
    private void startRubberBoundResize() {
        // Rubber-band mode only measures at the start; no transaction is opened because nothing is
        // written until the end.
        initializeStartDimension();
    }
    
    /**
     * Clears the gesture flag, computes final values from the end point against the press
     * location, and writes only axes whose value is non-null and differs from the current one. All
     * writes go into one named view transaction that is rolled back if the commit fails.
     */
    private void endRubberBoundResize(Point endLocation) {
        m_CurrentNodeBounds = null;
        
        AttrValues finalAttrValues = calculateAttrValues(endLocation);

        String currentWidth = getWidthString();
        String currentHeight = getHeightString();
        
        boolean widthChanged = 
          (m_WidthAttributeName != null && finalAttrValues.width != null && 
           (((currentWidth == null && finalAttrValues.width != null)) || 
             (currentWidth != null && !currentWidth.equals(finalAttrValues.width))));

        boolean heightChanged = 
           (m_HeightAttributeName != null && finalAttrValues.height != null && 
           (((currentHeight == null && finalAttrValues.height != null)) || 
            (currentHeight != null && !currentHeight.equals(finalAttrValues.height))));
            
        if (widthChanged || heightChanged) {

          boolean success = false;
          m_XmlView.startTransaction(HtmlArb.getString(169)); 
          try
          {
              if (widthChanged)
                  setWidthString(finalAttrValues.width);    
              if (heightChanged) 
                  setHeightString(finalAttrValues.height);

              m_XmlView.commitTransaction();
              success = true;
          } catch (XmlCommitException e) { 
          } finally {
              if (!success)
                  m_XmlView.rollbackTransaction();
          }
        } 
    }
    
    /**
     * A DOM node is resizable when, under the model's read lock, it is not immutable, its parent,
     * if any, allows resizing its content, and metadata lists at least one resizing attribute for
     * it.
     */
    private boolean isResizable(Node node) {
        AbstractModel model = m_MetadataResolver.getModel();
        model.acquireReadLock();
        try {
            // immutable nodes cannot be changed
            if (m_MetadataResolver.isImmutable(node))
                return false;

            // parent node may not support resize content
            Node parent = node.getParentNode();
            if (parent != null && !m_MetadataResolver.isContentResizable(parent))
                return false;
            
            List resizeAttributes = m_MetadataResolver.getResizingAttributes(node);
            return !resizeAttributes.isEmpty();
        } finally {
            model.releaseReadLock();
        }
    }

    /**
     * View-node check used while descending through renderings: it looks up the resizing
     * attributes by the node's XmlKey under the read lock. Unlike the DOM overload, it does not
     * check immutability or the parent.
     */
    private boolean isResizable(ONode node) {
        // only element nodes can be resized
        if (node.getOContentType() != 1)
            return false;
        
        XmlKey key = MetadataUtils.getXmlKey(node);
        AbstractModel model = m_MetadataResolver.getModel();
        try {
            model.acquireReadLock();
            List resizeAttributes = m_MetadataResolver.getResizingAttributes(key);
            return !resizeAttributes.isEmpty();
        } finally {
            model.releaseReadLock();
        }
    }

    private boolean isDragInProcess() {
        return m_Editor.isDragInProgress();
    }

    private void setCursor(Cursor cursor) {
        m_Editor.getViewManager().setCursor(cursor);
    }
    
    // -- inner implementation --
    
    
    private final class InnerImplementation extends PositionNavigationPolicy { 
        /**
         * Forwards the position manager's query to the outer getPrefferablePosition, which can
         * reach the editor fields.
         */
        public PositionInfo getPrefferablePosition(PositionInfo prevPosition, 
                                              PositionInfo newPosition, 
                                              Action action) {
            return ResizingTagEditorExtension.this.
                       getPrefferablePosition(prevPosition, newPosition, action);
        }
    }
    
    
    // -- layer --
    
    private class ResizeLayer extends DefaultLayer {
        
        public ResizeLayer() {
            // Registered at the component-resizing layer index; it is set active once here and is
            // shown only while isEnabled holds.
            super("design.resizing", LayerConstants.COMPONENT_RESIZING_LAYER_INDEX); //NOI18N
            setActive(true);
        }
        
        /**
         * True only while a single resizable element is selected.
         */
        public boolean isEnabled() {
            return m_ResizingNode != null;
        }
        
        // This layer is active at all times    
        public LayerMouseRegion[] getActiveRegions() {
            // Returns the array last built by recalculateResizeHandles, which may be empty but is
            // never null.
            return m_ResizeHandles;
        }

        /**
         * Rebuilds the handles on every reflow and sets the layer bounds to the union of their
         * rectangles, or to null when there are none.
         */
        public Area reflowLayer(Area topLayersArea) {
            
            // Determine if resize handle(s) are needed, and if so,
            // where should they be placed.
            
            recalculateResizeHandles();
            LayerMouseRegion[] handles = getActiveRegions();
            Area area = new Area();
            
            for (LayerMouseRegion handle : handles) {
                area.add(new Area(handle.getBounds()));
            }
            
            if (area.isEmpty()) {
                setBounds(null);
            }            
            else {
                setBounds(area.getBounds());
            }        
            
            return new Area(); // Leave top layer's area unchanged.
        }
        
        /**
         * A hidden layer does not react to events.
         */
        protected boolean handleEventsWhenHidden() {
            return false;
        }
        
        /**
         * Only selection changes can move or remove handles, so other view changes are not
         * handled.
         */
        protected void handleViewChangeWhenShown(XmlModelEvent event)
        {
            if (event.isSelectionChanged() || 
                event.isSelectionCleared() || 
                event.isSelectionOrRangeSelectionChanged())
            {    
                selectionChanged(event.getModel());
            }
        }

        /**
         * Non-selection events that the base class would also ignore are skipped. For any other
         * event the chosen element is cleared, so the hidden layer holds no stale element, and
         * false is returned; viewChangedWhileHidden rebuilds the selection from the designer view.
         */
        protected boolean ignoreViewChangeWhenHidden(XmlModelEvent event)
        {
            if (!event.isSelectionChanged() && 
                !event.isSelectionCleared() && 
                !event.isSelectionOrRangeSelectionChanged() && 
                super.ignoreViewChangeWhenHidden(event))
            {
                return true;
            }
            m_ResizingNode = null;
            return false;
        }

        protected void viewChangedWhileHidden() {
            selectionChanged(getLayerManager().getDesignerView());
        }
        
        /**
         * Relayout must follow the update so that reflowLayer rebuilds handles for the new
         * element.
         */
        private void selectionChanged(AbstractModel model)
        {
            updateSelectedNode(model);
            getLayerManager().relayoutLayers();
        }
        
        /**
         * Only live ResizeHandles are filled here, in the box-selection color; rubber-band handles
         * are skipped. Handles outside the clip bounds are not drawn, and a null clip draws them
         * all. The previous graphics color is restored afterwards.
         */
        protected void defaultPaintLayer(Component c, 
                                         Graphics g,
                                         Rectangle bounds) {
            super.defaultPaintLayer(c, g, bounds);
                                                               
            LayerMouseRegion[] resizeHandles = getActiveRegions();
            if (resizeHandles != null) {
                Color oldColor = g.getColor();
                for (LayerMouseRegion resizeHandle : resizeHandles) {
                    if (!(resizeHandle instanceof RubberBandingResizeHandle)) {
                        g.setColor(new Color(VisualOptions.getOptions().getBoxSelectionColor()));
                        Rectangle handleBounds = resizeHandle.getBounds();
                        if (bounds == null || bounds.intersects(handleBounds))
                            g.fillRect(handleBounds.x, handleBounds.y, 
                                       handleBounds.width, handleBounds.height);                                                                             
                    }    
                }
                g.setColor(oldColor);            
            }        
        }
        
        // -- determination of which nodes should have resizing handles --

        // get selected node from model and update m_ResizingNode variable
        private void updateSelectedNode(AbstractModel model) {
            // Cleared first so that every early return leaves no element to resize.
            m_ResizingNode = null;
            
            model.acquireReadLock();
            try {
                XmlDomUtils.SelectionState selState = XmlDomUtils.analyzeSelection(model.getSelection());
                
                // Only a single, non-empty selection can be resized.
                if (selState.empty || selState.nodes == null || selState.nodes.size() != 1)
                    return;
                
                Node selectedNode = (Node) selState.nodes.get(0);
                if (!isResizable(selectedNode))
                    return;
                
                List resizeAttributes = m_MetadataResolver.getResizingAttributes(selectedNode);
                
                m_ResizingNode = (Element) selectedNode;
                m_TagName = m_ResizingNode.getLocalName();
                m_LiveResizing = m_MetadataResolver.isResizingLive(m_ResizingNode);

                // isResizable has already ensured the list is non-empty, so index 0 is the width
                // attribute. Its XmlKey decides whether it is a style attribute.
                m_WidthAttributeName = (String) resizeAttributes.get(0);
                XmlKey widthAttrKey = DerivedXmlKey.createAttributeKey(model.getContext().getGrammarResolver(), model.getNodeXmlKey(m_ResizingNode), m_WidthAttributeName);
                m_StyleWidthAttribute = m_MetadataResolver.isStyle(widthAttrKey);                
                
                // Height comes from a second non-null entry. When there is none,
                // m_StyleHeightAttribute keeps its old value, but every height getter and setter
                // checks m_HeightAttributeName first.
                if (resizeAttributes.size() > 1 && resizeAttributes.get(1) != null) {
                    m_HeightAttributeName = (String) resizeAttributes.get(1);
                    XmlKey heightAttrKey = DerivedXmlKey.createAttributeKey(model.getContext().getGrammarResolver(), model.getNodeXmlKey(m_ResizingNode), m_HeightAttributeName);
                    m_StyleHeightAttribute = m_MetadataResolver.isStyle(heightAttrKey);                    
                } else {
                    m_HeightAttributeName = null;
                }
            } finally {
                model.releaseReadLock();
            }
        }
        
        // rebuilds m_ResizeHandles around the view node being resized
        private void recalculateResizeHandles() {
            // With no selected element, or no usable view node, the handle array becomes empty and
            // the layer shrinks to no bounds.
            ONode resizableViewNode = m_ResizingNode == null ? null : getViewNodeToResize(m_ResizingNode);
            if (resizableViewNode == null) {
                m_ResizeHandles = new ResizeHandle[0];
            } else {
                Rectangle viewBounds = m_Editor.getViewManager().getAbsBounds(resizableViewNode);
            
                // At most three handles are ever added: width, both, and height.
                List<DefaultLayerRegion> handles = new ArrayList<DefaultLayerRegion>(3);
                
                // Rubber-band handles receive the whole view bounds. The container editing status
                // suppresses edges: RIGHT or RIGHT_BOTTOM drops the width handle and the corner
                // handle nested under it, BOTTOM or RIGHT_BOTTOM drops the height handle, and the
                // corner needs NONE.
                if (!m_LiveResizing) {
                    SubNodeUtils.ContainerEditing status = 
                        SubNodeUtils.getcontainerEditingStatus(m_XmlView.getViewContext().getXmlContext(), m_ResizingNode);
                    
                    if (m_WidthAttributeName != null && status != SubNodeUtils.ContainerEditing.RIGHT
                            && status != SubNodeUtils.ContainerEditing.RIGHT_BOTTOM) {
                        RubberBandingResizeHandle horizontalHandle = new RubberBandingResizeHandle(ResizeType.WIDTH, viewBounds);                        
                        handles.add(horizontalHandle);
                        
                        if (m_HeightAttributeName != null && status == SubNodeUtils.ContainerEditing.NONE) {
                             RubberBandingResizeHandle resizeHandle = new RubberBandingResizeHandle(ResizeType.BOTH, viewBounds);
                             handles.add(resizeHandle);
                        }    
                    }
                    
                    if (m_HeightAttributeName != null && status != SubNodeUtils.ContainerEditing.BOTTOM
                            && status != SubNodeUtils.ContainerEditing.RIGHT_BOTTOM) {
                        RubberBandingResizeHandle verticalHandle = new RubberBandingResizeHandle(ResizeType.HEIGHT, viewBounds);
                        handles.add(verticalHandle);
                    }
                } else {    
                    // Live handles are placed on the node's edges. For bounds (10,20,100,40), the
                    // width handle goes at (110,40), the corner at (110,60) and the height handle
                    // at (60,60).
                    if (m_WidthAttributeName != null) {
                        ResizeHandle horizontalHandle = 
                            new ResizeHandle(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR),
                                             ResizeType.WIDTH,
                                             VisualArb.getString(158));
                        horizontalHandle.setLocation(viewBounds.x + viewBounds.width, viewBounds.y + viewBounds.height / 2);
                        handles.add(horizontalHandle);
                        
                        if (m_HeightAttributeName != null) {
                            ResizeHandle resizeHandle = 
                                new ResizeHandle(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR),
                                                 ResizeType.BOTH,
                                                 VisualArb.getString(160));
                            resizeHandle.setLocation(viewBounds.x + viewBounds.width, viewBounds.y + viewBounds.height);
                            handles.add(resizeHandle);
                        }
                    }

                    if (m_HeightAttributeName != null) {
                        ResizeHandle verticalHandle = 
                            new ResizeHandle(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR),
                                             ResizeType.HEIGHT,
                                             VisualArb.getString(159));
                        verticalHandle.setLocation(viewBounds.x + viewBounds.width / 2, viewBounds.y + viewBounds.height);
                        handles.add(verticalHandle);
                    }
                }    
                
                m_ResizeHandles = handles.toArray(new DefaultLayerRegion[handles.size()]);
            }    
        }
    }
    
        
    // -- region --
    
    private class RubberBandingResizeHandle extends RubberBandingResizeLayerRegion {
        public RubberBandingResizeHandle(ResizeType resizeAction, Rectangle viewBounds) {
            // Created for the node's current absolute bounds and rebuilt on every reflow.
            super(m_Editor.getLayerManager(), resizeAction, viewBounds);
        }

        /**
         * The outer check runs first, so the band starts only when no drag is in progress and the
         * starting size has been measured.
         */
        protected boolean startResize(Point startLocation) {
            if (!ResizingTagEditorExtension.this.startResize(startLocation, m_ResizeAction))
                return false;
            return super.startResize(startLocation);
        }
        
        /**
         * Rebuilds the end point as the component's bottom-right corner moved by the offsets. For
         * bounds (10,20,100,40) and offsets (30,-5), that gives (140,55). endRubberBoundResize
         * measures this point against the press location saved by startResize. Drag is re-enabled
         * here because the outer endResize is not called on this path.
         */
        protected void endResize(int widthOffset, int heightOffset) {
                int x = m_ComponentBounds.x + m_ComponentBounds.width + widthOffset;
                int y = m_ComponentBounds.y + m_ComponentBounds.height +heightOffset;
                ResizingTagEditorExtension.this.endRubberBoundResize(new Point(x, y));
                m_Editor.setCanStartDrag(true);        
        }

        /**
         * Nothing was written to the model during the band, so re-enabling drag is the only extra
         * step.
         */
        protected void cancelResize() {
            super.cancelResize();
            m_Editor.setCanStartDrag(true);        
        }
        
        /**
         * Label text for the band: the proposed size becomes offsets from the rendered bounds and
         * is formatted like the final write. With rendered width 100, proposed 130 and original
         * 110px, it shows "140"; BOTH shows "(140, 35)".
         */
        protected String calculateDimensionString(int newWidth, int newHeight) {
                AttrValues attrValues = ResizingTagEditorExtension.this.
                                               calculateAttrValues(m_ResizeAction, 
                                                             newWidth - m_ComponentBounds.width, 
                                                             newHeight - m_ComponentBounds.height);
                                               
                if (attrValues == null)
                    return null;
                String dimension;
                switch (m_ResizeAction) {
                    case HEIGHT: dimension = attrValues.height; break;
                    case WIDTH: dimension = attrValues.width; break;
                    case BOTH: dimension = '(' + attrValues.width + ", " + attrValues.height + ')'; break; //NOI18N
                    default: dimension = null;
                }
                return dimension;
            }

            //preferences
            private Color handleColor  = 
                new Color(VisualOptions.getOptions().getBoxSelectionColor());
             
            /**
             * The same box-selection color as the painted live handles, read once when the handle
             * is created.
             */
            protected Color getHandleColor(){
                return handleColor;
            }
    }

    // -- region --
    
    private class ResizeHandle  extends DefaultLayerRegion {
        /**
         * Cursor shown over this handle, matching its edge (east, south or south-east).
         */
        private final Cursor     m_ResizeCursor;
        /**
         * Axis this handle changes, passed to startResize when it is pressed.
         */
        private final ResizeType m_ResizeAction;
        
        /**
         * Takes the standard resize-box size here; recalculateResizeHandles then moves it to its
         * edge with setLocation.
         */
        public ResizeHandle(Cursor resizeCursor, ResizeType resizeAction, String tooltip) {
            super(m_Editor.getLayerManager(), tooltip);
            assert resizeCursor != null;
            m_ResizeCursor = resizeCursor;
            m_ResizeAction = resizeAction;
            setBounds(RubberBandingResizeLayerRegion.RESIZE_BOX);                        
        }
        
        /**
         * The handle must receive presses and releases to run the live gesture.
         */
        public boolean sendMouseEvents() {
            return true;
        }        
        
        public boolean shouldSetDefaultCursor() {
            return true;
        }

        /**
         * The press is consumed only when the gesture starts, so a press during an editor drag
         * passes through.
         */
        public void mousePressed(MouseEvent e) {
            boolean started = startResize(e.getPoint(), m_ResizeAction);
            if (started) {    
                e.consume();
            }
        }
         
        /**
         * Always consumed; endResize handles a release with no gesture by only re-enabling drag.
         */
        public void mouseReleased(MouseEvent e) {
            endResize(e.getPoint());
            e.consume();
        }
        
        /**
         * Motion events are needed so that each drag step reaches resize.
         */
        public boolean sendMouseMotionEvents() {
            return true;
        }
         
        public void mouseMoved(MouseEvent e) {
            e.consume();
        }
         
        /**
         * Each drag step writes the live size, then reasserts this handle's cursor.
         */
        public void mouseDragged(MouseEvent e) {
            ResizingTagEditorExtension.this.resize(e.getPoint());            
            setDefaultCursor();
            e.consume();
        }

        protected Cursor getDefaultCursor() {
            return m_ResizeCursor;
        }
        
        /**
         * A cancelled gesture during a live resize drops the edits and resets the cursor;
         * otherwise the base class handles it.
         */
        public boolean handleCanceledGesture() {
            if (m_CurrentNodeBounds != null) {
                cancelEdit();
                return true;
            }
            return super.handleCanceledGesture();
        }
    }

    // -- helpers --

    private static class AttrValues {
        public String width;
        public String height;
    }
               
    /**
     * Created with the extension, because initExtension adds it to the layer manager before
     * anything else uses it.
     */
    private ResizeLayer         m_ResizeLayer = 
                                    new ResizeLayer();
    /**
     * Replaced on every reflow by recalculateResizeHandles; read by getActiveRegions and by
     * painting.
     */
    private DefaultLayerRegion[] m_ResizeHandles = 
                                    new DefaultLayerRegion[0];
   
    /**
     * Starting content width in pixels, measured or parsed by initializeStartDimension; drag
     * offsets are added to it.
     */
    private int m_ResizingOriginalWidth;
    private int m_ResizingOriginalHeight;
    /**
     * True when the current width value is a percentage, so new widths are written as percent of
     * m_ResizingWidthPercentBase.
     */
    private boolean m_ResizingWidthUsingPercent;
    /**
     * Length that 100% width stands for, worked back from the current percent value or, by
     * default, the view width.
     */
    private float m_ResizingWidthPercentBase;
    /**
     * Length that 100% height stands for, worked back from the current percent value or, by
     * default, the view height.
     */
    private float m_ResizingHeightPercentBase;
    private boolean m_ResizingHeightUsingPercent;

    
    /**
     * Copy of m_NodeBounds made when a gesture starts and cleared when it ends or is cancelled;
     * only its being null or not is read.
     */
    private Rectangle  m_CurrentNodeBounds;
    
    /**
     * Editor this extension is attached to, set in initExtension and used by every other method.
     */
    private Editor m_Editor;
    
    /**
     * View whose transactions wrap every model write made here.
     */
    private LayoutXmlView         m_XmlView;
    /**
     * Source of the model and of the resizing metadata: attributes, immutability, live mode and
     * style checks.
     */
    private WebAppMetadataResolver m_MetadataResolver;
    
    /**
     * One instance, so releaseExtension removes the same policy that initExtension added.
     */
    private final InnerImplementation m_InnerImplementation = 
        new InnerImplementation();   

}
