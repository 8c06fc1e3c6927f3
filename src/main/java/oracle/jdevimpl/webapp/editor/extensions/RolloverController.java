/*
 * Shows, in the editor's feedback text, the href or src of the reference-bearing HTML element
 * under the mouse pointer in the visual designer. initExtension creates a region and a layer and
 * adds the layer to the editor's layer manager. The layer resizes the region to the full designer
 * each time its active regions are asked for, and the region forwards mouse-move events to
 * handleMouseMoved. That method maps the pointer position to a view node and walks up from its
 * source DOM node to the nearest listed element. It then sets or clears the feedback text.
 */
package oracle.jdevimpl.webapp.editor.extensions;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.HashSet;

import oracle.jdeveloper.layout.designer.layer.DefaultLayer;
import oracle.jdeveloper.layout.designer.layer.DefaultLayerRegion;
import oracle.jdeveloper.layout.designer.layer.LayerConstants;
import oracle.jdeveloper.layout.designer.layer.LayerMouseRegion;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.WebAppEditorExtension;
import oracle.jdevimpl.webapp.metadata.HtmlMetadataKeys;
import oracle.jdevimpl.webapp.metadata.MetadataUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RolloverController implements WebAppEditorExtension
{

    /**
     * Metadata node ids of the elements counted as carrying a reference;
     * findSourceNodeWithReference matches each ancestor's id against this set.
     */
    private static HashSet s_ObjectsWithRefs = new HashSet();
    static
    {
        s_ObjectsWithRefs.add(HtmlMetadataKeys.IMG_EL);
        s_ObjectsWithRefs.add(HtmlMetadataKeys.A_EL);
        s_ObjectsWithRefs.add(HtmlMetadataKeys.LINK_EL);
        s_ObjectsWithRefs.add(HtmlMetadataKeys.SCRIPT_EL);
        s_ObjectsWithRefs.add(HtmlMetadataKeys.APPLET_EL);
        s_ObjectsWithRefs.add(HtmlMetadataKeys.FRAME_EL);
        s_ObjectsWithRefs.add(HtmlMetadataKeys.IFRAME_EL);
        s_ObjectsWithRefs.add(HtmlMetadataKeys.OBJECT_EL);
        s_ObjectsWithRefs.add(HtmlMetadataKeys.AREA_EL);
        s_ObjectsWithRefs.add(HtmlMetadataKeys.INPUT_EL);
    }


    private WebAppEditor m_Editor;
    private RolloverRegion m_RolloverRegion;
    private RolloverLayer m_RolloverLayer;

    public void initExtension(WebAppEditor editor)
    {
        // Must be assigned before the region is built, because the RolloverRegion constructor
        // reads m_Editor to reach the layer manager.
        m_Editor = editor;

        m_RolloverRegion = new RolloverRegion();
        // Built after the region because the layer's array field captures m_RolloverRegion at
        // construction; in the other order the array would hold null.
        m_RolloverLayer = new RolloverLayer();

        m_Editor.getEditor().getLayerManager().addLayer(m_RolloverLayer);
    }

    public void releaseExtension(WebAppEditor editor)
    {
    }

    private class RolloverLayer extends DefaultLayer
    {
        /**
         * Built once and returned on every request; it holds whichever region existed when the
         * layer was constructed.
         */
        private LayerMouseRegion[] m_ActiveRegions = new LayerMouseRegion[]{m_RolloverRegion};

        private RolloverLayer()
        {
            super("design.rolover", LayerConstants.ROLLOVER_LAYER_INDEX);
            setActive(true);
            setEnabled(true);
        }

        public Rectangle getBounds()
        {
            // Uses the full designer size, so the region set from it spans the whole designer.
            return new Rectangle(getLayerManager().getDesignerSize());
        }

        public LayerMouseRegion[] getActiveRegions()
        {
            // Bounds are refreshed on every call, so the region follows designer size changes
            // without a separate listener.
            m_RolloverRegion.setBounds(getBounds());
            return m_ActiveRegions;
        }
    }

    private class RolloverRegion extends DefaultLayerRegion
    {
        private RolloverRegion()
        {
            super(m_Editor.getEditor().getLayerManager(), (String)null);
        }

        /**
         * Returning true asks for motion events for this region, which mouseMoved depends on.
         */
        public boolean sendMouseMotionEvents()
        {
            return true;
        }

        public void mouseMoved(MouseEvent e)
        {
            handleMouseMoved(e);
        }
    }

    private void handleMouseMoved(MouseEvent e)
    {
        Element nodeWRef = findSourceNodeWithReference(e.getX(), e.getY());

        if (nodeWRef != null)
        {
            // Prefers href and falls back to src when href is empty. An A element shows its href,
            // and an IMG with only src shows its src. If both are absent, the empty string is
            // passed on.
            String tip = nodeWRef.getAttributeNS(null, "href"); //NOI18N
            if (tip == null || tip.length() == 0)
            {
                tip = nodeWRef.getAttributeNS(null, "src"); // NOI18N
            }
            m_Editor.updateFeedbackText(tip);
        }
        else
        {
            // Clears the text when the pointer leaves every reference-bearing element, so an
            // earlier link does not linger.
            m_Editor.clearFeedbackText();
        }
    }

    private Element findSourceNodeWithReference(int x, int y)
    {
        ONode targetNode = m_Editor.getEditor().getViewManager().getViewNodeFromXY(x,y);
        if (targetNode != null)
        {
            Node sourceNode = targetNode.getSourceNode();
            // Walks ancestors, so text inside an A element still resolves to the A. The loop ends
            // at the root, whose parent is null, and returns null when no view node is found.
            while (sourceNode != null)
            {
                Object key = MetadataUtils.getNodeId(sourceNode);
                if (s_ObjectsWithRefs.contains(key))
                {
                    return (Element)sourceNode;
                }
                sourceNode = sourceNode.getParentNode();
            }
        }
        return null;
    }
}
