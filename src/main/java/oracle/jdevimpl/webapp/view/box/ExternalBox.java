package oracle.jdevimpl.webapp.view.box;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import oracle.bali.ewt.graphics.GraphicUtils;
import oracle.jdevimpl.webapp.model.content.dom.ONode;

/**
  * ExternalBox is used to draw non html content as a place holder
  * showing the content name between braces.
  */
public class ExternalBox extends Box {
	 private static final String MARK_START = "{";
	 private static final String MARK_END = "}";
	
	public ExternalBox(BoxAttributes attributes, ONode content) {
		super(attributes, content);
	}
	
	@Override
	public BoxConstants.Type getType() {
    return BOX_INLINE;
	}
	
	/**
	 * Measures the brace-wrapped name with the box's font; the height is the font's full line
	 * height.
	 */
	public void preLayout() {
		String text = getText();
    FontMetrics fm = getFontMetrics();
		_mVisibleWidth = fm.stringWidth(text);
		_mVisibleHeight  = fm.getHeight();
	}

	@Override
	protected void paintContentInner(Graphics g, int offsetX, int offsetY, 
			boolean selectionPainted) {
		String text = getText();
	  FontMetrics fm = getFontMetrics();  
	  
	  Color fgColor = getColor();

	  g.setColor(fgColor);
	  Font font = getFont();
	  g.setFont(font);
	    
	  // Adds the ascent so that offsetY is the top of the text, not its baseline.
	  GraphicUtils.drawString(g, text, offsetX, offsetY + fm.getAscent());
	}
	
	/** Returns the text to be displayed in the box. */
	protected String getText() {
			// Throws if the content or its content info is null.
			return  MARK_START + getContent().getContentInfo().getName() + MARK_END;
	}
	
	/** Returns the FontMetrics of the text to be drawn.*/
	protected FontMetrics getFontMetrics() {
		return BoxHelper.getFontMetrics(this, getFont());
	}
	
	/** Returns the Font to be used to draw the text. */
	protected Font getFont() {
		BoxAttributes boxAttributes = getBoxAttributes();
		return BoxAttrHelper.getFont(boxAttributes);
	}

	/** Returns the Color to be used to draw the text. */
	protected Color getColor() {
    // selected is always false, so the attribute color is always what gets returned.
    boolean selected = false;
    if (selected) {
      return Color.white;
    }
    else {
    	return BoxAttrHelper.getColor(getBoxAttributes());
    }
	}
	
	@Override
	public String toString(){
		String text = getText();	  
	  return "ExternalBox: " + "\"" +  text + "\" X: " + getX() + " Y: " + getY() + 
	    " Width: " + getWidth() + " Height: " + getHeight();
	}
}
