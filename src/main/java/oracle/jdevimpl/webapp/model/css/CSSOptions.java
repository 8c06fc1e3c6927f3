package oracle.jdevimpl.webapp.model.css;

/**
 * The CSS levels known to the designer, by namespace URI, and the level used for editing.
 */
public class CSSOptions
{
  /** Gives the metadata registered for a namespace. */
  public static interface MetadataGetter
  {
    public CSSMetadata getMetadata();

    public boolean isCSSVersion();
  }
}
