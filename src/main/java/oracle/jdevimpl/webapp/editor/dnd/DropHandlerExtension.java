/*
 * Hooks drop handling into a web-app editor's render component. initExtension builds an
 * EditorDropHandler around a point-to-model finder, attaches it to an AWT DropTarget and installs
 * it; releaseExtension uninstalls it and detaches the target. The finder asks the editor's
 * WebAppPointToModelFinder and is wrapped in VerifyingPointToModelFinder so registered drop
 * extensions can move the drop spot. During a drop the handler publishes the "editor-drop-started"
 * state, offers extra positions before, after or inside the hovered container, and paints a
 * DropCaret when the PositionManager has no painter. A non-null _webAppEditor marks the extension
 * as installed.
 */
package oracle.jdevimpl.webapp.editor.dnd;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.dom.position.DomPositionFactory;
import oracle.bali.xml.dom.util.DomUtils;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.LayoutPointToModelFinder;
import oracle.jdeveloper.layout.designer.dnd.DesignerDropHandler;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionHandle;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainterFactory;
import oracle.jdeveloper.layout.designer.positions.ExtDomPositionUsage;
import oracle.jdevimpl.webapp.common.VisualOptions;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.WebAppEditorExtension;
import oracle.jdevimpl.webapp.editor.WebAppPointToModelFinder;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.model.content.dom.ONode;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.DropCaret;
import oracle.jdevimpl.webapp.view.PositionManager;

import org.w3c.dom.Node;

////////////////////////////////////////////////////////////////////////

public class DropHandlerExtension implements WebAppEditorExtension 
{
    public void initExtension (WebAppEditor webAppEditor)
    {
        // Editors without an XML context are skipped and _webAppEditor stays null, so
        // releaseExtension does nothing for them.
        if (webAppEditor.getXmlContext() == null) 
            return;

        // Must be set before createFinder and the EditorDropHandler constructor run, since both
        // read it through getEditor, _webAppEditor.getEditor() and getCurrentXmlGui.
        _webAppEditor = webAppEditor;

        int actionsSupported = DnDConstants.ACTION_COPY_OR_MOVE |
            DnDConstants.ACTION_LINK;

        java.awt.Component dropPane = getEditor ().
            getViewManager().getRenderComponent();

// install the drop handler
        _designerDropHandler = new EditorDropHandler (createFinder());

        _dropTarget = new DropTarget
            (dropPane, actionsSupported, _designerDropHandler);
        // Paired with release() in releaseExtension.
        _designerDropHandler.install();

    }

    public void releaseExtension (WebAppEditor webAppEditor)
    {
        if (_webAppEditor == null) 
            return;

        _designerDropHandler.release ();
        // Detaching the component from the DropTarget stops AWT from delivering drop events to the
        // handler.
        _dropTarget.setComponent(null);

        // Nulling the editor makes a second release return early.
        _webAppEditor = null;
    }

    // ***********************************************************
    private LayoutPointToModelFinder createFinder()
    {
        final WebAppPointToModelFinder editorFinder = getEditor().getPointToModelFinder();

        // For positions the base finder ignores context and fallbackNode and asks the editor's
        // finder by coordinates only.
        LayoutPointToModelFinder baseFinder = new LayoutPointToModelFinder()
        {
            public Node getNodeAt(Component context, int x, int y)
            {
                return editorFinder.getNodeAt(context, x, y);
            }

            public DomPosition getClosestPosition(Component context, 
                                                  Node fallbackNode, 
                                                  int x, int y)
            {
                ExtendedDomPosition extDomPosition = getClosestExtPosition(context, 
                                                                           fallbackNode, 
                                                                           x, y);
                // Unwraps the DomPosition from the extended one; gives null when the editor's
                // finder found nothing.
                if (extDomPosition != null)
                    return extDomPosition.position;
                return null;
            }

            public ExtendedDomPosition getClosestExtPosition(Component context, 
                                                             Node fallbackNode, 
                                                             int x, int y)
            {
                ExtendedDomPosition extDomPosition = editorFinder.getClosestPosition(x, y);
                return extDomPosition;
            }
        };
        // wrap base pt2moModelFinder with finder which verifies drop location
        return new VerifyingPointToModelFinder(baseFinder, _webAppEditor.getCurrentXmlGui());
    }

