/*
 * Lets a DropCaret act as an ExtDomPositionPainter by forwarding bounds queries and painting to
 * the caret; DropHandlerExtension uses it when the position manager supplies no drop painter.
 */
package oracle.jdevimpl.webapp.editor.dnd;

import java.awt.Graphics2D;
import java.awt.Rectangle;

import oracle.jdeveloper.layout.designer.positions.ExtDomPositionPainter;
import oracle.jdevimpl.webapp.view.DropCaret;

/**
 * Wraps DropCaret object into an ExtDomPositionPainter.
 */
public class ExtDomPositionPainterAdapter extends ExtDomPositionPainter
{
    public ExtDomPositionPainterAdapter(DropCaret caret)
    {
        m_Caret = caret;
    }

    public Rectangle getBounds()
    {
        return m_Caret.getBounds();
    }

    public void paintPosition(Graphics2D g2D)
    {
        m_Caret.paintDropCaret(g2D);
    }

    private DropCaret m_Caret;
}
