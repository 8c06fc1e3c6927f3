// Stand-in for the host IDE's multi-line label (oracle.bali.ewt.text); not the host's code.
package oracle.bali.ewt.text;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Insets;

import javax.swing.JTextArea;
import javax.swing.text.View;

/**
 * A read-only label that wraps its text between words, at its columns at most: a shorter text
 * makes it only as wide as the text.
 */
public class MultiLineLabel extends JTextArea
{
    private int _maximumColumns;
    private int _aspectRatio;

    public MultiLineLabel(WordWrapper wrapper, String text)
    {
        super(text);
        setEditable(false);
        setFocusable(false);
        setLineWrap(true);
        setWrapStyleWord(true);
        setOpaque(false);
    }

    /**
     * As wide as the text's longest line, at most the columns; as tall as the text wrapped there.
     * Swing's text views keep a pixel at a line's end for the caret, so a line that just fits is
     * given it too.
     */
    public Dimension getPreferredSize()
    {
        FontMetrics metrics = getFontMetrics(getFont());
        int width = 0;
        for (String line : getText().split("\n"))
            width = Math.max(width, metrics.stringWidth(line));
        width = Math.min(width, getColumns() * getColumnWidth());
        View root = getUI().getRootView(this);
        root.setSize(width, Integer.MAX_VALUE);
        Insets insets = getInsets();
        return new Dimension(width + 1 + insets.left + insets.right,
                             (int)root.getPreferredSpan(View.Y_AXIS) + insets.top + insets.bottom);
    }

    public void setPreferredColumns(int columns)
    {
        setColumns(columns);
    }

    public void setMaximumColumns(int columns)
    {
        _maximumColumns = columns;
        if (columns > 0 && getColumns() > columns)
            setColumns(columns);
    }

    public int getMaximumColumns()
    {
        return _maximumColumns;
    }

    public void setPreferredAspectRatio(int ratio)
    {
        _aspectRatio = ratio;
    }

    public int getPreferredAspectRatio()
    {
        return _aspectRatio;
    }
}
