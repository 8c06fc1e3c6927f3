package oracle.jdevimpl.webapp.view.layout;

/**
 * Layout listener interface
 */
public interface LayoutListener
{

    /**
     * Notify layout is finished
     * 
     * @param interrupted is layout interrupted
     */
    public void layoutFinished(boolean interrupted);

    /**
     * Notify layout started
     */
    public void layoutStarted();
}
