/*
 * Builds the HTML comment strings that mark rendered output: before and after markers carrying a
 * node id, and one fixed begin and end pair naming a single renderer class.
 */
package oracle.jdevimpl.webapp.design.renderer.utils;

/**
 * Utility class
 *
 */
public final class DesignTimeFacesMarkerUtils
{
  static final String ELEMENT_BEGIN_RENDERER_MARKER = "<!-- oracle.DTR.BEGIN : oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer -->";
  static final String ELEMENT_END_RENDERER_MARKER = "<!-- oracle.DTR.END : oracle.jdevimpl.webapp.design.renderer.FacesActionRenderer -->";

  public static String getElementBeforeMarker(String nodeId)
  {
    // The id is concatenated unchanged, so a null id yields the text null inside the comment.
    return "<!-- oracle.DTE.BEFORE : " + nodeId + " -->";
  }

  public static String getElementAfterMarker(String nodeId)
  {
    return "<!-- oracle.DTE.AFTER : " + nodeId + " -->";
  }

  public static String getElementBeginRendererMarker()
  {
    return ELEMENT_BEGIN_RENDERER_MARKER;
  }

  public static String getElementEndRendererMarker()
  {
    return ELEMENT_END_RENDERER_MARKER;
  }
}
