// Stand-in for the host IDE's platform core (oracle.ide); not the host's code.
package oracle.ide;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import oracle.ide.controller.DynamicMenuListener;
import oracle.ide.view.View;

/**
 * The main window: a frame with the menu bar, a content area for the active view and a status
 * line.
 */
public class IdeMainWindow extends JFrame
{
    public static final String ACTION_CATEGORY_TOOLS = "Tools";

    private final List<DynamicMenuListener> _dynamicMenuListeners = new ArrayList<DynamicMenuListener>();
    private View _lastActiveView;

    public IdeMainWindow()
    {
        super("Design editor");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setJMenuBar(Ide.getMenubar().getJMenuBar());
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(Ide.getStatusBar(), BorderLayout.SOUTH);
        setSize(1024, 768);
    }

    /** The view last activated in this window. */
    public View getLastActiveView()
    {
        return _lastActiveView;
    }

    public void setLastActiveView(View view)
    {
        _lastActiveView = view;
    }

    public void addDynamicMenuListener(DynamicMenuListener l)
    {
        _dynamicMenuListeners.add(l);
    }

    public void removeDynamicMenuListener(DynamicMenuListener l)
    {
        _dynamicMenuListeners.remove(l);
    }

    public List<DynamicMenuListener> getDynamicMenuListeners()
    {
        return new ArrayList<DynamicMenuListener>(_dynamicMenuListeners);
    }

    /** An off-screen image; one the window cannot make yet (not shown) is made in memory. */
    @Override
    public Image createImage(int width, int height)
    {
        Image image = super.createImage(width, height);
        if (image == null && width > 0 && height > 0)
        {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }
        return image;
    }
}
