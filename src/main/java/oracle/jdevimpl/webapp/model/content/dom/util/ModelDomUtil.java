package oracle.jdevimpl.webapp.model.content.dom.util;

/**
 * The DOM edits behind typing, Enter and Delete: inserting text at a position, splitting
 * elements, moving children, removing containers.
 */
public final class ModelDomUtil
{
  private ModelDomUtil()
  {
  }
}
