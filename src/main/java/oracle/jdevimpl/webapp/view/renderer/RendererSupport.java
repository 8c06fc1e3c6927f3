/*
 * Keeps a listener list and broadcasts rendering events to it. On add, null and already registered
 * listeners are ignored. Each broadcast reaches every listener in registration order. An exception
 * from one listener is reported through FeedbackManager and does not stop the others.
 */
package oracle.jdevimpl.webapp.view.renderer;

import java.util.concurrent.CopyOnWriteArrayList;

import oracle.ide.feedback.FeedbackManager;

public class RendererSupport {
    /**
     * Copy-on-write lets the broadcast loops iterate a snapshot without locking, even while
     * listeners are being added or removed.
     */
    private CopyOnWriteArrayList<RendererListener> _mListeners =
        new CopyOnWriteArrayList<RendererListener>();

    /**
     * Synchronized so the contains check and the add cannot interleave and register one listener
     * twice.
     */
    public synchronized void addRendererListener(RendererListener listener) {
        if (listener == null) {
            return;
        }

        if (!_mListeners.contains(listener)) {
            _mListeners.add(listener);
        }
    }

    public synchronized void removeRendererListener(RendererListener listener) {
        if (listener == null) {
            return;
        }

        _mListeners.remove(listener);
    }

    public void startRendering() {
        for (RendererListener rendererListener : _mListeners) {
            try {
                rendererListener.renderingStarted();
            } catch (Exception e) {
                FeedbackManager.reportException(e);
            }
        }
    }

    public void finishingRendering() {
        for (RendererListener rendererListener : _mListeners) {
            try {
                rendererListener.renderingFinishing();
            } catch (Exception e) {
                FeedbackManager.reportException(e);
            }
        }
    }

    public void endRendering(int state) {
        for (RendererListener rendererListener : _mListeners) {
            try {
                rendererListener.renderingFinished(state);
            } catch (Exception e) {
                FeedbackManager.reportException(e);
            }
        }
    }
}
