package oracle.jdevimpl.webapp.faces.config.modelimpl;

import java.net.URL;

import oracle.jdeveloper.faces.model.FacesConfig;

/**
 * Base of the faces configurations that come from a faces-config file of the project or of one
 * of its libraries; the owning URL is that file.
 */
public abstract class AbstractFacesConfigImpl
  implements FacesConfig
{
  protected AbstractFacesConfigImpl(URL owningUrl)
  {
    _owningUrl = owningUrl;
  }

  /**
   * The faces-config file this configuration was read from.
   */
  public URL getOwningUrl()
  {
    return _owningUrl;
  }

  private final URL _owningUrl;
}