    private ExtendedTransferable getDropTransferable()
    {
        // May be null; the painter factory checks for that before it consults the extension
        // registry.
        return getEditor().getGuiContext().getDropTransferable();
    }

    public class EditorDropHandler 
        extends DesignerDropHandler 
    {
        public EditorDropHandler(LayoutPointToModelFinder finder)
        {
            // The outer _webAppEditor must already be set, because the superclass needs its layer
            // manager.
            super (_webAppEditor.getEditor().getLayerManager(), finder);
        }

        /**
         * True from dropStartedHook until dropStoppedHook; it keeps the drop state true in
         * handleDropLocationChange even when the position is null.
         */
        private boolean m_DropOverEditor = false;

        protected void dropStartedHook()
        {
            super.dropStartedHook();
            // The flag is set after the superclass hook runs and cleared before it runs in
            // dropStoppedHook, so the published state covers exactly the span the flag is true.
            m_DropOverEditor = true;

            getEditor().
                getEditorContext().setState ("editor-drop-started", true);
        }

        protected void dropStoppedHook()
        {
            m_DropOverEditor = false;
            getEditor ().
                getEditorContext().setState ("editor-drop-started", false);

            super.dropStoppedHook();
        }

        protected void handleDropLocationChange(DomPosition pos)
        {
            super.handleDropLocationChange (pos);

            // Example: while a drop is over the editor and pos is null the state is true; after
            // dropStoppedHook a null pos gives false and a non-null pos gives true.
            getEditor ().getEditorContext().setState 
                ("editor-drop-started", (m_DropOverEditor || pos != null) ? true : false);
        }

        /**
         * For an inside position this adds positions around the enclosing container, and for a
         * before or after position it adds an inside position on the target's parent.
         */
        protected void findOtherClosePositions
            (JComponent component, Point location, 
             DomPosition currentPos, List otherPos)
        {

            if (currentPos != null && currentPos.isInside ())
            {
                // At a text offset the target is the text node, so the step below moves up to the
                // element that holds it.
                Node containerNode = currentPos.getTargetNode ();
                // in text, the element holding the text is the container
                if (currentPos.hasTextOffset ())
                    containerNode = getModel ().getTreeTraversal ().getParentNode (containerNode);
                Node containerParent = getModel ().getTreeTraversal ().getParentNode (containerNode);

                // first make sure the currentPos is actually on a node
                if (containerParent != null && 
                    containerParent.getNodeType () != Node.DOCUMENT_NODE)
                {
                    // This call can return null; the simple fallback is then used.
                    ONode oNode = getEditor ().getViewManager ().getViewNodeFromXY (location.x, location.y);
                    // When the view node under the cursor is the text node itself, move up so it
                    // can match containerNode.
                    if (oNode != null && currentPos.hasTextOffset () && oNode.getSourceNode () == currentPos.getTargetNode ())
                        oNode = oNode.getParent ();

                    // Climbs while the parent view node still maps to containerNode, ending at the
                    // outermost view node for it; if the starting node does not map to
                    // containerNode, oNode becomes null and the fallback below is used.
                    do
                    {
                        if (oNode == null || oNode.getSourceNode () != containerNode)
                        {
                            oNode = null;
                            break;
                        }                        

                        if (oNode.getParent () != null &&
                            oNode.getParent ().getSourceNode () == containerNode)
                        {
                            oNode = oNode.getParent ();
                        }
                        else
                            break;
                    }
                    while (oNode != null);

                    if (oNode != null)
                    {
                        Rectangle bound = getEditor ().getViewManager ().getAbsBounds (oNode);

                        if (bound != null)
                        {
                            // The edge zone is 25 pixels or half the width, whichever is smaller.
                            // Example: bound.x=100 and width=40 give safeZone=20; x=110 gives
                            // relativeX=10, so before; x=125 gives 25 > 20, so after; x=120 gives
                            // 20, which is neither, so nothing is added.
                            int safeZone = Math.min (GetDropZoneWidth (), bound.width / 2);

                            int relativeX = location.x - bound.x;
                            boolean testBefore = relativeX < safeZone;
                            boolean testAfter  = relativeX > bound.width - safeZone;

                            if (testBefore)
                                otherPos.add (DomPositionFactory.before (containerNode));
                            else if (testAfter)
                                otherPos.add (DomPositionFactory.after (containerNode));

                            // Returns even when the cursor is in the middle band, so the fallback
                            // below is skipped then.
                            return;
                        }
                    }

                    // Fall back to simple solution
                    otherPos.add (DomPositionFactory.before (containerNode));
                    // Without a matching view node or its bounds, both before and after the
                    // container are offered.
                    otherPos.add (DomPositionFactory.after (containerNode));
                }

                return;
            }
            // otherwise if currentPos is not null and is either before or after
            // then give an inside pos because position's target node should be a leaf
            // node
            else if (currentPos != null && 
                     (currentPos.isBefore () || currentPos.isAfter ()) &&
                     currentPos.getTargetNode ().getParentNode () != null)
            {
                // A before or after position targets a leaf, so being inside its parent is offered
                // as well.
                otherPos.add (DomPositionFactory.inside (currentPos.getTargetNode ().getParentNode ()));
            }
        }

        protected void clearDragFeedback()
        {
            super.clearDragFeedback();
            // Passing null clears the debug view feedback, which rebuilds the previous container's
            // view.
            updateViewFeedback(null);
            _webAppEditor.clearFeedbackText();
        }

        protected void displayDropFeedback(ExtendedDomPosition position)
        {
            super.displayDropFeedback(position);
            // The node related to the new position becomes the drop container whose view is
            // rebuilt in debug mode.
            updateViewFeedback(position.getRelatedDomNode());
        }

        protected ExtDomPositionPainterFactory getPainterFactory()
        {
            return m_PainterFactory;
        }

        protected Map getDefaultPaintProperties(boolean forInsertionCaret)
        {
            Map props = super.getDefaultPaintProperties(forInsertionCaret);

            // Box highlight properties apply to non-caret feedback; the insertion caret only gets
            // its own color.
            if( !forInsertionCaret )
            {
                props.put("span-across-node", Boolean.TRUE);
                props.put("arc-effect-color", VisualOptions.DEFAULT_BOX_LABEL_ARC_EFFECT_COLOR);
                props.put("inner-shadow-color", VisualOptions.DEFAULT_BOX_LABEL_SHADOW_COLOR);
                props.put("backgound-color-gradient", VisualOptions.DEFAULT_BOX_LABEL_COLOR_GRADIENT);
                props.put("color", VisualOptions.DEFAULT_BOX_HIGHLIGHT_COLOR);
                props.put("border-color", VisualOptions.DEFAULT_BOX_HIGHLIGHT_BORDER_COLOR);
                // One-pixel stroke with square caps and join value 0, which is
                // BasicStroke.JOIN_MITER.
                props.put("border-stroke", new BasicStroke(1,BasicStroke.CAP_SQUARE,0));
            }
            else
                props.put("color", VisualOptions.DEFAULT_CARET_HIGHLIGHT_COLOR);

            return props;
        }

        // *****************************************************************
        // Position painter factory
        // *****************************************************************

        ExtDomPositionPainterFactory m_PainterFactory = 
            new ExtDomPositionPainterFactory()
            {
                // The PositionManager is asked first; a DropCaret is built only for DROP usage
                // when it returns no painter, and any other usage can yield null.
                public ExtDomPositionPainter getPainter
                    (ExtDomPositionHandle handle, ExtendedDomPosition position,
                     ExtDomPositionUsage usage, Map properties)
                {
                    PositionManager posMngr =
                        getEditor().
                        getViewManager().getPositionManager();

                    ExtDomPositionPainter painter =
                        posMngr.getPainter
                        (handle, position, usage, properties);

                    if (painter == null &&
                        usage == ExtDomPositionUsage.DROP)
                    {
                        DropCaret dropCaret = new DropCaret
                            (getEditor ().getViewManager());
                        // use a custom DropCaret if a registered drop extension provides one
                        ExtendedTransferable dragTransferable = getDropTransferable();
                        // The registry is consulted only while a transferable is being dropped;
                        // the first extension that claims a custom caret supplies it.
                        if(dragTransferable != null)
                        {
                            DropCaret customCaret =
                                XmlGuiDropExtensionRegistry.getCustomDropCaret(_webAppEditor.getCurrentXmlGui(), dragTransferable);
                            if (customCaret != null)
                                dropCaret = customCaret;
                        }
                        // The caret is placed at the position before color and line width are
                        // applied.
                        dropCaret.update(position);

                        Object color;
                        // Only a Color value is applied, and line-width only when it is an
                        // Integer; any other value leaves the caret's own setting.
                        if ((color = properties.get("color")) instanceof Color) 
                            dropCaret.setColor((Color)color);

                        Object lineWidth;
                        if ((lineWidth = properties.get("line-width")) instanceof Integer) 
                            dropCaret.setLineWidth(((Integer)lineWidth).intValue());

                        // Wraps the caret so the designer can ask for its bounds and paint it.
                        painter = new ExtDomPositionPainterAdapter(dropCaret);
                    }

                    return painter;
                }
            };
    }

