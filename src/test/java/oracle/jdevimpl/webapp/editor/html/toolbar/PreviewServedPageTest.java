/*
 * Tests that Preview, clicked with the caret in paragraph p1, sends the browser to the page's
 * address on the design-time web server, that the server answers with the page, and that Preview's
 * save keeps a JSP's directives, DOCTYPE and head. The served checks take the last URL the browser
 * runner recorded and fetch it with a bare HTTP request. The save checks read the page file back
 * from disk after the click.
 */
package oracle.jdevimpl.webapp.editor.html.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import oracle.ide.model.Project;
import oracle.ide.webbrowser.BrowserRunner;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeFixture;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;

import org.junit.Test;

/**
 * For a page the design-time web application knows, preview asks the browser for the
 * page's address on the design-time web server, and that server serves the page.
 */
public class PreviewServedPageTest
{
  @Test
  public void previewOfARenderedPageGoesThroughTheDesignTimeWebServer() throws Exception
  {
    AbstractWebAppEditor editor = ToolbarFixture.open("preview.xhtml");
    try
    {
      // what the design-time engine records for a page it has rendered
      DesignTimeWebApp webApp = DesignTimeUtil.getDesignTimeWebApp(editor.getContext().getProject());
      String requestURI = "/preview.xhtml";
      // The node's external URL is mapped to the request URI, and the three attributes below are
      // keyed by that URI plus a suffix, for example "/preview.xhtml:ENCODING".
      webApp.setAttribute(editor.getContext().getNode().getURL().toExternalForm(), requestURI);
      webApp.setAttribute(requestURI + ":OVIEWDOCUMENT", editor.getEditor().getViewDocument());
      webApp.setAttribute(requestURI + ":PATHINFO", "");
      webApp.setAttribute(requestURI + ":ENCODING", "UTF-8");

      ToolbarFixture.caret(editor, "p1", 3);
      ToolbarFixture.click(editor, ToolbarIdeCommands.PREVIEW_CMD_ID);
      List<URL> requests = BrowserRunner.getBrowserRunner().getRequestedURLs();
      // The last entry is the one Preview just asked for; an empty list would throw
      // IndexOutOfBoundsException here.
      URL page = requests.get(requests.size() - 1);
      assertEquals(new URL("http://localhost:" + webApp.getWebServerPort() + requestURI), page);

      String served = _get(page);
      // The text read back holds the status line and headers as well as the page, so contains
      // looks for the p1 tag anywhere in it; the whole response is the failure message.
      assertTrue(served, served.contains("<p id=\"p1\""));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /** A JSP page in a folder of the web root is asked for at its path under the web root. */
  @Test
  public void previewOfAJspInASubfolderAsksForItsServedAddress() throws Exception
  {
    Project project = DesignTimeFixture.project("public_html/sub/page.jsp",
                                                "<html><body><p id=\"p1\">Served</p></body></html>");
    AbstractWebAppEditor editor = DesignTimeFixture.open(DesignTimeFixture.file(project, "public_html/sub/page.jsp"));
    try
    {
      ToolbarFixture.caret(editor, "p1", 3);
      ToolbarFixture.click(editor, ToolbarIdeCommands.PREVIEW_CMD_ID);
      List<URL> requests = BrowserRunner.getBrowserRunner().getRequestedURLs();
      URL page = requests.get(requests.size() - 1);
      int port = DesignTimeUtil.getDesignTimeWebApp(project).getWebServerPort();
      // The file public_html/sub/page.jsp is expected at /sub/page.jsp, because public_html is the
      // web root and is left out of the path.
      assertEquals(new URL("http://localhost:" + port + "/sub/page.jsp"), page);
      String served = _get(page);
      assertTrue(served, served.contains("Served"));
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /** A JSP page whose directives stand before its DOCTYPE is saved for the preview as it was written. */
  @Test
  public void previewOfAJspWithADoctypeSavesItsHeadAndDoctype() throws Exception
  {
    String saved = _savedByPreview("<%@ page contentType=\"text/html\" %>\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" +
                                   "<html><head><title>T</title></head><body><p id=\"p1\">Served</p></body></html>");
    assertTrue(saved, saved.startsWith("<%@ page contentType=\"text/html\" %>\n<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n" +
                                       "<html><head><title>T</title></head><body>"));
  }

  /** A JSP page whose directives stand between its DOCTYPE and html keeps its head when saved. */
  @Test
  public void previewOfAJspWithDirectivesAfterItsDoctypeSavesItsHead() throws Exception
  {
    String saved = _savedByPreview("<!DOCTYPE html>\n<%@ page contentType=\"text/html\" %>\n" +
                                   "<html><head><title>T</title></head><body><p id=\"p1\">Served</p></body></html>");
    // The expected start keeps the newline after the DOCTYPE but has none after the page
    // directive, where the source given above has one.
    assertTrue(saved, saved.startsWith("<!DOCTYPE html>\n<%@ page contentType=\"text/html\" %><html><head><title>T</title></head><body>"));
  }

  /** The page's text as Preview saves it. */
  private static String _savedByPreview(String text) throws Exception
  {
    Project project = DesignTimeFixture.project("page.jsp", text);
    java.io.File file = DesignTimeFixture.file(project, "page.jsp");
    AbstractWebAppEditor editor = DesignTimeFixture.open(file);
    try
    {
      ToolbarFixture.caret(editor, "p1", 3);
      ToolbarFixture.click(editor, ToolbarIdeCommands.PREVIEW_CMD_ID);
      // The file is read as soon as the click returns from the event thread, so the text checked
      // is whatever is on disk at that moment.
      return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
    finally
    {
      PageFixture.close(editor);
    }
  }

  /**
   * Fetches the page with an HTTP/1.0 GET and no keep-alive, so the server closes the connection
   * after answering and readAllBytes ends at that close. It returns the whole response, headers
   * included, decoded as UTF-8.
   */
  private static String _get(URL page) throws Exception
  {
    Socket socket = new Socket(page.getHost(), page.getPort());
    try
    {
      OutputStream out = socket.getOutputStream();
      out.write(("GET " + page.getPath() + " HTTP/1.0\r\nUser-Agent: Mozilla/5.0\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
      out.flush();
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
    finally
    {
      // Closing in finally also frees the socket when the write or the read fails.
      socket.close();
    }
  }
}
