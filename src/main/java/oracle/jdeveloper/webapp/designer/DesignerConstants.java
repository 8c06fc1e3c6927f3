package oracle.jdeveloper.webapp.designer;

/**
 * Collection of common identifiers for the addin.
 */
public final class DesignerConstants
{
    /**
     * ID of the Designer's popup toolbar.
     */
    public static final String DESIGNER_TOOLBAR_ID =  "Designer.Toolbar";

    /**
     * ID of the Designer's Html popup toolbar.
     */
    public static final String DESIGNER_HTML_TOOLBAR_ID =  "Designer.Html.Toolbar";

    /**
     * ID of the Designer's Jsp popup toolbar.
     */
    public static final String DESIGNER_JSP_TOOLBAR_ID =  "Designer.Jsp.Toolbar";
}
