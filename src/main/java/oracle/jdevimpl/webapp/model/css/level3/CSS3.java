package oracle.jdevimpl.webapp.model.css.level3;

import oracle.jdevimpl.webapp.model.css.level2.CSS2;

/**
 * CSS level 3 (the modules the designer supports).
 */
public class CSS3 extends CSS2
{
  protected CSS3(String namespace)
  {
    super(namespace);
  }

  public String getName()
  {
    return "CSS Level 3";
  }
}
