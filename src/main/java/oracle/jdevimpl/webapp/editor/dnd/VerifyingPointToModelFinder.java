/*
 * Wraps another LayoutPointToModelFinder and lets drop extensions registered for the editor's
 * XmlGui class replace the position it finds while a drag is in progress. Node lookup passes
 * straight through. Both position lookups first ask the wrapped finder; when the GUI context holds
 * a drop transferable they then pass the result and the point to
 * XmlGuiDropExtensionRegistry.getPrefferedDropLocation, which returns the input unchanged when no
 * extension claims it.
 */
package oracle.jdevimpl.webapp.editor.dnd;

import java.awt.Component;
import java.awt.Point;

import oracle.bali.xml.dom.position.DomPosition;
import oracle.bali.xml.gui.XmlGui;
import oracle.javatools.datatransfer.ExtendedTransferable;
import oracle.jdeveloper.layout.designer.ExtendedDomPosition;
import oracle.jdeveloper.layout.designer.LayoutPointToModelFinder;

import org.w3c.dom.Node;

public class VerifyingPointToModelFinder extends LayoutPointToModelFinder<Component>
{
    public VerifyingPointToModelFinder(LayoutPointToModelFinder basePointToModelFinder, XmlGui editor)
    {
        m_PointToModelFinder = basePointToModelFinder;
        m_Editor = editor;
    }

    /**
     * The third and fourth parameters become the x and y of the Point given to the registry.
     */
    public ExtendedDomPosition getClosestExtPosition(Component renderComponent, Node nearestNode, int xyPoint, int xPoint)
    {
        ExtendedDomPosition extPos = m_PointToModelFinder.getClosestExtPosition(renderComponent, nearestNode, xyPoint, xPoint);
        ExtendedTransferable dropTransferable = m_Editor.getGuiContext().getDropTransferable();
        if (dropTransferable != null)
        {
            DomPosition domPos = null;
            if(extPos != null)
                domPos = extPos.position;
            domPos = XmlGuiDropExtensionRegistry.getPrefferedDropLocation
                (m_Editor, new Point(xyPoint, xPoint), domPos, dropTransferable);
            // A new ExtendedDomPosition is built only when an extension returned a different
            // object, so an unchanged position keeps its extended data.
            if(domPos != null && domPos != extPos.position)
            {
                // replace with new position
                extPos = new ExtendedDomPosition(domPos);
            }
        }
        return extPos;
    }

    public DomPosition getClosestPosition(Component renderComponent, Node nearestNode, int xyPoint, int xPoint)
    {
        DomPosition pos = m_PointToModelFinder.getClosestPosition(renderComponent, nearestNode, xyPoint, xPoint);

        ExtendedTransferable dropTransferable = m_Editor.getGuiContext().getDropTransferable();
        // Without a drop transferable the wrapped finder's position is returned as is.
        if (dropTransferable != null)
        {
                pos = XmlGuiDropExtensionRegistry.getPrefferedDropLocation
                    (m_Editor, new Point(xyPoint, xPoint), pos, dropTransferable);
        }
        return pos;
    }

    public Node getNodeAt(Component renderComponent, int xyPoint, int xPoint)
    {
        return m_PointToModelFinder.getNodeAt(renderComponent, xyPoint, xPoint);
    }


    private final LayoutPointToModelFinder m_PointToModelFinder;
    private final XmlGui m_Editor;
}
