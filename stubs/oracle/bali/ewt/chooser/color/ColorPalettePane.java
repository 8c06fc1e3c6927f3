// Stand-in for the host IDE's colour palette (oracle.bali.ewt.chooser.color); not the host's code.
package oracle.bali.ewt.chooser.color;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import oracle.bali.ewt.model.TwoDModel;

/**
 * A grid of colour swatches from a {@link TwoDModel} of colours; a pick is handed to the listener.
 */
public class ColorPalettePane extends JPanel
{
    private TwoDModel _palette;
    private final ActionListener _listener;

    public ColorPalettePane(ActionListener listener)
    {
        _listener = listener;
    }

    public TwoDModel getColorPalette()
    {
        return _palette;
    }

    public void setColorPalette(TwoDModel palette)
    {
        _palette = palette;
        removeAll();
        if (palette == null)
            return;
        setLayout(new GridLayout(Math.max(1, palette.getRowCount()), Math.max(1, palette.getColumnCount()), 1, 1));
        for (int row = 0; row < palette.getRowCount(); row++)
        {
            for (int col = 0; col < palette.getColumnCount(); col++)
            {
                Object data = palette.getData(col, row);
                if (!(data instanceof Color))
                    continue;
                final Color color = (Color)data;
                BufferedImage swatch = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = swatch.getGraphics();
                g.setColor(color);
                g.fillRect(0, 0, 12, 12);
                g.dispose();
                JButton b = new JButton(new ImageIcon(swatch));
                b.setToolTipText("#" + Integer.toHexString(color.getRGB() & 0xffffff));
                b.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        if (_listener != null)
                            _listener.actionPerformed(new ActionEvent(color, ActionEvent.ACTION_PERFORMED, "color"));
                    }
                });
                add(b);
            }
        }
        revalidate();
    }
}
