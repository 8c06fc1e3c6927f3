package oracle.jdevimpl.webapp.editor;

import oracle.jdevimpl.webapp.model.content.dom.view.OViewDocument;

/**
 * Lets callers substitute a wrapping view document for the one passed in.
 */
public interface ViewDocumentWrapper
{
    /**
     * Wrap an incoming {@link OViewDocument OViewDocument}.
     * @param viewDoc incoming {@link OViewDocument OViewDocument}.
     * @return wrapped {@link OViewDocument OViewDocument}.
     */
    public OViewDocument wrapViewDocument(OViewDocument viewDoc);
}
