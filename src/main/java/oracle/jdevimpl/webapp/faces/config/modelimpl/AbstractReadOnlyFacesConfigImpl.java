package oracle.jdevimpl.webapp.faces.config.modelimpl;

import java.net.URL;

import oracle.jdeveloper.faces.model.FacesConfig;

/**
 * Base of the faces configurations that cannot be edited, such as a faces-config file of a
 * library; the owning URL is that file.
 */
public abstract class AbstractReadOnlyFacesConfigImpl
  implements FacesConfig
{
  protected AbstractReadOnlyFacesConfigImpl(URL owningUrl)
  {
    _owningUrl = owningUrl;
  }

  public URL getOwningUrl()
  {
    return _owningUrl;
  }

  private final URL _owningUrl;
}
