// Stand-in for the host IDE's text buffer factory (oracle.javatools.buffer); not the host's code.
package oracle.javatools.buffer;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Makes text buffers over strings.
 */
public final class TextBufferFactory
{
    private TextBufferFactory()
    {
    }

    public static ReadTextBuffer createReadTextBuffer(String text)
    {
        return new StringTextBuffer(text);
    }

    public static TextBuffer createTextBuffer()
    {
        return new StringTextBuffer("");
    }

    public static TextBuffer createTextBuffer(String text)
    {
        return new StringTextBuffer(text);
    }

    private static final class StringTextBuffer implements TextBuffer
    {
        private final StringBuilder _text;
        private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
        private volatile int _changeId;

        StringTextBuffer(String text)
        {
            _text = new StringBuilder(text != null ? text : "");
        }

        public synchronized int getLength()
        {
            return _text.length();
        }

        public synchronized char getChar(int offset)
        {
            return _text.charAt(offset);
        }

        public synchronized char[] getChars(int offset, int count)
        {
            char[] chars = new char[count];
            _text.getChars(offset, offset + count, chars, 0);
            return chars;
        }

        public synchronized String getString(int offset, int count)
        {
            return _text.substring(offset, offset + count);
        }

        public synchronized String getText()
        {
            return _text.toString();
        }

        public void readLock()
        {
            _lock.readLock().lock();
        }

        public void readUnlock()
        {
            _lock.readLock().unlock();
        }

        public void writeLock()
        {
            _lock.writeLock().lock();
        }

        public void writeUnlock()
        {
            _lock.writeLock().unlock();
        }

        public int getChangeId()
        {
            return _changeId;
        }

        public synchronized void insert(int offset, String text)
        {
            _text.insert(offset, text);
            _changeId++;
        }

        public synchronized void remove(int offset, int count)
        {
            _text.delete(offset, offset + count);
            _changeId++;
        }

        public synchronized void setText(String text)
        {
            _text.setLength(0);
            _text.append(text != null ? text : "");
            _changeId++;
        }

        @Override
        public String toString()
        {
            return getText();
        }
    }
}
