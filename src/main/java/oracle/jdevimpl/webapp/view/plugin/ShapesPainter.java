/*
 * Draws a position marker as one or more outlined shapes. A BasicStroke is rebuilt from the line
 * width and dash when the width changes. That stroke and optional XOR mode are applied to the
 * graphics only while paint runs.
 */
package oracle.jdevimpl.webapp.view.plugin;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;

public class ShapesPainter extends PositionPainter {	
	
	/**
	 * Sets the line width.
	 * 
	 */
	@Override
	public void setLineWidth(int nLineWidth) {
		Stroke lStroke = getStroke();
		// && binds tighter than ||, so a new stroke is built when none exists or when an existing
		// BasicStroke's width, truncated to int, differs. A Stroke of any other type is kept
		// unchanged.
		if (lStroke == null ||
				lStroke instanceof BasicStroke &&
				nLineWidth != (int)((BasicStroke)lStroke).getLineWidth()) {
			float[] lDash = new float[1];
			lDash[0] = getDash();
			lStroke = new BasicStroke(
					nLineWidth, 
					BasicStroke.CAP_BUTT, 
					BasicStroke.JOIN_BEVEL, 
					0.0f, // miterlimit,  
					lDash, 
					0f);
			setStroke(lStroke);
		}
		super.setLineWidth(nLineWidth);
	}

	/**
	 * Returns the bounding box of the position painter.
	 * 
	 */
	@Override
	public final Rectangle getBounds() {
		return getPositionHandle().getBounds();
	}
	
	/**
     * Paints the position painter in the specified graphics.
     * 
     * @param pGraphics the specified graphics
     */
	@Override
	protected void paint(Graphics2D pGraphics) {

		if (pGraphics == null)
			return;
		
		pGraphics.setColor(getColor());
		
		Stroke lOldStroke = pGraphics.getStroke();
		Stroke lStroke = getStroke();
		if (lStroke != null) 
			pGraphics.setStroke(lStroke);
		
		if (isXORMode()) {
			pGraphics.setXORMode(getXORAltColor());
		}

		Shape[] lShapes = getShapes();
		// With a null array or only zero or one entries from getShapes, the single getShape result
		// is drawn instead.
		if (lShapes == null || lShapes.length < 2) {
			pGraphics.draw(getShape());			
		} else {
			for (int i = 0; i < lShapes.length; i++) {
				pGraphics.draw(lShapes[i]);			
			}
		}
		
		if (isXORMode())
			pGraphics.setPaintMode();		
		
		// Restoring the stroke leaves the caller's Graphics as it was for the stroke; the color
		// set above stays changed.
		pGraphics.setStroke(lOldStroke);
	}	

}
