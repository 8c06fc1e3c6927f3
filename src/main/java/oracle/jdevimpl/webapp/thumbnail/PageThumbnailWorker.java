/*
 * Produces thumbnail images of a page's layout editor as a SwingWorker. The background thread
 * finds the layout editor and publishes it to the event thread, then blocks on a one-slot queue
 * until a list of images, possibly empty, is placed there. On the event thread, process prepares
 * the editor and sizes its viewport, then either captures images at once or waits. It waits
 * through listeners for the view document becoming up to date or for layout finishing, each backed
 * by a one-shot Swing timer. Whichever path finishes first sets imagePublished and queues the
 * result; later arrivals only detach, and done then notifies the callback.
 */
package oracle.jdevimpl.webapp.thumbnail;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.SwingWorker;
import javax.swing.Timer;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.view.View;
import oracle.jdeveloper.webapp.designer.PageThumbnail;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.util.Debug;
import oracle.jdevimpl.webapp.view.DisplayManager;
import oracle.jdevimpl.webapp.view.layout.LayoutListener;

abstract class PageThumbnailWorker
  extends SwingWorker<List<Image>, XmlGuiEditor> {

  private static final int LAYOUT_TIMEOUT = 10000;

  /**
   * Swing timer delays are in milliseconds: 10000 * 24 = 240000 ms, so the up-to-date wait is four
   * minutes against ten seconds for layout.
   */
  private static final int UPDATE_TIMEOUT = LAYOUT_TIMEOUT * 24;

  private final Dimension pageViewportSize;

  private final ImageProducer imageProducer;
  
  private final PageThumbnail.ThumbnailCallback callback;

  private final Map<String, Object> requestAttributes;

  /**
   * Hand-off between the event thread and doInBackground, which blocks in take until exactly one
   * result arrives; the exception recorded before a value is queued is visible to the reader after
   * take, by the queue's memory-consistency guarantee.
   */
  private ArrayBlockingQueue<List<Image>> imageQueue = new ArrayBlockingQueue<List<Image>>(1);
  private XmlGuiEditor pageEditor;
  
  /**
   * Set once a result, real or empty, has been queued; listeners and timers check it so a late
   * event neither queues again nor recaptures.
   */
  private boolean imagePublished;
  private Exception exceptionGettingSnapshot;

  /**
   * Timer for handling timeout for OViewDocument.upToDate to be true.
   */
  private Timer viewUpToDateTimeOutTimer;
  private PropertyChangeListener viewUpToDateListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent evt) {
      if (imagePublished) {
        pageEditor.getViewDocument().removePropertyChangeListener(this);
        return;
      }
      // The identity test matches only the Boolean.TRUE instance, which autoboxing and
      // Boolean.valueOf yield.
      if ("upToDate".equals(evt.getPropertyName()) && Boolean.TRUE == evt.getNewValue()) {
        pageEditor.getViewDocument().removePropertyChangeListener(this);
        // Stopping the timer keeps it from later queueing an empty list over this path.
        if (viewUpToDateTimeOutTimer != null) {
          viewUpToDateTimeOutTimer.stop();
          viewUpToDateTimeOutTimer = null;
        }
        modelReady(pageEditor);
      }
    }
  };


  /**
   * Timer for handling timeout for valid layout.
   */
  private Timer validLayoutTimeOutTimer;
  private LayoutListener validLayoutListener = new LayoutListener() {
    public void layoutStarted() {
    }

    public void layoutFinished(boolean interrupted) {
      if (imagePublished) {
        pageEditor.getViewManager().getLayout().removeLayoutListener(this);
        return;
      }
      // An interrupted layout is ignored and the listener stays attached until a complete layout
      // or the timeout.
      if (!interrupted) {
        pageEditor.getViewManager().getLayout().removeLayoutListener(this);
        if (validLayoutTimeOutTimer != null) {
          validLayoutTimeOutTimer.stop();
          validLayoutTimeOutTimer = null;
        }
        viewReady(pageEditor);
      }
    }
  };

  PageThumbnailWorker(Dimension pageViewportSize,
                      Map<String, Object> requestAttributes,
                      ImageProducer imageProducer,
                      PageThumbnail.ThumbnailCallback callback) {
    this.pageViewportSize = pageViewportSize;
    this.requestAttributes = requestAttributes;
    this.imageProducer = imageProducer;
    this.callback = callback;
  }

  protected abstract JDevXmlContext getXmlContext() throws ThumbnailFailedException;

  @Override
  protected List<Image> doInBackground() throws ThumbnailFailedException {
    // A ThumbnailFailedException here or below becomes the worker's failure, seen by get as an
    // ExecutionException.
    final JDevXmlContext xmlContext = getXmlContext();
    XmlGui xmlGui = xmlContext.getGui(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
    if (!(xmlGui instanceof XmlGuiEditor)) {
      throw new ThumbnailFailedException("Can not create Page Editor.");
    }
    XmlGuiEditor editor = (XmlGuiEditor)xmlGui;
    // Only one editor is ever published, so process reads just the first chunk.
    publish(editor);
    List<Image> images = null;
    try {
      // An interrupt, such as from cancel(true), leaves images null; the flag is restored for the
      // caller.
      images = imageQueue.take();
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
    // An empty result without a recorded exception is returned as is, as after a timeout; with
    // one, it becomes a failure.
    if ((images == null || images.isEmpty()) &&
        exceptionGettingSnapshot != null) {
      throw new ThumbnailFailedException("Can not get snapshot from the Page Editor.", exceptionGettingSnapshot);
    }
    return images;
  }


  @Override
  protected void process(List<XmlGuiEditor> chunks) {
    // If preparation throws, an empty list is queued so the blocked background thread always
    // wakes.
    boolean ok = false;
    try {
      pageEditor = chunks.get(0);
      ok = editorReady(pageEditor);
    } catch (Exception exc) {
      exceptionGettingSnapshot = exc;
    } finally {
      if (!ok) {
        imageQueue.add(Collections.<Image>emptyList());
        imagePublished = true;
      }
    }
  }

  private boolean editorReady(XmlGuiEditor pageEditor) {
    if (Debug.DTE_BACKGROUND_EXECUTION) {
      OViewDocument viewDocument = pageEditor.getViewDocument();
      if (!requestAttributes.isEmpty()) {
        pageEditor.getEditorContext().setState("request_attributes", requestAttributes);
      }
      // The document is rebuilt only when stale; deactivate runs in finally even when a wait is
      // armed, and the later "upToDate" event resumes through modelReady.
      boolean rebuild = !viewDocument.isUpToDate();
      viewDocument.activate(rebuild);
      try {
        if (viewDocument.isUpToDate()) {
          return modelReady(pageEditor);
        }
        viewDocument.addPropertyChangeListener(viewUpToDateListener);
        viewUpToDateTimeOutTimer = addTimeOutListener(null, UPDATE_TIMEOUT);
        // True means a wait is armed and the result comes later from the listener or the timer.
        return true;
      } finally {
        viewDocument.deactivate();
      }
      
    } else {
    // The editor is enabled only while capturing, then restored to its prior state.
    final boolean wasEanbled = pageEditor.isEnabled();
    if (!requestAttributes.isEmpty()) {
      pageEditor.getEditorContext().setState("request_attributes", requestAttributes);
    }
    pageEditor.setEnabled(true);
    try {
        return modelReady(pageEditor);
    } finally {
      pageEditor.setEnabled(wasEanbled);
    }
    }
  }

  private boolean modelReady(XmlGuiEditor pageEditor) {
    // Size selection example: a shown editor with a 0x0 view inside an 800x600 IDE view gets
    // 800x600; a hidden editor with no owning view falls through to pageViewportSize.
    pageEditor.updateShownContent(false);

    // A hidden editor's size is the one an earlier thumbnail gave it, not a view's
    Dimension d = pageEditor.isShown() ? pageEditor.getViewManager().getViewDimension() : new Dimension();

    //Start with the size of the embedded view
    View ideView = pageEditor.getOwningJDevView();
    if (ideView != null) {
      if (pageEditor.isShown()) {
        if (d.width == 0 || d.height == 0) {
          d = ideView.getGUI().getSize();
        }
      } else {
        // Use other available space, e.g, as from the JDev view
        d = ideView.getGUI().getSize();
      }
    }

    // If no size yet, use the page viewport
    if (d.width == 0 || d.height == 0) {
      d = pageViewportSize;
    }

    DisplayManager viewManager = pageEditor.getViewManager();
    viewManager.setViewportDimension(d);

    // With an invalid layout the listener is attached and image loading is asked to report; if
    // every image is already loaded, capture proceeds now and the listener later sees
    // imagePublished and detaches, otherwise a ten-second timeout is armed.
    if (!viewManager.isLayoutValid()) {
      viewManager.getLayout().addLayoutListener(validLayoutListener);
      viewManager.getImageHelper().informOnImagesDone();
      if (!viewManager.getImageHelper().allImagesLoaded()) {
        validLayoutTimeOutTimer = addTimeOutListener(null, LAYOUT_TIMEOUT);
        return true;
      }
    }
    
    return viewReady(pageEditor);
  }

  private boolean viewReady(XmlGuiEditor pageEditor) {
    boolean ok = false;
    try {
    final DisplayManager viewManager = pageEditor.getViewManager();
          // A null or empty list leaves ok false, so finally queues an empty list.
          List<Image> images = imageProducer.createImages(pageEditor);
          if (images != null && !images.isEmpty()) {
            boolean imagesLoaded = viewManager.getImageHelper().allImagesLoaded();
            if (imagesLoaded) {
              ok = imageQueue.offer(images);
              imagePublished = true;
            } else {
              // Images exist but some page images are still loading: the layout listener
              // recaptures through viewReady once a layout completes, or the timer queues an empty
              // list.
              viewManager.getLayout().addLayoutListener(validLayoutListener);
              viewManager.getImageHelper().informOnImagesDone();
              if (viewManager.getImageHelper().allImagesLoaded()) {
                ok = imageQueue.offer(images);
                imagePublished = true;
              } else {
                validLayoutTimeOutTimer = addTimeOutListener(null, LAYOUT_TIMEOUT);
                ok = true;
              }
            }
          }
    } catch (Exception exc) {
      exceptionGettingSnapshot = exc;
    } finally {
      if (!ok) {
        imageQueue.add(Collections.<Image>emptyList());
        imagePublished = true;
      }
    }
    // A result is queued or a wait armed either way (modelReady's contract).
    return true;
  }

  private List<Image> getSnapshots(XmlGuiEditor pageEditor) {    
        List<Image> images =
          imageProducer.createImages(pageEditor);
          
        return images;
  }

  /**
   * Runs on the event thread after doInBackground ends by result, exception or cancellation, so
   * the callback is told in every case.
   */
  @Override
  protected void done() {
    super.done();
    callback.done();
  }

  /**
   * One-shot timer firing on the event thread; stopping the returned timer cancels it.
   */
  private Timer addTimeOutListener(Runnable callback, int timeout) {
    Timer timer = new Timer(timeout, new SafetyActionListener(callback));
    timer.setRepeats(false);
    timer.start();
    return timer;
  }

  private class SafetyActionListener implements ActionListener {
    
    private Runnable callback;

    SafetyActionListener(Runnable callback) {
      this.callback = callback;
    }

    SafetyActionListener() {
      this(null);
    }

    /**
     * The finally queues an empty list even if the callback throws, and offer is used so an
     * already-filled slot is left untouched.
     */
    public void actionPerformed(ActionEvent e) {
      try {
      if (callback != null)
        callback.run();
      } finally {
        if (!imagePublished) {
          imagePublished = true;
          imageQueue.offer(Collections.<Image>emptyList());
        }
      }
    }
  }
}
