package oracle.jdevimpl.webapp.editor;

import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.Context;
import oracle.jdevimpl.webapp.IdeHelper;

/**
 * Background load of the XML context for the editor's IDE context.
 */
class ContextLoadTask implements Runnable {
  ContextLoadTask(AbstractWebAppEditor editor, Context context) {
    this.editor = editor;
    ideContext = context;
  }

  /**
   * The resume task is queued in the finally block, so it still runs after the next repaint when
   * loading the XML context throws.
   */
  public void run() {
    try {      
      // The returned context is discarded; the call runs only for its side effect of loading the
      // XML context off the UI thread.
      JDevXmlContext.getXmlContext(ideContext);
    }
    finally {                                    
      // Finish loading of context and resume audit, in that order.
      IdeHelper.invokeLaterAfterRepaint(new AuditResumeTask(this));
    }
  }
  
  final Context ideContext;
  final AbstractWebAppEditor editor;
}
