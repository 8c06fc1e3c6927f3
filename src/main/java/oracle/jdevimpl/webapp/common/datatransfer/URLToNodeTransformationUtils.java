package oracle.jdevimpl.webapp.common.datatransfer;

/**
 * Turns dropped URLs into nodes (links, images, style sheets).
 */
public final class URLToNodeTransformationUtils
{
  private URLToNodeTransformationUtils()
  {
  }
}
