// Stand-in for the host IDE's colour choice button (oracle.bali.ewt.chooser.color); not the host's code.
package oracle.bali.ewt.chooser.color;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import oracle.bali.ewt.model.TwoDModel;
import oracle.ide.editor.EditorManager;

/**
 * A button that picks a colour: pressing it opens a popup with the palette, the custom palette,
 * a "Default" choice (when allowed) and "More Colors..." (a colour chooser dialog). The selected
 * colour and the default choice are bound properties ("selectedColor", "defaultSelected").
 */
public class ColorChoice extends JButton
{
    private Color _selectedColor;
    private boolean _defaultAllowed;
    private boolean _defaultSelected;
    private final ColorPalettePane _palettePane;
    private final ColorPalettePane _customPalettePane;
    private JPopupMenu _popup;

    public ColorChoice()
    {
        ActionListener pick = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (_popup != null)
                    _popup.setVisible(false);
                setDefaultSelected(false);
                setSelectedColor((Color)e.getSource());
            }
        };
        _palettePane = new ColorPalettePane(pick);
        _customPalettePane = new ColorPalettePane(pick);
    }

    public Color getSelectedColor()
    {
        return _selectedColor;
    }

    public void setSelectedColor(Color color)
    {
        Color old = _selectedColor;
        _selectedColor = color;
        repaint();
        firePropertyChange("selectedColor", old, color);
    }

    public boolean isDefaultAllowed()
    {
        return _defaultAllowed;
    }

    public void setDefaultAllowed(boolean allowed)
    {
        _defaultAllowed = allowed;
    }

    public boolean isDefaultSelected()
    {
        return _defaultSelected;
    }

    public void setDefaultSelected(boolean selected)
    {
        boolean old = _defaultSelected;
        _defaultSelected = selected;
        firePropertyChange("defaultSelected", old, selected);
    }

    public ColorPalettePane getColorPalettePane()
    {
        return _palettePane;
    }

    public void setColorPalette(TwoDModel palette)
    {
        _palettePane.setColorPalette(palette);
    }

    public void setCustomColorPalette(TwoDModel palette)
    {
        _customPalettePane.setColorPalette(palette);
    }

    /** The button shows the selected colour as a bar along its bottom edge. */
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Color c = getSelectedColor();
        if (c != null)
        {
            g.setColor(c);
            g.fillRect(3, getHeight() - 7, getWidth() - 6, 4);
        }
    }

    @Override
    public Dimension getPreferredSize()
    {
        Dimension d = super.getPreferredSize();
        return new Dimension(Math.max(d.width, 28), Math.max(d.height, 22));
    }

    /** Pressing the button opens the choices instead of firing its action. */
    @Override
    protected void fireActionPerformed(ActionEvent event)
    {
        final JPopupMenu popup = new JPopupMenu();
        _popup = popup;
        if (_palettePane.getComponentCount() > 0)
            popup.add(_palettePane);
        if (_customPalettePane.getComponentCount() > 0)
            popup.add(_customPalettePane);
        if (_defaultAllowed)
        {
            JMenuItem def = new JMenuItem("Default");
            def.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    setDefaultSelected(true);
                }
            });
            popup.add(def);
        }
        JMenuItem more = new JMenuItem("More Colors...");
        more.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                Color c = JColorChooser.showDialog(ColorChoice.this, getToolTipText(), _selectedColor);
                // closed, it gives the keyboard focus back to the active editor, as the host's dialogs do
                EditorManager.getEditorManager().getCurrentEditor().getDefaultFocusComponent().requestFocus();
                if (c != null)
                {
                    setDefaultSelected(false);
                    setSelectedColor(c);
                }
            }
        });
        popup.add(more);
        popup.show(this, 0, getHeight());
    }
}
