package oracle.jdevimpl.webapp.design.view;

import oracle.bali.xml.model.XmlModelEvent;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.DomProxyViewDocument;
import oracle.jdevimpl.webapp.model.content.dom.view.proxy.ViewDocumentSyncTask;

import org.w3c.dom.Node;

/**
 * This view document synchronization engine brings a model into synch based on a partial, 
 * subdom level update
 *
 */
public class PartialUpdateSyncTask extends ViewDocumentSyncTask
{

    public PartialUpdateSyncTask() 
    {
      super();
    }
    
    /**
     * Fixed rank of this task relative to other sync tasks.
     */
    public float getSuitibilityRank() { return 10.0f; }
    public boolean syncViewDocument(XmlModelEvent event, DomProxyViewDocument viewDocument)
    {
      // A whole-document change is never handled here; returning false leaves it to another task.
      if (!event.isDomDocumentChanged())
      {
        // Only structure or attribute changes below a change root can be applied as a partial
        // update.
        if (!event.isDomStructureChanged() && !event.isDomAttributeChanged())
          // neither structure nor attributes changed; not handled here
          return false;
        // change root node
        Node changeRoot = event.getChangeRoot();
        // update partially the model
        return syncViewDocument(changeRoot, viewDocument);
      }
      return false;   
    }

    
    /*
     * Do a partial update of the view model tree based on a change made to the 
     * contained dom
     * @param changeRoot the root node in  dom tree which contains all change nodes
     * @param viewDocument the view document to sync
     * @return true if the operation succeded.
     */
    public static boolean syncViewDocument(Node changeRoot, 
                                           DomProxyViewDocument viewDocument)
    {
        // try to update the doc partially
        DomDesignTimeViewDocument dtViewDocument = 
            (DomDesignTimeViewDocument)viewDocument;
        // The result reports whether the partial update succeeded.
        return dtViewDocument.updateTree(changeRoot);    
    }
} // end PartialUpdateSyncTask
