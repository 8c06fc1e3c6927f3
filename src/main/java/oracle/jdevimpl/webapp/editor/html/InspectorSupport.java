/*
 * Turns mouse clicks in the designer into inspector and inline-editing actions through a layer
 * whose single region covers the whole designer area. A double-click first tries bind-or-navigate
 * on the node under the mouse, and otherwise shows the inspector. A single click, if the render
 * component already had focus at press time, schedules inline editing after the multi-click
 * interval. The pending action is kept in a field, so a following click or a selection, undo/redo
 * or DOM structure change cancels it before the timer fires.
 */
package oracle.jdevimpl.webapp.editor.html;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Timer;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.bali.xml.model.XmlModelEvent;
import oracle.ide.inspector.InspectorManager;
import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.DefaultLayerRegion;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.IdeHelper;
import oracle.jdevimpl.webapp.common.addins.BindOrNavigateSupport;
import oracle.jdevimpl.webapp.editor.Editor;
import oracle.jdevimpl.webapp.editor.EditorExtension;

import org.w3c.dom.Node;

/**
 * This is <code>EditorEtension</code> and handles the following actions:
 * double-click  ... opens in the inspector
 * 1-click       ... starts inline editing
 */
public class InspectorSupport
    implements EditorExtension
{
    /**
     * Cleared on release, after the layer is removed from the layer manager.
     */
    private Editor m_WebAppEditor;
    /**
     * The inline-editing action waiting on the timer. A click, a view change or the timer itself
     * clears it.
     */
    private Action m_InlineEditingAction;
    /**
     * Set when the press happened without focus, so the focus-getting click does not start inline
     * editing.
     */
    private boolean m_IgnoreNextClick;
    private InspectorRegion m_InspectorRegion;
    private InspectorLayer  m_InspectorLayer;


    public void initExtension( Editor editor )
    {
        m_WebAppEditor = editor;
        // The region is created before the layer, because the layer's field initializer captures
        // the region, and the region's constructor reads the editor assigned just above.
        m_InspectorRegion = new InspectorRegion();
        m_InspectorLayer = new InspectorLayer();
        editor.getLayerManager().addLayer(m_InspectorLayer);

    }

    public void releaseExtension( Editor editor )
    {
        editor.getLayerManager().removeLayer(m_InspectorLayer);
        m_WebAppEditor = null;
    }

    /**
     * Called on mouse press. If return true, doesn't dispatch to other processors. Note: performed always in AWT thread.
     * @param e Mouse event
     * @return true if event already processed - event is not send to other processors
     */
    protected boolean handleMousePressed( MouseEvent e )
    {
        // Reset on each press, so the flag only affects the click that follows this press.
        m_IgnoreNextClick = false;
        if (! m_WebAppEditor.getViewManager().getRenderComponent().hasFocus()) // let standard handler get focus
        {
            // do something only we've had focus before
            m_IgnoreNextClick = true;
        }

        // Always false, so the press still reaches other processors, including the one that gives
        // focus.
        return false;
    }

    protected boolean handleMouseClicked(final MouseEvent e)
    {
        // Any click cancels a pending action. In a double-click, the first click schedules inline
        // editing and the second clears it here, so the timer later finds null and does nothing.
        m_InlineEditingAction = null;

        if (m_WebAppEditor.isEditable())
        {
            if (e.getClickCount() == 2)
            {
                // The node is resolved from the event's x and y coordinates.
                Node node = m_WebAppEditor.getPointToModelFinder().getNodeAt(null, e.getX(), e.getY());

                JDevXmlContext jdevXmlContext =  m_WebAppEditor.getXmlViewContext().getXmlContext();
                // When bind-or-navigate handles the node, the inspector is not shown.
                if (BindOrNavigateSupport.bindOrNavigate(node, jdevXmlContext))
                   return true;

                if (InspectorManager.getInspectorManager() != null)
                {
                    InspectorManager.getInspectorManager().showLastView(null);
                }
                // A double-click is consumed even when no inspector manager exists.
                return true;
            }
            else if (e.getClickCount() == 1 && ! m_IgnoreNextClick)
            {
                m_InlineEditingAction = m_WebAppEditor.getXmlViewContext().getGui().getAction("begin_inline_editing");
                // Only an action that exists and is enabled gets a timer; otherwise the click is
                // not consumed.
                if (m_InlineEditingAction != null && m_InlineEditingAction.isEnabled())
                {
                    ActionListener actionListener = new ActionListener()
                    {

                        public void actionPerformed(ActionEvent ev )
                        {
                            // Takes the action and clears the field, then checks isEnabled again,
                            // because the state may have changed during the delay.
                            Action inlineEditingAction = m_InlineEditingAction;
                            m_InlineEditingAction = null;
                            if (inlineEditingAction != null && inlineEditingAction.isEnabled())
                            {
                                inlineEditingAction.actionPerformed(null);
                            }
                        }
                    };

                    // The Swing timer fires once on the event dispatch thread after the platform's
                    // multi-click interval.
                    Timer timer = new Timer(IdeHelper.getMultiClickInterval(), actionListener ); //wait to see if there's another click
                    timer.setRepeats(false);
                    timer.start();
                    return true;
                }
            }
        }

        // Reached for non-editable editors, clicks counted above two, focus-getting clicks and
        // disabled actions, which leaves the event to other processors.
        return false;
    }

    protected void handleViewChange(XmlModelEvent event)
    {
        // Any of these model changes drops the pending action, so the timer does not run inline
        // editing on a stale selection.
        if (event.isSelectionOrRangeSelectionChanged() || event.isInUndoOrRedo()
                || event.isDomStructureChanged() || event.isSelectionCleared())
        {
            // forget selected view, performing action is not wanted
            m_InlineEditingAction = null;
        }
    }

    /**
     * A layer at the inspector index that exposes one active region and forwards view changes to
     * the outer class.
     */
    private class InspectorLayer extends DefaultLayer
    {
        private LayerMouseRegion[] m_ActiveRegions = {m_InspectorRegion};

        private InspectorLayer()
        {
            super("design.inspector.dbl-click", LayerConstants.INSPECTOR_LAYER_INDEX );
            setActive(true);
            setEnabled(true);
        }

        @Override
        public Rectangle getBounds()
        {
            // Sized to the designer's full size, so the region covers every point.
            return new Rectangle(getLayerManager().getDesignerSize());
        }

        public LayerMouseRegion[] getActiveRegions()
        {
            // The region always covers the whole designer area, so every click that the layers
            // above it (the selection layer among them) leave is seen here.
            m_InspectorRegion.setBounds(getBounds());
            return m_ActiveRegions;
        }

        public void handleViewChange(XmlModelEvent event)
        {
            InspectorSupport.this.handleViewChange(event);
        }
    }

    /**
     * A region that forwards presses and clicks to the outer handlers and consumes the dispatched
     * event when a handler returns true.
     */
    private class InspectorRegion extends DefaultLayerRegion
    {
        private InspectorRegion()
        {
            // Reads the outer editor field, so it must be constructed after initExtension assigns
            // it.
            super(m_WebAppEditor.getLayerManager(), (String)null);
        }

        /**
         * Returning true lets this region receive mouse events.
         */
        public boolean sendMouseEvents()
        {
            return true;
        }

        public void mousePressed(MouseEvent e)
        {
            if (InspectorSupport.this.handleMousePressed(e))
            {
               getLayerManager().consumeDispatchedEvent();
            }
        }

        public void mouseClicked(MouseEvent e)
        {
            if (InspectorSupport.this.handleMouseClicked(e))
            {
                 getLayerManager().consumeDispatchedEvent();
            }
        }
    }
}
