package oracle.jdevimpl.webapp.design.browser;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import oracle.jdevimpl.webapp.design.DesignTimeWebApp;

/**
 * <p>Class to send JSP tempfiles to a web browser.
 * Two things are done in this process:</p>
 * <ol>
 *   <li>The design time view of the JSP/JSPX is rendered
 *       using a visitor to the human readable content</li>
 *   <li>The JSF Client resources are made to be included
 *       into the rendering</li>
 * </ol>
 * @see JDevClient
 * @see BrowserContentVisitorImpl
 */
public class WebServer implements Runnable
{
    
    ServerSocket socket;
    DesignTimeWebApp designTimeWebApp;
    int port;
    Thread server;
  
    public WebServer(int port, 
                   DesignTimeWebApp designTimeWebApp) 
       throws IOException
    {
        this.port = port;
        this.designTimeWebApp = designTimeWebApp;
        // The socket listens on the given port on all local addresses.
        socket = new ServerSocket(port);
    }

    public int getPort() 
    {
        // Returns the port exactly as passed to the constructor.
        return port;
    }

    public void cleanup()
    {
        try 
        {
            // Closing the socket makes a pending accept throw, which ends the loop in run.
            socket.close();
        } 
        catch (IOException e) 
        {;}
        designTimeWebApp = null;
    }

    public void start () 
    {
        if (server == null) 
        {
            server = new Thread
            (this,
             "JspPreview server for: " + 
               designTimeWebApp.getProject().getShortLabel());
            server.setPriority(Thread.MIN_PRIORITY);
            server.start();
        }
    }

    public void run() 
    {
        while (true) 
        {
            Socket clientSocket = null;
            try 
            {
                // wait for request
                clientSocket = socket.accept();
            } 
            catch (IOException e) 
            {
                return;
            }

            // then serve it
            new JDevClient
            (clientSocket, designTimeWebApp);
        }
    }
}
