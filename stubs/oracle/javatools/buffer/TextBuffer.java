// Stand-in for the host IDE's text buffer (oracle.javatools.buffer.TextBuffer); not the host's code.
package oracle.javatools.buffer;

/**
 * An editable run of characters with read and write locks; every change raises the change id.
 */
public interface TextBuffer extends ReadTextBuffer
{
    void readLock();

    void readUnlock();

    void writeLock();

    void writeUnlock();

    /** Rises with every change, so a reader can tell whether the text moved on. */
    int getChangeId();

    void insert(int offset, String text);

    void remove(int offset, int count);

    /** Replaces the whole text. */
    void setText(String text);
}
