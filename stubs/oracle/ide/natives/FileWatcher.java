// Stand-in for the host IDE's file watching (oracle.ide.natives); not the host's code.
package oracle.ide.natives;

import java.net.URL;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Timer;
import java.util.TimerTask;

import oracle.ide.net.URLFileSystem;

/**
 * Watches one file for changes: its modification time is checked every two seconds, and the
 * listener is told when it changed (event type MODIFIED) or was deleted (DELETED).
 */
public class FileWatcher
{
    public static final int CREATED = 1;
    public static final int DELETED = 2;
    public static final int MODIFIED = 3;

    private static final long PERIOD = 2000L;
    private static final Timer _timer = new Timer("FileWatcher", true);

    /** A change of a watched file. */
    public static class FileEvent extends EventObject
    {
        private final URL _url;
        private final int _type;

        public FileEvent(FileWatcher source, URL url, int type)
        {
            super(source);
            _url = url;
            _type = type;
        }

        public URL getFileURL()
        {
            return _url;
        }

        public int getEventType()
        {
            return _type;
        }
    }

    /** Told of the changes of a watched file. */
    public interface FileListener extends EventListener
    {
        void fileUpdate(FileEvent event);

        void watchCancelled(FileEvent event);
    }

    private final URL _url;
    private final FileListener _listener;
    private final TimerTask _task;
    private long _lastModified;
    private boolean _existed;

    private FileWatcher(URL url, FileListener listener)
    {
        _url = url;
        _listener = listener;
        _existed = URLFileSystem.exists(url);
        _lastModified = URLFileSystem.lastModified(url);
        _task = new TimerTask()
        {
            public void run()
            {
                check();
            }
        };
    }

    public static FileWatcher createFileWatcher(URL url, FileListener listener)
    {
        FileWatcher watcher = new FileWatcher(url, listener);
        _timer.schedule(watcher._task, PERIOD, PERIOD);
        return watcher;
    }

    /** Stops watching; the listener is told the watch was cancelled. */
    public static void destroyFileWatcher(FileWatcher watcher)
    {
        if (watcher != null && watcher._task.cancel())
        {
            watcher._listener.watchCancelled(new FileEvent(watcher, watcher._url, 0));
        }
    }

    private void check()
    {
        boolean exists = URLFileSystem.exists(_url);
        long modified = URLFileSystem.lastModified(_url);
        int type = 0;
        if (exists && !_existed)
        {
            type = CREATED;
        }
        else if (!exists && _existed)
        {
            type = DELETED;
        }
        else if (exists && modified != _lastModified)
        {
            type = MODIFIED;
        }
        _existed = exists;
        _lastModified = modified;
        if (type != 0)
        {
            _listener.fileUpdate(new FileEvent(this, _url, type));
        }
    }
}
