/*
 * Registers the CSS preview URL file system helper under "ide.css.preview" when the add-in
 * initializes.
 */
package oracle.jdevimpl.webapp.css.preview;

import oracle.ide.Addin;
import oracle.ide.net.URLFileSystem;

public class CSSPreviewAddin implements Addin
{
  public CSSPreviewAddin()
  {
  }

  public void initialize()
  {
    URLFileSystem.registerHelper("ide.css.preview", new CSSPreviewURLFileSystemHelper());
  }
}
