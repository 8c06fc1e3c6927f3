// Stand-in for the host IDE's read-only text buffer (oracle.javatools.buffer); not the host's code.
package oracle.javatools.buffer;

/**
 * Read access to a run of characters.
 */
public interface ReadTextBuffer
{
    int getLength();

    char getChar(int offset);

    /** A copy of the characters from offset, count of them. */
    char[] getChars(int offset, int count);

    String getString(int offset, int count);

    /** The whole text. */
    String getText();
}
