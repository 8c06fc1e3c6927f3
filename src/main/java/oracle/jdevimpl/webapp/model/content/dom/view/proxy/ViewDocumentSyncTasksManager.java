package oracle.jdevimpl.webapp.model.content.dom.view.proxy;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeSet;

import oracle.bali.xml.model.XmlModelEvent;
import oracle.bali.xml.share.PropertyChange;

/**
 * Holds the registered sync tasks, sorted highest rank first, and hands model events to them until
 * one handles the event.
 */
public final class ViewDocumentSyncTasksManager  {
    public boolean updateFromEvent(
            XmlModelEvent mutableEvent,
            DomProxyViewDocument viewDocument
            ) {
        // pick out the one that is passed in in the ViewDocumentSyncTask as
        // that represents the originator and we should let him do a first shot ...
        PropertyChange syncTaskChange =
            mutableEvent.getPropertyChange( "ViewDocumentSyncTask" );
        if( syncTaskChange != null ) {
             ViewDocumentSyncTask syncTask = (ViewDocumentSyncTask) syncTaskChange.getNewValue();
            if( syncTask != null ) {
                // The originating task may adjust the event before it tries to sync.
                syncTask.updateModelEvent( mutableEvent, viewDocument );
                boolean synced = syncTask.syncViewDocument( mutableEvent, viewDocument );
                if( synced ) {
                    // early exit ...
                    return true;
                }
            }
        }

        // ok we got here, so now we have to walk the tasks in rank order ...

        for( ViewDocumentSyncTask task : m_Tasks  ) {
            // Every task gets to update the event before any task tries to sync, so each sync sees
            // the final event.
            task.updateModelEvent( mutableEvent, viewDocument );
         }

        // The first task that returns true stops the walk; later tasks are not called.
        for( ViewDocumentSyncTask task : m_Tasks  ) {
            boolean synced = task.syncViewDocument( mutableEvent, viewDocument );
            if( synced ) {
                // early exit ...
                return true;
            }
        }
        return false; // no one got it ...
    }

    public void registerViewDocumentSyncTask(
            ViewDocumentSyncTask task ) {
        // The set is a TreeSet, so adding the same task twice keeps just one entry.
        m_Tasks.add( task );
    }

    public void unregisterViewDocumentSyncTask(
            ViewDocumentSyncTask task ) {
        m_Tasks.remove( task );
    }

    /**
     * Ordering comes only from the comparator, so a task's rank must not change while it is
     * registered, or remove will not find it.
     */
    private Collection<ViewDocumentSyncTask> m_Tasks =
        new TreeSet<ViewDocumentSyncTask>( new SyncTaskComparator() );

    private static class SyncTaskComparator
        implements Comparator<ViewDocumentSyncTask> {

        public int compare(
            ViewDocumentSyncTask task1,
            ViewDocumentSyncTask task2 ) {
            // short circut
            if( task1 == task2 ) return 0;

            // deviate from usual routine i.e.
            //  task1 - task2 as we want hightest first,
            float rankDiff = task2.getSuitibilityRank() - task1.getSuitibilityRank();
            // Higher rank sorts first, e.g. ranks 1000 and 100 give 1 when task1 is the 100 one.
            if( rankDiff > 0.0f ) return 1;
            if( rankDiff < 0.0f ) return -1;
            // equal, use hash code to avoid collisions ...
            return  task2.hashCode() - task1.hashCode();
        }
    }
}
