package oracle.jdevimpl.webapp.design.util;

import oracle.bali.xml.dom.buffer.locator.LocatorManager;

/**
 * A locator manager that keeps no locations. The markup the design-time engine generates has no
 * source text to point back to, so its scanner is given this one.
 */
public class DummyLocatorManager
  implements LocatorManager
{
  public DummyLocatorManager()
  {
  }
}
