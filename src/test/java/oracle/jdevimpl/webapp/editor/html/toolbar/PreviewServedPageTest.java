package oracle.jdevimpl.webapp.editor.html.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import oracle.ide.webbrowser.BrowserRunner;
import oracle.jdevimpl.webapp.PageFixture;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.editor.AbstractWebAppEditor;

import org.junit.Test;

/**
 * Job 19 for a page the design-time web application knows: preview asks the browser for the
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
      webApp.setAttribute(editor.getContext().getNode().getURL().toExternalForm(), requestURI);
      webApp.setAttribute(requestURI + ":OVIEWDOCUMENT", editor.getEditor().getViewDocument());
      webApp.setAttribute(requestURI + ":PATHINFO", "");
      webApp.setAttribute(requestURI + ":ENCODING", "UTF-8");

      ToolbarFixture.caret(editor, "p1", 3);
      ToolbarFixture.click(editor, ToolbarIdeCommands.PREVIEW_CMD_ID);
      List<URL> requests = BrowserRunner.getBrowserRunner().getRequestedURLs();
      URL page = requests.get(requests.size() - 1);
      assertEquals(new URL("http://localhost:" + webApp.getWebServerPort() + requestURI), page);

      Socket socket = new Socket(page.getHost(), page.getPort());
      try
      {
        OutputStream out = socket.getOutputStream();
        out.write(("GET " + requestURI + " HTTP/1.0\r\nUser-Agent: Mozilla/5.0\r\n\r\n")
                  .getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = socket.getInputStream();
        String served = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(served, served.contains("<p id=\"p1\""));
      }
      finally
      {
        socket.close();
      }
    }
    finally
    {
      PageFixture.close(editor);
    }
  }
}
