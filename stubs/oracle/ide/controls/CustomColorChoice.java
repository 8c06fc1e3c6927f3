// Stand-in for the host IDE's Swing controls (oracle.ide.controls); not the host's code.
package oracle.ide.controls;

import java.awt.Color;

import oracle.bali.ewt.chooser.color.ColorChoice;

/** A colour choice with a default colour: while the default is chosen, it is the selected colour. */
public class CustomColorChoice extends ColorChoice
{
    private Color _defaultColor;

    public CustomColorChoice()
    {
    }

    public void setDefaultColor(Color color)
    {
        _defaultColor = color;
    }

    public Color getDefaultColor()
    {
        return _defaultColor;
    }

    /** Selects the colour (any colour can be chosen, so the closest is the colour itself). */
    public void setClosestSelectedColor(Color color)
    {
        setDefaultSelected(false);
        setSelectedColor(color);
    }

    @Override
    public Color getSelectedColor()
    {
        if (isDefaultSelected() && _defaultColor != null)
        {
            return _defaultColor;
        }
        return super.getSelectedColor();
    }
}
