package oracle.jdevimpl.webapp.util;

import java.io.Serializable;

import java.util.ArrayList;
import java.util.List;

/**
 * The design-time attribute cache of one file: the file's URL (relative to the project's HTML
 * root) and the cached nodes.
 */
public class FileNodeCacheInfo implements Serializable
{
  /**
   * Kept fixed so that caches written before a compatible field change can still be read.
   */
  private static final long serialVersionUID = 1L;

  private String _mFileUrlString;
  private List<NodeCacheInfo> _mNodeCacheInfo = new ArrayList<NodeCacheInfo>();

  public String getFileUrlString()
  {
    return _mFileUrlString;
  }

  public void setFileUrlString(String fileUrlString)
  {
    _mFileUrlString = fileUrlString;
  }

  public List<NodeCacheInfo> getNodeCacheInfo()
  {
    return _mNodeCacheInfo;
  }

  public void setNodeCacheInfo(List<NodeCacheInfo> nodeCacheInfo)
  {
    // The list is stored as given, not copied, and a null is kept as null.
    _mNodeCacheInfo = nodeCacheInfo;
  }
}
