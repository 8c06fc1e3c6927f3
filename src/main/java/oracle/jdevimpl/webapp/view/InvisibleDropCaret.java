package oracle.jdevimpl.webapp.view;

import oracle.jdevimpl.webapp.editor.ViewManager;

/**
 * DropCaret implementation that is never visible.
 */
public class InvisibleDropCaret extends DropCaret 
{
    /**
     * Creates a new instance of this class.
     * @param viewManager The view manager.
     */
     public InvisibleDropCaret(ViewManager viewManager)
     {
         super(viewManager);
     }

    /**
     * Left empty so that nothing is ever installed, drawn or removed.
     */
    public void install()
    {

    }

    public void update(PositionInfo position)
    {

    }

    public void uninstall()
    {

    }

}
