package oracle.jdevimpl.webapp.model.css.level2;

import oracle.jdevimpl.webapp.model.css.CSSMetadata;

/**
 * CSS level 2.
 */
public class CSS2 extends CSSMetadata
{
  protected CSS2(String namespace)
  {
    super(namespace);
  }

  public String getName()
  {
    return "CSS Level 2";
  }
}
