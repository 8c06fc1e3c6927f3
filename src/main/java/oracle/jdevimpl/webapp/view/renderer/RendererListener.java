/*
 * Empty callback hooks for rendering progress, so subclasses override only the events they need.
 * The three constants are state codes for renderingFinished.
 */
package oracle.jdevimpl.webapp.view.renderer;

public abstract class RendererListener {
    public static final int RENDERING_SUCCESS = 0;
    public static final int RENDERING_FAILED = 1;
    public static final int RENDERING_STOPPED = 2;

    public void renderingStarted() {
    }

    public void renderingFinishing() {
    }

    public void renderingInProgress(String progressString)
    {
    }

    public void renderingFinished(int state) {
    }
}
