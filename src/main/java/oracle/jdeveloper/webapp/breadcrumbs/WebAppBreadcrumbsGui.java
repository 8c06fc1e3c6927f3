package oracle.jdeveloper.webapp.breadcrumbs;

/**
 * The breadcrumbs bar of the web editors: the path from the document root to the selected node.
 */
public class WebAppBreadcrumbsGui
{
}
