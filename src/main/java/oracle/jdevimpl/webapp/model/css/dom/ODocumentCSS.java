/*
 * Exposes a document's base URL and its CSS styles manager.
 */
package oracle.jdevimpl.webapp.model.css.dom;

import java.net.URL;

import oracle.jdevimpl.webapp.model.css.DocumentStylesManager;

public interface ODocumentCSS {

    URL getBaseURL() ;

    DocumentStylesManager getStylesManager();
}
