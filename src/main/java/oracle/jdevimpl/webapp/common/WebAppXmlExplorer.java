package oracle.jdevimpl.webapp.common;

/**
 * Structure explorer of web documents.
 */
public class WebAppXmlExplorer
{
}
