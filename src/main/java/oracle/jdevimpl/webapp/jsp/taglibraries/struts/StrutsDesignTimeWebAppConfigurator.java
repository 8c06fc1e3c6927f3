package oracle.jdevimpl.webapp.jsp.taglibraries.struts;

import java.lang.reflect.Field;

import oracle.jdevimpl.webapp.design.DesignTimeWebApp;
import oracle.jdevimpl.webapp.design.DesignTimeWebAppConfigurator;
import oracle.jdevimpl.webapp.design.util.DebugUtil;

/**
 * Struts sets a static field to a boolean that indicates whether Xerces is used
 * as the XML parser. This custom DesignTimeWebApp configurator determines what
 * that flag value should be.
 */
public class StrutsDesignTimeWebAppConfigurator implements DesignTimeWebAppConfigurator {
    public StrutsDesignTimeWebAppConfigurator() {
        super();
    }

    @Override
    public void configure(DesignTimeWebApp designTimeWebApp) {
        // null means either the Digester factory class is missing or StackAction exists too; in
        // both cases the flag is left alone.
        Class parserFeatureSetterFactoryClass =
            _getDigesterFeatureSetter(designTimeWebApp);
        if (parserFeatureSetterFactoryClass == null) {
            return;
        }

        // Worked out before reflection so the flag is given the parser actually found in the web
        // app context.
        boolean isXercesUsed = _isXercesUsed(designTimeWebApp);

        try {
            Field isXercesUsedField =
                parserFeatureSetterFactoryClass.getDeclaredField("isXercesUsed");
            isXercesUsedField.setAccessible(true);
            // The field is static, so null is passed as the target instance.
            isXercesUsedField.set(null, isXercesUsed);
        } catch (Throwable t) {
            // If the field is absent or cannot be set, configuration continues without the flag.
            Throwable ignored = null; // Ignore
        }
    }

    @Override
    public void postinitialize(DesignTimeWebApp designTimeWebApp) {
    }

    @Override
    public void destroy(DesignTimeWebApp designTimeWebApp) {
    }


    /**
     * Checks whether org.apache.commons.digester.ParserFeatureSetterFactory
     * and org.apache.commons.digester.StackAction are available in the
     * execution context. If both are available null is returned; otherwise,
     * return ParserFeatureSetterFactory.
     */
    private Class _getDigesterFeatureSetter(DesignTimeWebApp designTimeWebApp) {
        Class parserFeatureSetterFactoryClass = null;
        try {
            parserFeatureSetterFactoryClass =
                    designTimeWebApp.loadClassInContext("org.apache.commons.digester.ParserFeatureSetterFactory");

            // Throws if StackAction is missing; in that case the catch is reached and the loaded
            // factory class is returned.
            designTimeWebApp.loadClassInContext("org.apache.commons.digester.StackAction");

            // Return null so that nothing is done.
            return null;
        } catch (Throwable t) {
        }

        // Non-null only when the factory class loaded but StackAction did not.
        return parserFeatureSetterFactoryClass;
    }

    private boolean _isXercesUsed(DesignTimeWebApp designTimeWebApp) {
        try {
            Class saxParserFactoryClass =
                designTimeWebApp.loadClassInContext("javax.xml.parsers.SAXParserFactory");
            // The factory is created inside the web app context, so the result reflects that
            // context's parser and not the IDE's.
            Object saxParserFactory =
                designTimeWebApp.invokeInContext(saxParserFactoryClass,
                                                 "newInstance");

            // Any factory whose class name is outside org.apache.xerces counts as not Xerces.
            if (!saxParserFactory.getClass().getName().startsWith("org.apache.xerces")) {
                return false;
            }
        } catch (Throwable t) {
            DebugUtil.logSevereThrowable(designTimeWebApp,
                                          "Failed to verify SAXParserFactory",
                                          t);
            // If the check fails, Xerces is assumed not to be used.
            return false;
        }
        
        return true;
    }
}
