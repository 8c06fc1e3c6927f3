package oracle.jdevimpl.webapp.design.support.http;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import oracle.jdevimpl.webapp.design.DesignTimeMessagesArb;
import oracle.jdevimpl.webapp.design.DesignTimeUtil;
import oracle.jdevimpl.webapp.design.DesignTimeWebApp;

/**
 * Class that wraps servlet context listeners.
 */
public class DesignTimeServletContextListenerInfo{
    /**
     * Constructor for the ServletContextListenerInfo.
     *
     * @param designTimeWebApp the web app
     * @param servletContextListener the servletContextListener
     */
    public DesignTimeServletContextListenerInfo(
        DesignTimeWebApp designTimeWebApp, 
        ServletContextListener servletContextListener){
        
        _designTimeWebApp = designTimeWebApp;
        _servletContextListener = servletContextListener;
    }
    
    /**
     * Calls the contextInitialized method of the listener.
     *
     * @param servletContextEvent the servletContextEvent.
     */
    public void contextInitialized(ServletContextEvent servletContextEvent){

        // Throwable is caught so that one failing listener cannot stop the web app from starting;
        // the failure is logged with the listener's class.
        try{
            _contextInitialized(servletContextEvent);
        }
        catch (Throwable t){
            // Log the bad servlet context listener
            DesignTimeUtil.logMessage(
                DesignTimeMessagesArb.format(
                    10,
                    _servletContextListener.getClass().getName(), "contextInitialized"),
                _designTimeWebApp, t);
        }
    }
    
    /**
     * Calls the contextDestroyed method of the listener.
     *
     * @param servletContextEvent the servletContextEvent.
     */
    public void contextDestroyed(ServletContextEvent servletContextEvent){

        // Failures are logged, not thrown, so the remaining listeners can still be destroyed.
        try{
            _contextDestroyed(servletContextEvent);
        }
        catch (Throwable t){
            // Log the bad servlet context listener
            DesignTimeUtil.logMessage(
                DesignTimeMessagesArb.format(
                    10, 
                    _servletContextListener.getClass().getName(), "contextDestroyed"),
                _designTimeWebApp, t);
        }
    }
    
    // Private methods

    /**
     * Calls the contextInitialized method of the listener.
     *
     * @param servletContextEvent the servletContextEvent.
     */
    private void _contextInitialized(ServletContextEvent servletContextEvent){
    
        // Set the app classloader
        Thread currentThread = Thread.currentThread();
        // The listener runs under the web app's class loader, so classes it loads through the
        // context loader come from the app.
        currentThread.setContextClassLoader(_designTimeWebApp.getClassLoader());

        try{
            // Call the context start method
            _servletContextListener.contextInitialized(servletContextEvent);
        } finally{
            // Reset the classloader
            currentThread.setContextClassLoader(
                _designTimeWebApp.getOriginalContextLoader());
        }
    }
    
    /**
     * Calls the contextDestroyed method of the listener.
     *
     * @param servletContextEvent the servletContextEvent.
     */
    private void _contextDestroyed(ServletContextEvent servletContextEvent){
    
        // Set the app classloader
        Thread currentThread = Thread.currentThread();
        // Afterwards the original context loader is set, not whatever loader the thread held
        // before the call.
        currentThread.setContextClassLoader(_designTimeWebApp.getClassLoader());

        try{
            // Call the context destroy method
            _servletContextListener.contextDestroyed(servletContextEvent);
        } finally{
            // Reset the classloader
            currentThread.setContextClassLoader(
                _designTimeWebApp.getOriginalContextLoader());
        }
    }
    
    private DesignTimeWebApp _designTimeWebApp;
    private ServletContextListener _servletContextListener;
}
