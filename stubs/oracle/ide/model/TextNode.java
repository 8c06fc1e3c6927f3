// Stand-in for the host IDE's node model (oracle.ide.model); not the host's code.
package oracle.ide.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;

import oracle.ide.net.URLFileSystem;
import oracle.ide.util.IdeUtil;
import oracle.javatools.buffer.TextBuffer;
import oracle.javatools.buffer.TextBufferFactory;

/**
 * A document held as text: the text is read from the URL into a text buffer on first use and
 * written back on save.
 */
public class TextNode extends Node
{
    private TextBuffer _buffer;

    public TextNode()
    {
    }

    public TextNode(URL url)
    {
        super(url);
    }

    /** The node's text buffer, loaded from the URL (empty when the file cannot be read). */
    public synchronized TextBuffer acquireTextBuffer()
    {
        if (_buffer == null)
        {
            _buffer = TextBufferFactory.createTextBuffer(readText());
        }
        return _buffer;
    }

    public void releaseTextBuffer()
    {
    }

    /** The whole text. */
    public String getText()
    {
        return acquireTextBuffer().getText();
    }

    /** A reader over the text. */
    public Reader getReader() throws IOException
    {
        return new StringReader(acquireTextBuffer().getText());
    }

    /** The encoding the text is read and written in. */
    public String getSaveEncoding()
    {
        return IdeUtil.getIdeEncoding();
    }

    @Override
    protected void openImpl() throws IOException
    {
        acquireTextBuffer();
    }

    @Override
    protected synchronized void closeImpl() throws IOException
    {
        _buffer = null;
    }

    /** Reloads the text from the URL into the node's buffer, a change of its text; observers get OBJECT_RELOADED. */
    @Override
    public void revert() throws IOException
    {
        if (isOpen())
        {
            acquireTextBuffer().setText(readText());
            notifyObservers(this, new UpdateMessage(UpdateMessage.OBJECT_RELOADED, this));
        }
    }

    @Override
    protected void saveImpl(OutputStream out) throws IOException
    {
        Writer w = new OutputStreamWriter(out, getSaveEncoding());
        w.write(acquireTextBuffer().getText());
        w.flush();
    }

    private String readText()
    {
        URL url = getURL();
        if (url == null || !URLFileSystem.exists(url))
        {
            return "";
        }
        try
        {
            InputStream in = URLFileSystem.openInputStream(url);
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; )
                {
                    bytes.write(chunk, 0, n);
                }
                return bytes.toString(getSaveEncoding());
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return "";
        }
    }
}
