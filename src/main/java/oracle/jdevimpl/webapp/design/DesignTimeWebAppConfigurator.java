package oracle.jdevimpl.webapp.design;

/**
 * The <code>DesignTimeWebAppConfigurator</code> interface is used to 
 * configure a <code>DesignTimeWebApp</code>.
 *
 * @see DesignTimeWebApp
 */
public interface DesignTimeWebAppConfigurator {
    /**
     * Configures a design time web application.
     *
     * @param designTimeWebApp - the design time web application to configure.
     */
    public void configure(DesignTimeWebApp designTimeWebApp);

    /**
     * Called after the design time web application has been configured.
     *
     * @param designTimeWebApp
     */
    public void postinitialize(DesignTimeWebApp designTimeWebApp);


    /**
     * Called when the design time web application is destroyed.
     *
     * @param designTimeWebApp
     */
    public void destroy(DesignTimeWebApp designTimeWebApp);
}
