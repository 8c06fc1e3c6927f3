/*
 * Serves one browser connection for a design-time preview, answering one request per connection.
 * The constructor opens line-based streams on the socket and starts a low-priority thread whose
 * run reads the request header lines into a map, adds derived keys and then answers. If the web
 * app holds a view document under the request path, the document is rendered to HTML with
 * BrowserContentVisitorImpl and its markup is rewritten. Otherwise the path is served either
 * through the web app's servlet handling or as a file under the context path. Any failure results
 * in an empty or partial reply.
 */
package oracle.jdevimpl.webapp.design.browser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletResponse;

import oracle.ide.net.URLFileSystem;
import oracle.ide.util.IdeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.support.http.DesignTimeServletResponse;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;
import oracle.jdevimpl.webapp.util.ContentVisitorImpl;

/**
 * <p>Class to return JSP tempfiles at Declarative Design Time.
 * Two things are done in this process:</p>
 * <ol>
 *   <li>The design time view of the JSP/JSPX is rendered
 *       using a visitor to the human readable content</li>
 *   <li>The JSF Client resources are made to be included
 *       into the rendering</li>
 * </ol>
 * @see WebServer
 * @see BrowserContentVisitorImpl
 */
public class JDevClient implements Runnable 
{
    private BufferedReader in;
    private PrintStream out;
    private Socket socket;
    private Thread client = null;
    /**
     * Holds each header line keyed by its name (the request line is keyed by "GET" or "POST"),
     * plus derived keys such as DOCUMENT_PATH, DOCUMENT_URI and REMOTE_ADDR.
     */
    private HashMap info;
    private DesignTimeWebApp designTimeWebApp;
    
    /**
     * Returned by getField for any missing key, so callers compare against this value rather than
     * against null.
     */
    private static final String INVALID = "Invalid";
    /**
     * These suffixes are appended to a request path to form the attribute keys looked up on the
     * design-time web app, for example "/page.jsp:OVIEWDOCUMENT".
     */
    public static final String SUB_KEY_OVIEWDOCUMENT = 
      ":OVIEWDOCUMENT";
    public static final String SUB_KEY_PATHINFO = 
      ":PATHINFO";
    public static final String SUB_KEY_ENCODING = 
      ":ENCODING";
    private static final String META_TAG = 
      "<meta http-equiv='Content-Type' content='text/html; charset=windows-1252'/>";
    
    public JDevClient (Socket socket, 
               DesignTimeWebApp designTimeWebApp) 
    {
        this.designTimeWebApp = designTimeWebApp;
        info = new HashMap();
        this.socket = socket;
        try 
        {
            in = new BufferedReader
        (new InputStreamReader(socket.getInputStream()));
            out = new PrintStream(socket.getOutputStream());
        }
        catch (IOException e) 
        {
            try 
            {
                socket.close();
            } 
            catch (IOException ioe) 
            {
               return; 
            }
        }
        // The thread is started even when opening the streams failed and the socket was closed.
        start();
    }

    public void start () 
    {
        // The null check makes a second call to start a no-op, so at most one thread runs per
        // client.
        if (client == null) 
        {
            client = new Thread
            (this,
             "JspPreview server client for: " + 
               designTimeWebApp.getProject().getShortLabel());
            client.setPriority(Thread.MIN_PRIORITY);
            client.start();
        }
    }

    public void run () 
    {
        getRequest();
        processRequest();
        // Closing the stream from the socket's output stream also closes the socket, which ends
        // the reply for the browser.
        out.close();
    }

