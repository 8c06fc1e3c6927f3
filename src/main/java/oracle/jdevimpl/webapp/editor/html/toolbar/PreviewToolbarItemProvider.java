package oracle.jdevimpl.webapp.editor.html.toolbar;

/**
 * Toolbar item provider of the design toolbar.
 */
public class PreviewToolbarItemProvider
{
  public PreviewToolbarItemProvider()
  {
  }
}
