package oracle.jdevimpl.webapp.view;

/**
 * Utilities regarding geometry.
 */
public class GeometryUtils extends oracle.jdeveloper.layout.designer.util.GeometryUtils {
}