    private void processRequest() 
    {
        StringTokenizer tok;
        if (containsFieldKey("GET")) 
        {
            tok = new StringTokenizer(getField("GET"));
        }
        else 
        {
            // If neither GET nor POST was seen, getField gives "Invalid" and the first token is
            // that sentinel, caught just below.
            tok = new StringTokenizer(getField("POST"), " ");
        }
        // The first token of "/page.jsp?id=x HTTP/1.1" is "/page.jsp?id=x"; the protocol token is
        // never read.
        String requestURI = tok.nextToken();
        if (INVALID.equals(requestURI))
        {
            return;
        }
        if ("/favicon.ico".equals(requestURI))
        {
            // Faking it.
            out.print("");
            return;
        }
        String id = null;
        int paramIndex = requestURI.indexOf("?");
        if (paramIndex != -1)
        {
            // Skips the '?' and the next three characters, so "?id=a*b" gives "a*b", then "a:b"
            // after the replace below.
            id = requestURI.substring(paramIndex + 4);
            // Replace '*' with ':' for search key
            id = id.replaceAll("\\*", ":");
            requestURI = requestURI.substring(0, paramIndex);
        }
        try 
        {
            String key = requestURI + SUB_KEY_OVIEWDOCUMENT;
            // A stored view document means the path is a page under design; any other path falls
            // through to resource handling.
            OViewDocument oViewDocument = 
              (OViewDocument)designTimeWebApp.getAttribute(key);
            if (oViewDocument == null)
            {
                try
                {
                    handleResource(requestURI);
                    return;
                }
                catch (Exception ex)
                {
                   out.print("");
                   return;
                }
            }
            else
            {   
                try
                {
                    StringWriter dumpWriter = new StringWriter();
                    ContentVisitorImpl dump = 
                 new BrowserContentVisitorImpl(dumpWriter);
                    dump.visitContent(oViewDocument);
                    String dumpString = dumpWriter.toString();
                    // Remove the source node markers of text nodes
                    dumpString = dumpString.replaceAll("<!-- sourceNode=\"#text\"-->", "");
                    Object obj = designTimeWebApp.getServletContext().
                        getAttribute("javax.servlet.context.tempdir");
                    String tempPath;
                    // Without the servlet container's temp directory attribute, the path is built
                    // from the context path plus WEB-INF/temp.
                    if (obj == null)
                    {
                        tempPath = designTimeWebApp.getContextPath() + File.separator + 
                          "WEB-INF" + File.separator + "temp"; 
                    }
                    else
                        tempPath = ((File)obj).getAbsolutePath();
                    int startIndex = -1;
                    // Each occurrence of the absolute temp path is replaced by "/WEB-INF/temp/",
                    // so links in the page resolve through this server. The character directly
                    // after the matched path is dropped as well.
                    while ((startIndex = dumpString.indexOf(tempPath)) != -1)
                    {
                        int endIndex = startIndex + tempPath.length();
                        dumpString = dumpString.substring(0,  startIndex) + 
                                     "/WEB-INF/temp/" + dumpString.substring(endIndex + 1);
                    }

                    int from = dumpString.indexOf("<head");
                    int to = dumpString.indexOf("</html>");

                    // Without both a head start tag and a closing html tag, the rendered text is
                    // sent unchanged.
                    if (from != -1 && to != -1)
                    {
                        StringBuilder page = new StringBuilder();
                        page.append("<html>");
                        // Adding 7, the length of "</html>", keeps the closing tag; the new
                        // "<html>" replaces whatever preceded "<head".
                        page.append(dumpString.substring(from, to + 7));
                        int i = page.indexOf("</head>");
                        // The charset meta tag goes directly before "</head>", so it ends up as
                        // the last element of the head.
                        if (i != -1) page.insert(i, META_TAG);
                        String userAgent = null;
                        if (info.containsKey("User-Agent"))
                        {
                            userAgent = ((String)info.get("User-Agent")).
                              toLowerCase();
                        }
                        // Only clients whose user agent lacks "mozilla", or that send none, get a
                        // BASE element, placed right after the inserted meta tag. It is added only
                        // when the stored path info differs from the request path.
                        if (userAgent == null || !userAgent.contains("mozilla"))
                        {
                            key = requestURI + 
                              SUB_KEY_PATHINFO;
                            String pathInfo = (String)designTimeWebApp.
                              getAttribute(key);
                            if (pathInfo != null && !pathInfo.equals(requestURI))
                            {
                                page.insert(i + META_TAG.length(),
                              "<BASE HREF=\"" + pathInfo + "\">");
                            }
                        }
                        out.print(page.toString());
                    }
                    else
                        out.print(dumpString);
                }
                catch(Throwable t)
                {
                   t.printStackTrace();
                }
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }
    
    /**
     * The web app decides whether the path is mapped to a servlet; anything else is looked up as a
     * file.
     */
    private void handleResource(String requestURI)
    {
        boolean isDynamic = designTimeWebApp.
          isDynamicResource(requestURI);
        if (isDynamic)
        {
            handleServletMappedResource(requestURI);
        }
        else
        {
            // Maybe this is a temp or static resource we can
            // handle simply directly
            handleLocalResource(requestURI);
        }
    }
    
    private void handleServletMappedResource(String requestURI)
    {
        // DOCUMENT_URI is the Referer header, or the last Referer seen by any client; it names the
        // page that requested this resource.
        String doc_uri      = (String)info.get("DOCUMENT_URI");
        if (doc_uri.equals(INVALID))
        {
            // Faking it.
            out.print("");
            return;
        }
        URL docURL = null;
        String key = "";
        try
        {
            docURL = new URL(doc_uri);
            // The encoding is stored per referring page path, for example
            // "/app/page.jsp:ENCODING", with the IDE's encoding as fallback.
            key = docURL.getPath() + SUB_KEY_ENCODING;
        }
        catch (MalformedURLException ex)
        {
            // Faking it.
            out.print("");
            return;
        }
        String encoding = (String)designTimeWebApp.
          getAttribute(key);
        if (encoding == null)
            encoding = IdeUtil.getIdeIanaEncoding();
        ServletResponse servletResponse = null;
        try
        {
            servletResponse = designTimeWebApp.serviceResource
              (docURL.getPath(), requestURI, encoding);
        }
        catch(Exception ex)
        {                        
            // Faking it.
            out.print("");
            return;
        }
        // Only a design-time response can be copied out. Bytes take precedence over chars, and an
        // empty or unreadable response sends nothing.
        if (servletResponse instanceof DesignTimeServletResponse)
        {
            DesignTimeServletResponse designTimeServletResponse = 
              (DesignTimeServletResponse)servletResponse;
            try
            {
                if (designTimeServletResponse.getContentLength() <= 0)
                {
                    // Faking it.
                    out.print("");
                    return;
                }
                if (designTimeServletResponse.isBytes())
                {
                    out.write(designTimeServletResponse.getBytes());
                    return;
                }
                if (designTimeServletResponse.isChars())
                {
                    out.print(designTimeServletResponse.getChars());
                    return;
                }
                // Faking it.
                out.print("");
            }
            catch (IOException io)
            {
                // Faking it.
                out.print("");
            }
        }
    }
    
    private void handleLocalResource(String requestURI)
    {
        URL requestedTempFile = null;
        try
        {
            // Try temp first
            requestedTempFile = new URL(designTimeWebApp.getHtmlRoot(), 
                                        requestURI.substring(1));
        }
        catch (MalformedURLException ex)
        {
            // do nothing
        }
        if (requestedTempFile != null && 
            URLFileSystem.exists(requestedTempFile))
        {
            // Only the existence check uses the HTML root; the file itself is read relative to the
            // context path.
            if (getDataType(requestedTempFile.getFile()).equals("text/html")) 
            {
                outputTextFile(designTimeWebApp.getContextPath(), requestURI);
            }
            else 
            {
                outputBinaryFile(designTimeWebApp.getContextPath(), requestURI);
            }
            return;
        }
        // Faking it.
        out.print("");
    }
    
    /**
     * Maps a file name extension, compared case-insensitively, to a content type, with "text/html"
     * for anything unlisted. Callers only test for "text/html", so ".txt" files are sent as
     * binary.
     */
    private String getDataType(String requestedFile) 
    {
        if (requestedFile.toLowerCase().endsWith(".png")) 
        {
            return "image/png";
        }
        else if (requestedFile.toLowerCase().endsWith(".gif")) 
        {
            return "image/gif";
        }
        else if (requestedFile.toLowerCase().endsWith(".jpg")) 
        {
            return "image/jpg";
        }
        else if (requestedFile.toLowerCase().endsWith(".class")) 
        {
            return "application/x-java-applet";
        }
        else if (requestedFile.toLowerCase().endsWith(".zip")) 
        {
            return "application/zip";
        }
        else if (requestedFile.toLowerCase().endsWith(".txt")) 
        {
            return "text/plain";
        }
        return "text/html";
    }

    /**
     * <p>Converts the resource URL to a valid file system
     * path</p>
     * <p>NOTE: Remains the same if input resource URL is
     * not valid</p>
     * @param contextPath Context path the resource URL is relative to
     * @param path Resource URL
     * @return A valid file system path, if input is valid,
     *         same as the input if not
     */
    private static String processResourceUrlPath(String contextPath, String path) 
    {
        String p = path;
        if (p.equals("/"))
        {
            // An empty path makes the lookup target the context directory itself.
            p = new String("");
        }
        if (p.indexOf('\\') != -1) 
        {
            p = p.replaceAll("\\\\", "/");
        }
        // The context path and the resource path are joined as plain strings, for example "/ctx" +
        // "/img/a.gif" gives "/ctx/img/a.gif".
        File f = new File(contextPath + p);
        if (f != null && f.exists())
        {
            return f.getAbsolutePath();
        }
        return path;
    }

    /**
     * <p>Tells whether the file path resolves to a location
     * within the context path</p>
     * @param contextPath Context path the resource URL is relative to
     * @param filePath File system path of the resource
     * @return true if the resolved file lies within the context path
     */
    private static boolean isWithinContextPath(String contextPath, String filePath)
        throws IOException
    {
        // An empty or null context path means the file system root is the base, so every path
        // passes.
        File baseDir = (contextPath == null || contextPath.length() == 0) ?
            new File(File.separator) : new File(contextPath);
        String base = baseDir.getCanonicalPath();
        // Canonical paths resolve "..", "." and symbolic links, so "/ctx/a/../../etc" compares as
        // "/etc" and fails the check.
        String target = new File(filePath).getCanonicalPath();
        // The trailing separator keeps "/ctx" from matching a sibling such as "/ctxold/file".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private void outputTextFile(String contextPath, String requestURI) 
    {
    try {
        String line = null;
        // Only paths starting with '/' and containing no ':' (no scheme or drive letter) are
        // resolved against the context path; other paths are checked as given.
        if (requestURI != null && 
            requestURI.startsWith("/") && 
            requestURI.indexOf(":") == -1)
        {
            requestURI = processResourceUrlPath(contextPath, requestURI);
        }
        if (!isWithinContextPath(contextPath, requestURI))
        {
            // Faking it.
            return;
        }
        BufferedReader txtStream = null;
        txtStream = new BufferedReader(new FileReader(requestURI));
        while ((line = txtStream.readLine()) != null) 
        {
            // Each line is rewritten with println, so line endings become the platform separator
            // and the file is decoded with the default charset.
            out.println(line);
        }
        txtStream.close();
    } 
    catch (IOException e) 
    {
        // Faking it.
        return;
    }
    }

    private void outputBinaryFile(String contextPath, String requestURI) 
    {
    try {
        int ch = 0;
        if (requestURI != null && 
            requestURI.startsWith("/") && 
            requestURI.indexOf(":") == -1)
        {
            requestURI = processResourceUrlPath(contextPath, requestURI);
        }
        if (!isWithinContextPath(contextPath, requestURI))
        {
            // Faking it.
            return;
        }
        FileInputStream biStream =  null;
        biStream = new FileInputStream(requestURI);
        while ((ch = biStream.read()) != -1) 
        {
            // Copies the file one byte at a time; the PrintStream passes the raw bytes through
            // unchanged.
            out.write((byte)ch);
        }
        biStream.close();
    } 
    catch (IOException e) 
    {
        // Faking it.
        return;
    }
    }

    private String getField (String field) 
    {
        if (info.containsKey(field)) 
        {
            return (String) info.get(field);
        }
        return INVALID;
    }

    private void putField (String s, String field) 
    {
        info.put(s, field);
    }

    private boolean containsFieldKey (String key) 
    {
        return info.containsKey(key);
    }

    private void getRequest() 
    {
        try 
        {
            // Reading stops at the first empty line (end of headers) or at end of stream; any
            // request body is never read.
            while (saveToProperties(in.readLine()) != null) 
            {
            }
        } 
        catch (IOException e) 
        {
        }
        extractRequestInfo();
        setBrowserInfo();
    }

    /**
     * Stores one header line and returns null for an empty or missing line so getRequest stops.
     * For "Host: localhost:8080" the name is "Host". The rest is read with the delimiter switched
     * to newline, so it starts at ": localhost:8080", and cutting two characters gives
     * "localhost:8080".
     */
    private String saveToProperties (String line) 
    {
    if (line == null || line.length() == 0) 
    {
        return null;
    }

    String s = null;

    StringTokenizer tok = new StringTokenizer(line, ":");
    if (tok.hasMoreTokens()) 
    {
        s = tok.nextToken();
    }
    if (tok.hasMoreTokens()) 
    {
        String q = tok.nextToken("\n").trim();

        if (q != null && q.length() >= 2) 
        {
            q = q.substring(2);
        }
        info.put(s, q);
    }
    else 
    {
        // A line with no ':' is split at its first space, so "GET /x HTTP/1.1" is stored under
        // "GET" with value "/x HTTP/1.1".
        tok = new StringTokenizer(line, " ");
        s = tok.nextToken();
        info.put(s, tok.nextToken("\n").trim());
    }
    return "OK";
    }

    /**
     * Splits the requested path into document path, document name
     * and extension; missing parts are stored as "Nil".
     **/
    private void extractRequestInfo() 
    {
    // HTTP headers are in a line of tokens like so:
    //     " GET /cmg/home.html/Licensing?aaaa=default&enc=UTF-8&en=1"
    //     " GET /cmg/HotNews/HotNews.xml HTTP/1.1"
    //     " GET /resources/sidemenubtnbg3.jpg HTTP/1.0"
    //     " GET /resources/sidemenubtnbg3.jpg"
    //     " GET /cmg"
    //     " GET /cmg/"

    StringTokenizer tok;
    if (containsFieldKey("GET")) 
    {
        tok = new StringTokenizer(getField("GET"), " ");
    }
    else 
    {
        tok = new StringTokenizer(getField("POST"), " ");
    }
    String s = tok.nextToken();
    // "/cmg/" keeps the whole string as the path, with no document or extension.
    if (s.endsWith("/")) 
    {
        putField("DOCUMENT_PATH", s.substring(0,s.length()));
        putField("DOCUMENT", "Nil");
        putField("DOCUMENT_EXT", "Nil");
        return;
    }

    int st = 0;
    int en = s.lastIndexOf('/');
    // For "/cmg/home.html" the path is "/cmg/", the document "home" and the extension "html"; only
    // the text after the first dot is kept as the extension.
    putField("DOCUMENT_PATH", s.substring(st, en+1));
    tok = new StringTokenizer(s.substring(en+1, s.length()), ".");
    putField("DOCUMENT", tok.nextToken());
    if (tok.hasMoreTokens()) 
    {
        putField("DOCUMENT_EXT", tok.nextToken());
    }
    else 
    {
        putField("DOCUMENT_EXT", "Nil");
    }
    }

    /**
     * Shared by all clients and threads; it lets resource requests without a Referer header reuse
     * the last page that sent one.
     */
    private static String lastReferer = null;
    private void setBrowserInfo() 
    {
    info.put("HTTP_USER_AGENT", getField("User-Agent"));
    String referer = getField("Referer").trim();
    if (!referer.equals(INVALID))
    {
        lastReferer = referer;
    }
    else if (lastReferer != null)
    {
        referer = lastReferer;
    }
    // When no Referer has ever been seen, DOCUMENT_URI stays "Invalid", which
    // handleServletMappedResource answers with an empty reply.
    info.put("DOCUMENT_URI", referer);
    // The peer address of the socket is recorded as the remote address and its resolved host name.
    InetAddress me = socket.getInetAddress();
    info.put("REMOTE_ADDR", me.getHostAddress());
    info.put("REMOTE_HOST", me.getHostName());    
    info.put("DOCUMENT", getField("DOCUMENT"));
    info.put("DOCUMENT_EXT", getField("DOCUMENT_EXT"));
    }
}
