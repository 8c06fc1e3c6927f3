package oracle.jdevimpl.webapp.editor;

/**
 * Hooks an extension into a web app editor's lifecycle; each init is paired with a release on the
 * same editor.
 */
public interface WebAppEditorExtension
{
    /**
     * initialize the extension.
     */
    public void initExtension(WebAppEditor editor);

    /**
     * release the extension.
     */
    public void releaseExtension(WebAppEditor editor);
}
