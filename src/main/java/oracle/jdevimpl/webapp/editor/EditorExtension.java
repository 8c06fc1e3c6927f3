package oracle.jdevimpl.webapp.editor;

/**
 Interface for extensions on HTML Editors.

 The initExtension method is the constructor like method.

 The releaseExtension method is a destructor method.
*/
public interface EditorExtension
{
  /**
   * Initializer for an Editor Extension.
   */
  public void initExtension(Editor  editor);

  /**
   * Destructor for an Editor Extension.
   */
  public void releaseExtension(Editor  editor);


}
