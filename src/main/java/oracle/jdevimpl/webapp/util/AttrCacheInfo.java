package oracle.jdevimpl.webapp.util;

import java.io.Serializable;

/**
 * A design-time attribute kept in the design-time cache: its local name and value.
 */
public class AttrCacheInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String _mLocalName;
  private String _mValue;

  /**
   * The fields have no setters, so once this factory sets the values they do not change; either
   * may be null.
   */
  public static AttrCacheInfo createAttrCacheInfo(String localName, String value)
  {
    AttrCacheInfo info = new AttrCacheInfo();
    info._mLocalName = localName;
    info._mValue = value;
    return info;
  }

  public String getLocalName()
  {
    return _mLocalName;
  }

  public String getValue()
  {
    return _mValue;
  }
}
