/*
 * Serves a file to URL-based readers by turning the connection URL's file part into an IDE node
 * and reading from that node. For text nodes the content comes from the node's text buffer,
 * encoded in the IDE encoding into an in-memory byte stream; other nodes supply their own input
 * stream. Calling connect first is optional: getInputStream and getHeaderField call it while no
 * node is held. Each node access sets the thread's context class loader to this class's loader and
 * restores the previous one afterwards.
 */
package oracle.jdevimpl.webapp.design;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Date;

import oracle.ide.model.Node;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.TextNode;
import oracle.ide.net.URLFactory;
import oracle.ide.util.IdeUtil;
import oracle.javatools.buffer.TextBuffer;

public class DesignTimeConnection extends URLConnection {
  /**
   * Null until connect succeeds; a failed connect also leaves it null, so later calls try again.
   */
  private Node node = null;

  protected DesignTimeConnection(URL url) {
    super(url);
  }

  public void connect() {
    Thread currentThread = Thread.currentThread();
    ClassLoader saveClassLoader = currentThread.getContextClassLoader();
    currentThread.setContextClassLoader(this.getClass().getClassLoader()); 

    try {
      // Only the file part of the URL is kept and rebuilt as a file URL, dropping this
      // connection's own protocol.
      URL u = URLFactory.newFileURL(url.getFile());
      node = NodeFactory.findOrCreate(u);
    }
    catch (Exception x) {
      // Any failure is swallowed and shows up as a missing node; getInputStream then reports
      // FileNotFoundException.
      node = null;
      return;
    }
    finally {
      // Runs on success and on failure, so the caller's context class loader is put back either
      // way.
      currentThread.setContextClassLoader(saveClassLoader);
    }
  }

  public InputStream getInputStream() throws IOException {
    if (node == null) {
      connect();
    }

    if (node != null) {

      Thread currentThread = Thread.currentThread();
      ClassLoader saveClassLoader = currentThread.getContextClassLoader();
      currentThread.setContextClassLoader(this.getClass().getClassLoader()); 
      try {

        if (!node.isOpen()) {
          // Opens the node before its first read so its content is loaded.
          node.open();
        }

        if (node instanceof TextNode) {
          TextNode tnode = (TextNode)node;
          TextBuffer textBuffer = tnode.acquireTextBuffer();
          try {
            int length = textBuffer.getLength();
            String jdkEncoding = IdeUtil.getIdeEncoding();
            char[] charData = textBuffer.getChars(0, length);
            // The character count is only the starting capacity; with multibyte encodings the
            // stream grows as needed.
            ByteArrayOutputStream byteOS = 
              new ByteArrayOutputStream(length);
            OutputStreamWriter osWriter = 
              new OutputStreamWriter(byteOS, jdkEncoding);
            osWriter.write(charData);
            osWriter.flush();
            byte[] byteData = byteOS.toByteArray();
            return new ByteArrayInputStream(byteData);
          } finally {
            // The buffer acquired above is released even if encoding fails.
            tnode.releaseTextBuffer();
          }
        } 
        else {
          return node.getInputStream();
        }
      }
      finally {
        currentThread.setContextClassLoader(saveClassLoader);
      }
    }
    else {
      throw new FileNotFoundException();
    }
  }

  public String getHeaderField(String name) {
    // Header names are matched exactly and case-sensitively; only last-modified and content-length
    // are answered, and everything else yields null.
    if (name.equals("last-modified")) {
      if (node == null) {
        connect();
      }

      if (node != null) {
        return new Date(node.getTimestamp()).toString();
      }
    } 
    else if (name.equals("content-length")) {
      if (node == null) {
        connect();
      }

      // A length is computed only for text nodes; for other nodes, or when no node could be found,
      // this falls through to null.
      if (node instanceof TextNode) {
        Thread currentThread = Thread.currentThread();
        ClassLoader saveClassLoader = currentThread.getContextClassLoader();
        currentThread.setContextClassLoader(this.getClass().getClassLoader()); 
        
        try {
          // The byte count of the buffer encoded with the IDE encoding, as getInputStream serves it.
          TextNode tnode = (TextNode)node;
          TextBuffer textBuffer = tnode.acquireTextBuffer();
          try {
            return Integer.toString(new String(textBuffer.getChars(0, textBuffer.getLength()))
                                    .getBytes(Charset.forName(IdeUtil.getIdeEncoding())).length);
          } finally {
            tnode.releaseTextBuffer();
          }
        } finally {
          currentThread.setContextClassLoader(saveClassLoader);
        }
      }
    }
    return null;
  }
}
