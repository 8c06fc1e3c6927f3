package oracle.jdevimpl.webapp.editor;

/**
 * Sets the delayed context on the editor and then resumes background audits.
 */
class AuditResumeTask implements Runnable {
  AuditResumeTask(ContextLoadTask task) {
    contextLoadTask = task;
  }

  public void run() {    
    // The finally block makes sure auditing resumes even when setting the delayed context throws,
    // so audits never stay suspended.
    try {
      contextLoadTask.editor.setDelayedContext(contextLoadTask.ideContext);
    }   
    finally {
      contextLoadTask.editor.resumeAudit();
    }            
  }
  
  final ContextLoadTask contextLoadTask;  
}