    private XmlGuiEditor getEditor()
    {
        // Assumes the wrapped editor is an XmlGuiEditor; any other type throws ClassCastException
        // here.
        return (XmlGuiEditor) _webAppEditor.getEditor();
    }

    private void updateViewFeedback(Node newDropContainer)
    {
        // Live view feedback runs only when Debug.DEBUG_ENABLE_LIVE_DND is on; otherwise the
        // method does nothing.
        if (!Debug.DEBUG_ENABLE_LIVE_DND)
            return; // nothing to do

        // for debugging purpose only
        if( newDropContainer == null )
        {
            // just clear old feedback
            System.out.println("Drop target : NULL");
            if(_prevDropContainer != null)
            {
                ((DomProxyViewDocument) getEditor().getViewDocument())
                  .handleSourceChanged(_prevDropContainer);
            }
            // now there is no drop target
            _prevDropContainer = null;
        }
        else
        {
            if(_prevDropContainer == null)
                ((DomProxyViewDocument) getEditor().getViewDocument())
                    .handleSourceChanged(newDropContainer);
            else
            {
                // Rebuilding from the lowest common ancestor lets one handleSourceChanged call
                // cover both the old and the new container.
                Node rebuildRoot = DomUtils.lowestCommonAncestor(newDropContainer, _prevDropContainer);
                ((DomProxyViewDocument) getEditor().getViewDocument())
                    .handleSourceChanged(rebuildRoot);
            }
            // keep new drop target
            _prevDropContainer = newDropContainer;
        }
    }

    /**
     * Static, so it is shared by every editor; it is the upper bound of the edge zone in
     * findOtherClosePositions.
     */
    private static int DROP_ZONE_WIDTH = 25;

    public static int GetDropZoneWidth()
    {
        return DROP_ZONE_WIDTH;
    }

    private WebAppEditor _webAppEditor;

    private DesignerDropHandler _designerDropHandler;
    private DropTarget _dropTarget;
    /**
     * The last container whose view was rebuilt in debug mode, or null when there is none.
     */
    private Node _prevDropContainer;

    ////////////////////////////////////////////////////////////////////////////
}
