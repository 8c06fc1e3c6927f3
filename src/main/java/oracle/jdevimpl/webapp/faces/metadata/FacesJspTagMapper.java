package oracle.jdevimpl.webapp.faces.metadata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.bali.xml.grammar.ElementDef;

/**
 * Maps JSF components (component class and renderer type) to the JSP tags that create them, and
 * knows which tag libraries are JSF tag libraries.
 */
public class FacesJspTagMapper
{
  public FacesJspTagMapper()
  {
  }

  /**
   * Records that the tag creates components of the class with the renderer type.
   */
  public void addJspTag(String componentClass, String rendererType, ElementDef tagDef)
  {
    // A later tag for the same class and renderer type replaces the earlier one. A null renderer
    // type registers the fallback for every renderer type of that class.
    _tags.put(_key(componentClass, rendererType), tagDef);
  }

  /**
   * Records a JSF tag library by its URI.
   */
  public void addFacesTagLib(String namespace)
  {
    _facesTagLibs.add(namespace);
  }

  /**
   * The tag creating the component, or null.
   */
  public ElementDef getJspTagElementDef(String componentClass, String rendererType)
  {
    ElementDef tagDef = _tags.get(_key(componentClass, rendererType));
    // When there is no exact match, the lookup falls back to the tag registered without a renderer
    // type. For example, ("C", "R") finds the tag of ("C", null) when ("C", "R") has none.
    if (tagDef == null && rendererType != null)
    {
      tagDef = _tags.get(_key(componentClass, null));
    }
    return tagDef;
  }

  /**
   * Returns true if the tag library with the URI is a JSF tag library.
   */
  public boolean isFacesTagLib(String namespace)
  {
    return namespace != null && _facesTagLibs.contains(namespace);
  }

  private static String _key(String componentClass, String rendererType)
  {
    // Null and empty renderer types give the same key: "C|" for both.
    return componentClass + "|" + (rendererType == null ? "" : rendererType);
  }

  private final Map<String, ElementDef> _tags = new HashMap<String, ElementDef>();
  private final Set<String> _facesTagLibs = new HashSet<String>();
}
