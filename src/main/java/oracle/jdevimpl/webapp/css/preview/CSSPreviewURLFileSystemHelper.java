/*
 * Converts between CSS preview URLs and the URLs behind them. newPreviewURL wraps a page URL in
 * the ide.css.preview protocol and appends '$' plus the CSS file's external form to its path.
 * GetRealURL undoes this by keeping the protocol text after its last dot and the path text before
 * its first '$'; the helper's getRealURL delegates to it.
 */
package oracle.jdevimpl.webapp.css.preview;

import java.net.URL;

import oracle.ide.net.IdeURLFileSystemHelper;
import oracle.ide.net.URLFactory;

public class CSSPreviewURLFileSystemHelper extends IdeURLFileSystemHelper
{
  public CSSPreviewURLFileSystemHelper()
  {
    super();
  }

  protected URL getRealURL(URL url)
  {
    return GetRealURL(url);
  }

  static final public String PROTOCOL = "ide.css.preview";

  public static URL newPreviewURL(URL previewUrl, URL cssFileUrl)
  {
    URL previewURL = URLFactory.newIdeURL(PROTOCOL, previewUrl);


    String newPath = previewUrl.getPath() + "$" + cssFileUrl.toExternalForm();
 
    previewURL = URLFactory.replacePathPart(previewURL, newPath);
    
    return previewURL;
  }



  public static URL GetRealURL(URL cssPreviewUrl)
  {
    if (cssPreviewUrl == null)
      return null;

    String protocol = cssPreviewUrl.getProtocol();

    int i = protocol.lastIndexOf(".");
    if (i < 0){
      return cssPreviewUrl;
    }

    cssPreviewUrl = URLFactory.replaceProtocolPart(cssPreviewUrl, protocol.substring(i+1));


    String path = cssPreviewUrl.getPath();

    // A URL with no dot in its protocol, or no '$' in its path, returns early with only the steps
    // done so far applied.
    i = path.indexOf("$");
    if (i < 0){
      return cssPreviewUrl;
    }

    cssPreviewUrl = URLFactory.replacePathPart(cssPreviewUrl, path.substring(0,i));

    return cssPreviewUrl;
  }
}
