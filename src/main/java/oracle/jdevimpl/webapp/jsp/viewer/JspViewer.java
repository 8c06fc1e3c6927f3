/*
 * Shows a JSP or XHTML source node in the HTML viewer by loading the page the design-time engine
 * serves for it from a local web server. load looks up the node's request URI, which is stored as
 * an attribute of the design-time web app and keyed by the node's external URL. If no URI is there
 * yet, load starts a DTE rebuild through _setUpDTE, records the node in loadNodeCurrentProcess and
 * starts a background thread. That thread waits for rendering to finish, then calls load again on
 * the event thread. Once a URI exists, the node is saved, the web server is started and the page
 * is loaded; reloadHook only starts the rebuild.
 */
package oracle.jdevimpl.webapp.jsp.viewer;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import oracle.bali.xml.gui.XmlGui;
import oracle.bali.xml.gui.jdev.JDevXmlContext;
import oracle.ide.model.Node;
import oracle.jdeveloper.model.JspSourceNode;
import oracle.jdevimpl.webapp.design.DesignTimeEngine;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.editor.WebAppEditor;
import oracle.jdevimpl.webapp.editor.XmlGuiEditor;
import oracle.jdevimpl.webapp.html.XHtmlSourceNode;
import oracle.jdevimpl.webapp.html.viewer.HtmlViewer;
import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

public class JspViewer extends HtmlViewer {
    //Keeps track of the nodes which are still being loaded to
    //avoid reloading while we are waiting for the DTE to finish rendering page
    //- so we fire up only one thread for DTE
    private HashSet<Node> loadNodeCurrentProcess = new HashSet<Node>(); 
    
    
    /**
     * The pending-node check and the add below both run under this viewer's lock, so one node
     * never gets two waiting threads at once.
     */
    protected synchronized void load(final Node node) 
    {
        //A thread is already fired up to load the requested node
        if (loadNodeCurrentProcess.contains(node)) 
        { 
            // The node is still waiting on an earlier render; that waiting thread will call load
            // again itself.
            return ;
        }
        
        try 
        {
            // Node types other than these two are ignored.
            if ((node != null) && (node instanceof JspSourceNode || node instanceof XHtmlSourceNode)) 
            {
                if (!node.isOpen()) 
                {
                    node.open();
                }

                // A null attribute value means the DTE has not yet produced a request URI for this
                // page.
                DesignTimeWebApp dtWebApp = DesignTimeUtil.getDesignTimeWebApp(getContext().getProject());
                String requestURI = (String)dtWebApp.getAttribute(node.getURL().toExternalForm());
                if (requestURI == null) 
                {
                    // The rebuild is requested before the node is marked as pending, and the
                    // returned view document is what the thread waits on.
                    final OViewDocument oViewDocument = _setUpDTE(); 
                    
                    //Prevent reloading while we're still waiting for the DTE 
                    loadNodeCurrentProcess.add(node); 
                    
                    //Waits for the DTE to finish rendering the Page
                    //Loads the page once done
                    Thread dteWait = new Thread("JspViewer dteWait for: " + node.toString()) {
                        public void run ()
                        {
                            try
                            { 
                                // Blocks this background thread, not the caller, until the view
                                // document has been rendered.
                                DesignTimeEngine._mINSTANCE.waitForRenderViewDocumentDone(oViewDocument);
                            } 
                            catch (CancellationException ce) {
                                // If the wait is cancelled, interrupted or fails, no reload
                                // happens, but the finally block still clears the node.
                                return;
                            }
                            catch (InterruptedException ie) {
                                return;
                            }
                            catch (ExecutionException ee) {
                                return;
                            }
                            finally 
                            {
                                // Removing the node lets a later load call start a new wait for
                                // it.
                                loadNodeCurrentProcess.remove(node);
                            }
                            
                            // Reloads on the event thread once the render has completed and
                            // left the request URI; without it nothing is reloaded.
                            if (dtWebApp.getAttribute(node.getURL().toExternalForm()) == null) {
                                return;
                            }
                            EventQueue.invokeLater(new Runnable() {

                                public void run() 
                                {
                                    // This second call normally finds the URI and takes the
                                    // page-loading branch.
                                    JspViewer.this.load(node);
                                }
                            });
                        }
                    };
                    
                    // The thread mostly sleeps in the wait, so it runs at lowest priority.
                    dteWait.setPriority(java.lang.Thread.MIN_PRIORITY);
                    dteWait.start();
                    return;
                } 
                else 
                {
                    URL page = null;
                    try 
                    {   
                        // The URI is read again here.
                        requestURI = (String)dtWebApp.getAttribute(node.getURL().toExternalForm());
                        if (requestURI != null) 
                        {
                            int port = dtWebApp.getWebServerPort();
                            if (port != 0) 
                            {
                                page = new URL("http://localhost:" + port + requestURI);
                            }
                        }
                    }
                    catch (IOException ioe) {}
                    if (page != null) 
                    {
                        try 
                        {
                            // The node is saved before the page is requested, so the server has
                            // the current editor contents.
                            node.save();
                            if (dtWebApp != null) 
                            {
                                dtWebApp.startWebServer();
                            }
                            loadPage(page);
                        }
                        catch (IOException ioe) 
                        {
                        } 
                        catch (Exception e) 
                        {
                        }
                    }
                }
            }
        }
        catch (IOException ioe) {}
    }

    protected void reloadHook() 
    {
        // Only starts the rebuild; it does not wait for it to finish.
        _setUpDTE();
    }

    private OViewDocument _setUpDTE() 
    {
        JDevXmlContext jdevXmlContext = JDevXmlContext.getXmlContext(getContext());
        // The view document comes from the web app layout editor's XmlGui for this viewer's
        // context.
        XmlGui xmlGui = jdevXmlContext.getGui(WebAppEditor.WEBAPP_LAYOUT_EDITOR);
        final OViewDocument oViewDocument = ((XmlGuiEditor)xmlGui).getViewDocument();
        // This will cause the full DTE Rebuild
        if (!oViewDocument.isUpToDate() && !oViewDocument.isRebuilding()) 
        {
            // This runs only when the document is stale and not already rebuilding, so repeated
            // calls do not start a second rebuild.
            oViewDocument.activate(true);
            oViewDocument.deactivate();
        }
        return oViewDocument;
    }
}
