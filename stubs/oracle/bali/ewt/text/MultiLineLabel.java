// Stand-in for the host IDE's multi-line label (oracle.bali.ewt.text); not the host's code.
package oracle.bali.ewt.text;

import javax.swing.JTextArea;

/**
 * A read-only label that wraps its text between words.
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
